package com.eldaren.email.ui.reader.multiple;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.ui.reader.block.ReaderItem;
import com.eldaren.email.ui.reader.block.SuperCollapsedBlock;
import com.eldaren.email.ui.reader.widget.ConversationExpandState;
import com.eldaren.email.ui.reader.widget.ExpandState;
import com.eldaren.email.ui.reader.widget.SuperCollapsedBlockView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader's rows for a conversation: its super-collapsed runs, the expand states it saves and
 * the label of a block's row.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationAdapterTest {
    /** A stand-in for any model interface: an id for getId2, plain defaults elsewhere. */
    private static Object fake(final Class<?> type, final long id) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return (int) id;
                case "toString": return "fake" + id;
                case "getId2": return r == Long.class || r == long.class ? id : null;
            }
            if (r == boolean.class) return false;
            if (r == String.class || r == CharSequence.class) return "";
            if (r.isPrimitive()) return r == void.class ? null : (Object) (r == long.class ? 0L : r == float.class ? 0f : r == double.class ? 0d : 0);
            if (List.class.isAssignableFrom(r) || r == java.util.Collection.class) return new ArrayList<>();
            if (r.isInterface()) return fake(r, 0);
            return null;
        });
    }

    /** A conversation of count messages, restored with the one at index open expanded. */
    private static List<SuperCollapsedBlock> blocks(int count, int open) {
        ConversationAdapter adapter = adapter(messages(count), open);
        List<SuperCollapsedBlock> blocks = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof SuperCollapsedBlock) {
                blocks.add((SuperCollapsedBlock) adapter.getItem(i));
            }
        }
        return blocks;
    }

    private static List<MessageItem> messages(int count) {
        List<MessageItem> messages = new ArrayList<>();
        for (long id = 1; id <= count; id++) {
            messages.add((MessageItem) fake(MessageItem.class, id));
        }
        return messages;
    }

    private static ConversationAdapter adapter(List<MessageItem> messages, int open) {
        ConversationExpandState saved = new ConversationExpandState();
        saved.setState(messages.get(open), ExpandState.EXPANDED);
        Bundle bundle = new Bundle();
        bundle.putParcelable("conversation_view_state", saved);

        ConversationAdapter adapter = new ConversationAdapter(RuntimeEnvironment.getApplication(),
                () -> ListType.ALL_LIST, null, null, null);
        adapter.setConversation((MessageDetails) fake(MessageDetails.class, 100), messages, bundle);
        return adapter;
    }

    @Test
    public void twoSuperCollapsedRunsMakeTwoBlocks() {
        // Seven messages, the fifth open: they fold as [C, S, S, S, E, S, E].
        List<SuperCollapsedBlock> blocks = blocks(7, 4);
        assertEquals(2, blocks.size());
        assertEquals(3, blocks.get(0).getSize());
        assertEquals(1, blocks.get(1).getSize());
    }

    @Test
    public void runAfterAnExpandedMessageUnfoldsBelowIt() {
        // Eight messages, the fifth open: [C, C, C, C, E, S, S, E]; the run follows an expanded one.
        List<SuperCollapsedBlock> blocks = blocks(8, 4);
        assertEquals(1, blocks.size());
        assertEquals(ReaderItem.FoldState.EXPAND, blocks.get(0).getState());
    }

    @Test
    public void savedStateKeepsTheExpandedMessageExpanded() {
        // Seven messages, the fifth open: [C, S, S, S, E, S, E]; the saved state keeps the fifth open.
        List<MessageItem> messages = messages(7);
        Bundle bundle = new Bundle();
        adapter(messages, 4).saveState(bundle);
        ConversationExpandState saved = bundle.getParcelable("conversation_view_state");
        assertEquals(ExpandState.COLLAPSED, saved.getState(messages.get(0)));
        assertEquals(ExpandState.EXPANDED, saved.getState(messages.get(4)));
    }

    @Test
    public void blockRowCountsItsUnreadMessages() {
        // A block of two messages, the first one read.
        List<MessageItem> messages = messages(2);
        MessageItem unread = messages.get(0);
        messages.set(0, (MessageItem) Proxy.newProxyInstance(MessageItem.class.getClassLoader(), new Class<?>[]{MessageItem.class},
                (proxy, method, args) -> method.getName().equals("isRead") ? Boolean.TRUE : method.invoke(unread, args)));
        SuperCollapsedBlockView view = (SuperCollapsedBlockView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.conversation_super_collapsed_block, null);
        view.onItem(new SuperCollapsedBlock(messages, ReaderItem.FoldState.FOLD));
        assertEquals("Show all messagesMessage unread count: 1",
                ((TextView) view.findViewById(R.id.super_collapsed_text)).getText().toString());
    }
}
