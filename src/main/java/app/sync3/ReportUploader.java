package app.sync3;

import app.auth.LogoDownloader;
import app.sync2.AssetReportFetcher;
import app.ui.repair.UploadPresenter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.concurrent.Callable;

/**
 * Fetches the PDF report of an asset from the server's web service and hands it to the view
 * (despite the name it downloads; see ImagePresenterImpl.uploadImage).
 */
public class ReportUploader implements UploadPresenter {
    private UploadView view;
    private Disposable disposable;

    public ReportUploader(UploadView view) {
        this.view = view;
    }

    private Observable<LogoDownloader> settingsObservable() {
        return Observable.defer(new Callable<ObservableSource<LogoDownloader>>() {
            @Override
            public ObservableSource<LogoDownloader> call() throws Exception {
                LogoDownloader logo = new LogoDownloader();
                logo.loadSettings();
                return Observable.just(logo);
            }
        });
    }

    @Override
    public void uploadFile(final String toolNumber, final String reportUrl) {
        settingsObservable().flatMap(new Function<LogoDownloader, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(LogoDownloader logo) throws Exception {
                return new AssetReportFetcher(logo, toolNumber, reportUrl).loadAssetReport();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<byte[]>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(byte[] pdf) {
                view.showFile(pdf, toolNumber);
            }

            @Override
            public void onError(Throwable t) {
                view.showError(t.getMessage());
            }

            @Override
            public void onComplete() {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        });
    }
}
