/*
 * Collects the parameters for a compose screen from an incoming Intent into a serializable holder.
 * The constructor first builds a ComposeArgs mode from the compose-type, draft and source extras.
 * It then clears a related notification for type 2. Next it fills recipients, subject and body
 * from either a mailto URI or the standard extras. For type 0, shared streams become attachment
 * URI strings, except files inside the app's data directory. A single text/calendar share that
 * resolves to an account and event ids switches the mode to type 7 and records forward ids instead
 * of an attachment.
 */
package com.eldaren.email.ui.writer;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.eas.IcsParser;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.notification.NotificationCenter;
import com.eldaren.email.platform.calendar.CalendarUtils;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.eas.calendar.CalendarEvent;
import com.eldaren.email.mime.EmailAddress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields are package-private and filled only by the constructor and its helpers; any field no
 * branch sets keeps its Java default of null or zero.
 */
class ComposeIntent implements Serializable {
    ComposeArgs mode;

    String to;

    String cc;

    String bcc;

    String subject;

    String body;

    /**
     * Starts from extra_senderId, or -1 when absent, and is replaced by the account's id when a
     * calendar forward resolves.
     */
    long accountId;

    String[] attachmentUris;

    long[] attachmentIds;

    String forwardItemId;

    String forwardCollectionId;

    int screenshotId;

    long[] messageIds;

    /**
     * Missing long extras default to -1. The isReplyType check runs first, so a type that
     * satisfies both checks is built from the draft id rather than the source id.
     */
    ComposeIntent(Intent intent) {
        int type = intent.getIntExtra("extra_composeType", 0);
        long sourceId = intent.getLongExtra("extra_sourceMsgId", -1);
        accountId = intent.getLongExtra("extra_senderId", -1);
        long draftId = intent.getLongExtra("extra_draftId", -1);
        if (ComposeArgs.isReplyType(type)) {
            mode = ComposeArgs.createFromDraft(type, draftId);
        } else if (ComposeArgs.isReplyOrForwardType(type)) {
            mode = ComposeArgs.createFromSource(type, sourceId);
        } else {
            mode = ComposeArgs.createNew(type);
        }

        // Must follow the mode assignment, because both calls read mode.type and the notification
        // step also reads the source message from mode.
        handleNotification(intent);
        populateFromIntent(intent);
    }

    private void handleNotification(Intent intent) {
        dismissNotification(intent);
    }

