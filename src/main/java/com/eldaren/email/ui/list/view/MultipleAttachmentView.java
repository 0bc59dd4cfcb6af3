/*
 * Builds a horizontal RecyclerView of square attachment thumbnails inside attachmentDetails and
 * fills it from the item's audio items on each bind. The private adapter, the spacing decoration
 * and the RecyclerView subclass share attachmentSize and attachmentMargin from the outer view. The
 * canSwipe overrides also report true for touches on the attachment row while it can scroll. The
 * RecyclerView itself only consumes touches once scrolling is under way.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.widget.attachment.AttachmentView;
import com.eldaren.email.widget.attachment.SquareAttachmentView;

import java.util.List;

/**
 * Shows an item's attachments as a horizontally scrolling row of square thumbnails inside the base
 * view's attachmentDetails.
 */
public class MultipleAttachmentView extends AttachmentListBaseView {
    /**
     * These are read after the base constructor returns, so both sizes are ready when the
     * constructor body uses them.
     */
    private final int attachmentSize = (int) getResources().getDimension(R.dimen.message_list_item_multiple_attachment_size);
    private final int attachmentMargin = (int) getResources().getDimension(R.dimen.message_list_item_attachment_margin);

    /**
     * The adapter, list and layout manager are created once per view and reused across binds.
     */
    private AttachmentAdapter adapter;
    private AttachmentRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    MultipleAttachmentView(Context context) {
        super(context);
        adapter = new AttachmentAdapter(context);
        recyclerView = new AttachmentRecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The list takes over the attachmentDetails's side padding. The right side is reduced by
        // attachmentMargin because the last item already adds that margin after itself. For
        // example, 16 px of padding with a 4 px margin gives 12 + 4 = 16.
        recyclerView.setPadding(attachmentDetails.getPaddingLeft(), 0, attachmentDetails.getPaddingRight() - attachmentMargin, 0);
        // The attachmentDetails's side padding is cleared so the list reaches both edges. With
        // clipToPadding off, items still draw inside the padding while scrolling.
        attachmentDetails.setPadding(0, attachmentDetails.getPaddingTop(), 0 , attachmentDetails.getPaddingBottom());
        recyclerView.setClipToPadding(false);
        // The decoration adds attachmentMargin to the right of every item, which the reduced right
        // padding above accounts for.
        recyclerView.addItemDecoration(new AttachmentSpacingDecoration());
        // The list is not focusable, so it does not take focus from the row.
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(adapter);
        attachmentDetails.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void bindContent(boolean open, boolean updateState) {
        List<EmailSummary> attachments = item.getAudioItems();
        // An empty list only hides the attachmentDetails, and the adapter keeps whatever it held before.
        if(!attachments.isEmpty()) {
            adapter.setAttachments(attachments);
            attachmentDetails.setVisibility(View.VISIBLE);
        } else {
            attachmentDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean canSwipeLeft(int x, int y) {
        if(super.canSwipeLeft(x, y)) {
            return true;
        } else if(attachmentDetails.getVisibility() == View.VISIBLE && recyclerView.hasHorizontalOverflow()) {
            Rect viewRect = new Rect();
            attachmentDetails.getHitRect(viewRect);
            int actualX = (int) (x - swipeView.getTranslationX());
            return viewRect.contains(actualX, y);
        }
        return super.canSwipeLeft(x, y);
    }

    @Override
    public boolean canSwipeRight(int x, int y) {
        if(super.canSwipeRight(x, y)) {
            return true;
        } else if(attachmentDetails.getVisibility() == View.VISIBLE && recyclerView.hasHorizontalOverflow()) {
            Rect viewRect = new Rect();
            attachmentDetails.getHitRect(viewRect);
            int actualX = (int) (x - swipeView.getTranslationX());
            return viewRect.contains(actualX, y);
        }
        return super.canSwipeRight(x, y);
    }

    /**
     * Shadows the shared grid AttachmentAdapter with a version that builds compact square views
     * sized by attachmentSize.
     */
    private class AttachmentAdapter extends com.eldaren.email.ui.grid.adapter.AttachmentAdapter {
        public AttachmentAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createAttachmentHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindAttachmentHolder((ViewHolder) holder, position);
        }

        public ViewHolder<SquareAttachmentView> createAttachmentHolder(ViewGroup parent,
                                                                       int viewType) {
            AttachmentView.ViewSpec spec = new AttachmentView.ViewSpec();
            spec.width = attachmentSize;
            spec.height = attachmentSize;
            spec.compact = true;
            // Each holder wraps a new compact SquareAttachmentView whose width and height both
            // equal attachmentSize.
            return new ViewHolder<>(new SquareAttachmentView(context, spec));
        }

        public void bindAttachmentHolder(ViewHolder<SquareAttachmentView> holder, int position) {
            // A fresh AttachmentInfo carrying only the attachment is built on every bind, and the
            // adapter is passed along with it.
            EmailSummary attachment = getAttachment(position);
            AttachmentView.AttachmentInfo attachmentInfo = new AttachmentView.AttachmentInfo();
            attachmentInfo.attachment = attachment;
            holder.view.setAttachment(attachmentInfo, this);
        }
    }

    private class AttachmentSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view,
                      RecyclerView parent, RecyclerView.State state) {
            // Only the right offset is set, so items are spaced by attachmentMargin and the first
            // item sits flush with the list's left padding.
            outRect.set(0, 0, attachmentMargin, 0);
        }
    }

    private class AttachmentRecyclerView extends RecyclerView {
        public AttachmentRecyclerView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Touches are only consumed while the list is already scrolling.
            return getScrollState() != SCROLL_STATE_IDLE && super.onTouchEvent(e);
        }

        @Override
        public void onScrollStateChanged(int state) {
            super.onScrollStateChanged(state);
            // An analytics event is logged when the user starts dragging and the list can actually
            // scroll.
            if(state == SCROLL_STATE_DRAGGING && hasHorizontalOverflow()) {
                AnalyticsTracker.trackEventWithParams(getContext(), "homelist_attachment_scroll");
            }
        }

        public boolean hasHorizontalOverflow() {
            // True when the list can scroll in either direction, that is, when its content is
            // wider than its visible width.
            return canScrollHorizontally(1) || canScrollHorizontally(-1);
        }
    }
}
