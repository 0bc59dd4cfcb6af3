/*
 * Collects static helpers for the mail UI: opening links and intents, size and date formatting,
 * view lookup and visibility, keyboard and vibration, badges, bitmaps, the action bar and
 * scrolling. Most methods are independent calls. The shared state is badgeDrawable, one instance
 * reused across getBadgeDrawable calls, and SHORT_ANIM_TIME, read from the application context
 * when the class loads. scrollToSmooth posts a ScrollAnimator that reschedules itself each
 * animation frame until the view reaches its goal, then reports to a ScrollCallback.
 */
package com.eldaren.email.attachment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.provider.ShareFileProvider;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.dialog.ProgressDialog;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.contact.StatusBarHelper;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.mime2.MimeTypes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.List;

public class ViewUtils {
    /**
     * Durations in milliseconds for vibrate; vibrateShort uses SHORT_VIBRATE_MS.
     */
    public static int SHORT_VIBRATE_MS = 50;
    public static int LONG_VIBRATE_MS = 500;
    /**
     * A single drawable shared by every getBadgeDrawable call; later calls only change its text,
     * so every reference handed out shows the latest text.
     */
    private static Drawable badgeDrawable;
    /**
     * Read once at class load through AppRuntime's context, so AppRuntime must be ready before
     * ViewUtils is first used.
     */
    public static final int SHORT_ANIM_TIME = AppRuntime.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

    /**
     * mailto links go to the composer with the message id, so message must be non-null on that
     * branch because it is unboxed. The method always returns true, so the URL counts as handled
     * even when openLink found no handler.
     */
    public static boolean openUrl(WebView view, String url, Long message) {
        if(url.startsWith("mailto:")) {
            ComposeLauncher.startMailtoCompose(view.getContext(), url, message.longValue());
        } else {
            openLink(view.getContext(), url);
        }

        return true;
    }

    public static List<ResolveInfo> queryActivities(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.queryIntentActivities(intent, 0);
    }

    public static boolean openLink(Context context, String data) {
        // Turns &amp; into & first because the URL may come from HTML markup.
        Uri uri = Uri.parse(data.replaceAll("&amp;", "&"));
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(268435456);
        // File URIs are rewritten to a ShareFileProvider content URI, with a MIME type taken from
        // the file.
        if("file".equalsIgnoreCase(uri.getScheme())) {
            File target = new File(uri.getPath());
            intent.setDataAndType(ShareFileProvider.getUriForFile(context, target), MimeTypes.resolveMimeType(target));
        } else {
            intent.setData(uri);
        }

        // Checking for a match first means startActivity is only tried when some activity can take
        // the intent.
        List result = queryActivities(context, intent);
        if(!result.isEmpty()) {
            try {
                context.startActivity(intent);
                return true;
            } catch (SecurityException ex) {
                Logger2.logException(Logger2.LogCategory.APP, ex, ex.getMessage());
            }
        }

        // Reached when no activity matches or startActivity threw SecurityException.
        ToastManager.show(R.string.no_browser);
        return false;
    }

    /**
     * Format a byte value into a human-readable quantity using 1024-based units
     */
    public static String formatFileSize(Context context, long size) {
        // Picks the largest 1024-based unit that stays below the size. For example, 500 gives 500
        // plus the bytes string, 1536 gives ratio 1.5 shown as 1.50 with the kilobytes string, and
        // 5242880 gives 5.00 with the megabytes string.
        Resources res = context.getResources();
        String value;
        if(size < 1024L) {
            value = String.format("%d", new Object[]{Long.valueOf(size)}) + res.getString(R.string.message_view_attachment_bytes);
        } else {
            int displayRes;
            long prefixValue;
            if(size < 1048576L) {
                displayRes = R.string.message_view_attachment_kilobytes;
                prefixValue = 1024L;
            } else if(size < 1073741824L) {
                displayRes = R.string.message_view_attachment_megabytes;
                prefixValue = 1048576L;
            } else {
                displayRes = R.string.message_view_attachment_gigabytes;
                prefixValue = 1073741824L;
            }

            float displayValue = ratio(size, prefixValue);
            value = formatSizeValue(displayValue) + res.getString(displayRes);
        }

        return value;
    }

    private static float ratio(long size, long step) {
        return (float) size * 1.0F / (float) step;
    }

    /**
     * Keeps about three significant digits: values under 10 get two decimals (1.50), under 100 one
     * decimal (12.3), and otherwise none, padded to width three (512).
     */
    private static String formatSizeValue(float value) {
        int intValue = (int) Math.floor(value);
        String displayValue;
        if(intValue < 10) {
            displayValue = String.format("%.2f", new Object[]{Float.valueOf(value)});
        } else if(intValue < 100) {
            displayValue = String.format("%.1f", new Object[]{Float.valueOf(value)});
        } else {
            displayValue = String.format("%3.0f", new Object[]{Float.valueOf(value)});
        }

        return displayValue;
    }

