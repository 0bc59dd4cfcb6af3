/*
 * Keeps composeInfo.cc in step with the cc recipient editor, storing the normalized address and
 * then refreshing compose state with false.
 */
package com.eldaren.email.ui.writer;

class MessageComposeFragment$11 implements RecipientEditor.OnAddressChangeListener {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$11(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onAddressChanged(String address) {
        this.fragment.composeInfo.cc = MessageComposeFragment.normalizeAddress(address);
        this.fragment.updateComposeState(false);
    }
}
