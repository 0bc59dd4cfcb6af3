/*
 * Raw Comparator that orders MessageItem objects by delegating to a supplied Comparator. sortField
 * and sortOrder are only stored and returned; compare never reads them.
 */
package com.eldaren.email.sync.model;

import java.util.Comparator;

public class MessageComparator implements Comparator {

    public enum SortField2{
        SENDER, RECIPIENT,FLAG, FAVORITE, SUBJECT, ATTACHMENT, IMPORTANCE
    }
    
    public enum SortOrder{
        ASCEND, DESCEND
    }

    private SortField2 sortField;
    private SortOrder sortOrder;
    private Comparator<MessageItem> comparator;

    @Override
    public int compare(Object lhs, Object rhs){
        // Both arguments must be MessageItem objects; anything else makes the cast throw
        // ClassCastException.
        return compareMessages((MessageItem)lhs, (MessageItem)rhs);
    }

    public MessageComparator(SortField2 sortField, SortOrder sortOrder,
                             Comparator<MessageItem> comparator){
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        this.comparator = comparator;
    }

    public SortField2 getFirstComparator(){
        return sortField;
    }

    public SortOrder getSortOrder(){
        return sortOrder;
    }

    public Comparator<MessageItem> getComparator(){
        return comparator;
    }

    /**
     * A null comparator given to the constructor makes this throw NullPointerException.
     */
    public int compareMessages(MessageItem lhs, MessageItem rhs){
        return comparator.compare(lhs, rhs);
    }
    
}
