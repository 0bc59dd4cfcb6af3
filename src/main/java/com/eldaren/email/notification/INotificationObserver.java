package com.eldaren.email.notification;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IMessage;

/**
 * Told by NotificationManager before a notice is shown. Returning true intercepts the notice;
 * intercepted says whether an earlier observer already did.
 */
public interface INotificationObserver<T> {
    boolean onNotify(T info, boolean intercepted);

    /**
     * Observer of message notices. The delegate, when given, lets an observer that intercepts
     * still advance the account state.
     */
    interface MessageNotificationObserver {
        boolean onMessageNotify(IMessage message, boolean intercepted, MessageInterceptDelegate delegate);
    }

    interface MessageInterceptDelegate {
        void intercept(IMessage message, IBaseAccount account);
    }
}
