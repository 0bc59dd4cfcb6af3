package com.eldaren.email.platform.api;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Localised texts, assets and files that the protocol and model code need; AndroidResources is
 * the implementation.
 */
public interface StringResources {
    /**
     * Told when the texts have changed (for example after a locale change).
     */
    interface Listener {
        void onChanged();
    }

    String getMeetingAccepted(String name);

    String getMeetingDeclined(String name);

    String getMeetingTentative(String name);

    String getMeetingCanceled(String name);

    String getMeetingUpdated(String name);

    String getMeetingWhen(String value);

    String getMeetingWhere(String value);

    String getMeetingRecurring(String value);

    String getMeetingAllDay(String value);

    String getMeetingAllDayRecurring(String value);

    String getExceptionCanceled(String when);

    String getExceptionUpdated(String when);

    String[] getMailboxDisplayNames();

    String getInboxSummary();

    String getYesterday();

    String getSecondsAgo();

    String getMinutesAgo(int minute);

    InputStream openAsset(String name) throws IOException;

    InputStream openFile(String name) throws FileNotFoundException;

    InputStream openFileOrAsset(String fileName) throws IOException;

    String getYahooSecondChallengeMessage();

    String getYahooSecurityMessage();

    String getContactDisplayName(String email);
}
