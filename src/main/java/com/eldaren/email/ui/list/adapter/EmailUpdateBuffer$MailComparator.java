/*
 * Orders email items by send time, newest first, and EmailUpdateBuffer builds its item collection
 * with it.
 */
package com.eldaren.email.ui.list.adapter;

import com.eldaren.email.ui.list.item.EmailItem;

import java.util.Comparator;

class EmailUpdateBuffer$MailComparator implements Comparator {
    final EmailUpdateBuffer buffer;

    EmailUpdateBuffer$MailComparator(EmailUpdateBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareByDate((EmailItem)object1, (EmailItem)object2);
    }

    // Newest first.
    public int compareByDate(EmailItem left, EmailItem right){
        Long leftTime = left.getTimeSent();
        // The arguments are swapped: if left was sent at 100 and right at 200, the result is 200
        // compared to 100, which is positive, so right sorts first.
        return Long.valueOf(right.getTimeSent()).compareTo(leftTime);
    }
}
