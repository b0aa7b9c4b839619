/*
 * Keeps one status row per parking floor in SQLite, holding the floor's order number, free-space
 * count, current-floor flag, map URLs, download flag and area count. batchInsert and batchUpdate
 * write many floors inside one transaction each, and setDownloaded changes only the download flag.
 * getAll reads every row through fromCursor, which also works out a numeric sort key from the
 * floor label, and then sorts the list. getAreaQty reads the single AreaQty column directly with
 * raw SQL.
 */
package com.valbevel.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.db.DBHelper;
import com.valbevel.utils.db.table.FloorAreaTable;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.YesNo;
import com.valbevel.utils.model.FloorStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FloorStatusDao {
    // 停車場 樓層剩餘車位表單
    public static final String tableName = FloorAreaTable.FLOOR_STATUS.getName();
    /**
     * availableCount defaults to -1 and currentFloor defaults to the format1 text of YesNo.NO, so
     * rows whose insert leaves these columns out get those values.
     */
    public static final String createSql = "CREATE TABLE " + tableName +
                                           " (floor VARCHAR(3) PRIMARY KEY, floorSEQ  INTEGER DEFAULT 0, availableCount INTEGER DEFAULT -1, " +
                                            "currentFloor VARCHAR(3) DEFAULT '" + YesNo.NO.getFormat1()+ "'," +
                                            " mapUrl VARCHAR(100) DEFAULT '', downloadUrl VARCHAR(100) DEFAULT '', isDownload Boolean DEFAULT false, AreaQty INTEGER DEFAULT 0)";


    // log 工具
    private FileLogger logger = new FileLogger();

    /**
     * Shared handle from DBHelper.getDatabase, used by every method and never closed here.
     */
    private SQLiteDatabase db;

    public FloorStatusDao(Context context) {
        logger.debugEnabled = AppConfig.isDebugModel();
        this.db = DBHelper.getDatabase(context);
    }


    /**
     * Inserts all floors in one transaction; a thrown exception rolls back the whole batch and
     * returns false.
     */
    public boolean batchInsert(List<FloorStatus> list) {

        db.beginTransaction();

        try {
            for (FloorStatus floor : list) {
                ContentValues values = new ContentValues();

                values.put("floor", floor.getFloor());
                values.put("floorSEQ", floor.getFloorSEQ());
                values.put("availableCount", floor.getAvailableCount());
                values.put("currentFloor", floor.getCurrentFloor());
                values.put("mapUrl", floor.getMapUrl());
                values.put("downloadUrl", floor.getDownloadUrl());
                // The boolean goes into the table as an integer, which fromCursor reads back with
                // getInt and converts with ToolUtils.toBoolean.
                values.put("isDownload", floor.isDownload());
                // When AreaQty is null the column is left out, so the table default of 0 applies.
                if (floor.getAreaQty() != null) {
                    values.put("AreaQty", floor.getAreaQty());
                }

                // insert reports a duplicate floor key by returning -1, not by throwing, so the
                // batch still commits the other rows.
                db.insert(tableName, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            logger.error("FloorStatusDao", "批量新增樓層資料狀態 batchInsert( List<FloorStatus> list)：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "批量新增樓層資料狀態 batchInsert( List<FloorStatus> list)：" + e.getMessage());

            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Updates only floorSEQ, availableCount, currentFloor and, when present, AreaQty; mapUrl,
     * downloadUrl and isDownload keep their stored values.
     */
    public boolean batchUpdate(List<FloorStatus> list) {

        db.beginTransaction();

        try {
            for (FloorStatus floor: list) {

                ContentValues values = new ContentValues();

                values.put("floorSEQ", floor.getFloorSEQ());

                values.put("availableCount", floor.getAvailableCount());
                values.put("currentFloor", floor.getCurrentFloor());
                if (floor.getAreaQty() != null) {
                    values.put("AreaQty", floor.getAreaQty());
                }

                String where = "floor = ? ";
                String[] whereArgs = {String.valueOf(floor.getFloor())};
                // The number of rows changed is ignored, so a floor missing from the table is
                // passed over without affecting the result.
                db.update(tableName, values, where, whereArgs);
            }

            db.setTransactionSuccessful(); // 設置交易標誌為成功
        } catch (Exception e) {
            logger.error("FloorStatusDao", "批量更新樓層資料狀態 batchUpdate( List<FloorStatus> list)：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "批量更新樓層資料狀態 batchUpdate( List<FloorStatus> list)：" + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Returns false when no row has this floor label.
     */
    public boolean setDownloaded(String floor, boolean isDownload) {
        ContentValues values = new ContentValues();
        values.put("isDownload", isDownload);

        String where = "floor = ? ";
        String[] whereArgs = {String.valueOf(floor)};
        return db.update(tableName, values, where, whereArgs) > 0;
    }

    // 清除資料表資料
    public boolean clearAll() {
        // The empty where clause removes all rows, and the result is false if the table had none.
        return db.delete(tableName,"", null) > 0;
    }


    /**
     * Returns all floors sorted by FloorStatus's own natural ordering, or a possibly partial list
     * if the read fails.
     */
    public List<FloorStatus> getAll(){
        List<FloorStatus> list = new ArrayList<FloorStatus>();
        Cursor cursor = null;

        try {
            cursor = db.query(tableName, null, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
            // 有需要排序
            Collections.sort(list);
        } catch (Exception e) {
            logger.error("FloorStatusDao", "取得所有樓層資料狀態 getAll()：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "取得所有樓層資料狀態 getAll()：" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    // floor VARCHAR(3) PRIMARY KEY, floorSEQ  INTEGER DEFAULT 0, availableCount INTEGER DEFAULT -1,
    private FloorStatus fromCursor(Cursor cursor){
        // Columns are read by position in createSql order: floor, floorSEQ, availableCount,
        // currentFloor, mapUrl, downloadUrl, isDownload, AreaQty.
        FloorStatus floor = new FloorStatus();

        floor.setFloor(cursor.getString(0));
        floor.setFloorSEQ(cursor.getInt(1));
        floor.setAvailableCount(cursor.getInt(2));
        floor.setCurrentFloor(cursor.getString(3));
        floor.setMapUrl(cursor.getString(4));
        floor.setDownloadUrl(cursor.getString(5));
        floor.setDownload(ToolUtils.toBoolean(cursor.getInt(6)));
        floor.setAreaQty(cursor.getInt(7));

        // 可能有 2, 3 , B2 B3 的問題
        if (cursor.getString(0).indexOf("F") > -1 || cursor.getString(0).indexOf("f") > -1 ) {
            // 從 cursor 取出值
            floor.setSort(ToolUtils.parseInteger(cursor.getString(0).replaceAll("F", "").replaceAll("f", "")));

        } else if (cursor.getString(0).indexOf("L") > -1 || cursor.getString(0).indexOf("l") > -1 ) {
            // Labels are checked for F or f first, then L or l, then B or b. For example, "3F" and
            // "L3" both give 3.
            floor.setSort(ToolUtils.parseInteger(cursor.getString(0).replaceAll("L", "").replaceAll("l", "")));

        } else if (cursor.getString(0).indexOf("B") > -1 || cursor.getString(0).indexOf("b") > -1 ) {
            // Basement labels become negative, so "B2" sorts as -2, below the ground floors. A
            // label with none of these letters, such as "2", gets no sort value here.
            floor.setSort(-ToolUtils.parseInteger(cursor.getString(0).replaceAll("B", "").replaceAll("b", "")));

        }
        return floor;
    }

    // 某一樓層區域單位數量
    public int getAreaQty(String floor) {
        // A bound parameter selects the floor, so the label is never pasted into the SQL text.
        String sql = "SELECT AreaQty FROM " + tableName + " WHERE floor = ?";
        Cursor cursor = null;
        int areaQty = 0;
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(floor)});
            if (cursor.moveToFirst()) {
                areaQty = cursor.getInt(0);
            }
        } catch (Exception e) {
            logger.error("FloorStatusDao", "取得區域總數 getAreaQty(String floor)：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "取得區域總數 getAreaQty(String floor)：" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 0 means the floor is missing, its stored AreaQty is 0, or the query failed.
        return areaQty;
    }

}
