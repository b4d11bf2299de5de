/*
 * Sends an ACRA crash report as a plain-text email draft by handing it to whichever app answers a
 * mailto intent. `send` picks the subject from the report's custom data and builds the body with
 * `buildReportBody`, which writes out the fields listed in the ACRA configuration.
 */
package app.crash;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bratenix.init.PDroidApp;

import java.util.Set;

import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collections.ImmutableSet;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.model.Element;
import org.acra.sender.ReportSender;

public class CrashReportSender implements ReportSender {

	/**
	 * Supplies the list of report fields that the email body includes.
	 */
	private final ACRAConfiguration config;

	public CrashReportSender(@NonNull ACRAConfiguration pConfig) {
		config = pConfig;
	}

	/**
	 * Writes one "FIELD=value" line per field. A multi-valued element is joined with newline plus
	 * tab, so its continuation lines are indented. A field missing from the report still produces
	 * a bare "FIELD=" line. An empty configured set falls back to ACRA's default mail fields.
	 */
	private String buildReportBody(@NonNull CrashReportData report) {
		Set<ReportField> fields = config.getReportFields();
		if (fields.isEmpty()) {
			fields = new ImmutableSet<>(ACRAConstants.DEFAULT_MAIL_REPORT_FIELDS);
		}

		final StringBuilder result = new StringBuilder();

		for (final ReportField field : fields) {
			result.append(field.toString()).append('=');

			final Element value = report.get(field);
			if (value != null) {
				result.append(TextUtils.join("\n\t", value.flatten()));
			}

			result.append('\n');
		}

		return result.toString();
	}

	@Override
	public void send(@NonNull Context context, @NonNull CrashReportData report) {
		final String[] customData = report.get(ReportField.CUSTOM_DATA).flatten();
        String subject = context.getPackageName() + " Crash report";
        String body;

        // The subject defaults to the package name plus " Crash report". A custom-data entry
        // starting with "Company" replaces it with the text after the first '=', and the last such
        // entry wins. For example, "Company=X" gives "X Crash Report".
        for(String data : customData) {
            if(data.startsWith("Company")) {
                subject = data.substring(data.indexOf('=') + 1, data.length()) + " Crash Report";
            }
        }

        body = buildReportBody(report);

        // ACTION_SENDTO with a mailto URI limits the choice to email apps. NEW_TASK is needed
        // because the context may not be an Activity.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.fromParts("mailto", PDroidApp.supportEmail, null));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_CC, new String[]{"info@support.example"});

        // resolveActivity returns null when no mail app is installed, and then nothing is started.
        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(emailIntent);
        }
	}
}
