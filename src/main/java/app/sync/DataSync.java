package app.sync;

import com.bratenix.init.PDroidApp;

import app.asset.AttachmentStore;
import app.asset.CheckInRecord;
import app.asset.CommonHelper;
import app.asset.CompanyRecord;
import app.auth.DatabaseTransfer;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;
import app.sync2.SyncController;
import app.ui.SyncActions.SyncAction;
import app.upload.ImageUploader;
import app.webservice.MessageBuilder;
import org.ksoap2.serialization.SoapObject;
import sync.SyncService;
import task.AbstractSyncTask;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The sync step used when the server has no ASP pages (PALIAS All/NoASP = y): the same
 * "sU~...&s1=..." messages as SyncController's FetchTask, sent through the SOAP method iTrackW
 * (companyName, sU, s1) of the server's web service.
 */
public class DataSync extends AbstractSyncTask implements SyncService {

    private static final int TIMEOUT_MS = 600000;

    private SyncService.ChangeListener listener;
    private SyncAction action;
    private LogoDownloader server;
    private boolean enabled = false;
    private boolean autoCommit = false;
    private boolean forceFetch = false;
    private boolean skipSync = false;
    private String search = "";
    private String location = "";
    private String image = "";
    private CheckInRecord progress;
    private MessageBuilder builder = new MessageBuilder();

    public DataSync(TaskExecutor manager, RunnableExecutor executor, SyncService.ChangeListener listener, SyncAction action) {
        super(manager, executor);
        this.listener = listener;
        this.action = action;
    }

    @Override
    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    @Override
    public void bind(LogoDownloader server) {
        this.server = server;
    }

    @Override
    public void request(String search) {
        this.search = search;
    }

