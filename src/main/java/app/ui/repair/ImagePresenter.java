package app.ui.repair;

import app.auth.OperationResult;
import app.ui.SyncActions;
import app.ui.repair.base.PresenterLifecycle;

public interface ImagePresenter extends PresenterLifecycle {

    void loadImages();

    void uploadImage(String filePath, String imei);

    interface ImageView2 extends BaseView {
        void showDetail(SyncActions.SyncAction target, OperationResult result);

        void showHeader(SyncActions.SyncAction action);

        void showImage(SyncActions.SyncAction action, int count);

        void showImageData(byte[] data, String fileName);

        void showError2(String s);
    }
}
