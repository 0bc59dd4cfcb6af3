/*
 * Loads and saves vacation-reply settings through a remote folder service and reports the results
 * to a view. The constructor registers the presenter with the view. onConfirm starts the load,
 * save sends edited settings back, and onCancel detaches the view and cancels any pending request.
 * Service callbacks post their view updates through AndroidPlatform, and each posted runnable
 * checks view again, so results that arrive after onCancel are dropped.
 */
package com.eldaren.email.ui.setting.vacation;

import com.google.common.base.Preconditions;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.session.SyncState;
import com.eldaren.email.task.TaskStatusChecker;

public class VacationPresenter implements VacationContract.Presenter {
    private Folder.RemoteFolder service;
    private VacationContract.View2 view;

    /**
     * These handles are kept only so cancelRequests can stop requests still in flight.
     */
    private TaskStatusChecker loadRequest;
    private TaskStatusChecker saveRequest;

    public VacationPresenter(Folder.RemoteFolder service, VacationContract.View2 view) {
        this.service = Preconditions.checkNotNull(service);
        this.view = Preconditions.checkNotNull(view);

        this.view.setPresenter(this);
    }

    @Override
    public void onConfirm() {
        loadSettings();
    }

    @Override
    public void onCancel() {
        // View is cleared first, so any runnable already posted sees null and skips its update.
        view = null;
        cancelRequests();
    }

    private void cancelRequests() {
        // A null handle means that request never started, and tasks already terminated are left
        // alone.
        if(loadRequest != null && !loadRequest.isTerminated()) {
            loadRequest.cancelTask();
        }
        if(saveRequest != null && !saveRequest.isTerminated()) {
            saveRequest.cancelTask();
        }
    }

    private void loadSettings(){
        // With no view nothing is loaded, so onConfirm after onCancel does nothing.
        if(view != null) {
            view.setLoading(true);
            loadRequest = service.load(false, new Folder.RemoteFolder.RemoteFolderCallback() {
                @Override
                public void onSuccess(final SyncState current) {
                    Preconditions.checkNotNull(current);
                    // The conversion runs inside the callback before posting, so the posted
                    // runnable only receives the finished settings.
                    final VacationSettings settings = new VacationSettings(current);
                    AndroidPlatform.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if(view != null) {
                                view.setLoading(false);
                                view.showSettings(settings);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error){
                    notifyLoadError();
                }

                // A cancelled load is shown to the user as a load error, the same as a failure.
                @Override
                public void onCancel(){
                    notifyLoadError();
                }

                private void notifyLoadError(){
                    AndroidPlatform.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if(view != null) {
                                view.setLoading(false);
                                view.showLoadError();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void save(VacationSettings settings) {
        if(view != null) {
            // The null check runs only while a view is attached, so after onCancel a null settings
            // passes without error.
            Preconditions.checkNotNull(settings);
            view.setLoading(true);

            SyncState current = settings.toModel();
            saveRequest = service.save(current, new Folder.RemoteFolder.RemoteFolderCallback() {
                @Override
                public void onSuccess(SyncState syncState) {
                    AndroidPlatform.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if(view != null) {
                                view.setLoading(false);
                                view.showSaveSuccess();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error) {
                    AndroidPlatform.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if(view != null) {
                                view.setLoading(false);
                                view.showSaveError();
                            }
                        }
                    });
                }

                // A cancelled save is reported as a save error.
                @Override
                public void onCancel() {
                    AndroidPlatform.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if(view != null) {
                                view.setLoading(false);
                                view.showSaveError();
                            }
                        }
                    });
                }
            });
        }
    }
}
