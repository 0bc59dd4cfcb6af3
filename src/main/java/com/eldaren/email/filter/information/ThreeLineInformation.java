/*
 * Describes a three-line bill card, tagged THREE: two styled lines, a detail URL, the name of a
 * string resource for the detail text, and a background type. Lines come in as CharSequence, are
 * held as SpannableString and are handed out as Spanned. The detail text is kept as a resource
 * field name and is turned into an id only when getDetailTextResId runs, so an unknown name is
 * found only at that point.
 */
package com.eldaren.email.filter.information;

import android.text.SpannableString;
import android.text.Spanned;

import cn.eldaren.himail.R;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.lua.LuaUsedMethod;

import java.lang.reflect.Field;

public class ThreeLineInformation extends EmailInformation {

    private static final int GREEN = 1;
    private static final int ORANGE = 0;

    @Expose
    @SerializedName("firstLine")
    private SpannableString mFirstLine;

    @Expose
    @SerializedName("secondLine")
    private SpannableString mSecondLine;

    @Expose
    @SerializedName("backgroundType")
    private int mBackgroundType = -1;

    @Expose
    @SerializedName("detailUrl")
    private String mDetailUrl;

    /**
     * The empty default matches no R.string field, so getDetailTextResId returns -1 until
     * setDetailText supplies a real name.
     */
    @Expose
    @SerializedName("detailTextName")
    private String mDetailTextName = "";

    public ThreeLineInformation(){
        super(FilterTag.THREE);
    }

    public Spanned getFirstLine(){
        return mFirstLine;
    }

    @LuaUsedMethod
    public void setFirstLine(CharSequence content){
        mFirstLine = SpannableString.valueOf(content);
    }

    public Spanned getSecondLine(){
        return mSecondLine;
    }

    @LuaUsedMethod
    public void setSecondLine(CharSequence content){
        mSecondLine = SpannableString.valueOf(content);
    }

    public String getDetailUrl(){
        return mDetailUrl;
    }

    @LuaUsedMethod
    public void setDetailUrl(String detailUrl){
        mDetailUrl = detailUrl;
    }

    // Resolves the string resource id from its field name, or -1 if there is none.
    public int getDetailTextResId(){
        try {
            // getField finds only public fields. A null name throws NullPointerException, and
            // neither catch handles it.
            Field field = R.string.class.getField(mDetailTextName);
            if(field.getType() == int.class){
                // Resource ids are static fields, so no instance is passed.
                return field.getInt(null);
            }else{
                return -1;
            }
        } catch (NoSuchFieldException e) {
            return -1;
        } catch (IllegalAccessException e) {
            return -1;
        }
    }

    @LuaUsedMethod
    public void setDetailText(String textId){
        mDetailTextName = textId;
    }

    public int getBackground(){
        // Here 0 means orange and 1 means green, the reverse of FourLineInformation, so the same
        // type number picks different colours on the two cards.
        int resId = -1;
        switch(mBackgroundType){
            case ORANGE:
                resId = R.drawable.list_item_bill_orange;
                break;
            case GREEN:
                resId = R.drawable.list_item_bill_green;
                break;
        }
        return resId;
    }

    @LuaUsedMethod
    public void setBackground(int type){
        mBackgroundType = type;
    }
}
