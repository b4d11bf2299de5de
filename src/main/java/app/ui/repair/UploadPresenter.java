package app.ui.repair;

public interface UploadPresenter {

    interface UploadView {

        void showFile(byte[] data, String fileName);

        void showError(String m);
    }

    void uploadFile(String path, String label);
}
