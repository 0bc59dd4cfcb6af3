/*
 * Casts a Context to one of the ActivityContexts interfaces and returns the object that interface
 * exposes. The require methods throw IllegalArgumentException when the context lacks the
 * interface, so a caller hosted in the wrong activity fails at once. The find methods and
 * refreshEditMode instead return null or a default, or do nothing. Because EmailActivityContext
 * extends ImageCacheContext, any email activity also passes requireImageCache.
 */
package com.eldaren.email.ui.message;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;

import com.eldaren.email.audio.AudioPlayer;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.ui.cache.AttachmentBitmapWorker;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.drawer.DrawerController;
import com.eldaren.email.ui.search.SearchActivity;
import com.eldaren.email.widget.CustomOverflowMenu;

public class ContextLookup {
    public static AttachmentBitmapWorker requireImageCache(Context context) {
        if (!(context instanceof ActivityContexts.ImageCacheContext)) {
            throw new IllegalArgumentException("Image fetcher only available in ImageCacheContext.");
        }

        return ((ActivityContexts.ImageCacheContext) context).getImageCache();
    }

    public static AudioPlayer requireAudioPlayer(Context context) {
        if (!(context instanceof ActivityContexts.AudioPlayerContext)) {
            throw new IllegalArgumentException("Audio player only available in AudioPlayerContext.");
        }

        return ((ActivityContexts.AudioPlayerContext) context).getAudioPlayer();
    }

    public static DrawerController requireDrawer(Context context) {
        if (!(context instanceof ActivityContexts.EmailActivityContext)) {
            throw new IllegalArgumentException("Email drawer only available in EmailActivityContext.");
        }

        return ((ActivityContexts.EmailActivityContext) context).getDrawer();
    }

    public static CustomOverflowMenu requireOverflowMenu(Context context) {
        if (!(context instanceof ActivityContexts.EmailActivityContext)) {
            throw new IllegalArgumentException("Overflow menu only available in EmailActivityContext.");
        }

        return ((ActivityContexts.EmailActivityContext) context).getOverflowMenu();
    }

    /**
     * Unlike findSelection, this throws instead of returning false when the context is not an
     * EmailActivityContext.
     */
    public static boolean isEditMode(Context context) {
        if (!(context instanceof ActivityContexts.EmailActivityContext)) {
            throw new IllegalArgumentException("Edit mode only available in EmailActivityContext.");
        }
        return ((ActivityContexts.EmailActivityContext) context).isEditMode();
    }

    /**
     * Does nothing for other contexts, so it can be called from any host.
     */
    public static void refreshEditMode(Context context) {
        if (context instanceof ActivityContexts.EmailActivityContext) {
            ((ActivityContexts.EmailActivityContext) context).refreshEditMode();
        }
    }

    public static BaseEmailAdapter findSelection(Context context) {
        if (!(context instanceof ActivityContexts.EmailActivityContext)) {
            return null;
        }
        return ((ActivityContexts.EmailActivityContext) context).getSelectionState();
    }

    /**
     * A SearchActivity always gets null, even if it implements MessageListContext, because that
     * check comes first. Other contexts that are not message lists also get null.
     */
    public static Account3 findFolder(Context context) {
        if (context instanceof SearchActivity) {
            return null;
        }else if (context instanceof ActivityContexts.MessageListContext) {
            return ((ActivityContexts.MessageListContext) context).getFolder();
        }
        return null;
    }

    public static Container requireAccount(Context context) {
        if (!(context instanceof ActivityContexts.MessageListContext)) {
            throw new IllegalArgumentException("IAccount only available in MessageListActivityContext.");
        }
        return ((ActivityContexts.MessageListContext) context).getAccount();
    }

    /**
     * Contexts that are not message lists fall back to ListType.ALL_LIST, never null.
     */
    public static ListType findListType(Context context) {
        if (context instanceof ActivityContexts.MessageListContext) {
            return ((ActivityContexts.MessageListContext) context).getListType();
        }else{
            return ListType.ALL_LIST;
        }
    }

    public static AppCompatSpinner findSpinner(Context context) {
        if(context instanceof ActivityContexts.MessageListContext){
            return ((ActivityContexts.MessageListContext) context).getSpinner();
        }else{
            return null;
        }

    }
}
