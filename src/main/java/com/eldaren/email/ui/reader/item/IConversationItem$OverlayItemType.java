/*
 * Maps each kind of conversation row to its layout resource and inflates it. inflate passes false
 * for attachToRoot, so root supplies layout parameters and the caller adds the view itself.
 */
package com.eldaren.email.ui.reader.item;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public enum IConversationItem$OverlayItemType {
   CONVERSATION_HEADER(2130968652),
   CONVERSATION_FOOTER(2130968651),
   MESSAGE_SNIPPET(2130968749),
   SUPER_COLLAPSED_BLOCK(2130968654),
   BORDER(2130968650),
   MESSAGE(2130968751);

   private int layoutResId;

   private IConversationItem$OverlayItemType(int layoutResId) {
      this.layoutResId = layoutResId;
   }

   public View inflate(LayoutInflater inflater, ViewGroup root) {
      return inflater.inflate(this.layoutResId, root, false);
   }
}
