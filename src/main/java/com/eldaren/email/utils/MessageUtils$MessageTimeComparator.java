/*
 * Orders messages by the value of each message's getUid(), handing that value to a
 * TimeStampComparator. The raw compare casts both arguments, so passing anything that is not an
 * IMessage throws ClassCastException.
 */
package com.eldaren.email.utils;

import android.support.annotation.NonNull;

import com.eldaren.email.api.model.IMessage;

import java.util.Comparator;

public class MessageUtils$MessageTimeComparator implements Comparator {
    private final MessageUtils$TimeStampComparator timeStampComparator;

    /**
     * The flag is passed inverted as the time comparator's ascending flag.
     */
    MessageUtils$MessageTimeComparator(boolean descending) {
        timeStampComparator = new MessageUtils$TimeStampComparator(!descending);
    }

    @Override
    public int compare(@NonNull Object lhs, @NonNull Object rhs) {
        return this.compareMessages((IMessage) lhs, (IMessage) rhs);
    }

    public int compareMessages(@NonNull IMessage lhs, @NonNull IMessage rhs) {
        // With descending true, the inner comparator runs non-ascending, so the larger getUid()
        // value sorts first.
        return this.timeStampComparator.compareTimes(lhs.getUid(),
                rhs.getUid());
    }
}
