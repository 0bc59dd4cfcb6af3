package com.eldaren.email.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Lines logged through the two facades, Logger2 and LogUtils, reach the sinks that the program
 * configures: logcat (AndroidLogger, from the start) and the local log file (LocalFileLogger,
 * which ClientLogUtils.init registers once external storage may be written). The application
 * is the program's own (app.Email).
 */
@RunWith(RobolectricTestRunner.class)
public class LogSinkTest {
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ClientLogUtils.init();   // as BaseActivity does
    }

    private static String logFile() throws IOException {
        return new String(Files.readAllBytes(LocalFileLogger.getInstance().currentFile.toPath()),
                StandardCharsets.UTF_8);
    }

    private static boolean inLogcat(String tag, int type, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == type && msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void errorsThroughBothFacadesReachLogcatAndTheLogFile() throws Exception {
        long id = System.nanoTime();
        Logger2.error(Logger2.LogCategory.SMTP, "send failed %d", id);
        LogUtils.error(LogUtils.LogCategory.IMAP, "fetch failed %s", id);

        String file = logFile();
        assertTrue(file, file.contains("|E|SMTP| send failed " + id + "\r\n"));
        assertTrue(file, file.contains("|E|IMAP| fetch failed " + id + "\r\n"));
        assertTrue(inLogcat("SMTP", Log.ERROR, "send failed " + id));
        assertTrue(inLogcat("IMAP", Log.ERROR, "fetch failed " + id));
    }

    @Test
    public void levelTablesDecideWhichSinkTakesALine() throws Exception {
        long id = System.nanoTime();
        Logger2.warn(Logger2.LogCategory.APP, "warned %d", id);
        LogUtils.info(LogUtils.LogCategory.APP, "informed %d", id);
        Logger2.error(Logger2.LogCategory.APP, "flush %d", id);   // an error line flushes the file

        String file = logFile();
        // Logcat takes warnings always and info only in a debug build; the file takes neither
        // but in a debug build.
        assertTrue(inLogcat("APP", Log.WARN, "warned " + id));
        assertEquals(Logger2.DEBUG, inLogcat("APP", Log.INFO, "informed " + id));
        assertEquals(Logger2.DEBUG, file.contains("warned " + id));
        assertEquals(Logger2.DEBUG, file.contains("informed " + id));
    }
}
