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

/**
 * The README's start command: runs the app in Robolectric as a phone would (Application.onCreate,
 * then the launcher activity), with GreenMail serving IMAP, POP3 and SMTP on loopback, and plays a
 * list of steps separated by ';' from -Dsteps=... or a file -DstepsFile=...:
 * tap:ID_NAME, tap:Visible text, type:ID_NAME=text, back, menu:ID_NAME, idle, png:FILE, texts.
 * The manifest's permissions are granted up front, as an install with "adb install -g" has them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final List<Activity> stack = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps", "idle;texts;png:target/start.png");
        String file = System.getProperty("stepsFile");
        if (file != null) {
            steps = new String(Files.readAllBytes(Paths.get(file))).replace('\n', ';');
        }
        GreenMail mail = new GreenMail(new ServerSetup[]{
                new ServerSetup(3143, "127.0.0.1", "imap"), new ServerSetup(3110, "127.0.0.1", "pop3"),
                new ServerSetup(3025, "127.0.0.1", "smtp")});
        mail.start();
        mail.setUser("user@localhost", "user", "password");
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            String[] wanted = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (wanted != null) {
                shadowOf(app).grantPermissions(wanted);
            }
            stack.add(Robolectric.buildActivity(Welcome.class, new Intent(Intent.ACTION_MAIN)).setup().get());
            idle();
            for (String step : steps.split(";")) {
                step = step.trim();
                if (!step.isEmpty()) {
                    play(step);
                }
            }
        } finally {
            mail.stop();
        }
    }

    private Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).isFinishing()) {
                return stack.get(i);
            }
        }
        return stack.get(stack.size() - 1);
    }

    private void play(String step) throws Exception {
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
                break;
            case "idle":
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
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(top()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.add(Robolectric.buildActivity(cls, next).setup().get());
                    quiet = 0;
                    continue;
                } catch (ClassNotFoundException e) {
                    System.out.println("not found: " + next.getComponent());
                }
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && !backgroundBusy() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    /**
     * True while a thread other than this one runs, or sleeps in, the app's code (an executor's
     * task, a loader): its result will still be posted to the main looper. Threads parked on a
     * queue or lock are idle.
     */
    private static boolean backgroundBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] frames = e.getValue();
            if (t == Thread.currentThread() || frames.length == 0) {
                continue;
            }
            boolean app = false;
            for (StackTraceElement f : frames) {
                app |= f.getClassName().startsWith("com.eldaren.email.") && !f.getClassName().startsWith(StartApp.class.getName());
            }
            Thread.State state = t.getState();
            boolean sleeping = "sleep".equals(frames[0].getMethodName()) && "java.lang.Thread".equals(frames[0].getClassName());
            if (app && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED || sleeping)) {
                return true;
            }
        }
        return false;
    }

    private int id(String name) {
        Activity activity = top();
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private View find(String key) {
        Activity activity = top();
        int id = id(key);
        View v = id != 0 ? activity.findViewById(id) : null;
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
