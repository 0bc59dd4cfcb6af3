/*
 * Backs a fragment pager in which each page is a ConversationMultiViewFragment for one entity from
 * an IReaderDataSource; an entity is either a single message or a conversation. getItem builds
 * each page and hands it the selected message when it matches. It also attaches an observer to the
 * entity, stores it by entity id, and detaches it in destroyItem or unregisterObservers.
 * setPrimaryItem tracks the visible fragment, collapses the previous one and expands the new one.
 * It also reports the position to PagerNavigateHelper, so nextPageIndex keeps going in the
 * direction the user has been paging. Callers set the selected entity and message, which are read
 * when pages are built or shown.
 */
package com.eldaren.email.ui.reader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LongSparseArray;
import android.view.ViewGroup;

import com.eldaren.email.api.model.EntityObserver;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.ui.reader.multiple.ConversationMultiViewFragment;
import com.eldaren.email.ui.reader.widget.FragmentStatePagerAdapter2;
import com.eldaren.email.ui.reader.widget.IConversationFragment;

public class ConversationFragmentAdapter extends FragmentStatePagerAdapter2 {
    private IReaderDataSource dataSource;
    private IBaseMailbox mailbox;
    /**
     * Package-private so the update observers can read it when their events arrive.
     */
    IMessage selectedMessage = null;
    private IEntityBase selectedEntity;
    private IConversationFragment currentFragment;
    private PagerNavigateHelper navigateHelper;
    /**
     * Stays true until a page other than the selected entity becomes primary; selectEntityById
     * sets it back to true.
     */
    private boolean firstLoad = true;
    /**
     * One observer per entity id; destroyItem uses this map to find what to detach.
     */
    private LongSparseArray<EntityObserver> observers = new LongSparseArray();

    public ConversationFragmentAdapter(@NonNull FragmentManager fm, @NonNull IReaderDataSource dataSource, @NonNull IBaseMailbox mailbox) {
        super(fm);
        this.dataSource = dataSource;
        this.mailbox = mailbox;
        this.navigateHelper = new PagerNavigateHelper(this);
    }

    @Override
    public int getCount() {
        return this.dataSource.getCount();
    }

    @Override
    @NonNull
    public Fragment getItem(int position) {
        IEntityBase entity = this.dataSource.getEntity(position);
        // The fragment receives the selected message only if it matches this entity; otherwise it
        // receives null.
        ConversationMultiViewFragment fragment = ConversationMultiViewFragment.newInstance(this.dataSource.getEntity(position), this.mailbox, this.resolveMessage(entity));
        EntityObserver observer;
        if(entity instanceof IMessage) {
            observer = new ConversationFragmentAdapter$MessageUpdateObserver(this, fragment);
        } else {
            observer = new ConversationFragmentAdapter$ConversationUpdateObserver(this, fragment);
        }

        entity.addObserver(observer);
        // A second page for the same id replaces this map entry.
        this.observers.put(entity.getId().longValue(), observer);
        return fragment;
    }

    @Override
    public long getItemId(int position, Fragment fragment) {
        // Without a fragment the id comes from the data source at that position. With one, it
        // comes from the fragment's own entity, so an existing page keeps its id even if the data
        // source has shifted.
        return fragment == null?this.dataSource.getEntity(position).getId().longValue():((IConversationFragment)fragment).getEntity().getId().longValue();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        IConversationFragment fragment = (IConversationFragment)object;
        IEntityBase entity = fragment.getEntity();
        // Only entities with a recorded observer are detached, and the map entry is then dropped.
        if(this.observers.indexOfKey(entity.getId().longValue()) >= 0) {
            entity.removeObserver(this.observers.get(entity.getId().longValue()));
            this.observers.remove(entity.getId().longValue());
        }

    }

    @Nullable
    public IEntityBase entityAt(int position) {
        // Out-of-range positions give null. For example, with a count of 3, positions 0 to 2
        // return entities, while 3 or -1 return null.
        return position >= 0 && position <= this.dataSource.getCount() - 1?this.dataSource.getEntity(position):null;
    }

    public IEntityBase currentEntity() {
        return this.entityAt(this.getCurrentPosition());
    }

    public void setSelectedMessage(IMessage message) {
        this.selectedMessage = message;
        // The pager re-queries getItemPosition for its pages. The new message is used when getItem
        // next builds a page and whenever an observer fires.
        this.notifyDataSetChanged();
    }

    public int nextPageIndex() {
        return this.navigateHelper.nextPosition();
    }

