/*
 * Keeps the app's local SQLite store for freight lookups: air and ocean locations, carriers, extra
 * expenses, districts and street names loaded in bulk from JSON, counters that rank those entries
 * by use, recent air, ocean, truck and street searches, saved shipping addresses, email addresses
 * per user and the last price per order. The bulk loaders wrap each batch in one transaction, so
 * one bad element rolls back the whole batch. Lookups choose columns by the default locale: only
 * the exact value zh_CN reads the CN columns, and every other locale reads the plain ones. Methods
 * that return a Cursor leave the database open, and the caller must close the cursor. Several
 * other methods close the shared database when done, and SQLiteOpenHelper reopens it on the next
 * get call.
 */
package com.peltevan.client.unit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import taobe.tec.jcc.JChineseConvertor;

public class DBOpen extends SQLiteOpenHelper {
	
	public DBOpen(Context context) {
		
		// The last argument is the schema version. SQLiteOpenHelper compares it with the version
		// stored in the file and calls onUpgrade when it is raised, so any change to the tables
		// below needs this number raised too.
		super(context, "peltevan_client.db", null, 57);
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	
		// The ocean and air location tables share one layout. The four weight columns start at 0
		// and are raised by the Update*Loc* methods. The CN columns are the ones read under a
		// zh_CN locale.
		String initOceanShippingLoc = "create table tOceanShippingLoc ( " +
				"_id integer primary key autoincrement not null, " +
				"fLocNameFull text, " + 
				"fLocName text, " +
				"fSearchLocFromWeights INTEGER DEFAULT 0, " +
				"fSearchLocToWeights INTEGER DEFAULT 0, " +
				"fUploadLocFromWeights INTEGER DEFAULT 0, " +
				"fUploadLocToWeights INTEGER DEFAULT 0, " +
				"fRoute text, " +
				"fCode text, " +
				"fChineseCountry text, " +
				"fChineseCity text, " +
				"fEnglishCountry text, " +
				"fEnglishCity text, " +
				"fChineseCountryCN text, " +
				"fChineseCityCN text " +
				");";
		
		String initGetAirportsLoc = "create table tAirportsLoc ( " +
				"_id integer primary key autoincrement not null, " +
				"fLocNameFull text, " + 
				"fLocName text, " +
				"fSearchLocFromWeights INTEGER DEFAULT 0, " +
				"fSearchLocToWeights INTEGER DEFAULT 0, " +
				"fUploadLocFromWeights INTEGER DEFAULT 0, " +
				"fUploadLocToWeights INTEGER DEFAULT 0, " +
				"fRoute text, " +
				"fCode text, " +
				"fChineseCountry text, " +
				"fChineseCity text, " +
				"fEnglishCountry text, " +
				"fEnglishCity text, " +
				"fChineseCountryCN text, " +
				"fChineseCityCN text " +
				");";
		
		// The origin column is spelled fForm in every query below, so renaming it means changing
		// all of them. fSearchTime holds the text from CurrentDateAndTime.
		String initAirSearchRecode = "create table tAirSearchRecode ( " +
				"_id integer primary key autoincrement not null, " +
				"fSearchTime text, " + 
				"fForm text, " +
				"fTo text" +
				");";
		
		String initOceanSearchRecode = "create table tOceanSearchRecode ( " +
				"_id integer primary key autoincrement not null, " +
				"fSearchTime text, " + 
				"fForm text, " +
				"fTo text, " +
				"fConsignType text" +
				");";
		
		// fCarrierName keeps the raw source string. The CN and TW columns hold the display names
		// reshaped by AddAirCarrier, and fCarrierWeights counts uploads through
		// UpdateAirUploadCarrier.
		String initAirCarrier = "create table tAirCarrier ( " +
				"_id integer primary key autoincrement not null, " + 
				"fCarrierName text, " +
				"fCarrierNameCN text, " +
				"fCarrierNameTW text, " +
				"fCarrierWeights INTEGER DEFAULT 0, " + 
				"fCarrierAbbreviation text" + 
				");";
		
		String initOceanCarrier = "create table tOceanCarrier ( " +
				"_id integer primary key autoincrement not null, " + 
				"fCarrierName text, " +
				"fCarrierNameCN text, " +
				"fCarrierNameTW text, " +
				"fCarrierWeights INTEGER DEFAULT 0, " + 
				"fCarrierAbbreviation text " + 
				");";
		
		String initOtherExpense = "create table tOtherExpense ( " +
				"_id integer primary key autoincrement not null, " + 
				"fExpenseId text, " +
				"fDeliveryMethod text, " +
				"fName text, " +
				"fCargoType text, " +
				"fContainerType text, " +
				"fNameCN text " +
				");";

		String initEmailAddress = "create table tEmailAddress ( " +
				"_id integer primary key autoincrement not null, " + 
				"fUserId text, " +
				"fEmailAddress text " +
				");";
		
		// fCityWeightsFrom and fCityWeightsTo are raised by UpdateTruckUploadCityFrom. AddCityData
		// always stores fPinyin as an empty string.
		String initDistricts = "create table tDistricts ( " +
				"_id integer primary key autoincrement not null, " + 
				"fSerial text, " +
				"fDistrict text, " +
				"fCity text, " +
				"fDistrict_CN text, " + 
				"fCity_CN text, " + 
				"fPinyin text, " +
				"fCityWeightsFrom INTEGER DEFAULT 0, " +
				"fCityWeightsTo INTEGER DEFAULT 0 " +
				");";
		
		// fOrderId has no unique constraint, so repeated AddLastPrice calls can store several rows
		// for one order.
		String initPriceRecord = "create table tPriceRecord ( " +
				"_id integer primary key autoincrement not null, " +
				"fOrderId text, " +
				"fPrice text, " +
				"fCurrency text, " +
				"fDate text" +
				");";
		
		String initShippingAddress = "create table tShippingAddress ( " +
				"_id integer primary key autoincrement not null, " +
				"fAddress text" +
				");";
		
		String initCityAreaInfo = "create table tCityAreaInfo ( " +
				"_id integer primary key autoincrement not null, " +
				"fDistrict text, " +
				"fCity text, " +
				"fProvince text, " + 
				"fDistrict_CN text, " +
				"fCity_CN text, " +
				"fProvince_CN text" + 
				");";
		
		String initTruckAddressPair = "create table tTruckAddressPair ( " +
				"_id integer primary key autoincrement not null, " +
				"fCityFrom text, " +
				"fRegionFrom text, " +
				"fCityTo text, " + 
				"fRegionTo text, " +
				"fSearchTime text" + 
				");";
		
		String initTruckStreet = "create table tTruckStreet ( " +
				"_id integer primary key autoincrement not null, " +
				"fCity text, " +
				"fRegion text, " +
				"fStreet text, " + 
				"fDoorPlate text, " +
				"fSearchTime text" + 
				")";
		
		String initAllTaiwanStreet = "create table tAllTaiwanStreet ( " +
				"_id integer primary key autoincrement not null, " + 
				"fCity text, " +
				"fRegion text, " +
				"fRoad text" + 
				");";
		
		db.execSQL(initOceanShippingLoc);   
		db.execSQL(initGetAirportsLoc);
		
		// only create at the first time
		if (!isTableExists("tAirSearchRecode", db))
			db.execSQL(initAirSearchRecode);
		if (!isTableExists("tOceanSearchRecode", db))
			db.execSQL(initOceanSearchRecode);
		
		db.execSQL(initAirCarrier);
		db.execSQL(initOceanCarrier);
		db.execSQL(initOtherExpense);
		
		// only create at the first time
		if (!isTableExists("tEmailAddress", db)) {
			db.execSQL(initEmailAddress);
		}
		
		// only create at the first time
		if (!isTableExists("tDistricts", db)) {
			db.execSQL(initDistricts);
		}
		
		if (!isTableExists("tPriceRecord", db)) {
			db.execSQL(initPriceRecord);
		}
		
		if (!isTableExists("tShippingAddress", db)) {
			db.execSQL(initShippingAddress);
		}
		
		db.execSQL(initCityAreaInfo);
		db.execSQL(initTruckAddressPair);
		db.execSQL(initTruckStreet);
		db.execSQL(initAllTaiwanStreet);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
		String dropOceanShippingLocTable = "drop table if exists tOceanShippingLoc";
		String dropAirportsLocTable = "drop table if exists tAirportsLoc";
		String dropAirCarrierTable = "drop table if exists tAirCarrier";
		String dropOceanCarrierTable = "drop table if exists tOceanCarrier";
		String dropOtherExpenseTable = "drop table if exists tOtherExpense";
		String dropCityAreaInfo = "drop table if exists tCityAreaInfo";
		// With "if exists" this statement runs whether or not a table of that name is present.
		// onCreate does not create it again.
		String dropTruckAddressSingle = "drop table if exists tTruckAddressSingle";
		String dropTruckAddressPair = "drop table if exists tTruckAddressPair";
		String droptTruckStreet = "drop table if exists tTruckStreet";
		String droptAllTaiwanStreet = "drop table if exists tAllTaiwanStreet";
		
		db.execSQL(dropOceanShippingLocTable);
		db.execSQL(dropAirportsLocTable);
		db.execSQL(dropAirCarrierTable);
		db.execSQL(dropOceanCarrierTable);
		db.execSQL(dropOtherExpenseTable);
		db.execSQL(dropCityAreaInfo);
		db.execSQL(dropTruckAddressSingle);
		db.execSQL(dropTruckAddressPair);
		db.execSQL(droptTruckStreet);
		db.execSQL(droptAllTaiwanStreet);
		
		// This must come after the drops, so that the unguarded create table statements in
		// onCreate find no table already there.
		onCreate(db);
	}
	
