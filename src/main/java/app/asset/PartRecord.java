/*
 * Represents one part row joined with its category, and runs the lookups over the TRPART and
 * TRPARTCA tables of the local SQLite database. An instance is filled by loadById, which the
 * one-argument constructor also calls, and isLoaded, isPart and isStockable read that state; the
 * other fields are plain getter and setter values. Every query method except loadPartNames works
 * the same way: it creates a fresh DatabaseHelper, runs one raw query with bound arguments, copies
 * the cursor into String arrays, and closes the cursor, the database and the helper in finally.
 * loadPartNames instead hands its query to an AssetQueryTask, and the rows reach the supplied
 * ModelCallback through that task. An exception inside a try block is printed, and the method
 * returns whatever its result holds at that point: usually null for arrays, false for loadById and
 * "-1" for findPartId.
 */
package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.inspection.DatabaseHelper;
import app.db.option.ModelCallback;
import app.sync2.AssetQueryTask;
import com.bratenix.init.PDroidApp;

import java.util.ArrayList;
import java.util.List;

public class PartRecord {
	/**
	 * Every field starts as the empty string, and clearFields resets each one to it, so a getter
	 * returns "" rather than null unless a setter was given null.
	 */
	private String partId = "";
	private String partName = "";
	private String cost = "";
	private String sku = "";
	private String isNew = "";
	private String partCat = "";
	private String taxCode = "";
	private String catType = "";
	private String internalPn = "";
	private String supplierPn = "";
	private String refNum = "";
	private String description = "";
	private String comments = "";
	private String dim1 = "";
	private String dim2 = "";

	/**
	 * Leaves a blank record. isLoaded stays false until loadById finds a row or setPartId is given
	 * a non-blank id.
	 */
	public PartRecord() {
		// Initialize all instance fields
		clearFields();
	}

	/**
	 * The result of loadById is discarded, so a caller learns whether the id matched only through
	 * isLoaded, and with no match every field stays empty. The id is trimmed and lower-cased, so "
	 * ABC " finds a stored "abc".
	 */
	public PartRecord(String partId) {
		// Initialize all instance fields
		clearFields();
		// Load the part with matching part id
		this.loadById(partId);
	}

	/**
	 * Chooses the column that searchIds and searchIdsWithFilter match against. ALL has no branch
	 * of its own in either method and falls to the final else, which returns every part. AUTO
	 * matches the text anywhere within SKU, PART, INTERNPN, PREFNUM, SUPPPN or PDESC.
	 */
	public enum SearchField {
		PARTCAT, PART, SKU, COST, INTERNALPN, SUPPLIERPN, REFNUM, DESCR, COMMENTS, DIM1, DIM2, ALL, AUTO
	};

	/**
	 * The fields that isFieldEnabled can check against the session's settings for the Part screen.
	 */
	public enum PartField {
		PARTCAT, PART, SKU, COST, INTERNALPN, SUPPLIERPN, REFNUM, DESCR, COMMENTS, DIM1, DIM2
	};

	/**
	 * The columns that listDistinctValues can list unique values for. When the other three are
	 * given as arguments, they act as filters.
	 */
	public enum DistinctField {
		PARTCAT, INTERNALPN, SUPPLIERPN, REFNUM
	};

