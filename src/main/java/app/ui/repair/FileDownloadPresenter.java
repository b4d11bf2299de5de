package app.ui.repair;

public interface FileDownloadPresenter {
    interface FileDownloadView {
        void showFileName(String fileName);

        void saveFile(byte[] data);
    }

    void downloadFile(String path, String authKey);
}
