/*
 * Groups the capability interfaces that activities expose to their fragments and helpers. The
 * interfaces stack: ImageCacheContext supplies an image fetcher and EffectContext adds gesture
 * registration. EmailActivityContext adds the adapter, drawer, overflow menu and reader and edit
 * state, and MessageListActivityContext adds the current mailbox, account, list category and mode
 * spinner. AudioPlayerContext stands apart, and EmailActivity implements both it and
 * EmailActivityContext.
 */
package com.eldaren.email.ui.context;

import android.support.v7.widget.AppCompatSpinner;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.media.JadeAudioPlayer;
import com.eldaren.email.ui.cache.ImageFetcher;
import com.eldaren.email.ui.gesture.AbsGesture;
import com.eldaren.email.ui.list.ListCategory;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.drawer.DrawerController;
import com.eldaren.email.widget.CustomOverflowMenu;

import java.util.List;

public interface IActivityContext {

    interface AudioPlayerContext {
        JadeAudioPlayer getAudioPlayer();
    }

    interface EffectContext extends ImageCacheContext {
        void clearGestures();

        void removeGesture(AbsGesture gesture);

        void setGesturesActive(List<AbsGesture> gestures);

        void addGesture(AbsGesture gesture);
    }

    interface EmailActivityContext extends EffectContext {
        BaseEmailAdapter getAdapter();

        /**
         * EmailActivity reports busy while a reader opens, while the drawer is dragged, or while
         * the end drawer is open.
         */
        boolean isDrawerBusy();

        /**
         * Declared as DrawerController; EmailActivity returns its EmailDrawer.
         */
        DrawerController getDrawer();

        void updateDrawerState();

        CustomOverflowMenu getOverflowMenu();

        boolean isEditMode();

        boolean isReaderActive();
    }

    interface ImageCacheContext {
        ImageFetcher getImageFetcher();
    }

    interface MessageListActivityContext extends EmailActivityContext {
        IBaseMailbox getCurrentMailbox();

        IBaseAccount getCurrentAccount();

        ListCategory getListCategory();

        AppCompatSpinner getModeSpinner();
    }
}
