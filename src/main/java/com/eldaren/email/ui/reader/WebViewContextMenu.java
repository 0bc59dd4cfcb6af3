/*
 * Replaces the WebView's long-press menu for images with an action-list dialog.
 * onCreateContextMenu reads the hit-test result, and for image hits whose URL is not a cid link,
 * showContextDialog offers Open for content and file URIs or Copy link for other URLs, with Save
 * in both cases. The confirmed choice is sent to openImage, saveImage or copyLink. The dialog
 * field records whether a dialog is open, and each dialog callback clears it. The callback must be
 * set before Open is chosen, or before Save is chosen on a local URI.
 */
package com.eldaren.email.ui.reader;

import com.eldaren.email.ui.dialog.DialogBase;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.protocol.mime.MimeUtility;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.ActionListDialog;
import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.email.AttachmentUtilities;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.utils.protocol.AttachmentInfoUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class WebViewContextMenu implements View.OnCreateContextMenuListener {
   /**
    * These are stored as the dialog's values and compared with equals against the selected
    * Integer.
    */
   final Integer openItemId = 1;
   final Integer saveItemId = 2;
   final Integer copyItemId = 3;
   WebViewContextMenu$WebViewContextMenuCallback callback;
   ActionListDialog dialog;
   Context context;
   private Fragment fragment;

   /**
    * Matches "type/subtype;base64,payload" without regard to case; group 2 is the MIME type and
    * group 3 is the payload. It is applied to URLs that have already lost their "data:" prefix.
    */
   static final Pattern DATA_URI_PATTERN = Pattern.compile("((\\w+/\\w+);base64,)(.*)", Pattern.CASE_INSENSITIVE);

   public WebViewContextMenu(Context context, Fragment fragment) {
      this.context = context;
      this.fragment = fragment;
   }

   /**
    * Nothing is added to contextMenu; the dialog takes its place. The cast means this listener may
    * only be registered on WebViews.
    */
   public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
      WebView webView = (WebView) view;
      WebView.HitTestResult result = webView.getHitTestResult();
      if (result != null) {
         // Only image hits and image-anchor hits are handled; every other hit type produces
         // nothing.
         switch (result.getType()) {
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
            {
               String imagePath = result.getExtra();
               if (!TextUtils.isEmpty(imagePath)) {
                  // We don't support CID related URL
                  if (!imagePath.startsWith("cid:") && !imagePath.startsWith("CID:")) {
                     showContextDialog(imagePath);
                  }
               }
               break;
            }
         }
      }
   }

   public void setCallback(WebViewContextMenu$WebViewContextMenuCallback callback) {
      this.callback = callback;
   }

   private void showContextDialog(final String url) {
      UmengStatistics.trackEvent(context, "reader_ops", "open_menu");
      // A long-press while a dialog is open dismisses that dialog rather than stacking a second
      // one. Otherwise a fresh dialog is built, because the labels depend on the URL.
      if (dialog == null) {
         ArrayList<CharSequence> labels = new ArrayList<CharSequence>(3);
         ArrayList<Integer> values = new ArrayList<Integer>(3);
         if (isLocalUri(url)) {
            labels.add(context.getResources().getString(R.string.context_menu_open));
            values.add(openItemId);
         } else {
            labels.add(context.getResources().getString(R.string.context_menu_copy));
            values.add(copyItemId);
         }

         labels.add(context.getResources().getString(R.string.context_menu_save));
         values.add(saveItemId);

         dialog = ActionListDialog.newInstance(context, fragment, new DialogBase.DialogCallback() {
            @Override
            public void onConfirm() {
               // The choice is read from ActionListDialog statically; a null value means nothing
               // was picked, and only the dialog field is cleared.
               Integer value = ActionListDialog.getSelectedValue();
               if (value != null) {
                  if (openItemId.equals(value)) {
                     openImage(url);
                  } else if (saveItemId.equals(value)) {
                     saveImage(url);
                  } else if (copyItemId.equals(value)) {
                     copyLink(url);
                  }
               }
               // Clearing the field lets the next long-press build a new dialog instead of
               // dismissing this one.
               dialog = null;
            }

            @Override
            public void onCancel() {
               dialog = null;
            }

            @Override
            public void onDismiss() {
               dialog = null;
            }
         }, labels, values);
         dialog.showDialog();
      } else {
         dialog.dismissDialog();
         dialog = null;
      }
   }

   final boolean isLocalUri(String uriString) {
      if (TextUtils.isEmpty(uriString)) {
         return false;
      }
      uriString = uriString.toLowerCase();
      return uriString.startsWith("content://") || uriString.startsWith("file://");
   }

   final void copyLink(String url) {
      UmengStatistics.trackEvent(context, "reader_ops", "copy_link");
      ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService
              (Context.CLIPBOARD_SERVICE);
      clipboardManager.setPrimaryClip(ClipData.newPlainText(null, url));
      ToastManager.showIconToastResource(R.drawable.ic_alert_success, R.string.message_copied);
   }

   final void saveImage(String url) {
      UmengStatistics.trackEvent(context, "reader_ops", "save_image");
      // The prefix match is case-sensitive. "data:image/png;base64,xyz" becomes
      // "image/png;base64,xyz", which is the form DATA_URI_PATTERN and the task expect.
      if(url.startsWith("data:")) {
         url = url.substring(5);
      }
      new WebViewContextMenu$SaveImageTask(this, url).execute();
   }

   final void openImage(String imagePath) {
      UmengStatistics.trackEvent(context, "reader_ops", "open_image");
      // callback must be non-null here. A URL with no matching attachment gives the
      // download-failed toast.
      IAttachment attachment = callback.getAttachment(imagePath);
      if(attachment == null) {
         ToastManager.showIconToastResource(R.drawable.ic_alert_error, R.string.download_link_failed);
      } else {
         // fix mimetype of attachments that have missed mimetype
         String mimeType = AttachmentInfoUtils.resolveMimeType(attachment.getMimeType(), attachment.getFileName());
         if(!MimeUtility.mimeTypeMatches(mimeType, AttachmentInfoUtils.ACCEPTED_IMAGE_TYPES)) {
            attachment.setMimeType("image/*");
         }

         try{
            // A null intent, an intent no app can handle, and a missing entity each show their own
            // error toast; the activity is started only in the remaining case.
            Intent imgIntent = AttachmentUtilities.getAttachmentIntent(context, attachment, Intent.ACTION_VIEW);
            if(imgIntent == null) {
               ToastManager.showIconToastResource(R.drawable.ic_alert_error, R.string.open_file_failed);
            } else if(!UiUtilities.canHandleIntent(imgIntent)) {
               ToastManager.showIconToastWithLines(R.drawable.ic_alert_error, context.getString(R.string
                       .no_application_be_found_for_image), 3);
            } else {
               context.startActivity(imgIntent);
            }
         } catch (EntityNotFoundException e) {
            ToastManager.showIconToastResource(R.drawable.ic_alert_error, R.string.download_link_failed);
         }
      }
   }
}
