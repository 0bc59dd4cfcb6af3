/*
 * Holds four styled text lines and a background type for a four-line list card, tagged FOUR. Each
 * line has two setters: the SpannableString one keeps the given object, and the CharSequence one
 * goes through SpannableString.valueOf. Java picks the overload by the argument's static type.
 * getBackground turns the stored type into a drawable resource id. The JSON keys "forthLine" and
 * "backgroudType" are spelled as written, so renaming them changes the serialized form.
 */
package com.eldaren.email.filter.information;

import android.text.SpannableString;

import cn.eldaren.himail.R;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.lua.LuaUsedMethod;

public class FourLineInformation extends EmailInformation{

    private static final int GREEN = 0;
    private static final int ORANGE = 1;

    @Expose
    @SerializedName("firstLine")
    SpannableString mFirstLine;

    @Expose
    @SerializedName("secondLine")
    SpannableString mSecondLine;

    @Expose
    @SerializedName("thirdLine")
    SpannableString mThirdLine;

    @Expose
    @SerializedName("forthLine")
    SpannableString mForthLine;

    /**
     * This stays -1 until setBackground is called, and getBackground also returns -1 for that
     * value.
     */
    @Expose
    @SerializedName("backgroudType")
    int mBackgroundTyle = -1;

    public FourLineInformation(){
        super(FilterTag.FOUR);
    }

    public SpannableString getFirstLine(){
        return mFirstLine;
    }

    public SpannableString getSecondLine(){
        return mSecondLine;
    }

    public SpannableString getThirdLine(){
        return mThirdLine;
    }

    public SpannableString getForthLine(){
        return mForthLine;
    }

    public int getBackground(){
        // Type 0 gives the green drawable and 1 the orange one. Any other value, including the
        // initial -1, falls through to -1.
        int resId = -1;
        switch(mBackgroundTyle){
            case ORANGE:
                resId = R.drawable.list_item_flight_orange;
                break;
            case GREEN:
                resId = R.drawable.list_item_flight_green;
                break;
        }
        return resId;
    }

    @LuaUsedMethod
    public void setFirstLine(CharSequence content){
       // A plain String becomes a SpannableString without spans here, so the getter returns the
       // same type whichever overload was used.
       mFirstLine = SpannableString.valueOf(content);
    }

    @LuaUsedMethod
    public void setFirstLine(SpannableString content){
        mFirstLine = content;
    }

    @LuaUsedMethod
    public void setSecondLine(SpannableString content){
        mSecondLine = content;
    }

    @LuaUsedMethod
    public void setSecondLine(CharSequence content){
        mSecondLine = SpannableString.valueOf(content);
    }

    @LuaUsedMethod
    public void setThirdLine(SpannableString content){
        mThirdLine = content;
    }

    @LuaUsedMethod
    public void setThirdLine(CharSequence content){
        mThirdLine = SpannableString.valueOf(content);
    }

    @LuaUsedMethod
    public void setForthLine(SpannableString content){
        mForthLine = content;
    }

    @LuaUsedMethod
    public void setForthLine(CharSequence content){
        mForthLine = SpannableString.valueOf(content);
    }

    @LuaUsedMethod
    public void setBackground(int type){
        mBackgroundTyle = type;
    }
}
