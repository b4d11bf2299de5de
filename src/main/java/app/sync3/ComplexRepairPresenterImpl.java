package app.sync3;

import app.auth.DatabaseTransfer;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.asset.CommonHelper;
import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;
import app.webservice.MessageBuilder;
import sync.BackupTarget;
import sync.BackupTarget.BackupListener;
import sync.SyncService.ChangeListener;
import app.sync.DataSync;
import app.sync.DatabaseBackup;
import app.ui.SyncActions.SyncAction;
import app.ui.repair.ComplexRepairPresenter;
import app.ui.repair.ComplexRepairPresenter.ComplexRepairView;
import app.ui.repair.base.BasePresenter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.ksoap2.serialization.SoapObject;

public class ComplexRepairPresenterImpl extends BasePresenter
        implements ComplexRepairPresenter, ChangeListener, BackupListener {

    private ComplexRepairView view;
    private DataSync task;
    private BackupTarget uploadTask;
    private Disposable disposable; // RxJava 2 disposable

    public ComplexRepairPresenterImpl(TaskExecutor taskExecutor, RunnableExecutor runnableExecutor, ComplexRepairView view) {
        super(taskExecutor, runnableExecutor);
        this.view = view;
        this.task = null;
        this.uploadTask = null;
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

    @Override
    public void onSuccess(String msg) {
        view.showMessage(msg);
    }

    @Override
    public void onStart() {
        view.dismissDialog();
    }

    @Override
    public void onFailure(String msg) {
        view.showAlert(msg);
    }

    private boolean submitRepair() {
        LogoDownloader detail = createRepairDetail();
        return sendRepairRequest(detail.getBaseUrl(),
                detail.getReportName(),
                detail.getHeaderText(),
                detail.getFooterText(),
                detail.getReportTitle(),
                "0");
    }

    private boolean sendRepairRequest(String url, String command, String tag, String user, String jobNum, String braces) {
        Date d = new Date();

        String tag2 = CommonHelper.substituteChars(tag);
        String user2 = CommonHelper.substituteChars(user);

        // tilde-separated payload: 1~tag~user~value~time~date~~~~~~
        String header = tag2 + "~" + user2 + "~";
        String msg = "1~" + header;

        SimpleDateFormat format2;
        if (jobNum.toUpperCase().trim().startsWith("M")) {
            format2 = new SimpleDateFormat("MMddyy");
        } else {
            format2 = new SimpleDateFormat("ddMMyy");
        }

        String s2 = format2.format(d);
        String time = new SimpleDateFormat("HH:mm:ss").format(d);

        msg = msg + braces + "~" + time + "~" + s2 + "~~~~~~";

        MessageBuilder builder = new MessageBuilder();
        command = CommonHelper.substituteChars(command);

        SoapObject request = builder.buildITrackWRequest(command, msg, "");
        return sendAndCheck(request, url, builder);
    }

    private Observable<LogoDownloader> loadRepairDetailObservable() {
        return Observable.defer(new Callable<ObservableSource<LogoDownloader>>() {
            @Override
            public ObservableSource<LogoDownloader> call() throws Exception {
                return Observable.just(createRepairDetail());
            }
        });
    }

    private boolean sendAndCheck(SoapObject request, String url, MessageBuilder builder) {
        String result = builder.sendWithTimeout(request, url, "iTrackW", 600000);
        boolean flag = false;
        if (result != null) {
            if (result.contains("iTrackWResult")) {
                String value = extractValue(result);
                flag = true;
            }
        }
        return flag;
    }



    private String extractValue(String tag) {
        int start = tag.indexOf("=") + 1;
        int end = tag.lastIndexOf("}");
        String str = tag.substring(start, end).trim();
        return str.replace(";", "").trim();
    }

    private LogoDownloader createRepairDetail() {
        LogoDownloader logo = new LogoDownloader();
        logo.loadSettings();
        return logo;
    }

    @Override
    public void loadRepair(final boolean enabled) {
        this.task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH);
        loadRepairDetailObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LogoDownloader>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(LogoDownloader detail) {
                if (detail.isReady()) {
                    task.bind(detail);
                    task.setEnabled(enabled);
                    task.setSkipSync(false);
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
    public void sendRepair(String url, String file, String format, String page) {
        this.uploadTask = new DatabaseBackup(taskExecutor, runnableExecutor, this);
        this.uploadTask.setCredentials(url, file, format, page);
        this.uploadTask.advance();
    }


    @Override
    public void loadRepairRef() {
        this.task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_REF);
        loadRepairDetailObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LogoDownloader>() {
            @Override
            public void onSubscribe(Disposable d) {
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
                disposable.dispose();
            }
        });
    }


    @Override
    public void start() {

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

    private Observable<OperationResult> fetchResult() {
        return Observable.defer(new Callable<ObservableSource<OperationResult>>() {
            @Override
            public ObservableSource<OperationResult> call() throws Exception {
                return Observable.just(DatabaseTransfer.backup());
            }
        });
    }

    private Observable<Boolean> submitObservable() {
        return Observable.defer(new Callable<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> call() throws Exception {
                return Observable.just(submitRepair());
            }
        });
    }

    @Override
    public void checkStatus() {
        fetchResult().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<OperationResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(OperationResult result) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
                view.onCheckDone();
            }

            @Override
            public void onError(Throwable t) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
                view.onCheckDone();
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
    public void confirmSubmit(final SyncAction action) {
        submitObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(Boolean result) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
                view.onSubmitResult(result, action);
            }

            @Override
            public void onError(Throwable t) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
                view.onSubmitResult(false, action);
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
    public void sendImages() {
        this.task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.SEND_IMAGES);
        loadRepairDetailObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LogoDownloader>() {
            @Override
            public void onSubscribe(Disposable d) {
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
                disposable.dispose();
            }
        });
    }


}
