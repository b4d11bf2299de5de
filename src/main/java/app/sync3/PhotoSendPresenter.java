package app.sync3;

import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;
import app.sync.DataSync;
import app.ui.SyncActions.SyncAction;
import app.ui.repair.SummaryPresenter;
import app.ui.repair.base.BasePresenter;
import sync.SyncService;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.Callable;

/**
 * Sends the inspection's pictures through DataSync (SEND_IMAGES) and reports to the summary view
 * (modelled on ImagePresenterImpl).
 */
public class PhotoSendPresenter extends BasePresenter implements SummaryPresenter, SyncService.ChangeListener {
    private SummaryView view;
    private DataSync task;
    private Disposable disposable;

    public PhotoSendPresenter(TaskExecutor taskExecutor, RunnableExecutor runnableExecutor, SummaryView view) {
        super(taskExecutor, runnableExecutor);
        this.view = view;
        this.task = null;
    }

    @Override
    public void onStart(SyncAction action) {
        view.showHeader(action);
    }

    @Override
    public void onResult(SyncAction action, OperationResult result) {
        view.showDetail(action, result);
    }

    @Override
    public void onError(SyncAction action, int progress, String message) {
        view.showImage(action, progress);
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
    public void loadSummary() {
        this.task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.SEND_IMAGES);
        settingsObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LogoDownloader>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(LogoDownloader logo) {
                if (logo.isReady()) {
                    task.bind(logo);
                    task.advance();
                }
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onComplete() {
                disposable.dispose();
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
    public void onMessage(String message) {
    }

    @Override
    public void start() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void stop() {
    }
}
