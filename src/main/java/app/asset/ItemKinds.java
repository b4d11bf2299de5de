package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratenix.init.PDroidApp;

import app.inspection.DatabaseHelper;

/**
 * The Result2 / Result3 pick-lists of a TRRM2 line item (its RESULTLIST2 / RESULTLIST3: "-1" for every
 * TRResult row, else a comma list of TRResult ids) and the part category kinds (TRPARTCA.CATTYPE).
 */
public class ItemKinds {

    public static boolean isPart(String partType) {
        return partType != null && partType.trim().equalsIgnoreCase("P");
    }

    public static boolean isService(String partType) {
        return partType != null && partType.trim().equalsIgnoreCase("S");
    }

    // rows of [label, id]; null when the line item offers none
    public String[][] listResult2Kinds(String detailId) {
        return listKinds(detailId, "RESULTLIST2");
    }

    public String[][] listResult3Kinds(String detailId) {
        return listKinds(detailId, "RESULTLIST3");
    }

    private String[][] listKinds(String detailId, String column) {
        String[][] result = null;
        DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String scope = "";
            cursor = db.rawQuery("SELECT IFNULL(" + column + ", '') AS SCOPE FROM TRRM2 WHERE IDDETAILS=?", new String[]{detailId});
            if (cursor.moveToFirst()) {
                scope = cursor.getString(cursor.getColumnIndex("SCOPE")).trim();
            }
            cursor.close();
            if (scope.equals("")) {
                return null;
            }
            if (scope.equals("-1")) {
                cursor = db.rawQuery("SELECT ID, RESULTLIST FROM TRResult ORDER BY RESULTLIST", null);
            } else {
                cursor = db.rawQuery("SELECT ID, RESULTLIST FROM TRResult WHERE ID IN (" + scope + ") ORDER BY RESULTLIST", null);
            }
            if (cursor.moveToFirst()) {
                result = new String[cursor.getCount()][2];
                int i = 0;
                do {
                    result[i][0] = cursor.getString(cursor.getColumnIndex("RESULTLIST"));
                    result[i][1] = cursor.getString(cursor.getColumnIndex("ID"));
                    i++;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            helper.close();
        }
        return result;
    }
}