	/**
	 * Inserts one tCityAreaInfo row per map, reading the keys District, City and Province and
	 * their _CN forms. A key missing from a map is stored as NULL. The single ContentValues is
	 * reused; this works because every row puts the same six keys and so overwrites all earlier
	 * values. An exception skips setTransactionSuccessful, so endTransaction rolls back every row
	 * already inserted.
	 */
	public void AddCityArea(ArrayList<HashMap<String, String>> aryCityArea) {
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		
		try {
		 
			db.beginTransaction();

			for (int i = 0; i < aryCityArea.size(); i++) {
			
				values.put("fDistrict", aryCityArea.get(i).get("District"));
				values.put("fCity", aryCityArea.get(i).get("City"));
				values.put("fProvince", aryCityArea.get(i).get("Province"));
				values.put("fDistrict_CN", aryCityArea.get(i).get("District_CN"));
				values.put("fCity_CN", aryCityArea.get(i).get("City_CN"));
				values.put("fProvince_CN", aryCityArea.get(i).get("Province_CN"));
				db.insert("tCityAreaInfo", null, values);
				
			}
		      
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			db.endTransaction();
			db.close();
		}
		
	}
	
	/**
	 * The distinct query returns each province pair (English and Chinese) once, although the table
	 * holds one row per district.
	 */
	public Cursor QueryProvinceInfo() {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(true, "tCityAreaInfo", new String[] { "fProvince", "fProvince_CN" },
				null, null, null, null, null, null);
		
		return cursor;
		
	}
	
	/**
	 * The province argument must be in the current locale's language. Under exactly zh_CN it is
	 * matched against fProvince_CN, and under any other locale, zh_TW included, against fProvince.
	 * Both city name columns come back either way.
	 */
	public Cursor QueryCityInfo(String province) {
		
		Cursor cursor;
		SQLiteDatabase db = this.getReadableDatabase();
		
		if(Locale.getDefault().toString().equals("zh_CN"))
			cursor = db.query(true, "tCityAreaInfo", new String[] { "fCity", "fCity_CN" },
					"fProvince_CN=?", new String[] {province} , null, null, null, null);
		else
			cursor = db.query(true, "tCityAreaInfo", new String[] { "fCity", "fCity_CN" },
					"fProvince=?", new String[] {province} , null, null, null, null);
		
		return cursor;
		
	}
	
	/**
	 * Same pattern one level down: it takes a city in the locale's language and returns the
	 * distinct district pairs under it.
	 */
	public Cursor QueryAreaInfo(String city) {
		
		Cursor cursor;
		SQLiteDatabase db = this.getReadableDatabase();
		
		if(Locale.getDefault().toString().equals("zh_CN"))
			cursor = db.query(true, "tCityAreaInfo", new String[] { "fDistrict", "fDistrict_CN" },
					"fCity_CN=?", new String[] {city} , null, null, null, null);
		else
			cursor = db.query(true, "tCityAreaInfo", new String[] { "fDistrict", "fDistrict_CN" },
					"fCity=?", new String[] {city} , null, null, null, null);
		
		return cursor;
		
	}
	
	public Cursor QueryCityAreaInfo() {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Not distinct, and _id is part of the projection. Android's CursorAdapter requires a
		// column of that name.
		Cursor cursor = db.query("tCityAreaInfo", new String[] {"_id","fDistrict" }, null, null, null, null, null);
		
		return cursor;
		
	}
	
