package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.bratenix.init.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.inspection.DatabaseHelper;

/** Local database backup, export and import, the backup shared through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTransferTest {

    @Test
    public void aBackupIsSharedAndAnExportCanBeImportedBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppStart.configure("R", "pat", "pat", "secret");
        AppStart.sql("INSERT INTO TReLog (TRLID, PatronName) VALUES ('1', 'Ann Lee'), ('2', 'Bob Ray')");

        DatabaseTransfer.backup();   // the backup itself is taken from the sync screen's Fetch (SyncJobsTest)
        Uri shared = DatabaseHelper.getBackupUri(app);
        assertTrue(shared.toString(), shared.toString().matches("content://com.bratenix.provider/backups/\\d{14}pdroid.db"));
        Cursor file = app.getContentResolver().query(shared, new String[] {OpenableColumns.SIZE}, null, null, null);
        file.moveToFirst();
        assertEquals(app.getDatabasePath("pdroid.db").length(), file.getLong(0));
        file.close();
        assertTrue(DatabaseHelper.exportToFilesDir(app, "current_db"));
        assertEquals("content://com.bratenix.provider/current_db/pdroid.db", DatabaseHelper.getCurrentDbUri(app).toString());

        assertTrue(DatabaseTransfer.exportTo("pdroid_export").isSuccess());
        File export = new File(Environment.getExternalStorageDirectory(), "pdroid_export");
        assertEquals(2, export.list().length); // the database and its last backup
        AppStart.sql("DELETE FROM TReLog");

        assertEquals("Import successful.", DatabaseTransfer.importFrom(export.getPath()).getMessage());
        AppStart.freshProcess();
        assertEquals(2, AppStart.count("SELECT * FROM TReLog"));
        assertFalse(DatabaseTransfer.importFrom(new File(export, "none").getPath()).isSuccess());
    }
}
