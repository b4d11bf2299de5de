package app.sync2;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.bratenix.init.PDroidApp;

import app.asset.AttachmentStore;
import app.asset.CommonHelper;
import app.asset.CompanyRecord;
import app.asset.GlobalSettings;
import app.asset.TrsnStore;
import app.auth.DatabaseMerger;
import app.auth.DatabaseTransfer;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.db.option.IntCallback;
import app.inspection.DatabaseHelper;
import app.net.RestClient;
import app.ui.list.FieldGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class SyncController {

	public interface SyncListener {

		 void onStarted(RequestType type);

		 void onProgress(RequestType type, int progress, String message);

		 void onFinished(RequestType type, OperationResult result, boolean success);
	}

	private Activity activity = null;

	private TrsnStore settings = null;

	private Stage currentMode = null;

	private String message = "";

	private boolean done = false;

	private boolean busy = false;

	public enum RequestType {
		FETCH,
		SEND_UPDATE,
		SEND_IMAGES,
		SEND_ONE_IMAGE,
		CONFIG,
		FETCH_REF,
		FETCH_DBI,
		FETCH_CHANGE_DB,
		FETCH_WAITING_COUNT,
		SEND_UPDATE_FAST,
		FETCH_FAST,
		REQUEST_ACTIVATE,
		ELOG_CHECKIN,
		ELOG_CHECKOUT,
		ELOG_SENDALL
	}

	public enum Stage {
		Configuration,
		Wireless,
		Initalization,
		FetchDBI,
		FetchCount,
		ViewRepairDetail,
		RequestToActivate,
		Proximity,
		Elog
	}

	private static final int TIMEOUT_MS = 600000;

	private static final int SHORT_TIMEOUT_MS = 20000;

	private static final String UPLOAD_FILE_METHOD = "UploadFile";

	private static final String UPLOAD_FILE2_METHOD = "UploadFile2";

	private static final String TEST_CONNECTION_METHOD = "TestConnection";

	private static final String TEST_CONNECTION2_METHOD = "TestConnection2";

	private static final String SAVE_FILE_TO_DATABASE_METHOD = "SaveFileToDatabase";

	private static final String SAVE_FILE_TO_DATABASE2_METHOD = "SaveFileToDatabase2";

	private static final String DELETE_FILE_METHOD = "DeleteFile";

	private static final String DELETE_FILE2_METHOD = "DeleteFile2";

	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private static String SERVICE_URL = "http://127.0.0.1/itrackw/BratenixWebService/BratenixService.asmx";

	public class FetchTask extends AsyncTask<String, Integer, OperationResult> {

		private String deviceId = "";

		private String companyName2 = "";

		private String password = "";

		private String deviceId2 = "";

		private String deviceId3 = "";

		private String deviceName = "";

		private String configParam = "";

		private RequestType action;

		private String directory;

		private String baseUrl;

		private CompanyRecord company;

		private String companyName;

		private FieldGroup callback;

		private boolean cancelled = false;

		private OperationResult fetchNewData2() {
			final LogoDownloader objLogoDownloader = new LogoDownloader();
			objLogoDownloader.loadSettings();
			// held in an array so that the download callback can replace it
			final OperationResult[] objResult = new OperationResult[1];
			boolean success = false;
			if (SyncController.this.getSucceeded()) {
				objResult[0] = requestLogin(
								objLogoDownloader.getBaseUrl(),
								objLogoDownloader.getReportName(),
								objLogoDownloader.getHeaderText(),
								objLogoDownloader.getFooterText(),
								objLogoDownloader.getReportTitle(),
								CommonHelper.substituteChars(objLogoDownloader.getContactInfo()),
								CommonHelper.substituteChars(objLogoDownloader.getLogoPath()),
								"Step 1 of 15...",
								"10"
				);
			}
			else {
				objResult[0] = requestLogin(
								objLogoDownloader.getBaseUrl(),
								objLogoDownloader.getReportName(),
								objLogoDownloader.getHeaderText(),
								objLogoDownloader.getFooterText(),
								objLogoDownloader.getReportTitle(),
								CommonHelper.substituteChars(objLogoDownloader.getContactInfo()),
								"",
								"Step 1 of 15...",
								"10"
				);
			}
			if (objResult[0].isSuccess()) {
				this.publishProgress(15);
				fetchStartup(TIMEOUT_MS);
					objResult[0] = requestRepairData(
									objLogoDownloader.getBaseUrl(),
									objLogoDownloader.getReportName(),
									objLogoDownloader.getHeaderText(),
									objLogoDownloader.getFooterText(),
									"100",
									"Server error 50-100",
									"Step 3-50-100 failed...",
									"Step 3 of 15..."
					);
					if (objResult[0].isSuccess()) {
						this.publishProgress(25);
							objResult[0] = requestRepairData(
											objLogoDownloader.getBaseUrl(),
											objLogoDownloader.getReportName(),
											objLogoDownloader.getHeaderText(),
											objLogoDownloader.getFooterText(),
											"300",
											"Server error 50-300",
											"Step 5-50-300 failed...",
											"Step 5 of 15..."
							);
						if (objResult[0].isSuccess()) {
							this.publishProgress(40);
							objResult[0] = requestRepairData(
											objLogoDownloader.getBaseUrl(),
											objLogoDownloader.getReportName(),
											objLogoDownloader.getHeaderText(),
											objLogoDownloader.getFooterText(),
											"600",
											"Server error 50-600",
											"Step 8-50-600 failed...",
											"Step 8 of 15..."
							);
							if (objResult[0].isSuccess()) {
								success = true;
							}
						}
					}
			}
			else {
				success = false;
			}
			if (success) {
				this.publishProgress(75);
				if (sendCustom(objLogoDownloader.getBaseUrl(), objLogoDownloader.getReportName(), objLogoDownloader.getHeaderText(), objLogoDownloader.getFooterText(), "1501").getMessage().trim().startsWith("OK")) {
					String strLogoUrl = objLogoDownloader.getBaseUrl();
					final RestClient rc = new RestClient(strLogoUrl + objLogoDownloader.getFooterText() + "/iBratenix.pdb", "pdroid_new.db",
							new RestClient.Callback() {
								@Override
								public void onTextReceived(String response) {
									String strError = "";
									if (!response.equalsIgnoreCase("")) {
										showError(CommonHelper.reverseSubstituteChars(response));
										if (response.charAt(0) >= ' ' && response.charAt(0) <= '~' && !response.startsWith("<!")) {
											strError = CommonHelper.reverseSubstituteChars(response);
											objResult[0] = new OperationResult(true, "");
										}
										else {
											strError = CommonHelper.reverseSubstituteChars(response);
											String error = CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files.");
											objResult[0] = new OperationResult(false, error + "(" + strError + ")");
										}
										if (!strError.toUpperCase().startsWith("OK")) {
											String ef = "";
											if (objResult[0].getMessage().trim().compareToIgnoreCase("") != 0) {
												ef = "(" + objResult[0].getMessage() + ")";
											}
											String error = CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files.");
											objResult[0] = new OperationResult(false, error + ef + " ERROR: (" + strError + " | " + CommonHelper.substituteChars(strError) + ")");
										}
									} else {
										objResult[0] = downloadDb(objLogoDownloader, objResult[0]);
									}
								}

								@Override
								public void onFileReceived(File file) {
									FetchTask.this.publishProgress(85);
									DatabaseMerger objDatabaseMerger = new DatabaseMerger();
									objDatabaseMerger.mergeDatabase(file);
									objDatabaseMerger.deleteFile(file);
								}
							});
					rc.setProgressListener(new IntCallback() {
						@Override
						public void onProgress(int value) {
							FetchTask.this.publishProgress(value);
						}
					});
					try {
						rc.request(RestClient.HttpMethod.HTTP_GET, TIMEOUT_MS);
					} catch (Exception e) {
						String error = CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files.");
						objResult[0] = new OperationResult(false, error);
					}
				} else {
					DatabaseTransfer objDatabaseTransfer = new DatabaseTransfer(PDroidApp.getAppContext(), "pD.pdb", "/mnt/sdcard/data_test/");
					try {
						String strDbUrl = objLogoDownloader.getBaseUrl() + objLogoDownloader.getFooterText() + "/pD.pdb";
						OperationResult downloadResult = objDatabaseTransfer.downloadDatabase(new URL(strDbUrl));
						if (downloadResult.isSuccess()) {
							boolean success2 = objDatabaseTransfer.runSqlFileSafely();
							if (!success2) {
								String error = CommonHelper.getSettingOrDefault("00468", "ERROR: Could not copy database files.");
								objResult[0] = new OperationResult(false, error);
							}
						} else {
							String error = CommonHelper.getSettingOrDefault("00466", "ERROR: Could not download temporary data file from server.");
							objResult[0] = new OperationResult(false, error + " (" + downloadResult.getMessage() + ")");
						}
					} catch (MalformedURLException e) {
						String error = CommonHelper.getSettingOrDefault("00466", "ERROR: Could not download temporary data file from server.");
						objResult[0] = new OperationResult(false, error + " (" + "#989" + ")");
					}
				}

				if (objResult[0].isSuccess()) {
					OperationResult removeResult = sendStandard(objLogoDownloader.getBaseUrl(), objLogoDownloader.getReportName(), objLogoDownloader.getHeaderText(), objLogoDownloader.getFooterText(), "1502");
					if (removeResult.isSuccess()) {
						this.publishProgress(90);
						OperationResult cleanupResult = requestRepairData(
										objLogoDownloader.getBaseUrl(),
										objLogoDownloader.getReportName(),
										objLogoDownloader.getHeaderText(),
										objLogoDownloader.getFooterText(),
										"1402",
										"Server error 50-100",
										"Step 15-50-1402 failed...",
										"Step 15 of 15..."
										);

						if (cleanupResult.isSuccess()) {
							if (AttachmentStore.getRecordCount() > 0) {
								AttachmentStore.updateAllFileNames();
								this.publishProgress(95);
							}
							if (!this.checkColumn("TRRM2", "CLASSIFY", "TEXT", "30") || !this.checkColumn("TRWOTD", "CLASSIFY", "TEXT", "30"))
							{
								DatabaseHelper dbh = DatabaseHelper.getInstance();
								try {
									SQLiteDatabase sdb = dbh.getReadableDatabase();
									dbh.onUpgrade(sdb, 1, 2);
									dbh.clearPendingStatements();
								}
								finally{
									if (dbh.getReadableDatabase().isOpen()) {
										dbh.getReadableDatabase().close();
									}
									dbh.close();
								}
								Log.e("CHECK DB", "CLOSE DB");
							}
							this.publishProgress(96);
							LogoDownloader.downloadLogo();
							this.publishProgress(100);
							String setting = CommonHelper.getSettingOrDefault("00536", "Fetch new data completed successfully");
							objResult[0] = new OperationResult(true, setting);
						}
						else {
							String setting = CommonHelper.getSettingOrDefault("00465", "ERROR: Can not remove temporary data file from server.");
							objResult[0] = new OperationResult(false, setting + " (" + cleanupResult.getMessage() + ")");
						}
					} else {
						String setting = CommonHelper.getSettingOrDefault("00464", "ERROR: Could not remove temporary DB file from server.");
						objResult[0] = new OperationResult(false, setting + " (" + removeResult.getMessage() + " )");
					}
				}
			} else {
				OperationResult lastResult = objResult[0];
				String error = CommonHelper.getSettingOrDefault("00463", "ERROR: Could not complete 'Fetch New Data'.");
				objResult[0] = new OperationResult(false, error + " (" + lastResult.getMessage() + ")");
			}
			return objResult[0];
		}

		private byte[] compressFile(File file, int quality) {
			byte[] byteCompressFile = null;
			ByteArrayOutputStream baos = null;
			Bitmap photo = null;
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				photo = BitmapFactory.decodeStream(is);
				baos = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				photo.recycle();
				byteCompressFile = baos.toByteArray();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return byteCompressFile;
		}

		private String deleteRemoteFile(String url, String folName, String fileName, boolean isEverything, boolean isUseServer2){
			String methodName = isUseServer2 ? DELETE_FILE2_METHOD : DELETE_FILE_METHOD;
			String result = "";
			String namespace = "http://tempuri.org/";
			l.f.e.m request = new l.f.e.m(namespace, DELETE_FILE_METHOD);
			l.f.e.o envelope = new l.f.e.o(110);
			envelope.O = true;

			if (isUseServer2) {
				request.t("dirName", CommonHelper.substituteChars(folName));
			} else {
				request.t("dirName", folName);
			}

			request.t("fileName", fileName);
			request.t("everything", isEverything);
			envelope.d(request);
			l.f.f.a_2 aht = new l.f.f.a_2(url, TIMEOUT_MS);

			try {
				new l.f.e.g_2().b(envelope);
				aht.c(namespace + methodName, envelope);
				result = envelope.o().toString();
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			return result;
		}


		private void deleteAttachmentRecord(String recId, String type) {
			SQLiteOpenHelper dbHelper = DatabaseHelper.getInstance();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				Log.e("DELETE TRATTACH", recId + " - " + type);
				db.beginTransaction();
				// remove record by composite key (RECID, TYPE)
				db.delete("TRATTACH", "RECID=? AND TYPE=?", new String[]{recId, type});
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				if (db.isOpen()) {
					db.close();
				}
				dbHelper.close();
			}
		}

		private OperationResult changeCompany(CompanyRecord company, String strSwitchUser, FieldGroup callback) {
			OperationResult objResult;
			TrsnStore settings = PDroidApp.getSettings();
			settings.setUserOn(strSwitchUser);
			settings.reset();
			if (company.switchCompany(company.getCompanyName())) {
				if (!company.getCompanyName().trim().equalsIgnoreCase(callback.getPartB().trim())) {
					GlobalSettings.clearTable();
				}
				objResult = fetchNewData();
			} else {
				objResult = new OperationResult(false, "ERROR: Change Company Fetch failed - could not change company.");
			}
			return objResult;
		}

		private OperationResult requestRepairData(String url, String folName, String userName, String passwordHeader, String s1, String prefixErrorString,
																			 String warningFormat, String progressMessage) {
			notifyStatus(progressMessage);
			url = url + folName + ".asp?sU=50~" + CommonHelper.substituteChars(userName) + "~" + CommonHelper.substituteChars(passwordHeader) + "~&S1=" + s1 + "~";
			return executeRequest(url, TIMEOUT_MS, prefixErrorString, warningFormat);
		}

		private OperationResult fetchStartup(int timeout){
			LogoDownloader objLogoDownloader = new LogoDownloader();
			objLogoDownloader.loadSettings();
			String extra1 = TrsnStore.getInstance().getExtra1();
			String user = "";
			if (extra1 != null && extra1.length() > 3) {
				// third character of extra1, when it is long enough
				user = String.valueOf(extra1.charAt(2));
			}
			// fill in the url
			String url =
							objLogoDownloader.getBaseUrl() + objLogoDownloader.getReportName() + ".asp?sU=" +
											"20~" +
											CommonHelper.substituteChars(objLogoDownloader.getHeaderText()) + "~" +
											CommonHelper.substituteChars(objLogoDownloader.getFooterText()) + "~" +
											CommonHelper.substituteChars(user) + "~" +
											CommonHelper.getAppVersionName() + "~";
			return checkOkResponse(url, timeout);
		}

		private OperationResult requestRepairDetail(){
			LogoDownloader objLogoDownloader = new LogoDownloader();
			objLogoDownloader.loadSettings();
			String url;
			url = objLogoDownloader.getBaseUrl() + objLogoDownloader.getReportName() + ".asp?sU=" +
											"25~" +
											CommonHelper.substituteChars(objLogoDownloader.getHeaderText()) + "~" +
											CommonHelper.substituteChars(objLogoDownloader.getFooterText()) + "~" +
											"&s1=Repair~";
			return fetchWaitingRecords(url, SHORT_TIMEOUT_MS);
		}

		private String uploadFile(String url, File file, String folName, boolean isUseServer2) throws Exception {
			double fileSize = file.length() / 1000000L;
			String result = "";
			if (fileSize < 1024.0) {
				String methodName = isUseServer2 ? UPLOAD_FILE2_METHOD : UPLOAD_FILE_METHOD;
				String namespace = "http://tempuri.org/";
				byte[] data = compressFile(file, 100);
				l.f.e.m request = new l.f.e.m(namespace, methodName);
				l.f.e.o envelope = new l.f.e.o(110);
				envelope.O = true;
				request.t("f", data);

				if (isUseServer2) {
					request.t("dirName", CommonHelper.substituteChars(folName));
				} else {
					request.t("dirName", folName);
				}

				request.t("fileName", file.getName());
				envelope.d(request);
				l.f.f.a_2 aht = new l.f.f.a_2(url, TIMEOUT_MS);

				try {
					new l.f.e.g_2().b(envelope);
					aht.c(namespace + methodName, envelope);
					return envelope.o().toString();
				} catch (Exception e) {
					// the second server only reports failure by an empty answer
					if (isUseServer2) {
						return result;
					}
					throw e;
				}
			}
			return result;
		}

		private OperationResult executeRequest(String url, int timeout, String prefixErrorString, String warningFormat) {
			new OperationResult();
			OperationResult result;
			try {
				Log.e("FETCH", url);
				RestClient client = new RestClient(url);
				if (client.isValidUrl()) {
					client.request(RestClient.HttpMethod.HTTP_GET, timeout);
					String response = client.getResponseText();
					showError(CommonHelper.reverseSubstituteChars(response));
					char firstChar = response.charAt(0);
					String ef = "";
					String strError;
					if (firstChar >= ' ' && response.charAt(0) <= '~' && !response.startsWith("<!")) {
						strError = CommonHelper.reverseSubstituteChars(response);
						result = new OperationResult(true, "");
					} else {
						strError = CommonHelper.reverseSubstituteChars(response);
						result = new OperationResult(false, prefixErrorString + "(" + strError + ")");
					}
					if (!strError.toUpperCase().startsWith("OK")) {
						if (result.getMessage().trim().compareToIgnoreCase("") != 0) {
							ef = "(" + result.getMessage() + ")";
						}
						result = new OperationResult(false, warningFormat + ef + " ERROR: (" + strError + " | " + CommonHelper.substituteChars(strError) + ")");
					}
				} else if (url.contains(".asp")) {
					String error = CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.");
					result = new OperationResult(false, error + " (" + url.substring(0, url.indexOf(".asp") + 4) + ")");
				} else {
					String error = CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.");
					result = new OperationResult(false, error + " (" + url + ")");
				}
			} catch (Exception e) {
				result = new OperationResult(false, e.getMessage());
				e.printStackTrace();
			}
			return result;
		}

		private OperationResult checkOkResponse(String url, int timeout) {
			OperationResult emptyResult = new OperationResult();
			OperationResult result;
			try {
				RestClient client = new RestClient(url);
				if (client.isValidUrl()) {
					client.request(RestClient.HttpMethod.HTTP_GET, timeout);
					String strResponse = CommonHelper.reverseSubstituteChars(client.getResponseText());
					boolean startsWith = strResponse.toUpperCase().startsWith("OK");
					String ef = "";
					if (!startsWith) {
						if (emptyResult.getMessage().trim().compareToIgnoreCase("") != 0) {
							ef = "(" + emptyResult.getMessage() + ")";
						}
						result = new OperationResult(false, "ERROR: " + ef + " (" + strResponse + " | " + CommonHelper.substituteChars(strResponse) + ")");
					} else {
						result = new OperationResult(true, "");
					}
				} else if (url.contains(".asp")) {
					String error = CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.");
					result = new OperationResult(false, error + " (" + url.substring(0, url.indexOf(".asp") + 4) + ")");
				} else {
					String error = CommonHelper.getSettingOrDefault("00362", "ERROR: The wireless directory is invalid.");
					result = new OperationResult(false, error + " (" + url + ")");
				}
			} catch (Exception e) {
				result = new OperationResult(false, e.getMessage());
				e.printStackTrace();
			}
			return result;
		}
	}

}
