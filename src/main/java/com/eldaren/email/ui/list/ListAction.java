/*
 * Defines a fixed set of swipe and menu actions for message list items, each pairing a numeric id
 * with an icon, a title string and a color resource. fromSwipeSetting turns saved swipe settings
 * into actions, resolving stored ids through byId. getMenuIds and toLabels build the choices
 * offered in settings. filterAvailable then adapts a chosen action to one message and account,
 * dropping it when it cannot be used or swapping in its toggled counterpart. toSwipeCode turns a
 * flag-family action into a status code.
 */
package com.eldaren.email.ui.list;

import android.content.Context;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.ui.textbinding.EntityUtils;
import com.eldaren.email.contact.MailboxUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The constants below are the shared instances; toSwipeCode compares against them by reference, so
 * a separate instance with the same id would not match there.
 */
public class ListAction {
    // @formatter:off
    public static final ListAction forward = new ListAction(1,
            R.drawable.message_list_item_forward_button,
            R.string.forward_action, R.color.action_forward);
    public static final ListAction replyAll = new ListAction(2,
            R.drawable.message_list_item_reply_all_button,
            R.string.reply_all_action, R.color.action_reply_all);
    public static final ListAction reply = new ListAction(3,
            R.drawable.message_list_item_reply_button, R.string.reply_action,
            R.color.action_reply);
    public static final ListAction unread = new ListAction(4,
            R.drawable.message_list_item_unread_button,
            R.string.unread_action, R.color.action_unread);
    /**
     * read reuses the unread color; filterAvailable swaps between the two according to the
     * message's read flag.
     */
    public static final ListAction read = new ListAction(5,
            R.drawable.message_list_item_read_button,
            R.string.read_action, R.color.action_unread);
    public static final ListAction flag = new ListAction(6,
            R.drawable.message_list_item_mark,
            R.string.mark_flag_action, R.color.action_flag);
    public static final ListAction unflag = new ListAction(7,
            R.drawable.message_list_item_unmark,
            R.string.remove_flag_action, R.color.action_flag);
    /**
     * flagComplete shares its icon and title with complete but has its own id and the flag color;
     * filterAvailable yields it in place of flag for status 1.
     */
    public static final ListAction flagComplete = new ListAction(8,
            R.drawable.message_list_item_complete,
            R.string.complete_action, R.color.action_flag);
    public static final ListAction move = new ListAction(9,
            R.drawable.message_list_item_move, R.string.move_action,
            R.color.action_move);
    public static final ListAction delete = new ListAction(10,
            R.drawable.message_list_item_delete,
            R.string.delete_action, R.color.action_delete);
    public static final ListAction complete = new ListAction(11,
            R.drawable.message_list_item_complete,
            R.string.complete_action, R.color.action_complete);
    public static final ListAction schedule = new ListAction(12,
            R.drawable.message_list_item_reschedule_button,
            R.string.schedule_action, R.color.action_schedule);
    public static final ListAction resend = new ListAction(13,
            R.drawable.message_list_item_send,
            R.string.resend_action, R.color.action_send);
    public static final ListAction unsend = new ListAction(14,
            R.drawable.message_list_item_unsend,
            R.string.unsend_action, R.color.action_unsend);
    public static final ListAction list = new ListAction(15,
            R.drawable.message_list_item_action_list,
            R.string.list_action, R.color.action_list);
    public static final ListAction evernote = new ListAction(16,
            R.drawable.message_list_item_evernote,
            R.string.evernote_action, R.color.transparent);
    // @formatter:on

    protected ListAction(int id, int iconRes, int titleRes, int colorRes) {
        actionId = id;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.colorRes = colorRes;
    }

    /**
     * Ids must stay unique and in step with byId, since stored settings and menu choices refer to
     * actions only by this number.
     */
    private final int actionId;

    private final int iconRes;
    private final int titleRes;
    private final int colorRes;

