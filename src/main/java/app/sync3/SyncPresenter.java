/*
 * Runs sync and repair actions for a view: most action methods build a DataSync for one
 * SyncAction, load account settings on a computation thread, then bind and start the task on the
 * Android main thread if the settings report ready. DataSync reports progress back through the
 * SyncService.ChangeListener methods, which forward each event to the RepairView. The fields
 * disposable and syncTask are shared by every action and hold only the most recent subscription
 * and task, and destroy releases exactly those two. Separate paths run a database backup and post
 * a tilde-separated repair tracking record over SOAP, each handing its outcome to the view.
 */
package app.sync3;

import app.asset.CheckInRecord;
import app.asset.CommonHelper;
import app.auth.DatabaseTransfer;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;
import app.webservice.MessageBuilder;
import app.sync.DataSync;
import app.ui.SyncActions.SyncAction;
import app.ui.repair.RepairPresenter;
import app.ui.repair.base.BasePresenter;
import sync.SyncService;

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

public class SyncPresenter extends BasePresenter implements RepairPresenter, SyncService.ChangeListener {
	/**
	 * Overwritten in every onSubscribe, so it holds only the latest subscription; earlier ones are
	 * no longer reachable from destroy.
	 */
	private Disposable disposable;
	/**
	 * View that receives every result, header, step, dialog and confirm callback; it is set once
	 * in the constructor and never checked for null.
	 */
	private RepairView callback = null;
    /**
     * Latest DataSync created by any action method; destroy cancels it only if it is still
     * running.
     */
    private DataSync syncTask = null;
	
	public SyncPresenter(TaskExecutor taskExecutor, RunnableExecutor runnableExecutor, RepairView view) {
		super(taskExecutor, runnableExecutor);
		this.callback = view;
	}

	/**
	 * start, stop and resume do nothing; work begins only when one of the action methods is
	 * called.
	 */
	@Override
	public void start() { 		}
	@Override
	public void stop() { 	}
	@Override
	public void resume() {		}

	/**
	 * Runs an ELOG_SENDALL task, passing forceFetch to it before it is advanced.
	 */
	@Override
	public void setBusy(boolean forceFetch) {
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.ELOG_SENDALL);
		syncTask = task;
        // Observable.defer delays loadAccount until subscription, so settings load on the
        // computation scheduler; observeOn moves bind and advance onto the main thread.
        accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				// When the account is not ready the task is never bound or advanced, but syncTask
				// still refers to it.
				if(t.isReady()) {				
					task.bind(t);
					task.setForceFetch(forceFetch);
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				// Stored in the shared field so destroy can cancel this call; a later action call
				// replaces it.
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				// Observable.just emits one account and then completes, so this runs right after
				// onNext.
				own.dispose();			
			}
			

