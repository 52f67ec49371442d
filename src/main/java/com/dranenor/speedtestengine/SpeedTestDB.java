/*
 * Keeps speed-test servers in an in-memory list plus an id map, and stores test results in an
 * SQLite table, with most static methods working through one shared instance. openDatabase must
 * run first: it builds the open helper, which creates or upgrades the schema when the database is
 * first opened, then adds the data column if selecting it fails. Server lookups write distances
 * from a given point onto the shared ServerConfig objects and sort the shared list in place, so
 * every caller sees the new order. Result methods write one row per TestResult and read rows back
 * by id, by date, or as a sorted page, as TestResult objects or string maps keyed by column name.
 */
package com.dranenor.speedtestengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SpeedTestDB {

    protected final static String LOGTAG = "SpeedTestDB";
    protected final static int MODE_PRIVATE = Context.MODE_PRIVATE; // 0
    /**
     * Created when the class loads, so the server collections exist at once, but the helper stays
     * null until openDatabase fills it in.
     */
    private static final SpeedTestDB mInstance = new SpeedTestDB();
    /**
     * Built lazily by getGeoFormat on first call and reused after that.
     */
    private static DecimalFormat mGeoFormat = null;
    private static DecimalFormat mDistanceFormat = null;
    /**
     * Keeps servers in insertion order until a distance sort reorders it in place; it must hold
     * exactly the same objects as mServerMapping.
     */
    private ArrayList<ServerConfig> mServerList = new ArrayList<ServerConfig>(50); // initial capacity of 50 servers
    /**
     * Keyed by server id, for lookup and for refusing duplicate inserts; insertServer and
     * removeServer update both collections together.
     */
    private Map<Long, ServerConfig> mServerMapping = new HashMap<Long, ServerConfig>(50); // initial capacity of 50 servers
    /**
     * Null until openDatabase runs; methods that do not catch exceptions, such as insertResult,
     * throw a NullPointerException if called before that.
     */
    private DbOpenHelper mDbOpenHelper;

    /**
     * Chooses the result column to sort on; toString yields the column name placed in the ORDER BY
     * clause.
     */
    public enum ResultSortField {
        Date, Download, Upload;

        /**
         * Maps a stored int back to a field; any value other than 0, 1 or 2 falls back to Date, so
         * 7 gives Date.
         */
        public static ResultSortField getSortField(int value) {
            ResultSortField sortField = Date;

            switch (value) {
                case 0:
                    sortField = Date;
                    break;
                case 1:
                    sortField = Download;
                    break;
                case 2:
                    sortField = Upload;
                    break;
            }

            return sortField;
        }

        /**
         * Inverse of getSortField, so getSortField(x.getResultSortFieldValue()) returns x for each
         * of the three fields.
         */
        public int getResultSortFieldValue() {
            int value = 0;

            switch (this) {
                case Date:
                    value = 0;
                    break;
                case Download:
                    value = 1;
                    break;
                case Upload:
                    value = 2;
                    break;
            }

            return value;
        }

        /**
         * These strings must match the column names in ResultTable, because getAllResults builds
         * its ordering from them, for example Download gives "download desc".
         */
        @Override
        public String toString() {
            String value = "date";

            switch (this) {
                case Date:
                    value = "date";
                    break;
                case Download:
                    value = "download";
                    break;
                case Upload:
                    value = "upload";
                    break;
            }

            return value;
        }
    }

    /**
     * Private so mInstance stays the only instance.
     */
    private SpeedTestDB() {

    }

    /**
     * Formats coordinates with exactly five decimals and a '.' separator whatever the device
     * locale, so 51.5 prints as "51.50000".
     */
    public static DecimalFormat getGeoFormat() {
        if (mGeoFormat == null) {
            mGeoFormat = new DecimalFormat("0.00000");
            DecimalFormatSymbols df = new DecimalFormatSymbols();
            df.setDecimalSeparator('.');
            df.setGroupingSeparator(',');
            mGeoFormat.setDecimalFormatSymbols(df);
        }
        return mGeoFormat;
    }

    /**
     * Same as getGeoFormat but with two decimals, so 3.14159 prints as "3.14".
     */
    public static DecimalFormat getDistanceFormat() {
        if (mDistanceFormat == null) {
            mDistanceFormat = new DecimalFormat("0.00");
            DecimalFormatSymbols df = new DecimalFormatSymbols();
            df.setDecimalSeparator('.');
            df.setGroupingSeparator(',');
            mDistanceFormat.setDecimalFormatSymbols(df);
        }
        return mDistanceFormat;
    }

    /**
     * Only creates the helper; the database itself is opened by the getWritableDatabase call
     * inside dbTableExists, which runs onCreate or onUpgrade as needed.
     */
    public static void openDatabase(Context context) {
        try {
            mInstance.mDbOpenHelper = mInstance.new DbOpenHelper(context);

            // Check for migration.
            if (!SpeedTestDB.dbTableExists("data")) {
                mInstance.mDbOpenHelper.getWritableDatabase().execSQL(ResultTable._Migrate_PreTo9_1);
            }
        }
        catch (Exception e) {
            // Any failure here, including in the migration, is only logged, so the helper can
            // still be set even when the alter statement failed.
            Log.e(LOGTAG, e.getMessage());
        }
    }

    /**
     * Looks the name up in sqlite_master with a bound argument and returns true only when exactly
     * one table row matches; any error is logged and yields false.
     */
    public static boolean tableExists(String tableName) {
        boolean returnValue = false;
        Cursor cursor = null;

        try {
            // check if the table exists by querying sqlite_master
            cursor = mInstance.mDbOpenHelper.getReadableDatabase().query(
                    "sqlite_master",         // The table to query
                    new String[] {"name"},    // The array of columns to return (pass null to get all)
                    "type='table' and name=?",
                    new String[] {tableName},     // The values for the WHERE clause
                    null,
                    null,
                    null     // sort order
                    );

            if (cursor != null) {
                if (cursor.getCount() == 1) {
                    returnValue = true;
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            Log.e(LOGTAG, "Error checking if table exists", ex);
        }

        return returnValue;
    }

    /**
     * Does not clear mDbOpenHelper, so isOpen still returns true after this call.
     */
    public static void closeDatabase() {
        mInstance.mDbOpenHelper.close();
    }

    /**
     * Opening the readable database here can trigger onCreate or onUpgrade; the result is -1 only
     * when no database object comes back.
     */
    public static int getDatabaseVersion() {
        int version = -1;

        SQLiteDatabase db = mInstance.mDbOpenHelper.getReadableDatabase();
        if (db != null) {
            version = db.getVersion();
        }

        return version;
    }

    /**
     * Reports only whether openDatabase has created the helper, not whether the SQLite connection
     * is currently open.
     */
    public static boolean isOpen() {
        return (mInstance.mDbOpenHelper != null);
    }

    /*
     * Servers
     */

    public static boolean insertServer(ServerConfig serverConfig) {
        // Returns false on a duplicate id and leaves the server already stored unchanged, so
        // inserting id 42 twice keeps the first object.
        boolean returnValue = false;

        if (!mInstance.mServerMapping.containsKey(serverConfig.getServerId())) {
            mInstance.mServerList.add(serverConfig);
            mInstance.mServerMapping.put(serverConfig.getServerId(), serverConfig);
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Builds a ServerConfig from the separate values and sends it through the duplicate check of
     * the other overload.
     */
    public static boolean insertServer(Long serverId, String url, double lat, double lon, String name, String sponsor) {
        ServerConfig serverConfig = new ServerConfig();
        serverConfig.setServerId(serverId);
        serverConfig.setUrl(url);
        serverConfig.setLat(lat);
        serverConfig.setLon(lon);
        serverConfig.setName(name);
        serverConfig.setSponsor(sponsor);

        return insertServer(serverConfig);
    }

    /**
     * Returns null when no server with this id was inserted.
     */
    public static ServerConfig getServer(long serverId) {
        return mInstance.mServerMapping.get(serverId);
    }

    /**
     * The coordinates are not read here; the list is sorted on the distances already stored on its
     * entries, so callers must set those first, and the sort reorders the caller's list in place.
     */
    public static ServerConfig getClosestServer(ArrayList<ServerConfig> serverList, double fromLat, double fromLon) {
        ServerConfig returnServer = null;

        if (serverList.size() == 0) {
            return null;
        }

        Collections.sort(serverList, ServerConfig.DISTANCE_ASCENDING_ORDER);
        returnServer = serverList.get(0);

        return returnServer;
    }

    public static ArrayList<ServerConfig> getClosestServers(double fromLat, double fromLon) {
        // This returns the shared server list itself, so the sort reorders the stored list for
        // every later caller; distances are first set from these coordinates.
        ArrayList<ServerConfig> returnList = SpeedTestDB.getAllServersIntoArray(fromLat, fromLon);
        Collections.sort(returnList, ServerConfig.DISTANCE_ASCENDING_ORDER);
        return returnList;
    }

    /**
     * Goes through the LatLon overload, which stores distances from this point on every shared
     * server before the sort picks the nearest.
     */
    public static ServerConfig getClosestServer(double fromLat, double fromLon) {
        ServerConfig returnServer = null;

        ArrayList<ServerConfig> serverList = SpeedTestDB.getAllServersIntoArray(new LatLon(LatLon.Source.Unknown, fromLat, fromLon));
        if (serverList.size() == 0) {
            return null;
        }

        returnServer = SpeedTestDB.getClosestServer(serverList, fromLat, fromLon);

        return returnServer;
    }

    /**
     * Returns the stored list itself, so changes made by the caller also change the server store.
     */
    public static ArrayList<ServerConfig> getAllServers() {
        return mInstance.mServerList;
    }

    public static int countAllServers() {
        return mInstance.mServerList.size();
    }

    /**
     * A null location measures distances from latitude 0, longitude 0.
     */
    public static ArrayList<ServerConfig> getAllServersIntoArray(LatLon fromLocationForDistance) {
        ArrayList<ServerConfig> returnValue = null;

        if (fromLocationForDistance != null) {
            returnValue = getAllServersIntoArray(fromLocationForDistance.mLat, fromLocationForDistance.mLon);
        }
        else {
            returnValue = getAllServersIntoArray(0, 0);
        }

        return returnValue;
    }

    /**
     * Overwrites the distance on each shared ServerConfig, so a later caller with another point
     * replaces these values.
     */
    public static ArrayList<ServerConfig> getAllServersIntoArray(double fromLat, double fromLon) {
        for (ServerConfig s : mInstance.mServerList) {
            s.setDistance(fromLat, fromLon);
        }
        return mInstance.mServerList;
    }

    /**
     * Clears both collections together to keep them in step; always returns true.
     */
    public static boolean removeAllServers() {
        mInstance.mServerList.clear();
        mInstance.mServerMapping.clear();
        return true;
    }

    /**
     * Finds the object through the id map first, so an unknown id changes nothing and returns
     * false.
     */
    public static boolean removeServer(Long serverId) {
        ServerConfig theServer = mInstance.mServerMapping.get(serverId);
        boolean returnValue = false;
        if (theServer != null) {
            mInstance.mServerList.remove(theServer);
            mInstance.mServerMapping.remove(serverId);
            returnValue = true;
        }
        return returnValue;
    }

    /*
     * Results
     */

    public static boolean insertResult(TestResult testResult) {
        // Unpacks the TestResult into the column-by-column overload below.
        return insertResult(testResult.getResultId(),
                testResult.getConnectionType(),
                testResult.getLatitude(),
                testResult.getLongitude(),
                testResult.getDownload(),
                testResult.getUpload(),
                testResult.getLatency(),
                testResult.getServerId(),
                testResult.getServerName(),
                testResult.getDate(),
                testResult.getInternalIp(),
                testResult.getExternalIp(),
                testResult.getData()
                );
    }

    /**
     * connectionType and date must be non-null since their methods are called; serverName,
     * internalIp and externalIp map to not-null columns, so null there makes the insert fail and
     * return false.
     */
    public static boolean insertResult(
        long resultId,
        ConnectionType connectionType,
        double latitude,
        double longitude,
        int download,
        int upload,
        int latency,
        long serverId,
        String serverName,
        Date date,
        String internalIp,
        String externalIp,
        String data
        ) {
        /*
         * Sanity check.
         */
        if (download == -1 && upload == -1 && latency == -1) {
            // Only a warning: the row is still written with the -1 values.
            Log.w(LOGTAG, "Download, upload and latency values do not exist.");
        }

        ContentValues cv = new ContentValues();
        cv.put(ResultTable.ResultId, resultId);
        cv.put(ResultTable.ConnectionType, connectionType.getValue());
        cv.put(ResultTable.Latitude, latitude);
        cv.put(ResultTable.Longitude, longitude);
        cv.put(ResultTable.Download, download);
        cv.put(ResultTable.Upload, upload);
        cv.put(ResultTable.Latency, latency);
        cv.put(ResultTable.ServerId, serverId);
        cv.put(ResultTable.ServerName, serverName);
        // Dates are stored as epoch milliseconds, which getResult and getResultByDate turn back
        // into Date objects.
        cv.put(ResultTable.Date, date.getTime());
        cv.put(ResultTable.InternalIp, internalIp);
        cv.put(ResultTable.ExternalIp, externalIp);
        cv.put(ResultTable.Data, data);

        // SQLiteDatabase.insert returns the new row id, or -1 on error, so only a positive id
        // counts as success.
        return (mInstance.mDbOpenHelper.getWritableDatabase().insert(ResultTable._TableName, null, cv) > 0);
    }

    /**
     * Matches on resultid, which the schema does not make unique, so the result is null both when
     * no row matches and when several do.
     */
    public static TestResult getResult(long resultId) {
        TestResult testResult = null;

        Cursor cursor = mInstance.mDbOpenHelper.getWritableDatabase().query(
                ResultTable._TableName,         // The table to query
                new String[] {        // The array of columns to return (pass null to get all)
                        ResultTable.ResultId,
                        ResultTable.ConnectionType,
                        ResultTable.Latitude,
                        ResultTable.Longitude,
                        ResultTable.Download,
                        ResultTable.Upload,
                        ResultTable.Latency,
                        ResultTable.ServerId,
                        ResultTable.ServerName,
                        ResultTable.Date,
                        ResultTable.InternalIp,
                        ResultTable.ExternalIp,
                        ResultTable.Data
                },
                String.format("%s = %d", ResultTable.ResultId, resultId),
                null,     // The values for the WHERE clause
                null,
                null,
                null     // sort order
                );

        // Column indexes 0 to 12 below follow the order of the projection array above.
        if (cursor.getCount() == 1) {
            if (cursor.isBeforeFirst()) {
                cursor.moveToNext();
            }

            testResult = new TestResult();

            // Read back as the long it is written as, so ids above the int range are kept.
            testResult.setResultId(cursor.getLong(0));
            testResult.setConnectionType(ConnectionType.getTypeFromValue(cursor.getInt(1)));
            testResult.setLatitude(cursor.getDouble(2));
            testResult.setLongitude(cursor.getDouble(3));
            testResult.setDownload(cursor.getInt(4));
            testResult.setUpload(cursor.getInt(5));
            testResult.setLatency(cursor.getInt(6));
            testResult.setServerId(cursor.getLong(7));
            testResult.setServerName(cursor.getString(8));
            testResult.setDate(new Date(cursor.getLong(9)));
            testResult.setInternalIp(cursor.getString(10));
            testResult.setExternalIp(cursor.getString(11));
            testResult.setData(cursor.getString(12));
        }

        cursor.close();
        return testResult;
    }

    /**
     * Matches on the stored millisecond timestamp, so two results saved in the same millisecond
     * make this return null.
     */
    public static TestResult getResultByDate(long resultDate) {
        TestResult testResult = null;

        Cursor cursor = mInstance.mDbOpenHelper.getReadableDatabase().query(
                ResultTable._TableName,         // The table to query
                new String[] {        // The array of columns to return (pass null to get all)
                        ResultTable.ResultId,
                        ResultTable.ConnectionType,
                        ResultTable.Latitude,
                        ResultTable.Longitude,
                        ResultTable.Download,
                        ResultTable.Upload,
                        ResultTable.Latency,
                        ResultTable.ServerId,
                        ResultTable.ServerName,
                        ResultTable.Date,
                        ResultTable.InternalIp,
                        ResultTable.ExternalIp,
                        ResultTable.Data
                },
                String.format("%s = %d", ResultTable.Date, resultDate),
                null,     // The values for the WHERE clause
                null,
                null,
                null     // sort order
                );

        if (cursor.getCount() == 1) {
            if (cursor.isBeforeFirst()) {
                cursor.moveToNext();
            }

            testResult = new TestResult();

            testResult.setResultId(cursor.getLong(0));
            testResult.setConnectionType(ConnectionType.getTypeFromValue(cursor.getInt(1)));
            testResult.setLatitude(cursor.getDouble(2));
            testResult.setLongitude(cursor.getDouble(3));
            testResult.setDownload(cursor.getInt(4));
            testResult.setUpload(cursor.getInt(5));
            testResult.setLatency(cursor.getInt(6));
            testResult.setServerId(cursor.getLong(7));
            testResult.setServerName(cursor.getString(8));
            testResult.setDate(new Date(cursor.getLong(9)));
            testResult.setInternalIp(cursor.getString(10));
            testResult.setExternalIp(cursor.getString(11));
            testResult.setData(cursor.getString(12));
        }

        cursor.close();
        return testResult;
    }

    /**
     * Returns 0 both for an empty table and when the count query fails.
     */
    public static long getResultsCount() {
        long count = 0;

        try {
            SQLiteStatement s = mInstance.mDbOpenHelper.getReadableDatabase().compileStatement(String.format("select count(*) from %s", ResultTable._TableName));
            count = s.simpleQueryForLong();
            s.close();
        }
        catch (Exception ex) {
            Log.e(LOGTAG, "Error from getResultsCount", ex);
        }

        return count;
    }

    /**
     * Always sorts descending on the chosen column; a limit of zero or less means no LIMIT clause.
     * Upload with limit 10 gives order "upload desc" and limit "10". Returns null if the database
     * cannot be opened; otherwise the caller must close the cursor.
     */
    public static Cursor getAllResults(ResultSortField sortField, int limit) {
        Cursor cursor = null;

        String ordering = String.format("%s desc", sortField.toString());

        SQLiteDatabase db = null;

        try {
            db = mInstance.mDbOpenHelper.getReadableDatabase();
        }
        catch (Exception ex) {
            Log.e(LOGTAG, "Could not open db with name " + DbOpenHelper.DATABASE_NAME, ex);
        }

        if (db != null) {
            cursor = db.query(
                    ResultTable._TableName, // The table to query
                    new String[] {  // The array of columns to return (pass null to get all)
                            ResultTable.ResultId,
                            ResultTable.ConnectionType,
                            ResultTable.Latitude,
                            ResultTable.Longitude,
                            ResultTable.Download,
                            ResultTable.Upload,
                            ResultTable.Latency,
                            ResultTable.ServerId,
                            ResultTable.ServerName,
                            ResultTable.Date,
                            ResultTable.InternalIp,
                            ResultTable.ExternalIp,
                            ResultTable.Data
                    },
                    null, // The columns for the where clause
                    null, // The values for the where clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    ordering,
                    limit > 0 ? Integer.toString(limit) : null
                    );
        }

        return cursor;
    }

    /**
     * Uses a default limit of 100 rows.
     */
    public static ArrayList<Map<String, String>> getAllResultsIntoArrayMap(ResultSortField sortField) {
        return getAllResultsIntoArrayMap(sortField, 100);
    }

    /**
     * Returns null when no cursor could be obtained and an empty list when the query finds no
     * rows.
     */
    public static ArrayList<Map<String, String>> getAllResultsIntoArrayMap(ResultSortField sortField, int limit) {
        ArrayList<Map<String, String>> returnList = null;
        Cursor c = SpeedTestDB.getAllResults(sortField, limit);

        if (c != null) {
            returnList = new ArrayList<Map<String, String>>(50);

            // Column positions are looked up by name once, before the loop, instead of once per
            // row.
            int colIndex_ResultId = c.getColumnIndex(ResultTable.ResultId);
            int colIndex_ConnectionType = c.getColumnIndex(ResultTable.ConnectionType);
            int colIndex_Latitude = c.getColumnIndex(ResultTable.Latitude);
            int colIndex_Longitude = c.getColumnIndex(ResultTable.Longitude);
            int colIndex_Download = c.getColumnIndex(ResultTable.Download);
            int colIndex_Upload = c.getColumnIndex(ResultTable.Upload);
            int colIndex_Latency = c.getColumnIndex(ResultTable.Latency);
            int colIndex_ServerId = c.getColumnIndex(ResultTable.ServerId);
            int colIndex_ServerName = c.getColumnIndex(ResultTable.ServerName);
            int colIndex_Date = c.getColumnIndex(ResultTable.Date);
            int colIndex_InternalIp = c.getColumnIndex(ResultTable.InternalIp);
            int colIndex_ExternalIp = c.getColumnIndex(ResultTable.ExternalIp);
            int colIndex_Data = c.getColumnIndex(ResultTable.Data);

            if (c.isBeforeFirst()) {
                c.moveToNext();
            }

            // Guards the do-while loop, which would otherwise read from an empty cursor.
            if (!c.isAfterLast()) {
                do {
                    Map<String, String> testResultMap = new HashMap<String, String>(6);
                    testResultMap.put(ResultTable.ResultId, String.valueOf(c.getLong(colIndex_ResultId)));
                    testResultMap.put(ResultTable.ConnectionType, String.valueOf(c.getInt(colIndex_ConnectionType)));
                    testResultMap.put(ResultTable.Latitude, String.valueOf(c.getDouble(colIndex_Latitude)));
                    testResultMap.put(ResultTable.Longitude, String.valueOf(c.getDouble(colIndex_Longitude)));
                    testResultMap.put(ResultTable.Download, String.valueOf(c.getInt(colIndex_Download)));
                    testResultMap.put(ResultTable.Upload, String.valueOf(c.getInt(colIndex_Upload)));
                    testResultMap.put(ResultTable.Latency, String.valueOf(c.getInt(colIndex_Latency)));
                    testResultMap.put(ResultTable.ServerId, String.valueOf(c.getLong(colIndex_ServerId)));
                    // String.valueOf on a null string stores the text "null", which can happen for
                    // the nullable data column.
                    testResultMap.put(ResultTable.ServerName, String.valueOf(c.getString(colIndex_ServerName)));
                    // Dates stay as epoch milliseconds in text form, for example "1500000000000".
                    testResultMap.put(ResultTable.Date, String.valueOf(c.getLong(colIndex_Date)));
                    testResultMap.put(ResultTable.InternalIp, String.valueOf(c.getString(colIndex_InternalIp)));
                    testResultMap.put(ResultTable.ExternalIp, String.valueOf(c.getString(colIndex_ExternalIp)));
                    testResultMap.put(ResultTable.Data, String.valueOf(c.getString(colIndex_Data)));

                    returnList.add(testResultMap);
                }
                while (c.moveToNext());
            }

            c.close();
        }

        return returnList;
    }

    /**
     * Uses a default limit of 100 rows.
     */
    public static ArrayList<TestResult> getAllResultsIntoArray(ResultSortField sortField) {
        return getAllResultsIntoArray(sortField, 100);
    }

    /**
     * Unlike the map version, this returns an empty list, never null, when no cursor could be
     * obtained.
     */
    public static ArrayList<TestResult> getAllResultsIntoArray(ResultSortField sortField, int limit) {
        ArrayList<TestResult> returnList = new ArrayList<TestResult>(50);
        Cursor c = SpeedTestDB.getAllResults(sortField, limit);

        if (c != null) {
            int colIndex_ResultId = c.getColumnIndex(ResultTable.ResultId);
            int colIndex_ConnectionType = c.getColumnIndex(ResultTable.ConnectionType);
            int colIndex_Latitude = c.getColumnIndex(ResultTable.Latitude);
            int colIndex_Longitude = c.getColumnIndex(ResultTable.Longitude);
            int colIndex_Download = c.getColumnIndex(ResultTable.Download);
            int colIndex_Upload = c.getColumnIndex(ResultTable.Upload);
            int colIndex_Latency = c.getColumnIndex(ResultTable.Latency);
            int colIndex_ServerId = c.getColumnIndex(ResultTable.ServerId);
            int colIndex_ServerName = c.getColumnIndex(ResultTable.ServerName);
            int colIndex_Date = c.getColumnIndex(ResultTable.Date);
            int colIndex_InternalIp = c.getColumnIndex(ResultTable.InternalIp);
            int colIndex_ExternalIp = c.getColumnIndex(ResultTable.ExternalIp);
            int colIndex_Data = c.getColumnIndex(ResultTable.Data);

            // Checking the count keeps the do-while from reading a row that does not exist.
            if (c.getCount() > 0) {
                if (c.isBeforeFirst()) {
                    c.moveToNext();
                }

                do {
                    TestResult testResult = new TestResult();
                    testResult.setResultId(c.getLong(colIndex_ResultId));
                    testResult.setConnectionType(ConnectionType.getTypeFromValue(c.getInt(colIndex_ConnectionType)));
                    testResult.setLatitude(c.getDouble(colIndex_Latitude));
                    testResult.setLongitude(c.getDouble(colIndex_Longitude));
                    testResult.setDownload(c.getInt(colIndex_Download));
                    testResult.setUpload(c.getInt(colIndex_Upload));
                    testResult.setLatency(c.getInt(colIndex_Latency));
                    testResult.setServerId(c.getLong(colIndex_ServerId));
                    testResult.setServerName(c.getString(colIndex_ServerName));
                    testResult.setDate(new Date(c.getLong(colIndex_Date)));
                    testResult.setInternalIp(c.getString(colIndex_InternalIp));
                    testResult.setExternalIp(c.getString(colIndex_ExternalIp));
                    testResult.setData(c.getString(colIndex_Data));

                    returnList.add(testResult);
                }
                while (c.moveToNext());
            }

            c.close();
        }

        return returnList;
    }

    /**
     * delete returns the number of rows removed, so an empty table (0 rows) still counts as
     * success.
     */
    public static boolean removeAllResults() {
        return (mInstance.mDbOpenHelper.getWritableDatabase().delete(ResultTable._TableName, null, null) >= 0);
    }

    /**
     * True only when at least one row was deleted; several rows sharing this id are all removed.
     */
    public static boolean removeResult(long resultId) {
        return (mInstance.mDbOpenHelper.getWritableDatabase().delete(ResultTable._TableName, ResultTable.ResultId + "=" + resultId, null) > 0);
    }

    /**
     * Removes every row saved at this exact millisecond timestamp.
     */
    public static boolean removeResultByDate(long resultDate) {
        return (mInstance.mDbOpenHelper.getWritableDatabase().delete(ResultTable._TableName, ResultTable.Date + "=" + resultDate, null) > 0);
    }

    // Testing for existence by issuing a select and ignoring the result.
    // TODO: Is there no better way to do this?
    private static boolean dbTableExists(String columnName) {
        // Selects the given column from the results table; any exception from compiling or running
        // the query makes this return false.
        boolean returnValue = true;

        try {
            SQLiteStatement s = mInstance.mDbOpenHelper.getReadableDatabase().compileStatement(String.format("select %s from %s", columnName, ResultTable._TableName));
            try {
                s.simpleQueryForLong();
            }
            finally {
                s.close();
            }
        }
        catch (Exception ex) {
            returnValue = false;
        }

        return returnValue;
    }

    /*
     * Classes
     */

    private class DbOpenHelper extends SQLiteOpenHelper {

        /**
         * Inner rather than static, so it is created through mInstance.new in openDatabase;
         * raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
         */
        protected final static int DATABASE_VERSION = 10;
        protected final static String DATABASE_NAME = "speedtest";

        public DbOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The date index matches the default ordering used by getAllResults, which sorts on
            // date descending.
            db.execSQL(ResultTable._CreateTable);
            db.execSQL(ResultTable._CreateIndex1);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            /*
             * Drop the server table; the results table is kept.
             */
            db.execSQL(ServerTable._DropTable);

            // Add the data column when upgrading to a version before 9.
            if (newVersion < 9) {
                // Uses the same statement that openDatabase runs when the data column cannot be
                // selected.
                db.execSQL(ResultTable._Migrate_PreTo9_1);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            // Logs each time the database is opened, which happens through the first
            // getReadableDatabase or getWritableDatabase call.
            Log.v(LOGTAG, String.format("Current db version: %d", db.getVersion()));
        }
    }

    /*
     * Results Table
     */

    public class ResultTable {
        /**
         * Column names below also serve as the keys of the maps built by
         * getAllResultsIntoArrayMap, and the Date, Download and Upload names must match the sort
         * field strings.
         */
        public final static String _TableName = "results";

        public final static String ResultId = "resultid"; // long

        // Others
        public final static String ConnectionType = "conntype"; // integer (long)
        public final static String Latitude = "latitude"; // double
        public final static String Longitude = "longitude"; // double
        public final static String Download = "download"; // integer (long)
        public final static String Upload = "upload"; // integer (long)
        public final static String Latency = "latency"; // integer (long)
        public final static String ServerId = "serverid"; // long
        public final static String ServerName = "servername"; // string
        public final static String Date = "date"; // date (long)
        public final static String InternalIp = "internalip"; // string
        public final static String ExternalIp = "externalip"; // string
        public final static String Data = "data"; // string

        // SQL Templates
        protected final static String _CreateTable =
                "create table " + _TableName + " ("
                        + ResultId + " integer, "
                        + ConnectionType + " integer not null, "
                        + Latitude + " real not null, "
                        + Longitude + " real not null, "
                        + Download + " integer not null, "
                        + Upload + " integer not null, "
                        + Latency + " integer not null, "
                        + ServerId + " integer not null, "
                        + ServerName + " text not null, "
                        + Date + " integer not null, "
                        + InternalIp + " text not null, "
                        + ExternalIp + " text not null, "
                        + Data + " text"
                        + ");";
        protected final static String _CreateIndex1 = "create index if not exists " + _TableName + "_idx_date_desc on " + _TableName + " (" + Date + " desc);";

        protected final static String _DropTable = "drop table if exists " + _TableName + ";";

        // Migration steps.
        protected final static String _Migrate_PreTo9_1 = "alter table " + _TableName + " add column " + Data + " text;";
    }

    /*
     * Server Table
     */

    public class ServerTable {
        /**
         * Only a drop statement exists, run on every upgrade; servers themselves are held in
         * memory only.
         */
        public final static String _TableName = "servers";

        protected final static String _DropTable = "drop table if exists " + _TableName;
    }
}
