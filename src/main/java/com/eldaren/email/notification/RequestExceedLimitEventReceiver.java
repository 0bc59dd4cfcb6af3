package com.eldaren.email.notification;

import com.eldaren.email.model.event.Event;
import com.eldaren.email.model.event.EventFilter;
import com.eldaren.email.model.event.EventReceiver;
import com.eldaren.email.api.event.RequestExceedLimitEvent;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ToastManager;

/**
 * Shows the exception message of each REQUEST_EXCEED_LIMIT event as a toast.
 */
public class RequestExceedLimitEventReceiver implements EventFilter, EventReceiver {

    @Override
    public void onEvent(final Event event) {
        // The toast is posted so that it is shown from the UI handler's thread.
        UIEnvironmentUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                switch (event.getType()) {
                    case REQUEST_EXCEED_LIMIT:
                        ToastManager.showTextToast(((RequestExceedLimitEvent) event).getException().getMessage());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The receiver is its own filter, so only events that pass matches are meant to reach onEvent.
     */
    @Override
    public EventFilter getFilter() {
        return this;
    }

    @Override
    public boolean matches(Event event) {
        return event.getType() == Event.Type.REQUEST_EXCEED_LIMIT;
    }
}
