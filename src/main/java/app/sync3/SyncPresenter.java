package app.sync3;

import app.asset.CheckInRecord;
import app.asset.CommonHelper;
import app.auth.DatabaseTransfer;
import app.auth.LogoDownloader;
import app.auth.OpResult;
import app.auth.OperationResult;
import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;
import app.core.message.MessageBuilder;
import app.sync.DataSync;
import app.ui.SyncActions.SyncAction;
import app.ui.repair.RepairPresenter;
import app.ui.repair.base.BasePresenter;
import sync.SyncService;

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

public class SyncPresenter extends BasePresenter implements RepairPresenter, SyncService.ChangeListener {
	private c_2 disposable;
	private RepairView callback = null;
    private DataSync syncTask = null;
	
	public SyncPresenter(TaskExecutor taskExecutor, RunnableExecutor runnableExecutor, RepairView view) {
		super(taskExecutor, runnableExecutor);
		this.callback = view;
	}

	@Override
	public void start() { 		}
	@Override
	public void stop() { 	}
	@Override
	public void resume() {		}

	@Override
	public void setBusy(boolean forceFetch) {
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.ELOG_SENDALL);
        accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {				
					syncTask.bind(t);
					syncTask.setForceFetch(forceFetch);
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();			
			}
			

			@Override
			public void e(Throwable e) {									
			}
		});
	}

	@Override
	public void saveRepair(final String value, final String path) {
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_CHANGE_DB);
        accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {				
					syncTask.bind(t);				
					syncTask.send(value, path);
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();			
			}
			

			@Override
			public void e(Throwable e) {									
			}
		});
	}
	
	
	@Override
	public void showMessage(String message) {
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.SEND_IMAGES);
        accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {				
					syncTask.bind(t);				
					syncTask.request(message);
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();			
			}
			

			@Override
			public void e(Throwable e) {									
			}
        });
	}
	
	@Override
	public void showWarning(String message) {
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.SEND_UPDATES);
        accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {
					
					syncTask.bind(t);
					syncTask.request(message);
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();			
			}
			

			@Override
			public void e(Throwable e) {									
			}
		});
	}
	
	@Override
	public void setEditable(final boolean check) {
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.SEND_UPDATES_FAST);
        accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {				
					syncTask.bind(t);		
					syncTask.setAutoCommit(check);
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();			
			}
			

			@Override
			public void e(Throwable e) {									
			}
		});
	}
	
	
	
	@Override
	public void setStatus(String value, final boolean eagerCheckin) {
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH);
        accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {				
					syncTask.bind(t);				
					syncTask.request(value);
					syncTask.setEnabled(eagerCheckin);
					syncTask.setSkipSync(false);
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();			
			}
			

			@Override
			public void e(Throwable e) {									
			}
		});
	}
	
	@Override
	public void refresh() {
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_WAITING_COUNT);
        accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {				
					syncTask.bind(t);
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();			
			}
			

			@Override
			public void e(Throwable e) {									
			}
		});
	}
	
	@Override
	public void loadDetail() {	
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_REF);
        accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {				
					syncTask.bind(t);
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();
			}
			
			@Override
			public void e(Throwable e) {									
			}
		});
	}
	
	@Override
	public void clearDetail() {
		loadSettings().M5(b_2.a()).e4(a_2.c())
        .c(new i0<OpResult>() {
			
			@Override
			public void r(OpResult t) {				
				if(disposable!=null && !disposable.k()) {
					disposable.w();
				}
				callback.hideDialog();								
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				if(disposable!=null && !disposable.k()) {
					disposable.w();
				}
			}
			
			@Override
			public void e(Throwable e) {									
				if(disposable!=null && !disposable.k()) {
					disposable.w();
				}
				callback.hideDialog();
			}
		});
	}
	
	@Override
	public void sendRepairData(final String repairId, final String totalTime) {
        repairObservable(repairId)
		.M5(b_2.d()).e4(a_2.c())
        .c(new i0<Boolean>() {			
			@Override
			public void r(Boolean t) {					
				if(disposable!=null && !disposable.k()) {
					disposable.w();
				}
				callback.showConfirm(t, repairId, totalTime);					
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				if(disposable!=null && !disposable.k()) {
					disposable.w();
				}			
			}
			
			@Override
			public void e(Throwable e) {									
				if(disposable!=null && !disposable.k()) {
					disposable.w();
				}
				callback.showConfirm(false, repairId, totalTime);				
			}
		});
	}
	
	@Override
	public void finishRepair() {
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.ELOG_CHECKOUT);
        accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {				
					syncTask.bind(t);
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();			
			}
			

			@Override
			public void e(Throwable e) {									
			}
		});
	}

	@Override
	public void reset() {
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_FAST);
        accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {				
					syncTask.bind(t);
					syncTask.setSkipSync(false);
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();			
			}
			

			@Override
			public void e(Throwable e) {									
			}
		});
	}
	
	@Override
	public void handleResult(CheckInRecord progress) {
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.ELOG_CHECKIN);
		accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {			
					syncTask.bind(t);					
					syncTask.setProgress(progress);
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();			
			}
			

			@Override
			public void e(Throwable e) {									
			}
		});
	}
	
	@Override
	public void showTitle(String value) {
		syncTask = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.SEND_SINGLE_IMAGE);
		accountObservable().M5(b_2.a()).e4(a_2.c())
        .c(new i0<LogoDownloader>() {
			
			@Override
			public void r(LogoDownloader t) {				
				if(t.isReady()) {			
					syncTask.bind(t);					
					syncTask.request(value);					
					syncTask.advance();
				}
			}
			
			@Override
			public void j(c_2 d) {
				disposable = d;
			}
			
			@Override
			public void f() {
				disposable.w();			
			}
			

			@Override
			public void e(Throwable e) {									
			}
		});
	}
	
	@Override
	public void onMessage(String message) {
	}
	
	@Override
	public void onResult(SyncAction action, OperationResult result) {
		callback.showDetail(action, result);
	}
	
	@Override
	public void onStart(SyncAction action) {
		callback.showHeader(action);		
	}
	@Override
	public void onError(SyncAction action, int localizedMessage, String string) {
		callback.showStep(action, localizedMessage, string);
	}
		
	@Override
	public void destroy() {
		if(disposable!=null && !disposable.k()) {
			disposable.w();
		}
		if(syncTask!=null && syncTask.isRunning()) {
			syncTask.cancel();
		}
	}

	// Builds the tilde-separated tracking record and posts it to the service
	private boolean sendTrackRequest(String url, String repairId, String userName, String password, String dateFormat, String status) {
		Date date = new Date();
		String credentials = CommonHelper.normalize(userName) + "~" + CommonHelper.normalize(password) + "~";
		String prefix = "1~" + credentials;
		String day = (dateFormat.toUpperCase().trim().startsWith("M") ? new SimpleDateFormat("MMddyy")
				: new SimpleDateFormat("ddMMyy")).format(date);
		String record = prefix + status + "~" + new SimpleDateFormat("HH:mm:ss").format(date) + "~" + day + "~~~~~~";
		MessageBuilder builder = new MessageBuilder();
		return submit(builder.buildRequest(CommonHelper.normalize(repairId), record, ""), url, builder);
	}

	private b0<OpResult> loadSettings() {
		return b0.z1(new Callable<g0<OpResult>>() {
			@Override
			public g0<OpResult> call() throws Exception {
				return b0.p3(DatabaseTransfer.execute());
			}
		});
	}

	private boolean postRepair(String repairId) {
		LogoDownloader account = loadAccount();
		return sendTrackRequest(account.getServiceUrl(), repairId, account.getUserName(), account.getPassword(), account.getDateFormat(), "0");
	}

	// Takes the value between "=" and the closing brace of a response, without semicolons
	private String extractValue(String response) {
		return response.substring(response.indexOf("=") + 1, response.lastIndexOf("}")).trim().replace(";", "").trim();
	}

	private LogoDownloader loadAccount() {
		LogoDownloader account = new LogoDownloader();
		account.load();
		return account;
	}

	private b0<LogoDownloader> accountObservable() {
		return b0.z1(new Callable<g0<LogoDownloader>>() {
			@Override
			public g0<LogoDownloader> call() throws Exception {
				return b0.p3(loadAccount());
			}
		});
	}

	private boolean submit(m request, String url, MessageBuilder builder) {
		String response = builder.sendRequest(request, url, "iTrackW", 600000);
		if (response != null && response.contains("iTrackWResult")) {
			extractValue(response);
			return true;
		}
		return false;
	}

	private b0<Boolean> repairObservable(final String repairId) {
		return b0.z1(new Callable<g0<Boolean>>() {
			@Override
			public g0<Boolean> call() throws Exception {
				return b0.p3(postRepair(repairId));
			}
		});
	}
	
}