    @Override
    public void send(String location, String image) {
        this.location = location;
        this.image = image;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public void setForceFetch(boolean forceFetch) {
        this.forceFetch = forceFetch;
    }

    public void setSkipSync(boolean skipSync) {
        this.skipSync = skipSync;
    }

    public void setProgress(CheckInRecord progress) {
        this.progress = progress;
    }

    @Override
    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onStart(action);
            }
        });
        OperationResult result;
        if (!CommonHelper.isOnline()) {
            result = new OperationResult(false, CommonHelper.getSettingOrDefault("00351", "No internet connectivity!"));
        } else {
            switch (action) {
                case FETCH:
                case FETCH_FAST:
                case FETCH_USER:
                case FETCH_CHANGE_DB:
                    result = fetchNewData();
                    break;
                case FETCH_WAITING_COUNT:
                    result = fetchWaitingCount();
                    break;
                case FETCH_REF:
                    // as SyncController's FETCH_REF: the data folders first
                    result = SyncController.isReady(records()) ? AttachmentStore.downloadAll()
                            : new OperationResult(false, CommonHelper.getSettingOrDefault("00469", "External sub-directories are missing. Enable storage permissions and ensure you have enough storage space on your device."));
                    break;
                case SEND_IMAGES:
                case SEND_SINGLE_IMAGE:
                    result = sendImages();
                    break;
                case ELOG_CHECKIN:
                    result = login("72");
                    if (result.isSuccess()) result = sendCheckIn(progress);
                    break;
                case ELOG_CHECKOUT:
                    result = SyncController.sendUpdates(records());
                    break;
                case ELOG_SENDALL:
                    result = SyncController.runTask(records(), forceFetch);
                    break;
                case SEND_UPDATES_FAST:
                    result = SyncController.fetchDbiResult(records());
                    break;
                case SEND_UPDATES:
                default:
                    SyncController controller = records();
                    result = SyncController.buildChangeResult(controller);
                    if (result.isSuccess()) result = SyncController.closeRepairDataWrapper(controller, null);
                    break;
            }
        }
        running = false;
        final OperationResult finalResult = result;
        if (!cancelled) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(action, finalResult);
                }
            });
        }
    }

    private void reportProgress(final int percent, final String text) {
        if (cancelled) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onError(action, percent, text);
            }
        });
    }

    // One iTrackW call; the answer counts when it starts with "OK", like the ASP pages' answers
    private OperationResult call(String sU, String s1, String step) {
        SoapObject request = builder.buildITrackWRequest(CommonHelper.substituteChars(server.getReportName()), sU, s1);
        String response = builder.sendWithTimeout(request, server.getBaseUrl(), "iTrackW", TIMEOUT_MS);
        if (response == null || !response.contains("iTrackWResult")) {
            return new OperationResult(false, CommonHelper.getSettingOrDefault("00446", "Server error") + " " + step + " (" + response + ")");
        }
        String value = CommonHelper.reverseSubstituteChars(
                response.substring(response.indexOf("=") + 1, response.lastIndexOf("}")).trim().replace(";", "").trim());
        if (!value.toUpperCase().startsWith("OK")) {
            return new OperationResult(false, step + " ERROR: (" + value + ")");
        }
        return new OperationResult(true, value);
    }

    private String credentials() {
        return CommonHelper.substituteChars(server.getHeaderText()) + "~" + CommonHelper.substituteChars(server.getFooterText()) + "~";
    }

    private OperationResult login(String key) {
        Date now = new Date();
        String date = (server.getReportTitle().toUpperCase().trim().startsWith("M") ? new SimpleDateFormat("MMddyy")
                : new SimpleDateFormat("ddMMyy")).format(now);
        String sU = "1~" + credentials() + key + "~" + new SimpleDateFormat("HH:mm:ss").format(now) + "~" + date + "~~"
                + CommonHelper.substituteChars(server.getContactInfo()) + "~~";
        OperationResult result = call(sU, "", key);
        if (!result.isSuccess()) {
            result = new OperationResult(false, CommonHelper.getSettingOrDefault("00447", "Login failed") + ": " + result.getMessage());
        }
        return result;
    }

    private OperationResult fetchWaitingCount() {
        OperationResult result = call("25~" + credentials(), "Repair~", "25");
        if (result.isSuccess()) {
            String[] values = result.getMessage().split("~");
            result = new OperationResult(true, values.length > 1 ? values[1] : "0");
        }
        return result;
    }

    // Login, the server prepares the data file in steps 100..1000, then the file is downloaded and installed
    private OperationResult fetchNewData() {
        if (action == SyncAction.FETCH_CHANGE_DB && !location.equals("")) {
            // the other company (TRSN3 row) becomes the current one, then its data is fetched
            CompanyRecord company = new CompanyRecord(location);
            if (!company.switchCompany(company.getCompanyName())) {
                return new OperationResult(false, "ERROR: Change Company Fetch failed - could not change company.");
            }
            server.loadSettings();
        }
        OperationResult result = login("10");
        for (int step = 100; result.isSuccess() && step <= 1000 && !cancelled; step += 100) {
            reportProgress(10 + step * 6 / 100, "");
            result = call("50~" + credentials(), step + "~", "50-" + step);
        }
        if (result.isSuccess() && !cancelled) {
            reportProgress(75, "");
            DatabaseTransfer transfer = new DatabaseTransfer(PDroidApp.getAppContext(), "pD.pdb", "/mnt/sdcard/data_test/");
            try {
                result = transfer.downloadDatabase(new URL(server.getBaseUrl() + server.getFooterText() + "/pD.pdb"));
                if (result.isSuccess()) {
                    reportProgress(90, "");
                    if (transfer.runSqlFileSafely()) {
                        LogoDownloader.downloadLogo();
                        result = new OperationResult(true, CommonHelper.getSettingOrDefault("00536", "Fetch new data completed successfully"));
                    } else {
                        result = new OperationResult(false, CommonHelper.getSettingOrDefault("00467", "ERROR: Could not process new data file."));
                    }
                }
            } catch (Exception e) {
                result = new OperationResult(false, e.toString());
            }
        }
        if (!result.isSuccess()) {
            result = new OperationResult(false, CommonHelper.getSettingOrDefault("00463", "ERROR: Could not complete 'Fetch New Data'.") + " (" + result.getMessage() + ")");
        }
        return result;
    }

    private OperationResult sendImages() {
        final OperationResult[] result = {new OperationResult(false, "")};
        // the uploader runs within this task: its callbacks run in line, so that its own result is returned
        new ImageUploader(manager, new RunnableExecutor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        }, new ImageUploader.UploadListener() {
            @Override
            public void onProgress(int count, int total) {
                reportProgress(total == 0 ? 100 : count * 100 / total, "");
            }

            @Override
            public void onComplete(OperationResult done) {
                result[0] = done;
            }
        }, 0).execute();
        return result[0];
    }

    // One e-log visitor record, as SyncController's sendRecord (record type 72)
    private OperationResult sendCheckIn(CheckInRecord record) {
        String s1 = CommonHelper.substituteChars(record.getRecordId()) + '~' +
                CommonHelper.substituteChars(record.getPatronName()) + '~' +
                CommonHelper.substituteChars(record.getPartyOf()) + '~' +
                CommonHelper.substituteChars(record.getLocName()) + '~' +
                CommonHelper.substituteChars(record.getCellNum()) + '~' +
                CommonHelper.substituteChars(record.getPatron2()) + '~' +
                CommonHelper.substituteChars(record.getPatron3()) + '~' +
                CommonHelper.substituteChars(record.getPatron4()) + '~' +
                CommonHelper.substituteChars(record.getPatron5()) + '~' +
                CommonHelper.substituteChars(record.getCheckInDate()) + '~' +
                CommonHelper.substituteChars(record.getCheckInTime()) + '~' +
                CommonHelper.substituteChars(record.getSmsOk()) + '~' +
                CommonHelper.substituteChars(record.getCheckOutDate()) + '~' +
                CommonHelper.substituteChars(record.getCheckOutTime()) + '~';
        OperationResult result = call("72~" + credentials(), s1, "72");
        if (result.isSuccess()) {
            String[] values = result.getMessage().split("~");
            if (values.length > 1) record.updateSmsOk(values[1].equals("Text-Not-Sent") ? "0" : "1");
            result = new OperationResult(true, "");
        }
        return result;
    }

    // SyncController's record building, each of its ASP requests (<page>.asp?sU=...&s1=...) sent as one iTrackW call
    private SyncController records() {
        return new SyncController(null, SyncController.Stage.Wireless, 0, null) {
            @Override
            protected OperationResult httpGet(String urlName, int timeOut, String progressText, String useStep) {
                String sU = urlName.substring(urlName.indexOf(".asp?sU=") + 8);
                int s1 = sU.toLowerCase().indexOf("&s1=");
                return s1 < 0 ? call(sU, "", useStep) : call(sU.substring(0, s1), sU.substring(s1 + 4), useStep);
            }
        };
    }
}
