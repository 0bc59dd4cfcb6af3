package com.eldaren.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.eldaren.email.ui.Welcome;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.cloud.CloudServiceStandIn;

/**
 * The README's start command: runs the app in Robolectric as a phone would (Application.onCreate,
 * then the launcher activity), with GreenMail serving IMAP, POP3 and SMTP on loopback, and plays a
 * list of steps separated by ';' from -Dsteps=... or a file -DstepsFile=...:
 * tap:ID_NAME, tap:Visible text, type:ID_NAME=text, back, menu:ID_NAME, key:MENU (a hardware key),
 * idle, wait:MS (let the clock run with frames drawn), png:FILE, texts.
 * The manifest's permissions are granted up front, as an install with "adb install -g" has them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final List<Activity> stack = new ArrayList<>();

    /** The GreenMail user the README names; a dotted domain, as the setup's address check wants. */
    public static final String USER = "user@example.test";
    public static final String PASSWORD = "password";

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps", "idle;texts;png:target/start.png");
        String file = System.getProperty("stepsFile");
        if (file != null) {
            steps = new String(Files.readAllBytes(Paths.get(file))).replace('\n', ';');
        }
        GreenMail mail = servers();
        CloudServiceStandIn cloud = cloud();
        try {
            start();
            play(steps);
        } finally {
            mail.stop();
            cloud.stop();
        }
    }

    /**
     * The vendor's cloud stand-in, which the "cloudServer" setting points at, with example.test
     * and outlook.com (signed in through the OAuth stand-in) registered as GreenMail's domains
     * for auto-config; it lets the device upload its online log.
     */
    public static CloudServiceStandIn cloud() throws Exception {
        CloudServiceStandIn cloud = new CloudServiceStandIn();
        cloud.addDomain("example.test", "127.0.0.1", 3143, 3110, 3025, false);
        cloud.addDomain("outlook.com", "127.0.0.1", 3143, 3110, 3025, false);
        cloud.setStatusCode(3);
        cloud.start();
        com.eldaren.email.context.Preferences.getInstance().setCloudServer(cloud.getBaseUrl());
        return cloud;
    }

    /** GreenMail on loopback: IMAP 3143, POP3 3110, SMTP 3025, with USER / PASSWORD. */
    public static GreenMail servers() throws InterruptedException {
        for (int attempt = 1; ; attempt++) {
            ServerSetup[] setups = {new ServerSetup(3143, "127.0.0.1", "imap"), new ServerSetup(3110, "127.0.0.1", "pop3"),
                    new ServerSetup(3025, "127.0.0.1", "smtp")};
            // -Dgreenmail.verbose=true prints the protocol exchanges
            GreenMail mail = new GreenMail(Boolean.getBoolean("greenmail.verbose") ? ServerSetup.verbose(setups) : setups);
            try {
                mail.start();
                mail.setUser(USER, USER, PASSWORD);
                return mail;
            } catch (IllegalStateException e) {
                // the ports are taken (another run on this machine): wait for them, up to 2 minutes
                mail.stop();
                if (attempt == 60) {
                    throw e;
                }
                Thread.sleep(2000);
            }
        }
    }

    /** Grants the manifest's permissions and opens the launcher activity, as a phone would. */
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] wanted = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (wanted != null) {
            shadowOf(app).grantPermissions(wanted);
        }
        // the system's auto-sync switch is on, as it is on a phone out of the box
        android.content.ContentResolver.setMasterSyncAutomatically(true);
        stack.add(Robolectric.buildActivity(Welcome.class, new Intent(Intent.ACTION_MAIN)).setup().get());
        idle();
    }

    /** Plays the steps, separated by ';'. */
    public void play(String steps) throws Exception {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                step(step);
            }
        }
    }

    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).isFinishing()) {
                return stack.get(i);
            }
        }
        return stack.get(stack.size() - 1);
    }

    private void step(String step) throws Exception {
        String cmd = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        Activity activity = top();
        switch (cmd) {
            case "tap": {
                View v = find(arg);
                while (v != null && !v.isClickable() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                if (v == null) {
                    throw new IllegalStateException("no view " + arg);
                }
                v.performClick();
                break;
            }
            case "type": {
                // A compound editor (a layout holding an EditText) takes the text in its first field.
                TextView v = field(find(arg.substring(0, arg.indexOf('='))));
                if (v == null) {
                    throw new IllegalStateException("no field " + arg);
                }
                v.setText(arg.substring(arg.indexOf('=') + 1));
                break;
            }
            case "back":
                activity.onBackPressed();
                break;
            case "key": {
                // A hardware key, e.g. key:MENU, pressed and released, as the activity's
                // onKeyDown/onKeyUp receive it (the support action bar would take the menu key first).
                int code = android.view.KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code).dispatch(activity, null, activity);
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code).dispatch(activity, null, activity);
                break;
            }
            case "menu":
                shadowOf(activity).clickMenuItem(id(arg));
                break;
            case "png": {
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + arg);
                break;
            }
            case "texts":
                System.out.println("== " + activity.getClass().getName());
                texts(activity.getWindow().getDecorView());
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("== dialog");
                    texts(dialog.getWindow().getDecorView());
                }
                break;
            case "idle":
                break;
            case "wait":
                // Lets MS milliseconds of the clock pass with frames drawn, as a user waits for an
                // animation to end.
                for (long end = android.os.SystemClock.uptimeMillis() + Long.parseLong(arg); android.os.SystemClock.uptimeMillis() < end; ) {
                    idleRound();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        idle();
    }

    /** Runs the main looper until it and the background work are quiet, and opens started activities. */
    private void idle() throws InterruptedException {
        for (int quiet = 0, round = 0; quiet < 5 && round < 1500; round++) {
            // The clock moves on as on a phone, so delayed posts (timeouts, transitions) come due.
            if (idleRound()) {
                quiet = 0;
                continue;
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && !backgroundBusy() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    /** One round of idle: 20 ms of the clock, a frame, and an activity started meanwhile opened (true). */
    private boolean idleRound() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        frame();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(top()).getNextStartedActivity();
        }
        if (next != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(cls, next).setup().get());
                return true;
            } catch (ClassNotFoundException e) {
                System.out.println("not found: " + next.getComponent());
            }
        }
        return false;
    }

    /**
     * Draws the top screen, as the display's frames do on a phone (Robolectric's own traversals
     * don't call onDraw), so animations that advance in onDraw move on.
     */
    private void frame() {
        View root = top().getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight()) {
                screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(screen));
        }
    }

    private Bitmap screen;

    /** Threads of the tests run before this one in the same JVM (their apps' timers and loops). */
    private final java.util.Set<Thread> earlier = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());

    /**
     * True while a thread other than this one runs, or sleeps in, the app's code (an executor's
     * task, a loader): its result will still be posted to the main looper. Threads parked on a
     * queue or lock, or blocked reading a socket, are idle.
     */
    private boolean backgroundBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] frames = e.getValue();
            if (t == Thread.currentThread() || frames.length == 0 || earlier.contains(t)) {
                continue;
            }
            boolean app = false;
            for (StackTraceElement f : frames) {
                app |= f.getClassName().startsWith("com.eldaren.email.") && !f.getClassName().startsWith(StartApp.class.getName());
            }
            Thread.State state = t.getState();
            boolean sleeping = "sleep".equals(frames[0].getMethodName()) && "java.lang.Thread".equals(frames[0].getClassName());
            // a thread blocked reading a socket (an IMAP IDLE) waits for the server: idle too
            boolean reading = frames[0].isNativeMethod() && (frames[0].getClassName().startsWith("sun.nio.ch.")
                    || frames[0].getMethodName().startsWith("socketRead"));
            if (app && (state == Thread.State.RUNNABLE && !reading || state == Thread.State.BLOCKED || sleeping)) {
                return true;
            }
        }
        return false;
    }

    /** True when a visible view of the top screen (or its dialog) shows the text, or text containing it. */
    public boolean shows(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return contains(top().getWindow().getDecorView(), text)
                || dialog != null && dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text);
    }

    private static boolean contains(View v, String text) {
        if (v instanceof TextView && v.isShown() && String.valueOf(((TextView) v).getText()).contains(text)) {
            return true;
        }
        if (v instanceof android.webkit.WebView && v.isShown()) {
            // what the page was given to show (Robolectric renders no web content)
            org.robolectric.shadows.ShadowWebView web = shadowOf((android.webkit.WebView) v);
            String page = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                    : web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl();
            if (page != null && page.contains(text)) {
                return true;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int id(String name) {
        Activity activity = top();
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Looks in the dialog showing over the screen, if any, then in the screen. */
    private View find(String key) {
        Activity activity = top();
        int id = id(key);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View v = null;
        if (dialog != null && dialog.isShowing()) {
            View root = dialog.getWindow().getDecorView();
            v = id != 0 ? root.findViewById(id) : null;
            v = v != null ? v : findText(root, key);
        }
        v = v != null ? v : id != 0 ? activity.findViewById(id) : null;
        return v != null ? v : findText(activity.getWindow().getDecorView(), key);
    }

    private static TextView field(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                TextView found = child instanceof android.widget.EditText ? (TextView) child : child instanceof ViewGroup ? field(child) : null;
                if (found instanceof android.widget.EditText) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View v) {
        if (v instanceof TextView && v.isShown()) {
            CharSequence s = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (s != null && s.length() > 0) {
                System.out.println(s);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("[" + hint + "]");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
