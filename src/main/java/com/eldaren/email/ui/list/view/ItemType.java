/*
 * Maps a message to an integer view type, and maps that integer back to a list item view.
 * getItemTypeValue picks a type from importance, the information tag and attachments. createView2
 * turns the value into a built-in view or, from LUA_TYPE_START on, asks the Lua bridge for one.
 * The built-in constants and the switch cases must keep the same numbers.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.utils.MessageUtils;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.LuaInformation;
import com.eldaren.email.filter.lua.JadeLuaBridge;

public class ItemType {
    public static final ItemType DEFAULT = new ItemType(0);
    public static final ItemType VOICE = new ItemType(1);
    public static final ItemType INVITATION = new ItemType(2);
    public static final ItemType LINK = new ItemType(3);
    public static final ItemType SINGLE_ATTACHMENT = new ItemType(4);
    public static final ItemType MULTIPLE_ATTACHMENT = new ItemType(5);

    private int value;

    /**
     * For values of 6 and above, the bridge receives viewType minus 6 as its index; for example, 8
     * becomes 2. If the bridge returns null, the switch below falls to default and a plain
     * EmailItemView is used.
     */
    public static EmailItemView createView2(Context context, int viewType){
        if(viewType >= LUA_TYPE_START){
            EmailLuaItemView emailLuaItemView = new EmailLuaItemView(context);
            ViewGroup v = JadeLuaBridge.getInstance().createView(emailLuaItemView, LayoutInflater.from(context), viewType - LUA_TYPE_START);
            if(v != null){
                return (EmailItemView) v;
            }
        }

        switch (viewType){
            case 0:
                return new EmailItemView(context);
            case 1:
                return new EmailVoiceItemView(context);
            case 2:
                return new EmailInvitationItemView(context);
            case 3:
                return new EmailLinkItemView(context);
            case 4:
                return new EmailAttachmentSingleView(context);
            case 5:
                return new EmailAttachmentMultipleView(context);
            default:
                return new EmailItemView(context);
        }
    }

    // View types from this value on are provided by Lua scripts.
    private static final int LUA_TYPE_START = 6;

    public static int getItemTypeValue(IMessage email) {
        if(email == null){
            return ItemType.DEFAULT.getValue();
        }
        ItemType tempResult;
        // Importance wins over any information tag, and INVITATION is never replaced by the
        // attachment steps below.
        if(email.isImportant()) {
            tempResult = ItemType.INVITATION;
        } else if(email.getInformation() == null) {
            tempResult = ItemType.DEFAULT;
        } else {
            switch (email.getInformation().getTag()) {
                case CONFIRM:
                    tempResult = LINK;
                    break;
                case LUA:
                    tempResult = ofInformation(email.getInformation());
                    break;
                case UNKNOWN:
                case NORMAL:
                default:
                    tempResult = ItemType.DEFAULT;
                    break;
            }
        }

        // These checks compare by identity, so only the shared DEFAULT instance qualifies. Lua
        // types are new objects and keep their value, while a DEFAULT returned by ofInformation
        // still goes through the voice and attachment checks.
        if(tempResult == ItemType.DEFAULT){
            if(MessageUtils.getVoiceAttachment(email) != null){
                tempResult = VOICE;
            }
        }
        // Attachment counts override VOICE too. A voice message with a count of 1 becomes
        // SINGLE_ATTACHMENT, so VOICE survives only when the count is neither 1 nor above 1.
        if(tempResult == ItemType.DEFAULT || tempResult == VOICE){
            int attachmentCount = MessageUtils.getAttachmentCount(email);
            if(attachmentCount == 1){
                tempResult = SINGLE_ATTACHMENT;
            }
            else if(attachmentCount > 1){
                tempResult = MULTIPLE_ATTACHMENT;
            }
        }
        return tempResult.getValue();
    }

    public static ItemType ofInformation(EmailInformation information){
        // Builds a new ItemType on each call, offset by LUA_TYPE_START; for example, index 2 gives
        // value 8. Information that is not LuaInformation gives DEFAULT.
        if(information instanceof LuaInformation){
            return new ItemType(((LuaInformation) information).getIndex() + LUA_TYPE_START);
        } else {
            return ItemType.DEFAULT;
        }
    }

    public ItemType(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }
}
