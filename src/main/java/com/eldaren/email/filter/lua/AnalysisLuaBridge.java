/*
 * Runs a Lua script's getInformation function on a message to pull out filter information. A
 * single instance is created lazily from the application context and calls loadFile once in its
 * constructor. fetchEmailInformation looks the function up in the bridge's globals, passes in the
 * coerced message and converts the result to a LuaInformation. A missing function or any error
 * gives null.
 */
package com.eldaren.email.filter.lua;

import android.content.Context;

import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.LuaInformation;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.api.model.IMessage;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

public class AnalysisLuaBridge extends LuaBridge {
    public static String LUA_LOG_TAG = "Lua";
    private static AnalysisLuaBridge sInstance;

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized AnalysisLuaBridge getInstance() {
        if (sInstance == null) {
            sInstance = new AnalysisLuaBridge(EnvironmentUtils.getContext());
        }
        return sInstance;
    }

    private AnalysisLuaBridge(Context context) {
        super(context);
        // Runs during construction, so the script state is set before getInstance hands out the
        // instance.
        loadFile();
    }

    public EmailInformation fetchEmailInformation(IMessage message) {
        // If the script has no getInformation, this is nil and the method returns null without
        // calling anything.
        LuaValue luaFunction = mGlobals.get("getInformation");
        if (!luaFunction.isnil()) {
            try {
                LuaValue luaInfo = luaFunction.call(CoerceJavaToLua.coerce(message));
                // Errors from the Lua call or the cast are caught and only their message is
                // logged; the caller then gets null.
                return (EmailInformation)CoerceLuaToJava.coerce(luaInfo, LuaInformation.class);
            } catch (Exception e) {
                LogUtils.error(LUA_LOG_TAG, "%s", e.getMessage());
            }
        }
        return null;
    }
}
