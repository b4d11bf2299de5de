/*
 * Callback with one method that receives a ReportData instance.
 */
package app.db.option;

import app.sync2.ReportData;

public interface ModelCallback {

    public  void onModel(ReportData model);
}
