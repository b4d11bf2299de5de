package app.sync3;

import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;
import app.sync2.AssetReportFetcher;
import sync.SyncService.ChangeListener;
import app.sync.DataSync;
import app.ui.SyncActions.SyncAction;
import app.ui.repair.ImagePresenter;
import app.ui.repair.ImagePresenter.ImageView2;
import app.ui.repair.base.BasePresenter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.concurrent.Callable;

public class ImagePresenterImpl extends BasePresenter implements ImagePresenter, ChangeListener {
    private ImageView2 view;
    private DataSync task;
    private Disposable disposable; // RxJava 2 disposable

    public ImagePresenterImpl(TaskExecutor taskExecutor, RunnableExecutor runnableExecutor, ImageView2 view) {
        super(taskExecutor, runnableExecutor);
        this.view = view;
        this.task = null;
    }


    @Override
    public void onResult(SyncAction t, OperationResult result) {
        view.showDetail(t, result);
    }

    @Override
    public void onStart(SyncAction t) {
        view.showHeader(t);
    }

    @Override
    public void onError(SyncAction t, int progress, String msg) {
        view.showImage(t, progress);
    }

    private LogoDownloader createRepairDetail() {
        LogoDownloader detail = new LogoDownloader();
        detail.loadSettings();
        return detail;
    }
    private Observable<LogoDownloader> loadImagesObservable() {
        return Observable.defer(new Callable<ObservableSource<LogoDownloader>>() {
            @Override
            public ObservableSource<LogoDownloader> call() throws Exception {
                return Observable.just(createRepairDetail());
            }
        });
    }

    @Override
    public void loadImages() {

        this.task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_WAITING_COUNT);

        loadImagesObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LogoDownloader>() {
            private Disposable own;

            @Override
            public void onSubscribe(Disposable d) {
                own = d;
                disposable = d;
            }

            @Override
            public void onNext(LogoDownloader detail) {
                if (detail.isReady()) {
                    task.bind(detail);
                    task.advance();
                }
            }

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onComplete() {
                own.dispose();
            }
        });


    }


    @Override
    public void uploadImage(final String sql, final String label) {


        loadImagesObservable().flatMap(new Function<LogoDownloader, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(LogoDownloader logo) throws Exception {
                return new AssetReportFetcher(logo, sql, label).loadAssetReport();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(Object fetcher) {
                view.showImageData((byte[])fetcher, sql);
            }

            @Override
            public void onError(Throwable t) {
                view.showError2(t.getMessage());
            }

            @Override
            public void onComplete() {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        });


    }

    @Override
    public void destroy() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        if (task != null && task.isRunning()) {
            task.cancel();
        }
    }


    @Override
    public void onMessage(String msg) {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }


    @Override
    public void start() {

    }


}
