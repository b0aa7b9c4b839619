/*
 * Stores device readings (device id, rssi, time) as rows in a SQLite table and reads them back as
 * JSON objects grouped by device. Callers insert one row at a time. getAllGrouped walks every row
 * through getRecord and fills a map and a queue supplied by the caller; both hold the same
 * JSONArray for each device, so the queue keeps devices in first-seen order. The database comes
 * from DBHelper at construction.
 */
package com.valbevel.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.db.DBHelper;
import com.valbevel.utils.db.table.FloorAreaTable;
import com.valbevel.utils.enums.LogLevel;

import java.util.HashMap;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDataStore {

    public static final String tableName = FloorAreaTable.P_DATA.getName();
    /**
     * The column order here sets the cursor indexes getRecord reads: id is 0, device_id 1, rssi 2
     * and time 3.
     */
    public static final String createTableSql = "CREATE TABLE "+ PDataStore.tableName + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "device_id VARCHAR(20) DEFAULT '', " +
            "rssi VARCHAR(4) DEFAULT '', " +
            "time VARCHAR(16) DEFAULT '') ";

    private FileLogger logger = new FileLogger();
    private SQLiteDatabase database;

    /**
     * 建構子
     */
    public PDataStore(Context context) {
        logger.debugEnabled = AppConfig.isDebugModel();
        database = DBHelper.getDatabase(context);
    }

    /**
     * 新增參數指定的資料
     *
     * @return 新增資料的row id，失敗時回傳-1
     */
    public long insert(String device_id, int rssi, String time) {
        ContentValues cv = new ContentValues();
        cv.put("device_id", device_id);
        // The column is VARCHAR, so SQLite stores the int as text, and getRecord reads it back as
        // a string.
        cv.put("rssi", rssi);
        cv.put("time", time);
        return database.insert(tableName, null, cv);
    }

    /**
     * 刪除指定device_id的資料
     *
     * @return 有資料被刪除時回傳true, 或回傳false
     */
    public boolean deleteByDeviceId(String device_id) {
        String where = "device_id= ? ";
        // Returns true when at least one row matched; a device_id with no rows gives false.
        return database.delete(tableName, where, new String[]{String.valueOf(device_id)}) > 0;
    }

    /**
     * 刪除所有資料
     *
     * @return 有資料被刪除時回傳true, 或回傳false
     */
    public boolean deleteAll() {
        String where = "";
        // An empty where clause adds no WHERE to the delete, so every row is removed.
        return database.delete(tableName, where, null) > 0;
    }

    /**
     * 依deviceId將所有資料分組，新的分組同時加入map與queue
     */
    public void getAllGrouped(Queue<JSONArray> pQueue, HashMap<String, JSONArray> _pHashMap) {
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, null, null, null, null, null, null, null);
            JSONArray tmpJSONArray;
            while (cursor.moveToNext()) {
                JSONObject json = getRecord(cursor);
                // JSONObject.put with a null value removes the key, so a row whose device_id is
                // NULL has no deviceId and is skipped.
                if (json.has("deviceId")) {
                    String deviceId = json.getString("deviceId");
                    // A key already in the caller's map is appended to without a new queue entry;
                    // only a device seen for the first time is queued, and it is the same array
                    // object, so later rows show through both. Example: rows A, B, A give map
                    // {A:[a1,a2], B:[b1]} and a queue of A's array, then B's array.
                    if(_pHashMap.containsKey(deviceId)){
                        tmpJSONArray = _pHashMap.get(deviceId);
                        tmpJSONArray.put(json);
                    }else{
                        tmpJSONArray = new JSONArray();
                        tmpJSONArray.put(json);
                        _pHashMap.put(deviceId, tmpJSONArray);
                        pQueue.add(tmpJSONArray);
                    }
                }
            }
        } catch (Exception _pE) {
            // An error partway through the scan leaves the rows read so far in the map and queue.
            logger.writeLogFile(LogLevel.E.getVal(),"讀取所有P資訊 getAll(Queue<JSONArray> pQueue, HashMap<String, JSONArray> _pHashMap)："+_pE.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 把cursor目前的資料包裝為物件
     *
     * @param cursor 讀取資料庫的資料Cursor
     * @return JSONObject物件
     */
    public JSONObject getRecord(Cursor cursor) {
        JSONObject json = new JSONObject();
        try {
            // If a put fails, the error is logged and the object is returned with only the keys
            // set before it.
            json.put("deviceId", cursor.getString(1));
            json.put("rssi", cursor.getString(2));
            json.put("time", cursor.getString(3));
        } catch (JSONException _pE) {
            logger.writeLogFile(LogLevel.E.getVal(),"把Cursor目前的資料包裝為物件 getRecord(Cursor cursor)："+_pE.getMessage());
        }
        return json;
    }

}
