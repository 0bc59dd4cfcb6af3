/*
 * Serves localized strings, assets and app files from one process-wide instance created by init
 * with an Android Context; getInstance throws IllegalStateException until init has run. The
 * key-taking getters each format a fixed string resource with the key as its only format argument,
 * so the resource text decides where the key lands. Locale, language, country, time zone, version
 * and build number are plain resource reads.
 */
package com.eldaren.email.platform.configuration;

import android.content.Context;

import com.eldaren.email.R;
import com.eldaren.email.platform.environment.IResources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Resources implements IResources {
    private static Resources instance;
    private Context context;

    private Resources(Context context_) {
        context = context_;
    }

    /**
     * Only the first call stores a context; later calls are ignored, even if they pass a different
     * one.
     */
    public synchronized static void init(Context context_){
        if (instance == null) {
            instance = new Resources(context_);
        }
    }

    public synchronized static Resources getInstance(){
        if (instance == null) {
            throw new IllegalStateException("Call init() firstly.");
        }

        return instance;
    }

    @Override
    public String getLocalizedString(String key) {
        // Context.getString(id, args) formats like String.format in the current locale; a resource
        // with no format specifier returns its text unchanged and drops the key.
        return context.getString(R.string.resource_locale, key);
    }

    @Override
    public String getFormatString(String key) {
        return context.getString(R.string.resource_format, key);
    }

    @Override
    public String getPluralString(String key) {
        return context.getString(R.string.resource_plural, key);
    }

    @Override
    public String getQuantityString(String key) {
        return context.getString(R.string.resource_quantity, key);
    }

    @Override
    public String getRawString(String key) {
        return context.getString(R.string.resource_raw, key);
    }

    @Override
    public String getColorName(String key) {
        return context.getString(R.string.resource_color, key);
    }

    @Override
    public String getDimenName(String key) {
        return context.getString(R.string.resource_dimen, key);
    }

    @Override
    public String getIconPath(String key) {
        return context.getString(R.string.resource_icon, key);
    }

    @Override
    public String getStyleName(String key) {
        return context.getString(R.string.resource_style, key);
    }

    @Override
    public String getLayoutName(String key) {
        return context.getString(R.string.resource_layout, key);
    }

    @Override
    public String getMenuName(String key) {
        return context.getString(R.string.resource_menu, key);
    }

    @Override
    public String getAnimName(String key) {
        return context.getString(R.string.resource_anim, key);
    }

    @Override
    public String[] getLocales() {
        return context.getResources().getStringArray(R.array.resource_locales);
    }

    @Override
    public String getLanguage() {
        return context.getResources().getString(R.string.resource_language);
    }

    @Override
    public String getCountry() {
        return context.getResources().getString(R.string.resource_country);
    }

    @Override
    public String getTimeZone() {
        return context.getResources().getString(R.string.resource_timezone);
    }

    /**
     * id serves as both the plural quantity and the format argument: with id 3 the resource's form
     * for 3 is chosen and 3 is substituted into it.
     */
    @Override
    public String getStringById(int id) {
        return context.getResources().getQuantityString(R.plurals.string_number_of_mailboxes1, id, id);
    }

    @Override
    public InputStream openAsset(String path) throws IOException{
        // Opens a file packaged in the app's assets; the caller must close the stream.
        return context.getResources().getAssets().open(path);
    }

    @Override
    public InputStream openRawResource(String path) throws FileNotFoundException {
        // Reads from the app's private files directory, not from resources; openFileInput rejects
        // names containing a path separator and throws FileNotFoundException when the file is
        // absent.
        return context.openFileInput(path);
    }

    @Override
    public String getAppVersion() {
        return context.getResources().getString(R.string.app_version);
    }

    @Override
    public String getBuildNumber() {
        return context.getResources().getString(R.string.build_number);
    }
}
