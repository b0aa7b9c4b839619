/*
 * Stores and reads the parking-area rows of each garage floor in a local SQLite table keyed by
 * garage, floor and area id. Every method works on the one shared database handle that DBHelper
 * hands to the constructor. batchInsert writes a whole floor's areas inside one transaction and
 * stamps each row with the garage, floor and shift values passed in. updateFloorArea later
 * overwrites a single row's non-key columns. The two readers map rows back to AreaData2 through
 * fromCursor, which reads columns by position, so it depends on the column order in createSql.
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
import com.valbevel.utils.model.AreaData2;

import java.util.ArrayList;
import java.util.List;

public class FloorAreaDao {
    // 區域類
    // 停車場 區域表單
    public static final String tableName = FloorAreaTable.FLOOR_AREA.getName();
    /**
     * Used by DBHelper.onCreate. The composite primary key (garage_id, floor, AreaId) allows only
     * one row per area on a given floor of a garage, and every non-key column defaults to 0 or an
     * empty string.
     */
    public static final String createSql = "CREATE TABLE "+ tableName +" (garage_id VARCHAR(6), floor VARCHAR(3), AreaId VARCHAR(2), " +
                                          "AreaPic VARCHAR(6) DEFAULT '', ABayQty INTEGER  DEFAULT 0, AreaPicCoordinateX FLOAT DEFAULT 0, " +
                                          "AreaPicCoordinateY FLOAT DEFAULT 0, MacroW FLOAT DEFAULT 0, MacroH FLOAT DEFAULT 0, " +
                                          "availablePercent FLOAT DEFAULT 0, X_Shift FLOAT DEFAULT 0," +
                                          " Y_Shift FLOAT DEFAULT 0, availableCount INTEGER  DEFAULT 0, CONSTRAINT "+ tableName +" PRIMARY KEY (garage_id, floor, AreaId)) ";


    // log 工具
    private FileLogger logger = new FileLogger();

    /**
     * Shared handle returned by DBHelper.getDatabase; this class never closes it.
     */
    private SQLiteDatabase db;

    /**
     * Reads the debug flag before opening the database, so log output follows the app
     * configuration from the first call.
     */
    public FloorAreaDao(Context context) {
        logger.debugEnabled = AppConfig.isDebugModel();
        this.db = DBHelper.getDatabase(context);
    }


    // 更新樓層區域資料
    public boolean updateFloorArea(AreaData2 areaData){
        ContentValues values = new ContentValues();

        values.put("AreaPic", areaData.getAreaPic());
        values.put("ABayQty", areaData.getABayQty());
        values.put("AreaPicCoordinateX", areaData.getAreaPicCoordinateX());
        values.put("AreaPicCoordinateY", areaData.getAreaPicCoordinateY());
        values.put("MacroW", areaData.getMacroW());
        values.put("MacroH", areaData.getMacroH());
        values.put("availablePercent", areaData.getAvailablePercent());
        values.put("X_Shift", areaData.getX_Shift());//! 待確認是否需要
        values.put("Y_Shift", areaData.getY_Shift());//! 待確認是否需要
        values.put("availableCount", areaData.getAvailableCount());

        // pk 值
        String where = "garage_id= ? AND floor = ? AND AreaId= ?";
        // The three key values locate the row, and only the columns put into values above are
        // overwritten, so the key itself never changes here.
        String[] whereArgs = {String.valueOf(areaData.getGarage_id()), String.valueOf(areaData.getFloor()), String.valueOf(areaData.getAreaId())};

        // Returns true when at least one row matched; an area that was never inserted gives false
        // and adds nothing.
        return db.update(tableName, values, where, whereArgs) > 0;
    }

    // 清除資料表資料
    public boolean clearAll(){
        // The empty where clause deletes every row, and the result is false when the table was
        // already empty.
        return db.delete(tableName, "", null) > 0;
    }

    // 抓某停車場某樓層區域資料
    public List<AreaData2> getByGarageFloor(String garage_id, String floor) {
        // 準備回傳資料
        List<AreaData2> list = new ArrayList<AreaData2>();

        String where = "garage_id= ? AND floor= ?";
        String[] whereArgs = {String.valueOf(garage_id), String.valueOf(floor)};

        Cursor cursor = null;

        try {
            // Passing null for the column list returns all columns in table order, which is the
            // order fromCursor depends on.
            cursor = db.query(tableName, null, where, whereArgs, null, null, null, null);

            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            logger.error("FloorAreaDao", "讀取某車廠樓層所區域有資料 getByGarageFloor(String garage_id, String floor)：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "讀取某車廠樓層所區域有資料 getByGarageFloor(String garage_id, String floor)：" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The list is empty both when nothing matches and when the query fails, because the
        // exception is only logged.
        return list;
    }

    // 取得特定樓層區域資料
    public AreaData2 getByGarageFloorArea(String garage_id, String floor, String areaId){
        AreaData2 areaData = null;
        Cursor cursor = null;


        String where = "garage_id= ? AND floor= ? AND AreaId= ?";
        String[] whereArgs = {String.valueOf(garage_id), String.valueOf(floor), String.valueOf(areaId)};
        // The primary key already allows at most one match, so the limit only stops the search
        // early.
        String limit = "1";
        try {
            cursor = db.query(tableName, null, where, whereArgs, null, null, null, limit);

            if (cursor.moveToFirst()) {
                areaData = fromCursor(cursor);
            }
        } catch (Exception e) {
            logger.error("FloorAreaDao", "取得特定樓層區域資料 get(String garage_id, String floor, String AreaId)：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "取得特定樓層區域資料 get(String garage_id, String floor, String AreaId)：" + e.getMessage());

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Null means either no such area or a failed query; callers cannot tell these apart.
        return areaData;
    }

    // 資料表記錄查詢
    private AreaData2 fromCursor(Cursor cursor) {
        // Column indexes follow createSql: 0 to 2 are the key, 3 is AreaPic, 4 ABayQty, 5 to 11
        // the float columns, and 12 availableCount.
        AreaData2 areaData = new AreaData2();

        areaData.setGarage_id(cursor.getString(0));
        areaData.setFloor(cursor.getString(1));
        areaData.setAreaId(cursor.getString(2));

        areaData.setAreaPic(cursor.getString(3));
        areaData.setABayQty((cursor.getInt(4)));
        areaData.setAreaPicCoordinateX(cursor.getFloat(5));
        areaData.setAreaPicCoordinateY(cursor.getFloat(6));
        areaData.setMacroW(cursor.getFloat(7));
        areaData.setMacroH(cursor.getFloat(8));
        areaData.setAvailablePercent(cursor.getFloat(9));
        areaData.setX_Shift(cursor.getFloat(10));
        areaData.setY_Shift(cursor.getFloat(11));
        areaData.setAvailableCount(cursor.getInt(12));

        return areaData;
    }

    //停車場批量新增
    public boolean batchInsert(String garage_id, String floor, float x, float y, List<AreaData2> list){

        // All inserts either commit together or roll back together, because endTransaction in
        // finally commits only after setTransactionSuccessful has run.
        db.beginTransaction();

        try {
            for (AreaData2 area : list) {
                ContentValues values = new ContentValues();

                // garage_id and floor come from the parameters, not from each item, so the whole
                // list is filed under one garage floor.
                values.put("garage_id", garage_id);
                values.put("floor", floor);
                values.put("AreaId", area.getAreaId());
                values.put("AreaPic", area.getAreaPic());
                values.put("ABayQty", area.getABayQty());
                values.put("AreaPicCoordinateX", area.getAreaPicCoordinateX());
                values.put("AreaPicCoordinateY", area.getAreaPicCoordinateY());
                values.put("MacroW", area.getMacroW());
                values.put("MacroH", area.getMacroH());
                values.put("availablePercent", area.getAvailablePercent());
                // The same x and y are written to every area in the list rather than per-area
                // values.
                values.put("X_Shift", x);//! 待確認是否需要
                values.put("Y_Shift", y);//! 待確認是否需要
                values.put("availableCount", area.getAvailableCount());

                // SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure
                // such as a duplicate key, so a rejected row does not end the loop or make the
                // method return false.
                db.insert(tableName, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            logger.error("FloorAreaDao", "批量新樓層區域資料 batchInsert(String garage_id, String floor, float x, float y, List<FloorArea> list)：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "批量新樓層區域資料 batchInsert(String garage_id, String floor, float x, float y, List<FloorArea> list)：" + e.getMessage());

            // Returning inside catch still runs finally, which rolls back every row inserted so
            // far.
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

}
