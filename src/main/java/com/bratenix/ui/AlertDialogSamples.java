/*
 * Demonstrates three dialogs managed through showDialog and onCreateDialog. The first button opens
 * a two-button alert whose OK opens a non-cancelable "Working" spinner and starts a thread that
 * runs this Runnable, which sleeps about ten seconds and then dismisses the spinner. The second
 * button opens a horizontal progress dialog and starts progressHandler, which reposts itself every
 * 100 ms, adding one step per message until MAX_PROGRESS is reached, then dismisses it. Each
 * dialog is built once per id by the framework, and the fields keep references so the handlers and
 * run() can reach the dialogs later.
 */
package com.bratenix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.bratenix.R;

public class AlertDialogSamples extends Activity implements Runnable{

    /**
     * Ids passed to showDialog; onCreateDialog switches on them and returns null for any other id.
     */
    private static final int DIALOG_TWO_BUTTONS = 1;
    private static final int DIALOG_PROGRESS = 4;
    private static final int DIALOG_SLEEP = 5;

    /**
     * Assigned when the DIALOG_SLEEP dialog is built; run() and dismissHandler read it to close
     * that dialog.
     */
    private ProgressDialog workingDialog;
    private ProgressDialog progressDialog;
    /**
     * Steps done in the current progress run; each click of the second button resets it to 0.
     */
    private int progress;
    private Handler progressHandler;
    /**
     * Dismisses the working dialog on any message it receives, provided that dialog has been
     * built.
     */
    private Handler dismissHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(workingDialog != null){
                workingDialog.dismiss();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog_text);

        ((Button)findViewById(R.id.button1AD))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showDialog(DIALOG_TWO_BUTTONS);
                    }

                });

        ((Button)findViewById(R.id.button2AD))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // showDialog must run first because on first use it calls onCreateDialog,
                        // which assigns progressDialog. The managed dialog is then reused, so
                        // progress and the bar are reset here for each run.
                        showDialog(DIALOG_PROGRESS);
                        progress = 0;
                        progressDialog.setProgress(0);
                        progressHandler.sendEmptyMessage(0);
                    }

                });

        // Each message adds one step and reposts itself after 100 ms. From 0 that takes 100
        // messages, about 10 seconds, before progress reaches 100.
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // The check comes before the increment, so the 101st message is the one that
                // dismisses the dialog.
                if (progress >= MAX_PROGRESS) {
                    progressDialog.dismiss();
                } else {
                    progress++;
                    progressDialog.incrementProgressBy(1);
                    progressHandler.sendEmptyMessageDelayed(0, 100);
                }
            }

        };
    }

    /**
     * Used both as the bar's maximum and as the loop's stop value, so the bar is full exactly when
     * the loop ends.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * The framework calls this the first time each id is shown and caches the returned dialog for
     * later shows.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch(id) {
            case DIALOG_TWO_BUTTONS:
                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle("Two buttons").setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dlg, int sumthin) {
                                // The spinner is shown first. The sleep then runs on a new thread
                                // through run(), which keeps the ten-second wait off the UI
                                // thread.
                                showDialog(DIALOG_SLEEP);
                                new Thread(AlertDialogSamples.this).start();
                            }
                        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dlg, int sumthin) {
                            }
                        }).create();

                break;
            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("PROGRESS");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(MAX_PROGRESS);

                // Both button listeners are empty, so a press does nothing beyond the dialog's own
                // button handling.
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }

                });
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing

                    }

                });

                dialog = progressDialog;

                break;
            case DIALOG_SLEEP:
                // kept apart from the progress dialog so run() can dismiss it
                workingDialog = new ProgressDialog(this);
                workingDialog.setTitle("Working");
                workingDialog.setMessage("Sleeping... shhh...");
                workingDialog.setIndeterminate(true);
                // Not cancelable, so the back key cannot close it and closing is left to run().
                workingDialog.setCancelable(false);
                dialog = workingDialog;
                break;
            default:
                dialog = null;
        }

        return dialog;
    }

    @Override
    public void run() {
        sleepTenSeconds();
        if(workingDialog != null){
            workingDialog.dismiss();
        }
    }

    /**
     * Sleeps one second ten times. An interrupt cuts only the current second short: it is printed
     * and the loop goes on.
     */
    private void sleepTenSeconds(){
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }
}
