/*
 * Shows a dialog whose body is a single picture, picked by device and language, and records in a
 * static flag that it has been shown. The flag is set on every showInActivity call and nothing
 * here clears it, so isConfirmed stays true for the rest of the process after the first show.
 */
package com.eldaren.email.ui.dialog;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.eldaren.himail.R;

import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;

import java.util.Locale;

public class AutostartConfirmDialog extends BaseDialog {
    private static boolean confirmed;

    @Override protected View createCustomView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_autostart_confirm, container, false);
        ImageView imageView = (ImageView) ViewUtils.findChildView(view, R.id.picture);
        imageView.setImageResource(getPictureRes());
        return view;
    }

    @Override public void showInActivity(FragmentActivity activity) {
        // The flag is static, so every instance shares it, and it is set before the show is
        // committed.
        confirmed = true;
        super.showInActivity(activity);
    }

    public static boolean isConfirmed() {
        return confirmed;
    }

    /**
     * The picture comes from four drawables. A MIUI V6/V7 device gets the v6 pair and any other
     * device gets the default pair. Each pair has a Chinese and an English variant.
     */
    private static int getPictureRes() {
        boolean isChinese = isChineseLocale();
        if (DeviceUtils.isMiuiV6V7()) {
            return isChinese ? R.drawable.setting_autostart_confirm_v6_zh : R.drawable.setting_autostart_confirm_v6_en;
        } else {
            return isChinese ? R.drawable.setting_autostart_confirm_zh : R.drawable.setting_autostart_confirm_en;
        }
    }

    private static boolean isChineseLocale() {
        Locale currentLocale = AppRuntime.getLocale();
        // Only the language part is compared, so any Chinese locale counts whatever its country. A
        // null locale counts as not Chinese and gets the English picture.
        return currentLocale != null && Locale.CHINESE.getLanguage().equals(currentLocale.getLanguage());
    }
}
