/*
 * Item views that embed a voice player: a container and a bind step.
 */
package com.eldaren.email.ui.list.view;

import android.view.View;

public interface IVoiceEmbedView {

    View getVoiceContainer();

    void bindVoice();
}
