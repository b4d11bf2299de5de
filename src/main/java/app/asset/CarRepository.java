package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

/**
 * Class which represents a lookup table and allows
 * the querying of it
 */
public class CarRepository {
	private String carId;
	private String employeeId;
	private String description;
	
	/**
	 * Fields start as empty strings rather than null, so the getters return "" until a lookup
	 * fills them.
	 */
	private void resetFields(){
		carId = "";
		employeeId = "";
		description = "";
	}
	
	/**
	 * Get the car description
	 * @return - Description of the car
	 */
	public String getDescription(){
		return this.description;
	}
	
	/**
	 * Get the car number
	 * @return - employee number for the car
	 */
	public String getEmployeeId(){
		return this.employeeId;
	}
	
	/**
	 * Gets the carID
	 * @return The Car ID number
	 */
	public String getCarId(){
		return this.carId;
	}
	
	/**
	 * Get a list of cars with their descriptions as display text
	 * and the employee ID as the _id value
	 * @return Cars list
	 */
	public String[][] getCarList(){
		boolean displayText = false;
		return queryCarList(displayText);
	}

	/**
	 * Query the car list in the database and return an array
	 * of them
	 * @param showRegistration - Currently not used by the query
	 * @return The list of the cars, or null if none are found
	 */
	public String[][] queryCarList(boolean showRegistration){
		// Each call opens and closes its own helper and database, so no cursor or connection
		// outlives the call.
		final DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase database = databaseHelper.getReadableDatabase();
		Cursor cursor = null;
		String [][] carList = null; 
		
		// Rows are sorted by description, and a NULL description becomes '' so display text is
		// never null.
		String SQL = "SELECT TRCAR.CAEMPID AS _id, IFNULL(TRCAR.CADESC, '') AS DESCR FROM TRCAR ORDER BY TRCAR.CADESC";
		
		
		try {
			cursor = database.rawQuery(SQL, null);
		
			if (cursor.moveToFirst()){
				// Returns null rather than an empty array when the table has no rows. Each row is
				// {description, employee id}.
				carList = new String[cursor.getCount()][2];
				
				for (int i = 0; i < cursor.getCount(); i++){
					carList[i][0] = cursor.getString(cursor.getColumnIndex("DESCR"));
					carList[i][1] = cursor.getString(cursor.getColumnIndex("_id"));
					// Stops early if the cursor runs out before getCount rows are read.
					if (!cursor.moveToNext()){
						break;
					}
				}
				
			}
		} catch (IllegalStateException e){
			e.printStackTrace();
		} finally {
			if (cursor != null){
				cursor.close();
			}
			
			if (database.isOpen()){
				database.close();
			}
			
			databaseHelper.close();
		}
		
		return carList;
	}
	
	/**
	 * Look for a listing where the employeeId matches
	 * @param employeeId - The employee ID to search for
	 * @return True if a row is found, otherwise false
	 */
	public boolean findByEmployeeId(String employeeId){
		boolean success = true;
		
		final DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase database = databaseHelper.getReadableDatabase();
		Cursor cursor = null;

		// Matching ignores case because the column is lowered in SQL and the argument is trimmed
		// and lowered, so " AB1 " finds "ab1". Only the first matching row is used.
		String SQL = "SELECT IFNULL(TRCAR.CAID, '') AS ID, IFNULL(TRCAR.CAEMPID, '') AS EMPID, IFNULL(TRCAR.CADESC , '') AS DESCR FROM TRCAR WHERE LOWER(TRCAR.CAEMPID)=?";
		
		try {
			// A null employeeId throws NullPointerException here, and the finally block still
			// closes the database.
			cursor = database.rawQuery(SQL, new String[] {employeeId.trim().toLowerCase()});
			
			if (cursor.moveToFirst()){
				this.carId = cursor.getString(cursor.getColumnIndex("ID"));
				this.employeeId = cursor.getString(cursor.getColumnIndex("EMPID"));
				this.description = cursor.getString(cursor.getColumnIndex("DESCR"));
			} else {
				// On a miss the fields keep their previous values.
				success = false;
			}						
		} finally {
			if (cursor != null){
				cursor.close();
			}
			if (database.isOpen()){
				database.close();
			}
			databaseHelper.close();
		}
		
		return success;
	}
	
	/**
	 * Sets the employeeId
	 * @param id - The car employee ID String e.g 1
	 */
	public void setEmployeeId(String id){
		this.employeeId = id;
	}
	
	/**
	 * Sets the cars ID Number
	 * @param carId - The car ID Number 
	 */
	public void setCarId(String carId){
		this.carId = carId;
	}
	
	/**
	 * Sets the description of the car
	 * @param description - Car description
	 */
	public void setDescription(String description){
		this.description = description;
	}
	
	/**
	 * Constructor for class
	 * @param employeeId - The Employee ID Number to search for
	 */
	public CarRepository(String employeeId){
		super();
		this.resetFields();
		// The found/not-found result is discarded, so after a miss the fields stay "".
		this.findByEmployeeId(employeeId);
	}
	
	public CarRepository(){
		super();
		this.resetFields();
	}

}
