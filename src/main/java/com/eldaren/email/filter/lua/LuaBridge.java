/*
 * Base for bridges between Java and a luaj script. It builds standard Lua globals and registers
 * itself as their resource finder, so loadfile("main.lua") reads through the subclass's
 * findResource. It then runs main.lua with the bridge itself as argument. It also provides message
 * and date helpers for Lua, and fetchEmailInformation, which calls the script's getInformation for
 * a loaded message. Subclasses supply the locale and resource lookup.
 */
package com.eldaren.email.filter.lua;

import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.LuaInformation;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.MessageItem;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.luaj.vm2.lib.ResourceFinder;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;

public abstract class LuaBridge implements ResourceFinder {

    final Globals mGlobals;

    static String LUA_LOG_TAG = "Lua";

    public LuaBridge() {
        this.mGlobals = JsePlatform.standardGlobals();
        // Must be set before any loadfile, or scripts would be looked up by luaj's default finder.
        this.mGlobals.finder = this;
    }

    public synchronized void loadFile(){
        try {
            // Only LuaError is caught; globals defined before a failure in main.lua stay in place.
            mGlobals.loadfile("main.lua").call(CoerceJavaToLua.coerce(this));
        } catch (LuaError ex){
            Logger2.categoryError(Logger2.LogCategory.FILTER, ex, "load file failed %s", "main.lua " + ex.getMessage());
        }
    }

    @LuaUsedMethod
    public int getStringLength(String string) {
        return string == null ? 0 : string.length();
    }

    /**
     * Returns null for an unloaded message, when the script defines no getInformation, or when the
     * call or coercion to LuaInformation fails.
     */
    public EmailInformation fetchEmailInformation(MessageItem message) {
        if(!message.isLoaded()){
            return null;
        }
        LuaValue getInfoFunction = mGlobals.get("getInformation");
        if (getInfoFunction.isnil()) {
            return null;
        }

        try {
            LuaValue information = getInfoFunction.call(CoerceJavaToLua.coerce(message));
            return (EmailInformation) CoerceLuaToJava.coerce(information, LuaInformation.class);
        } catch (Exception exception) {
            Logger2.logException(LUA_LOG_TAG, exception, exception.getMessage());
        }
        return null;
    }

    @LuaUsedMethod
    public String getMessageSubject(MessageItem message) {
        return message.getSubject();
    }

    @LuaUsedMethod
    public String getMessageBody(MessageItem message) {
        // Returns the recipient's display name, or null when the message has no recipient.
        return message.getRecipient() != null ? message.getRecipient().getDisplayName() : null;
    }

    @LuaUsedMethod
    public long getMessageSendTime(MessageItem message) {
        return message.getTimestamp();
    }

    @LuaUsedMethod
    public String getMessageDisplayEmail(MessageItem message) {
        return message.getDisplayEmailRef();
    }

    @LuaUsedMethod
    public String formatDate(int year, int month, int day) {
        // The month is 1-based, so month 1 maps to Calendar's 0; the output pattern is yyyy-MM-dd.
        GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", getLocale());
        return sdf.format(calendar.getTime());
    }

    @LuaUsedMethod
    public String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", getLocale());
        // Formats the millisecond value, which SimpleDateFormat accepts as a Number.
        return sdf.format(date.getTime());
    }

    @LuaUsedMethod
    public String formatTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", getLocale());
        return sdf.format(date);
    }

    @LuaUsedMethod
    public LuaInformation createNewLuaInformation() {
        return new LuaInformation();
    }

    @LuaUsedMethod
    public void log(String message) {
        // Lua log output is discarded.
    }

    public abstract Locale getLocale();

    @Override
    public abstract InputStream findResource(String name);
}
