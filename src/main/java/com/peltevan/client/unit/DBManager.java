/*
 * Wraps a DBOpen helper to run raw SQL, bulk-insert location strings from a JsonArray, and clear a
 * table. InsertData splits each delimited location entry into ten columns. It inserts all rows in
 * one transaction and returns the row count, or -1 on any failure.
 */
package com.peltevan.client.unit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;

public class DBManager {
    private DBOpen dbopen;

    public DBManager(Context context) {
        dbopen = new DBOpen(context);
    }

    public Cursor QueryBySQL(String strSQL) {
        // The caller owns the returned cursor and must close it. strSQL runs exactly as given,
        // with no bound arguments.
        return dbopen.getWritableDatabase().rawQuery(strSQL, null);
    }

    public int InsertData(String tableName, JsonArray result) {
        SQLiteDatabase db = dbopen.getWritableDatabase();
        // One ContentValues object is reused for every row. Each row puts the same ten keys, so no
        // value carries over from the previous row.
        ContentValues contentValues = new ContentValues();
        int count = 0;

        try {
            db.beginTransaction();
            // An empty array commits nothing and returns 0. A null result throws inside the try
            // and returns -1.
            for (int i = 0; i < result.size(); i++) {

                String fLocNameFull = String.valueOf(result.get(i)).replaceAll("\"", ""); //ex  中国;上海;CHINA/SHANGHAI/CNSHN/本地口岸/本地口岸;China;SHANGHAI;中国;上海

                // The fields come from positions of the first four slashes and the semicolons. For
                // "a;b/c;d/e/f/g;h": fChineseCity is "a", fChineseCountry "b", fEnglishCity "c",
                // fEnglishCountry "d", fCode "e", fRoute "f", fChineseCityCN "g" and
                // fChineseCountryCN "h". fLocName is "a;b" and "c;d" joined by a newline, followed
                // by "-e". A missing delimiter gives -1 indexes, so substring throws and the
                // method returns -1.
                int firstSlash = fLocNameFull.indexOf("/");
                int secondSlash = fLocNameFull.indexOf("/", firstSlash + 1);
                int thirdSlash = fLocNameFull.indexOf("/", secondSlash + 1);
                int fourthSlash = fLocNameFull.indexOf("/", thirdSlash + 1);

                String strLocal = fLocNameFull.substring(0, fLocNameFull.indexOf("/", firstSlash + 1));
                String abridge = "-" + fLocNameFull.substring(secondSlash + 1, thirdSlash).toString();
                strLocal = strLocal.replace("/", "\n");

                String fLocName = strLocal + abridge;
                String fRoute = fLocNameFull.substring(thirdSlash + 1, fourthSlash);
                String fCode = fLocNameFull.substring(secondSlash + 1, thirdSlash);
                String fChineseCountry = fLocNameFull.substring(fLocNameFull.indexOf(";") + 1, firstSlash);
                String fChineseCity = fLocNameFull.substring(0, fLocNameFull.indexOf(";"));
                String fEnglishCountry = fLocNameFull.substring(fLocNameFull.indexOf(";", fLocNameFull.indexOf(";") + 1) + 1, secondSlash);
                String fEnglishCity = fLocNameFull.substring(firstSlash + 1, fLocNameFull.indexOf(";", fLocNameFull.indexOf(";") + 1));
                String fChineseCountryCN = fLocNameFull.substring(fLocNameFull.lastIndexOf(";") + 1, fLocNameFull.length());
                String fChineseCityCN = fLocNameFull.substring(fourthSlash + 1, fLocNameFull.lastIndexOf(";"));

                contentValues.put("fLocName", fLocName);
                contentValues.put("fLocNameFull", fLocNameFull);
                contentValues.put("fRoute", fRoute);
                contentValues.put("fCode", fCode);
                contentValues.put("fChineseCountry", fChineseCountry);
                contentValues.put("fChineseCity", fChineseCity);
                contentValues.put("fEnglishCountry", fEnglishCountry);
                contentValues.put("fEnglishCity", fEnglishCity);
                contentValues.put("fChineseCountryCN", fChineseCountryCN);
                contentValues.put("fChineseCityCN", fChineseCityCN);

                // A failed insert returns -1 at once. finally still ends the transaction without
                // marking it successful, so the rows inserted so far are rolled back.
                if (db.insert(tableName, null, contentValues) == -1) {
                    return -1;
                }

                count++;
            }

            // Reached only after every row inserts. Without this call, endTransaction rolls the
            // batch back.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or database exception also rolls back the whole batch and reports -1.
            count = -1;
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void Delete(String tableName) {
        SQLiteDatabase db = dbopen.getWritableDatabase();
        // A null where clause deletes every row; the table itself remains.
        db.delete(tableName, null, null);
    }

}
