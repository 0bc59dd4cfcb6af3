/*
 * Predicate deciding whether filterAttachments keeps a given attachment.
 */
package com.eldaren.email.ui.grid.adapter;

import com.eldaren.email.api.model.IAttachment;

public interface AttachmentGridViewAdapter$IFilter {
  boolean accept(IAttachment attachment);
}
