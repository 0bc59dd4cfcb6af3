package com.eldaren.email.widget.webimage;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;

import cn.eldaren.himail.R;

import com.eldaren.email.filter.lua.LuaUsedMethod;


import java.lang.reflect.Field;

/**
 * WebImageView whose fallback icon is looked up by name among the R.drawable fields. When the
 * name is missing or unknown, card_general is used.
 */
public class TemplateIconView extends WebImageView {
    private String templateIconName;

    public TemplateIconView(Context context) {
        this(context, null);
    }

    public TemplateIconView(Context context, AttributeSet attributeset) {
        this(context, attributeset, 0);
    }

    public TemplateIconView(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
        setType("filter");
    }

    @Keep
    @LuaUsedMethod
    public void setTemplateIcon(String iconPath, String name) {
        // Must be set before loadImage. loadImage can call resolveIcon synchronously, and
        // resolveIcon reads this name.
        templateIconName = name;
        // For example, path "icons/a" requests "icons/a.png".
        loadImage(iconPath + ".png");
    }

    @Override
    int resolveIcon() {
        setImageBitmap(null);
        int resId = -1;
        if (templateIconName != null){
            resId = findIconField(templateIconName);
        }

        if (resId == -1){
            resId = R.drawable.card_general;
        }
        setImageResource(resId);

        return resId;
    }

    /**
     * Returns the value of the public static int field with this exact name on R.drawable.
     * Returns -1 when there is no such field, it is not a primitive int, or it cannot be read.
     */
    private int findIconField(String name) {
        try {
            final Class<R.drawable> resourceClass = R.drawable.class;
            final Field field = resourceClass.getField(name);
            if (field.getType() == Integer.TYPE) {
                return field.getInt(null);
            }
        } catch (NoSuchFieldException ex) {
            // Ignore
        } catch (IllegalAccessException ex) {
            // Ignore
        } catch (IllegalArgumentException ex) {
            // Ignore
        }
        return -1;
    }
}