			// A failure while loading settings produces no view callback, and the task is not
			// started.
			@Override
			public void onError(Throwable e) {									
			}
		});
	}

	/**
	 * Runs a FETCH_CHANGE_DB task and hands value and path to it through send.
	 */
	@Override
	public void saveRepair(final String value, final String path) {
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_CHANGE_DB);
		syncTask = task;
        accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				if(t.isReady()) {				
					task.bind(t);				
					// The task is configured after bind and before advance, the same order every
					// action method uses.
					task.send(value, path);
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				own.dispose();			
			}
			

			@Override
			public void onError(Throwable e) {									
			}
		});
	}
	
	
	/**
	 * Runs a SEND_IMAGES task with message passed through request.
	 */
	@Override
	public void showMessage(String message) {
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.SEND_IMAGES);
		syncTask = task;
        accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				if(t.isReady()) {				
					task.bind(t);				
					task.request(message);
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				own.dispose();			
			}
			

			@Override
			public void onError(Throwable e) {									
			}
        });
	}
	
	/**
	 * Same as showMessage except that the task uses SEND_UPDATES.
	 */
	@Override
	public void showWarning(String message) {
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.SEND_UPDATES);
		syncTask = task;
        accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				if(t.isReady()) {
					
					task.bind(t);
					task.request(message);
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				own.dispose();			
			}
			

			@Override
			public void onError(Throwable e) {									
			}
		});
	}
	
	/**
	 * Runs a SEND_UPDATES_FAST task with auto-commit set from check.
	 */
	@Override
	public void setEditable(final boolean check) {
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.SEND_UPDATES_FAST);
		syncTask = task;
        accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				if(t.isReady()) {				
					task.bind(t);		
					task.setAutoCommit(check);
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				own.dispose();			
			}
			

			@Override
			public void onError(Throwable e) {									
			}
		});
	}
	
	
	
	/**
	 * Runs a FETCH task with value as its request, eagerCheckin as the enabled flag and skip-sync
	 * cleared.
	 */
	@Override
	public void setStatus(String value, final boolean eagerCheckin) {
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH);
		syncTask = task;
        accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				if(t.isReady()) {				
					task.bind(t);				
					task.request(value);
					task.setEnabled(eagerCheckin);
					task.setSkipSync(false);
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				own.dispose();			
			}
			

			@Override
			public void onError(Throwable e) {									
			}
		});
	}
	
	/**
	 * Runs a FETCH_WAITING_COUNT task with no settings beyond the bound account.
	 */
	@Override
	public void refresh() {
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_WAITING_COUNT);
		syncTask = task;
        accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				if(t.isReady()) {				
					task.bind(t);
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				own.dispose();			
			}
			

			@Override
			public void onError(Throwable e) {									
			}
		});
	}
	
	/**
	 * Runs a FETCH_REF task with no settings beyond the bound account.
	 */
	@Override
	public void loadDetail() {	
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_REF);
		syncTask = task;
        accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				if(t.isReady()) {				
					task.bind(t);
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				own.dispose();
			}
			
			@Override
			public void onError(Throwable e) {									
			}
		});
	}
	
	/**
	 * Runs DatabaseTransfer.backup on the computation scheduler; it leaves syncTask unchanged and
	 * reports only by hiding the dialog.
	 */
	@Override
	public void clearDetail() {
		loadSettings().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<OperationResult>() {
			private Disposable own;
			
			@Override
			public void onNext(OperationResult t) {				
				// The subscription is disposed as soon as the single result arrives, so the check
				// in onComplete finds it already disposed.
				if(own!=null && !own.isDisposed()) {
					own.dispose();
				}
				// The dialog is hidden whatever the backup returned, and onError hides it too.
				callback.hideDialog();								
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				if(own!=null && !own.isDisposed()) {
					own.dispose();
				}
			}
			
			@Override
			public void onError(Throwable e) {									
				if(own!=null && !own.isDisposed()) {
					own.dispose();
				}
				callback.hideDialog();
			}
		});
	}
	
	/**
	 * Posts the repair tracking record on the io scheduler and passes the boolean outcome, with
	 * both ids, to showConfirm.
	 */
	@Override
	public void sendRepairData(final String repairId, final String totalTime) {
        repairObservable(repairId)
		.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Boolean>() {			
			private Disposable own;
			@Override
			public void onNext(Boolean t) {					
				if(own!=null && !own.isDisposed()) {
					own.dispose();
				}
				callback.showConfirm(t, repairId, totalTime);					
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				if(own!=null && !own.isDisposed()) {
					own.dispose();
				}			
			}
			
			@Override
			public void onError(Throwable e) {									
				if(own!=null && !own.isDisposed()) {
					own.dispose();
				}
				// Any exception while posting is reported to the view as a false confirmation.
				callback.showConfirm(false, repairId, totalTime);				
			}
		});
	}
	
	/**
	 * Runs an ELOG_CHECKOUT task with no settings beyond the bound account.
	 */
	@Override
	public void finishRepair() {
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.ELOG_CHECKOUT);
		syncTask = task;
        accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				if(t.isReady()) {				
					task.bind(t);
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				own.dispose();			
			}
			

			@Override
			public void onError(Throwable e) {									
			}
		});
	}

	/**
	 * Runs a FETCH_FAST task with skip-sync cleared.
	 */
	@Override
	public void reset() {
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.FETCH_FAST);
		syncTask = task;
        accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				if(t.isReady()) {				
					task.bind(t);
					task.setSkipSync(false);
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				own.dispose();			
			}
			

			@Override
			public void onError(Throwable e) {									
			}
		});
	}
	
	/**
	 * Runs an ELOG_CHECKIN task carrying the given CheckInRecord.
	 */
	@Override
	public void handleResult(CheckInRecord progress) {
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.ELOG_CHECKIN);
		syncTask = task;
		accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				if(t.isReady()) {			
					task.bind(t);					
					task.setProgress(progress);
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				own.dispose();			
			}
			

			@Override
			public void onError(Throwable e) {									
			}
		});
	}
	
	/**
	 * Runs a SEND_SINGLE_IMAGE task with value passed through request.
	 */
	@Override
	public void showTitle(String value) {
		final DataSync task = new DataSync(taskExecutor, runnableExecutor, this, SyncAction.SEND_SINGLE_IMAGE);
		syncTask = task;
		accountObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LogoDownloader>() {
			private Disposable own;
			
			@Override
			public void onNext(LogoDownloader t) {				
				if(t.isReady()) {			
					task.bind(t);					
					task.request(value);					
					task.advance();
				}
			}
			
			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				own = d;
			}
			
			@Override
			public void onComplete() {
				own.dispose();			
			}
			

			@Override
			public void onError(Throwable e) {									
			}
		});
	}
	
	/**
	 * Message events from DataSync are ignored; the three listener methods that follow forward to
	 * the view unchanged.
	 */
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
		
	/**
	 * Disposes the latest subscription and cancels the latest task only; earlier calls whose
	 * fields were overwritten are not reached here.
	 */
	@Override
	public void destroy() {
		if(disposable!=null && !disposable.isDisposed()) {
			disposable.dispose();
		}
		if(syncTask!=null && syncTask.isRunning()) {
			syncTask.cancel();
		}
	}

	// Builds the tilde-separated tracking record and posts it to the service
	private boolean sendTrackRequest(String url, String repairId, String userName, String password, String dateFormat, String status) {
		// One Date feeds both the time and the day fields, so the two always describe the same
		// moment.
		Date date = new Date();
		// User name and password pass through CommonHelper.substituteChars, and each is followed
		// by a tilde.
		String credentials = CommonHelper.substituteChars(userName) + "~" + CommonHelper.substituteChars(password) + "~";
		String prefix = "1~" + credentials;
		// The format is chosen from the first letter after trimming and upper-casing: " m/d/y "
		// becomes "M/D/Y" and gives month-day-year, while "d/m/y" gives day-month-year, each as
		// six digits.
		String day = (dateFormat.toUpperCase().trim().startsWith("M") ? new SimpleDateFormat("MMddyy")
				: new SimpleDateFormat("ddMMyy")).format(date);
		// With status "0" at 14:05:09 the record reads "1~user~pass~0~14:05:09~" followed by the
		// six-digit day and six trailing tildes.
		String record = prefix + status + "~" + new SimpleDateFormat("HH:mm:ss").format(date) + "~" + day + "~~~~~~";
		MessageBuilder builder = new MessageBuilder();
		return submit(builder.buildITrackWRequest(CommonHelper.substituteChars(repairId), record, ""), url, builder);
	}

	/**
	 * Deferred so that DatabaseTransfer.backup runs on the subscribing scheduler and not on the
	 * caller's thread.
	 */
	private Observable<OperationResult> loadSettings() {
		return Observable.defer(new Callable<ObservableSource<OperationResult>>() {
			@Override
			public ObservableSource<OperationResult> call() throws Exception {
				return Observable.just(DatabaseTransfer.backup());
			}
		});
	}

	/**
	 * Loads fresh settings and maps them onto the request: header text as user name, footer text
	 * as password, report title as date format, with status "0".
	 */
	private boolean postRepair(String repairId) {
		LogoDownloader account = loadAccount();
		return sendTrackRequest(account.getBaseUrl(), repairId, account.getHeaderText(), account.getFooterText(), account.getReportTitle(), "0");
	}

	// Takes the value between "=" and the closing brace of a response, without semicolons
	private String extractValue(String response) {
		// For "iTrackWResult=abc;}" the text between "=" and the last "}" is "abc;", which becomes
		// "abc"; a response with no "}" makes substring throw.
		return response.substring(response.indexOf("=") + 1, response.lastIndexOf("}")).trim().replace(";", "").trim();
	}

	/**
	 * Each call builds a new LogoDownloader and fills it through loadSettings, so no account state
	 * is kept between actions.
	 */
	private LogoDownloader loadAccount() {
		LogoDownloader account = new LogoDownloader();
		account.loadSettings();
		return account;
	}

	/**
	 * Emits one freshly loaded account each time it is subscribed; every action method subscribes
	 * once.
	 */
	private Observable<LogoDownloader> accountObservable() {
		return Observable.defer(new Callable<ObservableSource<LogoDownloader>>() {
			@Override
			public ObservableSource<LogoDownloader> call() throws Exception {
				return Observable.just(loadAccount());
			}
		});
	}

	private boolean submit(SoapObject request, String url, MessageBuilder builder) {
		// Sends the request under the "iTrackW" operation name with the fixed timeout value.
		String response = builder.sendWithTimeout(request, url, "iTrackW", 600000);
		// Success means only that a non-null response contains "iTrackWResult"; a null or
		// different response returns false.
		if (response != null && response.contains("iTrackWResult")) {
			extractValue(response);
			return true;
		}
		return false;
	}

	/**
	 * Deferred so that the network post in postRepair runs on the io scheduler chosen by
	 * sendRepairData.
	 */
	private Observable<Boolean> repairObservable(final String repairId) {
		return Observable.defer(new Callable<ObservableSource<Boolean>>() {
			@Override
			public ObservableSource<Boolean> call() throws Exception {
				return Observable.just(postRepair(repairId));
			}
		});
	}
	
}
