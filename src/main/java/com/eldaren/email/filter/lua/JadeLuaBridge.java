/*
 * App-wide singleton bridge that loads main.lua once on construction and lets the Lua script build
 * and bind list item views. Lua sources come from plain assets under filter/ in debug builds, and
 * otherwise from encrypted assets unwrapped by SecurityFacade. Java calls createView and bindView,
 * which call the Lua globals createViewByType and bindView. Lua calls back into the @LuaUsedMethod
 * helpers here, which resolve resources by name through reflection on the generated R classes.
 * Both entry points are synchronized on the instance because they share mGlobals.
 */
package com.eldaren.email.filter.lua;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.eldaren.email.filter.DefaultFilterManager;
import com.eldaren.email.filter.information.LuaInformation;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.list.info.EmailItemHelper;
import com.eldaren.email.ui.list.view.LuaItemView;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import app.res.generated.R;

import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;
import org.luaj.vm2.LuaValue;

public class JadeLuaBridge extends LuaBridge {

    private Context mContext;
    private static JadeLuaBridge sInstance;

    /**
     * Lazily built under the class lock, so main.lua is loaded only by the first caller.
     */
    public static synchronized JadeLuaBridge getInstance() {
        if (sInstance == null) {
            sInstance = new JadeLuaBridge(AppRuntime.getContext());
        }
        return sInstance;
    }

    private JadeLuaBridge(Context context) {
        mContext = context;
        loadFile();
    }

    /**
     * A failed open returns null, so the Lua loader sees the resource as missing.
     */
    @Override
    public InputStream findResource(String name) {
        InputStream retVal = null;
        try {
            if (Logger2.DEBUG) {
                retVal = PlatformServices.getInstance().openAsset("filter/" + name);
            } else {
                retVal = SecurityFacade.getInstance().wrapInput(PlatformServices.getInstance().openEncryptedAsset(name));
            }
        } catch (IOException exception) {
        }
        return retVal;
    }

    @Override
    public Locale getLocale() {
        return AppRuntime.getLocale();
    }

    /**
     * Falls back to the given itemView when the Lua function is missing, throws, or its result
     * cannot be coerced to LuaItemView.
     */
    public synchronized ViewGroup createView(LuaItemView itemView, LayoutInflater inflater, int type) {
        ViewGroup retVal = itemView;
        try {
            LuaValue viewCreateMethod = mGlobals.get("createViewByType");
            LuaValue view = viewCreateMethod.call(CoerceJavaToLua.coerce(itemView), CoerceJavaToLua.coerce
                    (inflater), CoerceJavaToLua.coerce(type));
            retVal = (ViewGroup) CoerceLuaToJava.coerce(view, LuaItemView.class);
        } catch (Exception exception) {
            Logger2.error(LUA_LOG_TAG, "%s", exception.getMessage());
        }
        return retVal;
    }


    /**
     * Takes the first value returned by Lua as the bound view; on any error the layout passed in
     * is returned unchanged.
     */
    public synchronized ViewGroup bindView(ViewGroup layout, LuaInformation information,
                                  MessageDetails message) {
        ViewGroup retVal = layout;
        try {
            LuaValue coerceFunction = mGlobals.get("bindView");
            retVal = (ViewGroup) coerceFunction.invoke(LuaValue.varargsOf(new LuaValue[]{CoerceJavaToLua.coerce(layout), CoerceJavaToLua.coerce
                    (information), CoerceJavaToLua.coerce(message)})).checkuserdata(1);
        } catch (Exception exception) {
            Logger2.error(LUA_LOG_TAG, exception.getMessage());
        }
        return retVal;
    }

    /**
     * Expects the view's tag to be null or a LuaValue. When it is a table whose "container" entry
     * holds a View, that view is returned in a one-element list; otherwise the result is null.
     */
    public List<View> getContainers(LuaItemView itemView) {
        LuaValue context = ((LuaValue) itemView.getTag());
        if (context != null && context.istable()) {
            LuaValue containerFunction = context.get("container");
            if (containerFunction.isuserdata(View.class)) {
                View view = (View) containerFunction.touserdata(View.class);
                return Lists.newArrayList(view);
            }
        }
        return null;
    }

    @LuaUsedMethod
    public void inflate(LayoutInflater inflater, int resource, ViewGroup root, boolean attachToRoot) {
        inflater.inflate(resource, root, attachToRoot);
    }

    @LuaUsedMethod
    public int getDimensionPixelSize(int resourceId){
        // Re-fetches the application context if the field was never set.
        if(mContext == null) {
            mContext = AppRuntime.getContext();
        }
        return mContext.getResources().getDimensionPixelSize(resourceId);
    }

    @LuaUsedMethod
    public int getStaticTypeCount(){
        return 6;
    }


    @LuaUsedMethod
    public Spanned fromHtml(String html) {
        return DefaultFilterManager.htmlToSpanned(html);
    }


    @LuaUsedMethod
    public View getView(View parentView, String subViewId) {
        // An unknown name resolves to -1, which is passed on to findChildView as is.
        return ViewUtils.findChildView(parentView, getId(subViewId));
    }

    @LuaUsedMethod
    public String getString(String resId) {
        // Null for a null name or one with no matching R.string field.
        String retVal = null;
        if (resId != null) {
            int id = getResourceID(R.string.class, resId);
            if (id != -1) {
                retVal = mContext.getResources().getString(id);
            }
        }
        return retVal;
    }

    @LuaUsedMethod
    public Drawable getDrawable(String resId) {
        Drawable retVal = null;
        if (resId != null) {
            int id = getResourceID(R.drawable.class, resId);
            if (id != -1){
                retVal = android.support.v4.content.ContextCompat.getDrawable(mContext, id);
            }
        }
        return retVal;
    }

    @LuaUsedMethod
    public int getColor(String resId) {
        // An unknown name falls back to black instead of failing.
        int id = getResourceID(R.color.class, resId);
        if (id == -1) {
            return android.graphics.Color.BLACK;
        }
        return android.support.v4.content.ContextCompat.getColor(mContext, id);
    }

    @LuaUsedMethod
    public int getId(String resId) {
        return getResourceID(R.id.class, resId);
    }

    @LuaUsedMethod
    public int getLayout(String resId) {
        return getResourceID(R.layout.class, resId);
    }

    /**
     * Reads a public static int field of the given R class by reflection. A name with no matching
     * field, such as "nope", or a non-int field, logs a warning and yields -1, which every caller
     * treats as not found.
     */
    private int getResourceID(Class res, String id) {
        Field field = null;
        try {
            field = res.getField(id);
            if (field.getType() == int.class) {
                return field.getInt(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
        }
        Logger2.warn(LUA_LOG_TAG, "Invalid name : %s", id);
        return -1;
    }

    /**
     * Lua passes a 1-based month, so month 1 becomes Calendar's 0 (January).
     */
    @LuaUsedMethod
    public Date buildDate(int year, int month, int day, int hour, int minute) {
        GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    @LuaUsedMethod
    public void openUrl(Context context, String url) {
        ViewUtils.openLink(context, url);
    }

    @LuaUsedMethod
    public void markRead(MessageDetails message) {
        EmailItemHelper.setRead(message, true);
    }
}
