/*
 * Vertical index bar that draws '#' and A to Z evenly down its height and scrolls a ListView to
 * the section under the finger. setListView must be called first, because it takes the list's
 * adapter, which maps a letter to a list position. Each touch down or move turns the y coordinate
 * into a letter index. The list moves and the optional listener is told only when that index
 * changes; up or cancel resets the index and reports release. Layout values are recomputed from
 * the current height on each draw and reused by touch handling.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.eldaren.himail.R;

public class FastScrollBar extends View {

    private static final int TRANSPARENT_COLOR = android.graphics.Color.argb(0, 0, 0, 0);
    private static final int DEFAULT_TEXT_COLOR = android.graphics.Color.rgb(0, 0, 0);

    public interface OnLetterSelectedListener {
        /**
         * 滚动条上的当前选中字母发生了改变
         * @param lastIndex 上一个字母的下标
         * @param lastLetter 上一个字母
         * @param index 当前选中的字母的下标
         * @param letter 当前选中的字母
         * @param count 字母的总数
         */
        public void onLetterChanged(int lastIndex, String lastLetter, int index, String letter, int count);

        /**
         * 当滚动条的触摸事件结束后调用
         */
        public void onTouchReleased();
    }

    public interface FastScrollBarAdapter {
        public int getPositionForLetter(String letter);
    }

    private static final float DEFAULT_LETTER_SIZE = 10f;

    private ListView listView;
    private FastScrollBarAdapter adapter;
    private Paint paint = new Paint();
    /**
     * 27 entries; indexes and the count given to the listener refer to this array.
     */
    private String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    /**
     * -1 means no letter has been chosen in the current gesture.
     */
    private int lastSelectedIndex = -1; // 记录上一次点选时候所选中的索引值

    // 侧滚动条的布局
    private int topPadding = 0; // 顶端的空白区域
    private int letterHeight = 0; // 每项字母的高度
    private float letterSize = DEFAULT_LETTER_SIZE;

    // 侧滚动条当前的颜色属性
    private int textColor;
    private int pressedColor;

    private OnLetterSelectedListener listener;

    public FastScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Rounded pixel size for 10sp; replaced below by the styled value if one is given.
        letterSize = DEFAULT_LETTER_SIZE * metrics.scaledDensity + 0.5f;

        TypedArray custom = context.obtainStyledAttributes(attrs, R.styleable.FastScrollBar, defStyle, 0);
        // Styleable index 1 is read as the text color and index 0 as the pressed background, each
        // falling back to the constants above.
        textColor = custom.getColor(1, DEFAULT_TEXT_COLOR);
        pressedColor = custom.getColor(0, TRANSPARENT_COLOR);

        // The same 10sp default, truncated to int, used when index 2 is absent.
        int defSize = (int) (DEFAULT_LETTER_SIZE * metrics.scaledDensity + 0.5f);
        letterSize = custom.getDimensionPixelSize(2, defSize);
        custom.recycle();
    }

    public FastScrollBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollBar(Context context) {
        this(context, null);
    }

    private void updateLetterLayout() {
        int height = getHeight();

        // If the letters at their current size overflow the view, the size shrinks to half a row:
        // height 270 with 27 letters gives 270/27/2 = 5 px, computed in integer division.
        if ((height - letterSize * letters.length) < 0) {
            letterSize = (height / letters.length / 2);
        }
        // Spare height is split into letters.length + 1 gaps: height 540 with letterSize 10 gives
        // (540 - 270) / 28 = 9.64, rounded to 10.
        topPadding = (int) ((height - letterSize * letters.length) / (letters.length + 1) + .5f);
        // Row height spreads the rest: (540 - 10) / 27 = 19.6, rounded to 20; touch mapping
        // divides by this value.
        letterHeight = (int) ((height - topPadding) / (float) letters.length + .5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        updateLetterLayout();

        // 绘制字母列表
        paint.setColor(textColor);
        for (int i = 0; i < letters.length; i++) {
            paint.setTextSize(letterSize);
            // Centers each letter horizontally; the baseline sits letterSize below the top of its
            // row.
            float letterX = (getWidth() / 2 - paint.measureText(letters[i]) / 2);
            float letterY = topPadding + i * letterHeight + letterSize;

            canvas.drawText(letters[i], letterX, letterY, paint);
        }
        // reset clears the color and size, which is why each draw sets them again.
        paint.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The background shows pressedColor only while the finger is down.
                setBackgroundColor(pressedColor);

                selectLetterAt(event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setBackgroundColor(Color.argb(0, 0, 0, 0));
                // Reset so the next gesture reports lastIndex -1 and a null previous letter.
                lastSelectedIndex = -1;

                if (listener != null) {
                    listener.onTouchReleased();
                }
                break;

            // MOVE lands here. Only UP and CANCEL restore the background and call
            // onTouchReleased.
            default:
                selectLetterAt(event.getY());
        }

        // Always consumes the event, so the bar keeps receiving moves after a down.
        return true;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    private void selectLetterAt(float selectedY) {
        // Touches above the view are ignored; touches below the last row give an index past the
        // array and fail the range check.
        if (selectedY < 0) {
            return;
        }

        // 计算当前索引
        int selectedIndex = (int) ((selectedY - topPadding) / letterHeight);

        // Moves within the same row do nothing, so the list is not scrolled again on each move
        // event.
        if (lastSelectedIndex == selectedIndex) {
            return;
        }

        if (selectedIndex >= 0 && selectedIndex < letters.length) {
            String startCharacter = null;

            if (lastSelectedIndex != -1) {
                startCharacter = letters[lastSelectedIndex];
            }

            // -1 from the adapter means no entry for that letter; the list stays put, but the
            // listener is still told.
            int pos = adapter.getPositionForLetter(letters[selectedIndex]);
            if (pos != -1) {
                listView.setSelectionFromTop(pos, 0);
            }

            if (listener != null) {
                listener.onLetterChanged(lastSelectedIndex, startCharacter, selectedIndex, letters[selectedIndex],
                        letters.length);
            }

            lastSelectedIndex = selectedIndex;
        }
    }

    public void setListView(ListView listView) {
        this.listView = listView;

        // The list's adapter must already be set and must implement FastScrollBarAdapter, or this
        // throws.
        if (!(listView.getAdapter() instanceof FastScrollBarAdapter)) {
            throw new ClassCastException("The adapter of listView must " +
                    "implement the FastScrollBarAdapter interface");
        }

        adapter = (FastScrollBarAdapter) listView.getAdapter();
    }

    public void setListener(OnLetterSelectedListener listener) {
        this.listener = listener;
    }
}
