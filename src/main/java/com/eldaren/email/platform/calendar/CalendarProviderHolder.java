/*
 * Holds the process-wide CalendarProvider2, which is a StubPlatformFactory until setProvider is
 * called. setProvider replaces the holder itself, so holders fetched earlier keep their old
 * provider.
 */
package com.eldaren.email.platform.calendar;

import com.eldaren.email.platform.calendar.impl.StubPlatformFactory;

public class CalendarProviderHolder {
    private static CalendarProviderHolder instance = null;
    private CalendarProvider2 provider = null;

    private CalendarProviderHolder(CalendarProvider2 provider) {
        this.provider = provider;
    }

    public static synchronized CalendarProviderHolder getInstance() {
        if (instance == null) {
            instance = new CalendarProviderHolder(new StubPlatformFactory());
        }
        return instance;
    }

    public static synchronized void setProvider(CalendarProvider2 provider){
        instance = new CalendarProviderHolder(provider);
    }

    public CalendarProvider2 getProvider() {

        return provider;
    }
}