    /**
     * Local time in AppRuntime's locale, to the second.
     */
    public static String formatNow() {

        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppRuntime.getLocale()).format(Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * Returns the empty string only for a zero count with hideZero set; counts above 999 use the
     * more_than_999 string, and negative counts are printed as they are.
     */
    public static String formatBadgeCount(Context context, int count, boolean hideZero) {
        if(hideZero && count == 0) {
            return "";
        } else {
            return count > 999 ? context.getString(R.string.more_than_999) : Integer.toString(count);
        }
    }

    /**
     * Throws IllegalArgumentException when the id is not found. The cast to T is unchecked, so a
     * wrong type surfaces as a ClassCastException where the caller assigns the result.
     */
    public static <T extends View> T findActivityView(Activity activity, int id) {
        return (T)requireView(activity.findViewById(id));
    }

    public static <T extends View> T findChildView(View parent, int id) {
        return (T)requireView(parent.findViewById(id));
    }

    private static View requireView(View view) {
        if(view == null) {
            throw new IllegalArgumentException("View doesn't exist");
        } else {
            return view;
        }
    }

    /**
     * Returns null instead of throwing when the view is missing.
     */
    public static <T extends View> T findOptionalView(View parent, int id) {
        View found = parent.findViewById(id);
        return found == null?null:(T) found;
    }

    public static int getFlingVelocity(Context context) {
        return ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public static void vibrate(Context context, long vibrateTiming) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(vibrateTiming);
    }

    public static void vibrateShort(Context context) {
        vibrate(context, (long)SHORT_VIBRATE_MS);
    }

    /**
     * Does nothing when the view is already at goalScroll, and the callback is not called in that
     * case. Otherwise the animator starts after postDelay, or on the next message-loop pass when
     * the delay is zero.
     */
    public static void scrollToSmooth(View scrollView, int goalScroll, long scrollDuration, long postDelay, ScrollCallback callback) {
        int currentScroll = scrollView.getScrollY();
        if(currentScroll != goalScroll) {
            ViewUtils.ScrollAnimator animator = new ViewUtils.ScrollAnimator(scrollView, currentScroll, goalScroll, scrollDuration, callback);
            if(postDelay > 0L) {
                scrollView.postDelayed(animator, postDelay);
            } else {
                scrollView.post(animator);
            }
        }

    }

    /**
     * Scrolls over 200 ms with no delay and no callback.
     */
    public static void scrollToDefault(View scrollView, int goalScroll) {
        scrollToSmooth(scrollView, goalScroll, 200L, 0L, null);
    }

    /**
     * The bitmap is built once, scaled to 32dp square with whichever context comes first, and
     * reused afterwards. The concrete class depends on the JellyBean MR1 check, and the casts
     * below rely on that check giving the same answer each time.
     */
    public static Drawable getBadgeDrawable(Context context, String text) {
        if(badgeDrawable == null) {
            Resources resources = context.getResources();
            int height = dpToPx(context, 32.0F);
            int width = dpToPx(context, 32.0F);
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_actionbar_jade_bg);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            if(AppRuntime.isJellyBeanMr1OrLater()) {
                badgeDrawable = new NewBadgeDrawable(resources, bitmap);
            } else {
                badgeDrawable = new LegacyBadgeDrawable(resources, bitmap);
            }
        }

        if(AppRuntime.isJellyBeanMr1OrLater()) {
            ((NewBadgeDrawable)badgeDrawable).setText(text);
        } else {
            ((LegacyBadgeDrawable)badgeDrawable).setText(text);
        }

        // Asks for a redraw because the text has changed.
        badgeDrawable.invalidateSelf();
        return badgeDrawable;
    }

    /**
     * Clamps both the text and the level to 999; the level is set after getBadgeDrawable has set
     * the text.
     */
    public static Drawable createBadge(Context context, int count) {
        String text;
        if(count > 999) {
            text = String.valueOf(999);
            count = 999;
        } else {
            text = String.valueOf(count);
        }

        Drawable drawable = getBadgeDrawable(context, text);
        drawable.setLevel(count);
        return drawable;
    }

