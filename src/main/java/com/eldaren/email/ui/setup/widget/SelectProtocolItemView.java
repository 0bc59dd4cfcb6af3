/*
 * Shows one candidate protocol setting for an account as a list row and runs a connection check
 * that decides whether that setting works. setConfig sets the row's name and resets it to VIRGIN.
 * check starts a fetch through MailStore, and its listener moves the row to RUNNING and then to
 * SUCCESS or FAIL, unless cancel() has already marked it CANCEL. setState maps each state to the
 * row's background, state label, description and arrow. The config and state outlive view
 * recreation through SavedState, and a row saved while RUNNING starts its check again on restore.
 */
package com.eldaren.email.ui.setup.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.account.Account2;
import com.eldaren.email.sync.event.EventListenerAdapter;
import com.eldaren.email.sync.event.FetchConfig;
import com.eldaren.email.sync.event.Lifecycle;
import com.eldaren.email.sync.event.MailError;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;

import java.io.Serializable;

public class SelectProtocolItemView extends FrameLayout {
    /**
     * Passes null attributes so that both constructors share the inflation in the two-argument
     * one.
     */
    public SelectProtocolItemView(Context context) {
        this(context, null);
    }

    public SelectProtocolItemView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // Inflates the row layout into this frame and caches four child views. setName and
        // setState use these fields with no null checks, so the layout must contain all four ids.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.setup_selectprotocol_list_item, this);
        this.nameView = ViewUtils.findChildView(this, R.id.name);
        this.stateView = ViewUtils.findChildView(this, R.id.state);
        this.descriptionView = ViewUtils.findChildView(this, R.id.description);
        this.arrowView = ViewUtils.findChildView(this, R.id.arrow);
    }

    /**
     * Handle from the last check(). It stays null until check runs with a non-null config, and
     * onRestoreInstanceState reads it to tell whether a check has already started.
     */
    private Lifecycle task;
    private TextView nameView;
    private TextView stateView;
    private Account2 config;
    private TextView descriptionView;
    /**
     * The fetch listener reads this field to ignore callbacks that arrive after cancel().
     */
    private ViewState state = ViewState.VIRGIN;
    private View arrowView;

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the superclass state so both layers are restored. The config goes into the parcel
        // through Java serialization in SavedState.writeToParcel.
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);
        savedState.config = this.config;
        savedState.state = this.state;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Compares the exact class rather than using instanceof, so null and any other Parcelable
        // go straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // setConfig resets the state to VIRGIN, so the saved state must be applied after it. A
            // row restored as RUNNING starts its check again unless its fragment already did.
            setConfig(savedState.config);
            setState(savedState.state);
            if (savedState.state == ViewState.RUNNING && task == null) {
                check();
            }
        }
    }

    private void setName(Account2 config) {
        // Falls back to the platform's unknown-name string when the config is null or its protocol
        // is not one of the three handled cases.
        int nameResId = android.R.string.unknownName;
        if (config != null) {
            switch (config.getProtocol()) {
                case IMAP:
                    nameResId = R.string.account_setup_account_type_imap_action;
                    break;
                case POP3:
                    nameResId = R.string.account_setup_account_type_pop_action;
                    break;
                case EAS:
                    nameResId = R.string.account_setup_account_type_exchange_action;
                    break;
            }
        }
        nameView.setText(nameResId);
    }

    /**
     * Sets SUCCESS directly without running any fetch. The success look calls getDescription,
     * which reads config, so a config must be set first.
     */
    public void showSuccess() {
        setState(ViewState.SUCCESS);
    }
    public void check() {
        // With no config the row fails at once and no task is created, so task stays null.
        if (config == null) {
            setState(ViewState.FAIL);
            return;
        }

        // The task is stored before start() is called, so cancel() can reach it once the check is
        // running.
        task = MailStore.getInstance().startFetch(new FetchConfig.Builder(config)
                .build(), new EventListenerAdapter() {
            @Override
            public void onStart() {
                // Every callback checks for CANCEL first, so a result that arrives after cancel()
                // leaves the row showing the cancelled look.
                if (state != ViewState.CANCEL) {
                    setState(ViewState.RUNNING);
                }
            }

            @Override
            public void onAccountCreated(Folder folder) {
                if (state != ViewState.CANCEL) {
                    setState(ViewState.SUCCESS);
                }
            }

            @Override
            public void onError(MailError mailError) {
                if (state != ViewState.CANCEL) {
                        // Some error codes still count as a usable protocol
                        switch (mailError.getErrorCode()) {
                            case -1:
                            case 12:
                            case 101:
                                setState(ViewState.SUCCESS);
                                break;
                            case 104:
                                // For code 104 the protocol counts as usable only when the account
                                // has a display name or a sender name. With both empty the row
                                // fails.
                                if (!TextUtils.isEmpty(config.getDisplayName())
                                        || !TextUtils.isEmpty(config.getSenderName())) {
                                    setState(ViewState.SUCCESS);
                                } else {
                                    setState(ViewState.FAIL);
                                }
                                break;
                            // Any error code not listed above marks the row FAIL.
                            default:
                                setState(ViewState.FAIL);
                                break;
                        }
                }
            }

            @Override
            public void onLoginSuccess(Folder folder) {
                // A successful login counts the same as account creation.
                if (state != ViewState.CANCEL) {
                    setState(ViewState.SUCCESS);
                }
            }
        });
        task.start();
    }

    public void cancel() {
        // Only a RUNNING row can be cancelled. VIRGIN, SUCCESS and FAIL rows stay as they are, and
        // a second cancel does nothing because the state is already CANCEL.
        if (state == ViewState.RUNNING) {
            if (task != null) {
                task.cancel();
            }
            // Set after the task is cancelled so that the listener's CANCEL checks drop any later
            // callbacks.
            setState(ViewState.CANCEL);
        }
    }

    private void setState(final ViewState state) {
        // The field is written before the switch, and the listener compares against it.
        this.state = state;
        switch (this.state) {
            case RUNNING:
                setBackgroundResource(R.color.bg_light_gray);
                stateView.setText(R.string.account_setup_select_protocol_state_running);
                stateView.setTextColor(ThemeColors.getSecondaryTextColor());
                descriptionView.setVisibility(View.GONE);
                arrowView.setVisibility(View.GONE);
                break;
            // Only the success state shows the description and the arrow, and it needs a non-null
            // config because getDescription reads it.
            case SUCCESS:
                setBackgroundResource(R.drawable.effect_pressed_normal);
                stateView.setText(R.string.account_setup_select_protocol_state_success);
                stateView.setTextColor(ThemeColors.getAccentTextColor());
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(getDescription());
                arrowView.setVisibility(View.VISIBLE);
                break;
            // VIRGIN and CANCEL share the FAIL look: fail label, no description and no arrow.
            case VIRGIN:
            case CANCEL:
            case FAIL:
                setBackgroundResource(R.drawable.effect_pressed_normal);
                stateView.setText(R.string.account_setup_select_protocol_state_fail);
                stateView.setTextColor(ThemeColors.getSecondaryTextColor());
                descriptionView.setVisibility(View.GONE);
                arrowView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Builds host, a colon, the port and a space, then "ssl" when SSL is on. For example, host h
     * with port 993 and SSL gives "h:993 ssl". Without SSL the string ends in a trailing space.
     */
    private String getDescription() {
        StringBuilder description = new StringBuilder();
        description.append(config.getIncomingHost()).append(":").append(config.getIncomingPort()).append(" ");
        if (config.isSslEnabled()) {
            description.append("ssl");
        }
        return description.toString();
    }

    public Account2 getConfig() {
        return config;
    }

    /**
     * Replacing the config always drops any earlier result by resetting the row to VIRGIN.
     */
    public void setConfig(Account2 config) {
        this.config = config;
        setName(config);
        setState(ViewState.VIRGIN);
    }

    /**
     * VIRGIN is the state before any check and after each setConfig.
     */
    public static enum ViewState {
        VIRGIN, RUNNING, SUCCESS, FAIL, CANCEL
    }

    /**
     * Fields are written as superclass state, then the serialized config, then the state name. The
     * Parcel constructor must read them back in that same order.
     */
    static class SavedState extends BaseSavedState {
        Account2 config;
        ViewState state;

        public SavedState(Parcel source) {
            super(source);

            Serializable serializable = source.readSerializable();
            // Anything that is not an Account2, including a null written for a missing config,
            // leaves config null.
            if (serializable instanceof Account2) {
                this.config = (Account2) serializable;
            }

            // Rebuilds the enum from the name that writeToParcel stored.
            this.state = ViewState.valueOf(source.readString());
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeSerializable(this.config);
            if (this.state != null) {
                dest.writeString(this.state.name());
            } else {
                dest.writeString(null);
            }
        }

        /**
         * The Parcelable contract requires this creator so the framework can rebuild a SavedState
         * from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
