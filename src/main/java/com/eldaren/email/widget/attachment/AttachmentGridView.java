/*
 * Shows message attachments in a grid whose column count and fit mode come from layout attributes,
 * with a pixel column width computed once from the screen width, paddings and spacing. Binding a
 * message takes that message's adapter and gives it the column count, this grid and the column
 * width. When fitting, measurement uses an unbounded height so every row is laid out. Scroll
 * changes are forwarded to one optional listener.
 */
package com.eldaren.email.widget.attachment;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.list.adapter.GridViewAdapter;
import com.eldaren.email.ui.reader.item.MessageItem;
import com.eldaren.email.ui.reader.widget.IConversationOverlayView;
import com.eldaren.email.ui.reader.widget.ScrollNotifier;

public class AttachmentGridView extends GridView implements IConversationOverlayView, ScrollNotifier {
    protected GridViewAdapter adapter;
    protected Context context;
    private int columnWidth;
    private int numColumns;
    private boolean fitWidth;
    private ScrollListener scrollListener = null;

    /**
     * Passes null attributes, so the styled-attribute lookup falls back to its defaults: fitting
     * on and three columns.
     */
    public AttachmentGridView(Context context) {
        this(context, null);
    }

    public AttachmentGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public AttachmentGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public String toString() {
        return "AttachmentGridView";
    }

    /**
     * Expects a non-null adapter. The adapter gets the column count and a reference back to this
     * grid before it is installed, then the column width computed in initAttributes.
     */
    public void attachAdapter(GridViewAdapter adapter) {
        this.adapter = adapter;
        this.adapter.setColumns(numColumns);
        this.adapter.setGridView(this);
        setAdapter(adapter);
        this.adapter.setMode(columnWidth);
    }

    /**
     * Each bound message supplies its own adapter, so rebinding replaces whatever adapter was
     * attached before.
     */
    @Override
    public void bindMessage(MessageItem message) {
        attachAdapter(message.getGridViewAdapter());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spec = heightMeasureSpec;
        // When fitting, the grid reports the height of all its rows instead of the parent's limit;
        // the size is Integer.MAX_VALUE shifted right by two because a MeasureSpec keeps its mode
        // in the top two bits and the size in the remaining 30.
        if (fitWidth) {
            // Measure with an effectively unbounded height so all rows are laid out
            spec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, spec);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AttachmentGridView);
        // Attribute index 1 sets fitting, default true; index 0 sets the column count, default 3.
        fitWidth = attributes.getBoolean(1, true);
        numColumns = attributes.getInt(0, 3);
        attributes.recycle();

        // Column width uses the screen width at construction and is not recomputed later. Example:
        // width 1080, paddings summing to 40, spacing 10 and 3 columns give (1080 - 40 - 2*10) / 3
        // = 340, with integer division dropping any remainder.
        final int messageItemPadding = (int) context.getResources().getDimension(2131296333);
        final int containerPadding = (int) context.getResources().getDimension(2131296330);
        final int columnSpacing = (int) context.getResources().getDimension(2131296334);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int horizontalPadding = messageItemPadding + containerPadding;
        columnWidth = (screenWidth - horizontalPadding - (columnSpacing * (numColumns - 1))) / numColumns;

        setNumColumns(numColumns);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);
        // Only the new offsets reach the listener; the old ones are dropped.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t);
        }
    }

    /**
     * These overrides only delegate, but declaring them public widens the protected View methods
     * so outside code can read the grid's scroll metrics.
     */
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return super.computeHorizontalScrollExtent();
    }

    /**
     * Holds a single listener; a new one replaces the old and null stops forwarding.
     */
    @Override
    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }
}
