/*
 * Queues records, each tagged with a floor, area, device and status, in a local SQLite table so
 * they can be read back later as JSON objects. insert adds one row, deleteByDeviceId drops every
 * row for one device, and clearAll empties the table. getQueue reads every row through toJson into
 * a FIFO queue. All methods share the database handle opened by DBHelper.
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

import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class NDataDao {

    // N 狀態
    public static final String tableName = FloorAreaTable.N_DATA.getName();
    /**
     * id is an auto-increment row key and is never read back; every other column is short text
     * with an empty-string default.
     */
    public static final String createSql = "CREATE TABLE " + tableName +
                                           " (id INTEGER PRIMARY KEY AUTOINCREMENT, floor VARCHAR(4) DEFAULT '', " +
                                            "area VARCHAR(4) DEFAULT '', deviceId VARCHAR(4) DEFAULT '', E VARCHAR(4) DEFAULT ''," +
                                            " time VARCHAR(16) DEFAULT '') ";


    // log工具
    private FileLogger logger = new FileLogger();

    private SQLiteDatabase db;

    public NDataDao(Context context) {
        logger.debugEnabled = AppConfig.isDebugModel();
        this.db = DBHelper.getDatabase(context);
    }

    // 寫入記錄
    public long insert(String floor, String area, String deviceId, int eStatus, String time){
        ContentValues values = new ContentValues();
        values.put("floor", floor);
        values.put("area", area);
        values.put("deviceId", deviceId);
        // The int status goes into the text column E, so toJson reads it back as a string.
        values.put("E", eStatus);
        values.put("time", time);

        // Returns the new row id, or -1 if SQLite rejected the row.
        return db.insert(tableName, null, values);
    }

    // 刪除某裝置的記錄
    public boolean deleteByDeviceId(String deviceId) {
        String where = "deviceId= ? ";
        String[] whereArgs = {String.valueOf(deviceId)};
        // Removes every row for the device and returns false when it had none.
        return db.delete(tableName, where, whereArgs) > 0 ;
    }

    // 清除資料表資料
    public boolean clearAll(){
        return db.delete(tableName, "",null) > 0 ;
    }

    public Queue<JSONObject> getQueue(){
        //佇列
        Queue<JSONObject> queue = new LinkedList<JSONObject>();
        Cursor cursor = null;

        try {
            cursor = db.query(tableName, null, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                JSONObject json = toJson(cursor);
                // A row is queued only if its JSON has the id key, so a row whose toJson failed
                // before that key was set is dropped.
                if (json.has("id")) {
                    queue.offer(json);
                }
            }
        } catch (Exception e) {
            logger.writeLogFile(LogLevel.E.getVal(), "讀取所有N資訊 getAll()：" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Rows come back in the order the query returns them; a failed read yields whatever was
        // queued before the error.
        return queue;
    }


    public JSONObject toJson(Cursor cursor) {
        JSONObject json = new JSONObject();

        try {
            json.put("floor", cursor.getString(1));
            json.put("area", cursor.getString(2));
            // The JSON id carries deviceId (column 3), not the table's auto-increment id.
            json.put("id", cursor.getString(3));
            json.put("E", cursor.getString(4));
            json.put("time", cursor.getString(5));
        } catch (JSONException e) {
            logger.writeLogFile(LogLevel.E.getVal(), "把Cursor目前的資料包裝為物件 getRecord(Cursor cursor)：" + e.getMessage());
        }
        return json;
    }


}
