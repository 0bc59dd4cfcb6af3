/*
 * Presents a single message, parsed by parseEml() from the content at a URI, as a one-item store.
 * load() reads and parses the content in a background task, then posts initItems() to the UI
 * thread. It reports onSuccess, or onFailure with an empty list when parsing yields nothing. The
 * mailbox looked up from the given id is passed to the parser, and the parcelable holder keeps the
 * URI and that id so a new store can be built later.
 */
package com.eldaren.email.ui.datastore;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.ui.list.info.SortType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class EmlDataStore extends DataStore{
   private final Uri uri;
   /**
    * Mailbox passed to the parser; null when no mailbox with the given id is found.
    */
   private final Message2 message;

   private EmlDataStore(Uri uri, long messageId) {
      this.uri = uri;

      Message2 message;
      try {
         message = MailStore.getInstance().getMailboxById(messageId);
      } catch (EntityException e) {
         // A failed lookup does not stop the store: it still loads, and null is passed to
         // parseEml().
         message = null;
      }
      this.message = message;
   }

   /**
    * Nothing to detach, because no listeners are registered on the parsed item.
    */
   @Override
   protected void onRelease() {
   }

   @Override
   public DataStoreSnapshot createFactory() {
      // -1 is written when there is no mailbox, and the constructor looks it up again as-is when
      // the holder rebuilds the store.
      return new EmlDataStoreHolder(uri, message == null ? -1 : message.getId2());
   }

   @Override
   public void load(final Callback callback) {
      checkUiThread();

      // An already loaded store answers at once; otherwise each call starts a new background
      // parse.
      if(isInitialized()){
         if (callback != null){
            callback.onSuccess();
         }
      } else {
         new BackgroundTask<Void, Void, MessageDetails>(){

            @Override
            protected MessageDetails doInBackground(Void... params) {
               return loadMessage();
            }

            @Override
            protected void onPostExecute(final MessageDetails message) {
               // initItems() is posted to the UI thread because the store's state is only changed
               // there.
               AndroidPlatform.getInstance().post(new Runnable() {
                  @Override
                  public void run() {
                     // A failed parse still initializes the store with an empty list, so accessors
                     // do not throw after the failure callback.
                     if (message == null) {
                        initItems(new ArrayList<MessageDetails>(), SortType.DATE, false);
                        if (callback != null) {
                           callback.onFailure();
                        }
                     } else {
                        initItems(Collections.singletonList(message), SortType.DATE, false);
                        if (callback != null) {
                           callback.onSuccess();
                        }
                     }
                  }
               });
            }
         }.execute();
      }
   }

   private MessageDetails loadMessage(){
      InputStream in = null;
      final Context context = AppRuntime.getContext();
      MessageItem msg = null;
      try {
         in = context.getContentResolver().openInputStream(uri);
         // A null stream from the resolver is turned into an exception so that it is logged like
         // any other failure.
         if (in == null) {
            throw new IOException();
         }
         msg = ModelFactory.getInstance()
                           .parseEml(in, message);
      } catch (Exception e) {
         // Any failure to open or parse is logged and yields null, which load() reports as
         // onFailure().
         Logger2.logException(Logger2.LogCategory.ATTACHMENT, e, "Fail to parse eml message %s", e.getLocalizedMessage());
      }

      return msg;
   }

   public static class EmlDataStoreHolder implements DataStoreSnapshot {

      private final Uri uri;
      private final long messageId;

      public EmlDataStoreHolder(Uri uri, long messageId) {
         this.uri = uri;
         this.messageId = messageId;
      }

      private EmlDataStoreHolder(Parcel p) {
         // Reads in the same order writeToParcel() writes: the URI first, then the id.
         uri = p.readParcelable(getClass().getClassLoader());
         messageId = p.readLong();
      }

      public static final Creator<EmlDataStoreHolder> CREATOR = new Creator<EmlDataStoreHolder>() {
         @Override
         public EmlDataStoreHolder createFromParcel(Parcel source) {
            return new EmlDataStoreHolder(source);
         }

         @Override
         public EmlDataStoreHolder[] newArray(int size) {
            return new EmlDataStoreHolder[size];
         }
      };

      @Override
      public DataStore createStore() {
         // No instance is cached here, unlike the contact store: each call builds a new store that
         // must load again.
         return new EmlDataStore(uri, messageId);
      }

      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         dest.writeParcelable(uri, 0);
         dest.writeLong(messageId);
      }
   }
}
