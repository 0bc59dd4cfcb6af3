/*
 * Row for messages whose snippet contains the contact address. It inflates its layout into itself
 * and lets the base class fill title, time, avatar and snippet. It then toggles the status,
 * priority, attachment and star icons from the DisplayItem. Once the snippet has been laid out, a
 * one-shot pre-draw pass sets the spacing of the content layout's children and its height, which
 * is based on the snippet's line count plus one line.
 */
package com.eldaren.email.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.ui.list.item.DisplayItem;
import com.eldaren.email.ui.list.view.EmailItemViewHelper;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

public class ContactMessageReceiveView extends ContactMessageView {

    private ImageView statusIcon;
    private ImageView priorityIcon;
    private ImageView attachmentIcon;
    private ImageView starIcon;
    private LinearLayout contentLayout;
    /**
     * Snippet text size in pixels, used as the height of one line in updateHeight.
     */
    private int lineHeight;
    /**
     * 5 dp in pixels, the gap below each child of contentLayout.
     */
    private int spacing;

    public ContactMessageReceiveView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with attachToRoot true returns the root, so itemView is this view itself.
        itemView = LayoutInflater.from(context).inflate(R.layout.contact_message_item_receive, this, true);
        titleView = (TextView)UiUtilities.findView(itemView, R.id.item_title);
        timeView = (TextView)UiUtilities.findView(itemView, R.id.item_time);
        avatarView = (ImageView)UiUtilities.findView(itemView, R.id.contact_avatar);
        snippetView = (TextView)UiUtilities.findView(itemView, R.id.item_snippet);
        indicatorView = UiUtilities.findView(itemView, R.id.right_indicator);
        contentLayout = (LinearLayout)UiUtilities.findView(itemView, R.id.right_layout);
        statusIcon = (ImageView)UiUtilities.findView(itemView, R.id.status_icon);
        priorityIcon = (ImageView)UiUtilities.findView(itemView, R.id.priority_icon);
        attachmentIcon = (ImageView)UiUtilities.findView(itemView, R.id.attachment_icon);
        starIcon = (ImageView)UiUtilities.findView(itemView, R.id.star_icon);

        lineHeight = (int)getResources().getDimension(R.dimen.message_snippet_text_size);
        spacing = UiUtilities.dpToPx(getResources(), 5.0F);
    }

    @Override
    public void bind(DisplayItem item) {
        super.bind(item);
        // The status icon shows only for unread items in a trash-like mailbox; the priority icon
        // only for outbox-like items that have a priority.
        UiUtilities.setVisibilityIfChanged(statusIcon, UiUtilities.toVisibility(EmailItemViewHelper.isInTrashLike(item) && !item.isRead()));
        UiUtilities.setVisibilityIfChanged(priorityIcon, UiUtilities.toVisibility(EmailItemViewHelper.isInOutboxLike(item) && item.hasPriority()));
        UiUtilities.setVisibilityIfChanged(attachmentIcon, UiUtilities.toVisibility(item.hasAttachment()));
        UiUtilities.setVisibilityIfChanged(starIcon, UiUtilities.toVisibility(item.isStarred()));
        // The height depends on the snippet's line count, which is only known after layout, so it
        // is computed just before drawing.
        UiUtilities.addPreDrawListenerWhileAttached(snippetView, new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the listener runs once per bind and the layout changes in
                // updateHeight do not trigger it again; returning true lets this draw go ahead.
                snippetView.getViewTreeObserver().removeOnPreDrawListener(this);
                updateHeight();
                return true;
            }
        });
    }

    @Override
    public void setBottomMargin(int bottomMargin) {
        if (itemView != null) {
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParam = (ViewGroup.MarginLayoutParams)layoutParams;
                int margin = marginParam.bottomMargin;
                // The argument is in dp and is converted to pixels. The layout params are
                // reassigned only when the pixel value changes, which avoids a needless relayout;
                // params that are not margin params are left alone.
                int targetMargin = UiUtilities.dpToPx(UIEnvironmentUtils.getContext(), bottomMargin);
                if (margin != targetMargin) {
                    marginParam.bottomMargin = targetMargin;
                    itemView.setLayoutParams(marginParam);
                }
            }
        }
    }

    /**
     * Height is one line per snippet line plus one more line, a 3 dp icon gap, and 5 dp spacing
     * between lines. Example: with a 14 px line height, 10 px spacing and a 6 px icon gap, a
     * 2-line snippet gives lineCount 3, text height 42, and a total of 42 + 6 + 2 * 10 = 68.
     */
    final void updateHeight() {
        int iconSpace = UiUtilities.dpToPx(getResources(), 3.0F);
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View child = contentLayout.getChildAt(i);
            LinearLayout.LayoutParams params = (LayoutParams)child.getLayoutParams();
            // The first child also gets the icon gap, matching the iconSpace term added to the
            // height.
            if (i == 0) {
                params.bottomMargin = spacing + iconSpace;
            } else {
                params.bottomMargin = spacing;
            }
            child.setLayoutParams(params);
        }

        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
        int lineCount = snippetView.getLineCount() + 1;
        int textHeight = lineHeight * lineCount;
        layoutParams.height = textHeight + iconSpace + ((lineCount - 1) * spacing);
        contentLayout.setLayoutParams(layoutParams);
    }
}