    /**
     * initialize params from {@code intent}
     */
    private void populateFromIntent(Intent intent) {
        // initialize recipient, subject and content
        Uri uri = intent.getData();
        // A mailto URI takes precedence, so subject, body and recipient extras are then ignored
        // entirely.
        if (uri != null && "mailto".equalsIgnoreCase(uri.getScheme())) {
            parseMailtoUri(uri);
        } else {
            populateFromExtras(intent);
        }

        // initialize attachments
        if (mode.type == 0) {
            if ("android.intent.action.SEND".equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_STREAM)) {
                Uri attachmentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // A null or private file URI is dropped without notice, leaving attachmentUris
                // null.
                if (attachmentUri != null && !isPrivateFileUri(attachmentUri)) {
                    boolean isCalendar = (intent.getType() != null && intent.getType().equalsIgnoreCase("text/calendar"));
                    // If calendar resolution fails, the stream falls back to being an ordinary
                    // attachment.
                    if (isCalendar && resolveCalendarForward(intent, attachmentUri)) {
                        mode.type = 7;
                    } else {
                        attachmentUris = new String[]{attachmentUri.toString()};
                    }
                }
            } else if ("android.intent.action.SEND_MULTIPLE".equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_STREAM)) {
                ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                ArrayList<String> uris = new ArrayList<String>();
                if (list != null) {
                    for (Uri itor : list) {
                        if (itor != null && !isPrivateFileUri(itor)) {
                            uris.add(itor.toString());
                        }
                    }
                }

                // Set even when every URI was filtered out or the list was null, giving a
                // zero-length array rather than null.
                attachmentUris = uris.toArray(new String[uris.size()]);
            }
        } else if (mode.type == 8) {
            // Both arrays are copied as given, and either is null when its extra is absent.
            attachmentIds = intent.getLongArrayExtra("extra_attachmentIds");
            attachmentUris = intent.getStringArrayExtra("extra_attachment_uris");
        } else if (mode.type == 10) {
            // Defaults to -1 when the extra is absent.
            screenshotId = intent.getIntExtra("EXTRA_SCREENSHOT_ID", -1);
            messageIds = intent.getLongArrayExtra("EXTRA_MESSAGE_IDS");
        }
    }

    /**
     * Returns true only for file URIs whose canonical path is the data directory or lies beneath
     * it. Canonicalizing resolves ".." segments and symlinks, so a path that climbs into the data
     * directory is still caught. Appending the separator keeps a sibling directory that merely
     * shares the prefix from matching. Other schemes, such as content, return false.
     */
    private static boolean isPrivateFileUri(Uri uri) {
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(AppRuntime.getContext().getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalized is treated as private, so it is rejected rather
            // than attached.
            return true;
        }
    }

    private void dismissNotification(Intent intent) {
        // Only compose type 2 touches notifications; every other type leaves them alone.
        if (2 == mode.type) {
            NotificationCenter.getInstance().removeSendNotification(mode.getSourceMessage());
            String notifyType = intent.getStringExtra("EXTRA_NOTIFICATION_TYPE");
            if (!TextUtils.isEmpty(notifyType)) {
                NotificationCenter.getInstance().handleNotificationClick(notifyType);
            }
        }
    }

    private void populateFromExtras(Intent intent) {
        subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // use the body content extra if available
        String content = intent.getStringExtra("extra_body_content");
        // May be overwritten below, because a non-empty EXTRA_TEXT replaces this body.
        if (!TextUtils.isEmpty(content))
            body = content;

        to = EmailAddress.joinRaw(intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        cc = EmailAddress.joinRaw(intent.getStringArrayExtra(Intent.EXTRA_CC));
        bcc = EmailAddress.joinRaw(intent.getStringArrayExtra(Intent.EXTRA_BCC));
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(text)) {
            // Turns plain text into HTML, with web URLs wrapped as anchors.
            SpannableString spannableString = SpannableString.valueOf(text);
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            body = Html.toHtml(spannableString);
        }
    }

    private void parseMailtoUri(Uri uri) {
        // parse the recipient
        String mailtoUriString = uri.toString();
        int schemeIndex = "mailto:".length();
        int indexOfSeparator = mailtoUriString.indexOf('?');
        if (indexOfSeparator == -1)
            indexOfSeparator = mailtoUriString.length();
        List<String> toRecipients = new ArrayList<String>();
        String recipient = mailtoUriString.substring(schemeIndex, indexOfSeparator);
        if (!TextUtils.isEmpty(recipient))
            toRecipients.add(Uri.decode(recipient));

        Map<String, List<String>> queries = new HashMap<String, List<String>>();
        String queryPart = uri.getEncodedQuery();
        if (!TextUtils.isEmpty(queryPart)) {
            String[] queryStrings = queryPart.split("&");
            for (String string : queryStrings) {
                if (TextUtils.isEmpty(string))
                    continue;
                // A pair with an empty key, an empty value or an extra '=' in the value is
                // skipped. Keys are trimmed and lower-cased, and values are percent-decoded. A
                // repeated key keeps every value in order.
                String[] params = string.split("=");
                if (params.length == 2 && !TextUtils.isEmpty(params[0]) && !TextUtils.isEmpty(params[1])) {
                    String key = params[0].trim().toLowerCase();
                    String value = Uri.decode(params[1]);
                    List<String> values = queries.get(key);
                    if (values == null) {
                        values = new ArrayList<String>();
                        queries.put(key, values);
                    }

                    values.add(value);
                }
            }
        }

        // combine it with the recipients in query
        List<String> queryRecipient = queries.get("to");
        // Query "to" recipients are appended after the one in the URI path.
        if (queryRecipient != null && queryRecipient.size() > 0)
            toRecipients.addAll(queryRecipient);
        to = EmailAddress.joinRaw(toRecipients.toArray(new String[toRecipients.size()]));

        // Cc and bcc are set only when present, while subject and body below take only the first
        // value.
        queryRecipient = queries.get("cc");
        if (queryRecipient != null && queryRecipient.size() > 0)
            cc = EmailAddress.joinRaw(queryRecipient.toArray(new String[queryRecipient.size()]));

        queryRecipient = queries.get("bcc");
        if (queryRecipient != null && queryRecipient.size() > 0)
            bcc = EmailAddress.joinRaw(queryRecipient.toArray(new String[queryRecipient.size()]));

        queryRecipient = queries.get("subject");
        if (queryRecipient != null && queryRecipient.size() > 0)
            subject = queryRecipient.get(0);

        queryRecipient = queries.get("body");
        if (queryRecipient != null && queryRecipient.size() > 0)
            body = queryRecipient.get(0);
    }

    /**
     * Returns true only when the event parses, fromAccountString is present, the account lookup
     * succeeds and is non-null, and both ids are known. Only then does it set forwardItemId,
     * forwardCollectionId and accountId; on false no field changes.
     */
    private boolean resolveCalendarForward(Intent intent, Uri attachmentUri) {
        boolean result = false;

        CalendarEvent event = readCalendarEvent(intent, attachmentUri);
        if (event == null) {
            return result;
        }

        // validate account is exists
        String accountInfo = intent.getStringExtra("fromAccountString");
        if (accountInfo == null) {
            return result;
        }
        Folder account;
        try {
            account = MailStore.getInstance().findAccount(accountInfo);
        } catch (EntityException e) {
            Logger2.e(Logger2.LogCategory.WRITER, "can not forward event, because cannot find the account: %s", accountInfo);
            return result;
        }

        // fall back to the ids derived from the event when the extras are missing
        String forwardEventItemId = intent.getStringExtra("com.android.mail.intent.extra.FORWARD_EVENT_ITEM_ID");
        String forwardEventCollectionId = intent.getStringExtra("com.android.mail.intent.extra.FORWARD_EVENT_COLLECTION_ID");
        // If either extra is missing, both ids are re-derived from the event, so a supplied id is
        // never paired with a derived one.
        if (forwardEventItemId == null || forwardEventCollectionId == null) {
            forwardEventItemId = CalendarUtils.resolveEventSyncId(event, accountInfo);
            forwardEventCollectionId = CalendarUtils.getCalendarSyncId(event);
        }

        if (forwardEventItemId == null || forwardEventCollectionId == null || account == null) {
            return result;
        }

        // update source information
        forwardItemId = forwardEventItemId;
        forwardCollectionId = forwardEventCollectionId;
        accountId = account.getId2();
        result = true;
        return result;
    }

    /**
     * Returns null when the stream cannot be opened. The stream is closed in finally, and any
     * error from close is ignored.
     */
    private CalendarEvent readCalendarEvent(Intent intent, Uri attachmentUri) {
        CalendarEvent event = null;
        InputStream in = null;
        try {
            in = AppRuntime.getContext().getContentResolver().openInputStream(attachmentUri);
            event = IcsParser.parse(in);

            String sequenceNumbersStr = intent.getStringExtra("");
            if (sequenceNumbersStr != null) {
                event.setSyncClientId(sequenceNumbersStr);
            }
        } catch (FileNotFoundException e) {
            Logger2.e(Logger2.LogCategory.WRITER, "can not find ics file", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return event;
    }

    long getReferenceId() {
        return mode.draftId;
    }

    /**
     * Reads mode.sourceId, not accountId; the two can differ once a calendar forward replaces
     * accountId.
     */
    long getSenderId() {
        return mode.sourceId;
    }
}
