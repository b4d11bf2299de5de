package app.sync2;

import android.util.Base64;

import app.asset.CommonHelper;
import app.auth.LogoDownloader;
import app.config.soap.MessageBuilder;
import f.a.b0;
import l.f.e.m;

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

    private b0<byte[]> generateReport(m request, MessageBuilder builder, LogoDownloader config) {

        String message = builder.sendRequest(request, config.getBaseUrl(), "GenerateMobileReport", 600 * 1000);

        if(message != null && message.contains("GenerateMobileReportResult")) {

            int id = -1;

            // result has the form "<id>~<status>"
            String[] data = extractResult(message).split("~");

            try {
                id = Integer.parseInt(data[0]);
            } catch (NumberFormatException e) {
                // id stays -1
            }

            String report = data[1];

            if(report.toLowerCase().startsWith("ok") && id > 0) {

                return requestReport(id, config, builder);

            }
            else {

                return b0.i2(new Throwable(report));

            }

        }
        else {

            return  b0.i2(new Throwable(message));

        }

    }

    private b0<byte[]> requestReport(Integer id, LogoDownloader config, MessageBuilder builder) {

        return fetchReport(builder.buildRequest(
                    CommonHelper.substituteChars(config.getReportName()),
                    CommonHelper.substituteChars(config.getHeaderText()),
                    CommonHelper.substituteChars(config.getFooterText()),
                    id
                ),
                builder,
                config.getBaseUrl());
    }

    private b0<byte[]> fetchReport(m request, MessageBuilder builder, String requestURL) {

        String response = builder.fetchResponse(request, requestURL, "GetMobileReport");

        if(response != null) {

                return b0.p3(Base64.decode(response, Base64.DEFAULT));

        }
        else {
            return b0.i2(new Throwable("Report is null"));
        }

    }

    private String extractResult(String response) {

        return response.substring(
                response.indexOf("=") + 1,
                response.lastIndexOf("}")).trim().replace(";","").trim();

    }

    public b0<byte[]> loadReport() {

        MessageBuilder builder = new MessageBuilder();

        m request = builder.buildReportRequest(
                CommonHelper.substituteChars(config.getReportName()),
                CommonHelper.substituteChars(config.getHeaderText()),
                CommonHelper.substituteChars(config.getFooterText()),
                templateName,
                reportCode
        );

        return generateReport(request, builder, config);

    }

}
