/*
 * Builds HelpDialog instances that carry an extra help view with an optional clickable link. Both
 * factories build that view with createHelpView and pass it, together with a flag saying whether a
 * URL was given, to the matching HelpDialog.newInstance overload. showHelp passes modal and prompt
 * options, while showHelpWithLinks passes positive and negative button labels instead.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

public class InformationHelpDialog extends HelpDialog{
    public static HelpDialog showHelp(Context context,
                                            String message,
                                            boolean modal,
                                            boolean prompt,
                                            String url,
                                            DialogCallback callback) {
        // An empty or null URL turns the link off, e.g. url null gives showLink false, yet the
        // help view is still built with its link row hidden.
        boolean showLink = !TextUtils.isEmpty(url);
        return newInstance(context, message, true, showLink, createHelpView(context, url), modal, prompt, callback);
    }

    public static HelpDialog showHelpWithLinks(Context context, String message,
                                                String posButton,
                                                String negButton,
                                                String url,
                                                DialogCallback callback){
        boolean showLink = !TextUtils.isEmpty(url);
        return newInstance(context, message, true, showLink, createHelpView(context, url), posButton, negButton, callback);
    }

    // Returns null when the help view cannot be built
    private static View createHelpView(Context context, String helpLinkUrl){
        // Any exception while inflating or filling the view, such as a layout without the
        // help_link view, is caught and yields null, so newInstance receives null rather than a
        // half-filled view.
        View helpView = null;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            helpView = inflater.inflate(R.layout.common_dialog_help_view, null);
            TextView helpLink = UiUtilities.findView(helpView, R.id.help_link);
            if (!TextUtils.isEmpty(helpLinkUrl)) {
                String linkText = UIEnvironmentUtils.getResources().getString(
                        R.string.common_help_link_text);
                SpannableString s = new SpannableString(linkText);
                // The URLSpan covers the whole link text, from 0 to its length, and the
                // LinkMovementMethod set below is what makes taps on it follow the URL.
                s.setSpan(new URLSpan(helpLinkUrl), 0, linkText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                helpLink.setText(s);
                helpLink.setMovementMethod(LinkMovementMethod.getInstance());
                helpLink.setVisibility(View.VISIBLE);
            } else {
                helpLink.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            helpView = null;
        }
        return helpView;
    }
    
    protected InformationHelpDialog(){
        super(null);
    }
}
