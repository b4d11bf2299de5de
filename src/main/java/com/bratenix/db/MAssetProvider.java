/*
 * Serves read-only queries on the MASSET table of the local database through content URIs. The
 * static matcher maps the bare database path to the whole table, and that path plus a number to
 * the rows whose ASSET equals that number; query turns the match into a where clause and runs it.
 * onCreate must run before query, since it creates the DatabaseHelper that query reads from.
 */
package com.bratenix.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import app.inspection.DatabaseHelper;

public class MAssetProvider extends ContentProvider {

	private static final String AUTHORITY = "net.fizzl.pdroid.db.MAssetProvider";
    private static final String DATABASE_NAME = "pdroid.db";

    public static final int ASSET_DIR_CODE = 100;
    public static final int ASSET_ITEM_CODE = 110;
    
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/mt-masset";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/mt-masset";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DATABASE_NAME);
    private DatabaseHelper dbHelper;

    private static final UriMatcher URI_MATCHER;

    static {
        // Unmatched URIs yield NO_MATCH, which query rejects with IllegalArgumentException.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY,
                DATABASE_NAME,
                ASSET_DIR_CODE);
        URI_MATCHER.addURI(AUTHORITY,
                DATABASE_NAME + "/#",
                ASSET_ITEM_CODE);
    }
    
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("MASSET");
        
        switch (URI_MATCHER.match(uri)) {
        case ASSET_DIR_CODE:
            break;
        case ASSET_ITEM_CODE:
            // The # pattern only matches a run of digits, so the segment appended here is a
            // number; for .../pdroid.db/42 the clause becomes ASSET=42 and is ANDed with any
            // caller selection.
            qb.appendWhere("ASSET=" + uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown URI");
        }

        Cursor cursor = qb.query(dbHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                null, // no grouping
                null, // no filtering by groups
                sortOrder);
        // Lets observers of this URI learn of changes reported through the content resolver.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The write methods return 0 or null and leave the table unchanged.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
