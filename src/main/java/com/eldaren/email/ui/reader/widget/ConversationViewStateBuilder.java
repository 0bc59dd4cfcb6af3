package com.eldaren.email.ui.reader.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.ui.list.ListCategory;
import com.eldaren.email.ui.reader.ConversationContext;

import java.util.List;

/**
 * Decides which messages of a conversation start expanded, collapsed or folded into a
 * super-collapsed block, reusing earlier states where allowed.
 */
public class ConversationViewStateBuilder {
	private ConversationContext context;

	public ConversationViewStateBuilder(ConversationContext context) {
		this.context = context;
	}

	@NonNull
	public ConversationViewState buildStates(@NonNull List<IMessage> messages,
		@Nullable IMessage focused, @Nullable ConversationViewState previousState) {
		ConversationViewState newState = new ConversationViewState();
		int count = messages.size();

		if (count == 0) {
			return newState;
		}

		// When focused is not in the list, index is -1 and no message is treated as focused.
		int index = messages.indexOf(focused);

		boolean canExpandMore = true;
		MessageExpansionState nextState = MessageExpansionState.NONE;

		// Walks from the last message upward, so nextState is always the state of the message just
		// below. Four messages, nothing retained: 3 is last and EXPANDED, 2 becomes COLLAPSED, 1
		// follows a COLLAPSED one and turns SUPER_COLLAPSED, which also pulls 2 into the block. 0
		// is first and stays COLLAPSED.
		for (int i = count - 1; i >= 0; i--) {
			IMessage message = messages.get(i);
			boolean isFocused = index == i;
            boolean isFirst = (i == 0);
            boolean isLast = (i == messages.size() - 1);
			MessageExpansionState state = null;
			if (previousState != null && previousState.getExpansionState(message) != null) {
				state = previousState.getExpansionState(message);
			}

			// A retained COLLAPSED message stops the messages above it from starting a
			// super-collapsed block.
			if (state != null && isStateRetained(isFirst,isLast,isFocused,canExpandMore, state, nextState)) {
				if (state == MessageExpansionState.COLLAPSED) {
					canExpandMore = false;
				}
			} else {
                state = decideState(message, isFirst, isLast, isFocused, canExpandMore, nextState);
			}

			// The first super-collapsed message pulls every non-expanded message below it into the
			// same block. canExpandMore then stays false, so this runs at most once per build.
			if (state.isSuperCollapsed() && canExpandMore) {
				canExpandMore = false;
				for (int j = i + 1; j < count; j++) {
					MessageExpansionState nextMessageState = newState.getExpansionState(messages.get(j));
					if (nextMessageState != null && !nextMessageState.isExpanded()) {
						newState.setExpansionState(messages.get(j), MessageExpansionState.SUPER_COLLAPSED);
					}
				}
			}

            newState.setExpansionState(message, state);
            nextState = state;
		}

		return newState;
	}

	/**
	 * @param isFirst true if it's the top most, first message in the list.
	 * @param isLast true if it's the bottom most, last message in the list.
	 * @param isFocused true if the message is focused to be shown.
	 * @param canExpandMore true if we should try to expand the next message. It allows the state
	 *                      to be expanded or super collapsed.
	 * @param previousState state of the message, retained from previous state.
	 * @return true if the state can be retained
	 */
	@VisibleForTesting
	boolean isStateRetained(boolean isFirst, boolean isLast, boolean isFocused,
	                        boolean canExpandMore, @NonNull MessageExpansionState previousState, @NonNull MessageExpansionState nextState) {
		// A focused message never keeps its previous state.
		if (isFocused) {
			return false;
		}

		switch (previousState) {
			case EXPANDED:
			case HEADER_EXPANDED:
				return true;
			case SUPER_COLLAPSED:
				// Kept only while canExpandMore still holds, that is, before a block or a retained
				// COLLAPSED message was met below it. The last message is never kept super-collapsed.
				return canExpandMore && !isLast;
			case COLLAPSED:
				// The last message is never kept collapsed; it falls through to decideState, which
				// expands it.
				return !isLast;
			default:
				// NONE is always recomputed.
				return false;
		}
	}

	private MessageExpansionState decideState(IMessage message, boolean isFirst, boolean isLast, boolean isFocused, boolean canExpandMore, MessageExpansionState lastRetainedState) {

		return shouldExpand(message, isLast, isFocused) ? MessageExpansionState.EXPANDED :
			shouldSuperCollapse(isFirst, canExpandMore, lastRetainedState) ? MessageExpansionState.SUPER_COLLAPSED : MessageExpansionState.COLLAPSED;
	}

	private boolean shouldExpand(IMessage message, boolean isLast, boolean isFocused) {
		// Flagged messages open by default only in the starred list.
		return isFocused || isLast || (context.getCategory() == ListCategory.STAR_LIST && message.isFlagged());
	}

	private boolean shouldSuperCollapse(boolean isFirst, boolean canExpandMore, MessageExpansionState lastRetainedState) {
		// The first message is never super-collapsed, so a block never starts at the top.
		return !isFirst &&
			((canExpandMore && lastRetainedState == MessageExpansionState.COLLAPSED)
				|| (!canExpandMore && lastRetainedState == MessageExpansionState.SUPER_COLLAPSED));
	}
}
