/*
 * Owns the app's SQLite database file: onCreate builds the schema from a bundled SQL script, and
 * the other methods copy the file to and from backup, export, test and import locations. Callers
 * share one lazily built instance from getInstance, whose constructor sets the static dbPath.
 * openDatabase, importDatabase and exportWithDate read that path, so an instance must exist before
 * they run. Statements queued with addPendingStatement run during onUpgrade when
 * TrsnStore.isVersionAtLeast634() returns false.
 */
package app.inspection;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.asset.TrsnStore;
import app.auth.OperationResult;

import okio.Okio;
import okio.Source;
import okio.BufferedSink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String ENCODING = "UTF-8";

	private static String DB_NAME = "pdroid.db";

	private static String dbPath = "/data/data/com.bratenix/databases/";

	public static int DB_VERSION = 1;

	private static final String BACKUP_DIR = "data_backups";
	private static final String CURRENT_DIR = "current_db";
	private static final String TEST_DIR = "data_test";
	/**
	 * Evaluated when the class loads, so the application context must already exist;
	 * FileProvider.getUriForFile needs a provider registered under this authority.
	 */
	private static final String authority =
			PDroidApp.getAppContext().getPackageName() + ".provider";
	private List<String> pendingSql;
	private static DatabaseHelper instance;
	private Context context;
	private SQLiteDatabase database = null;
	private String pathCache = null;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;

		if (Build.VERSION.SDK_INT >= 4.2)
			dbPath = context.getApplicationInfo().dataDir + "/databases/";
		else
			dbPath = "data/data" + context.getPackageName() + "databases/";
	}

	public static boolean hasBackups() {
		File backupFolder = new File(PDroidApp.getAppContext().getFilesDir(), BACKUP_DIR);
		return backupFolder.exists() && backupFolder.listFiles().length > 0;
	}

	public static SQLiteDatabase openDatabase() {
		return SQLiteDatabase.openDatabase(dbPath + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	}

	// Splits an SQL script into ';'-separated statements, skipping "--" lines,
	// block comments and brace blocks.
	private static String[] readStatements(BufferedReader br) throws IOException {
		StringBuilder builder = new StringBuilder();
		String line;
		String lookFor = null;
		while ((line = br.readLine()) != null) {
			// Lines are trimmed and joined with no separator, so 'CREATE TABLE t (' and 'a TEXT);'
			// become 'CREATE TABLE t (a TEXT);'.
			line = line.trim();
			if (lookFor == null) {
				// A comment or brace block that opens and closes on one line is dropped on its
				// own. Otherwise lookFor records the opener, and following lines are skipped until
				// one ends with its closer.
				if (line.startsWith("/*")) {
					if (!line.endsWith("*/")) {
						lookFor = "/*";
					}
					continue;
				} else if (line.startsWith("{")) {
					if (!line.endsWith("}")) {
						lookFor = "{";
					}
					continue;
				} else if (!line.startsWith("--")) {
					// Reached only for lines not starting with '--', so only whole-line comments
					// are removed; a '--' later in a line stays in the statement.
					if (!line.equals("")) {
						builder.append(line);
					}
				}
			} else {
				if (lookFor.equals("/*")) {
					if (line.endsWith("*/")) {
						lookFor = null;
					}
				} else if (lookFor.equals("{")) {
					if (line.endsWith("}")) {
						lookFor = null;
					}
				}
			}
		}
		br.close();
		// Every ';' ends a statement wherever it appears; split drops the empty entry after a
		// final ';'.
		return builder.toString().split(";");
	}

	private boolean createDirectory(File testDirectory) {
		return testDirectory.mkdir();
	}

	/**
	 * Tries every entry even after a failure and returns false if any delete failed; subfolders
	 * are not emptied, so deleting a non-empty one fails.
	 */
	private boolean deleteContents(File testDirectory) {
		boolean deleted = true;
		for (File d : testDirectory.listFiles()) {
			deleted = d.delete() && deleted;
		}
		return deleted;
	}

	/**
	 * Copies the live database file into a files subfolder named testDir, first deleting what the
	 * folder holds, and reports whether the copy exists afterwards.
	 */
	public static boolean exportToFilesDir(Context context, String testDir) {
		File internalDb = context.getDatabasePath(DB_NAME);
		File testDirectory = new File(context.getFilesDir(), testDir);
		if (!testDirectory.exists()) {
			if (!testDirectory.mkdir()) {
				return false;
			}
		} else {
			if (testDirectory.listFiles().length > 0) {
				for (File d : testDirectory.listFiles()) {
					d.delete();
				}
			}
		}

		File externalOutFile = new File(testDirectory, internalDb.getName());
		try {
			Source outFile = Okio.source(internalDb);
			BufferedSink realOutFile = Okio.buffer(Okio.sink(externalOutFile));
			realOutFile.writeAll(outFile);

			realOutFile.emit();
			realOutFile.close();
		} catch (FileNotFoundException ex) {
			Log.e("Export Internal:", "File could not be found.");
			return false;
		} catch (IOException e) {
			Log.e("Export Internal:", "Unable to access file.");
			return false;
		}

		return externalOutFile.exists();

	}

	public static Uri getBackupUri(Context context) {
		File backupsFolder = new File(context.getFilesDir(), BACKUP_DIR);
		// Precondition: the backup folder exists and is non-empty (see hasBackups); otherwise this
		// line throws.
		File backupFile = backupsFolder.listFiles()[0];
		return FileProvider.getUriForFile(context, authority, backupFile);
	}

	/**
	 * Reads the bundled schema script from assets and returns its statements in file order for
	 * onCreate.
	 */
	private List<String> loadSchemaStatements() throws IOException {
		AssetManager assetManager = context.getAssets();
		BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open("dbBratenix.sql")));
		List<String> statements = new ArrayList<>();
		for (String stmt : readStatements(reader)) {
			statements.add(stmt);
		}
		return statements;
	}

	public static Uri getCurrentDbUri(Context context) {
		File currentDbFolder = new File(context.getFilesDir(), CURRENT_DIR);
		File currentDb = currentDbFolder.listFiles()[0];
		return FileProvider.getUriForFile(context, authority, currentDb);
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper, on the application
	 * context.
	 */
	public static synchronized DatabaseHelper getInstance() {
		if (instance == null) {
			instance = new DatabaseHelper(PDroidApp.getAppContext());
		}
		return instance;
	}

	/**
	 * The folder at dstPath must contain a file named DB_NAME, whose bytes replace the live
	 * database file at dbPath + DB_NAME. A missing folder gives a failure result without opening
	 * anything.
	 */
	public OperationResult importDatabase(String dstPath) throws IOException {

		OperationResult opResult;
		try {
			File dstFilePath = new File(dstPath);

			if (dstFilePath.exists()) {

				InputStream myInput = new FileInputStream(dstFilePath.getPath() + "/" + DB_NAME);
				OutputStream myOutput = new FileOutputStream(dbPath + DB_NAME);

				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				// If flush or a close then throws, the IOException branch replaces this result
				// with a failure.
				opResult = new OperationResult(true, "Import successful.");
				myOutput.flush();
				myOutput.close();
				myInput.close();
			} else opResult = new OperationResult(false, "Import database file not found.");


		} catch (FileNotFoundException e) {
			String err = "Import Unsuccesfull! (" + e.getMessage() + ")";
			opResult = new OperationResult(false, e.getMessage());
		} catch (IOException e) {
			String err = "Import Unsuccesfull! (" + e.getMessage() + ")";
			opResult = new OperationResult(false, e.getMessage());

		}
		return opResult;

	}

	/**
	 * Queued statements keep duplicates and run in insertion order in onUpgrade until
	 * clearPendingStatements empties the list.
	 */
	public void addPendingStatement(String sql) {
		if (pendingSql == null) pendingSql = new ArrayList<>();
		pendingSql.add(sql);
	}

	/**
	 * Copies the live database into a folder that is emptied first and names the copy with an
	 * MMddyyyyHHmmss timestamp in front of DB_NAME. The result starts as a failure and becomes a
	 * success only at the end.
	 */
	public OperationResult backupDatabase(boolean toInternal) {
		OperationResult opResult;
		opResult = new OperationResult(false, "Backup error: " + "Failed to backup database.");
		String date =
				new SimpleDateFormat("MMddyyyyHHmmss").format(new Date());
		File internalDb = context.getDatabasePath(DB_NAME);
		File backupFolder = new File(Environment.getExternalStorageDirectory(), TEST_DIR);
		// toInternal picks the app's internal backup folder; otherwise the copy goes to data_test
		// on external storage.
		if (toInternal) backupFolder = new File(context.getFilesDir(), BACKUP_DIR);
		if (!backupFolder.exists()) {
			if (!createDirectory(backupFolder)) {
				opResult.setMessage("Backup error: " + "Could not create backup folder.");
				return opResult;
			}
		} else {
			// Existing files are deleted before the new copy, so old backups do not pile up; a
			// failed delete aborts with code (02).
			if (!deleteContents(backupFolder)) {
				opResult.setMessage("Backup error: " + "Could not create backup. (02)");
				return opResult;
			}
		}
		File externalBackupFile = new File(backupFolder, date + DB_NAME);
		try {
			Source sourceFile = Okio.source(internalDb);
			BufferedSink realBackupFile = Okio.buffer(Okio.sink(externalBackupFile));
			realBackupFile.writeAll(sourceFile);

			realBackupFile.emit();
			realBackupFile.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			opResult.setMessage("Backup error: " + "Database file to backup could not be found.");
			return opResult;
		} catch (IOException e) {
			e.printStackTrace();
			opResult.setMessage("Backup error: " + "Unable to access database file.");
			return opResult;
		}

		if (externalBackupFile.exists()) {
			opResult.setSuccess(true);
			opResult.setMessage("Backup successful.");
		}

		return opResult;

	}

	public void clearPendingStatements() {
		if (pendingSql != null) pendingSql.clear();
	}

	/**
	 * Runs every schema statement in one transaction. Any failure rolls the schema back and is
	 * rethrown as a RuntimeException, so the database is not left half created.
	 */
	@Override
	public void onCreate(SQLiteDatabase i_db) {
		try {
			i_db.beginTransaction();
			for (String s : loadSchemaStatements()) {
				Log.e("CREATE", s);
				i_db.execSQL(s);
			}
			i_db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("DB creation failed");
		} finally {
			i_db.endTransaction();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase i_db, int oldVersion, int newVersion) {
		String message = "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data";
		// Queued statements run only when the TrsnStore check is false and something was queued;
		// the queue is left in place for clearPendingStatements.
		if (!TrsnStore.getInstance().isVersionAtLeast634() && pendingSql != null) {
			for (String s : pendingSql) {
				i_db.execSQL(s);
			}
		}
	}

	public void clearBackups() {
		if (hasBackups()) {
			File backupFolder = new File(PDroidApp.getAppContext().getFilesDir(), BACKUP_DIR);
			for (File backup : backupFolder.listFiles()) {
				backup.delete();
			}
		}
	}

	/**
	 * Copies the live database into dstPath under external storage, along with the first file in
	 * the backup folder when there is one, and keeps each file's name.
	 */
	public OperationResult exportDatabase(String dstPath) {
		OperationResult opResult;
		opResult = new OperationResult(false, "Export error: " + "Failed to export database.");
		List<File> backups = new ArrayList<>();
		File internalDb = context.getDatabasePath(DB_NAME);
		backups.add(internalDb);
		File backupFolder = new File(context.getFilesDir(), BACKUP_DIR);
		if (backupFolder.exists() && backupFolder.listFiles().length > 0) {
			File lastBackup = backupFolder.listFiles()[0];
			backups.add(lastBackup);
		}
		File exportFolder = new File(Environment.getExternalStorageDirectory(), dstPath);

		if (!exportFolder.exists()) {
			if (!createDirectory(exportFolder)) {
				opResult.setMessage("Export error: " + "Could not create output folder.");
				return opResult;
			}
		} else {
			// The output folder is emptied only when a backup will be exported alongside the
			// database.
			if (backups.size() == 2) {
				deleteContents(exportFolder);
			}
		}
		for (File file : backups) {
			// Success is reset before each copy, so the result reflects the last file; the first
			// exception returns a failure at once.
			opResult.setSuccess(false);
			File externalOutFile = new File(exportFolder, file.getName());
			try {
				Source internalFile = Okio.source(file);
				BufferedSink realOutFile = Okio.buffer(Okio.sink(externalOutFile));
				realOutFile.writeAll(internalFile);

				realOutFile.emit();
				realOutFile.close();
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
				opResult.setMessage("Export error: " + "Database file could not be found.");
				return opResult;

			} catch (IOException e) {
				e.printStackTrace();
				opResult.setMessage("Export error: " + "Unable to access database file.");
				return opResult;
			}
			if (externalOutFile.exists()) {
				opResult.setSuccess(true);
				opResult.setMessage("Export successful.");
			}
		}

		return opResult;

	}

	/**
	 * Copies the database from dbPath into the absolute folder dstPath under an MMddyyyyHHmmss
	 * prefix, after removing older files from that folder.
	 */
	@Deprecated
	public OperationResult exportWithDate(String dstPath) throws IOException {

		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");

		OperationResult opResult;
		try {
			// The input is opened first, so a missing database file fails before any old file is
			// deleted.
			InputStream myInput = new FileInputStream(dbPath + DB_NAME);

			File dstFilePath = new File(dstPath);

			if (!dstFilePath.exists()) {
				dstFilePath.mkdirs();
			} else if (dstFilePath.isDirectory()) {
				// Delete files older than 14 days
				Date date14 = CommonHelper.addDays(date, -14);
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
				for (File f : dstFilePath.listFiles()) {
					if (f.isFile()) {
						Date fileDate = new Date();
						fileDate.setTime(f.lastModified());

						// Days compare as yyyyMMdd strings, which sort like dates: a file modified
						// 15 days ago sorts lower and is deleted, while one modified exactly 14
						// days ago compares equal and is kept.
						if (sdf2.format(fileDate).compareToIgnoreCase(sdf2.format(date14)) < 0) {
							f.delete();
						}
					}
				}
			}


			OutputStream myOutput = new FileOutputStream(dstFilePath.getPath() + "/" + sdf.format(date) + DB_NAME);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			myOutput.close();
			myInput.close();
			opResult = new OperationResult(true, "Export successful.");
		} catch (FileNotFoundException e) {
			opResult = new OperationResult(false, e.getMessage());
		} catch (IOException e) {
			opResult = new OperationResult(false, e.getMessage());
		}

		return opResult;

	}

}
