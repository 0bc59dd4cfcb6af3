/*
 * Exports one stored message to Evernote on the IntentService worker thread. onHandleIntent loads
 * the message named by the message_id extra and renders its body HTML. When the Evernote app is
 * installed, it writes an ENEX file and hands it to that app through a content URI. Otherwise it
 * builds an ENML note and uploads it with the SDK's note store client. Both paths include
 * attachments when the share_attachment extra is set and report the outcome with toasts. After a
 * successful upload, cache files named enex…tmp are deleted on a serial executor.
 */
package com.eldaren.email.ui.share;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.storage.PathProvider;
import com.eldaren.email.provider.ShareFileProvider;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.task.Task;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.helper.ToastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;

public class ShareEvernoteIntentService extends IntentService {

    /**
     * Each mode becomes the presence or absence of the QUICK_SEND and FORCE_NO_UI extras in
     * applyComposeMode.
     */
    private enum ComposeMode {
        OPEN_COMPOSER,
        QUICK_SEND,
        NO_UI
    }

    public ShareEvernoteIntentService() {
        super("ShareEvernote");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MessageItem messageItem;
        // A null intent falls back to the id -1.
        long messageId = intent != null ? intent.getLongExtra("message_id", -1) : -1;
        try {
            messageItem = MailStore.getInstance().getMessageById(messageId);
        } catch (EntityException e){
            // A missing message ends the work after logging, and no toast is shown.
            Logger2.logError(Logger2.LogCategory.SHARE, "Message not found. Message Id = %d", messageId);
            return;
        }
        boolean shareAttachment = intent != null && intent.getBooleanExtra("share_attachment", false);
        String htmlBody = EnexWriter.getBodyHtml(messageItem);
        // The SDK upload is used only when the app is missing, and it relies on the session that
        // ShareEvernoteActivity authenticated.
        if (EvernoteSdkNoteBuilder.isEvernoteInstalled()) {
            shareAsAttachment(messageItem, htmlBody, shareAttachment);
        } else {
            createNote(messageItem, htmlBody, shareAttachment);
        }
    }
    private void createNote(final MessageItem messageItem, String bodyHtml, boolean shareAttachment) {
        final com.evernote.edam.type.Note note = new com.evernote.edam.type.Note();
        String noteContent = EvernoteSdkNoteBuilder.buildNoteContent(messageItem, bodyHtml, note);
        com.evernote.client.android.asyncclient.EvernoteNoteStoreClient client = com.evernote.client.android.EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
        note.setTitle(messageItem.getSubject2());
        note.setTagNames(Collections.singletonList(getResources().getString(R.string.share_evernote_tag)));
        // The content is the XML declaration and DOCTYPE, then an en-note element that wraps the
        // body and, when requested, the attachment resource tags, then the closing tag.
        final StringBuilder content = new StringBuilder();
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">");
        content.append("<en-note>").append(noteContent);
        if (shareAttachment) {
            EvernoteSdkNoteBuilder.appendResourceTags(messageItem, content, note);
        }
        content.append("</en-note>");
        note.setContent(content.toString());

