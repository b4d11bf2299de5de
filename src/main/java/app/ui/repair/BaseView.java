package app.ui.repair;

public interface BaseView {

    void showProgress();

    void hideProgress();

    void showError(String m);
}
