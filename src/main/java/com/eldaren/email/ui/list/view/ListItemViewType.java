/*
 * Maps a message to an integer list view type and builds the matching row view for that type.
 * resolve picks a type from the meeting flag, the filter information tag, active recipient
 * addresses and the count of valid recipients. create turns that index back into a view, handing
 * indexes 6 and up to the Lua bridge first. The indexes 0 to 5 that create switches on must stay
 * in step with the constants set in the static block.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.LuaInformation;
import com.eldaren.email.filter.lua.JadeLuaBridge;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.mailutil.MailHelper;

import java.util.List;

public class ListItemViewType {

    /**
     * Only NORMAL is public; the other constants are used only inside resolve.
     */
    public final static ListItemViewType NORMAL;
    private final static ListItemViewType DUPLICATED;
    private final static ListItemViewType SPECIAL;
    private final static ListItemViewType CONFIRM;
    private final static ListItemViewType SINGLE_ITEM;
    private final static ListItemViewType MULTI_ITEM;

    private int index;

    static {
        NORMAL = new ListItemViewType(0);
        DUPLICATED = new ListItemViewType(1);
        SPECIAL = new ListItemViewType(2);
        CONFIRM = new ListItemViewType(3);
        SINGLE_ITEM = new ListItemViewType(4);
        MULTI_ITEM = new ListItemViewType(5);
    }

    public int getIndex() {
        return index;
    }

    public static MessageListItemView create(Context context, int viewType) {
        // View types from 6 upwards are provided by Lua scripts
        if (viewType >= 6) {
            LuaItemView itemView = new LuaItemView(context);
            // The bridge gets the script-relative index, so viewType 8 becomes 2. When it returns
            // null, the switch below runs and its default yields a plain MessageListItemView.
            ViewGroup result = JadeLuaBridge.getInstance().createView(itemView, LayoutInflater.from(context), viewType - 6);
            if (result != null) { return (MessageListItemView) result; }
        }
        switch (viewType) {
            case 0:
                return new MessageListItemView(context);
            case 1:
                return new VoiceItemView(context);
            case 2:
                return new MeetingItemView(context);
            case 3:
                return new LinkItemView(context);
            case 4:
                return new SingleAttachmentView(context);
            case 5:
                return new MultipleAttachmentView(context);
            default:
                return new MessageListItemView(context);
        }
    }

    public static int resolve(MessageItem item) {
        if (null == item) { return ListItemViewType.NORMAL.getIndex(); }

        ListItemViewType type;
        if (item.isMeeting()) {
            type = SPECIAL;
        } else if (item.getInformation() == null) {
            type = NORMAL;
        } else {
            switch (item.getInformation().getTag()) {
                case UNKNOWN:
                case NORMAL:
                    type = NORMAL;
                    break;
                case CONFIRM:
                    type = CONFIRM;
                    break;
                case LUA:
                    // For LuaInformation this returns a new instance, so the identity checks
                    // against NORMAL and DUPLICATED below never match it and its index is kept.
                    // For example, a LuaInformation index of 1 gives 7.
                    type = fromInformation(item.getInformation());
                    break;
                default:
                    type = NORMAL;
            }
        }

        // Set only when the type is NORMAL and the message has attachments; in every other case
        // findFirstActive is passed null.
        List addresses = null;
        boolean isGroup = item.hasAttachments();
        if (ListItemViewType.NORMAL == type && isGroup) {
            addresses = item.getRecipients();
        }

        if (ListItemViewType.NORMAL == type && null != MailUtils.findFirstActive(addresses)) {
            type = DUPLICATED;
        }
        // For example, NORMAL with attachments and two valid recipients becomes MULTI_ITEM, and
        // one valid recipient gives SINGLE_ITEM. A count of 0 leaves NORMAL or DUPLICATED
        // unchanged.
        if ((ListItemViewType.NORMAL == type || ListItemViewType.DUPLICATED == type) && isGroup) {
            int count = MailHelper.countValidAddresses(addresses == null ? item.getRecipients() : addresses);
            if (count == 1) {
                type = SINGLE_ITEM;
            } else if (count > 1) {
                type = MULTI_ITEM;
            }
        }

        return type.getIndex();
    }

    private static ListItemViewType fromInformation(EmailInformation information) {
        if (information instanceof LuaInformation) {
            int index = ((LuaInformation) information).getIndex();
            return new ListItemViewType(index + 6);
        }
        return ListItemViewType.NORMAL;
    }

    private ListItemViewType(int index) {
        this.index = index;
    }
}