    public static int dpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        return resourceDpToPx(resources, dp);
    }

    public static int resourceDpToPx(Resources resources, float dp) {
        float densityScale = resources.getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 3dp at density
        // 1.5 gives 4.5 + 0.5 = 5.
        return (int)(dp * densityScale + 0.5F);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager manager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is trimmed before it goes on the primary clip.
        ClipData clip = ClipData.newPlainText("ExampleMail", text.trim());
        manager.setPrimaryClip(clip);
    }

    public static void setEnabledIfChanged(View view, boolean enabled) {
        if(view.isEnabled() != enabled) {
            view.setEnabled(enabled);
        }

    }

    public static void setVisibilityIfChanged(View view, int visibility) {
        if(view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }

    }

    public static void setDrawableLevel(ImageView view, int level) {
        // A level of -1 means leave the drawable alone. The change is wrapped in an
        // INVISIBLE-then-VISIBLE toggle, so the view ends up visible even if it was hidden before.
        if(level != -1 && view.getDrawable().getLevel() != level) {
            view.setVisibility(View.INVISIBLE);
            view.getDrawable().setLevel(level);
            view.setVisibility(View.VISIBLE);
        }

    }

    public static int visibilityOf(boolean shouldShow) {
        return shouldShow?View.VISIBLE:View.GONE;
    }

    public static Bitmap tileBitmap(int destinationWidth, Bitmap tile) {
        // Ceiling division gives enough columns to cover the width: width 100 with a 30-pixel tile
        // gives (100 + 29) / 30 = 4, and the last column is clipped at the bitmap edge.
        int numColumns = (destinationWidth + tile.getWidth() - 1) / tile.getWidth();
        Bitmap result = Bitmap.createBitmap(destinationWidth, tile.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);

        for(int x = 0; x < numColumns; ++x) {
            resultCanvas.drawBitmap(tile, (float)(x * tile.getWidth()), 0.0F, null);
        }

        return result;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // An opacity of -1 picks RGB_565 without alpha; any other value picks ARGB_8888. A
        // drawable with no intrinsic size reports -1, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != -1?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Resets the drawable's own bounds to its intrinsic size so it fills the bitmap; those
        // bounds stay changed after the call.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void resetActionBar(ActionBar actionBar, Menu menu) {
        // A null action bar makes this a no-op, and the menu is then left untouched.
        if(actionBar != null) {
            actionBar.setDisplayOptions(14);
            if(menu != null) {
                menu.clear();
            }
        }

    }

    public static void setDecorBackground(AppCompatActivity activity, int color) {
        // Colors the decor view's first child rather than the decor itself; nothing happens when
        // the window or that child is missing.
        if(activity.getWindow() != null && activity.getWindow().getDecorView() instanceof ViewGroup) {
            ViewGroup decor = (ViewGroup)activity.getWindow().getDecorView();
            if(decor.getChildCount() > 0) {
                decor.getChildAt(0).setBackground(new ColorDrawable(color));
            }
        }

    }

    public static void setChromeVisible(AppCompatActivity activity, boolean chromeVisible) {
        // Status bar translucency and action bar visibility follow the same flag.
        StatusBarHelper.setTranslucent(activity, chromeVisible);
        setActionBarVisible(activity, chromeVisible);
    }

    public static void setActionBarVisible(AppCompatActivity activity, boolean visible) {
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            if(visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }

    }

    /**
     * The listener stays registered until the anchor detaches, and then both it and this
     * attach-state listener are removed; removing it earlier is up to the listener itself.
     */
    public static void runOnPreDraw(final View anchor, final ViewTreeObserver.OnPreDrawListener listener) {
        anchor.getViewTreeObserver().addOnPreDrawListener(listener);
        anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                anchor.getViewTreeObserver().removeOnPreDrawListener(listener);
                anchor.removeOnAttachStateChangeListener(this);
            }
        });
    }

    public static boolean canCompose(MessageItem m) {
        // True only when the network-image setting is not 2 and either the connection is
        // unmetered, or the message allows image loading while the setting is 0.
        if (AppSettings.getEnableNetworkImage() != 2 &&
                (NetworkStatusMonitor.getInstance().isConnectedUnmetered() || (m.isImageLoadAllowed() && AppSettings.getEnableNetworkImage() == 0))) {
            return true;
        }

        return false;
    }

    public static boolean isSendable(MessageItem m){
        Preconditions.checkNotNull(m);
        // False when the message allows or blocks image loading, or when the connection is
        // unmetered in a non-debug build; true in every other case.
        if(m.isImageLoadAllowed() || m.isImageLoadBlocked() || (NetworkStatusMonitor.getInstance().isConnectedUnmetered() && !Logger2.DEBUG)){
            return false;
        }
        return true;
    }

    public static boolean hasActivityFor(Intent intent) {
        // Same query as queryActivities but through the application context, so it needs no caller
        // context.
        PackageManager packageManager = AppRuntime.getContext().getPackageManager();
        List activities = packageManager.queryIntentActivities(intent, 0);
        return !activities.isEmpty();
    }

    public static SpannableString styledText(CharacterStyle characterStyle, CharSequence charSequence){
        SpannableString spannableString = new SpannableString(charSequence);
        // One span covers the whole text; it is exclusive at both ends, so text inserted at either
        // edge does not take the style.
        spannableString.setSpan(characterStyle, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static void setPaddingLeft(View view, int paddingLeft) {
        // Each of these setters keeps the other three paddings as they are.
        view.setPadding(paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingTop(View view, int paddingTop) {
        view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingBottom(View view, int paddingBottom) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingBottom);
    }

    public static void focusAndShowKeyboard(final View view){
        // Waits 200 ms before focusing, and the keyboard is requested only if the view accepted
        // focus.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.requestFocus()) {
                    InputMethodManager inputMethodManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static String formatDate(Context context, long timestamp, boolean showYear) {
        // Formats one instant as abbreviated date and time by passing it as both ends of the
        // range; showYear chooses between FORMAT_SHOW_YEAR and FORMAT_NO_YEAR.
        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        flags = showYear ? (flags | DateUtils.FORMAT_SHOW_YEAR) : (flags | DateUtils.FORMAT_NO_YEAR);
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        return DateUtils.formatDateRange(context, f, timestamp, timestamp, flags).toString();
    }

    public static void runWithProgress(final BaseActivity activity, final Runnable backTask, final Runnable preAction, final Runnable postAction) {
        // With a null activity no dialog is created; preAction and postAction are optional, while
        // backTask must be non-null because it is always run.
        final ProgressDialog progressDialog = activity != null ? new ProgressDialog() : null;
        new ActivityTask<Void, Void, Void>() {
            @Override
            protected void onActivityPreExecute() {
                if (preAction != null) {
                    preAction.run();
                }

                if(progressDialog != null) {
                    progressDialog.showInActivity(activity);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // backTask runs in doInBackground, between preAction with the dialog shown and
                // postAction after the dismiss.
                backTask.run();
                return null;
            }

            @Override
            protected void onActivityPostExecute(Void result) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (postAction != null) {
                    postAction.run();
                }
            }
        }.execute(activity, new Void[0]);
    }

    /**
     * Runs once per frame: the first run only records the start time, and later runs place the
     * view at startY minus the decelerated share of the distance. It reposts itself until
     * lastScrollY equals endY.
     */
    public static class ScrollAnimator implements Runnable {
        private final int startY;
        private final int endY;
        private final Interpolator interpolator;
        private final long duration;
        private ViewUtils.ScrollCallback callback;
        private View view;
        private boolean continueAnimating = true;
        /**
         * -1 marks that no frame has run yet; lastScrollY starts at -1, so the first run only
         * matches endY when endY is itself -1.
         */
        private long startTime = -1L;
        private int lastScrollY = -1;

        public ScrollAnimator(View view, int startY, int goalY, long duration, ViewUtils.ScrollCallback callback) {
            this.startY = startY;
            this.endY = goalY;
            this.interpolator = new DecelerateInterpolator();
            this.duration = duration;
            this.callback = callback;
            this.view = view;
        }

        @Override
        public void run() {
            int gap;
            if(this.startTime == -1L) {
                this.startTime = System.currentTimeMillis();
            } else {
                gap = this.startY - this.endY;
                // The elapsed share of the duration in thousandths, clamped to 0..1000: 100 ms
                // into a 200 ms scroll gives 500.
                long durationLeft = Math.max(Math.min((System.currentTimeMillis() - this.startTime) * 1000L / this.duration, 1000L), 0L);
                // Example: startY 0 and endY 300 give gap -300; at 500 the decelerate curve gives
                // 0.75, so delta is -225 and the view scrolls to 225.
                int delta = Math.round(this.interpolator.getInterpolation((float)durationLeft / 1000.0F) * (float)gap);
                this.lastScrollY = this.startY - delta;
                this.view.scrollTo(0, this.lastScrollY);
            }

            // At 1000 the delta equals the full gap, so lastScrollY reaches endY and the callback
            // fires once, on that final frame.
            if(this.continueAnimating && this.endY != this.lastScrollY) {
                ViewCompat.postOnAnimation(this.view, this);
            } else if(this.callback != null) {
                this.callback.onScrollFinished();
            }

        }
    }

    /**
     * Called once when a ScrollAnimator stops reposting itself.
     */
    public interface ScrollCallback {
        void onScrollFinished();
    }
}
