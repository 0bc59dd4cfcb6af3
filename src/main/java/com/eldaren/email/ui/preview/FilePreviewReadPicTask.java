/*
 * Decodes one page off the UI thread through FilePreviewImageManager.decodeBitmap and reports back
 * on the UI thread to the delegate. A bitmap means success, null means failure, and on
 * cancellation any decoded bitmap is recycled before onLoadCancelled. Nothing is reported once the
 * activity is no longer alive.
 */
package com.eldaren.email.ui.preview;

import android.graphics.Bitmap;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.utils.concurrent.JUIAsyncTask;

public class FilePreviewReadPicTask extends JUIAsyncTask<Void, Void, Bitmap>{

    private FilePreviewImageManager imageManager;
    private int position;
    private FilePreviewReadPicDelegate delegate;

    public FilePreviewReadPicTask(FilePreviewImageManager imageManager,
                                  int position, FilePreviewReadPicDelegate delegate){
        super(Job.Priority.UI);
        this.imageManager = imageManager;
        this.position = position;
        this.delegate = delegate;
    }

    protected void deliverBitmap(Bitmap bitmap){
        if(!this.isActivityAlive()){
            return;
        }

        // decodeBitmap returns null for an invalid file or a failed open, which becomes
        // onLoadFailed.
        if(null!= bitmap) {
            this.delegate.onLoadSucceeded(this.position, bitmap);
        }else{
            this.delegate.onLoadFailed(this.position);
        }
    }

    protected void deliverCancel(Bitmap bitmap){
        if(!this.isActivityAlive()){
            return;
        }

        // The delegate never receives this bitmap, so it is freed here.
        if(null!= bitmap){
            bitmap.recycle();
        }

        this.delegate.onLoadCancelled(this.position);
    }

    protected Bitmap loadBitmap(Void... params){
        return this.imageManager.decodeBitmap(this.position);
    }

    @Override
    protected Bitmap doInBackground(Void[] params){
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecuteUi(Bitmap bitmap){
        deliverBitmap(bitmap);
    }

    @Override
    protected void onCancelledUi(Bitmap bitmap){
        deliverCancel(bitmap);
    }

    public interface FilePreviewReadPicDelegate {
        void onLoadSucceeded(int index, Bitmap bitmap);
        void onLoadFailed(int index);
        void onLoadCancelled(int index);
    }

}
