/*
 * Adds FLAG_SECURE to each subclass's window in onCreate unless the feature registry allows screen
 * capture, which keeps screenshots and recordings from showing its content.
 */
package com.eldaren.email.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.eldaren.email.flags.FeatureRegistry;

public abstract class SecureActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!FeatureRegistry.getCapabilities().allowsScreenCapture()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
