/*
 * Shows a message's attachments as a horizontal RecyclerView of square thumbnails inside
 * bottomContainer, refilled through the adapter on each updateState. The three nested classes work
 * together: the adapter builds and binds the thumbnails, the decoration puts itemSpacing after
 * each one, and the RecyclerView subclass passes on touches while it is idle and reports a drag. A
 * swipe that starts on the list is kept for the list only while some thumbnail is not fully
 * visible.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter.AttachmentViewHolder;
import com.eldaren.email.widget.attachment.AttachmentListMultiView;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentDataParams;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentViewParams;

import java.util.List;

/**
 * List item view that shows a message's attachments in a horizontally scrolling list.
 */
public class EmailAttachmentMultipleView extends AbsAttachmentView {

    /**
     * These initializers run after the superclass constructor returns, so both values are 0 during
     * super(context) and set before the body below.
     */
    int thumbnailSize = (int)getResources().getDimension(R.dimen.attachment_image_height);
    int itemSpacing = (int)getResources().getDimension(R.dimen.attachment_list_spacing);
    private AttachmentListAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    EmailAttachmentMultipleView(Context context) {
        super(context);
        adapter = new AttachmentListAdapter(context);
        recyclerView = new AttachmentRecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The decoration adds itemSpacing after every item, including the last; taking it off the
        // right padding keeps the end of the list aligned with the container's former padding.
        recyclerView.setPadding(bottomContainer.getPaddingLeft(), 0, bottomContainer.getPaddingRight() - itemSpacing, 0);
        bottomContainer.setPadding(0, 0, 0, 0);
        // bottomContainer's padding moves to the RecyclerView, and with clipping off the
        // thumbnails still draw in that padding while scrolling.
        recyclerView.setClipToPadding(false);
        recyclerView.addItemDecoration(new DividerItemDecoration());
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(adapter);
        bottomContainer.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void updateState(boolean isConversation, boolean isRtl) {
        List<? extends IAttachment> attachments = displayItem.getAttachments();
        // An empty list hides the whole container rather than leaving the adapter's old items
        // showing.
        if (!attachments.isEmpty()) {
            adapter.setAttachments(attachments);
            bottomContainer.setVisibility(VISIBLE);
        } else {
            bottomContainer.setVisibility(GONE);
        }
    }

    @Override
    public boolean onTouchSwipe(int x, int y) {
        boolean consume;
        // Defers to the superclass when the list is hidden or every thumbnail already fits;
        // otherwise a touch inside the list is consumed so the list can scroll instead of the row
        // swiping.
        if (bottomContainer.getVisibility() != VISIBLE || !updateStatusText()) {
            consume = super.onTouchSwipe(x, y);
        } else {
            Rect hit = new Rect();
            bottomContainer.getHitRect(hit);
            // The row may be translated by a swipe; e.g. x = 300 with a translation of -100 is
            // tested at 400 in the container's untranslated frame.
            consume = hit.contains((int)(x - messageContainer.getTranslationX()), y);
        }
        return consume;
    }

    // check if there are attachments invisible
    private boolean updateStatusText() {
        // True when the last fully visible position is before the last item, meaning some
        // thumbnail is cut off or off screen. With no items both sides are -1, so the result is
        // false.
        return layoutManager.findLastCompletelyVisibleItemPosition() < layoutManager.getItemCount() - 1;
    }

    private class AttachmentListAdapter extends AttachmentGridViewAdapter {

        public AttachmentListAdapter(Context ctx) {
            super(ctx);
        }

        @Override
        public int getSelectedIndex() {
            return thumbnailSize;
        }

        /**
         * Every holder is a compact square of thumbnailSize on each side; viewType is ignored.
         */
        public AttachmentViewHolder<AttachmentListMultiView> createViewHolder(ViewGroup parent, int viewType) {
            AttachmentViewParams viewParams = new AttachmentViewParams();
            viewParams.width = thumbnailSize;
            viewParams.height = thumbnailSize;
            viewParams.compact = true;
            return new AttachmentViewHolder<>(new AttachmentListMultiView(context, viewParams));
        }

        public void bindViewHolder(AttachmentViewHolder<AttachmentListMultiView> holder, int position) {
            IAttachment attachment = getAttachment(position);
            AttachmentDataParams dataParams = new AttachmentDataParams();
            dataParams.attachment = attachment;
            // The adapter itself is passed to bind as the second argument.
            holder.contentView.bind(dataParams, this);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            //noinspection unchecked
            bindViewHolder((AttachmentViewHolder<AttachmentListMultiView>) holder, position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createViewHolder(parent, viewType);
        }
    }

    private class DividerItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only a right gap is added, which the reduced right padding in the constructor
            // offsets for the last item.
            outRect.set(0, 0, itemSpacing, 0);
        }
    }


    private class AttachmentRecyclerView extends RecyclerView {

        public AttachmentRecyclerView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent e) {
            // While idle the list doesn't handle the touch and returns false, so it goes to other
            // views; during a scroll the normal handling runs.
            return getScrollState() == RecyclerView.SCROLL_STATE_IDLE ?
                    false : super.onTouchEvent(e);
        }

        @Override
        public void onScrollStateChanged(int state) {
            super.onScrollStateChanged(state);
            // The analytics event is sent only when a drag starts on a list that can actually move
            // in at least one direction.
            if(state == RecyclerView.SCROLL_STATE_DRAGGING && hasHorizontalScroll()) {
                UmengStatistics.trackEventMap(getContext(), "homelist_attachment_scroll");
            }
        }

        public boolean hasHorizontalScroll() {
            return canScrollHorizontally(1)
                    || canScrollHorizontally(-1);
        }
    }
}
