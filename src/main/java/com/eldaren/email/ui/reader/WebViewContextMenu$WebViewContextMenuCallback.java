/*
 * Lets the menu look up the attachment behind an image URL; the menu handles a null result.
 */
package com.eldaren.email.ui.reader;

import com.eldaren.email.api.model.IAttachment;

public interface WebViewContextMenu$WebViewContextMenuCallback {
   IAttachment getAttachment(String url);
}
