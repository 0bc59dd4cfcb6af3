/*
 * Base adapter for an attachment grid. It holds the attachment list and tracks selection in an
 * AttachmentEditModeHelper keyed by attachment id; edit mode means something is selected.
 * Selection changes update the helper and the check state of the grid's child views, so
 * setGridView must run before the view-based methods. rows is recomputed from getCount and columns
 * when the list or the column count changes.
 */
package com.eldaren.email.ui.list.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.eldaren.email.model.Attachment;
import com.eldaren.email.widget.attachment.AttachmentGridView;
import com.eldaren.email.widget.attachment.AttachmentView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class GridViewAdapter extends BaseAdapter {

    protected AttachmentEditModeHelper editModeHelper;
    protected AttachmentGridView gridView;
    public List attachments;
    protected Context context;
    protected int mode;
    int rows;
    int columns;

    public GridViewAdapter() {
        this.attachments = new ArrayList();
        this.editModeHelper = new AttachmentEditModeHelper(this);
    }

    public List getAttachments() {
        return this.attachments;
    }

    public void setAttachments(List attachments) {
        // The caller's list is kept as is, and rows is refreshed before listeners are notified so
        // the grid rebuilds with the new count.
        this.attachments = attachments;
        this.editModeHelper.pruneSelection();
        this.updateRows();
        this.notifyDataSetChanged();
    }

    public List getSelectedAttachments(){
        List selectedList = new ArrayList();
        for(Attachment attachment : (List<Attachment>) attachments) {
            if (editModeHelper.isSelected(attachment.getId())) {
                selectedList.add(attachment);
            }
        }
        return selectedList;
    }

    public List getSelectedViews(){
        ArrayList selectedList = new ArrayList();
        // Only the grid's current children are scanned, which in an AdapterView are the views on
        // screen, so selected attachments that are off screen are not returned.
        for (int i = 0; i < this.gridView.getChildCount(); ++i){
            AttachmentView attachmentView = (AttachmentView)this.gridView.getChildAt(i);
            if(editModeHelper.isSelected(attachmentView.getAttachment().getId()))
                selectedList.add(attachmentView);
        }
        return selectedList;
    }

    public IEditModeHelper getEditModeHelper() {
        return this.editModeHelper;
    }

    public boolean isEditMode() {
        return this.editModeHelper.hasSelection();
    }

    public void setAllSelected(boolean selected) {
        // Deselecting unchecks the visible selected views and then clears the helper. Selecting
        // checks only the visible views that are not yet selected, then selects all in the helper.
        if(!selected) {
            Iterator i = this.getSelectedViews().iterator();

            while(i.hasNext()) {
                AttachmentView view = (AttachmentView)i.next();
                view.setChecked(false, true);
            }

            this.editModeHelper.selectAll(false);
        } else {
            for (int i=0; i < gridView.getChildCount(); ++i){
                AttachmentView attachmentView = (AttachmentView)gridView.getChildAt(i);
                if(!editModeHelper.isSelected(attachmentView.getAttachment().getId())) {
                    attachmentView.setChecked(true, true);
                }
            }
            this.editModeHelper.selectAll(true);
        }

    }

    protected boolean toggleSelection(Attachment attachment){
        boolean selected = false;
        // An attachment not in the list, by equals, is ignored; the result is true only when this
        // call selected it.
        if(attachments.contains(attachment)){
            if (editModeHelper.isSelected(attachment.getId())){
                editModeHelper.selectItem(attachment.getId(), false);
            } else{
                editModeHelper.selectItem(attachment.getId(), true);
                selected = true;
            }
        }
        return selected;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public void setGridView(AttachmentGridView attachmentGridView){
        this.gridView = attachmentGridView;
    }

    public int getColumns(){
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
        this.updateRows();
    }

    private void updateRows() {
        if(this.columns != 0) {
            // Ceiling division: 7 items in 3 columns gives 6/3+1 = 3 rows. An empty list gives
            // -1/3+1 = 1, since Java division truncates toward zero. Zero columns leave rows
            // unchanged.
            this.rows = (this.getCount() - 1) / this.columns + 1;
        }

    }
}
