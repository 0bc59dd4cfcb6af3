/*
 * Static helpers for screens: typed view lookup with null-tolerant and throwing forms, visibility
 * and state setters that skip unchanged values, dp and sp to pixel conversion, whole-text spans,
 * action bar setup, vibration, keyboard display, size, date and count formatting, an unread badge
 * drawn on a bitmap, and starting view intents. The methods hold no state; each works only on its
 * arguments or on the application context from UIEnvironmentUtils. createUnreadIcon builds on
 * dpToPx, spToPx and formatCount.
 */
package com.eldaren.email.utils.email;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.text.style.CharacterStyle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.eldaren.email.contact.IntentLauncher;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

/**
 * Static helpers for views, sizes, spans, vibration and intents used by the screens.
 */
public class UiUtilities {
    /**
     * Pattern for Vibrator.vibrate(long[], int): the first value is the delay before starting,
     * then on and off times alternate in milliseconds, so this vibrates at once for 80, pauses 80
     * and vibrates 80 again.
     */
    public static final long[] VIBRATE_PATTERN = new long[]{0L, 80L, 80L, 80L};
    public static final long shortVibrateMs = 50L;
    public static final long longVibrateMs = 500L;
    /**
     * Milliseconds that showKeyboardDelayed waits before requesting focus and the keyboard.
     */
    private static final int SHOW_KEYBOARD_DELAY_MS = 200;

    /**
     * Returns the child with the given id, or null when the parent has none.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View parent, int id) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
        // uses the result, not here.
        return (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Like findView, but a missing view is a programming error and throws.
     */
    public static <T extends View> T getView(View parent, int id) {
        T view = findView(parent, id);
        if (view == null) {
            // The message carries only the numeric resource id.
            throw new IllegalArgumentException("View not found: " + id);
        }
        return view;
    }

    public static <T extends View> T getView(Activity activity, int id) {
        T view = findView(activity, id);
        if (view == null) {
            throw new IllegalArgumentException("View not found: " + id);
        }
        return view;
    }

    public static <T extends View> T findViewOrNull(View parent, int id) {
        // The explicit <T> makes the call inside the conditional return the caller's T rather than
        // View.
        return parent == null ? null : UiUtilities.<T>findView(parent, id);
    }

    public static <T extends View> T findViewOrNull(Activity activity, int id) {
        return activity == null ? null : UiUtilities.<T>findView(activity, id);
    }