	/**
	 * Inserts with no duplicate check, so the same address text can be stored twice under
	 * different _id values.
	 */
	public void AddShippingAddress(String address) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();		
		values.put("fAddress", address);
		db.insert("tShippingAddress", null, values);
		db.close();
	
	}
	
	public Cursor QueryShippingAddress() {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query("tShippingAddress", new String[] { "_id", "fAddress" }, 
				null, null, null, null, null);
		
		return cursor;
		
	}
	
	/**
	 * id is the _id text from QueryShippingAddress. An id that matches no row deletes nothing.
	 */
	public void DeleteShippingAddress(String id) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tShippingAddress", "_id = ?", new String[]{id});
		db.close();
		
	}
	
	public void UpdateShippingAddress(String id, String address) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();		
		values.put("fAddress", address);
		
		// Changes only the row with this _id. An unknown id updates zero rows and raises no error.
		db.update("tShippingAddress", values, "_id = ?", new String[]{id});		
		
	}

	public Cursor SelectAirSearchRecode() {
	
		SQLiteDatabase db = this.getReadableDatabase();
			
		// CurrentDateAndTime writes zero-padded, fixed-width yyyy-MM-dd HH:mm:ss text. Text order
		// then matches time order, so sorting the text descending lists the newest search first.
		Cursor cursor = db.query("tAirSearchRecode", new String[] { "_id", "fForm" , "fTo", "fSearchTime" }, 
				null, null, null, null, " " + "fSearchTime desc" );
		
		return cursor;
		
	}
	
	public Cursor SelectOceanSearchRecode() {
		
		SQLiteDatabase db = this.getReadableDatabase();
			
		Cursor cursor = db.query("tOceanSearchRecode", new String[] { "_id", "fForm", "fTo", "fConsignType", "fSearchTime" },
				null, null, null, null, " " + "fSearchTime desc" );
		
		return cursor;
		
	}
	
	public String CurrentDateAndTime() {
		
		Calendar c = Calendar.getInstance();
		// Uses the device's default time zone. Every field is zero-padded, so comparing two stamps
		// as strings gives the same result as comparing the times, which the fSearchTime desc
		// orderings rely on.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String searchTime = df.format(c.getTime());
		
		return searchTime;
		
	}
	
	/**
	 * Looks for an earlier air search with the same origin and destination. On a match it stamps
	 * that row with the current time, which moves it to the top of SelectAirSearchRecode, and
	 * returns its _id. With no match nothing is written and -1 is returned. If several rows match,
	 * only the first one the cursor yields is refreshed.
	 */
	public int CheckAirRepeat(String from, String to) {
		
		int repeatId = -1;
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query("tAirSearchRecode", new String[] { "_id" },
				"fForm=? and fTo=?", new String[]{from, to}, null, null, null);
	
		if (cursor != null){
			// moveToFirst only returns false on an empty cursor. getInt is reached only after the
			// count check finds a row.
			cursor.moveToFirst();
			if (cursor.getCount() != 0){
				repeatId = cursor.getInt(0);
				SQLiteDatabase dbWrite = this.getWritableDatabase();
				
				// repeatId comes from the integer _id column, so the only text joined into this
				// statement is that number and the formatted time.
				String strUpdate = "UPDATE tAirSearchRecode SET fSearchTime = '" + 
						CurrentDateAndTime() + "' WHERE _id =" + repeatId;
				dbWrite.execSQL(strUpdate);
			}
			cursor.close();
		}
			
		return repeatId;
	
	}
	
	/**
	 * Same as CheckAirRepeat, except that consignment type must also match. The same ports with a
	 * different type count as a separate history entry.
	 */
	public int CheckOceanRepeat(String from, String to, String consignType) {
		
		int repeatId = -1;
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query("tOceanSearchRecode", new String[] { "_id" },
				"fForm=? and fTo=? and fConsignType=?", new String[]{from, to, consignType}, null, null, null);
	
		if (cursor != null){
			cursor.moveToFirst();
			if (cursor.getCount() != 0){
				repeatId = cursor.getInt(0);
				SQLiteDatabase dbWrite = this.getWritableDatabase();
				
				String strUpdate = "UPDATE tOceanSearchRecode SET fSearchTime = '" + 
						CurrentDateAndTime() + "' WHERE _id = " + repeatId;
				dbWrite.execSQL(strUpdate);
			}
			cursor.close();
		}
			
		return repeatId;
	
	}
	
	/**
	 * Inserts with no duplicate check. A -1 from CheckAirRepeat is the shown way to learn that no
	 * row exists yet for this pair.
	 */
	public void AddAirSearchRecode( String from, String to ) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fForm", from);
		values.put("fTo", to);
		values.put("fSearchTime", CurrentDateAndTime());
		db.insert("tAirSearchRecode", null, values);
		db.close();

	}
	
	/**
	 * The ocean counterpart of AddAirSearchRecode. The consignment type is stored so
	 * CheckOceanRepeat can tell entries apart.
	 */
	public void AddOceanSearchRecode( String from, String to, String consignType ) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fForm", from);
		values.put("fTo", to);
		values.put("fConsignType", consignType);
		values.put("fSearchTime", CurrentDateAndTime());
		db.insert("tOceanSearchRecode", null, values);
		db.close();
		
	}
	
	public void DeleteSelectedAirSearchRecode( String id ) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tAirSearchRecode", "_id = ?", new String[]{id});
		db.close();

	}
	
	public void DeleteSelectedOceanSearchRecode( String id ) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tOceanSearchRecode", "_id = ?", new String[]{id});
		db.close();	
	
	}
	
	/**
	 * Removes every air search record at once, unlike DeleteSelectedAirSearchRecode, which removes
	 * one _id.
	 */
	public void DeleteAirSearchRecode() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tAirSearchRecode", null, null);
		db.close();

	}
	
	public void DeleteOceanSearchRecode() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tOceanSearchRecode", null, null);
		db.close();	
	
	}

	/**
	 * Each array element is a string split on slashes. The text before the first slash is the TW
	 * part, the text between the first and last slash is the CN part, and the text after the last
	 * slash is the abbreviation. Example: A - B/C - D/E gives abbreviation E, TW name B then A on
	 * two lines, and CN name D then C on two lines. fCarrierWeights is not set, so it starts at
	 * the column default 0.
	 */
	public void AddAirCarrier(JsonArray result) {
	
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		try {
		 
			db.beginTransaction();

			for (int i = 0; i < result.size(); i++) {

				String fullCarrierName = result.get(i).getAsString();
				String abbreviation = fullCarrierName.substring(fullCarrierName.lastIndexOf("/") + 1, fullCarrierName.length());
					
				// A string with no slash makes indexOf return -1, so substring(0, -1) throws here.
				// The catch then leaves the transaction unmarked, and every carrier already
				// inserted in this call is discarded.
				String fullCarrierNameTW = fullCarrierName.substring(0, fullCarrierName.indexOf("/"));
				String fullCarrierNameCN = fullCarrierName.substring(fullCarrierName.indexOf("/") + 1, fullCarrierName.lastIndexOf("/"));
				
				// For A - B, lastIndexOf of the dash is 2. The tail starts at 4 and gives B, and
				// the head ends at 1 and gives A, joined with a line break. The offsets +2 and -1
				// assume exactly one space on each side of the last dash.
				String carrierNameTW = fullCarrierNameTW.substring(fullCarrierNameTW.lastIndexOf("-") + 2, fullCarrierNameTW.length()) + "\n" +
						fullCarrierNameTW.substring(0, fullCarrierNameTW.lastIndexOf("-") - 1);
				String carrierNameCN = fullCarrierNameCN.substring(fullCarrierNameCN.lastIndexOf("-") + 2, fullCarrierNameCN.length()) + "\n" +
						fullCarrierNameCN.substring(0, fullCarrierNameCN.lastIndexOf("-") - 1);
				
				values.put("fCarrierName", fullCarrierName);
				values.put("fCarrierNameCN", carrierNameCN);
				values.put("fCarrierNameTW", carrierNameTW);
				values.put("fCarrierAbbreviation", abbreviation);
				db.insert("tAirCarrier", null, values);
				
			}
		      
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			db.endTransaction();
			db.close();
		}
		
		
	}
	
	/**
	 * Uses the same parsing and the same all-or-nothing transaction as AddAirCarrier, but writes
	 * to tOceanCarrier, so any change to the string format must be made in both.
	 */
	public void AddOceanCarrier(JsonArray result) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		try {
		 
			db.beginTransaction();

			for (int i = 0; i < result.size(); i++) {

				String fullCarrierName = result.get(i).getAsString();
				String abbreviation = fullCarrierName.substring(fullCarrierName.lastIndexOf("/") + 1, fullCarrierName.length());
					
				String fullCarrierNameTW = fullCarrierName.substring(0, fullCarrierName.indexOf("/"));
				String fullCarrierNameCN = fullCarrierName.substring(fullCarrierName.indexOf("/") + 1, fullCarrierName.lastIndexOf("/"));
				
				String carrierNameTW = fullCarrierNameTW.substring(fullCarrierNameTW.lastIndexOf("-") + 2, fullCarrierNameTW.length()) + "\n" +
						fullCarrierNameTW.substring(0, fullCarrierNameTW.lastIndexOf("-") - 1);
				String carrierNameCN = fullCarrierNameCN.substring(fullCarrierNameCN.lastIndexOf("-") + 2, fullCarrierNameCN.length()) + "\n" +
						fullCarrierNameCN.substring(0, fullCarrierNameCN.lastIndexOf("-") - 1);
				
				values.put("fCarrierName", fullCarrierName);
				values.put("fCarrierNameCN", carrierNameCN);
				values.put("fCarrierNameTW", carrierNameTW);
				values.put("fCarrierAbbreviation", abbreviation);
				db.insert("tOceanCarrier", null, values);
				
			}
		      
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			db.endTransaction();
			db.close();
		}

	}
	
	/**
	 * The Add*Carrier methods append rows without checking for names already stored. Reloading
	 * without clearing first would store every carrier twice.
	 */
	public void DeleteAirCarrier() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tAirCarrier", null, null);
		db.close();
	
	}
	
	public void DeleteOceanCarrier() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tOceanCarrier", null, null);
		db.close();
	
	}
		
	public String GetAirCarrierQuantity() {
		
		String selectQuery = "SELECT COUNT(*) FROM tAirCarrier;";
	 
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
	 
		cursor.moveToFirst();
		// COUNT(*) always gives one row, read here as text, so an empty table yields "0" rather
		// than null.
		String quantity = cursor.getString(0);
		cursor.close();
		return quantity;
	
	}
	
	public String GetOceanCarrierQuantity() {
		
		String selectQuery = "SELECT COUNT(*) FROM tOceanCarrier;";
	 
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
	 
		cursor.moveToFirst();
		String quantity = cursor.getString(0);
		cursor.close();
		return quantity;
	
	}

	/**
	 * Each element must be an object with ExpenseId and DeliveryMethod as integers, stored as
	 * decimal text (12 becomes "12"), and Name and Name_Cn as strings. CargoType or ContainerType
	 * holding JSON null is stored as an empty string. A key missing altogether makes Gson's get
	 * return null, which throws and rolls back the whole batch.
	 */
	public void AddOtherExpense(JsonArray result) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		try {
		 
			db.beginTransaction();

			for (int i = 0; i < result.size(); i++) {

				String expenseId = "" + result.get(i).getAsJsonObject().get("ExpenseId").getAsInt();
				String deliveryMethod = "" + result.get(i).getAsJsonObject().get("DeliveryMethod").getAsInt();
				String name = result.get(i).getAsJsonObject().get("Name").getAsString();
				String Name_Cn =  result.get(i).getAsJsonObject().get("Name_Cn").getAsString();				
				String cargoType = "";
				String containerType = "";
				// isJsonNull is checked first because getAsString on a JsonNull throws.
				if(!result.get(i).getAsJsonObject().get("CargoType").isJsonNull()){
					cargoType = result.get(i).getAsJsonObject().get("CargoType").getAsString();
				}
				if(!result.get(i).getAsJsonObject().get("ContainerType").isJsonNull()){
					containerType = result.get(i).getAsJsonObject().get("ContainerType").getAsString();
				}
				values.put("fExpenseId", expenseId);
				values.put("fDeliveryMethod", deliveryMethod);
				values.put("fName", name);
				values.put("fNameCN", Name_Cn);
				values.put("fCargoType", cargoType);
				values.put("fContainerType", containerType);
				db.insert("tOtherExpense", null, values);
				
			}
		      
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			db.endTransaction();
			db.close();
		}
		
		
	}
	
	public void DeleteOtherExpense() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tOtherExpense", null, null);
		db.close();
	
	}
	
	/**
	 * Returns the row count as decimal text, read the same way as GetAirCarrierQuantity.
	 */
	public String GetOtherExpenseQuantity() {
		
		String selectQuery = "SELECT COUNT(*) FROM tOtherExpense;";
	 
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
	 
		cursor.moveToFirst();
		String quantity = cursor.getString(0);
		cursor.close();
		return quantity;
	
	}
	
	public void UpdateAirSearchLocFrom(String locFrom) {
	
		// Doubling each single quote keeps the value inside the SQL string literal; O'Hare becomes
		// O''Hare. The pattern with % on both sides raises the counter on every location whose
		// fLocName contains the text, so a short value can raise several rows at once.
		String s = locFrom.replaceAll("'", "''");
		SQLiteDatabase db = this.getWritableDatabase();

		String strUpdate = "UPDATE tAirportsLoc SET fSearchLocFromWeights = fSearchLocFromWeights + 1 WHERE fLocName LIKE '%" +
			    s + "%'";
		 
		db.execSQL(strUpdate);

	}
	
	/**
	 * Same matching as UpdateAirSearchLocFrom, but raises the destination counter.
	 */
	public void UpdateAirSearchLocTo(String locTo) {
	
		String s = locTo.replaceAll("'", "''");
		SQLiteDatabase db = this.getWritableDatabase();

		String strUpdate = "UPDATE tAirportsLoc SET fSearchLocToWeights = fSearchLocToWeights + 1 WHERE fLocName LIKE '%" +
			    s + "%'";
		 
		db.execSQL(strUpdate);
		
	}
	
	/**
	 * Ocean counterpart of the search-origin counter. It uses the same quote doubling and
	 * substring match, applied to tOceanShippingLoc.
	 */
	public void UpdateOceanSearchLocFrom(String locFrom) {
		
		String s = locFrom.replaceAll("'", "''");
		SQLiteDatabase db = this.getWritableDatabase();

		String strUpdate = "UPDATE tOceanShippingLoc SET fSearchLocFromWeights = fSearchLocFromWeights + 1 WHERE fLocName LIKE '%" +
			    s + "%'";
		 
		db.execSQL(strUpdate);
		db.close();

	}
	
	public void UpdateOceanSearchLocTo(String locTo) {
		
		String s = locTo.replaceAll("'", "''");
		SQLiteDatabase db = this.getWritableDatabase();

		String strUpdate = "UPDATE tOceanShippingLoc SET fSearchLocToWeights = fSearchLocToWeights + 1 WHERE fLocName LIKE '%" +
			    s + "%'";
		 
		db.execSQL(strUpdate);
		db.close();
		
	}

	/**
	 * Upload use is counted in its own columns, separate from the search counters, with the same
	 * quote doubling and substring match.
	 */
	public void UpdateAirUploadLocFrom(String locFrom) {
		
		String s = locFrom.replaceAll("'", "''");
		SQLiteDatabase db = this.getWritableDatabase();

		String strUpdate = "UPDATE tAirportsLoc SET fUploadLocFromWeights = fUploadLocFromWeights + 1 WHERE fLocName LIKE '%" +
			    s + "%'";
		 
		db.execSQL(strUpdate);

	}
	
	public void UpdateAirUploadLocTo(String locTo) {
	
		String s = locTo.replaceAll("'", "''");
		SQLiteDatabase db = this.getWritableDatabase();

		String strUpdate = "UPDATE tAirportsLoc SET fUploadLocToWeights = fUploadLocToWeights + 1 WHERE fLocName LIKE '%" +
			    s + "%'";
		 
		db.execSQL(strUpdate);
		
	}
	
	public void UpdateOceanUploadLocFrom(String locFrom) {
		
		String s = locFrom.replaceAll("'", "''");
		SQLiteDatabase db = this.getWritableDatabase();

		String strUpdate = "UPDATE tOceanShippingLoc SET fUploadLocFromWeights = fUploadLocFromWeights + 1 WHERE fLocName LIKE '%" +
			    s + "%'";
		 
		db.execSQL(strUpdate);

	}
	
	public void UpdateOceanUploadLocTo(String locTo) {
		
		String s = locTo.replaceAll("'", "''");
		SQLiteDatabase db = this.getWritableDatabase();

		String strUpdate = "UPDATE tOceanShippingLoc SET fUploadLocToWeights = fUploadLocToWeights + 1 WHERE fLocName LIKE '%" +
			    s + "%'";
		 
		db.execSQL(strUpdate);
		
	}
	
	/**
	 * Matches against fCarrierName, the full slash-separated string kept by AddAirCarrier. An
	 * abbreviation or either name part therefore finds the row, and so does any other carrier
	 * whose string contains the same text.
	 */
	public void UpdateAirUploadCarrier(String carrier) {
		
		String s = carrier.replaceAll("'", "''");
		SQLiteDatabase db = this.getWritableDatabase();

		String strUpdate = "UPDATE tAirCarrier SET fCarrierWeights = fCarrierWeights + 1 WHERE fCarrierName LIKE '%" +
			    s + "%'";
		 
		db.execSQL(strUpdate);

	}
	
	/**
	 * Ocean counterpart of UpdateAirUploadCarrier. It raises fCarrierWeights in tOceanCarrier with
	 * the same substring match.
	 */
	public void UpdateOceanUploadCarrier(String carrier) {
		
		String s = carrier.replaceAll("'", "''");
		SQLiteDatabase db = this.getWritableDatabase();

		String strUpdate = "UPDATE tOceanCarrier SET fCarrierWeights = fCarrierWeights + 1 WHERE fCarrierName LIKE '%" +
			    s + "%'";
		 
		db.execSQL(strUpdate);

	}
	
	/**
	 * type must be "air" or "ocean". Under exactly zh_CN each distinct route is passed through t2s
	 * before it is added; if the converter throws, the list keeps only the routes added before the
	 * failure. Other locales get the stored text unchanged.
	 */
	public ArrayList<String> GetAllRoute(String type) {
		
		ArrayList<String> aryRoute = new ArrayList<String>();
		String selectQuery = "";
		
		if (type.equals("air"))
			selectQuery = "SELECT DISTINCT fRoute FROM tAirportsLoc;";
		else if (type.equals("ocean"))
			selectQuery = "SELECT DISTINCT fRoute FROM tOceanShippingLoc;";
	 
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
	 
		if (cursor != null ){
			if(Locale.getDefault().toString().equals("zh_CN"))
			{
				try {

					JChineseConvertor jChineseConvertor = JChineseConvertor.getInstance();
					cursor.moveToFirst();
					
					for(int i = 0; i < cursor.getCount(); i++)
					{
						aryRoute.add(jChineseConvertor.t2s(cursor.getString(0)));
						cursor.moveToNext();
					}
						
				} catch (Exception e) {
	 			
					e.printStackTrace();
					
				}
			}
			else
			{
				cursor.moveToFirst();
				
				for(int i = 0; i < cursor.getCount(); i++)
				{
					aryRoute.add(cursor.getString(0));
					cursor.moveToNext();
				}
			}

		}
		
	    db.close();
		return aryRoute;
	
	}
	
	/**
	 * Under zh_CN the route argument goes through s2t before it is matched against fRoute, the
	 * opposite direction to the t2s applied in GetAllRoute, and the CN country column is returned.
	 * If conversion throws, the route is used as given. Other locales match the route directly and
	 * return fChineseCountry.
	 */
	public ArrayList<String> GetRouteCountry(String route, String type) {
		
		ArrayList<String> aryCountry = new ArrayList<String>();
		String selectQuery = "";
		
		if(Locale.getDefault().toString().equals("zh_CN"))
		{
			try {
				
				JChineseConvertor jChineseConvertor = JChineseConvertor.getInstance();
			 	route = jChineseConvertor.s2t(route);
				
			} catch (Exception e) {
	 			
				e.printStackTrace();
				
			}
			
			if (type.equals("air"))
				selectQuery = "SELECT DISTINCT fChineseCountryCN FROM tAirportsLoc where fRoute = ?;";
			else if (type.equals("ocean"))
				selectQuery = "SELECT DISTINCT fChineseCountryCN FROM tOceanShippingLoc where fRoute = ?;";
		}
		else
		{
			if (type.equals("air"))
				selectQuery = "SELECT DISTINCT fChineseCountry FROM tAirportsLoc where fRoute = ?;";
			else if (type.equals("ocean"))
				selectQuery = "SELECT DISTINCT fChineseCountry FROM tOceanShippingLoc where fRoute = ?;";
		}
		
	 
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { route });
	 
		if (cursor != null ){
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++)
			{
				aryCountry.add(cursor.getString(0));
				cursor.moveToNext();
			}
		}
		
	    db.close();	
		return aryCountry;
	
	}
	
	/**
	 * country must come from GetRouteCountry under the same locale, because the locale picks both
	 * the filter column and the returned city column.
	 */
	public ArrayList<String> GetCountryCity(String country, String type) {
		
		ArrayList<String> aryCity = new ArrayList<String>();
		String selectQuery = "";
		
		if(Locale.getDefault().toString().equals("zh_CN"))
		{
			if (type.equals("air"))
				selectQuery = "SELECT DISTINCT fChineseCityCN FROM tAirportsLoc where fChineseCountryCN = ?;";
			else if (type.equals("ocean"))
				selectQuery = "SELECT DISTINCT fChineseCityCN FROM tOceanShippingLoc where fChineseCountryCN = ?;";
		}
		else
		{
			if (type.equals("air"))
				selectQuery = "SELECT DISTINCT fChineseCity FROM tAirportsLoc where fChineseCountry = ?;";
			else if (type.equals("ocean"))
				selectQuery = "SELECT DISTINCT fChineseCity FROM tOceanShippingLoc where fChineseCountry = ?;";
		}	
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { country });
	 
		if (cursor != null ){
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++)
			{
				aryCity.add(cursor.getString(0));
				cursor.moveToNext();
			}
		}
		
	    db.close();	
		return aryCity;
	
	}
	
	/**
	 * Builds the label for one location chosen by route, country and city. Under zh_CN it returns
	 * the CN city and country joined by a semicolon, a line break, then the English city and
	 * country joined by a semicolon and followed by a dash and the code. CN names X and Y, English
	 * P and Q and code R give X;Y, a line break, then P;Q-R.
	 */
	public String GetLocName(String route, String country, String city, String type) {
		
		String locName = "";
		String selectQuery = "";
		
		if(Locale.getDefault().toString().equals("zh_CN"))
		{
			try {
				
				JChineseConvertor jChineseConvertor = JChineseConvertor.getInstance();
			 	String s = jChineseConvertor.s2t(route);
			 	
				// SELECT * is needed because the label reads five columns by name through
				// getColumnIndex.
				if (type.equals("air"))
					selectQuery = "SELECT * FROM tAirportsLoc where fRoute = ? and fChineseCountryCN = ? and fChineseCityCN = ? ;";
				else if (type.equals("ocean"))
					selectQuery = "SELECT * FROM tOceanShippingLoc where fRoute = ? and fChineseCountryCN = ? and fChineseCityCN = ? ;";
				
				SQLiteDatabase db = this.getWritableDatabase();
				Cursor cursor = db.rawQuery(selectQuery, new String[] { s, country, city });
				
				if (cursor != null) {
					cursor.moveToFirst();
					locName = cursor.getString(cursor.getColumnIndex("fChineseCityCN")) + ";" + cursor.getString(cursor.getColumnIndex("fChineseCountryCN")) + "\n" 
				              + cursor.getString(cursor.getColumnIndex("fEnglishCity")) + ";" + cursor.getString(cursor.getColumnIndex("fEnglishCountry")) + "-" + cursor.getString(cursor.getColumnIndex("fCode"));
				}
				
				db.close();
				
			} catch (Exception e) {
	 			
				// Any exception in the zh_CN branch, including reading a row from an empty result,
				// leaves locName as the empty string.
				e.printStackTrace();
				
			}
			
            
		}
		else
		{
			if (type.equals("air"))
			{
				selectQuery = "SELECT fLocName FROM tAirportsLoc where fRoute = ? and fChineseCountry = ? and fChineseCity = ? ;";
			}
			else if (type.equals("ocean"))
			{
				selectQuery = "SELECT fLocName FROM tOceanShippingLoc where fRoute = ? and fChineseCountry = ? and fChineseCity = ? ;";
			}
			
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[] { route, country, city });
			
			if (cursor != null) {
				cursor.moveToFirst();
				// Other locales return only the stored fLocName of the first matching row.
				locName = cursor.getString(0);
			}
			
			db.close();
		}
		
		return locName;
		
	}
	
	/**
	 * Skips any address this user already has. Each insert happens before the next check on the
	 * same open database, so an address repeated inside aryEmail is also stored only once.
	 */
	public void AddEmailAddressRecord(String userId, ArrayList<String> aryEmail) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		for (int i = 0; i < aryEmail.size(); i++) {
			
			if (!HasSameEmailAddress(userId, aryEmail.get(i))) {
				
				values.put("fUserId", userId);
				values.put("fEmailAddress", aryEmail.get(i));
				db.insert("tEmailAddress", null, values);
				
			}
			
		}
		
		db.close();
		
	}
	
	public ArrayList<String> GetEmailAddress(String userId, String emailAddress) {
		
		ArrayList<String> aryEmailAddress = new ArrayList<String>();
		
		// The address argument is wrapped in % on both sides, so it matches anywhere within the
		// stored address. An empty argument returns every non-null address of that user.
		String selectQuery = "SELECT fEmailAddress FROM tEmailAddress WHERE fUserId = ? AND fEmailAddress LIKE ?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { userId, "%" + emailAddress + "%" });
	 
		if (cursor != null ) {
			
			cursor.moveToFirst();
			
			for(int i = 0; i < cursor.getCount(); i++) {
				
				aryEmailAddress.add(cursor.getString(0));
				cursor.moveToNext();
				
			}
			
		}
		
	    db.close();	
	    
		return aryEmailAddress;
		
	}
	
	public Boolean HasSameEmailAddress(String userId, String emailAddress) {

		// Exact match on both columns. The count of matching rows decides the result, so one
		// existing copy is enough to return true.
		String selectQuery = "SELECT count(*) FROM tEmailAddress WHERE fUserId = ? AND fEmailAddress = ?";
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { userId, emailAddress });
		cursor.moveToFirst();
		
		boolean hasSame = cursor.getInt(0) > 0;
		cursor.close();
		return hasSame;
		
	}
	
	/**
	 * Serial is stored as decimal text. City has each 臺 replaced by 台 before it is stored, so
	 * fCity lookups in GetCurrentCity, GetDistrict and UpdateTruckUploadCityFrom find it only in
	 * the 台 form. A missing key or non-string value throws and rolls back the whole batch.
	 */
	public void AddCityData(JsonArray result) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		try {
		 
			db.beginTransaction();

			for (int i = 0; i < result.size(); i++) {

				values.put("fSerial", "" + result.get(i).getAsJsonObject().get("Serial").getAsInt());
				values.put("fDistrict", result.get(i).getAsJsonObject().get("District").getAsString());
				values.put("fCity", result.get(i).getAsJsonObject().get("City").getAsString().replace("臺", "台"));
				values.put("fDistrict_CN", result.get(i).getAsJsonObject().get("District_CN").getAsString());
				values.put("fCity_CN", result.get(i).getAsJsonObject().get("City_CN").getAsString());
				values.put("fPinyin", "");
				db.insert("tDistricts", null, values);
				
			}
		      
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			db.endTransaction();
			db.close();
		}
			
	}
	
	public void DeleteCityData() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tDistricts", null, null);
		db.close();
	
	}
	
	/**
	 * Accepts either a city name or a district name and returns the city of the first matching
	 * row, or "" when nothing matches. Under zh_CN both the match and the result use the _CN
	 * columns.
	 */
	public String GetCurrentCity( String city ) {
		
		String currentCity = "";
		String selectQuery;
		
		if(Locale.getDefault().toString().equals("zh_CN"))
			selectQuery = "SELECT * FROM tDistricts where fCity_CN = ? or fDistrict_CN = ?;";
		else
			selectQuery = "SELECT * FROM tDistricts where fCity = ? or fDistrict = ?;";
			
		Cursor cursor = this.getWritableDatabase().rawQuery(selectQuery, new String[] { city, city });
		
		if (cursor != null) {
			
			cursor.moveToFirst();
			
			try {
				
				if (cursor.getCount() > 0)
				{
					if(Locale.getDefault().toString().equals("zh_CN"))
						currentCity = cursor.getString(cursor.getColumnIndex("fCity_CN"));
					else
						currentCity = cursor.getString(cursor.getColumnIndex("fCity"));
				}
				
			} catch (Exception e) {
	 			
				e.printStackTrace();
				
			}
			
		}
		
		if (cursor != null)
			cursor.close();
		return currentCity;
		
	}
	
	/**
	 * Each returned map holds the single key "district", with the name in the current locale's
	 * language. An unknown city gives an empty list.
	 */
	public ArrayList<HashMap<String, String>> GetDistrict(String city) {
		
		ArrayList<HashMap<String, String>> aryDistrict = new ArrayList<HashMap<String, String>>();
		String selectQuery;
		
		if(Locale.getDefault().toString().equals("zh_CN"))
			selectQuery = "SELECT fDistrict_CN FROM tDistricts where fCity_CN = ?;";
		else
			selectQuery = "SELECT fDistrict FROM tDistricts where fCity = ?;";
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { city });
	 
		if (cursor != null)
		{
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++)
			{
				HashMap<String, String> mapDistrict = new HashMap<String, String>();
				mapDistrict.put("district", cursor.getString(0));
				aryDistrict.add(mapDistrict);
				cursor.moveToNext();
			}
		}
		
	    db.close();
		return aryDistrict;
	
	}
	
	/**
	 * type chooses the counter: "from" raises fCityWeightsFrom, "to" raises fCityWeightsTo, and
	 * any other value changes nothing. tDistricts holds one row per district, so a city matched in
	 * fCity or fCity_CN has every one of its district rows raised; a city with 12 districts gets
	 * 12 increments.
	 */
	public void UpdateTruckUploadCityFrom(String cityName, String type) {
		
		String s = cityName.replaceAll("'", "''");
		SQLiteDatabase db = this.getWritableDatabase();

		if (type.equals("from"))
		{
			String strUpdate = "UPDATE tDistricts SET fCityWeightsFrom = fCityWeightsFrom " + 
					"+ 1  WHERE fCity LIKE '%" + s + "%' OR fCity_CN LIKE '%" + s + "%'";
			
			db.execSQL(strUpdate);
		}
		else if (type.equals("to"))
		{
			String strUpdate = "UPDATE tDistricts SET fCityWeightsTo = fCityWeightsTo " + 
					"+ 1  WHERE fCity LIKE '%" + s + "%' OR fCity_CN LIKE '%" + s + "%'";
			
			db.execSQL(strUpdate);
		}
		
	}
	
	public HashMap<String, String> GetLastPrice(String orderId) {
		
		HashMap<String, String> mapLastPrice = new HashMap<String, String>();
		
		// With no record for the order, the map holds only price "-1" and no currency key, so
		// callers must test price before reading currency.
		mapLastPrice.put("price", "-1");

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("tPriceRecord", new String[] { "fPrice", "fCurrency" },
				"fOrderId=?", new String[]{orderId}, null, null, null);
	
		if (cursor != null){
			cursor.moveToFirst();
			if (cursor.getCount() != 0){
				
				mapLastPrice.put("price", cursor.getString(0));
				mapLastPrice.put("currency", cursor.getString(1));
				
			}
		}
			
		if (cursor != null)
			cursor.close();
		return mapLastPrice;
		
	}
	
	public void AddLastPrice( String orderId, String price, String currency, String date ) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fOrderId", orderId);
		values.put("fPrice", price);
		values.put("fCurrency", currency);
		values.put("fDate", date);
		db.insert("tPriceRecord", null, values);
		db.close();
		
	}
	
	public int UpdateLastPrice( String orderId, String price, String currency, String date ) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fPrice", price);
		values.put("fCurrency", currency);
		values.put("fDate", date);
		
		// Returns the number of rows changed, which is 0 when no record has this order id. The
		// caller can then insert one with AddLastPrice.
		return db.update("tPriceRecord", values, "fOrderId = ?", new String[]{orderId});
		
	}
	
	/**
	 * Takes the database as a parameter because it is called from onCreate. Calling
	 * getWritableDatabase there would ask the helper to open the database it is still creating,
	 * and the helper throws on such a recursive call.
	 */
	public boolean isTableExists(String tableName, SQLiteDatabase mDatabase) {
	    
		Cursor cursor = mDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
	    if (cursor != null) {
	        if (cursor.getCount() > 0) {
	            cursor.close();
	            return true;
	        }
	        cursor.close();
	    }
	    
	    return false;
	    
	}
	
	/**
	 * Removes every history row for this exact pair. Calling it before AddTruckPairAddress leaves
	 * one row per pair, holding the newest time.
	 */
	public void DeleteTruckAddressRepeat(String cityFrom, String regionFrom, String cityTo, String regionTo) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tTruckAddressPair", "fCityFrom = ? and fRegionFrom = ? and fCityTo = ? and fRegionTo = ?", new String[]{cityFrom, regionFrom, cityTo, regionTo});
		db.close();	
	
	}
	
	public void DeleteTruckAddressAll() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tTruckAddressPair", null, null);
		db.close();	
	
	}
	
	/**
	 * The caller supplies searchTime, unlike the air and ocean adds, which stamp it themselves. It
	 * must use the same sortable text form for the DESC order in QueryTruckPairAddress to be
	 * chronological.
	 */
	public void AddTruckPairAddress(String cityFrom, String regionFrom, String cityTo, String regionTo, String searchTime) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fCityFrom", cityFrom);
		values.put("fRegionFrom", regionFrom);
		values.put("fCityTo", cityTo);
		values.put("fRegionTo", regionTo);
		values.put("fSearchTime", searchTime);
		db.insert("tTruckAddressPair", null, values);
		db.close();
		
	}
	
	public Cursor QueryTruckPairAddress() {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Distinct covers all five columns including the time, so one pair stored at two different
		// times appears twice.
		Cursor cursor = db.query(true, "tTruckAddressPair", new String[] { "fCityFrom", "fRegionFrom", "fCityTo", "fRegionTo", "fSearchTime" }, 
				null, null, null, null, "fSearchTime DESC", null);
		
		return cursor;
		
	}
	
	/**
	 * The JSON County field goes into fCity and District into fRegion. Like the other loaders, a
	 * missing or non-string field rolls back the whole batch.
	 */
	public void AddTaiwanStreetData(JsonArray result) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		try {
		 
			db.beginTransaction();

			for (int i = 0; i < result.size(); i++) {

				values.put("fCity", result.get(i).getAsJsonObject().get("County").getAsString());
				values.put("fRegion", result.get(i).getAsJsonObject().get("District").getAsString());
				values.put("fRoad", result.get(i).getAsJsonObject().get("Road").getAsString());
				db.insert("tAllTaiwanStreet", null, values);
				
			}
		      
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			db.endTransaction();
			db.close();
		}
			
	}
	
	public boolean CheckTaiwanStreetData() {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Distinct over all columns still counts every row, because _id differs in each, so the
		// result is true once any street has been loaded.
		Cursor cursor = db.query(true, "tAllTaiwanStreet", null, 
				null, null, null, null, null, null);
		
		boolean hasData = cursor.getCount() > 0;
		cursor.close();
		return hasData;
			
	}
	
	public Cursor GetStreetName(String city, String region, String street) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Matches the street text anywhere within fRoad, limited to the exact city and region. The
		// caller closes the cursor.
		Cursor cursor = db.query(true, "tAllTaiwanStreet", new String[] { "fRoad" }, "fCity = ? and fRegion = ? and fRoad like ?",
				new String[]{city, region, "%" + street + "%"}, null, null, null, null);
		
		return cursor;
			
	}
	
	/**
	 * Deletes every saved search with exactly this city, region, street and door plate. Calling it
	 * before AddSearchStreetRecord keeps one row per address, holding the newest time.
	 */
	public void DeleteSearchStreetRepeat(String city, String region, String streetName, String doorPlate) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tTruckStreet", "fCity = ? and fRegion = ? and fStreet = ? and fDoorPlate = ?", new String[]{city, region, streetName, doorPlate});
		db.close();	
	
	}
	
	public void AddSearchStreetRecord(String city, String region, String streetName, String doorPlate, String searchTime) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fCity", city);
		values.put("fRegion", region);
		values.put("fStreet", streetName);
		values.put("fDoorPlate", doorPlate);
		values.put("fSearchTime", searchTime);
		db.insert("tTruckStreet", null, values);
		
		db.close();
		
	}
	
	public Cursor GetSearchStreetRecord(String city, String region) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Lists the street searches for one city and region, newest first when searchTime uses the
		// sortable text form.
		Cursor cursor = db.query(true, "tTruckStreet", new String[] { "fStreet", "fDoorPlate", "fSearchTime" }, 
				"fCity = ? and fRegion = ?", new String[]{city, region}, null, null, "fSearchTime DESC", null);
		
		return cursor;
		
	}
	
	public void DeleteStreetSearchRecordAll() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tTruckStreet", null, null);
		db.close();	
	
	}
	
	/**
	 * Deletes with the same four-column match as DeleteSearchStreetRepeat. Other saved street
	 * searches stay untouched.
	 */
	public void DeleteSearchRecordStreet(String city, String region, String street, String doorPlate) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tTruckStreet", "fCity = ? and fRegion = ? and fStreet = ? and fDoorPlate = ?", new String[]{city, region, street, doorPlate});
		db.close();	
	
	}
    
}
