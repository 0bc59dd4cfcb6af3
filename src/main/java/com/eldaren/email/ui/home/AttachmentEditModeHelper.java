/*
 * Edit mode helper for the attachment list that reports selection progress against the adapter's
 * current item count.
 */
package com.eldaren.email.ui.home;

import com.eldaren.email.ui.list.adapter.BaseEditModeHelper;

public class AttachmentEditModeHelper extends BaseEditModeHelper {
  private AttachmentFlowAdapter adapter;

  public AttachmentEditModeHelper(AttachmentFlowAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public String getSelectionLabel() {
    // Produces a label such as "3/10".
    return getSelectedCount() + "/" + adapter.getItemCount();
  }

  @Override
  public boolean isAllSelected() {
    return getSelectedCount() == adapter.getItemCount();
  }
}
