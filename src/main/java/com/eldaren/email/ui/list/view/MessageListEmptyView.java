/*
 * Empty-state view for the message list that inflates an icon and a text line and picks the text
 * for the current list. The icon is switched with setLevel, so the layout's icon must be a
 * drawable that responds to levels, and LEVEL_* chooses the image. showEmptyState decides by list
 * type first, then by the time-frame setting, then by the kind of folder on the account. setState
 * decides from a bare numeric type. Both rely on child views that the constructor looks up only
 * outside edit mode.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.attachment.ViewUtils;


public class MessageListEmptyView extends FrameLayout {
    /**
     * Levels passed to the icon drawable's setLevel. These statics are not final, so assigning one
     * changes the level used by every instance.
     */
    public static int LEVEL_INBOX = 0;
    public static int LEVEL_UNREAD = 1;
    public static int LEVEL_STAR = 2;
    public static int LEVEL_DEFAULT = 4;
    public static int LEVEL_SEARCH = 5;

    private TextView textView;
    private ImageView iconView;

    public MessageListEmptyView(Context context) {
        this(context, null);
    }

    public MessageListEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray  = context.obtainStyledAttributes(attrs, R.styleable.MessageListEmptyView);
        LayoutInflater.from(context).inflate(R.layout.message_list_empty_view, this, true);
        if (!isInEditMode()) {
            iconView = (ImageView) ViewUtils.findChildView(this, R.id.emptyIcon);
            textView = (TextView) ViewUtils.findChildView(this, R.id.emptyText);
            // Styleable indices 1 and 2 give an optional text and icon; an attribute that is
            // absent returns null, which keeps the layout's own content.
            CharSequence text = typedArray.getText(1);
            Drawable drawable = typedArray.getDrawable(2);
            typedArray.recycle();
            if (text != null) {
                textView.setText(text);
            }
            if (drawable != null) {
                iconView.setImageDrawable(drawable);
            } else {
                // Without a custom drawable, the layout's icon is set to the inbox level.
                iconView.getDrawable().setLevel(LEVEL_INBOX);
            }
        }
    }

    public void showEmptyState(final Account3 account, final int timeFrameConstraint, final ListType listType) {
        int stringId = R.string.empty_list_other;
        // Star and unread lists take priority over the time frame. For example, UNREAD_LIST with
        // timeFrameConstraint 3 still shows the unread text and icon.
        if (listType == ListType.STAR_LIST) {
            textView.setText(R.string.empty_list_flag);
            iconView.getDrawable().setLevel(LEVEL_STAR);
        } else if (listType == ListType.UNREAD_LIST) {
            textView.setText(R.string.empty_list_unread);
            iconView.getDrawable().setLevel(LEVEL_UNREAD);
        } else {
            // Values 1 to 8 select a loaded-period message. Any other value, such as 0, falls
            // through to the folder checks.
            switch (timeFrameConstraint) {
                case 1:
                    stringId = R.string.empty_list_loaded_1day;
                    break;
                case 2:
                    stringId = R.string.empty_list_loaded_3days;
                    break;
                case 3:
                    stringId = R.string.empty_list_loaded_1week;
                    break;
                case 4:
                    stringId = R.string.empty_list_loaded_2weeks;
                    break;
                case 5:
                    stringId = R.string.empty_list_loaded_1month;
                    break;
                case 6:
                    stringId = R.string.empty_list_loaded_3month;
                    break;
                case 7:
                    stringId = R.string.empty_list_loaded_6month;
                    break;
                case 8:
                    stringId = R.string.empty_list_loaded_1year;
                    break;
                default:
                    // The folder checks run in order and the first match wins. A null account, or
                    // an account that matches none of them, keeps empty_list_other.
                    if (account != null) {
                        if (account.isInbox()) {
                            stringId = R.string.empty_list_inbox;
                            break;
                        }

                        if (account.isOutbox()) {
                            stringId = R.string.empty_list_outbox;
                            break;
                        }

                        if (account.isDrafts()) {
                            stringId = R.string.empty_list_draft;
                            break;
                        }

                        if (account.isSpam()) {
                            stringId = R.string.empty_list_junk;
                            break;
                        }

                        if (account.isTrash()) {
                            stringId = R.string.empty_list_deleted;
                            break;
                        }

                        if (account.isSearchMailbox()) {
                            stringId = R.string.empty_list_search;
                            break;
                        }
                    }
                    break;
            }
            textView.setText(stringId);
            // Every case other than star and unread uses the default icon level.
            iconView.getDrawable().setLevel(LEVEL_DEFAULT);
        }
    }

    public void setState(int type) {
        int stringId;
        // Codes 0, 3, 5, 6, 7 and 8 map to folder messages. For example, 6 gives the deleted text,
        // while 4 falls to empty_list_other. Unlike showEmptyState, this always sets the default
        // icon level.
        switch (type) {
            case 3:
                stringId = R.string.empty_list_draft;
                break;
            case 5:
                stringId = R.string.empty_list_outbox;
                break;
            case 6:
                stringId = R.string.empty_list_deleted;
                break;
            case 7:
                stringId = R.string.empty_list_junk;
                break;
            case 0:
                stringId = R.string.empty_list_inbox;
                break;
            case 8:
                stringId = R.string.empty_list_search;
                break;
            default:
                stringId = R.string.empty_list_other;
                break;
        }
        textView.setText(stringId);
        iconView.getDrawable().setLevel(LEVEL_DEFAULT);
    }
}
