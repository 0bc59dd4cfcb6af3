/*
 * Builds a tracking string from a context part and a pipe-separated tag trail, which
 * getTrackingString joins. addTag appends tags, skips repeats and folds two known pairs back.
 * getContextTag turns an Android Context into a suffix that UmengStatistics adds to event labels.
 */
package com.eldaren.email.ui;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import com.eldaren.email.ui.base.BaseActivity;

public class TrackingHelper {
    private String context = "";
    private String tags = "";

    @NonNull
    public String getTrackingString(){
        return context + tags;
    }

    String getContext() {
        return context;
    }

    void setContext(String context) {
        this.context = context;
    }

    String getTags() {
        return tags;
    }

    void setTags(String tags) {
        this.tags = tags;
    }

    public void addTag(String tag){
        if(!this.tags.endsWith(tag)){
            // Example: tags "|REA|{BK}" with tag "REA" cuts at the last '|' to give "|REA",
            // stepping back instead of appending; the {DO}/{DC} branch works the same way.
            if(this.tags.endsWith("REA|{BK}") && "REA".endsWith(tag)){
                this.tags = this.tags.substring(0, this.tags.lastIndexOf('|'));
            }else if(this.tags.endsWith("{DO}|{DC}") && "{DO}".endsWith(tag)){
                this.tags = this.tags.substring(0, this.tags.lastIndexOf('|'));
            }else{
                this.tags += "|" + tag;
            }
        }
    }

    void appendContext(String context) {
        this.context += "-" + context;
    }

    @NonNull
    public static String getContextTag(Context context){
        // A null context yields an empty tag, so appending it changes nothing.
        if(context == null){
            return "";
        }else if(context instanceof BaseActivity){
            return ((BaseActivity) context).getTrack();
        }else if(context instanceof Application){
            return "--{A}";
        }else{
            return "-" + context.getClass().getSimpleName();
        }
    }
}
