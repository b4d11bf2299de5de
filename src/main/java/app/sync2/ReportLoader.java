/*
 * Asks a SOAP service to generate a mobile report and then downloads it, emitting the result as a
 * single RxJava Observable. loadReport builds a GenerateMobileReport request from the
 * LogoDownloader's report name, header and footer text plus the template name and report code.
 * generateReport sends it, parses an "<id>~<status>" result, and on an "ok" status with a positive
 * id calls requestReport and fetchReport, which send a GetMobileReport request and Base64-decode
 * the reply into bytes. All network calls run synchronously when loadReport is called, and every
 * failure is returned as Observable.error.
 */
package app.sync2;

import android.util.Base64;

import app.asset.CommonHelper;
import app.auth.LogoDownloader;
import app.webservice.MessageBuilder;
import io.reactivex.Observable;
import org.ksoap2.serialization.SoapObject;

/**
 * Requests generation of a mobile report and downloads the generated report bytes.
 */

public class ReportLoader {

    private LogoDownloader config;
    private String templateName;
    private String reportCode;

    public ReportLoader(LogoDownloader config, String templateName, String reportCode) {
        this.config = config;
        this.templateName = templateName;
        this.reportCode = reportCode;
    }

    /**
     * Sends the generate request and, when the service reports success, fetches the report.
     *
     * @return the report bytes or an error
     */

    private Observable<byte[]> generateReport(SoapObject request, MessageBuilder builder, LogoDownloader config) {

        // The fourth argument is 600 * 1000 = 600000, the timeout passed to sendWithTimeout.
        String message = builder.sendWithTimeout(request, config.getBaseUrl(), "GenerateMobileReport", 600 * 1000);

        // A null reply, or one without the result marker, skips parsing and is emitted below as an
        // error carrying that reply as its message.
        if(message != null && message.contains("GenerateMobileReportResult")) {

            int id = -1;

            // result has the form "<id>~<status>"
            String[] data = extractResult(message).split("~");

            try {
                // For example, the result "42~OK" gives id 42; non-numeric text leaves id at -1.
                id = Integer.parseInt(data[0]);
            } catch (NumberFormatException e) {
                // id stays -1
            }

            String report = data[1];

            // The status must start with "ok" in any case and the id must be above zero, so an id
            // of 0 or the -1 left by a failed parse is rejected.
            if(report.toLowerCase().startsWith("ok") && id > 0) {

                return requestReport(id, config, builder);

            }
            else {

                return Observable.error(new Throwable(report));

            }

        }
        else {

            return  Observable.error(new Throwable(message));

        }

    }

    private Observable<byte[]> requestReport(Integer id, LogoDownloader config, MessageBuilder builder) {

        // Report name, header and footer go through substituteChars again, as in loadReport, and
        // the id from generation selects which report to download.
        return fetchReport(builder.buildGetMobileReportRequest(
                    CommonHelper.substituteChars(config.getReportName()),
                    CommonHelper.substituteChars(config.getHeaderText()),
                    CommonHelper.substituteChars(config.getFooterText()),
                    id
                ),
                builder,
                config.getBaseUrl());
    }

    private Observable<byte[]> fetchReport(SoapObject request, MessageBuilder builder, String requestURL) {

        String response = builder.sendAndReadResult(request, requestURL, "GetMobileReport");

        if(response != null) {

                // The reply is treated as Base64 text and decoded with the DEFAULT flags into the
                // raw report bytes.
                return Observable.just(Base64.decode(response, Base64.DEFAULT));

        }
        else {
            return Observable.error(new Throwable("Report is null"));
        }

    }

    /**
     * Takes the text after the first "=" up to the last "}", trims it and removes every ";". For
     * example, "GenerateMobileReportResult=42~OK; }" becomes "42~OK".
     */
    private String extractResult(String response) {

        return response.substring(
                response.indexOf("=") + 1,
                response.lastIndexOf("}")).trim().replace(";","").trim();

    }

    public Observable<byte[]> loadReport() {

        // One builder serves both requests; it is handed on through generateReport and
        // requestReport.
        MessageBuilder builder = new MessageBuilder();

        SoapObject request = builder.buildGenerateMobileReportRequest(
                CommonHelper.substituteChars(config.getReportName()),
                CommonHelper.substituteChars(config.getHeaderText()),
                CommonHelper.substituteChars(config.getFooterText()),
                templateName,
                reportCode
        );

        return generateReport(request, builder, config);

    }

}
