package app.core.data.store;

import com.bratenix.init.PDroidApp;

import app.auth.DatabaseTransfer;

/**
 * The DatabaseTransfer for the server data file pD.pdb, downloaded into /mnt/sdcard/data_test/.
 */
public class TransferProvider {

    public static DatabaseTransfer get() {
        return new DatabaseTransfer(PDroidApp.getAppContext(), "pD.pdb", "/mnt/sdcard/data_test/");
    }
}
