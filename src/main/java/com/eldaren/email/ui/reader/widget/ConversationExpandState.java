/*
 * Keeps one expand state for each message, keyed by the message's getId2 value, so a conversation
 * view can be rebuilt with the same messages open or closed. An instance starts empty, or is
 * filled by snapshotting a ConversationAdapter's items. getState and setState read and write the
 * same map, and ExpandStateCalculator builds a fresh instance from a previous one. As a Parcelable
 * it writes an entry count followed by key/value pairs, and the Parcel constructor reads them back
 * in that order.
 */
package com.eldaren.email.ui.reader.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.reader.block.ReaderItem;
import com.eldaren.email.ui.reader.block.SuperCollapsedBlock;
import com.eldaren.email.ui.reader.multiple.ConversationAdapter;

import java.util.HashMap;

public class ConversationExpandState implements Parcelable {
    /**
     * Keyed by getId2. A later put for the same id replaces the earlier state, so only one state
     * per message survives.
     */
    private HashMap<Long, ExpandState> expandStates;

    /**
     * Snapshots the adapter: message snippets are recorded as COLLAPSED, full message blocks as
     * EXPANDED (HEADER_EXPANDED in details mode), and every message hidden inside a
     * SuperCollapsedBlock is recorded as SUPER_COLLAPSED. Other item types get no entry.
     */
    public ConversationExpandState(ConversationAdapter conversationAdapter) {
        expandStates = new HashMap<Long, ExpandState>();

        int count = conversationAdapter.getItemCount();
        for(int i = 0; i < count; i++) {
            ReaderItem readerItem = conversationAdapter.getItem(i);
            // The snippet test must come before the plain block-MessageItem branch, because a
            // snippet is also a block MessageItem and would otherwise be recorded as expanded.
            // Block items are keyed through getThread().getId2().
            if(readerItem instanceof com.eldaren.email.ui.reader.block.MessageItem && readerItem.getType() == ReaderItem.ItemType.MESSAGE_SNIPPET) {
                expandStates.put(((com.eldaren.email.ui.reader.block.MessageItem)readerItem).getThread().getId2(), ExpandState.COLLAPSED);
            } else if(readerItem instanceof com.eldaren.email.ui.reader.block.MessageItem) {
                boolean isDetailMode = ((com.eldaren.email.ui.reader.block.MessageItem)readerItem).isDetailsMode();
                expandStates.put(((com.eldaren.email.ui.reader.block.MessageItem)readerItem).getThread().getId2(), isDetailMode? ExpandState.HEADER_EXPANDED : ExpandState.EXPANDED);
            } else if(readerItem instanceof SuperCollapsedBlock) {
                SuperCollapsedBlock superCollapsedBlock = (SuperCollapsedBlock) readerItem;
                // Hidden messages are sync-model MessageItems and are keyed directly by their own
                // getId2, not through a thread.
                for(MessageItem messageItem : superCollapsedBlock.getMessages()) {
                    expandStates.put(messageItem.getId2(), ExpandState.SUPER_COLLAPSED);
                }
            }
        }
    }

    public ConversationExpandState() {
        expandStates = new HashMap<Long, ExpandState>();
    }

    public ExpandState getState(MessageItem messageItem) {
        // Returns null when the message has no entry. calculateStates treats that as having no
        // previous state and computes one.
        return expandStates.containsKey(messageItem.getId2()) ? expandStates.get(messageItem.getId2()) : null;
    }

    public void setState(MessageItem messageItem, ExpandState expandState) {
        expandStates.put(messageItem.getId2(), expandState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so the reader knows how many pairs follow. Each pair is a long key
        // and the enum written as a Serializable, so map iteration order does not matter.
        dest.writeInt(expandStates.size());
        for(Long key : expandStates.keySet()) {
            dest.writeLong(key);
            dest.writeSerializable(expandStates.get(key));
        }
    }

    protected ConversationExpandState(Parcel in) {
        final int size = in.readInt();
        // Must mirror writeToParcel exactly: the count, then a key and a value for each entry.
        expandStates = new HashMap<Long, ExpandState>(size);
        for (int i = 0; i < size; i++) {
            long key = in.readLong();
            ExpandState value = (ExpandState) in.readSerializable();
            expandStates.put(key, value);
        }

    }

    /**
     * The Parcelable framework uses this creator to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ConversationExpandState> CREATOR = new Parcelable.Creator<ConversationExpandState>() {
        public ConversationExpandState createFromParcel(Parcel source) {
            return new ConversationExpandState(source);
        }

        public ConversationExpandState[] newArray(int size) {
            return new ConversationExpandState[size];
        }
    };

}
