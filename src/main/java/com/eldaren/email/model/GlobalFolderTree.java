package com.eldaren.email.model;

import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Identifiable;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.SimpleItemListener;

/**
 * Root mailbox view spanning all accounts, built from a fixed spec.
 */
public class GlobalFolderTree extends MailboxView implements SimpleItemListener {
    /**
     * Fixed id -2. The name is read from the platform on every call. Folders need zero attempts
     * and must be movable, and only inbox mailboxes are accepted.
     */
    private static final Identifiable ROOT_SPEC = new Identifiable() {
        @Override
        public long getId() {
            return -2L;
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public String getName() {
            return PlatformServices.getInstance().getDefaultName();
        }

        @Override
        public boolean acceptFolder(Folder folder) {
            return folder.getAttempts() == 0 && folder.isMovable();
        }

        @Override
        public boolean acceptMessage(Message2 message) {
            return message.isInbox();
        }
    };

    public GlobalFolderTree() {
        super(ROOT_SPEC);
    }
}
