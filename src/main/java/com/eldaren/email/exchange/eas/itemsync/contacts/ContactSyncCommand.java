/*
 * Sync command for the Contacts collection class. Its command body either declares the contact
 * fields this client handles, when shouldWriteSupported allows it, or otherwise writes the
 * inherited sync options with a null argument.
 */
package com.eldaren.email.exchange.eas.itemsync.contacts;

import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.exchange.eas.itemsync.PimSyncCommand;
import com.eldaren.email.exchange.eas.itemsync.SyncCommand$SyncParams;

import java.io.IOException;

public class ContactSyncCommand extends PimSyncCommand {

    public ContactSyncCommand(EasCommand$ValidateParams params, SyncCommand$SyncParams syncParams) {
        super(params, syncParams);
    }

    @Override
    protected String getCollectionClass() {
        return "Contacts";
    }

    @Override
    protected void writeCommandBody(Serializer s) throws IOException {
        if (shouldWriteSupported()) {
            writeContactFields(s);
        } else {
            writeSyncOptions(s, null);
        }
    }

    // Supported element listing the contact fields (WBXML tags) this client handles
    private void writeContactFields(Serializer s) throws IOException {
        // Each tag is written as an empty element inside element 32, and every tag listed has a
        // matching case in ContactSyncParser.parseContact. Tags 73, 85, 87 and 1098, which the
        // parser also reads, are not listed.
        s.start(32);
        s.tag(95);
        s.tag(105);
        s.tag(106);
        s.tag(117);
        s.tag(89);
        s.tag(104);
        s.tag(91);
        s.tag(92);
        s.tag(93);
        s.tag(76);
        s.tag(83);
        s.tag(782);
        s.tag(82);
        s.tag(779);
        s.tag(102);
        s.tag(103);
        s.tag(96);
        s.tag(107);
        s.tag(84);
        s.tag(115);
        s.tag(114);
        s.tag(71);
        s.tag(775);
        s.tag(776);
        s.tag(777);
        s.tag(77);
        s.tag(78);
        s.tag(79);
        s.tag(80);
        s.tag(81);
        s.tag(97);
        s.tag(98);
        s.tag(99);
        s.tag(100);
        s.tag(101);
        s.tag(109);
        s.tag(110);
        s.tag(111);
        s.tag(112);
        s.tag(113);
        s.tag(120);
        s.tag(121);
        s.tag(122);
        s.tag(781);
        s.tag(70);
        s.tag(778);
        s.tag(116);
        s.tag(90);
        s.tag(118);
        s.tag(108);
        s.tag(773);
        s.tag(774);
        s.tag(780);
        s.tag(69);
        s.tag(72);
        s.tag(119);
        s.tag(124);
        s.end();
    }
}
