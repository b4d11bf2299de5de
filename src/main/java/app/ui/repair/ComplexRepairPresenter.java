package app.ui.repair;

import app.auth.OperationResult;
import app.ui.SyncActions;
import app.ui.repair.base.PresenterLifecycle;

public interface ComplexRepairPresenter extends PresenterLifecycle {

    interface ComplexRepairView extends BaseView {

        void showDetail(SyncActions.SyncAction action, OperationResult result);

        void showHeader(SyncActions.SyncAction action);

        void showImage(SyncActions.SyncAction action, int count);

        void onCheckDone();

        void showMessage(String m);

        void onSubmitResult(boolean confirmed, SyncActions.SyncAction action);

        void dismissDialog();

        void showAlert(String m);
    }

    void loadRepair(boolean enabled);

    void sendRepair(String url, String user, String pass, String imei);

    void loadRepairRef();

    void checkStatus();

    void confirmSubmit(SyncActions.SyncAction target);

    void sendImages();
}
