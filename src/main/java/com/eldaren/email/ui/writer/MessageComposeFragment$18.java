/*
 * WebView client that routes each link the page tries to open through UiUtilities.openLink with
 * the current account id; the boolean result decides whether the WebView skips loading it.
 */
package com.eldaren.email.ui.writer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldaren.email.utils.email.UiUtilities;

class MessageComposeFragment$18 extends WebViewClient {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$18(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return UiUtilities.openLink(view, url, this.fragment.account.getAccountId());
    }
}
