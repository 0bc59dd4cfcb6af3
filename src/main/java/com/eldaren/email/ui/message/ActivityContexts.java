/*
 * Groups the capability interfaces an activity can implement, so code holding only a Context can
 * reach the activity's shared objects through ContextLookup. EmailActivityContext extends the
 * image-cache interface, and MessageListContext extends EmailActivityContext, so a message-list
 * activity must supply all three sets of getters. The audio-player interface stands apart from
 * this chain.
 */
package com.eldaren.email.ui.message;

import android.support.v7.widget.AppCompatSpinner;

import com.eldaren.email.audio.AudioPlayer;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.ui.cache.AttachmentBitmapWorker;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.drawer.DrawerController;
import com.eldaren.email.widget.CustomOverflowMenu;

public interface ActivityContexts {
    interface ImageCacheContext {
        AttachmentBitmapWorker getImageCache();
    }

    interface AudioPlayerContext {
        AudioPlayer getAudioPlayer();
    }

    interface EmailActivityContext extends ImageCacheContext {
        DrawerController getDrawer();

        CustomOverflowMenu getOverflowMenu();

        BaseEmailAdapter getSelectionState();

        boolean isEditMode();

        void refreshEditMode();
    }

    interface MessageListContext extends EmailActivityContext{
        Account3 getFolder();

        Container getAccount();

        ListType getListType();

        AppCompatSpinner getSpinner();
    }

}