    private IMessage resolveMessage(IEntityBase entity) {
        IMessage message = null;
        // With no selected message or no entity, the result is null. A conversation matches when
        // the factory's id for the selected message equals the conversation's last date. A message
        // matches when it equals the selected message.
        if(this.selectedMessage != null && entity != null) {
            if(entity instanceof IConversation) {
                IConversation conversation = (IConversation)entity;
                ModelFactory factory = ModelFactory.getInstance();
                if(factory.getMessageId(this.selectedMessage) == conversation.getLastDate()) {
                    message = this.selectedMessage;
                }
            } else if(entity instanceof IMessage && this.selectedMessage.equals(entity)) {
                message = this.selectedMessage;
            }
        }

        return message;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages whose entity is no longer in the data source get -2, so the pager drops them.
        return this.indexOfId(((IConversationFragment)object).getEntity().getId().longValue());
    }

    /**
     * Linear scan that returns the first position whose entity has this id.
     */
    public int indexOfId(long id) {
        for(int i = 0; i < this.dataSource.getCount(); ++i) {
            if(this.dataSource.getEntity(i).getId().longValue() == id) {
                return i;
            }
        }

        // PagerAdapter.POSITION_NONE
        return -2;
    }

    public boolean isFirstLoad() {
        return this.firstLoad;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Repeated calls for the fragment already shown do nothing, because the comparison is by
        // reference.
        if(object != null && this.currentFragment != object) {
            IConversationFragment fragment = (IConversationFragment)object;
            IEntityBase entity = fragment.getEntity();
            if(entity != null) {
                if(this.currentFragment != null) {
                    this.currentFragment.setAllExpanded(false);
                }

                this.currentFragment = fragment;
                // Compared by reference: once any entity other than the selected one is shown,
                // firstLoad becomes false.
                if(this.selectedEntity != entity) {
                    this.firstLoad = false;
                }

                // The helper records the position before the new page expands, so nextPageIndex
                // reflects this page from now on.
                this.navigateHelper.onPageSelected(position);
                this.currentFragment.setAllExpanded(true);
            }

        }
    }

    public IConversationFragment getCurrentFragment() {
        return this.currentFragment;
    }

    public void setSelectedEntity(IEntityBase entity) {
        this.selectedEntity = entity;
    }

    public void selectEntityById(long id) {
        // Set to true even when no entity has this id; in that case selectedEntity is left
        // unchanged.
        this.firstLoad = true;

        for(int i = 0; i < this.dataSource.getCount(); ++i) {
            IEntityBase entity = this.dataSource.getEntity(i);
            if(entity.getId().longValue() == id) {
                this.setSelectedEntity(entity);
                break;
            }
        }

    }

    public IEntityBase getSelectedEntity() {
        return this.selectedEntity;
    }

    /**
     * Returns the id of the first matching entity, or -1 if none matches. For example, with
     * [message 7, conversation 9], looking up message 7 returns 7 at index 0 and the loop stops
     * there.
     */
    public long findConversationId(IMessage message) {
        ModelFactory modelFactory = ModelFactory.getInstance();
        long msgDate = modelFactory.getMessageId(message);
        long conversationId = -1L;

        for(int i = 0; i < this.dataSource.getCount(); ++i) {
            IEntityBase entity = this.dataSource.getEntity(i);
            if(entity instanceof IConversation) {
                IConversation conversation = (IConversation)entity;
                // Same matching rule as resolveMessage: a conversation matches when its last date
                // equals the factory's id for the message.
                if(conversation.getLastDate() == msgDate) {
                    conversationId = conversation.getId();
                }
            } else if(entity instanceof IMessage) {
                IMessage mailItem = (IMessage)entity;
                if(mailItem.getId().equals(message.getId())) {
                    conversationId = mailItem.getId();
                }
            }

            if(conversationId != -1L) {
                break;
            }
        }

        return conversationId;
    }

    public void reset() {
        // With no current fragment, the next setPrimaryItem treats whichever page it receives as
        // new and expands it.
        this.currentFragment = null;
        this.unregisterObservers();
    }

    private void unregisterObservers() {
        // Only entities still present in the data source are visited.
        for(int i = 0; i < this.dataSource.getCount(); ++i) {
            IEntityBase entity = this.dataSource.getEntity(i);
            EntityObserver observer = this.observers.get(entity.getId().longValue());
            if(observer != null) {
                entity.removeObserver(observer);
            }
        }

    }

    /**
     * Positions run from 0 to getCount() - 1; the adapter's count and pages are read from it.
     */
    public interface IReaderDataSource {
        int getCount();

        IEntityBase getEntity(int position);
    }
}