    public static int toVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view takes no space in the layout.
        return visible ? View.VISIBLE : View.GONE;
    }

    public static int visibilityFor(boolean visible) {
        return toVisibility(visible);
    }

    public static void setVisibilityIfChanged(View view, int visibility) {
        // The view must not be null here; setVisibilitySafe is the null-tolerant form.
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Null-safe form of setVisibilityIfChanged, for views that a layout may lack.
     */
    public static void setVisibilitySafe(View view, int visibility) {
        if (view != null) {
            setVisibilityIfChanged(view, visibility);
        }
    }

    /**
     * Unlike setVisibilitySafe, this calls setVisibility even when the value is already set.
     */
    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The view must not be null.
     */
    public static void setEnabledIfChanged(View view, boolean enabled) {
        if (view.isEnabled() != enabled) {
            view.setEnabled(enabled);
        }
    }

    public static void setCheckedState(View view, boolean checked) {
        // Checkable views get their checked state; any other view gets the activated state, which
        // drawables can style through state_activated.
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        } else {
            view.setActivated(checked);
        }
    }

    /**
     * Sets the drawable level only when it differs, so an unchanged row does not redraw.
     */
    public static void setImageLevel(ImageView view, int level) {
        Drawable drawable = view.getDrawable();
        if (drawable != null && drawable.getLevel() != level) {
            view.setImageLevel(level);
        }
    }

    public static void setLeftPadding(View view, int left) {
        // The other three paddings are kept as they are.
        view.setPadding(left, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 3 dp at
        // density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int spToPx(Context context, float sp) {
        // The same rounding as dpToPx, applied after applyDimension has scaled the sp value by the
        // display metrics.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static SpannableString createSpannable(CharacterStyle span, CharSequence text) {
        SpannableString result = new SpannableString(text);
        // The span covers the whole text; EXCLUSIVE_EXCLUSIVE leaves text inserted at either end
        // outside it.
        result.setSpan(span, 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    public static SpannableString applySpan(CharacterStyle span, CharSequence text) {
        return createSpannable(span, text);
    }

    /**
     * Restores the default action bar options (home, title, home-as-up) and empties the menu
     * before a screen builds its own.
     */
    public static void resetActionBar(ActionBar actionBar, Menu menu) {
        if (actionBar != null) {
            // The one-argument setDisplayOptions replaces every option, so any option not named
            // here, such as a custom view, is turned off.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
            // The menu is cleared only when there is an action bar.
            if (menu != null) {
                menu.clear();
            }
        }
    }

    public static void setActionBarVisible(AppCompatActivity activity, boolean visible) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * In portrait the status bar is translucent and the root draws its shade; in landscape it is
     * opaque again.
     */
    public static void applyStatusBarStyle(AppCompatActivity activity, boolean portrait) {
        StatusBarUtil.setTranslucent(activity, portrait);
    }

    public static int getTouchSlop(Context context) {
        // Distance in pixels, scaled for the screen, that a touch may move before it counts as a
        // scroll.
        return ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static int getMinFlingVelocity(Context context) {
        // Pixels per second, as are the values from getMaxFlingVelocity.
        return ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public static int getMaxFlingVelocity(Context context) {
        return ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    public static int getShortAnimTime(Context context) {
        // The platform's short animation time in milliseconds; getAnimationDuration returns the
        // medium one.
        return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public static int getAnimationDuration(Context context) {
        return context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    public static void vibrateShort(Context context) {
        // vibrateShort and vibrate(Context) both vibrate for shortVibrateMs.
        vibrate(context, shortVibrateMs);
    }

    public static void vibrate(Context context) {
        vibrate(context, shortVibrateMs);
    }

    public static void vibrate(Context context, long millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // On a device without a vibrator this does nothing.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(millis);
        }
    }

    public static void vibrate(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(pattern, -1);
        }
    }

    public static void smoothScrollTo(ScrollView scrollView, int y) {
        // The horizontal scroll position stays where it is.
        scrollView.smoothScrollTo(scrollView.getScrollX(), y);
    }

    /**
     * The listener runs on every pre-draw while the view is attached, and is removed when the view
     * detaches.
     */
    public static void addPreDrawListenerWhileAttached(final View view, final ViewTreeObserver.OnPreDrawListener listener) {
        // A pre-draw listener that returns false cancels the current draw, so the caller's
        // listener controls drawing for as long as it is registered.
        view.getViewTreeObserver().addOnPreDrawListener(listener);
        // This attach listener also removes itself on detach, so nothing stays registered;
        // attaching the view again does not bring the pre-draw listener back.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnPreDrawListener(listener);
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }

    public static void showKeyboardDelayed(final View view) {
        // The runnable runs SHOW_KEYBOARD_DELAY_MS later on the view's thread; focus is requested
        // first because showSoftInput acts on the view that has focus.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, SHOW_KEYBOARD_DELAY_MS);
    }

    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    public static String formatDateRange(Context context, long timestamp, boolean showTime) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        if (showTime) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        // Equal start and end times format a single moment; the month is abbreviated, and the time
        // is added only when showTime is set.
        return DateUtils.formatDateRange(context, timestamp, timestamp, flags);
    }

    /**
     * Counts above 999 show as "999+". With hideZero, zero gives an empty string.
     */
    public static String formatCount(Context context, int count, boolean hideZero) {
        // Negative counts are handled like zero.
        if (count <= 0) {
            return hideZero ? "" : "0";
        }
        // For example 999 gives "999" and 1000 gives "999+".
        return count > 999 ? "999+" : String.valueOf(count);
    }

    /**
     * A round badge with the unread count, for the action bar icon.
     */
    public static Drawable createUnreadIcon(Context context, int count) {
        Resources res = context.getResources();
        // A 24 dp square; a circle with radius size / 2 at the centre fills it exactly.
        int size = dpToPx(context, 24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(spToPx(context, 11));
        paint.setTextAlign(Paint.Align.CENTER);
        // hideZero is false, so a zero count still draws "0".
        String text = formatCount(context, count, false);
        // Ascent is negative and descent positive, so this baseline puts the text's middle at the
        // centre, e.g. size 48, ascent -10 and descent 3 give 24 + 3.5 = 27.5.
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, size / 2f, y, paint);
        return new BitmapDrawable(res, bitmap);
    }

    public static boolean isIntentAvailable(Intent intent) {
        // Both intent checks use the application context from UIEnvironmentUtils; this one lists
        // every matching activity, while canHandleIntent resolves to one.
        return !UIEnvironmentUtils.getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean canHandleIntent(Intent intent) {
        return intent.resolveActivity(UIEnvironmentUtils.getContext().getPackageManager()) != null;
    }

    public static boolean openUrl(Context context, String url) {
        return openUriExternally(context, url);
    }

    /**
     * Opens the uri in another app. Returns false when no app can handle it.
     */
    public static boolean openUriExternally(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * For a link tapped in a message web view: mailto and other links are opened for the account.
     */
    public static boolean openLink(WebView view, String url, long accountId) {
        return IntentLauncher.openLink(view.getContext(), url, accountId);
    }
}
