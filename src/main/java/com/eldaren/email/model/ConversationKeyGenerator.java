/*
 * Turns a message into a long conversation id by building a key string and hashing it with the
 * platform service's hashKey. The string is the account's remote id, ':', a grouping part, ':',
 * and the ordinal of the message mailbox's FolderType. The same thread in trash, spam, search or a
 * normal folder therefore gets different ids. For messages tagged UNSUBSCRIBE, the grouping part
 * is the display email ref with its tag stripped, or the sender if that ref is empty. Otherwise it
 * is the message's conversation id if present, or else the title key and thread topic.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.sync.model.MessageItem;

class ConversationKeyGenerator {
    private enum FolderType{
        INVALID,//未知类型文件夹
        NORMAL,//普通文件夹
        TRASH,//废件箱
        JUNK,//垃圾箱
        SEARCH,//搜索
        ATTACHMENT;

        /**
         * The checks run in order, so a mailbox that is both trash and spam maps to TRASH. Null
         * and unmatched mailboxes map to NORMAL, and INVALID is never returned here.
         */
        public static FolderType fromFolder(Mailbox mailbox){
            if(mailbox == null){
                return NORMAL;
            } else if(mailbox.isTrash()){
                return TRASH;
            } else if(mailbox.isSpam()){
                return JUNK;
            } else if(mailbox.isSearchMailbox()){
                return SEARCH;
            } else if(mailbox.isDeletedItems()){
                return ATTACHMENT;
            } else {
                return NORMAL;
            }
        }
    }

    public long computeKey(MailMessage message){
        String keyStr = buildKeyString(message);
        return PlatformServices.getInstance().hashKey(keyStr);
    }

    private String buildKeyString(MailMessage message){
        StringBuilder keyStr = new StringBuilder();

        //添加Account信息到Key中
        if(message.getAccount() != null) {
            // With no account, the key starts directly with the ':' separator.
            keyStr.append(message.getAccount().getRemoteId());
        }

        //信息添加类别分割符
        keyStr.append(':');

        if (message.getFilterTag() == FilterTag.UNSUBSCRIBE){
            if(!TextUtils2.isEmpty(message.getDisplayEmailRef())) {
                //先去除"tag"，再添加信息
                String uid = stripTag(message.getDisplayEmailRef());
                keyStr.append(uid);
            } else {
                keyStr.append(message.getSender());
            }
        } else if(isCandidate(message)){
            keyStr.append("Candidate==");
            if(!TextUtils2.isEmpty(message.getDisplayEmailRef())){
                String uid = stripTag(message.getDisplayEmailRef());
                keyStr.append(uid);
            } else {
                keyStr.append(message.getSender());
            }
            keyStr.append(message.getMailbox() == null ? -1L : message.getMailbox().getId2());
        } else if(message.getConversationId() != null){
            keyStr.append(message.getConversationId());
        } else {
            keyStr.append(message.getTitleKey()).append(':').append(message.getThreadTopic());
        }

        // The enum ordinal is part of the key, so reordering FolderType constants would change
        // every computed id.
        keyStr.append(':').append(FolderType.fromFolder(message.getMailbox()).ordinal());

        return keyStr.toString();
    }

    private boolean isCandidate(MessageItem message){
        return false;
    }

     /**
      * Removes the text from the first '+' up to the '@'. Example: user+tag@host becomes
      * user@host. Input with no '+', with '+' after '@', or with no '@' at all (at is -1, so plus
      * >= at) comes back unchanged.
      */
     String stripTag(String email){
        int plus = email.indexOf('+');
        int at = email.indexOf('@');
        if(plus == -1 || plus >= at){
            return email;
        }
        return email.substring(0, plus) + email.substring(at);
    }
}
