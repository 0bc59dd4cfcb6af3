/*
 * Pairs the vacation-reply screen with its presenter: the view shows loading and the outcome of
 * each load or save, and the presenter adds saving settings to the confirm and cancel hooks of
 * Callback.
 */
package com.eldaren.email.ui.setting.vacation;

import com.eldaren.email.ui.base.Binder2;
import com.eldaren.email.ui.base.Callback;

public interface VacationContract {
    interface View2 extends Binder2<Presenter> {
        void setLoading(boolean loading);
        void showSettings(VacationSettings settings);
        void showLoadError();
        void showSaveSuccess();
        void showSaveError();
    }

    interface Presenter extends Callback {
        void save(VacationSettings settings);
    }
}
