/*
 * Decides the expand state of every message in a conversation by walking from the last message to
 * the first, so each decision can look at the message just after it. A state from the previous
 * snapshot is reused when shouldKeepExpanded allows it; otherwise computeState derives one from
 * the message's position, whether it is the open message, and its neighbour's state. Runs of
 * collapsed messages are merged into SUPER_COLLAPSED groups.
 */
package com.eldaren.email.ui.reader.widget;

import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.ui.reader.ListHost;
import com.eldaren.email.contact.MeetingTextFormatter;

import java.util.List;

public class ExpandStateCalculator {
    /**
     * Supplies the current list type, which is used only for the star-list meeting rule.
     */
    private ListHost owner;

    public ExpandStateCalculator(ListHost owner) {
        this.owner = owner;
    }

    public ConversationExpandState calculateStates(List<MessageItem> threads, MessageItem openThread, ConversationExpandState prevState) {
        ConversationExpandState conversationExpandState = new ConversationExpandState();
        int numBlocks = threads.size();
        if(numBlocks == 0) {
            return conversationExpandState;
        }

        // indexOf returns -1 when openThread is not in the list, and then no message counts as the
        // target.
        int openBlockIndex = threads.indexOf(openThread);
        // Starts true and becomes false once a kept COLLAPSED state or a group-starting
        // SUPER_COLLAPSED state is reached. Nothing sets it back to true.
        boolean prevBlockExpanded = true;
        ExpandState prevBlockState = ExpandState.NONE;

        for(int i = numBlocks - 1; i >= 0; i--) {
            MessageItem t = threads.get(i);
            boolean isTargetThread = openBlockIndex == i;
            boolean isFirstThread = (i == 0);
            boolean isLastThread = (i == threads.size() - 1);

            ExpandState state = null;
            if(prevState != null && prevState.getState(t) != null) {
                state = prevState.getState(t);
            }
            if(state  == null || (!shouldKeepExpanded(isFirstThread, isLastThread, isTargetThread, prevBlockExpanded, state, prevBlockState))) {
                state = computeState(t, isFirstThread, isLastThread, isTargetThread, prevBlockExpanded, prevBlockState);
            } else {
                if (state == ExpandState.COLLAPSED) {
                    prevBlockExpanded = false;
                }
            }

            // The first SUPER_COLLAPSED state found while prevBlockExpanded is true also pulls the
            // already-decided, non-expanded messages after it into the group. Example with five
            // messages, the last one open: 4 is EXPANDED, 3 is COLLAPSED, and 2 becomes
            // SUPER_COLLAPSED and turns 3 into SUPER_COLLAPSED. Then 1 is SUPER_COLLAPSED and 0 is
            // COLLAPSED because it is the first message.
            if (state.isSuperCollapsed() && prevBlockExpanded) {
                prevBlockExpanded = false;
                for (int j = i + 1; j < numBlocks; j++) {
                    ExpandState superCollapsedBlockState = conversationExpandState.getState(threads.get(j));
                    if (superCollapsedBlockState != null && !superCollapsedBlockState.isExpanded()) {
                        conversationExpandState.setState(threads.get(j), ExpandState.SUPER_COLLAPSED);
                    }
                }
            }

            conversationExpandState.setState(t, state);
            // On the next pass this holds the state of the message that follows in list order.
            prevBlockState = state;
        }


        return conversationExpandState;
    }

    /**
     * The open message always gets a recomputed state. A kept COLLAPSED is dropped for the last
     * message, so the last message never stays collapsed, and a kept SUPER_COLLAPSED survives only
     * while no group has started yet.
     */
    boolean shouldKeepExpanded(boolean isFirstThread, boolean isLastThread, boolean isTargetThread,
                               boolean prevBlockExpanded, ExpandState state, ExpandState prevBlockState) {
        if (!isTargetThread) {
            switch (state) {
                case SUPER_COLLAPSED:
                    return prevBlockExpanded;
                case COLLAPSED:
                    return !isLastThread;
                case HEADER_EXPANDED:
                case EXPANDED:
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    private ExpandState computeState(MessageItem t, boolean isFirstThread, boolean isLastThread,
                                     boolean isTargetThread, boolean prevBlockExpanded, ExpandState prevBlockState) {
        // The default-expanded test runs first, so the open or last message is never
        // super-collapsed.
        if (isExpandedByDefault(t, isLastThread, isTargetThread)) {
            return ExpandState.EXPANDED;
        }

        if (isSuperCollapsed(isFirstThread, prevBlockExpanded, prevBlockState)) {
            return ExpandState.SUPER_COLLAPSED;
        }

        return ExpandState.COLLAPSED;
    }

    private boolean isExpandedByDefault(MessageItem t, boolean isLastThread, boolean isTargetThread) {
        // In the star list, meeting requests are also expanded by default.
        return isTargetThread || isLastThread || (owner.getItemList() == ListType.STAR_LIST && MeetingTextFormatter.isMeetingRequest((MessageDetails) t));
    }

    private boolean isSuperCollapsed(boolean isFirstThread, boolean prevBlockExpanded, ExpandState prevBlockState) {
        // The first message is never super-collapsed. A group starts right after a COLLAPSED
        // message while no group exists yet, and then continues through each consecutive
        // SUPER_COLLAPSED neighbour.
        return !isFirstThread && ((prevBlockExpanded && prevBlockState == ExpandState.COLLAPSED) || (!prevBlockExpanded && prevBlockState == ExpandState.SUPER_COLLAPSED));
    }
}
