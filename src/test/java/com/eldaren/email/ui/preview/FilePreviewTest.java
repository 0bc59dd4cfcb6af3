/*
 * Exercises the file preview screen with Robolectric. It opens a small PDF-like file, accepts the
 * data usage warning, and waits until the progress view reports a failure with a retry. It opens a
 * path that does not exist and reads the information dialog. It also builds a FilePreviewFragment
 * by hand to check how a scroll maps onto its matrix. setUp grants the manifest's permissions and
 * loads the accounts before each test, and open starts the activity on an ACTION_VIEW intent and
 * then idles the main looper.
 */
package com.eldaren.email.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.app.Email;
import com.eldaren.email.widget.CustomScrollView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 32, the cloud preview of a file: the screen opens on a file, asks before using mobile data,
 * then shows its progress while it asks the preview service; the service's host is out of reach
 * here, so the run fails and offers a retry. A file that cannot be opened is told in a dialog.
 * On the shown pages, a scroll after a pinch at scale 1 still moves them.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePreviewTest {
    private Application app;

    /**
     * Grants every permission the manifest requests, so the screen does not stop at a permission
     * request.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Email.loadAccounts();
    }

    @Test
    public void previewAsksThenShowsProgressAndRetry() throws Exception {
        // The file only starts with a PDF header. It has to exist and be readable, but it is not a
        // full document.
        File file = new File(app.getCacheDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4 report".getBytes("UTF-8"));
        }
        FragmentActivity activity = open(Uri.fromFile(file));
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DataUsageWarningDialog");
        // The positive button accepts the use of mobile data, and only after that does the preview
        // request start.
        warning.getDialog().findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.progress_bar).isShown());

        View failed = activity.findViewById(R.id.progress_failed);
        // Polls for up to 100 × 100 ms, ten seconds, because the failure is reported from outside
        // the main thread and reaches the view only through the looper.
        for (int i = 0; i < 100 && failed.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertTrue(activity.findViewById(R.id.progress_retry).isShown());
    }

    @Test
    public void missingFileIsTold() {
        // gone.pdf is never written, so opening it fails.
        FragmentActivity activity = open(Uri.fromFile(new File(app.getCacheDir(), "gone.pdf")));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InformationDialog");
        assertEquals(app.getString(R.string.filepreview_open_fail),
                ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString());
        // A null here means no progress view was ever added for a file that could not be opened.
        assertNull(activity.findViewById(R.id.progress_bar));
    }

    @Test
    public void scrollAfterPinchAtScaleOneMovesPages() {
        // The fragment is not attached to any activity. The test sets its fields directly with
        // just the views and the matrix that scaleAt and the scroll listener use.
        FilePreviewFragment fragment = new FilePreviewFragment();
        fragment.matrix = new Matrix();
        fragment.scrollView = new CustomScrollView(app);
        fragment.scrollView.setOnScrollListener(new FilePreviewFragment.FilePreviewScrollListener(fragment));
        fragment.previewLayout = new FilePreviewLayout(app);
        fragment.previewLayout.setAdapter(new FilePreviewAdapter(app, new FilePreviewImageManager("pinch")));
        View pages = new View(app);
        fragment.scrollView.addView(pages);
        // The scroll view is 100 × 100 and the page view is 100 × 1000, so the view can scroll up
        // to 900 px and a scroll to 40 is kept.
        fragment.scrollView.layout(0, 0, 100, 100);
        pages.layout(0, 0, 100, 1000);

        fragment.scaleAt(1f, 50, 50);
        fragment.scrollView.scrollTo(0, 40);
        // At scale 1 the scroll of 40 px shows up as a vertical translation of -40 in the
        // fragment's matrix values, to within 0.01.
        assertEquals(-40f, fragment.matrixValues[Matrix.MTRANS_Y], 0.01f);
    }

    private FragmentActivity open(Uri uri) {
        // setup runs the activity through create, start and resume, and the idle then runs what
        // they posted to the main looper.
        FragmentActivity activity = Robolectric.buildActivity(FilePreviewActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
