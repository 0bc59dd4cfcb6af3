/*
 * Groups the two interfaces that connect the message reader screen and its presenter. ReaderView,
 * a Callback, shows or hides messages and reports the current message, thread and loading state.
 * It also carries out the reader's actions. ReaderPresenter, a Binder2 typed on ReaderView, drives
 * loading, the empty state, deletion notices and preloading of neighbouring messages.
 */
package com.eldaren.email.ui.new_reader;

import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.base.Binder2;
import com.eldaren.email.ui.base.Callback;

class ReaderContracts {
    public interface ReaderView extends Callback {
        void showMessage(MessageDetails message);
        void showMessageInfo(Message2 message);
        void hideMessage(MessageDetails message);
        Account3 getThread();
        MessageDetails getMessage();
        boolean isLoading();
        void showLoading();
        boolean hasNext();
        void showNext();
        void delete();
        void refresh();
        void close();
        void markUnread();
        void markRead();
    }

    public interface ReaderPresenter extends Binder2<ReaderView> {
        void showLoading();
        void notifyDeleting(MessageDetails messageDetails);
        void hideLoading();
        void showMessage(MessageDetails message);
        void showEmpty();
        void preloadPrevious(MessageDetails message);
        void preloadNext(MessageDetails message);
    }

}
