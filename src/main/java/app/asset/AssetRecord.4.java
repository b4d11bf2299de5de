package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.inspection.DatabaseHelper;
import com.bratenix.init.PDroidApp;
import java.util.Calendar;

public class AssetRecord
{
	public enum AssetAction {
		CHANGE_TOOLNUMBER,
		ADD_ASSET,
		ASSET_LINK,
		ASSET_INFO,
		ADD_INSPECT,
	}

	public enum AssetStatusFilter {
		RED,
		YELLOW,
		GREEN,
		ORANGE,
		RETIRED
	}

	private String asset;
	private String office;
	private String name;
	private String job;
	private String tool;
	private String descr;
	private String toolNum;
	private String perBatch;
	private String assetCode;
	private String audit;
	private String assetLink;
	private String newLabel;
	private String make;
	private String model;
	private String serial;
	private String workerId;
	private String dateStart;
	private String assetRemark;
	private String assetCategory;

	private String assetDescription;
	private String state;
	private String fed;
	private String account;
	private String referenceNumber;
	private String purchasePrice;
	private String offRentalNumber;
	private String offRentalDate;
	private String repairNumber;
	private String repairDescription;
	private String repairDate;
	private String issueDate;
	private String dateDueBack;
	private String dateReturned;
	private String poNum;
	private String weeklyCost;
	private String rentalRate;
	private String purchaseReq;
	private String assetFloor;
	private String length;
	private String width;
	private String height;
	private String weight;
	private String buyDate;
	private String comments;
	private String warrantyExpiryDate;
	private String depreciationMethod;
	private String salvageValue;
	private String currentValue;
	private String effRentDate;
	private String assetName;
	private String deprLife;
	private String latitude;
	private String longitude;

