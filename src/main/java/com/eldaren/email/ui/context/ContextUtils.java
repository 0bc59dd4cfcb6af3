/*
 * Gives code that holds only a Context access to features of its hosting activity: each method
 * checks which nested IActivityContext interface the context implements, casts to it and forwards
 * the call. When the context lacks that interface, most methods throw IllegalArgumentException,
 * while getEmailAdapter, getMailbox and getSpinner return null, getListCategory returns ALL_LIST,
 * isEmailActivityReady returns false and updateEmailActivity does nothing. EffectFragment drives
 * the gesture methods through this class to register, enable, clear and remove its gestures on an
 * EffectActivity.
 */
package com.eldaren.email.ui.context;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSpinner;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.media.JadeAudioPlayer;
import com.eldaren.email.ui.cache.ImageFetcher;
import com.eldaren.email.ui.gesture.AbsGesture;
import com.eldaren.email.ui.list.ListCategory;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.drawer.DrawerController;
import com.eldaren.email.ui.search.SearchActivity;
import com.eldaren.email.widget.CustomOverflowMenu;

import java.util.List;

public class ContextUtils {
    /**
     * Fails fast: a Context that is not an ImageCacheContext, such as an application context,
     * throws rather than returning null, so callers need no null check on the result of this
     * branch.
     */
    public static ImageFetcher getImageFetcher(Context context) {
        if (context instanceof IActivityContext.ImageCacheContext) {
            return ((IActivityContext.ImageCacheContext) context).getImageFetcher();
        } else {
            throw new IllegalArgumentException("Image fetcher only available in ImageCacheContext.");
        }
    }

    public static JadeAudioPlayer getAudioPlayer(Context context) {
        if (context instanceof IActivityContext.AudioPlayerContext) {
            return ((IActivityContext.AudioPlayerContext) context).getAudioPlayer();
        } else {
            throw new IllegalArgumentException("Audio player only available in AudioPlayerContext.");
        }
    }

    /**
     * All four gesture methods need an EffectContext and throw otherwise, so a fragment attached
     * to an activity without it fails at the first gesture call.
     */
    public static void addGesture(Context context, AbsGesture gesture) {
        if (context instanceof IActivityContext.EffectContext) {
            ((IActivityContext.EffectContext) context).addGesture(gesture);
        } else {
            throw new IllegalArgumentException("Gesture manager only available in EffectActivityContext.");
        }
    }

    public static void removeGesture(Context context, AbsGesture gesture) {
        if (context instanceof IActivityContext.EffectContext) {
            ((IActivityContext.EffectContext) context).removeGesture(gesture);
        } else {
            throw new IllegalArgumentException("Gesture manager only available in EffectActivityContext.");
        }
    }

    /**
     * The list is forwarded untouched; the null and empty cases are left to the EffectContext
     * implementation.
     */
    public static void setGesturesActive(Context context, List<AbsGesture> gestures) {
        if (context instanceof IActivityContext.EffectContext) {
            ((IActivityContext.EffectContext) context).setGesturesActive(gestures);
        } else {
            throw new IllegalArgumentException("Gesture manager only available in EffectActivityContext.");
        }
    }

    public static void clearGestures(Context context) {
        if (context instanceof IActivityContext.EffectContext) {
            ((IActivityContext.EffectContext) context).clearGestures();
        } else {
            throw new IllegalArgumentException("Gesture manager only available in EffectActivityContext.");
        }
    }

    public static DrawerController getEmailDrawer(Context context) {
        if (context instanceof IActivityContext.EmailActivityContext) {
            return ((IActivityContext.EmailActivityContext) context).getDrawer();
        } else {
            throw new IllegalArgumentException("Email drawer only available in EmailActivityContext.");
        }
    }

    public static CustomOverflowMenu getOverflowMenu(Context context) {
        if (context instanceof IActivityContext.EmailActivityContext) {
            return ((IActivityContext.EmailActivityContext) context).getOverflowMenu();
        } else {
            throw new IllegalArgumentException("Overflow menu only available in EmailActivityContext.");
        }
    }

    /**
     * Edit mode and reader state have no default answer, so asking from a non-email context is an
     * error rather than false.
     */
    public static boolean isEditMode(Context context) {
        if (context instanceof IActivityContext.EmailActivityContext) {
            return ((IActivityContext.EmailActivityContext) context).isEditMode();
        } else {
            throw new IllegalArgumentException("Edit mode only available in EmailActivityContext.");
        }
    }

    public static boolean isReaderShown(Context context) {
        if (context instanceof IActivityContext.EmailActivityContext) {
            return ((IActivityContext.EmailActivityContext) context).isReaderActive();
        } else {
            throw new IllegalArgumentException("Reader only available in EmailActivityContext.");
        }
    }

    /**
     * Unlike the getters above, a context that is not an EmailActivityContext is ignored here
     * instead of raising an error.
     */
    public static void updateEmailActivity(Context context) {
        if (context instanceof IActivityContext.EmailActivityContext) {
            ((IActivityContext.EmailActivityContext) context).updateDrawerState();
        }
    }

    /**
     * True only when the context is an EmailActivityContext and its isDrawerBusy returns true; any
     * other context gives false.
     */
    public static boolean isEmailActivityReady(Context context) {
        return context instanceof IActivityContext.EmailActivityContext && ((IActivityContext.EmailActivityContext) context).isDrawerBusy();
    }

    @Nullable
    public static BaseEmailAdapter getEmailAdapter(Context context) {
        // Any other context gives null rather than an exception, as the annotation declares.
        if (context instanceof IActivityContext.EmailActivityContext) {
            return ((IActivityContext.EmailActivityContext) context).getAdapter();
        }
        return null;
    }

    @Nullable
    public static IBaseMailbox getMailbox(Context context) {
        // Checked before the interface test, so a SearchActivity yields null even if it also
        // implements MessageListActivityContext.
        if (context instanceof SearchActivity) {
            return null;
        }
        if (context instanceof IActivityContext.MessageListActivityContext) {
            return ((IActivityContext.MessageListActivityContext) context).getCurrentMailbox();
        }
        return null;
    }

    /**
     * Unlike getMailbox, this throws for contexts without MessageListActivityContext and has no
     * SearchActivity case.
     */
    public static IBaseAccount getAccount(Context context) {
        if (context instanceof IActivityContext.MessageListActivityContext) {
            return ((IActivityContext.MessageListActivityContext) context).getCurrentAccount();
        } else {
            throw new IllegalArgumentException("IAccount only available in MessageListActivityContext.");
        }
    }

    /**
     * Contexts outside a message list fall back to ALL_LIST instead of throwing.
     */
    public static ListCategory getListCategory(Context context) {
        return context instanceof IActivityContext.MessageListActivityContext
                ? ((IActivityContext.MessageListActivityContext) context).getListCategory() : ListCategory.ALL_LIST;
    }

    /**
     * Returns null for any context that is not a MessageListActivityContext, so callers must check
     * for it.
     */
    public static AppCompatSpinner getSpinner(Context context) {
        return context instanceof IActivityContext.MessageListActivityContext
                ? ((IActivityContext.MessageListActivityContext) context).getModeSpinner() : null;
    }
}
