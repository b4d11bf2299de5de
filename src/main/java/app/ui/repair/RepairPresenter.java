package app.ui.repair;

import app.auth.OperationResult;
import app.asset.CheckInRecord;
import app.ui.SyncActions;
import app.ui.repair.base.PresenterLifecycle;

public interface RepairPresenter extends PresenterLifecycle {

    void setBusy(boolean show);

    void saveRepair(String jobNum, String parcel);

    void loadDetail();

    void clearDetail();

    void refresh();

    void setEditable(boolean editable);

    void showWarning(String message);

    void sendRepairData(String jobNum, String parcel);

    void finishRepair();

    void handleResult(CheckInRecord result);

    void setStatus(String locId, boolean lock);

    void showTitle(String message);

    void reset();

    void showMessage(String m);

    interface RepairView extends BaseView {

        void showConfirm(boolean flag, String serviceType, String jobNum);

        void showDetail(SyncActions.SyncAction result, OperationResult data);

        void showHeader(SyncActions.SyncAction action);

        void showStep(SyncActions.SyncAction action, int position, String message);

        void hideDialog();
    }
}
