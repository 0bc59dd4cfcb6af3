/*
 * Keeps a map from message id to MessageExpansionState that can be captured from a
 * ConversationAdapter's items, edited one message at a time, and carried through a Parcel. Lookups
 * and updates key on IMessage.getMessageId, so two message objects with the same id share one
 * entry. The Parcel constructor and writeToParcel must stay in step: first a count, then one id
 * and one serialized state per entry.
 */
package com.eldaren.email.ui.reader.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.ui.reader.item.IConversationItem;
import com.eldaren.email.ui.reader.item.MessageItem;
import com.eldaren.email.ui.reader.item.MessageSnippetItem;
import com.eldaren.email.ui.reader.item.SuperCollapsedBlockItem;
import com.eldaren.email.ui.reader.multiple.ConversationAdapter;

import java.util.HashMap;
import java.util.Set;

public class ConversationViewState implements Parcelable{
    /**
     * Keyed by message id; a missing key means no state is known, which getExpansionState reports
     * as null.
     */
    private HashMap<Long, MessageExpansionState> expansionStates;

    /**
     * Snapshots what the adapter currently shows: snippet items count as COLLAPSED, full message
     * items as HEADER_EXPANDED or EXPANDED depending on their header, and every message inside a
     * super-collapsed block as SUPER_COLLAPSED. Items of any other type add nothing, and if one id
     * appears twice the later item wins.
     */
    public ConversationViewState(ConversationAdapter adapter) {
        expansionStates = new HashMap<>();
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            IConversationItem item = adapter.getItem(i);
            if (item instanceof MessageSnippetItem) {
                expansionStates.put(((MessageSnippetItem)item).getMessage().getMessageId(), MessageExpansionState.COLLAPSED);
            } else if (item instanceof MessageItem) {
                final MessageItem messageItem = (MessageItem) item;
                boolean headerExpanded = messageItem.isHeaderExpanded();
                expansionStates.put(messageItem.getMessage().getMessageId(),
                    headerExpanded ? MessageExpansionState.HEADER_EXPANDED : MessageExpansionState.EXPANDED);
            } else if (item instanceof SuperCollapsedBlockItem) {
                for (IMessage collapsedMessage: ((SuperCollapsedBlockItem) item).getMessages()) {
                    expansionStates.put(collapsedMessage.getMessageId(), MessageExpansionState.SUPER_COLLAPSED);
                }
            }
        }
    }

    public ConversationViewState() {
        expansionStates = new HashMap<>();
    }

    /**
     * Reads exactly what writeToParcel wrote, in the same order; the count read first also
     * presizes the map.
     */
    protected ConversationViewState(Parcel in) {
        int size = in.readInt();
        expansionStates = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            long messageId = in.readLong();
            MessageExpansionState state = (MessageExpansionState) in.readSerializable();
            expansionStates.put(messageId, state);
        }
    }

    @Nullable
    public MessageExpansionState getExpansionState(@NonNull IMessage message) {
        return expansionStates.containsKey(message.getMessageId()) ? expansionStates.get(message.getMessageId()) : null;
    }

    public void setExpansionState(@NonNull IMessage message, @NonNull MessageExpansionState expansionState) {
        expansionStates.put(message.getMessageId(), expansionState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each id is written right before its state, so the HashMap's arbitrary key order does no
        // harm as long as the reader takes the values in pairs.
        dest.writeInt(expansionStates.size());
        Set<Long> keys = expansionStates.keySet();
        for (Long key: keys) {
            dest.writeLong(key);
            dest.writeSerializable(expansionStates.get(key));
        }
    }

    public static final Creator<ConversationViewState> CREATOR = new Creator<ConversationViewState>() {
        @Override
        public ConversationViewState createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public ConversationViewState[] newArray(int size) {
            return newStateArray(size);
        }

        private ConversationViewState readFromParcel(Parcel parcel) {
            return new ConversationViewState(parcel);
        }

        private ConversationViewState[] newStateArray(int size) {
            return new ConversationViewState[size];
        }
    };
}
