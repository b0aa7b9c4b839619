/*
 * Persists the full set of ParkingSpot records in one SQLite table and rebuilds them on read.
 * replaceAll swaps the whole table content inside one transaction and turns the next, previous and
 * t arrays into JSON text with the shared Gson instance. getAll and getByFloor query rows and pass
 * each one to fromCursor, which reads columns by position and parses those JSON strings back into
 * arrays. The write and read paths must agree on column order and on the array types.
 */
package com.valbevel.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ParkingSpot;
import com.valbevel.utils.db.DBHelper;
import com.valbevel.utils.db.table.FloorAreaTable;
import com.valbevel.utils.enums.LogLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * 車道N資料的資料表存取
 */
public class ParkingLaneStore {
    public static final String tableName = FloorAreaTable.PARKING_LANE.getName();
    /**
     * The positions here are the cursor indexes fromCursor and getByFloor read: id is 0, floor 1
     * through t 10, with seq_id at 5.
     */
    public static final String createTableSql = "CREATE TABLE "+ ParkingLaneStore.tableName + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "floor VARCHAR(4) DEFAULT '', "+
            "area VARCHAR(4) DEFAULT '', " +
            "sensor_id VARCHAR(20) DEFAULT '', " +
            "sensor_ip VARCHAR(20) DEFAULT '' , " +
            "seq_id INTEGER DEFAULT 0 , " +
            "x DOUBLE DEFAULT 0 , " +
            "y DOUBLE DEFAULT 0 , " +
            "next_n VARCHAR(20) DEFAULT '', " +
            "pre_n VARCHAR(20) DEFAULT '', " +
            "t VARCHAR(20) DEFAULT '')";

    private FileLogger logger = new FileLogger();
    private SQLiteDatabase database;
    private Gson gson = new Gson();

    /**
     * 建構子
     */
    public ParkingLaneStore(Context context) {
        logger.debugEnabled = AppConfig.isDebugModel();
        database = DBHelper.getDatabase(context);
    }

    /**
     * 覆寫現有資料
     *
     * @param list 要寫入的資料
     * @return 成功時回傳true，失敗時回傳false
     */
    public boolean replaceAll(List<ParkingSpot> list) {
        //先開始交易
        database.beginTransaction();
        // The delete and the inserts share one transaction: any exception skips
        // setTransactionSuccessful, so endTransaction rolls back and the previous rows remain.
        try {
            //先刪除所有停車格車道資料
            database.delete(tableName, "", null);
            //開始新增內存的資料 to DB
            for (ParkingSpot s : list) {
                ContentValues cv = new ContentValues();
                cv.put("floor", s.getFloor());
                cv.put("area", s.getArea());
                cv.put("sensor_id", s.getSensor_id());
                cv.put("sensor_ip", s.getSensor_ip());
                cv.put("seq_id", s.getSeq_id());
                cv.put("x", s.getX());
                cv.put("y", s.getY());
                // Arrays are kept as JSON text, for example next {3, 4} becomes "[3,4]"; a null
                // array is written as "null", which fromJson turns back into null.
                cv.put("next_n", gson.toJson(s.getNext_N()));
                cv.put("pre_n", gson.toJson(s.getPre_N()));
                cv.put("t", gson.toJson(s.getT()));

                database.insert(tableName, null, cv);
            }
            database.setTransactionSuccessful();
        } catch (Exception _pE) {
            logger.writeLogFile(LogLevel.E.getVal(),"批輛處理車道N資料 autoBatch(List<ParkingLane> list)："+_pE.getMessage());
            // The finally block still ends the transaction before this return takes effect.
            return false;
        } finally {
            //結束交易
            database.endTransaction();
        }
        return true;
    }

    /**
     * 讀取DB中的所有資料
     *
     * @return List<ParkingSpot>
     */
    public List<ParkingSpot> getAll() {
        List<ParkingSpot> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // With no ORDER BY, the list comes back in whatever order SQLite returns. An error
            // partway through returns the spots read so far.
            cursor = database.query(tableName, null, null, null, null, null, null,null);
            while (cursor.moveToNext()) {
                result.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            logger.writeLogFile(LogLevel.E.getVal(),"讀取所有車道N資料 getAll()："+e.getMessage());
        } finally {
            if(cursor!=null) cursor.close();
        }
        return result;
    }

    /**
     * 讀取依照樓層查詢的資料
     * @param floor 樓層
     * @return 以seq_id為key的資料
     */
    public SparseArray<ParkingSpot> getByFloor(String floor) {
        SparseArray<ParkingSpot> result = new SparseArray<>();
        Cursor cursor = null;
        try {
            String where = "floor = ?";
            // Rows arrive in ascending seq_id and are keyed by it, so rows with seq_id 2 and 1
            // come back under keys 1 and 2. Two rows with the same seq_id keep only the one read
            // last, and a floor with no rows gives an empty array.
            cursor = database.query(tableName, null, where, new String[]{String.valueOf(floor)}, null, null, "seq_id ASC",null);
            while (cursor.moveToNext()) {
                ParkingSpot record = fromCursor(cursor);
                result.put(cursor.getInt(5),record);
            }
        } catch (Exception e) {
            logger.writeLogFile(LogLevel.E.getVal(),"依樓層讀取車道N資料 getByFloor(String floor)："+e.getMessage());
        } finally {
            if(cursor!=null) cursor.close();
        }
        return result;
    }

    /**
     * 把cursor目前的資料包裝為物件
     *
     * @param cursor 讀取資料庫的資料Cursor
     * @return ParkingSpot物件
     */
    public ParkingSpot fromCursor(Cursor cursor) {
        // Columns are read by position, so the columns in createTableSql must not be reordered
        // without changing these indexes.
        ParkingSpot result = new ParkingSpot();
        result.setFloor(cursor.getString(1));
        result.setArea(cursor.getString(2));
        result.setSensor_id(cursor.getString(3));
        result.setSensor_ip(cursor.getString(4));
        result.setSeq_id(cursor.getInt(5));
        // The DOUBLE columns are read back with getFloat, so the coordinates come out at float
        // precision.
        result.setX(cursor.getFloat(6));
        result.setY(cursor.getFloat(7));
        // next_n must hold a JSON array of numbers for parsing as int[]; pre_n and t are parsed as
        // String arrays.
        result.setNext_N( gson.fromJson(cursor.getString(8), int[].class));
        result.setPre_N(gson.fromJson(cursor.getString(9), String[].class));
        result.setT(gson.fromJson(cursor.getString(10), String[].class));
        return result;
    }
}
