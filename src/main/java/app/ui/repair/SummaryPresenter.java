package app.ui.repair;

import app.auth.OperationResult;
import app.ui.SyncActions;
import app.ui.repair.base.PresenterLifecycle;

public interface SummaryPresenter extends PresenterLifecycle {

    void loadSummary();

    interface SummaryView extends BaseView {

        void showDetail(SyncActions.SyncAction action, OperationResult result);

        void showHeader(SyncActions.SyncAction target);

        void showImage(SyncActions.SyncAction target, int count);
    }
}
