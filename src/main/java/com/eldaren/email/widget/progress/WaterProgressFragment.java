/*
 * Shows account-setup progress as an animated water level with a loading or error image and the
 * latest status phases. Progress values, error state and wave offset may arrive before the view
 * exists. They are kept in fields and pushed into the WaterView in onActivityCreated. Target
 * progress is pulled from the host on activity creation and on each resume. When the water reaches
 * full, the WaterView calls onProgressFilled, which stops the loading animation and tells the host
 * to proceed. Error state is saved in the instance bundle and replayed on resume.
 */
package com.eldaren.email.widget.progress;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.utils.email.StatusBarUtil;
import com.eldaren.email.attachment.ViewUtils;

import java.util.LinkedList;
import java.util.List;

import cn.eldaren.himail.R;

public class WaterProgressFragment extends SetupProgressFragment implements WaterView.ProgressCallback {
    private AnimationDrawable errorAnimation;
    private WaterView waterView;
    private ImageView loadingImage;
    private ImageView errorImage;
    private TextView textView;
    private int progress;
    private List<String> phases;
    private AnimationDrawable loadingAnimation;
    private final String errorStateKey;
    /**
     * A value of -1 means no offset was set, so the WaterView keeps its own starting offset.
     */
    private int faroutOffset;
    private boolean errorState;

    public WaterProgressFragment() {
        errorStateKey = "BUNDLE_ERROR_STATE";
        faroutOffset = -1;
        errorState = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        View view = inflater.inflate(R.layout.setup_waterprogress_fragment, container, false);
        // Setting a click listener, even a null one, makes the root view clickable, so taps are
        // consumed here and not passed to views beneath it.
        view.setOnClickListener(null);
        waterView = (WaterView) ViewUtils.findChildView(view, R.id.account_setup_anim_background);
        loadingImage = (ImageView) ViewUtils.findChildView(view, R.id.account_setup_anim);
        errorImage = (ImageView) ViewUtils.findChildView(view, R.id.account_setup_anim_error);
        textView = (TextView) ViewUtils.findChildView(view, R.id.account_setup_phase);
        // Both images in the layout must hold AnimationDrawable drawables, or these casts fail.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        errorAnimation = (AnimationDrawable) errorImage.getDrawable();
        waterView.setProgressCallback(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        loadingAnimation.start();
        // Applies values stored while no view existed. This runs before syncProgress sets the
        // target level.
        if (faroutOffset >= 0) {
            waterView.setFaroutWaterOffset(faroutOffset);
        }
        waterView.setCurrentProgress(progress);
        // Only the flag is restored here. The error animation itself is started by onResume, which
        // runs after this.
        if (bundle != null) {
            errorState = bundle.getBoolean("BUNDLE_ERROR_STATE", false);
        }
        syncProgress();
        showPhases();
    }

    @Override
    public void onDestroyView() {
        loadingAnimation.stop();
        super.onDestroyView();
    }

    @Override
    public void syncProgress() {
        // Without a view this does nothing. onActivityCreated and onResume call it again once the
        // view exists.
        if (viewCreated) {
            waterView.setTargetProgress(host.getProgress());
        }
    }

    @Override
    public void setStatusText(String phase) {
        if (phase != null) {
            // Only the three most recent phases are shown.
            if (phases == null) {
                phases = new LinkedList<>();
            } else if (phases.size() >= 3) {
                phases.remove(0);
            }
            phases.add(phase);
            if (viewCreated) {
                showPhases();
            }
        }
    }

    private void showPhases() {
        if (phases != null) {
            // Each phase goes on its own line, with the oldest first.
            String text = Joiner.on('\n').join(phases);
            textView.setText(text);
        }
    }

    @Override
    public void setProgress(int progress) {
        // Clears any error and switches back to the loading image. It sets the water level at
        // once, unlike syncProgress, which sets the level the water moves toward.
        errorState = false;
        this.progress = progress;
        if (viewCreated) {
            errorAnimation.stop();
            errorImage.setVisibility(View.GONE);
            loadingAnimation.start();
            loadingImage.setVisibility(View.VISIBLE);
            waterView.setCurrentProgress(progress);
        }
    }

    @Override
    public int getCurrentProgress() {
        // The float percentage is truncated, so 99.7 reads as 99. The value is 0 while no view
        // exists.
        return viewCreated ? (int) waterView.getCurrentProgress() : 0;
    }

    public void setFaroutWaterOffset(int faroutOffset) {
        this.faroutOffset = faroutOffset;
        if (viewCreated) {
            waterView.setFaroutWaterOffset(faroutOffset);
        }
    }

    public int getFaroutWaterOffset() {
        return viewCreated ? waterView.getFaroutWaterOffset() : -1;
    }

    @Override
    public void showError() {
        // The flag is set even without a view, so onResume can start the error animation later.
        errorState = true;
        if (viewCreated) {
            startErrorAnimation();
        }
    }

    private void startErrorAnimation() {
        loadingAnimation.stop();
        loadingImage.setVisibility(View.GONE);
        errorImage.setVisibility(View.VISIBLE);
        errorAnimation.start();
        // From here the WaterView lowers the water one pixel per frame until it is empty.
        waterView.startDraining();
    }

    @Override
    public void onProgressFilled() {
        // Called by WaterView once the water reaches the top.
        loadingAnimation.stop();
        host.onProceed();
    }

    @Override
    public void showComplete() {
        if (viewCreated) {
            // A target of 100 fills the view. On reaching full, the WaterView calls
            // onProgressFilled, which leads to host.onProceed.
            waterView.setTargetProgress(100.0F);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Leaves fullscreen.
        StatusBarUtil.setTranslucent(activity, true);
        if (AppRuntime.isLollipopOrLater()) {
            // -1 as a color int is opaque white.
            StatusBarUtil.setStatusBarColor(activity, -1);
            setTranslucentStatus(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays an error that was set while paused or restored from the bundle.
        if (errorState) {
            showError();
        }
        AnalyticsTracker.onPageStart(getActivity(), "WATER_PROGRESS");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "WATER_PROGRESS");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("BUNDLE_ERROR_STATE", errorState);
    }

    @Override
    public void onStop() {
        if (AppRuntime.isLollipopOrLater()) {
            // Puts the translucent status flag back that onStart cleared, before the fragment
            // stops.
            setTranslucentStatus(true);
        }
        super.onStop();
    }

    private void setTranslucentStatus(boolean translucent) {
        if (translucent) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
