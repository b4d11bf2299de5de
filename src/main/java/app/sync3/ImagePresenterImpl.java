package app.sync3;

import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;
import app.sync2.AssetReportFetcher;
import sync.SyncService.ProgressListener;
import app.sync.DataSync;
import app.ui.SyncActions.SyncAction;
import app.ui.repair.ImagePresenter;
import app.ui.repair.ImagePresenter.ImageView2;
import app.ui.repair.base.BasePresenter;

import f.a.b0;
import f.a.g0;
import f.a.i0;
import f.a.e1.b_2;
import f.a.s0.d.a_2;
import f.a.u0.c_2;
import f.a.x0.o;

import java.util.concurrent.Callable;

public class ImagePresenterImpl extends BasePresenter implements ImagePresenter, ProgressListener {
    private ImageView2 view;
    private DataSync task;
    private c_2 disposable; // RxJava 2 disposable

    public ImagePresenterImpl(TaskExecutor taskExecutor, RunnableExecutor runnableExecutor, ImageView2 view) {
        super(taskExecutor, runnableExecutor);
        this.view = view;
        this.task = null;
    }


    @Override
    public void onTaskResult(SyncAction t, OperationResult result) {
        view.showDetail(t, result);
    }

    @Override
    public void onTaskStart(SyncAction t) {
        view.showHeader(t);
    }

    @Override
    public void onTaskProgress(SyncAction t, int progress, String msg) {
        view.showImage(t, progress);
    }

    private LogoDownloader createRepairDetail() {
        LogoDownloader detail = new LogoDownloader();
        detail.loadSettings();
        return detail;
    }
    private b0<LogoDownloader> loadImagesObservable() {
        return b0.z1(new Callable<g0<LogoDownloader>>() {
            @Override
            public g0<LogoDownloader> call() throws Exception {
                return b0.p3(createRepairDetail());
            }
        });
    }

    @Override
    public void loadImages() {

        this.task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_WAITING_COUNT);

        loadImagesObservable().M5(b_2.a()).e4(a_2.c()).c(new i0<LogoDownloader>() {
            @Override
            public void j(c_2 d) {
                disposable = d;
            }

            @Override
            public void r(LogoDownloader detail) {
                if (detail.isReady()) {
                    task.bind(detail);
                    task.advance();
                }
            }

            @Override
            public void e(Throwable t) {

            }

            @Override
            public void f() {
                disposable.w();
            }
        });


    }


    @Override
    public void uploadImage(final String sql, final String label) {


        loadImagesObservable().o2(new o<LogoDownloader, b0<byte[]>>() {
            @Override
            public b0<byte[]> apply(LogoDownloader logo) throws Exception {
                return new AssetReportFetcher(logo, sql, label).loadAssetReport();
            }
        }).M5(b_2.d()).e4(a_2.c()).c(new i0<Object>() {
            @Override
            public void j(c_2 d) {
                disposable = d;
            }

            @Override
            public void r(Object fetcher) {
                view.showImageData((byte[])fetcher, sql);
            }

            @Override
            public void e(Throwable t) {
                view.showError2(t.getMessage());
            }

            @Override
            public void f() {
                if (disposable != null && !disposable.k()) {
                    disposable.w();
                }
            }
        });


    }

    @Override
    public void destroy() {
        if (disposable != null && !disposable.k()) {
            disposable.w();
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
