/*
 * Keeps composeInfo.bcc in step with the bcc recipient editor, storing the normalized address and
 * then refreshing compose state with false.
 */
package com.eldaren.email.ui.writer;

class MessageComposeFragment$14 implements RecipientEditor.OnAddressChangeListener {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$14(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onAddressChanged(String address) {
        this.fragment.composeInfo.bcc = MessageComposeFragment.normalizeAddress(address);
        this.fragment.updateComposeState(false);
    }
}
