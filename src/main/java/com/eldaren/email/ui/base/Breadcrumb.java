/*
 * Builds a text breadcrumb from a prefix plus a '|'-separated trail of steps, and derives a tag
 * string for any Context.
 */
package com.eldaren.email.ui.base;

import android.app.Application;
import android.content.Context;

public class Breadcrumb {
    private String prefix = "";
    private String trail = "";

    public String getCrumb() {
        return prefix + trail;
    }

    String getPrefix() {
        return prefix;
    }

    void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    String getTrail() {
        return trail;
    }

    void setTrail(String trail) {
        this.trail = trail;
    }

    /**
     * A step the trail already ends with, compared as text, is ignored. Two pairs fold back
     * instead of growing: "REA" after "REA|{BK}", or "{DO}" after "{DO}|{DC}", drops the last
     * step, so "|REA|{BK}" plus "REA" becomes "|REA". Otherwise the step is appended, so "" plus
     * "X" gives "|X".
     */
    public void addTrailStep(String step) {
        if (!trail.endsWith(step)) {
            if (trail.endsWith("REA|{BK}") && "REA".endsWith(step)) {
                // drop the trailing "{BK}" step
                trail = trail.substring(0, trail.lastIndexOf('|'));
            } else if (trail.endsWith("{DO}|{DC}") && "{DO}".endsWith(step)) {
                // drop the trailing "{DC}" step
                trail = trail.substring(0, trail.lastIndexOf('|'));
            } else {
                trail += '|' + step;
            }
        }
    }

    void appendPrefix(String element) {
        prefix += ("-" + element);
    }

    /**
     * Null gives "", a BaseActivity its own track, an Application "--{A}", and any other context
     * "-" plus its simple class name.
     */
    public static String forContext(Context context){
        if(context == null){
            return "";
        }
        else if(context instanceof BaseActivity){
            return ((BaseActivity)context).getTrack();
        }
        else if(context instanceof Application){
            return "--{A}";
        }
        return "-" + context.getClass().getSimpleName();
    }
}
