package com.eldaren.email.ui.base;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * A list whose rows are data-bound layouts. The item type of a row is its layout id; each bound row
 * gets the row's item and the delegate that handles its events.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<BaseListAdapter.BindingHolder> {
    /**
     * BR ids of the row layout variables: the row's item (signature_item names it "signature") and
     * its delegate ("callback"), as the generated bindings number them.
     */
    private static final int ITEM_VARIABLE_ID = 5;
    private static final int DELEGATE_VARIABLE_ID = 3;

    /**
     * The layout id of the row at this position.
     */
    public abstract int getItemType(int position);

    /**
     * Called once for each row binding, right after its layout is inflated.
     */
    public abstract void onBindingInflated(ViewDataBinding dataBinding, int itemType);

    public abstract Object getItem(int position);

    public abstract Object getDelegate(int position);

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public BindingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), viewType, parent,
                false);
        onBindingInflated(binding, viewType);
        return new BindingHolder(binding);
    }

    @Override
    public void onBindViewHolder(BindingHolder holder, int position) {
        holder.binding.setVariable(ITEM_VARIABLE_ID, getItem(position));
        holder.binding.setVariable(DELEGATE_VARIABLE_ID, getDelegate(position));
        holder.binding.executePendingBindings();
    }

    /**
     * Holds the binding of one row.
     */
    public static class BindingHolder extends RecyclerView.ViewHolder {
        final ViewDataBinding binding;

        BindingHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
