/*
 * Flattens a list of sections into the single position space a RecyclerView expects, where each
 * section has an optional header row, its item rows and an optional footer row. Subclasses supply
 * the section and item counts and create and bind the views. locateSection maps a flat position to
 * a section and an offset in it, and getFlatPosition maps back; both walk the sections in order on
 * every call. Header and footer rows get view types offset by their section number, so
 * onCreateViewHolder can recover the section. Subclass item types must stay below the header range
 * or they would be taken for headers. The notifySection* methods turn section coordinates into
 * flat positions before calling the standard notify methods.
 */
package com.eldaren.email.ui.task;

import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class SectionAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // View types from 2147418112 up mark section headers, from 2147422207 up section footers.
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer range lies above the header base, so it is tested first; testing headers
        // first would also catch every footer. Example: section 3's footer has type 2147422210,
        // which passes here, and createFooterView receives 3.
        if (viewType >= 2147422207) {
            View footerView = createFooterView(parent, viewType - 2147422207);
            return new SectionViewHolder(footerView);
        } else if (viewType >= 2147418112) {
            View headerView = createHeaderView(parent, viewType - 2147418112);
            return new SectionViewHolder(headerView);
        } else {
            return createItemView(parent, viewType);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Pair<Integer, Integer> sectionPosition = locateSection(position);
        int section = sectionPosition.first;
        int positionInSction = sectionPosition.second;
        boolean hasHeader = hasHeader(section);
        // Within a section, offset 0 is the header when there is one, and the footer sits right
        // after the items. Example: with a header and 3 items, offset 0 is the header, 1 to 3 are
        // items and 4 is the footer.
        if (positionInSction == 0 && hasHeader) {
            bindHeaderView(holder.itemView, section);
        } else if (hasFooter(section) && positionInSction == (hasHeader ? 1 : 0) + getItemCountInSection(section)) {
            bindFooterView(holder.itemView, section);
        } else {
            // Any row that is neither header nor footer got its holder from createItemView, so the
            // cast matches the subclass type.
            VH sectionItemViewHolder = (VH) holder;
            bindItemView(sectionItemViewHolder, section, (positionInSction - (hasHeader ? 1 : 0)));
        }
    }

    @Override
    public final int getItemCount() {
        int total = 0;
        // The total is summed again on every call from what the subclass reports, so nothing is
        // cached.
        for (int section = 0; section < getSectionCount(); section++) {
            int extraCount = (hasHeader(section) ? 1 : 0) + (hasFooter(section) ? 1 : 0);
            total += getItemCountInSection(section) + extraCount;
        }
        return total;
    }

    @Override
    public final int getItemViewType(int position) {
        Pair<Integer, Integer> sectionPosition = locateSection(position);
        int section = sectionPosition.first;
        int positionInSction = sectionPosition.second;

        boolean hasHeader = hasHeader(section);
        if (positionInSction == 0 && hasHeader) {
            // The section number is added to the base so onCreateViewHolder can pass it back to
            // createHeaderView.
            return 2147418112 + section;
        } else if (hasFooter(section) && positionInSction == (hasHeader ? 1 : 0) + getItemCountInSection(section)) {
            return 2147422207 + section;
        } else {
            return getSectionItemViewType(section, (positionInSction - (hasHeader ? 1 : 0)));
        }
    }

    /**
     * Subtracts each section's full row count until the remainder fits inside one section.
     * Example: a section with a header and 2 items (3 rows), then one with 2 items and a footer (3
     * rows): flat position 4 is left as 1 after the first section, so the result is section 1,
     * offset 1. A position past the end throws, and the message reports the leftover count, not
     * the original position.
     */
    private Pair<Integer, Integer> locateSection(int flatPosition) {
        int totalCount = flatPosition;
        for (int section = 0; section < getSectionCount(); section++) {
            int itemCount = getItemCountInSection(section);
            int count = itemCount + (hasFooter(section) ? 1 : 0) + (hasHeader(section) ? 1 : 0);
            if (totalCount < count) {
                return Pair.create(section, totalCount);
            }
            totalCount -= count;
        }
        throw new IllegalArgumentException("Can not find the section number of " + totalCount);
    }

    /**
     * Adds up the rows of all earlier sections, then the offset plus one slot for this section's
     * header. Example: with the sections above, item 0 of section 1 is 3 + 0 + 0 = 3.
     */
    private int getFlatPosition(int section, int positionInSction) {
        int flatPosition = 0;
        for (int i = 0; i < section; i++) {
            int itemCount = getItemCountInSection(i);
            int count = itemCount + (hasFooter(i) ? 1 : 0) + (hasHeader(i) ? 1 : 0);
            flatPosition += count;
        }
        flatPosition += positionInSction + (hasHeader(section) ? 1 : 0);
        return flatPosition;
    }

    public abstract int getSectionCount();

    public abstract int getItemCountInSection(int section);

    /**
     * By default every item row shares view type 0.
     */
    public int getSectionItemViewType(int section, int positionInSection) {
        return 0;
    }

    public boolean hasHeader(int section) {
        return false;
    }

    public boolean hasFooter(int section) {
        return false;
    }

    /**
     * Subclasses that report headers through hasHeader need to override this to supply the view.
     */
    public View createHeaderView(ViewGroup parent, int viewType) {
        return null;
    }

    public void bindHeaderView(View headerView, int section) {
    }

    /**
     * Subclasses that report footers through hasFooter need to override this to supply the view.
     */
    public View createFooterView(ViewGroup parent, int viewType) {
        return null;
    }

    public void bindFooterView(View footerView, int section) {
    }

    public abstract VH createItemView(ViewGroup parent, int viewType);

    public abstract void bindItemView(VH holder, int section, int positionInSction);

    /**
     * Positions are computed from the counts the subclass reports at call time.
     */
    public void notifySectionItemInserted(int section, int positionInSction) {
        notifyItemInserted(getFlatPosition(section, positionInSction));
    }

    public void notifySectionItemRemoved(int section, int positionInSction) {
        notifyItemRemoved(getFlatPosition(section, positionInSction));
    }

    public void notifySectionItemChanged(int section, int positionInSction) {
        notifyItemChanged(getFlatPosition(section, positionInSction));
    }

    public void notifySectionItemMoved(int fromSection, int fromPosition, int toSection, int toPosition) {
        // Moving an item onto itself sends no notification.
        if (fromSection == toSection && fromPosition == toPosition) {
            return;
        }
        int from = getFlatPosition(fromSection, fromPosition);
        int to = getFlatPosition(toSection, toPosition);
        // Both are counted after the move. A move out of a later section lowers the source by one;
        // a move to a later index in the same section, given as the index before the removal,
        // lowers the target by one. A move into a later section already lands on its target.
        if (fromSection > toSection) {
            from--;
        } else if (fromSection == toSection && fromPosition < toPosition) {
            to--;
        }
        notifyItemMoved(from, to);
    }

    /**
     * A plain holder shared by header and footer rows, which are bound through their view instead
     * of a subclass holder.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public SectionViewHolder(View itemView) {
            super(itemView);
        }
    }
}
