/*
 * Asks the server over SOAP to generate an asset report, reads a report id from the reply, then
 * requests that report and emits its bytes decoded from Base64. loadAssetReport builds the
 * generate request, and the deferred fetchReportJob sends it, checks the reply and passes the id
 * to fetchReportBytes, which builds the second request for downloadReport. Failures such as a
 * non-ok reply or a null response are emitted as Observable errors.
 */
package app.sync2;

import android.util.Base64;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import org.ksoap2.serialization.SoapObject;

import app.auth.LogoDownloader;
import app.asset.CommonHelper;
import app.webservice.MessageBuilder;

/**
 * AssetReportFetcher: requests generation of an asset report over SOAP and then
 * downloads the generated report as bytes, delegating request construction and
 * transport to {@link MessageBuilder}.
 */
public class AssetReportFetcher {

	private String key;

	private String user;

	/**
	 * Supplies the report name, header and footer text for both requests and the base URL they are
	 * sent to.
	 */
	private LogoDownloader service;

	public AssetReportFetcher(LogoDownloader service, String user, String key) {
		this.service = service;
		this.user = user;
		this.key = key;
	}

	private Observable<byte[]> fetchReportJob(SoapObject request, MessageBuilder builder, LogoDownloader logo) {
		
		// Blocks the subscribing thread until the call returns. Any reply without the result
		// element name fails with the raw reply text as the message.
		String rawResponse = builder.sendWithTimeout(request, logo.getBaseUrl(), "GenerateAssetReport", 600000);
		if(rawResponse != null && rawResponse.contains("GenerateAssetReportResult")){
			String responseLine = extractResult(rawResponse);
			// The reply is read as id~description. For example, "42~OK" gives reportId 42 and
			// errDesc "OK", which passes the check below, while "0~Failed" gives 0 and emits
			// "Failed" as the error.
			String[] res = responseLine.split("~");
			String errorId = res[0];
			String errDesc = res[1];
			int reportId = -1;
			try{
				reportId = Integer.parseInt(errorId);
			}catch(NumberFormatException nfe){
				reportId = -1;
			}

			//a positive report id together with an "ok" description means success
			if((errDesc.toLowerCase().startsWith("ok")) && (reportId > 0)){
				//success
				return fetchReportBytes(reportId, logo, builder);
			}else{
				return Observable.error(new Throwable(errDesc));
			}

		} else{
			//Failure
			return Observable.error(new Throwable(rawResponse));
		}
	}

	/**
	 * errorId carries the report id parsed in fetchReportJob. Name, header and footer are sent
	 * again, passed through substituteChars as in the generate request.
	 */
	private Observable<byte[]> fetchReportBytes(Integer errorId, LogoDownloader logo, MessageBuilder builder) {
		SoapObject requestEnvelope = builder.buildGetAssetReportRequest( CommonHelper.substituteChars(logo.getReportName()),
				CommonHelper.substituteChars(logo.getHeaderText()),
				CommonHelper.substituteChars(logo.getFooterText()), errorId);
		return downloadReport(requestEnvelope, builder, logo.getBaseUrl());
	}


	private Observable<byte[]> downloadReport(SoapObject loginRequest, MessageBuilder builder, String baseUrl){
		//"GetAssetReport"
		String submitReponse = builder.sendAndReadResult(loginRequest, baseUrl,"GetAssetReport");
		if (submitReponse != null) {
			byte[] ReportBytes = Base64.decode(submitReponse, Base64.DEFAULT);
			return Observable.just(ReportBytes);
		} else {
			return Observable.error(new Throwable("Report is null"));
		}
	}


	/**
	 * Keeps the text between the first '=' and the last '}', removes every ';' and trims it, so
	 * "R{GenerateAssetReportResult=42~OK; }" becomes "42~OK".
	 */
	private String extractResult(String response){
		int pos1, pos2;
		pos1 = response.indexOf("=");
		pos2 = response.lastIndexOf("}");
		String responseLine = response.substring(pos1+1, pos2);
		responseLine = responseLine.trim().replace(";", "");
		responseLine = responseLine.trim();
		return responseLine;
	}
	
	public Observable<byte[]> loadAssetReport() {
		final MessageBuilder builder = new MessageBuilder();
		final SoapObject loginRequest = builder.buildGenerateAssetReportRequest(CommonHelper.substituteChars(service.getReportName()),
				CommonHelper.substituteChars(service.getHeaderText()),
				CommonHelper.substituteChars(service.getFooterText()), this.user, this.key);

		// defer runs both SOAP calls at subscription time and again for each subscriber. The
		// envelope and builder above are made once per call and shared by those runs.
		return Observable.defer(new Callable<ObservableSource<byte[]>>() {
			@Override
			public ObservableSource<byte[]> call() throws Exception {
				return fetchReportJob(loginRequest, builder, service);
			}
		});
	}
}
