/*
 * Supplies localized text and readable streams to shared code through the StringResources
 * interface. Meeting, exception, time and setup-failure texts come from the app's string resources
 * via the stored context, some formatted with the given argument. Stream methods open app-private
 * files, bundled assets, or a private file with an asset fallback. notifyListeners calls onChanged
 * on each weakly held listener that is still alive. As with the other platform classes, init
 * creates one instance and getInstance throws until it has.
 */
package com.eldaren.email.platform.android;

import android.content.Context;

import cn.eldaren.himail.R;

import com.eldaren.email.platform.api.StringResources;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.contact.ContactNames;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AndroidResources implements StringResources {
    private static AndroidResources instance;
    /**
     * Weak references let a listener be garbage-collected while still in the set; cleared entries
     * are removed only during notifyListeners. WeakReference compares by identity, so the same
     * listener wrapped twice gives two entries.
     */
    private Set<WeakReference<Listener>> listeners = new HashSet<>();

    private Context context;

    private AndroidResources(Context context) {
        this.context = context;
    }

    /**
     * First call wins; later calls with another Context leave the existing instance in place.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AndroidResources(context);
        }
    }

    public static synchronized AndroidResources getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init() firstly.");
        }
        return instance;
    }

    @Override
    public String getMeetingAccepted(String name) {
        // The given name fills the resource's format argument; the meeting and exception texts
        // below follow the same pattern with their single value.
        return context.getString(R.string.meeting_accepted, name);
    }

    @Override
    public String getMeetingDeclined(String name) {
        return context.getString(R.string.meeting_declined, name);
    }

    @Override
    public String getMeetingTentative(String name) {
        return context.getString(R.string.meeting_tentative, name);
    }

    @Override
    public String getMeetingCanceled(String name) {
        return context.getString(R.string.meeting_canceled, name);
    }

    @Override
    public String getMeetingUpdated(String name) {
        return context.getString(R.string.meeting_updated, name);
    }

    @Override
    public String getMeetingWhen(String value) {
        return context.getString(R.string.meeting_when, value);
    }

    @Override
    public String getMeetingWhere(String value) {
        return context.getString(R.string.meeting_where, value);
    }

    @Override
    public String getMeetingRecurring(String value) {
        return context.getString(R.string.meeting_recurring, value);
    }

    @Override
    public String getMeetingAllDay(String value) {
        return context.getString(R.string.meeting_allday, value);
    }

    @Override
    public String getMeetingAllDayRecurring(String value) {
        return context.getString(R.string.meeting_allday_recurring, value);
    }

    @Override
    public String getExceptionCanceled(String when) {
        return context.getString(R.string.exception_cancel, when);
    }

    @Override
    public String getExceptionUpdated(String when) {
        return context.getString(R.string.exception_updated, when);
    }

    @Override
    public String[] getMailboxDisplayNames() {
        return context.getResources().getStringArray(R.array.mailbox_display_names);
    }

    @Override
    public String getInboxSummary() {
        return context.getResources().getString(R.string.account_folder_list_summary_inbox);
    }

    @Override
    public String getYesterday() {
        return context.getResources().getString(R.string.time_yesterday);
    }

    @Override
    public String getSecondsAgo() {
        return context.getResources().getString(R.string.time_second_ago_fmt);
    }

    @Override
    public String getMinutesAgo(int minute) {
        // minute is passed twice, once to choose the plural form for the current locale and once
        // as the format argument, so 1 and 5 can pick different wordings.
        return context.getResources().getQuantityString(R.plurals.time_minute_ago_fmt, minute, minute);
    }

    @Override
    public InputStream openAsset(String name) throws IOException {
        return context.getResources().getAssets().open(name);
    }

    @Override
    public InputStream openFile(String name) throws FileNotFoundException {
        // Opens a file from the app's private files directory with no wrapping, unlike
        // openFileOrAsset.
        return context.openFileInput(name);
    }

    @Override
    public InputStream openFileOrAsset(String fileName) throws IOException {
        InputStream is;

        try {
            // A private file takes priority and is wrapped by SecurityFacade before being
            // returned; only when it is missing does the method fall back to the bundled asset of
            // the same name, returned unwrapped, and if that is missing too the asset's
            // IOException reaches the caller.
            FileInputStream fileStream = context.openFileInput(fileName);

            is = SecurityFacade.getInstance().wrapInput(fileStream);
        } catch (FileNotFoundException ignored) {
            is = context.getAssets().open(fileName);
        }

        return is;
    }

    @Override
    public String getYahooSecondChallengeMessage() {
        return context.getResources().getString(R.string.yahoo_setup_failed_dlg_second_challenge_message);
    }

    @Override
    public String getYahooSecurityMessage() {
        return context.getResources().getString(R.string.yahoo_setup_failed_dlg_security_message);
    }

    @Override
    public String getContactDisplayName(String email) {
        return ContactNames.getDisplayName(email);
    }

    public void notifyListeners() {
        // An explicit iterator lets cleared references be removed mid-loop with it.remove(); a
        // listener that changes the set from onChanged would make the iterator throw
        // ConcurrentModificationException.
        Iterator<WeakReference<Listener>> it = listeners.iterator();

        while (it.hasNext()) {
            Listener listener = it.next().get();

            // get() returns null once the listener has been collected, so that entry is pruned
            // instead of called.
            if (listener != null) {
                listener.onChanged();
            } else {
                it.remove();
            }
        }
    }
}