	/**
	 * Returns the ids of parts whose category row has CATTYPE 'P', matched on searchField, or null
	 * when nothing matches or the query fails. A blank or whitespace-only searchValue skips
	 * matching and returns all such parts, ordered by SKU for AUTO and by PART otherwise.
	 * searchValue must not be null, because trim is called on it first.
	 */
	public static String[] searchIds(SearchField searchField, String searchValue) {
		// Search for part ids

		int i;
		String[] result = null;
		// A new helper is created on every call, and the finally block closes both the database
		// and the helper, so no connection outlives this method. A failure while opening happens
		// before the try block and is not caught here.
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		String query = "";

		try {
			// Only this emptiness test uses the trimmed text. The raw value is what gets bound
			// below, so " AB" keeps its leading space inside the LIKE pattern.
			if (searchValue.trim().compareToIgnoreCase("") != 0) {
				if (searchField == SearchField.PARTCAT) {
					// Each single-field branch builds a prefix match: LIKE ? || '%' with "AB"
					// becomes LIKE 'AB%', so "AB-100" matches but "XAB" does not. SQLite's LIKE
					// ignores ASCII case, and a % or _ inside searchValue acts as a wildcard. The
					// WHERE test on TRPARTCA.CATTYPE drops parts with no category row, even though
					// the join is an outer join.
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND TRPART.PARTCAT LIKE ? || '%' "
							+ "ORDER BY TRPART.PARTCAT COLLATE NOCASE";
				} else if (searchField == SearchField.SKU) {
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND TRPART.SKU LIKE ? || '%' "
							+ "ORDER BY TRPART.SKU COLLATE NOCASE";
				} else if (searchField == SearchField.PART) {
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND TRPART.PART LIKE ? || '%' "
							+ "ORDER BY TRPART.PART COLLATE NOCASE";
				} else if (searchField == SearchField.COST) {
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND TRPART.COST LIKE ? || '%' "
							+ "ORDER BY TRPART.COST COLLATE NOCASE";
				} else if (searchField == SearchField.INTERNALPN) {
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND TRPART.INTERNPN LIKE ? || '%' "
							+ "ORDER BY TRPART.INTERNPN COLLATE NOCASE";
				} else if (searchField == SearchField.SUPPLIERPN) {
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND TRPART.SUPPPN LIKE ? || '%' "
							+ "ORDER BY TRPART.SUPPPN COLLATE NOCASE";
				} else if (searchField == SearchField.REFNUM) {
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND TRPART.PREFNUM LIKE ? || '%' "
							+ "ORDER BY TRPART.PREFNUM COLLATE NOCASE";
				} else if (searchField == SearchField.DESCR) {
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND TRPART.PDESC LIKE ? || '%' "
							+ "ORDER BY TRPART.PDESC COLLATE NOCASE";
				} else if (searchField == SearchField.COMMENTS) {
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND TRPART.PCOMMENT LIKE ? || '%' "
							+ "ORDER BY TRPART.PCOMMENT COLLATE NOCASE";
				} else if (searchField == SearchField.DIM1) {
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND TRPART.PDIM1 LIKE ? || '%' "
							+ "ORDER BY TRPART.PDIM1 COLLATE NOCASE";
				} else if (searchField == SearchField.DIM2) {
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND TRPART.PDIM2 LIKE ? || '%' "
							+ "ORDER BY TRPART.PDIM2 COLLATE NOCASE";
				} else if (searchField == SearchField.AUTO) {
					// AUTO wraps the value in % on both sides for six columns, so "12" selects any
					// part with 12 anywhere in SKU, PART, INTERNPN, PREFNUM, SUPPPN or PDESC. A
					// match in any one column is enough.
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' AND (TRPART.SKU LIKE '%' || ? || '%' OR "
							+ "TRPART.PART LIKE '%' || ? || '%' OR "
							+ "TRPART.INTERNPN LIKE '%' ||  ? || '%' OR "
							+ "TRPART.PREFNUM LIKE '%' || ? || '%' OR "
							+ "TRPART.SUPPPN LIKE '%' ||  ? || '%' OR "
							+ "TRPART.PDESC LIKE '%' || ? || '%') "
							+ "ORDER BY TRPART.SKU COLLATE NOCASE";
				} else { // Return all parts
					// Reached for ALL. The query has no placeholder and returns every 'P' part
					// sorted by SKU.
					query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
							+ "TRPARTCA.CATTYPE = 'P' ORDER BY TRPART.SKU COLLATE NOCASE";
				}
				// The number of bound arguments must equal the number of placeholders in the
				// query: six copies for AUTO, one for the single-column cases, and none for ALL,
				// which the contains("?") test detects.
				if (searchField == SearchField.AUTO) {
					cursor = db.rawQuery(query, new String[] { searchValue, searchValue,
							searchValue, searchValue, searchValue, searchValue });
				} else if (query.contains("?")) {
					cursor = db.rawQuery(query, new String[] { searchValue });
				} else {
					cursor = db.rawQuery(query, null);
				}
			} else {
				// Blank search: the query has no placeholders, so no arguments are bound.
				query = "SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
						+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT WHERE "
						+ "TRPARTCA.CATTYPE = 'P' ";
				if (searchField == SearchField.AUTO) {
					query += "ORDER BY TRPART.SKU COLLATE NOCASE";
				} else {
					query += "ORDER BY TRPART.PART COLLATE NOCASE";
				}
				cursor = db.rawQuery(query, null);
			}
			// Retrieve all records listed
			if (cursor.moveToFirst()) {
				// The array is sized from getCount, so it holds exactly one id per row. The loop
				// copies the current row, then advances, and breaks when moveToNext reports the
				// end. With no rows, result stays null rather than becoming an empty array.
				result = new String[cursor.getCount()];
				for (i = 0; i < cursor.getCount(); i++) {
					result[i] = cursor.getString(cursor.getColumnIndex("ID"));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			// The error is printed and swallowed. result is then null, or only partly filled if
			// the failure came while rows were being copied.
			e.printStackTrace();
		} finally {
			// Close the cursor
			if (cursor != null) {
				// Closing in finally releases the cursor even when the query or the copy loop
				// throws.
				cursor.close();
			}
			// Close the database if it's open
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}
		return result;
	}

	/**
	 * Works like searchIds but splices whereExpr, a raw SQL fragment, into the WHERE clause.
	 * whereExpr must be empty or text that continues a condition, such as "AND TRPART.SKU <> ''".
	 * It must carry no ? placeholders, because only copies of searchValue are bound. Unlike
	 * searchIds, a blank searchValue keeps the chosen field's ordering instead of switching to
	 * PART. Returns null when nothing matches or the query fails.
	 */
	public static String[] searchIdsWithFilter(SearchField searchField, String searchValue,
			String whereExpr) {

		// Only the clause from WHERE onward is built here. The SELECT and the join are prepended
		// when the query runs, and " COLLATE NOCASE" is appended after the ORDER BY column so that
		// sorting ignores case.
		String query = "";
		if (searchField == SearchField.PARTCAT) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " "
						+ "ORDER BY TRPART.PARTCAT";
			} else {
				// With a non-blank value this is a prefix match, as in searchIds, so "AB" matches
				// "AB-100". The single ? is bound to searchValue below.
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + "AND TRPART.PARTCAT LIKE ? || '%' "
						+ whereExpr + " " + "ORDER BY TRPART.PARTCAT";
			}
		} else if (searchField == SearchField.SKU) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " " + "ORDER BY TRPART.SKU";
			} else {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + "AND TRPART.SKU LIKE ? || '%' "
						+ whereExpr + " " + "ORDER BY TRPART.SKU";
			}
		} else if (searchField == SearchField.PART) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " "
						+ "ORDER BY TRPART.PART";
			} else {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + "AND TRPART.PART LIKE ? || '%' "
						+ whereExpr + " " + "ORDER BY TRPART.PART";
			}
		} else if (searchField == SearchField.COST) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " "
						+ "ORDER BY TRPART.COST";
			} else {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + "AND TRPART.COST LIKE ? || '%' "
						+ whereExpr + " " + "ORDER BY TRPART.COST";
			}
		} else if (searchField == SearchField.INTERNALPN) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " "
						+ "ORDER BY TRPART.INTERNPN";
			} else {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + "AND TRPART.INTERNPN LIKE ? || '%' "
						+ whereExpr + " " + "ORDER BY TRPART.INTERNPN";
			}
		} else if (searchField == SearchField.SUPPLIERPN) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " "
						+ "ORDER BY TRPART.SUPPPN";
			} else {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + "AND TRPART.SUPPPN LIKE ? || '%' "
						+ whereExpr + " " + "ORDER BY TRPART.SUPPPN";
			}
		} else if (searchField == SearchField.REFNUM) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " "
						+ "ORDER BY TRPART.PREFNUM";
			} else {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + "AND TRPART.PREFNUM LIKE ? || '%' "
						+ whereExpr + " " + "ORDER BY TRPART.PREFNUM";
			}
		} else if (searchField == SearchField.DESCR) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " " + "ORDER BY TRPART.PDESC";
			} else {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + "AND TRPART.PDESC LIKE ? || '%' "
						+ whereExpr + " " + "ORDER BY TRPART.PDESC";
			}
		} else if (searchField == SearchField.COMMENTS) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " "
						+ "ORDER BY TRPART.PCOMMENT";
			} else {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + "AND TRPART.PCOMMENT LIKE ? || '%' "
						+ whereExpr + " " + "ORDER BY TRPART.PCOMMENT";
			}
		} else if (searchField == SearchField.DIM1) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " " + "ORDER BY TRPART.PDIM1";
			} else {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + "AND TRPART.PDIM1 LIKE ? || '%' "
						+ whereExpr + " " + "ORDER BY TRPART.PDIM1";
			}
		} else if (searchField == SearchField.DIM2) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " " + "ORDER BY TRPART.PDIM2";
			} else {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + "AND TRPART.PDIM2 LIKE ? || '%' "
						+ whereExpr + " " + "ORDER BY TRPART.PDIM2";
			}
		} else if (searchField == SearchField.AUTO) {
			if (searchValue.trim().equalsIgnoreCase("")) {
				query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " " + "ORDER BY TRPART.SKU";
			} else {
				// Six '%'-wrapped placeholders, one per column, are each bound below to a copy of
				// searchValue. A part is selected when any one of these columns contains the text.
				query = "WHERE " +
				// Parts
						"(TRPARTCA.CATTYPE = 'P')" + whereExpr + " AND "
						+ "((TRPART.SKU LIKE '%' || ? || '%') OR "
						+ "(TRPART.PART LIKE '%' || ? || '%') OR "
						+ "(TRPART.INTERNPN LIKE '%' || ? || '%') OR "
						+ "(TRPART.PREFNUM LIKE '%' || ? || '%')"
						+ "OR (TRPART.SUPPPN LIKE '%' || ? || '%') OR "
						+ "(TRPART.PDESC LIKE '%' || ? || '%'))" + whereExpr
						+ "ORDER BY TRPART.SKU";
			}
		} else { // Return all parts
			// ALL has no placeholder, so searchValue is cleared to send execution to the rawQuery
			// call below that binds no arguments.
			query = "WHERE TRPARTCA.CATTYPE = 'P' " + whereExpr + " " + "ORDER BY TRPART.PART";
			searchValue = "";
		}

		int i;
		String[] result = null;
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// The number of arguments follows the same split as the clause building above: none
			// for a blank value, six for AUTO, and one otherwise.
			if (searchValue.trim().equalsIgnoreCase("")) {
				cursor = db.rawQuery("SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
						+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT " + query
						+ " COLLATE NOCASE", null);
			} else {
				if (searchField == SearchField.AUTO) {
					cursor = db.rawQuery("SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT "
							+ query + " COLLATE NOCASE", new String[] { searchValue, searchValue,
							searchValue, searchValue, searchValue, searchValue });
				} else {
					cursor = db.rawQuery("SELECT IFNULL(TRPART.ID, '') AS ID FROM TRPART "
							+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT "
							+ query + " COLLATE NOCASE", new String[] { searchValue });
				}
			}
			// Retrieve all records listed
			if (cursor.moveToFirst()) {
				// The copy loop matches the one in searchIds: one id per row, and null when there
				// are no rows.
				result = new String[cursor.getCount()];
				for (i = 0; i < cursor.getCount(); i++) {
					result[i] = cursor.getString(cursor.getColumnIndex("ID"));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the cursor
			if (cursor != null) {
				cursor.close();
			}
			// Close the database if it's open
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}
		return result;
	}

	/**
	 * Resets every field to the empty string. Both constructors call it before any load, so
	 * isLoaded starts out false.
	 */
	private void clearFields() {
		partId = "";
		partName = "";
		cost = "";
		sku = "";
		isNew = "";
		partCat = "";
		taxCode = "";
		catType = "";
		internalPn = "";
		supplierPn = "";
		refNum = "";
		description = "";
		comments = "";
		dim1 = "";
		dim2 = "";
	}

	/**
	 * Returns whether a part field is switched on in the session settings. It reads the label
	 * stored for screen "Part" and the field's key, and only a label equal to "n" in either case,
	 * such as "N", switches the field off. PART has no case in the switch, so it always yields
	 * false.
	 */
	public static boolean isFieldEnabled(PartField partField) {
		boolean result = false;
		PAliasList settings = PDroidApp.getSessionManager();
		// Check which field is requested
		switch (partField) {
		case PARTCAT:
			result = !(settings.findByScreenAndField("Part", "PartCat").getLabel().compareToIgnoreCase("n") == 0);
			break;
		case SKU:
			result = !(settings.findByScreenAndField("Part", "SKU").getLabel().compareToIgnoreCase("n") == 0);
			break;
		case COST:
			result = !(settings.findByScreenAndField("Part", "PCost").getLabel().compareToIgnoreCase("n") == 0);
			break;
		case INTERNALPN:
			result = !(settings.findByScreenAndField("Part", "PInterNo").getLabel().compareToIgnoreCase("n") == 0);
			break;
		case SUPPLIERPN:
			result = !(settings.findByScreenAndField("Part", "PSuppNo").getLabel().compareToIgnoreCase("n") == 0);
			break;
		case REFNUM:
			result = !(settings.findByScreenAndField("Part", "PRefNum").getLabel().compareToIgnoreCase("n") == 0);
			break;
		case DESCR:
			result = !(settings.findByScreenAndField("Part", "PartDesc").getLabel().compareToIgnoreCase("n") == 0);
			break;
		case COMMENTS:
			result = !(settings.findByScreenAndField("Part", "PComment").getLabel().compareToIgnoreCase("n") == 0);
			break;
		case DIM1:
			result = !(settings.findByScreenAndField("Part", "Dim1").getLabel().compareToIgnoreCase("n") == 0);
			break;
		case DIM2:
			result = !(settings.findByScreenAndField("Part", "Dim2").getLabel().compareToIgnoreCase("n") == 0);
			break;
		}
		return result;
	}

	/**
	 * Looks up a part id by name, comparing trimmed, lower-cased text on both sides, so " Bolt "
	 * finds a stored "bolt". Returns "-1" when no row matches or the query fails. When several
	 * parts share the name, it returns the id of the first row SQLite yields, since the query has
	 * no ORDER BY. partName must not be null.
	 */
	public static String findPartId(String partName) {

		String result = "-1"; // Default return value
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		String query = "";

		try {
			// IFNULL maps a stored null ID to "-1" as well, so a null id reads the same as no
			// match.
			query = "SELECT IFNULL(TRPART.ID, '-1') AS ID" + " FROM TRPART"
					+ " WHERE TRIM(LOWER(TRPART.PART))=?";
			cursor = db.rawQuery(query, new String[] { partName.trim().toLowerCase() });
			// Retrieve the part id
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the cursor
			if (cursor != null) {
				cursor.close();
			}
			// Close the database if it's open
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}
		return result;
	}

	/**
	 * Builds the SQL statement used to query part names.
	 *
	 * @param hasFilter true when a part category filter is applied
	 * @return the SQL query string
	 */
	private static String buildPartNamesQuery(boolean hasFilter) {
		// The _id and Part aliases are the column pair that loadPartNames passes to the task.
		// There is no CATTYPE condition, so parts of every category type are listed, including
		// parts with no category row.
		String base = "SELECT TRPART.ID AS _id, TRPART.PART AS Part, TRPARTCA.CATTYPE AS CatType "
				+ "FROM TRPART LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT ";
		if (hasFilter) {
			// The filter compares upper-cased text, so "abc" matches the category "ABC" but not
			// "ABCD". Its single ? must be paired with the selection arguments that loadPartNames
			// sets.
			base += "WHERE UPPER(TRPART.PARTCAT) = UPPER(?) ";
		}
		return base + "ORDER BY TRPART.PART";
	}

	/**
	 * Loads part names in the task rather than returning them; the rows reach listener through the
	 * AssetQueryTask. A blank partCat lists every part; otherwise only parts whose category equals
	 * partCat, ignoring case, are listed. partCat must not be null.
	 */
	public static void loadPartNames(String partCat, ModelCallback listener) {
		AssetQueryTask addOnLoadDataTask = new AssetQueryTask();
		addOnLoadDataTask.setQueryType(AssetQueryTask.QueryType.DOUBLE_STR_ARRAY);
		addOnLoadDataTask.setColumnPair("Part", "_id");
		addOnLoadDataTask.setListener(listener);
		boolean hasFilter = false;

		// hasFilter and the selection arguments are set together, so the ? in the filtered query
		// always has exactly one argument. Blank input sets neither.
		if (partCat.trim().equals("") == false) {
			hasFilter = true;
			// Package the category within the selection args
			addOnLoadDataTask.setSelectionArgs(new String[] { partCat });
		}

		String query = buildPartNamesQuery(hasFilter);
		// Execute the asset load data task in the background
		addOnLoadDataTask.execute(new String[] { query });
	}

	/**
	 * Returns {name, id} pairs for parts whose category contains partCat anywhere, so "BR" matches
	 * both "BRAKE" and "FIBRE". A blank partCat lists all parts with no category condition, sorted
	 * by PART with the default collation, while the filtered branch sorts ignoring case. Returns
	 * null when there are no rows or the query fails.
	 */
	public String[][] listPartsByCat(String partCat) {

		String[][] result = null; // Default return value
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		String query = "";

		try {
			if (partCat.trim().equalsIgnoreCase("")) {
				query = "SELECT TRPART.ID AS _id, " + "TRPART.PART AS Part, "
						+ "TRPARTCA.CATTYPE AS CatType " + "FROM TRPART "
						+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT "
						+ "ORDER BY TRPART.PART";
				cursor = db.rawQuery(query, null);
			} else {
				query = "SELECT TRPART.ID AS _id, " + "TRPART.PART AS Part, "
						+ "TRPARTCA.CATTYPE AS CatType " + "FROM TRPART "
						+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT "
						+ "WHERE TRPART.PARTCAT LIKE '%' || ? || '%' "
						+ "ORDER BY TRPART.PART COLLATE NOCASE";
				cursor = db.rawQuery(query, new String[] { partCat });
			}
			// Retrieve part(s) with matching category
			if (cursor.moveToFirst()) {
				// Each row becomes {Part, _id}: index 0 holds the display name and index 1 the id.
				// CatType is selected but not copied.
				result = new String[cursor.getCount()][2];
				for (int i = 0; i < cursor.getCount(); i++) {
					result[i][0] = cursor.getString(cursor.getColumnIndex("Part"));
					result[i][1] = cursor.getString(cursor.getColumnIndex("_id"));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the cursor
			if (cursor != null) {
				cursor.close();
			}
			// Close the database if it's open
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}
		return result;
	}

	/**
	 * Returns {name, id} pairs for parts whose category equals partCat, ignoring case. The query
	 * has no ORDER BY, so the rows come in whatever order SQLite yields. There is no blank-input
	 * branch, so an empty partCat is compared like any other value. Returns null when nothing
	 * matches or the query fails.
	 */
	public String[][] findPartsByCatExact(String partCat) {

		String[][] result = null; // Default return value
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.rawQuery("SELECT TRPART.ID AS _id, " + "TRPART.PART AS Part, "
					+ "TRPARTCA.CATTYPE AS CatType " + "FROM TRPART "
					+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT "
					+ " WHERE UPPER(TRPART.PARTCAT) = UPPER(?)", new String[] { partCat });
			// Retrieve part(s) with matching category
			if (cursor.moveToFirst()) {
				result = new String[cursor.getCount()][2];
				for (int i = 0; i < cursor.getCount(); i++) {
					result[i][0] = cursor.getString(cursor.getColumnIndex("Part"));
					result[i][1] = cursor.getString(cursor.getColumnIndex("_id"));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the cursor
			if (cursor != null) {
				cursor.close();
			}
			// Close the database if it's open
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}
		return result;
	}

	public void setCatType(String catType) {
		this.catType = catType;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public void setDescription(String descr) {
		this.description = descr;
	}

	public void setDim1(String dim1) {
		this.dim1 = dim1;
	}

	public void setDim2(String dim2) {
		this.dim2 = dim2;
	}

	/**
	 * A non-blank id set here is enough on its own to make isLoaded true, even though no row has
	 * been read.
	 */
	public void setPartId(String partId) {
		this.partId = partId;
	}

	public void setInternalPn(String internalPn) {
		this.internalPn = internalPn;
	}

	public void setNew(String isNew) {
		this.isNew = isNew;
	}

	public void setPart(String partName) {
		this.partName = partName;
	}

	public void setPartCat(String partCat) {
		this.partCat = partCat;
	}

	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setSupplierPn(String supplierPn) {
		this.supplierPn = supplierPn;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}

	public String getCatType() {
		return catType;
	}

	public String getComments() {
		return comments;
	}

	public String getCost() {
		return cost;
	}

	public String getDescription() {
		return description;
	}

	public String getDim1() {
		return dim1;
	}

	public String getDim2() {
		return dim2;
	}

	public String getPartId() {
		return partId;
	}

	public String getInternalPn() {
		return internalPn;
	}

	public String getNew() {
		return isNew;
	}

	public String getPart() {
		return partName;
	}

	public String getPartCat() {
		return partCat;
	}

	public String getRefNum() {
		return refNum;
	}

	public String getSku() {
		return sku;
	}

	public String getSupplierPn() {
		return supplierPn;
	}

	public String getTaxCode() {
		return taxCode;
	}

	/**
	 * True once partId holds non-blank text, whether it came from loadById or from setPartId. An
	 * id of only whitespace counts as not loaded.
	 */
	public boolean isLoaded() {
		return partId.trim().compareToIgnoreCase("") != 0;
	}

	/**
	 * isLoaded is checked first, so an empty record is never a part. catType is trimmed and
	 * compared ignoring case, so " p" counts.
	 */
	public boolean isPart() {
		return isLoaded() && catType.trim().equalsIgnoreCase("P");
	}

	/**
	 * Accepts the category type 'P' or 'L', with the same trimming and case rules as isPart. Every
	 * record that isPart accepts is therefore also stockable.
	 */
	public boolean isStockable() {
		return isLoaded()
				&& (catType.trim().equalsIgnoreCase("P") || catType.trim().equalsIgnoreCase("L"));
	}

	/**
	 * Lists the unique non-blank values of distinctField across parts whose category has CATTYPE
	 * 'P', ignoring case. The list is narrowed by exact matches on whichever of the other three
	 * arguments are non-blank, and null or blank arguments add no filter. The argument that
	 * matches distinctField itself is ignored. Each row is returned as {value, value}, and null
	 * means no rows or a failed query.
	 */
	public String[][] listDistinctValues(String partCat, String internalPn,
			String refNum, String supplierPn, DistinctField distinctField) {

		String result[][] = null; // Default return value
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "";
		String field = "PARTCAT";
		String aliasField = "PARTCAT";
		String whereExpr = "";
		// Each ? is appended to whereExpr in the same order as its value is added to this list,
		// which keeps every placeholder bound to the right value.
		List<String> selectionArgs = new ArrayList<>();

		// Set-up the proper query
		switch (distinctField) {
		case PARTCAT:
			field = "IFNULL(TRPARTCA.PARTCAT, '') AS PARTCAT";
			aliasField = "PARTCAT";
			// The base condition drops blank values, because TRIM of a whitespace-only value
			// equals '', and null values fail the test too. The filter branches below repeat this
			// condition before adding their own terms.
			whereExpr = " AND (TRIM(TRPARTCA.PARTCAT) <>'')";
			// Check if a filter is needed
			if (internalPn != null && internalPn.trim().compareToIgnoreCase("") != 0) {
				whereExpr = " AND (TRIM(TRPARTCA.PARTCAT) <>'')" + " AND TRPART.INTERNPN = ?";
				selectionArgs.add(internalPn);
			}
			if (supplierPn != null && supplierPn.trim().compareToIgnoreCase("") != 0) {
				whereExpr += " AND TRPART.SUPPPN = ?";
				selectionArgs.add(supplierPn);
			}
			if (refNum != null && refNum.trim().compareToIgnoreCase("") != 0) {
				whereExpr += " AND TRPART.PREFNUM = ?";
				selectionArgs.add(refNum);
			}
			// The INNER JOIN keeps only parts that have a matching category row. DISTINCT
			// collapses repeats, so three parts in category "A" give one row.
			query = "SELECT DISTINCT " + field + " FROM TRPARTCA "
					+ "INNER JOIN TRPART ON TRPARTCA.PARTCAT = TRPART.PartCat "
					+ "WHERE UPPER(TRPARTCA.CATTYPE) = UPPER('P') " + whereExpr + " "
					+ "ORDER BY TRPARTCA.PARTCAT";
			break;
		// Example: with partCat "A", supplierPn blank and refNum "R1", this case builds " AND
		// (TRIM(TRPART.INTERNPN) <>'') AND TRPARTCA.PARTCAT = ? AND TRPART.PREFNUM = ?" with the
		// arguments {"A", "R1"}.
		case INTERNALPN:
			field = "IFNULL(TRPART.INTERNPN, '') AS INTERNALPN";
			aliasField = "INTERNALPN";
			whereExpr = " AND (TRIM(TRPART.INTERNPN) <>'')";
			// Check if a filter is needed
			if (partCat != null && partCat.trim().compareToIgnoreCase("") != 0) {
				whereExpr = " AND (TRIM(TRPART.INTERNPN) <>'')" + " AND TRPARTCA.PARTCAT = ?";
				selectionArgs.add(partCat);
			}
			if (supplierPn != null && supplierPn.trim().compareToIgnoreCase("") != 0) {
				whereExpr += " AND TRPART.SUPPPN = ?";
				selectionArgs.add(supplierPn);
			}

			if (refNum != null && refNum.trim().compareToIgnoreCase("") != 0) {
				whereExpr += " AND TRPART.PREFNUM = ?";
				selectionArgs.add(refNum);
			}
			query = "SELECT DISTINCT " + field + " FROM TRPARTCA "
					+ "INNER JOIN TRPART ON TRPARTCA.PARTCAT = TRPART.PartCat "
					+ "WHERE UPPER(TRPARTCA.CATTYPE) = UPPER('P') " + whereExpr + " "
					+ "ORDER BY TRPART.INTERNPN";
			break;
		case SUPPLIERPN:
			field = "IFNULL(TRPART.SUPPPN, '') AS SUPPLIERPN";
			aliasField = "SUPPLIERPN";
			whereExpr = " AND (TRIM(TRPART.SUPPPN) <>'')";
			// Check if a filter is needed
			if (partCat != null && partCat.trim().compareToIgnoreCase("") != 0) {
				whereExpr = " AND (TRIM(TRPART.SUPPPN) <>'')" + " AND TRPARTCA.PARTCAT = ?";
				selectionArgs.add(partCat);
			}
			if (internalPn != null && internalPn.trim().compareToIgnoreCase("") != 0) {
				whereExpr += " AND TRPART.INTERNPN = ?";
				selectionArgs.add(internalPn);
			}

			if (refNum != null && refNum.trim().compareToIgnoreCase("") != 0) {
				whereExpr += " AND TRPART.PREFNUM = ?";
				selectionArgs.add(refNum);
			}
			query = "SELECT DISTINCT " + field + " FROM TRPARTCA "
					+ "INNER JOIN TRPART ON TRPARTCA.PARTCAT = TRPART.PartCat "
					+ "WHERE UPPER(TRPARTCA.CATTYPE) = UPPER('P') " + whereExpr + " "
					+ "ORDER BY TRPART.SUPPPN";
			break;
		case REFNUM:
			field = "IFNULL(TRPART.PREFNUM, '') AS REFNUM";
			aliasField = "REFNUM";
			whereExpr = " AND (TRIM(TRPART.PREFNUM) <>'')";
			// Check if a filter is needed
			if (partCat != null && partCat.trim().compareToIgnoreCase("") != 0) {
				whereExpr = " AND (TRIM(TRPART.PREFNUM) <>'')" + " AND TRPARTCA.PARTCAT = ?";
				selectionArgs.add(partCat);
			}
			if (internalPn != null && internalPn.trim().compareToIgnoreCase("") != 0) {
				whereExpr += " AND TRPART.INTERNPN = ?";
				selectionArgs.add(internalPn);
			}
			if (supplierPn != null && supplierPn.trim().compareToIgnoreCase("") != 0) {
				whereExpr += " AND TRPART.SUPPPN = ?";
				selectionArgs.add(supplierPn);
			}

			query = "SELECT DISTINCT " + field + " FROM TRPARTCA "
					+ "INNER JOIN TRPART ON TRPARTCA.PARTCAT = TRPART.PartCat "
					+ "WHERE UPPER(TRPARTCA.CATTYPE) = UPPER('P') " + whereExpr + " "
					+ "ORDER BY TRPART.PREFNUM";
			break;
		}
		int i;
		Cursor cursor = null;
		try {
			// Query the database using the cursor
			cursor = db.rawQuery(query, selectionArgs.toArray(new String[0]));
			// Retrieve the distinct values
			if (cursor.moveToFirst()) {
				// Both columns are read from the same alias, which is why each pair repeats its
				// value.
				result = new String[cursor.getCount()][2];
				for (i = 0; i < cursor.getCount(); i++) {
					result[i][0] = cursor.getString(cursor.getColumnIndex(aliasField));
					result[i][1] = cursor.getString(cursor.getColumnIndex(aliasField));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the cursor
			if (cursor != null) {
				cursor.close();
			}
			// Close the database if it's open
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}
		return result;
	}

	/**
	 * Fills this record from the part whose id equals partId, after trimming and lower-casing both
	 * sides, and returns true when a row was found. Every column is wrapped in IFNULL, so loaded
	 * fields hold "" instead of null. A part with no category row gets catType "", which makes
	 * isPart and isStockable false. With no match, the fields keep their earlier values. partId
	 * must not be null.
	 */
	public boolean loadById(String partId) {
		boolean result = false; // Default return value
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = db
					.rawQuery(
							"SELECT IFNULL(TRPART.ID, '') AS ID, " + "IFNULL(TRPART.PART, '') AS PART, "
									+ "IFNULL(TRPART.COST, '') AS COST, "
									+ "IFNULL(TRPART.SKU, '') AS SKU, "
									+ "IFNULL(TRPART.NEW, '') AS NEW, "
									+ " IFNULL(TRPART.INTERNPN, '') AS INTERNPN, "
									+ " IFNULL(TRPART.SUPPPN, '') AS SUPPPN, "
									+ " IFNULL(TRPART.PREFNUM, '') AS PREFNUM, "
									+ " IFNULL(TRPART.PDESC, '') AS PDESC, "
									+ " IFNULL(TRPART.PCOMMENT, '') AS PCOMMENT, "
									+ " IFNULL(TRPART.PDIM1, '') AS PDIM1, "
									+ "IFNULL(TRPART.PDIM2, '') AS PDIM2, "
									+ " IFNULL(TRPART.PARTCAT, '') AS PARTCAT, "
									+ "IFNULL(TRPART.TAXCODE, '') AS TAXCODE, "
									+ "IFNULL(TRPARTCA.CATTYPE, '') AS CATTYPE " + "FROM TRPART "
									+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT "
									+ "WHERE LOWER(TRPART.ID)=?",
							new String[] { partId.trim().toLowerCase() });
			if (cursor.moveToFirst()) {
				// A matching row was found; errors while reading it keep this result
				result = true;
				// this is needed here because the parameter partId shadows the field. None of the
				// other fields has a parameter with the same name.
				this.partId = cursor.getString(cursor.getColumnIndex("ID"));
				partName = cursor.getString(cursor.getColumnIndex("PART"));
				cost = cursor.getString(cursor.getColumnIndex("COST"));
				sku = cursor.getString(cursor.getColumnIndex("SKU"));
				isNew = cursor.getString(cursor.getColumnIndex("NEW"));
				partCat = cursor.getString(cursor.getColumnIndex("PARTCAT"));
				taxCode = cursor.getString(cursor.getColumnIndex("TAXCODE"));
				catType = cursor.getString(cursor.getColumnIndex("CATTYPE"));
				internalPn = cursor.getString(cursor.getColumnIndex("INTERNPN"));
				supplierPn = cursor.getString(cursor.getColumnIndex("SUPPPN"));
				refNum = cursor.getString(cursor.getColumnIndex("PREFNUM"));
				description = cursor.getString(cursor.getColumnIndex("PDESC"));
				comments = cursor.getString(cursor.getColumnIndex("PCOMMENT"));
				dim1 = cursor.getString(cursor.getColumnIndex("PDIM1"));
				dim2 = cursor.getString(cursor.getColumnIndex("PDIM2"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the cursor
			if (cursor != null) {
				cursor.close();
			}
			// Close the database if it's open
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}
		return result;
	}

	/**
	 * Works like listPartsByCat except that the category must start with partCat, so "BR" matches
	 * "BRAKE" but not "FIBRE".
	 */
	public String[][] listPartsByCatPrefix(String partCat) {

		String[][] result = null; // Default return value
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		String query = "";

		try {
			if (partCat.trim().equalsIgnoreCase("")) {
				query = "SELECT TRPART.ID AS _id, " + "TRPART.PART AS Part, "
						+ "TRPARTCA.CATTYPE AS CatType " + "FROM TRPART "
						+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT "
						+ "ORDER BY TRPART.PART";
				cursor = db.rawQuery(query, null);
			} else {
				query = "SELECT TRPART.ID AS _id, " + "TRPART.PART AS Part, "
						+ "TRPARTCA.CATTYPE AS CatType " + "FROM TRPART "
						+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT "
						+ "WHERE TRPART.PARTCAT LIKE ? || '%' "
						+ "ORDER BY TRPART.PART COLLATE NOCASE";
				cursor = db.rawQuery(query, new String[] { partCat });
			}
			// Retrieve part(s) with matching category
			if (cursor.moveToFirst()) {
				result = new String[cursor.getCount()][2];
				for (int i = 0; i < cursor.getCount(); i++) {
					result[i][0] = cursor.getString(cursor.getColumnIndex("Part"));
					result[i][1] = cursor.getString(cursor.getColumnIndex("_id"));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the cursor
			if (cursor != null) {
				cursor.close();
			}
			// Close the database if it's open
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}
		return result;
	}

	/**
	 * Runs the same SQL that buildPartNamesQuery builds: every part for a blank partCat, otherwise
	 * only the category equal to partCat ignoring case, sorted by PART. It runs synchronously and
	 * returns {name, id} pairs instead of passing the rows to a listener.
	 */
	public String[][] listPartsByCatFiltered(String partCat) {

		String[][] result = null; // Default return value
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		String query = "";

		try {
			if (partCat.trim().equalsIgnoreCase("")) {
				query = "SELECT TRPART.ID AS _id, " + "TRPART.PART AS Part, "
						+ "TRPARTCA.CATTYPE AS CatType " + "FROM TRPART "
						+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT "
						+ "ORDER BY TRPART.PART";
				cursor = db.rawQuery(query, null);
			} else {
				query = "SELECT TRPART.ID AS _id, " + "TRPART.PART AS Part, "
						+ "TRPARTCA.CATTYPE AS CatType " + "FROM TRPART "
						+ "LEFT OUTER JOIN TRPARTCA ON TRPART.PARTCAT = TRPARTCA.PARTCAT "
						+ "WHERE UPPER(TRPART.PARTCAT) = UPPER(?) " + "ORDER BY TRPART.PART";
				cursor = db.rawQuery(query, new String[] { partCat });
			}
			// Retrieve part(s) with matching category
			if (cursor.moveToFirst()) {
				result = new String[cursor.getCount()][2];
				for (int i = 0; i < cursor.getCount(); i++) {
					result[i][0] = cursor.getString(cursor.getColumnIndex("Part"));
					result[i][1] = cursor.getString(cursor.getColumnIndex("_id"));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the cursor
			if (cursor != null) {
				cursor.close();
			}
			// Close the database if it's open
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}
		return result;
	}

}
