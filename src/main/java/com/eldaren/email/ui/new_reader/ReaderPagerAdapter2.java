/*
 * Feeds the reader pager with one message page per position and tracks the current, previous and
 * next page fragments. Messages from the presenter are applied to a page at once if it exists, or
 * kept pending until setPrimaryItem reaches that position and updatePages applies them. A one-page
 * step forward or back is reported to the presenter, and the paging delegate asks the presenter
 * whether each direction is allowed.
 */
package com.eldaren.email.ui.new_reader;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ReaderViewPager;
import android.view.ViewGroup;

import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.reader.multiple.MultipleReaderFragment;
import com.eldaren.email.ui.reader.widget.MessageViewCallback;

class ReaderPagerAdapter2 extends ReaderPagerAdapter implements ReaderViewPager.PagingDelegate {
    /**
     * Starts at -1, so the first setPrimaryItem always refreshes the pages. That jump is not a
     * one-page step, so the presenter is not notified for it.
     */
    private int position;
    private MessageViewCallback currentPage;
    private MessageViewCallback previousPage;
    private MessageViewCallback nextPage;
    /**
     * Each pending value is set only while its page is missing, and it is cleared once applied.
     */
    private MessageDetails pendingPrevious;
    private MessageDetails pendingNext;
    private MessageDetails pendingCurrent;
    private ReaderContracts.ReaderView presenter;
    private Account3 folder;

    ReaderPagerAdapter2(FragmentManager fm, ReaderContracts.ReaderView presenter) {
        super(fm);
        this.presenter = presenter;
        this.position = -1;
        // The thread is read once here. Every page created later uses this value, even if the
        // presenter's thread changes.
        folder = presenter.getThread();
    }

    public void attachPager(ReaderViewPager viewPager) {
        viewPager.setAdapter(this);
        // start in the middle so the reader can page in both directions
        viewPager.setCurrentItem(100000, false);
        viewPager.setVirgin(true);
    }

    @Override
    public Fragment getItem(int position) {
        // The position is ignored. Each page is a reader fragment for the same mailbox, and its
        // message is supplied later through setMessage.
        return MultipleReaderFragment.newInstanceForMailbox(folder);
    }

    @Override
    public int getCount() {
        // With the start position of 100000, this count leaves 100000 pages behind and 99999
        // ahead.
        return 200000;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Repeated calls for the same position are ignored. A step of +1 calls showNext and a step
        // of -1 calls showLoading. Larger jumps only refresh the page references.
        if (this.position != position) {
            updatePages(position);
            if (this.position + 1 == position) {
                presenter.showNext();
            } else if (this.position - 1 == position) {
                presenter.showLoading();
            }
            this.position = position;
        }
    }

    private void updatePages(final int position) {
        // When getExistingFragment gives null for a position, that page is skipped and any pending
        // message for it stays queued.
        currentPage = (MessageViewCallback) getExistingFragment(position);
        if (currentPage != null) {
            if (pendingCurrent != null) {
                currentPage.setMessage(pendingCurrent);
                pendingCurrent = null;
            }
            // Only the current page is expanded. Both neighbours are collapsed.
            currentPage.setExpanded(true);
        }
        previousPage = (MessageViewCallback) getExistingFragment(position - 1);
        if (previousPage != null) {
            if (pendingPrevious != null) {
                previousPage.setMessage(pendingPrevious);
                pendingPrevious = null;
            }
            previousPage.setExpanded(false);
        }
        nextPage = (MessageViewCallback) getExistingFragment(position + 1);
        if (nextPage != null) {
            if (pendingNext != null) {
                nextPage.setMessage(pendingNext);
                pendingNext = null;
            }
            nextPage.setExpanded(false);
        }
    }

    void setCurrentItem(MessageDetails next) {
        if (currentPage != null) {
            currentPage.setMessage(next);
        } else {
            pendingCurrent = next;
        }
    }

    void setPreviousItem(MessageDetails previous) {
        if (previousPage != null) {
            previousPage.setMessage(previous);
        } else {
            pendingPrevious = previous;
        }
    }

    void setNextItem(MessageDetails next) {
        if (nextPage != null) {
            nextPage.setMessage(next);
        } else {
            pendingNext = next;
        }
    }

    /**
     * A page that exists but has not loaded counts as not ready.
     */
    boolean isCurrentReady() {
        return currentPage != null && currentPage.isLoaded();
    }

    @Override
    public boolean canPageBackward() {
        return presenter.isLoading();
    }

    @Override
    public boolean canPageForward() {
        return presenter.hasNext();
    }

    public MessageViewCallback getCurrentPage() {
        return currentPage;
    }
}
