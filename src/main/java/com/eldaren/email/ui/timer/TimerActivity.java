/*
 * Shows the schedule-send screen for one stored message, whose id arrives in the intent extra
 * message_id and is kept across recreation. It gathers up to three recipients and counts, for each
 * one, the hour of day when their messages were received. It hands those rows with their labels to
 * a TimerFragment, which reports back through TimerListener. onScheduled sets a send alarm,
 * records the time, moves the message and saves it, while onCancel returns RESULT_CANCELED. A
 * message that is sending and no longer a draft closes the screen at once with RESULT_OK.
 */
package com.eldaren.email.ui.timer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.receiver.SendMessageReceiver;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.mailutil.AccountLookup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TimerActivity extends BaseActivity implements TimerFragment.TimerListener {
    private MessageItem message;
    /**
     * Holds at most three contacts, filled by loadContacts in recipient order.
     */
    private List<Tag> contacts = new ArrayList<>();
    /**
     * Maps each label to its 25 hourly counts; insertion order keeps labels and rows paired when
     * initFragment splits keys and values.
     */
    private Map<String, int[]> hourlyCounts = new LinkedHashMap<>();

    public TimerActivity() {
        className = "TIM";
    }

    public static Intent createIntent(Context context, long messageId) {
        Intent intent = new Intent(context, TimerActivity.class);
        intent.putExtra("message_id", messageId);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        return intent;
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_curve);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        // -1 stands for a missing extra, so an intent without message_id fails here at once.
        long messageId = intent.getLongExtra("message_id", -1);
        if (messageId == -1) {
            throw new IllegalStateException("TimerActivity only accept intents that has defined message Id!");
        }

        try {
            this.message = MailStore.getInstance().getMessage(messageId);
            // Checked as soon as the message is known, so an already scheduled mail never shows
            // the picker.
            finishIfScheduled();
        } catch(EntityException ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void initFragment() {
        // Needs loadData to have filled hourlyCounts. With no recipients both lists are empty, and
        // the fragment shows its no-contact state.
        ArrayList<String> contacts = new ArrayList<>(hourlyCounts.keySet());
        int[][] points = new int[0][];
        // toArray returns an array sized to the map; keys and values iterate in the same order, so
        // contacts[i] labels points[i].
        points = hourlyCounts.values().toArray(points);
        TimerFragment fragment = TimerFragment.newInstance(message.getScheduledTime(), contacts, points);
        commitFragmentOptions(R.id.container,
                fragment,
                "TimerActivity",
                false,
                false);
        pushTrack(fragment.getClassName());
    }

    @Override
    protected void loadData() {
        loadContacts();

        Calendar receiveCal = Calendar.getInstance();
        for (Tag contact : contacts) {
            // one slot per hour, the last slot repeats midnight
            int[] counts = new int[25];
            List<MessageItem> messages = AccountLookup.getMessagesForAccount(contact);
            if (messages.size() == 0) {
                // -1 in the first slot marks a contact with no messages.
                counts[0] = -1;
            } else {
                for (MessageItem messageItem : messages) {
                    receiveCal.setTimeInMillis(messageItem.getTimestamp());
                    int hourOfDay = receiveCal.get(Calendar.HOUR_OF_DAY);
                    // Example: a message received at 00:30 adds 1 to counts[0] and, just below, to
                    // counts[24]; one received at 14:10 adds 1 to counts[14] only.
                    counts[hourOfDay] += 1;
                    if (hourOfDay == 0) {
                        counts[counts.length - 1] += 1;
                    }
                }
            }
            // Two contacts with the same label share one key, and the later counts replace the
            // earlier ones, so there can be fewer rows than contacts.
            hourlyCounts.put(getContactLabel(contact), counts);
        }
    }

    @Override
    protected void restoreState(Bundle state) {
        try {
            // Reads the id that saveState wrote under the same key; a failed lookup ends the
            // screen instead of showing it without a message.
            this.message = MailStore.getInstance().getMessage(state.getLong("message_id"));
            finishIfScheduled();
        } catch(EntityException ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putLong("message_id", message.getId2());
    }

    @Override
    protected void onStart() {
        super.onStart();
        finishIfScheduled();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void loadContacts() {
        // Takes To first, then Cc, then Bcc, and stops as soon as log reports three contacts.
        if (log(message.getTo())) {
            return;
        }
        if (log(message.getCc())) {
            return;
        }
        if (log(message.getBcc())) {
            return;
        }
    }

    /**
     * Adds one Tag per address, found as an account or created when the lookup throws. Returns
     * true as soon as the list holds three, so later addresses are skipped. Empty or null input
     * adds nothing and returns false.
     */
    private boolean log(final String addresses) {
        if (!TextUtils.isEmpty(addresses)) {
            final EmailAddress[] emailAddresses = EmailAddress.splitAddresses(addresses);
            for (final EmailAddress emailAddress : emailAddresses) {
                Tag contact;
                try {
                    contact = AccountLookup.getAccount(emailAddress.getAddress());
                } catch (EntityException e) {
                    contact = ModelFactory.getInstance().createTag(emailAddress.getAddress());
                }
                contacts.add(contact);
                if (contacts.size() == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getContactLabel(Tag tag) {
        String label = tag.getDisplayName();
        String email = tag.getKey();
        // Falls back to the address key when there is no display name.
        return TextUtils.isEmpty(label) ? email : label;
    }

    @Override
    public void onScheduled(long timeStamp) {
        // Read before the mailbox is changed below, so the toast choice reflects where the message
        // was.
        final Message2 message2 = message.getMailbox();
        // Schedules the send for this message id at the chosen epoch time, and the model's
        // scheduled time is set to match.
        SendMessageReceiver.scheduleSend(this, message.getId2(), timeStamp);
        message.setScheduledTime(timeStamp);

        // The toast wording depends on where the message was: a draft is scheduled for the first
        // time, a message already in the outbox gets an update.
        if (!message2.isOutbox()) {
            ToastManager.show(getResources().getString(R.string.timer_scheduled));
        } else {
            ToastManager.show(getResources().getString(R.string.timer_scheduled_update));
        }
        // The mail waits in the outbox, where the send job takes it when its alarm comes (as
        // Draft.queueForSend puts a mail sent now there).
        ((com.eldaren.email.model.MailMessage) message).setMailbox((com.eldaren.email.model.Mailbox) message.getAccount().getParent());
        ((com.eldaren.email.model.MailMessage) message).save();
        // Returns RESULT_OK with the breadcrumb track, the same result as an already scheduled
        // message.
        finishWithResult();
    }

    @Override
    public void onCancel() {
        // Returns the breadcrumb track together with RESULT_CANCELED, in the same way
        // finishWithResult does for RESULT_OK.
        final Intent intent = new Intent();
        intent.putExtra("activityTrack", getTrack());
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void finishIfScheduled() {
        // Runs from resolveIntent, restoreState and onStart, so a message that became sending
        // while the screen was stopped also closes it.
        if (message.isSending() && !message.isDraft()) {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        final Intent intent = new Intent();
        intent.putExtra("activityTrack", getTrack());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
