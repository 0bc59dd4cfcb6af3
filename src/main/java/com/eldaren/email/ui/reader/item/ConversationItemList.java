/*
 * Keeps conversation rows in display order, alongside an index from message id to the row that
 * shows that message. A plain row is indexed under its own message, while a
 * SuperCollapsedBlockItem is indexed under every message it hides, so several ids can point at one
 * block. Most mutators update both structures; append changes only the list, and put and
 * removeByMessage change only the index, so callers must keep the two consistent. indexOfMessage
 * combines them to turn a message into a display position.
 */
package com.eldaren.email.ui.reader.item;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LongSparseArray;

import com.eldaren.email.api.model.IMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConversationItemList implements Iterable<IConversationItem> {
   private List<IConversationItem> items = new ArrayList<IConversationItem>();
   /**
    * Storing an id that is already present replaces the row it points to.
    */
   private LongSparseArray<IConversationItem> itemsByMessageId = new LongSparseArray<IConversationItem>();

   public void add(@NonNull IConversationItem item, @NonNull IMessage message) {
      itemsByMessageId.put(message.getMessageId(), item);
      items.add(item);
   }

   /**
    * position must lie between 0 and size(), or ArrayList throws.
    */
   public void insert(int position, @NonNull IConversationItem item, @NonNull IMessage message) {
      items.add(position, item);
      itemsByMessageId.put(message.getMessageId(), item);
   }

   /**
    * The items parameter shadows the field, so the i-th inserted item is paired with the i-th
    * message. With three items and two messages, the third item is added to the list but not
    * indexed; with more messages than items, the loop throws.
    */
   public void insertAll(int position, @NonNull List<IConversationItem> items, @NonNull List<IMessage> messages) {
      this.items.addAll(position, items);

      for(int i = 0; i < messages.size(); ++i) {
         itemsByMessageId.put(messages.get(i).getMessageId(), items.get(i));
      }
   }

   public void addBlock(@NonNull SuperCollapsedBlockItem block, @NonNull List<IMessage> messages) {
      items.add(block);
      for(IMessage m : messages) {
         itemsByMessageId.put(m.getMessageId(), block);
      }
   }

   public void insertBlock(int position, @NonNull SuperCollapsedBlockItem block, @NonNull List<IMessage> messages) {
      items.add(position, block);
      for(IMessage m : messages) {
         itemsByMessageId.put(m.getMessageId(), block);
      }
   }

   /**
    * For rows with no message behind them, which never enter the index.
    */
   public void append(@NonNull IConversationItem item) {
      items.add(item);
   }

   public void remove(@NonNull IConversationItem item, @NonNull IMessage message) {
      // Removes the first equal entry from the list, and only this message's id from the index.
      items.remove(item);
      itemsByMessageId.remove(message.getMessageId());
   }

   /**
    * Rows with a null message are skipped when unindexing, and a block is unindexed under every
    * message it holds.
    */
   public void removeAll(@NonNull List<IConversationItem> items) {
      this.items.removeAll(items);

      for(IConversationItem item : items) {
         if(item instanceof SuperCollapsedBlockItem) {
            SuperCollapsedBlockItem block = (SuperCollapsedBlockItem)item;
            List<IMessage> messages = block.getMessages();
            if(null != messages) {
               for(IMessage message : messages) {
                  itemsByMessageId.remove(message.getMessageId());
               }
            }
         } else {
            IMessage message = item.getMessage();
            if(null != message) {
               itemsByMessageId.remove(message.getMessageId());
            }
         }
      }
   }

   /**
    * An out-of-range position throws before the index is touched.
    */
   public void removeAt(int position) {
      IConversationItem removedItem = items.remove(position);
      if(removedItem instanceof SuperCollapsedBlockItem) {
         List<IMessage> blockMessages = ((SuperCollapsedBlockItem)removedItem).getMessages();
         if(null != blockMessages) {
            for(IMessage m : blockMessages) {
               itemsByMessageId.remove(m.getMessageId());
            }
         }
      } else if(null != removedItem) {
         IMessage message = removedItem.getMessage();
         if(null != message) {
            itemsByMessageId.remove(message.getMessageId());
         }
      }
   }

   /**
    * Requires the block's message list to be non-null.
    */
   public void removeBlock(SuperCollapsedBlockItem block) {
      items.remove(block);
      for(IMessage m: block.getMessages()) {
         itemsByMessageId.remove(m.getMessageId());
      }
   }

   /**
    * Only the new message's id is written; any id that pointed at the replaced row stays as it
    * was.
    */
   public void replace(int position, @NonNull IConversationItem item, @NonNull IMessage message) {
      items.set(position, item);
      itemsByMessageId.put(message.getMessageId(), item);
   }

   public IConversationItem get(int position) {
      return items.get(position);
   }

   @Nullable
   public IConversationItem getByMessage(@NonNull IMessage message) {
      // Returns null for an id that is not indexed, and returns the block for a message hidden
      // inside one.
      return itemsByMessageId.get(message.getMessageId());
   }

   public void put(@NonNull IMessage message, @NonNull IConversationItem item) {
      itemsByMessageId.put(message.getMessageId(), item);
   }

   public void removeByMessage(@NonNull IMessage message) {
      itemsByMessageId.remove(message.getMessageId());
   }

   @Override
   public Iterator<IConversationItem> iterator() {
      return items.iterator();
   }

   public int size() {
      return items.size();
   }

   public void clear() {
      items.clear();
      itemsByMessageId.clear();
   }

   public int indexOf(IConversationItem item) {
      return items.indexOf(item);
   }

   /**
    * For a message hidden in a block this returns the block's position. An unindexed id gives a
    * null row, which indexOf reports as -1 as long as the list holds no null.
    */
   public int indexOfMessage(@Nullable IMessage message) {
      if(null == message) {
         return -1;
      }

      IConversationItem item = itemsByMessageId.get(message.getMessageId());
      return items.indexOf(item);
   }
}
