/*
 * Contract for item views that refresh and expose a container for voice content.
 */
package com.eldaren.email.ui.list.view;

import android.view.View;

public interface VoiceContainerHolder {
    void updateVoiceState();
    View getVoiceContainer();
}
