package com.eldaren.email.imap;

import com.eldaren.email.protocol.mail.Flag;

import java.util.ArrayList;
import java.util.List;

public class ImapClient$SetFlagParams {
    private final String folder;
    private final Flag flag;
    private final boolean value;
    private final List<String> uids = new ArrayList<>();

    public ImapClient$SetFlagParams(String folder, Flag flag, boolean value) {
        this.folder = folder;
        this.flag = flag;
        this.value = value;
    }

    public String getFolder() {
        return this.folder;
    }

    public Flag getFlag() {
        return this.flag;
    }

    public boolean isValue() {
        return this.value;
    }

    /**
     * Returns the internal list, not a copy. Adding to it is the only way to fill the uids.
     */
    public List<String> getUids() {
        return this.uids;
    }
}