	public static String getSelectedAsset()
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		String asset = "-1";

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '-1') AS ASSET FROM MASSET WHERE MASSET.SELECTED='1'";
			assetValues = readableDatabase.rawQuery(query, null);

			if (assetValues.moveToFirst())
				asset = assetValues.getString(assetValues.getColumnIndex("ASSET"));
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return asset;
	}

	public static boolean setSelected(String assetCode, String Selected)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase writableDatabase = database.getWritableDatabase();

		boolean result;

		try {
			ContentValues newValues = new ContentValues();

			newValues.put("SELECTED", Selected);

			newValues = CommonHelper.sanitizeValues(newValues);

			String where = "ASSET=?";

			writableDatabase.beginTransaction();
			int row = writableDatabase.update("MASSET", newValues, where, new String[]{assetCode});
			writableDatabase.setTransactionSuccessful();
			writableDatabase.endTransaction();
			result = (row >= 0);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (writableDatabase.isOpen()) {
				writableDatabase.close();
			}
			database.close();
		}
		return result;
	}

	public static boolean clearSelection()
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase writableDatabase = database.getWritableDatabase();

		boolean result;

		try {
			ContentValues newValues = new ContentValues();

			newValues.put("SELECTED", "");

			String where = null;
			writableDatabase.beginTransaction();
			int row = writableDatabase.update("MASSET", newValues, where, null);
			writableDatabase.setTransactionSuccessful();
			writableDatabase.endTransaction();
			result = (row >= 0);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (writableDatabase.isOpen()) {
				writableDatabase.close();
			}
			database.close();
		}
		return result;
	}

	public static boolean setChangedFlag(String assetCode, String Changed)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase writableDatabase = database.getWritableDatabase();

		boolean result;

		try {
			ContentValues newValues = new ContentValues();

			newValues.put("CHANGED", Changed);

			newValues = CommonHelper.sanitizeValues(newValues);

			String where = "ASSET=?";

			writableDatabase.beginTransaction();
			int row = writableDatabase.update("MASSET", newValues, where, new String[]{assetCode});
			writableDatabase.setTransactionSuccessful();
			writableDatabase.endTransaction();
			result = (row >= 0);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (writableDatabase.isOpen()) {
				writableDatabase.close();
			}
			database.close();
		}
		return result;
	}

	public static String getAssetLink(String asset)
	{
		String link = "";

		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET, IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK FROM MASSET WHERE LOWER(MASSET.ASSET)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{asset.trim().toLowerCase()});

			if (assetValues.moveToFirst()) {
				link = assetValues.getString(assetValues.getColumnIndex("ASSETLINK"));
			}
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return link;
	}

	public static boolean updateAssetLink(String asset, String assetLink)
	{
		AssetRecord asbestos = new AssetRecord(asset);
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase writableDatabase = database.getWritableDatabase();

		boolean result;

		try {
			ContentValues newValues = new ContentValues();

			newValues.put("ASSETLINK", assetLink);

			newValues = CommonHelper.sanitizeValues(newValues);

			if (asbestos.getChanged().trim().compareToIgnoreCase("2") != 0)
				newValues.put("CHANGED", "1");

			String where = "ASSET=?";

			writableDatabase.beginTransaction();
			int row = writableDatabase.update("MASSET", newValues, where, new String[]{asset});
			writableDatabase.setTransactionSuccessful();
			writableDatabase.endTransaction();
			result = (row >= 0);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (writableDatabase.isOpen()) {
				writableDatabase.close();
			}
			database.close();
		}

		if (result == true) {
			PDroidApp.saveSetting("WASSET");
		}
		return result;
	}

	public static boolean assetOrLinkExists(String asset)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		boolean exists;

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET, IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK " +
					"FROM MASSET WHERE LOWER(MASSET.ASSETLINK)=? OR LOWER(MASSET.ASSET)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{asset.trim().toLowerCase(), asset.trim().toLowerCase()});

			exists = assetValues.moveToFirst();
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return exists;
	}

	// Returns the assets carrying this link as a quoted, comma-separated list.
	public static String buildAssetList(String link)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;

		String assetList = "";

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET, IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK FROM MASSET WHERE LOWER(MASSET.ASSETLINK)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{link.trim().toLowerCase()});

			if (assetValues.moveToFirst()) {
				for (int i = 0; i < assetValues.getCount(); i++) {
					if (i == 0)
						assetList = "'" + assetValues.getString(assetValues.getColumnIndex("ASSET")) + "'";
					else
						assetList = assetList + ", '" + assetValues.getString(assetValues.getColumnIndex("ASSET")) + "'";
					assetValues.moveToNext();
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return assetList;
	}

	public static String buildAssetListByAny(String key)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		String assetList = "";

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET, IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK " +
					"FROM MASSET WHERE LOWER(MASSET.ASSETLINK)=? OR LOWER(MASSET.ASSET)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{key.trim().toLowerCase(), key.trim().toLowerCase()});

			if (assetValues.moveToFirst()) {
				for (int i = 0; i < assetValues.getCount(); i++) {
					if (i == 0)
						assetList = "'" + assetValues.getString(assetValues.getColumnIndex("ASSET")) + "'";
					else
						assetList = assetList + ", '" + assetValues.getString(assetValues.getColumnIndex("ASSET")) + "'";
					assetValues.moveToNext();
				}
			}
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return assetList;
	}

	public static boolean isLinkInvalid(String link)
	{
		return (!isUnlinkedAssetLink(link)) || (!hasAssetLookup(link));
	}

	public static boolean hasNoAssetLink(String link)
	{
		return (getAssetLink(link).trim().compareToIgnoreCase("") == 0);
	}

	public static boolean hasAssetLookup(String link)
	{
		return (getAssetLink(link).trim().compareToIgnoreCase("") != 0);
	}

	// True when some asset carries this link and the value itself has no link of its own.
	public static boolean isUnlinkedAssetLink(String link)
	{
		String value = getAssetLink(link);
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		boolean exists;

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET, IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK FROM MASSET WHERE LOWER(MASSET.ASSETLINK)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{link.trim().toLowerCase()});

			exists = assetValues.moveToFirst();

			if (exists) {
				if (value.trim().compareTo("") != 0) {
					exists = false;
				}
			}
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return exists;
	}

	public static boolean canPerform(AssetAction action)
	{
		AppSettings args = PDroidApp.getSessionManager();
		boolean result = false;

		switch (action) {
			case CHANGE_TOOLNUMBER:
				result = args.getSetting("All", "ChangeBarcode").getValue().compareToIgnoreCase("y") == 0;
				break;
			case ADD_ASSET:
				result = args.getSetting("All", "AddAsset").getValue().compareToIgnoreCase("y") == 0;
				break;
			case ASSET_LINK:
				result = args.getSetting("pDroid", "AssetLinks").getValue().compareToIgnoreCase("y") == 0;
				break;
			case ASSET_INFO:
				result = args.getSetting("Repair0Insp", "BlueAssi").getValue().compareToIgnoreCase("y") == 0;
				break;
			case ADD_INSPECT:
				result = args.getSetting("Asset", "HideInspect").getValue().compareToIgnoreCase("n") == 0;
				break;
		}
		return result;
	}

	private static boolean isBlank(String expected)
	{
		return (expected.trim().equalsIgnoreCase(""));
	}

	private boolean assetNameExists(String asset)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		boolean exists;

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET FROM MASSET WHERE LOWER(MASSET.ASSET)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{asset.trim().toLowerCase()});

			exists = assetValues.moveToFirst();
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return exists;
	}

	private boolean toolNumberExists(String toolNum)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		boolean exists;

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET FROM MASSET WHERE LOWER(MASSET.TOOLNUM)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{toolNum.trim().toLowerCase()});

			exists = assetValues.moveToFirst();
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return exists;
	}

	// Builds a short code from the weekday, the device key and the clock,
	// with O, U and I swapped for random letters.
	private String generateCode()
	{
		String code = "";
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_WEEK);

		if (Integer.parseInt(CommonHelper.generateRandomCode(CommonHelper.CodeType.Number, 1)) % 2 == 0)
			code = CommonHelper.getDayName(day).substring(0, 1);
		else
			code = Integer.toString(day);

		if (PDroidApp.getDeviceKey().length() > 2)
			code += PDroidApp.getDeviceKey().substring(PDroidApp.getDeviceKey().length() - 2);
		else
			code += PDroidApp.getDeviceKey();

		String timer = Long.toString(System.currentTimeMillis());

		if (timer.length() > 4)
			code += timer.substring(timer.length() - 4);
		else
			code += timer;

		code = code.toUpperCase();
		code = code
				.replace("O", CommonHelper.generateRandomCode(CommonHelper.CodeType.Letter, 1))
				.toUpperCase()
				.replace("U", CommonHelper.generateRandomCode(CommonHelper.CodeType.Letter, 1))
				.toUpperCase()
				.replace("I", CommonHelper.generateRandomCode(CommonHelper.CodeType.Letter, 1))
				.toUpperCase();

		return code;
	}

	private void clearFields()
	{
		asset = "";
		office = "";
		name = "";
		job = "";
		tool = "";
		descr = "";
		toolNum = "";
		perBatch = "1";
		assetCode = "";
		audit = "";
		assetLink = "";
		newLabel = "";
		make = "";
		model = "";
		serial = "";
		assetDescription = "";
		assetCategory = "";
		state = "";
		fed = "";
		account = "";
		referenceNumber = "";
		purchasePrice = "";
		offRentalNumber = "";
		offRentalDate = "";
		repairNumber = "";
		repairDescription = "";
		repairDate = "";
		issueDate = "";
		dateDueBack = "";
		dateReturned = "";
		poNum = "";
		weeklyCost = "";
		rentalRate = "";
		purchaseReq = "";
		assetFloor = "";
		length = "";
		width = "";
		height = "";
		weight = "";
		buyDate = "";
		warrantyExpiryDate = "";
		depreciationMethod = "";
		salvageValue = "";
		currentValue = "";
		effRentDate = "";
		assetName = "";
		deprLife = "";
		latitude = "";
		longitude = "";
		workerId = "";
		dateStart = "";
		assetRemark = "";
		comments = "";
	}

	public static int countMaintenanceRepairs(String key)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		int count = 0;

		try {
			String query = "SELECT COUNT(*) AS ASSET FROM MASSET, TRRepair WHERE TRRepair.ASSET = MASSET.ASSET AND (LOWER(MASSET.ASSETLINK)=? OR LOWER(MASSET.ASSET)=?) AND TRRepair.RTYPE = 'MP'";
			assetValues = readableDatabase.rawQuery(query, new String[]{key.trim().toLowerCase(), key.trim().toLowerCase()});

			if (assetValues.moveToFirst()) {
				count = assetValues.getInt(assetValues.getColumnIndex("ASSET"));
			}
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return count;
	}

}
