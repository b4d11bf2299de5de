package app.ui.repair;

import app.auth.OperationResult;
import app.ui.SyncActions;
import app.ui.repair.base.PresenterLifecycle;

public interface ReportPresenter extends PresenterLifecycle {

    void generateReport(boolean refresh, boolean complete, String jobNum);

    void exportReport(String jobNum, String format);

    void loadReport();

    void cancelReport();

    void openReport();

    void showReport(boolean success, String message);


    interface ReportView extends BaseView {

        void setRefreshing(boolean isRefreshing);

        void showDetail(SyncActions.SyncAction target, OperationResult result);

        void showHeader(SyncActions.SyncAction action);

        void showImage(SyncActions.SyncAction action, int count);

        void hideDialog();
    }
}
