/*
 * Draws a row for a received message. It inflates its layout into itself, points the inherited
 * view fields at that layout's children, and adds a column of unread, star, encrypted and signed
 * icons. bind lets the base class bind the item and then toggles each icon. On the next pre-draw
 * it resizes the flag column to the number of lines the content text takes.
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

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.ui.list.info.EmailListItem;
import com.eldaren.email.ui.textbinding.EntityUtils;

public class ReceivedMessageItemView extends ContactItemView {

    private LinearLayout flagContainer;
    private ImageView starIcon;
    private ImageView encryptedIcon;
    private ImageView signatureIcon;
    private ImageView unreadIcon;
    private int flagSize;
    private int flagSpacing;

    public ReceivedMessageItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        anchor = LayoutInflater.from(context).inflate(R.layout.contact_message_receive_list_item, this, true);
        // Inherited fields are assigned by this layout's ids, which differ from the field names.
        // dateView, for instance, holds contact_item_content, whose line count updateFlagLayout
        // reads.
        nameView = (TextView) ViewUtils.findChildView(anchor, R.id.contact_item_date);
        addressView = (TextView) ViewUtils.findChildView(anchor, R.id.contact_item_subject);
        avatarView = (ImageView)ViewUtils.findChildView(anchor, R.id.contact_item_flag_attachment);
        dateView = (TextView)ViewUtils.findChildView(anchor, R.id.contact_item_content);
        container = ViewUtils.findChildView(anchor, R.id.contact_item_receive_container);
        flagContainer = (LinearLayout) ViewUtils.findChildView(anchor, R.id.contact_flag_container);

        unreadIcon = (ImageView) ViewUtils.findChildView(anchor, R.id.contact_item_flag_unread);
        starIcon = (ImageView) ViewUtils.findChildView(anchor, R.id.contact_item_flag_star);
        encryptedIcon = (ImageView) ViewUtils.findChildView(anchor, R.id.contact_item_flag_encrypted);
        signatureIcon = (ImageView) ViewUtils.findChildView(anchor, R.id.contact_item_flag_signature);
        // flagSize is one icon's height in px from resources. flagSpacing is 5 dp converted to px.
        flagSize = (int)getResources().getDimension(R.dimen.message_item_flags_size);
        flagSpacing = ViewUtils.resourceDpToPx(getResources(), 5.0F);
    }

    @Override
    public void bind(EmailListItem item) {
        super.bind(item);

        ViewUtils.setVisibilityIfChanged(unreadIcon, ViewUtils.visibilityOf(item.isUnread()));

        // A result of -1 hides the star. Any other value becomes the star drawable's level.
        int flags = EntityUtils.getEntityFlags(item.getItem());
        if (flags != -1) {
            ViewUtils.setVisibilityIfChanged(starIcon, ViewUtils.visibilityOf(true));
            ViewUtils.setDrawableLevel(starIcon, flags);
        } else {
            ViewUtils.setVisibilityIfChanged(starIcon, ViewUtils.visibilityOf(false));
        }

        ViewUtils.setVisibilityIfChanged(encryptedIcon, ViewUtils.visibilityOf(item.isEncrypted()));
        ViewUtils.setVisibilityIfChanged(signatureIcon, ViewUtils.visibilityOf(item.isSigned()));

        // Recompute the flag column once the content text has been laid out.
        ViewUtils.runOnPreDraw(dateView, new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                dateView.getViewTreeObserver().removeOnPreDrawListener(this);
                updateFlagLayout();
                return true;
            }
        });
    }

    @Override
    public void setBottomMargin(int bottom) {
        if (anchor != null) {
            ViewGroup.LayoutParams params = anchor.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
                int original = marginLayoutParams.bottomMargin;

                // bottom is in dp. The params are reapplied only when the px value differs, since
                // setLayoutParams requests a new layout. Params that are not MarginLayoutParams
                // are left alone.
                int pxValue = ViewUtils.dpToPx(AppRuntime.getContext(), (float) bottom);
                if (original != pxValue) {
                    marginLayoutParams.bottomMargin = pxValue;
                    anchor.setLayoutParams(marginLayoutParams);
                }
            }
        }
    }

    /**
     * The height fits one icon per content line plus one more. Example: 2 lines, 14 px icons, 5 px
     * spacing and 3 px padding give 3 × 14 + 2 × 5 + 3 = 55 px. The first child's bottom margin
     * also carries the padding.
     */
    private void updateFlagLayout() {

        int padding = ViewUtils.resourceDpToPx(getResources(), 3.0F);
        for (int i = 0; i < flagContainer.getChildCount(); i++) {
            View view = flagContainer.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (i == 0) {
                params.bottomMargin = padding + flagSpacing;
            } else {
                params.bottomMargin = flagSpacing;
            }
            view.setLayoutParams(params);
        }
        ViewGroup.LayoutParams params1 = flagContainer.getLayoutParams();
        int lineCount = dateView.getLineCount() + 1;
        params1.height = lineCount * flagSize + (lineCount - 1) * flagSpacing + padding;
        flagContainer.setLayoutParams(params1);
    }
}
