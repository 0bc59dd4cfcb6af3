/*
 * Reacts to an edit of a recipient address by updating the search helper's last result query and
 * then refreshing the recipient list.
 */
package com.eldaren.email.ui.writer;

class MessageComposeFragment$7 implements RecipientEditor$OnAddressChangeListener {
    final MessageComposeFragment fragment;

    MessageComposeFragment$7(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAddressChanged(String address) {
        // The value is derived from the new address by a fragment helper, so later searches are
        // compared against it.
        this.fragment.searchHelper.lastResultQuery = MessageComposeFragment.access$8800(address);
        this.fragment.updateRecipients(false);
    }
}
