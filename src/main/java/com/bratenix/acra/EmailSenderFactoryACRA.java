/*
 * Supplies the crash-report library with its sender: create ignores the context and wraps the
 * given configuration in a new CrashReportSender on every call.
 */
package com.bratenix.acra;

import android.content.Context;

import androidx.annotation.NonNull;

import app.crash.CrashReportSender;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class EmailSenderFactoryACRA implements ReportSenderFactory {

    @NonNull
    @Override
    public ReportSender create(@NonNull Context context, @NonNull ACRAConfiguration config) {        
        return new CrashReportSender(config);
    }
    
	
}
