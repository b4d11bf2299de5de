/*
 * Holds one TRJOB row as plain strings and moves it to and from the local SQLite database. Each
 * database method builds its own DatabaseHelper from the application context and closes the
 * cursor, database and helper in a finally block, so no connection is shared between calls. load
 * fills the fields and copies the stored job number into originalJob, which save then uses as the
 * key of the row it updates. insert adds a new row from the fields. The static methods check,
 * count, search or flag rows without an instance, and canPerform answers permission questions from
 * session settings.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

public class JobRecord
{
   /**
    * Every field is a string that starts as empty rather than null, so callers can trim and
    * compare without null checks; isNew holds the row's NEW flag.
    */
   private String originalJob, job, names, jobName, jobAddress, jobContact,
         jobPhone, jobZip, isNew, billTel, billAddress, billCity, billState,
         billZip, billCountry, billNotes;

   /**
    * Actions that canPerform checks against session settings.
    */
   public enum JobAction { VIEW_JOB, EDIT_JOB, ADD_JOB, ASSET_JOB, SCAN_JOB }
   /**
    * Column that searchJobIds matches against; ALL ignores the search text and lists every job.
    */
   public enum JobSearchField { JOBNUMBER, JOBNAME, ADDRESS, PHONE, CONTACT, ALL }

   public String getBillAddress() { return billAddress; }
   public String getBillCity()    { return billCity; }
   public String getBillCountry() { return billCountry; }
   public String getBillNotes() { return billNotes; }
   public String getBillState() { return billState; }
   public String getBillTel() { return billTel; }
   public String getBillZip() { return billZip; }
   public String getNames() { return names; }
   /**
    * The job number exactly as stored when loaded, kept apart from job so that save still finds
    * the row after job is changed on the instance.
    */
   public String getOriginalJob() { return originalJob; }
   public String getJobAddress() { return jobAddress; }
   public String getJobContact() { return jobContact; }
   public String getJobName() { return jobName; }
   public String getJob() { return job; }
   public String getJobPhone() { return jobPhone; }
   public String getJobZip() { return jobZip; }
   public String getNew() { return isNew; }

   public void setBillAddress(final String addr) { billAddress = addr; }
   public void setBillCity(final String cty) { billCity = cty; }
   public void setBillCountry(final String ctry) { billCountry = ctry; }
   public void setBillNotes(final String notes) { billNotes = notes; }
   public void setBillState(final String st) { billState = st; }
   public void setBillTel(final String tel) { billTel = tel; }
   public void setBillZip(final String zip) { billZip = zip; }
   public void setNames(final String name) { names = name; }
   public void setOriginalJob(final String job) { originalJob = job; }
   public void setJobAddress(final String addr) { jobAddress = addr; }
   public void setJobContact(final String contact) { jobContact = contact; }
   public void setJobName(final String name) { jobName = name; }
   public void setJob(final String name) { job = name; }
   public void setJobPhone(final String phone) { jobPhone = phone; }
   public void setJobZip(final String zip) { jobZip = zip; }
   public void setNew(final String isNew_) { isNew = isNew_; }

   /**
    * Starts with every field empty; nothing is read from the database.
    */
   public JobRecord() { resetFields(); }
   public JobRecord(final String jobId)
   {
      resetFields();
      // If no row matches, the fields stay empty and the false result of load is dropped, so check
      // hasOriginalJob to tell a found job from a missing one.
      load(jobId);
   }

   /**
    * Sets each field to an empty string, the state load leaves in place when no row matches.
    */
   private void resetFields()
   {
      originalJob = "";
      job = "";
      names = "";
      jobName = "";
      jobAddress = "";
      jobPhone = "";
      jobContact = "";
      billNotes = "";
      jobZip = "";
      isNew = "";
      billTel = "";
      billAddress = "";
      billCity = "";
      billState = "";
      billZip = "";
      billCountry = "";
   }

   /**
    * Updates the TRJOB row whose JOB equals originalJob, so load or setOriginalJob must run first.
    * originalJob holds the stored spelling from load, so the case-sensitive JOB=? matches even
    * though load looked the row up in lower case. Only address, phone, contact, bill notes, bill
    * state, bill city and zip are written, plus NEW and NAMES.
    */
   public boolean save()
   {
      boolean success = false;
      SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());

      final SQLiteDatabase db = dbHelper.getWritableDatabase();

      try
      {
         ContentValues values = new ContentValues();
         int rowsSaved = 0;

         values.put("JOBADDR", jobAddress);
         values.put("JOBPHONE", jobPhone);
         values.put("JOBCONTACT", jobContact);
         values.put("BILLNOTES", billNotes);
         values.put("BILLSTATE", billState);
         values.put("BILLCITY", billCity);
         values.put("JOBZIP", jobZip);

         // Sanitizing runs before NEW and NAMES are added, so sanitizeValues never sees those two
         // values.
         values = CommonHelper.sanitizeValues(values);

         // The flag is trimmed and compared ignoring case: a row loaded with " y " keeps its flag
         // because NEW is left out of the update, while any other flag, empty included, is
         // overwritten with M.
         if (isNew.trim().compareToIgnoreCase("y") != 0)
         {
            values.put("NEW", "M");
         }

         // NAMES always records the current user, replacing whatever load read into names.
         values.put("NAMES", PDroidApp.getCurrentUserId());

         db.beginTransaction();

         // The single update runs in a transaction that is marked successful before it ends, so it
         // is committed.
         rowsSaved = db.update("TRJOB", values, "JOB=?", new String[] { originalJob });

         db.setTransactionSuccessful();
         db.endTransaction();

         // update returns the number of rows changed, so an update that matched no row returns 0
         // and still counts as success.
         if (rowsSaved >= 0) success = true;
      }
      catch (final Exception ex)
      {
         ex.printStackTrace();
         success = false;
      }
      finally
      {
         if (db.isOpen()) db.close();
         dbHelper.close();
      }

      // Called only after a successful write, the same as in insert.
      if (success) PDroidApp.saveSetting("WJOB");

      return success;
   }

   /**
    * Adds a new TRJOB row keyed by job, not originalJob, with NEW set to Y so a later save keeps
    * that flag; bill phone, bill address, bill zip and bill country are not written.
    */
   public boolean insert()
   {
      boolean success = false;
      SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());

      final SQLiteDatabase db = dbHelper.getWritableDatabase();

      try
      {
         ContentValues values = new ContentValues();
         int rowsSaved = 0;

         values.put("JOB", job);
         values.put("JOBNAME", jobName);
         values.put("JOBADDR", jobAddress);
         values.put("JOBPHONE", jobPhone);
         values.put("JOBCONTACT", jobContact);
         values.put("BILLCITY", billCity);
         values.put("BILLNOTES", billNotes);
         values.put("BILLSTATE", billState);
         values.put("JOBZIP", jobZip);
         values.put("NEW", "Y");

         values = CommonHelper.sanitizeValues(values);
         // NAMES is added after sanitizing, as in save, and records the current user.
         values.put("NAMES", PDroidApp.getCurrentUserId());

         db.beginTransaction();

         // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be added, so
         // the check below turns -1 into false.
         rowsSaved = (int) db.insert("TRJOB", null, values);

         db.setTransactionSuccessful();
         db.endTransaction();

         if (rowsSaved >= 0) success = true;
      }
      catch (final Exception ex)
      {
         ex.printStackTrace();
         success = false;
      }
      finally
      {
         if (db.isOpen()) db.close();
         dbHelper.close();
      }

      if (success) PDroidApp.saveSetting("WJOB");

      return success;
   }

   /**
    * Matches ignoring case by lowering both the stored JOB and the trimmed argument, so " ab12 "
    * finds a row stored as AB12. A null argument or any query error is caught and read as not
    * found.
    */
   public static boolean jobExists(final String jobNumber)
   {
      boolean exists = false;
      SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());

      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      Cursor c = null;

      try
      {
         final String sqlQuery =
            "SELECT IFNULL(TRJOB.JOB, '') AS JOB " +
            "FROM TRJOB " +
            "WHERE LOWER(TRJOB.JOB)=?";

         c = db.rawQuery(sqlQuery, new String[] { jobNumber.trim().toLowerCase() });

         // moveToFirst is true only when at least one row matched.
         exists = c.moveToFirst();
      }
      catch (final Exception ex)
      {
         ex.printStackTrace();
         exists = false;
      }
      finally
      {
         if (c != null) c.close();
         if (db.isOpen()) db.close();
         dbHelper.close();
      }

      return exists;
   }

   /**
    * Counts TRJOB rows by running the full list query and taking the cursor's count; an empty
    * table or any error gives 0.
    */
   public static int countJobs()
   {
      int rows = 0;
      SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());

      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      Cursor c = null;

      try
      {
         String sqlQuery =
            "SELECT TRJOB.JOB AS _id, " +
            "IFNULL(TRJOB.JOB, '') AS JOB, " +
            "IFNULL(TRJOB.JOBNAME, '') AS JOBNAME " +
            "FROM TRJOB " +
            "ORDER BY TRJOB.JOB COLLATE NOCASE";

         c = db.rawQuery(sqlQuery, null);

         if (c.moveToFirst()) rows = c.getCount();
      }
      catch (final Exception ex)
      {
         ex.printStackTrace();
         rows = 0;
      }
      finally
      {
         if (c != null) c.close();
         if (db.isOpen()) db.close();
         dbHelper.close();
      }

      return rows;
   }

   /**
    * Returns one {name, job} pair per row, or null when the table is empty or the query fails
    * before any row is read; no instance field is used. An empty orderBy keeps the sort by job
    * number, and a null orderBy throws inside the try and leaves the result null.
    */
   public String[][] listJobs(final String orderBy)
   {
      String[][] rows = null;
      SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());

      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      Cursor c = null;

      try
      {
         String sqlQuery =
            "SELECT TRJOB.JOB AS _id, " +
            "IFNULL(TRJOB.JOB, '') AS JOB, " +
            "IFNULL(TRJOB.JOBNAME, '') AS JOBNAME " +
            "FROM TRJOB " +
            "ORDER BY TRJOB.JOB COLLATE NOCASE";

         // Any other orderBy text is placed into the ORDER BY clause as given, so it must be a
         // column expression such as TRJOB.JOBNAME.
         if (!orderBy.isEmpty())
         {
            sqlQuery = "SELECT TRJOB.JOB AS _id, " +
               "IFNULL(TRJOB.JOB, '') AS JOB, " +
               "IFNULL(TRJOB.JOBNAME, '') AS JOBNAME " +
               "FROM TRJOB " +
               "ORDER BY " + orderBy + " COLLATE NOCASE";
         }

         c = db.rawQuery(sqlQuery, null);

         if (c.moveToFirst())
         {
            // The array is sized from the cursor count, so each row gets one slot.
            rows = new String[c.getCount()][2];

            for (int n = 0; n<c.getCount(); n++)
            {
               // Column 0 holds the job name and column 1 the job number read through the _id
               // alias, the reverse of the order in the SELECT.
               rows[n][0] = c.getString(c.getColumnIndex("JOBNAME"));
               rows[n][1] = c.getString(c.getColumnIndex("_id"));

               // The cursor advances after each row is copied, so slot n holds row n.
               if (!c.moveToNext()) break;
            }
         }
      }
      catch (final Exception ex)
      {
         // rows read so far are still returned
         ex.printStackTrace();
      }
      finally
      {
         if (c != null) c.close();
         if (db.isOpen()) db.close();
         dbHelper.close();
      }

      return rows;
   }

   /**
    * Returns the job numbers whose chosen column contains the text, ordered by that column, or
    * null when nothing matches or the query fails. A null field is treated as ALL.
    */
   public static String[] searchJobIds(final JobSearchField where, final String what)
   {
      String[] ids = null;

      SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());

      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      Cursor c = null;

      // The text is trimmed only for this test, so blank text drops the WHERE clause and lists
      // every job, while non-blank text is bound raw with its spaces. A null what throws here,
      // before the try, so the exception reaches the caller.
      boolean hasArg = what.trim().compareToIgnoreCase("") != 0;

      try
      {
         String sqlQuery;

         switch (where == null ? JobSearchField.ALL : where)
         {
            case JOBNUMBER:
               // The text is bound as a parameter between % wildcards, so "b1" matches JB100,
               // because SQLite's LIKE ignores case for ASCII letters; a % or _ in the text also
               // acts as a wildcard.
               sqlQuery = "SELECT IFNULL(TRJOB.JOB, '') AS ID FROM TRJOB" + (hasArg ? " WHERE TRJOB.JOB LIKE '%' || ? || '%'" : "") + " ORDER BY TRJOB.JOB COLLATE NOCASE";
               break;

            case JOBNAME:
               sqlQuery = "SELECT IFNULL(TRJOB.JOB, '') AS ID FROM TRJOB" + (hasArg ? " WHERE TRJOB.JOBNAME LIKE '%' || ? || '%'" : "") + " ORDER BY TRJOB.JOBNAME COLLATE NOCASE";
               break;

            case ADDRESS:
               sqlQuery = "SELECT IFNULL(TRJOB.JOB, '') AS ID FROM TRJOB" + (hasArg ? " WHERE TRJOB.JOBADDR LIKE '%' || ? || '%'" : "") + " ORDER BY TRJOB.JOBADDR COLLATE NOCASE"; break;

            case PHONE:
               sqlQuery = "SELECT IFNULL(TRJOB.JOB, '') AS ID FROM TRJOB" + (hasArg ? " WHERE TRJOB.JOBPHONE LIKE '%' || ? || '%'" : "") + " ORDER BY TRJOB.JOBPHONE COLLATE NOCASE";
               break;

            case CONTACT:
               sqlQuery = "SELECT IFNULL(TRJOB.JOB, '') AS ID FROM TRJOB" + (hasArg ? " WHERE TRJOB.JOBCONTACT LIKE '%' || ? || '%'" : "") + " ORDER BY TRJOB.JOBCONTACT COLLATE NOCASE";
               break;

            // "ALL"
            default:
               // ALL ignores the text, so hasArg is cleared and no argument is bound to a query
               // without a placeholder.
               sqlQuery = "SELECT IFNULL(TRJOB.JOB, '') AS ID FROM TRJOB ORDER BY TRJOB.JOB COLLATE NOCASE";
               hasArg = false;
               break;
         }

         // The number of bound arguments must equal the placeholders: one when a WHERE clause was
         // added, none otherwise.
         if (hasArg)
         {
            c = db.rawQuery(sqlQuery, new String[] { what });
         }
         else
         {
            c = db.rawQuery(sqlQuery, null);
         }

         if (c.moveToFirst())
         {
            ids = new String[c.getCount()];

            for (int n = 0; n<c.getCount(); n++)
            {
               ids[n] = c.getString(c.getColumnIndex("ID"));

               if (!c.moveToNext()) break;
            }
         }
      }
      catch (final Exception ex)
      {
         // ids read so far are still returned
         ex.printStackTrace();
      }
      finally
      {
         if (c != null) c.close();
         if (db.isOpen()) db.close();
         dbHelper.close();
      }

      return ids;
   }

   /**
    * True once originalJob holds non-blank text, for example after a successful load; spaces alone
    * count as empty.
    */
   public boolean hasOriginalJob()
   {
      return (originalJob.trim().compareToIgnoreCase("") != 0);
   }

   /**
    * Reads the first row whose JOB matches the trimmed jobId ignoring case. IFNULL turns every
    * null column into an empty string, so no field becomes null.
    */
   public boolean load(final String jobId)
   {
      boolean success = false;
      final SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      Cursor c = null;

      try
      {
         String sqlQuery = "SELECT IFNULL(TRJOB.JOB, '') AS JOB, " +
            "IFNULL(TRJOB.NAMES, '') AS NAMES, " +
            "IFNULL(TRJOB.JOBNAME, '') AS JOBNAME, " +
            "IFNULL(TRJOB.JOBADDR, '') AS JOBADDR, " +
            "IFNULL(TRJOB.JOBPHONE, '') AS JOBPHONE, " +
            "IFNULL(TRJOB.JOBCONTACT, '') AS JOBCONTACT, " +
            "IFNULL(TRJOB.BILLNOTES, '') AS BILLNOTES, " +
            "IFNULL(TRJOB.JOBZIP, '') AS JOBZIP, " +
            "IFNULL(TRJOB.NEW, '') AS NEW, " +
            "IFNULL(TRJOB.BILLTEL, '') AS BILLTEL, " +
            "IFNULL(TRJOB.BILLADDR, '') AS BILLADDR, " +
            "IFNULL(TRJOB.BILLCITY, '') AS BILLCITY, " +
            "IFNULL(TRJOB.BILLSTATE, '') AS BILLSTATE, " +
            "IFNULL(TRJOB.BILLZIP, '') AS BILLZIP, " +
            "IFNULL(TRJOB.BILLCOUNTR, '') AS BILLCOUNTR " +
            "FROM TRJOB " +
            "WHERE LOWER(TRJOB.JOB)=?";

         c = db.rawQuery(sqlQuery, new String[] { jobId.trim().toLowerCase() });

         // With no match the fields are left as they were; the early return still runs the finally
         // block, which closes the cursor and database.
         if (!c.moveToFirst()) return false;

         // the row was found; a failure while reading it still counts as loaded
         success = true;

         // originalJob and job both start as the stored spelling, so job may change later while
         // originalJob keeps the key save uses.
         originalJob = c.getString(c.getColumnIndex("JOB"));
         job = c.getString(c.getColumnIndex("JOB"));
         names = c.getString(c.getColumnIndex("NAMES"));
         jobName = c.getString(c.getColumnIndex("JOBNAME"));
         jobAddress = c.getString(c.getColumnIndex("JOBADDR"));
         jobPhone = c.getString(c.getColumnIndex("JOBPHONE"));
         jobContact = c.getString(c.getColumnIndex("JOBCONTACT"));
         billNotes = c.getString(c.getColumnIndex("BILLNOTES"));
         jobZip = c.getString(c.getColumnIndex("JOBZIP"));
         isNew = c.getString(c.getColumnIndex("NEW"));
         billTel = c.getString(c.getColumnIndex("BILLTEL"));
         billAddress = c.getString(c.getColumnIndex("BILLADDR"));
         billCity = c.getString(c.getColumnIndex("BILLCITY"));
         billState = c.getString(c.getColumnIndex("BILLSTATE"));
         billZip = c.getString(c.getColumnIndex("BILLZIP"));
         // Columns are read by their aliases, so each name here must match an AS name in the
         // query, such as BILLCOUNTR and BILLADDR.
         billCountry = c.getString(c.getColumnIndex("BILLCOUNTR"));
      }
      catch (final Exception ex)
      {
         ex.printStackTrace();
      }
      finally
      {
         if (c != null) c.close();
         if (db.isOpen()) db.close();
         dbHelper.close();
      }

      return success;
   }

   /**
    * Sets only the NEW column of the row whose JOB equals jobId exactly (case-sensitive, not
    * trimmed), with no loaded instance needed. As in save, matching no row still returns true.
    */
   public static boolean updateNewFlag(final String jobId,
                                       final String newFlag)
   {
      boolean saved = false;
      SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
      final SQLiteDatabase db = dbHelper.getWritableDatabase();

      try
      {
         ContentValues values = new ContentValues();
         int rowsSaved = 0;

         values.put("NEW", newFlag);

         // Unlike in save, the NEW value here goes through sanitizeValues.
         values = CommonHelper.sanitizeValues(values);

         db.beginTransaction();

         rowsSaved = db.update("TRJOB", values, "JOB=?", new String[] { jobId });

         db.setTransactionSuccessful();
         db.endTransaction();

         saved = (rowsSaved >= 0);
      }
      catch (final Exception ex)
      {
         ex.printStackTrace();
         saved = false;
      }
      finally
      {
         if (db.isOpen()) db.close();
         dbHelper.close();
      }

      return saved;
   }

   /**
    * Looks up settings in the session list by screen and field name and grants an action only when
    * a label reads y, ignoring case. VIEW_JOB and EDIT_JOB always give false, and a null action
    * matches no branch and also gives false.
    */
   public static boolean canPerform(final JobAction action_)
   {
      boolean can = false;
      PAliasList s = PDroidApp.getSessionManager();

      if (action_ == JobAction.ASSET_JOB)
      {
         can = false;

         // ASSET_JOB is allowed when any one of these three settings reads y.
         final Placement viewCusts = s.findByScreenAndField("All", "ViewCusts");
         final Placement canAddCust = s.findByScreenAndField("All", "CanAddCust");
         final Placement newCust = s.findByScreenAndField("Repair0Insp", "CmdNewCustS");

         if (viewCusts.getLabel().compareToIgnoreCase("y") == 0 ||
             canAddCust.getLabel().compareToIgnoreCase("y") == 0 ||
             newCust.getLabel().compareToIgnoreCase("y") == 0)
         {
            can = true;
         }

      }
      else if (action_ == JobAction.VIEW_JOB)
      {
         can = false;

      }
      else if (action_ == JobAction.EDIT_JOB)
      {
         can = false;

      }
      else if (action_ == JobAction.ADD_JOB)
      {
         can = false;

         // ADD_JOB depends only on CanAddCust, which also allows ASSET_JOB.
         if (s.findByScreenAndField("All", "CanAddCust").getLabel().compareToIgnoreCase("y") == 0)
         {
            can = true;
         }
      }
      else if (action_ == JobAction.SCAN_JOB)
      {
         can = false;

         // SCAN_JOB depends only on CanScanCust.
         if (s.findByScreenAndField("All", "CanScanCust").getLabel().compareToIgnoreCase("y") == 0)
         {
            can = true;
         }
      }

      return can;
   }
}
