/*
 * Mailbox that mixes content from all accounts through a fixed filter. The filter has id -2, takes
 * its name from the configured language and has type 0. It accepts every conversation and message,
 * and accepts mailboxes only by the check shown below.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.IUnitedInbox;
import com.eldaren.email.model.MashUpMailboxFilter;
import com.eldaren.email.platform.environment.Configurations;

public class UnitedInbox extends MashUpMailbox implements IUnitedInbox {

    public UnitedInbox() {
        // INBOX_FILTER is static, so it is set up when the class initializes, before any
        // constructor runs, even though it is declared below.
        super(INBOX_FILTER);
    }

    private static final MashUpMailboxFilter INBOX_FILTER = new MashUpMailboxFilter() {
        @Override
        public long getFilterId() {
            return -2l;
        }
        
        @Override
        public String getName() {
            return Configurations.getInstance().getLanguage();
        }
        
        @Override
        public int getType() {
            return 0;
        }
        
        @Override
        public boolean matchesConversation(IConversation conversation) {
            return true;
        }
        
        @Override
        public boolean matchesMessage(IMessage message) {
            return true;
        }
        
        @Override
        public boolean matchesMailbox(IMailbox mailbox) {
            // Every conversation and message matches, but a mailbox matches only when it is an
            // inbox: getTotalCount() gives the mailbox type, and the inbox's type is 0.
            return mailbox.getTotalCount() == 0;
        }
    };
}
