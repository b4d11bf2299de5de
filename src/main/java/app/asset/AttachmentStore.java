/*
 * Keeps attachment rows in the SQLite table TRATTACH2 (record id, type, local file name, server
 * location, date added) and fetches the matching files from a server into the app data directory.
 * Each static method opens its own DatabaseHelper, runs one query or write, and closes the
 * database and helper in finally, so no connection is held between calls. downloadAll reads the
 * G/H/B/A rows through getAllRecords, builds each URL from LogoDownloader settings plus SERVLOC,
 * and hands it to downloadFile. An instance holds one row: the two-argument constructor loads it,
 * and saveToPictures and updateFileName act only when hasId reports a non-blank recId.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.inspection.DatabaseHelper;
import app.navigation.BitmapCodec;

import com.bratenix.init.PDroidApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AttachmentStore {
  private static final String TABLE_NAME = "TRATTACH2";
  private static final String LOG_TAG = "TRATTACH2";  
  private static final String INVALID_DATE = "Invalid Date";
  /* Prefix stored in FILENAME for downloaded attachments */
  private static final String DOWNLOAD_DIR = "/downloads/";
  
  /**
   * These fields mirror one TRATTACH2 row; init sets every one to an empty string, and load
   * overwrites all five only when a row matches.
   */
  private String recId;
  private String type;
  private String fileName;
  private String servLoc;
  private String dateAdded;
  
  public AttachmentStore(){
    init();
  }
  
  /**
   * Sets DATEADDED for every row matching both RECID and TYPE exactly; dateAdded is epoch
   * milliseconds, turned into text by formatDate.
   */
  public static void updateDateAdded(String asset, String type, long dateAdded){
    DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
    SQLiteDatabase db = helper.getWritableDatabase();
    try{
      ContentValues vals = new ContentValues();
      vals.put("DATEADDED", formatDate(dateAdded));
      // setTransactionSuccessful must come before endTransaction, or the update is rolled back
      // instead of committed.
      db.beginTransaction();
      db.update(TABLE_NAME, vals, "RECID = ? AND TYPE = ?", new String[] {asset, type});
      db.setTransactionSuccessful();
      db.endTransaction();
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      // The database and helper are closed here even after an exception, so every call leaves no
      // open connection behind.
      if(db.isOpen()){
        db.close();
      }
      helper.close();
    }
  }
  
  /**
   * Locale.US keeps digits and month names the same whatever the device locale; the text written
   * here is later compared in downloadFile through CommonHelper.parseDate.
   */
  private static String formatDate(long date){
    SimpleDateFormat f1 = new SimpleDateFormat(CommonHelper.getDateFormatPattern(), 
      Locale.US);
    return f1.format(new Date(date));
  }
  
  /**
   * Deletes by exact RECID and TYPE match; unlike removeRecord it reports nothing back to the
   * caller.
   */
  public static void deleteRecord(String recId, String type){
    DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
    SQLiteDatabase db = helper.getWritableDatabase();
    
    try{
      db.beginTransaction();
      db.delete(TABLE_NAME, "RECID = ? AND TYPE = ?", new String[]{recId, type});
      db.setTransactionSuccessful();
      db.endTransaction();
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      if(db.isOpen()){
        db.close();
      }
      helper.close(); 
    }
  }
  
  /**
   * True when recId holds any non-whitespace character, so a recId of "  " gives false.
   */
  public boolean hasId(){
    return recId.trim().compareToIgnoreCase("") != 0;
  }
  
  /* Deletes attachment record from database not the attached file from
     the local filesystem.
  */
  public static boolean removeRecord(String recId, String type){
    // Set true as soon as the delete finishes without an exception, so a call that matched zero
    // rows still returns true.
    boolean result = false;
    DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
    SQLiteDatabase db = helper.getWritableDatabase();
    try{
      db.beginTransaction();
      db.delete(TABLE_NAME, "RECID=? AND TYPE=?", 
          new String[]{recId, type});
      db.setTransactionSuccessful();
      db.endTransaction();
      result = true;
    }catch(Exception e){
      result = false;
      e.printStackTrace();
    }finally{
      if(db.isOpen()){
        db.close();
      }
      helper.close(); 
    }
    return result;
  }
  
  /* Downloads the files of all G/H/B/A attachment records from the server */
  public static OperationResult downloadAll(){
    // Starts as success with an empty message, which is what is returned when getAllRecords yields
    // null because there are no rows.
    OperationResult result =  new OperationResult(true, "");
    String[][] allRecords = getAllRecords();
    LogoDownloader lg = new LogoDownloader();
    lg.loadSettings();
    if(allRecords != null){
      for(int i = 0; i < allRecords.length; i++){      
        URL url = null;
        // Column 2 of getAllRecords is SERVLOC, so base B, report R and SERVLOC "x.pdf" give the
        // URL "BR/x.pdf".
        String urlStr = lg.getBaseUrl() + lg.getReportName() + "/" + allRecords[i][2];
        try { 
          url = new URL(urlStr);
          // Column 3 is FILENAME, used as a path under the data directory, and column 4 is
          // DATEADDED, used to decide whether a file already present is stale.
          OperationResult fileResult = downloadFile(url, allRecords[i][3], allRecords[i][4], allRecords[i][0],allRecords[i][1]);
          // Every record is still attempted, but only the first failure is kept; for fail,
          // succeed, fail, the first failure's message is returned.
          if (result.isSuccess()) result = fileResult;   // an earlier failure stays the result
        } catch (MalformedURLException e) {
          e.printStackTrace();
          if (result.isSuccess()) result = new OperationResult(false, e.getMessage());
        }
      }
    }
    return result;    
  }
  
  /**
   * Returns success when the file was written or is already current; a file that this call created
   * but never filled is deleted before returning.
   */
  private static OperationResult downloadFile(URL url, String filePath, String dateAdded, 
    String assetId, String type){
    OperationResult result;
    File dest = new File(PDroidApp.dataDirectory, filePath);
    boolean created = false;
    boolean downloaded = false;
    try {
      boolean fileCanBeUpdated = false;
      
      if(dest.exists()){
        // Formatting lastModified with the same pattern and parsing it back brings the file time
        // to the pattern's precision, so both dates compare alike; only a DATEADDED strictly after
        // it triggers a new download.
        DateFormat df = new SimpleDateFormat(CommonHelper.getDateFormatPattern());
        Date tempDate = CommonHelper.parseDate(dateAdded);
        Date fileDate = CommonHelper.parseDate(df.format(dest.lastModified()));
        fileCanBeUpdated = tempDate.after(fileDate);
      }else{
        // An empty placeholder is created first; created records that this call made it, so the
        // cleanup at the end removes it if no download follows.
        created = dest.createNewFile();
        fileCanBeUpdated = dest.isFile();
      }
      
      if(fileCanBeUpdated){        
        // A new client is built per file with connection retries off, and execute blocks until the
        // response arrives, so this must not run on Android's main thread.
        Response response = new OkHttpClient.Builder()
          .retryOnConnectionFailure(false)
          .build()
          .newCall(new Request.Builder()
            .url(url.toURI().toString())
            .build()
        ).execute();
        ResponseBody resBody = null;
        // A non-2xx response is thrown as an IOException and caught below, giving a failure result
        // whose message starts with "Call failed:".
        if(!response.isSuccessful()){
          throw new IOException("Call failed: "+response);
        }else{
          // Only 200 writes the body; any other 2xx gives a failure whose message is the code
          // alone, for example 204 gives "204".
          switch(response.code()){
            case HttpURLConnection.HTTP_OK:
              resBody = response.body();
              FileOutputStream outstream = new FileOutputStream(dest);
              InputStream instream = resBody.byteStream();
              try{
                byte [] buffer = new byte [1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1, overwriting whatever was in
                // dest.
                while ((length = instream.read(buffer))!=-1) {
                  outstream.write(buffer, 0, length);
                }            
                outstream.flush();
              }finally{
                outstream.close();
              }
              downloaded = true;
              result = new OperationResult(true, "Created file: "+dest.getPath());              
              break;
            default:
              result = new OperationResult(false, Integer.toString(response.code()));
              break;
          }
        }      
      }else if(!created && dest.isFile()){
        result = new OperationResult(true, "File is up to date: "+dest.getPath());
      }else{
        result = new OperationResult(false, "ERROR: Temporary file could not be created on the device.");
      }
    } catch (URISyntaxException e) {
      result = new OperationResult(false, e.getMessage());
    } catch (IOException e){
      result = new OperationResult(false, e.getMessage());
    }
    // Deletes the placeholder after any failure, so a failed first download leaves no empty file
    // that a later run would see as present.
    if(created && !downloaded){
      dest.delete();
    }
    return result;
  }
  
  /**
   * Returns null when no G/H/B/A row exists or the query throws; column order is 0 ID, 1 TYPE, 2
   * SERVLOC, 3 FILENAME, 4 DATEADDED, which is not the SELECT order.
   */
  public static String[][] getAllRecords(){
    String [][] items = null;
    DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor  cursor = null;
    try{
      // IFNULL turns missing FILENAME, TYPE, DATEADDED and SERVLOC into empty strings; RECID is
      // returned as stored, and TYPE is matched in any case.
      cursor = db.rawQuery(
        "SELECT RECID AS ID, IFNULL(FILENAME, '') AS FILENAME, IFNULL(TYPE, '') AS TYPE, IFNULL(DATEADDED, '') AS DATEADDED, IFNULL(SERVLOC, '') AS SERVLOC "
        + "FROM TRATTACH2 WHERE UPPER(TYPE)='G' OR UPPER(TYPE)='H' OR UPPER(TYPE)='B' OR UPPER(TYPE) = 'A'", 
        null
      );
      if(cursor.moveToFirst()){
        items = new String[cursor.getCount()][5];
        for(int i = 0; i < cursor.getCount(); i++){
          items[i][0] = cursor.getString(cursor.getColumnIndex("ID"));
          items[i][1] = cursor.getString(cursor.getColumnIndex("TYPE"));
          items[i][2] = cursor.getString(cursor.getColumnIndex("SERVLOC"));
          items[i][3] = cursor.getString(cursor.getColumnIndex("FILENAME"));
          items[i][4] = cursor.getString(cursor.getColumnIndex("DATEADDED"));
          // Stops filling when the cursor has no next row, so items is never read past the row
          // count.
          if(!cursor.moveToNext()){
            break;
          }
        }
      }
    } catch(Exception e){
      e.printStackTrace();
    }finally{
      if(cursor != null){
        cursor.close();
      }
      if(db.isOpen()){
        db.close();
      }
      dbHelper.close();
    }
    return items;
  }  
  
  /**
   * Takes the first row with exact RECID and TYPE; returns an empty string when no row matches.
   */
  public static String getFullPath(String asset, String type){
    String ret = "";
    DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor  cursor = null;
    try{
      cursor = db.rawQuery(
        "SELECT FILENAME FROM TRATTACH2 WHERE RECID = ? AND TYPE = ?",
        new String[]{
          asset,
          type
        } 
      );      
      if(cursor.moveToFirst()){
        ret = cursor.getString(cursor.getColumnIndex("FILENAME"));
      }
    } catch(Exception e){
      e.printStackTrace();
    }finally{
      if(cursor != null){
        cursor.close();
      }
      if(db.isOpen()){
        db.close();
      }
      dbHelper.close();
    }    
    // The data directory and FILENAME are joined with no separator, since FILENAME as written by
    // insertRecord starts with "/downloads/", e.g. "/downloads/a.pdf".
    return !ret.isEmpty() ? PDroidApp.dataDirectory+ret : "";    
  }
  
  public static int getRecordCount(){
    int ret = 0;    
    DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
    SQLiteDatabase db = dbHelper.getReadableDatabase();    
    Cursor cursor = null;    
    try{
      cursor = db.rawQuery("SELECT COUNT(*) AS IMGCOUNT FROM "+TABLE_NAME, null);
      if(cursor.moveToFirst()){
        // COUNT(*) is read as text and parsed; only SQLiteException is caught, and on it the
        // result stays 0.
        ret = Integer.parseInt(cursor.getString(cursor.getColumnIndex("IMGCOUNT")));
      }
    }catch(SQLiteException e){
      Log.e("ImageCount", e.getMessage());
      e.printStackTrace();
    }finally{
      if(cursor != null){
        cursor.close(); 
      }
      if(db.isOpen()){
        db.close();
      }
      dbHelper.close();
    }
    return ret;
  }
  
  public static boolean hasRecord(String asset, String type){
    boolean result = false;
    DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
    SQLiteDatabase db = dbHelper.getReadableDatabase();    
    Cursor cursor = null;
    
    try{
      // RECID must match the trimmed asset exactly, while TYPE is lowered on both sides, so " G "
      // matches a stored "g" or "G".
      cursor = db.rawQuery(
        "SELECT RECID AS ID "
        + "FROM "+TABLE_NAME+" "
        + "WHERE RECID=? AND LOWER(TYPE)=?", 
        new String[]{ asset.trim(), type.trim().toLowerCase() } 
      );      
      result = cursor.moveToFirst();
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      if(cursor != null){
        cursor.close();
      }
      if(db.isOpen()){
        db.close();
      }
      dbHelper.close();
    }
    Log.i(LOG_TAG, "Found: "+result);
    return result;
  }
  
  /* Inserts attachment record into TRATTACH2 */
  public static void insertRecord(String assetId, String type, String fileName, long dateAdded){
    DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
    SQLiteDatabase db = helper.getWritableDatabase();
    long result = 0;
    try{     
      ContentValues qValues = new ContentValues();
      qValues.put("TYPE",  type);
      qValues.put("RECID", assetId);
      // Stored FILENAME gets the "/downloads/" prefix, e.g. "a.pdf" becomes "/downloads/a.pdf",
      // which getFullPath and downloadFile resolve under the data directory.
      qValues.put("FILENAME", DOWNLOAD_DIR+fileName);
      qValues.put("DATEADDED", formatDate(dateAdded));
      result = db.insert(TABLE_NAME, null, qValues);
      // SQLiteDatabase.insert returns -1 on failure, so only a positive row id is logged as saved.
      if(result > 0){
        Log.i(LOG_TAG, fileName + "saved in db.");
      }
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      if(db.isOpen()){
        db.close();
      }
      helper.close();
    }
  }
  
  private void init(){
    recId = "";
    type = "";
    fileName = "";
    servLoc = "";
    dateAdded = "";
  }
  
  /**
   * Rewrites FILENAME as "/downloads/" plus SERVLOC for each G/H/B/A row; rows of other types are
   * not touched.
   */
  public static boolean updateAllFileNames(){
    boolean updated = false;
    String [][] data = getAllRecords();
    if(data != null){
      DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
      SQLiteDatabase db = helper.getWritableDatabase();
      try{               
        for(int i = 0; i < data.length; i++){      
          ContentValues values = new ContentValues();
          // Index 2 is SERVLOC in getAllRecords' column order, so SERVLOC "b.jpg" gives FILENAME
          // "/downloads/b.jpg".
          values.put("FILENAME", DOWNLOAD_DIR+data[i][2]);
          try{
            db.beginTransaction();
            int result = db.update(TABLE_NAME, values, "RECID=? AND TYPE=?", 
              new String[] {data[i][0], data[i][1]});
            db.setTransactionSuccessful();  
            db.endTransaction();
            // update returns the number of rows changed, so any update that runs without an
            // exception sets updated, even one that matched zero rows.
            if(result >= 0){
              updated = true;
            }
          }catch(Exception e){
            e.printStackTrace();
          }
        }       
      }finally{
        if(db.isOpen()){
          db.close();
        }
        helper.close();
        Log.e("updateAllFileNames", "CLOSE DB");
      }
    }        
    return updated;
  }
  
  /**
   * Copies this row's file to pics/<newPicId>.jpg under the data directory and records it as a
   * type "D" attachment; returns false without copying when hasId is false, and false on an
   * IOException.
   */
  public boolean saveToPictures(String newPicId){
    boolean result = false;
    if(hasId()){
      InputStream in;
      try {
        byte[] buffer = new byte[1024];
        int c = 0;
        File src = new File(PDroidApp.dataDirectory+getFileName());
        File dest = new File(PDroidApp.dataDirectory+"/pics/"+newPicId+".jpg");
        in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dest);
        while ((c = in.read(buffer)) > 0) {
            out.write(buffer, 0, c);
        }
        in.close();
        out.close();
        /* Image needs to be compressed */
        if(dest.length() > 1572864){
          Bitmap temp = BitmapCodec.decodeScaled(dest);
          if(temp != null){
            try{
              FileOutputStream fo = new FileOutputStream(dest);
              temp.compress(Bitmap.CompressFormat.JPEG, 90, fo);
            }catch (Exception e){}
          }
        }
        AttachmentDao attachDao = new AttachmentDao();
        // Removing the data directory prefix stores a relative path, e.g. "/pics/ID.jpg", in the
        // same form as the FILENAME values in this table.
        attachDao.upsertAttachment(dest.getPath().replace(PDroidApp.dataDirectory, ""), 
                                   newPicId, "D");
        result = true;
      } catch (IOException e) {
        e.printStackTrace();
        result = false;
      }      
    }
    return result;
  }
  
  public String getDateAdded() {
    return dateAdded;
  }

  public String getFileName() {
    return fileName;
  }

  public String getRecId() {
    return recId;
  }

  public String getServLoc() {
    return servLoc;
  }

  public String getType() {
    return type;
  }

  /**
   * Returns false and leaves every field as it was when no row matches; on a match all five fields
   * are taken from the row.
   */
  public boolean load(String assetId, String type){
    boolean result = false;
    DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
    SQLiteDatabase db = dbHelper.getReadableDatabase();    
    Cursor cursor = null;
    String query = 
      "SELECT RECID AS ID, IFNULL(FILENAME, '') AS FILENAME, IFNULL(TYPE, '') AS TYPE, IFNULL(DATEADDED, '') AS DATEADDED, IFNULL(SERVLOC, '') AS SERVLOC "
      + "FROM "+TABLE_NAME+" WHERE LOWER(RECID)=? AND LOWER(TYPE)=?";
    
    try{
      // Both RECID and TYPE are trimmed and compared in lower case, so " AB1 " finds a row stored
      // as "ab1".
      cursor = db.rawQuery(query, new String[]{ assetId.trim().toLowerCase(), type.trim().toLowerCase() } );   
      if(cursor.moveToFirst()){
        result = true;
        recId = cursor.getString(cursor.getColumnIndex("ID"));
        this.type = cursor.getString(cursor.getColumnIndex("TYPE"));
        fileName = cursor.getString(cursor.getColumnIndex("FILENAME"));
        dateAdded = cursor.getString(cursor.getColumnIndex("DATEADDED"));
        servLoc = cursor.getString(cursor.getColumnIndex("SERVLOC"));
      }
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      if(cursor != null){
        cursor.close();
      }
      if(db.isOpen()){
        db.close();
      }
      dbHelper.close();
    }
    return result;    
  }

  public void setDateAdded(String dateAdded) {
    this.dateAdded = dateAdded;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setRecId(String recId) {
    this.recId = recId;
  }

  public void setServLoc(String servLoc) {
    this.servLoc = servLoc;
  }

  public void setType(String type) {
    this.type = type;
  }

  public boolean updateFileName(String serverLocation, String recId, String type) {
    boolean result = false;
    if(hasId()){
      DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
      SQLiteDatabase db = helper.getWritableDatabase();
      try{
        ContentValues values = new ContentValues();
        // FILENAME is built from this object's servLoc, e.g. servLoc "c.pdf" gives
        // "/downloads/c.pdf", and written to the row matching the recId and type arguments.
        values.put("FILENAME", DOWNLOAD_DIR+this.servLoc);
        db.beginTransaction();
        int updatedRecs = db.update(TABLE_NAME, values, "RECID=? AND TYPE=?", new String[] {recId, type});
        db.setTransactionSuccessful();
        db.endTransaction();
        // Any completed update counts as success, including one that changed zero rows.
        result = (updatedRecs >= 0);
      }catch(Exception e){
        e.printStackTrace();
      }finally{
        if(db.isOpen()){
          db.close();
        }
        helper.close();
      }
    }    
    return result;
  }
  
  /**
   * init runs first so that when no row matches, every field stays an empty string and hasId
   * returns false.
   */
  public AttachmentStore(String recid, String type){
    init();
    load(recid, type);
  }

}