    public int getId() {
        return actionId;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    /**
     * Maps a stored id back to its shared constant; any id outside 1 to 16 gives null, which
     * callers must handle.
     */
    private static ListAction byId(int id) {
        switch (id) {
            case 1:
                return forward;
            case 2:
                return replyAll;
            case 3:
                return reply;
            case 4:
                return unread;
            case 5:
                return read;
            case 6:
                return flag;
            case 7:
                return unflag;
            case 8:
                return flagComplete;
            case 9:
                return move;
            case 10:
                return delete;
            case 11:
                return complete;
            case 12:
                return schedule;
            case 13:
                return resend;
            case 14:
                return unsend;
            case 15:
                return list;
            case 16:
                return evernote;
            default:
                return null;
        }
    }

    /**
     * Reads the stored action type for one slot of a swipe side. -1 yields no action, 0 picks the
     * side's default, and any other value is resolved by id. For example, LeftSwipe slot 1 with
     * type 0 gives delete, while type 9 gives move on either side.
     */
    public static ListAction fromSwipeSetting(String swipeHandSetable, int index) {
        int actionType = AppSettings.getInstance().getActionType(swipeHandSetable, index);
        if (actionType == -1) {
            return null;
        }

        // Defaults exist only for slots 0 and 1 of LeftSwipe and RightSwipe; any other side or
        // slot with type 0 falls through to null.
        if (actionType == 0) {
            if ("LeftSwipe".equals(swipeHandSetable)) {
                if (index == 0) {
                    return list;
                } else if (index == 1) {
                    return delete;
                }
            } else if ("RightSwipe".equals(swipeHandSetable)) {
                if (index == 0) {
                    return unread;
                } else if (index == 1) {
                    return flag;
                }
            }
        } else {
            return byId(actionType);
        }
        return null;
    }

    /**
     * Builds a new list on each call, so callers may change it; unlike getMenuIds, it includes
     * evernote and leaves out list.
     */
    public static List<ListAction> getAllActions() {
        List<ListAction> actions = new ArrayList<ListAction>();
        actions.add(unread);
        actions.add(flag);
        actions.add(move);
        actions.add(delete);
        actions.add(reply);
        actions.add(replyAll);
        actions.add(forward);
        actions.add(evernote);

        return actions;
    }

    /**
     * The leading -1 stands for no action; toLabels turns it into the none label, matching the -1
     * that fromSwipeSetting treats as no action.
     */
    public static List<Integer> getMenuIds() {
        List<Integer> actions = new ArrayList<Integer>();
        actions.add(-1);
        actions.add(unread.getId());
        actions.add(flag.getId());
        actions.add(move.getId());
        actions.add(delete.getId());
        actions.add(reply.getId());
        actions.add(replyAll.getId());
        actions.add(forward.getId());
        actions.add(list.getId());
        return actions;
    }

    /**
     * Produces one label per id, using combined toggle labels for unread and flag. Ids that byId
     * cannot resolve are skipped, so the result can be shorter than actionIds, and positions then
     * no longer line up.
     */
    public static List<String> toLabels(Context context, List<Integer> actionIds) {
        List<String> labels = new ArrayList<String>();
        for (int actionId : actionIds) {
            int id = -1;
            if (actionId == -1) {
                id = R.string.none_action;
            } else if (actionId == unread.getId()) {
                id = R.string.unread_read_action_label;
            } else if (actionId == flag.getId()) {
                id = R.string.mark_unmark_flag_action_label;
            } else {
                ListAction action = byId(actionId);
                if (action != null) {
                    id = action.getTitleRes();
                }
            }

            if (id > 0) {
                labels.add(context.getString(id));
            }
        }

        return labels;
    }

    /**
     * Returns the action to show for this message, possibly a different constant, or null when it
     * should be hidden. Actions with no rule below, such as list or schedule, pass through
     * unchanged.
     */
    public static ListAction filterAvailable(ListAction action, MessageDetails message, Account3 account) {
        if (action.getId() == move.getId()) {
            if (!MailboxUtils.isSyncableFolder(EntityUtils.getFolder(message))) {
                return null;
            }
        } else if (action.getId() == flag.getId()) {
            boolean editable = MessageStates.isEditable(account);
            int status = EntityUtils.getEntityStatus(message);
            if (!editable || status == -1) {
                return null;
            }
            // Status picks the flag variant: 1 gives flagComplete, 0 and 3 give unflag, 2 and 4
            // give flag, and any other value hides the action.
            switch (status) {
                case 1:
                    return flagComplete;
                case 3:
                    return unflag;
                case 0:
                    return unflag;
                case 2:
                case 4:
                    return flag;
                default:
                    return null;
            }
        } else if (action.getId() == unread.getId()) {
            if (!MessageStates.isDeletable(account)) {
                return null;
            }
            // Shows the opposite of the current state; for example, a message already read gets
            // unread.
            return message.isRead() ? unread : read;
        } else if (action.getId() == delete.getId()) {
            if (!MailUtils.isNotPendingSend(EntityUtils.getConversation(message))) {
                return null;
            }
        } else if (action.getId() == reply.getId() || action.getId() == replyAll.getId()
                || action.getId() == forward.getId()) {
            if (!MailUtils.needsReconcile(EntityUtils.getConversation(message))) {
                return null;
            }
        } else if (action.getId() == evernote.getId()) {
            // Only offered when the entity holds exactly one message.
            if (EntityUtils.getMessages(message).size() != 1) {
                return null;
            }
        }

        return action;
    }

    // Inverse of the status mapping used for the flag action in filterAvailable
    public static int toSwipeCode(ListAction action, MessageDetails message) {
        // Selectable folders use codes 0 to 2 and other folders use 3 and 4. Any action other than
        // unflag or flagComplete, such as flag, gives 2 or 4, and flagComplete outside a
        // selectable folder gives 4, not 1.
        if (message.getFolder().isSelectable()) {
            if (action == ListAction.unflag) {
                return 0;
            } else if (action == ListAction.flagComplete) {
                return 1;
            }
            return 2;
        } else if (action == ListAction.unflag) {
            return 3;
        }
        return 4;
    }
}
