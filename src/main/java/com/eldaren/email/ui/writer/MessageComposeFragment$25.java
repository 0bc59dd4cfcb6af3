/*
 * Task that gathers messages by id, zips them into one file and attaches that file to the draft.
 * exportMessages looks up each id through UnitedAccount, skipping ids whose lookup throws
 * EntityNotFoundException, then zips what was found; onMessagesExported attaches the zip as a file
 * Uri.
 */
package com.eldaren.email.ui.writer;

import android.content.Context;
import android.net.Uri;

import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.Utility;
import com.eldaren.email.utils.concurrent.JUIAsyncTask;

import java.io.File;
import java.util.ArrayList;

class MessageComposeFragment$25 extends JUIAsyncTask {
    /**
     * Ids of the messages to bundle; their order is kept in the list passed to zipMessages and
     * duplicates are not removed.
     */
    final long[] messageIds;
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$25(MessageComposeFragment fragment, long[] messageIds) {
        this.fragment = fragment;
        this.messageIds = messageIds;
    }
    
    @Override
    protected Object doInBackground(Object[] params) {
        return exportMessages((Void[]) params);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        onMessagesExported((File) result);
    }
    
    protected File exportMessages(Void... params) {
        // Capacity equals the id count, the most messages that can be found.
        ArrayList messages = new ArrayList(this.messageIds.length);
        long[] ids = this.messageIds;
        int count = ids.length;
        
        for(int index = 0; index < count; ++index) {
            long messageId = ids[index];
            
            try {
                IMessage message = UnitedAccount.getInstance().getMessageById(messageId);
                messages.add(message);
            } catch (EntityNotFoundException e) {
                // Messages that no longer exist are skipped.
            }
        }
        
        File file = null;
        // Example: ids {5, 9} where 9 no longer exists gives a one-message zip; if both are gone
        // the list is empty, no zip is made and the file stays null.
        if(!messages.isEmpty()) {
            Context context = UIEnvironmentUtils.getContext();
            file = Utility.zipMessages(context, messages);
        }
        
        return file;
    }
    
    protected void onMessagesExported(File file) {
        // A null file, from no messages found or from zipMessages, leaves the draft unchanged.
        if(file != null) {
            MessageComposeFragment.attachUri(this.fragment, Uri.fromFile(file));
        }
    }
}
