/*
 * Holds one part category code and its type, loaded from the TRPARTCA table, and lists categories
 * that have parts. Each database method opens its own DatabaseHelper on the application context
 * and runs a raw query. It then closes the cursor, the database and the helper in a finally block,
 * so no connection outlives the call. isPrintable depends on the fields that loadCategory or the
 * setters fill in.
 */
package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

public class PartCategory {
	/**
	 * Both fields start as empty strings, so the boolean checks work before any load; an unmatched
	 * load leaves them as they were.
	 */
	private String	partCat	= "";
	private String	catType	= "";

	public PartCategory() {
		reset();
	}

    public PartCategory(String strPartCat) {
        reset();
        loadCategory(strPartCat);
    }

    private void reset() {
		this.partCat = "";
		this.catType = "";
	}

	/** GETTER */
	public String getCatType() { return this.catType; }
	public String getPartCat() { return this.partCat; }

	/** SETTER */
	public void setCatType( String strCatType ) { this.catType = strCatType; }
	public void setPartCat( String strPartCat ) { this.partCat = strPartCat; }

	/** BOOLEAN METHODS */
	public boolean hasPartCat() { return this.partCat.trim().compareToIgnoreCase("") != 0; }
	/**
	 * Printable means a category is set and its trimmed type is P or L in either case, so category
	 * "X" with type " l " is printable.
	 */
	public boolean isPrintable() { return (this.hasPartCat() && ((this.catType.trim().equalsIgnoreCase("P") || this.catType.trim().equalsIgnoreCase("L")))); }

	/** DATABASE */
	public boolean loadCategory(String strPartCat) {
		boolean blnReturn = false;
		
		Cursor c = null;
		SQLiteOpenHelper dbObj = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbObj.getReadableDatabase();

		try {
			String query = "SELECT IFNULL(TRPARTCA.PARTCAT, '') AS PARTCAT, IFNULL(TRPARTCA.CATTYPE, '') AS CATTYPE " +
						   "FROM TRPARTCA WHERE UPPER(TRPARTCA.PARTCAT) = UPPER(?)";
			
			c = db.rawQuery(query, new String[] {strPartCat});
			if (c.moveToFirst()) {
				// a found row counts as loaded even if reading its columns fails
				blnReturn = true;
				this.partCat = c.getString(c.getColumnIndex("PARTCAT"));
				this.catType = c.getString(c.getColumnIndex("CATTYPE"));
			}

		} catch (Exception e) {
            e.printStackTrace();

		} finally {
			if(c!=null) c.close();
			if(db.isOpen()) db.close();
			dbObj.close();
		}
		
		return blnReturn;
	}

	public String[][] queryCategories(String strCatType) {
		String[][] returnArr = null;
		
		Cursor c = null;
		SQLiteOpenHelper dbObj = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbObj.getReadableDatabase();

		try {
			String query = "";
			
			// A blank type lists every category joined to at least one TRPART row. The inner join
			// drops categories with no parts, and DISTINCT collapses one row per part into one row
			// per category.
			if(strCatType.trim().equalsIgnoreCase("")) {
				query = "SELECT DISTINCT IFNULL(TRPARTCA.PARTCAT, '') AS PARTCAT, IFNULL(TRPARTCA.CATTYPE, '') AS CATTYPE " +
						"FROM TRPARTCA " +
						"INNER JOIN TRPART ON TRPARTCA.PARTCAT = TRPART.PartCat " +
						"ORDER BY TRPARTCA.PARTCAT";

				c = db.rawQuery(query, null);

				
			} else if(strCatType.trim().toUpperCase().equalsIgnoreCase("PL")) {
				query = "SELECT DISTINCT IFNULL(TRPARTCA.PARTCAT, '') AS PARTCAT, IFNULL(TRPARTCA.CATTYPE, '') AS CATTYPE " +
						"FROM TRPARTCA " +
						" INNER JOIN TRPART ON TRPARTCA.PARTCAT = TRPART.PartCat " +
						"WHERE UPPER(TRPARTCA.CATTYPE) = 'L' OR UPPER(TRPARTCA.CATTYPE) = 'P' " +
						"ORDER BY TRPARTCA.PARTCAT";

				c = db.rawQuery(query, null);
				
			} else {
				query = "SELECT DISTINCT IFNULL(TRPARTCA.PARTCAT, '') AS PARTCAT, IFNULL(TRPARTCA.CATTYPE, '') AS CATTYPE " +
						"FROM TRPARTCA " +
						"INNER JOIN TRPART ON TRPARTCA.PARTCAT = TRPART.PartCat " +
						"WHERE UPPER(TRPARTCA.CATTYPE) = UPPER(?) " +
						"ORDER BY TRPARTCA.PARTCAT";
				
				c = db.rawQuery(query, new String[] {strCatType});
			}
			
			// Returns null, not an empty array, when nothing matches or the query throws. Each row
			// fills a [code, type] pair in PARTCAT order, and moveToNext returning false after the
			// last row ends the loop, so three rows fill indexes 0 to 2.
			if (c.moveToFirst()) {
				returnArr = new String[c.getCount()][2];
				for(int i = 0; i < c.getCount(); i++) {
					returnArr[i][0] = c.getString(c.getColumnIndex("PARTCAT"));
					returnArr[i][1] = c.getString(c.getColumnIndex("CATTYPE"));
					if(!c.moveToNext()) break;
				}
			}

		} catch (Exception e) {
            e.printStackTrace();

		} finally {
			if(c!=null) c.close();
			if(db.isOpen()) db.close();
			dbObj.close();
		}

		return returnArr;
	}

}