        // The upload runs asynchronously, so these callbacks arrive after onHandleIntent has
        // returned.
        client.createNoteAsync(note, new com.evernote.client.android.asyncclient.EvernoteCallback<com.evernote.edam.type.Note>() {
            @Override
            public void onSuccess(com.evernote.edam.type.Note note) {
                AnalyticsTracker.trackEvent(ShareEvernoteIntentService.this, "share_message", "share_message_evernote_sdk_success");
                showSuccess();
                deleteTempFiles();
            }

            @Override
            public void onException(Exception e) {
                AnalyticsTracker.trackEvent(ShareEvernoteIntentService.this, "share_message", "share_message_evernote_sdk_failed");
                // A quota-reached user error gets its own event and toast. Every other failure
                // shows the generic export-failed toast and is logged.
                if (e instanceof com.evernote.edam.error.EDAMUserException
                        && ((com.evernote.edam.error.EDAMUserException) e).getErrorCode().equals(com.evernote.edam.error.EDAMErrorCode.QUOTA_REACHED)) {
                    AnalyticsTracker.trackEvent(ShareEvernoteIntentService.this, "share_message", "share_message_evernote_sdk_upload_exceed");
                    ToastManager.show(R.string.share_evernote_reach_upload_limit);
                } else {
                    showExportFailed();
                    Logger2.logError(Logger2.LogCategory.SHARE, "Create Note failed : " + e);
                }
            }
        });
    }

    private void deleteTempFiles() {
        PathProvider pathProvider = PathProvider.getInstance();
        // listFiles returns null when the cache directory is missing or cannot be listed, and in
        // that case nothing is scheduled.
        final File[] files = new File(pathProvider.getCacheDir()).listFiles();
        if (files != null) {
            TaskExecutor.executeSerial(new Runnable() {

                @Override
                public void run() {
                    for (File file: files) {
                        // Only plain files whose names start with enex and end with tmp are
                        // removed. A failed delete is logged and the loop moves on.
                        if (!file.isDirectory() && file.getName().startsWith("enex") && file.getName().endsWith("tmp")) {
                            if (!file.delete()) {
                                Logger2.logError(Logger2.LogCategory.SHARE, "Delete file " + file.getName() + " failed.");
                            }
                        }
                    }
                }
            }, Task.TaskPriority.NORMAL);

        }
    }

    private void shareAsAttachment(MessageItem messageItem, String bodyHtml, boolean shareAttachment) {
        File file;
        try {
            // FileNotFoundException is caught before the broader IOException so that a missing
            // attachment gets its own message.
            file = EnexWriter.buildEnexFile(messageItem, bodyHtml, shareAttachment);
        } catch (FileNotFoundException e) {
            ToastManager.show(R.string.share_evernote_attachment_not_found);
            Logger2.logException(Logger2.LogCategory.SHARE, e, "Attachment not found.");
            return;
        } catch (IOException e) {
            showExportFailed();
            Logger2.logException(Logger2.LogCategory.SHARE, e, "Export enex file failed.");
            return;
        }
        Uri uri = ShareFileProvider.getUriForFile(this, file);
        // Grants read access on the content URI to the Evernote package so the receiving app can
        // open the file.
        this.grantUriPermission("com.evernote", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent i = new Intent("com.evernote.action.CREATE_NEW_NOTE");
        // NEW_TASK is required because a service has no activity task to start the editor in.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setType("application/enex");
        Bundle content = new Bundle();
        content.putParcelable(Intent.EXTRA_STREAM, uri);
        // NO_UI sets FORCE_NO_UI and removes QUICK_SEND from the extras.
        applyComposeMode(content, ComposeMode.NO_UI);
        i.putExtras(content);
        startActivity(i);
        // Success is reported as soon as the intent is sent, and the outcome inside the other app
        // is not observed.
        showSuccess();
    }

    private void showSuccess() {
        ToastManager.show(R.string.share_successfully);
    }

    private void showExportFailed() {
        ToastManager.show(R.string.export_fail);
    }

    private void applyComposeMode(Bundle intentExtras, ComposeMode forceComposeMode) {
        // A null mode is treated as OPEN_COMPOSER, which clears both flags.
        if (forceComposeMode == null) {
            forceComposeMode = ComposeMode.OPEN_COMPOSER;
        }
        switch(forceComposeMode) {
            case OPEN_COMPOSER:
                intentExtras.remove("QUICK_SEND");
                intentExtras.remove("FORCE_NO_UI");
                break;
            case QUICK_SEND:
                intentExtras.remove("FORCE_NO_UI");
                intentExtras.putBoolean("QUICK_SEND", true);
                break;
            case NO_UI:
                intentExtras.remove("QUICK_SEND");
                intentExtras.putBoolean("FORCE_NO_UI", true);
                break;
            default:
                // Reached only by a constant added to ComposeMode without a matching case here.
                throw new IllegalStateException("not implemented");
        }
    }
}
