package app.sync3;

import app.auth.DatabaseTransfer;
import app.auth.LogoDownloader;
import app.auth.OpResult;
import app.auth.OperationResult;
import app.asset.CommonHelper;
import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;
import app.core.soap.MessageBuilder;
import sync.BackupTarget;
import sync.BackupTarget.BackupListener;
import sync.SyncService.ErrorListener;
import app.sync.DataSync;
import app.sync.DatabaseBackup;
import app.ui.SyncActions.SyncAction;
import app.ui.repair.ComplexRepairPresenter;
import app.ui.repair.ComplexRepairPresenter.ComplexRepairView;
import app.ui.repair.base.BasePresenter;

import f.a.b0;
import f.a.g0;
import f.a.i0;
import f.a.e1.b_2;
import f.a.s0.d.a_2;
import f.a.u0.c_2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import l.f.e.m;

public class ComplexRepairPresenterImpl extends BasePresenter
        implements ComplexRepairPresenter, ErrorListener, BackupListener {

    private ComplexRepairView view;
    private DataSync task;
    private BackupTarget uploadTask;
    private c_2 disposable; // RxJava 2 disposable

    public ComplexRepairPresenterImpl(TaskExecutor taskExecutor, RunnableExecutor runnableExecutor, ComplexRepairView view) {
        super(taskExecutor, runnableExecutor);
        this.view = view;
        this.task = null;
        this.uploadTask = null;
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

    @Override
    public void onTaskMessage(String msg) {
        view.showMessage(msg);
    }

    @Override
    public void onTaskFinished() {
        view.dismissDialog();
    }

    @Override
    public void onTaskAlert(String msg) {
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

        m request = builder.buildRequest(command, msg, "");
        return sendAndCheck(request, url, builder);
    }

    private b0<LogoDownloader> loadRepairDetailObservable() {
        return b0.z1(new Callable<g0<LogoDownloader>>() {
            @Override
            public g0<LogoDownloader> call() throws Exception {
                return b0.p3(createRepairDetail());
            }
        });
    }

    private boolean sendAndCheck(m request, String url, MessageBuilder builder) {
        String result = builder.call(request, url, "iTrackW", 600000);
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
        loadRepairDetailObservable().M5(b_2.a()).e4(a_2.c()).c(new i0<LogoDownloader>() {
            @Override
            public void j(c_2 d) {
                disposable = d;
            }

            @Override
            public void r(LogoDownloader detail) {
                if (detail.isReady()) {
                    task.bind(detail);
                    task.setEnabled(enabled);
                    task.setSkipSync(false);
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
    public void sendRepair(String url, String file, String format, String page) {
        this.uploadTask = new DatabaseBackup(taskExecutor, runnableExecutor, this);
        this.uploadTask.setCredentials(url, file, format, page);
        this.uploadTask.advance();
    }


    @Override
    public void loadRepairRef() {
        this.task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_REF);
        loadRepairDetailObservable().M5(b_2.a()).e4(a_2.c()).c(new i0<LogoDownloader>() {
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
    public void start() {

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

    private b0<OpResult> fetchResult() {
        return b0.z1(new Callable<g0<OpResult>>() {
            @Override
            public g0<OpResult> call() throws Exception {
                return b0.p3(DatabaseTransfer.backup());
            }
        });
    }

    private b0<Boolean> submitObservable() {
        return b0.z1(new Callable<g0<Boolean>>() {
            @Override
            public g0<Boolean> call() throws Exception {
                return b0.p3(submitRepair());
            }
        });
    }

    @Override
    public void checkStatus() {
        fetchResult().M5(b_2.a()).e4(a_2.c()).c(new i0<OpResult>() {
            @Override
            public void j(c_2 d) {
                disposable = d;
            }

            @Override
            public void r(OpResult result) {
                if (disposable != null && !disposable.k()) {
                    disposable.w();
                }
                view.onCheckDone();
            }

            @Override
            public void e(Throwable t) {
                if (disposable != null && !disposable.k()) {
                    disposable.w();
                }
                view.onCheckDone();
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
    public void confirmSubmit(final SyncAction action) {
        submitObservable().M5(b_2.d()).e4(a_2.c()).c(new i0<Boolean>() {
            @Override
            public void j(c_2 d) {
                disposable = d;
            }

            @Override
            public void r(Boolean result) {
                if (disposable != null && !disposable.k()) {
                    disposable.w();
                }
                view.onSubmitResult(result, action);
            }

            @Override
            public void e(Throwable t) {
                if (disposable != null && !disposable.k()) {
                    disposable.w();
                }
                view.onSubmitResult(false, action);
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
    public void sendImages() {
        this.task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.SEND_IMAGES);
        loadRepairDetailObservable().M5(b_2.a()).e4(a_2.c()).c(new i0<LogoDownloader>() {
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


}
