package com.eldaren.email.ui.reader.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader's address rows (AddressFlowView) lay their children out in the rows they
 * were measured in: a child wider than the row stays on the first row, and a taller child that
 * wraps does not push its row down by its own height.
 */
@RunWith(RobolectricTestRunner.class)
public class WrappingLinearLayoutTest {
    @Test
    public void childrenAreLaidOutInTheRowsTheyWereMeasuredIn() {
        WrappingLinearLayout wide = layout(150, 20, 60, 30);
        assertEquals(0, wide.getChildAt(0).getTop());
        assertEquals(20, wide.getChildAt(1).getTop());
        assertEquals(50, wide.getMeasuredHeight());

        WrappingLinearLayout taller = layout(60, 20, 60, 30);
        assertEquals(0, taller.getChildAt(0).getTop());
        assertEquals(20, taller.getChildAt(1).getTop());
        assertEquals(50, taller.getMeasuredHeight());
    }

    // Two children of the given sizes in a layout 100 px wide.
    private static WrappingLinearLayout layout(int w1, int h1, int w2, int h2) {
        WrappingLinearLayout layout = new WrappingLinearLayout(RuntimeEnvironment.getApplication(), null);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(new View(RuntimeEnvironment.getApplication()), new LinearLayout.LayoutParams(w1, h1));
        layout.addView(new View(RuntimeEnvironment.getApplication()), new LinearLayout.LayoutParams(w2, h2));
        layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 100, layout.getMeasuredHeight());
        return layout;
    }
}
