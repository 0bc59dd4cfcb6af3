/*
 * Selection helper for a grid of attachments. It keeps a typed handle on the adapter, drops
 * selected ids whose attachments are gone from the adapter's list, and selects or clears every
 * shown attachment at once.
 */
package com.eldaren.email.ui.list.adapter;

import com.eldaren.email.model.Attachment;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.UnitedAccount;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AttachmentEditModeHelper extends AbsEditModeHelper {
    private GridViewAdapter adapter2;

    public AttachmentEditModeHelper(GridViewAdapter adapter) {
        super(adapter);
        this.adapter2 = adapter;
    }

    void pruneSelection() {
        Set newSelectedIds = new HashSet();
        Iterator iterator = getSelectedIds().iterator();

        while (iterator.hasNext()) {
            long itemId = (Long) iterator.next();
            try {
                // An id that the shared account can no longer resolve is dropped without error.
                Attachment item = UnitedAccount.getInstance().getAttachment(itemId);
                if (adapter2.getAttachments().contains(item)) {
                    newSelectedIds.add(itemId);
                }
            } catch (EntityNotFoundException ignored) {
            }
        }

        // Goes through replaceSelectedIds so the callbacks fire; pruning 3 ids down to 0 reports
        // an end.
        replaceSelectedIds(newSelectedIds);
    }

    void selectAll(boolean newState) {
        // Clearing when nothing is selected is skipped. The array is sized by getCount and filled
        // from the attachment list, so the two must agree.
        if (newState || getSelectedCount() > 0) {
            long[] idsToModify = new long[adapter2.getCount()];
            int index = 0;
            Iterator it = adapter2.getAttachments().iterator();

            while (it.hasNext()) {
                Attachment attachment = (Attachment) it.next();
                idsToModify[index++] = attachment.getId();
            }

            selectItems(idsToModify, newState);
        }
    }
}
