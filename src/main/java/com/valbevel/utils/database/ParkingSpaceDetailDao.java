/*
 * Stores parking bays (four corner points, status, sensor, lock and size data) in one SQLite table
 * and reads them back as BaySensor objects. saveBatch loads a list by wiping and inserting, or by
 * updating rows matched on floor, area and space_name. updateStatus changes status by sensor_id,
 * and fitSize recomputes the isFitSize flag from bay dimensions, which getNearSpace then filters
 * on. Every reader builds objects through mapCursor, which depends on the column positions fixed
 * by createTableSql. saveBatch, the readers and fitSize catch failures, log them and return false,
 * an empty collection or null.
 */
package com.valbevel.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.db.DBHelper;
import com.valbevel.utils.db.table.FloorAreaTable;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ParkingSpaceStatus;
import com.valbevel.utils.enums.YesNo;
import com.valbevel.utils.model.BaySensor;
import com.valbevel.utils.model.SensorBayStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * 停車格相關資料存取。
 */
public class ParkingSpaceDetailDao {

    /**
     * Table name comes from the FloorAreaTable enum, so createTableSql and every query below use
     * the same name.
     */
    public static final String tableName = FloorAreaTable.PARKING_SPACE_DETAIL.getName();
    /**
     * Column order here fixes the indexes that mapCursor and getByFloor read (0 id, 1 floor … 15
     * sensor_id … 24 isFitSize), so add new columns only at the end. SQLite does not enforce
     * VARCHAR lengths.
     */
    public static final String createTableSql = "CREATE TABLE " + tableName + " (" +
                                     "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                     "floor VARCHAR(4) DEFAULT '', " +
                                     "area VARCHAR(4) DEFAULT '', " +
                                     "space_name VARCHAR(6) DEFAULT '', " +
                                     "point_x1 DOUBLE DEFAULT 0 , " +
                                     "point_y1 DOUBLE DEFAULT 0 , " +
                                     "point_x2 DOUBLE DEFAULT 0 , " +
                                     "point_y2 DOUBLE DEFAULT 0 , " +
                                     "point_x3 DOUBLE DEFAULT 0 , " +
                                     "point_y3 DOUBLE DEFAULT 0 , " +
                                     "point_x4 DOUBLE DEFAULT 0 , " +
                                     "point_y4 DOUBLE DEFAULT 0 , " +
                                     "bay_type VARCHAR(2) DEFAULT '0', " +
                                     "reservation_type VARCHAR(2) DEFAULT '1', " +
                                     "bay_status VARCHAR(2) DEFAULT '1', " +
                                     "sensor_id VARCHAR(20) DEFAULT '', " +
                                     "locker_id VARCHAR(20) DEFAULT '', " +
                                     "sensor_ip VARCHAR(20) DEFAULT '', " +
                                     "bay_size VARCHAR(2) DEFAULT '1', " +
                                     "isBlock VARCHAR(3) DEFAULT '" + YesNo.NO.getFormat1() + "', " +
                                     "related_n VARCHAR(20) DEFAULT '', " +
                                     "p_bay_length INTEGER DEFAULT 0, " +
                                     "p_bay_width INTEGER DEFAULT 0, " +
                                     "p_bay_height INTEGER DEFAULT 0, " +
                                     "isFitSize INTEGER DEFAULT " + YesNo.YES.getFormat2() +
                                     ")";

    /**
     * Debug output is switched on in the constructor from the app's debug-mode setting.
     */
    private FileLogger logger = new FileLogger();
    /**
     * Obtained once in the constructor from DBHelper and used by every method, so a dao cannot be
     * used before construction completes.
     */
    private SQLiteDatabase database;
    private Gson gson = new Gson();

    public ParkingSpaceDetailDao(Context context) {
        this.logger.debugEnabled = AppConfig.isDebugModel();
        this.database = DBHelper.getDatabase(context);
    }

    /**
     * 批次寫入車位資料。
     *    - true  清除後INSERT.(將原有資料刪除)
     *    - false 有資料就 UPDATE 沒有才 INSERT。
     *
     * @param list 所有的車位物件。
     * @param createMode true => 清除後 INSERT、false => 有資料就 UPDATE。
     * @return 執行是否成功
     */
    public boolean saveBatch(List<BaySensor> list, boolean createMode) {
        // Stays 0 in createMode, which sends the code down the insert branch after the delete.
        int count = 0;
        Cursor cursor = null;

        // Everything between here and setTransactionSuccessful commits together; if any step
        // throws, endTransaction in finally rolls back the delete and all inserts or updates.
        database.beginTransaction();
        try {

            if(createMode) {
                // An empty where clause deletes every row, so createMode replaces the whole table
                // with the given list.
                database.delete(tableName, "", null);
            } else {
                // COUNT returns the total number of rows in a single result row; LIMIT 1 does not
                // change that total.
                String sql = "SELECT COUNT(id) FROM " + tableName + " LIMIT 1";
                cursor = database.rawQuery(sql, null);
                if(cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }

            // Update mode still inserts when the table is empty, e.g. a first sync of 40 bays into
            // an empty table gives 40 inserted rows; one existing row is enough to take the update
            // branch for the whole list.
            if(count < 1 ) {

                for(BaySensor bay: list) {

                    ContentValues values = new ContentValues();
                    values.put("floor", bay.getFloor());
                    values.put("area", bay.getArea());
                    values.put("space_name", bay.getSpace_name());
                    values.put("point_x1", bay.getPoint_x1());
                    values.put("point_y1", bay.getPoint_y1());
                    values.put("point_x2", bay.getPoint_x2());
                    values.put("point_y2", bay.getPoint_y2());
                    values.put("point_x3", bay.getPoint_x3());
                    values.put("point_y3", bay.getPoint_y3());
                    values.put("point_x4", bay.getPoint_x4());
                    values.put("point_y4", bay.getPoint_y4());
                    values.put("bay_type", bay.getBayType());
                    values.put("reservation_type", bay.getReservationType());
                    values.put("bay_status", bay.getBayStatus());
                    // A sensor ID of 00:00:00:00:00:00 is replaced by floor+area+space_name, e.g.
                    // "B1"+"A"+"012" → "B1A012". This keeps sensor_id distinct per bay for
                    // updateStatus and getByFloor. A null sensor ID throws here and rolls back
                    // the batch.
                    if(bay.getSensorID().equals("00:00:00:00:00:00")) {
                        values.put("sensor_id", bay.getFloor() + bay.getArea() + bay.getSpace_name());
                    } else {
                        values.put("sensor_id", bay.getSensorID());
                    }
                    values.put("locker_id", bay.getLockerID());
                    values.put("sensor_ip", bay.getSensorIP());
                    values.put("bay_size", bay.getBaySize());
                    values.put("isBlock", bay.getIsBlock());
                    values.put("related_n", bay.getRelated_N());
                    values.put("p_bay_length", bay.getP_bay_length());
                    values.put("p_bay_width", bay.getP_bay_width());
                    values.put("p_bay_height", bay.getP_bay_height());
                    values.put("isFitSize", bay.getIsFitSize());

                    // The return value of insert is not checked, so a row that fails to insert
                    // without throwing does not stop the batch.
                    database.insert(tableName, null, values);
                }

            } else {

                // Bays with no row matching floor/area/space_name are not inserted here. isFitSize
                // is not written, so the flag set by fitSize stays.
                ContentValues values;
                String where;
                for(BaySensor bay: list) {
                    values = new ContentValues();
                    values.put("point_x1", bay.getPoint_x1());
                    values.put("point_y1", bay.getPoint_y1());
                    values.put("point_x2", bay.getPoint_x2());
                    values.put("point_y2", bay.getPoint_y2());
                    values.put("point_x3", bay.getPoint_x3());
                    values.put("point_y3", bay.getPoint_y3());
                    values.put("point_x4", bay.getPoint_x4());
                    values.put("point_y4", bay.getPoint_y4());
                    values.put("bay_type", bay.getBayType());
                    values.put("reservation_type", bay.getReservationType());
                    values.put("bay_status", bay.getBayStatus());
                    if(bay.getSensorID().equals("00:00:00:00:00:00")) {
                        values.put("sensor_id", bay.getFloor() + bay.getArea() + bay.getSpace_name());
                    } else {
                        values.put("sensor_id", bay.getSensorID());
                    }
                    values.put("locker_id", bay.getLockerID());
                    values.put("sensor_ip", bay.getSensorIP());
                    values.put("bay_size", bay.getBaySize());
                    values.put("isBlock", bay.getIsBlock());
                    values.put("related_n", bay.getRelated_N());
                    values.put("p_bay_length", bay.getP_bay_length());
                    values.put("p_bay_width", bay.getP_bay_width());
                    values.put("p_bay_height", bay.getP_bay_height());

                    where = "floor=? AND area=? AND space_name=?";
                    database.update(tableName, values, where, new String[] {
                            String.valueOf(bay.getFloor()),
                            String.valueOf(bay.getArea()),
                            String.valueOf(bay.getSpace_name())
                    });
                }
            }

            // Reached only if every statement ran without throwing; returning inside try still
            // runs the finally block first.
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            // The exception is logged and swallowed, and control falls through to return false
            // after the rollback.
            logger.error("ParkingSpaceDetailDao", "批次執行 autoBatch(List<ParkingSpaceDetail> list)" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "批次執行 autoBatch(List<ParkingSpaceDetail> list)：" + e.getMessage());
        } finally {
            // The count cursor is closed before the transaction ends.
            if (cursor != null) { cursor.close(); }
            database.endTransaction();
        }
        return false;
    }

    /**
     * 更新車位狀態。
     */
    public boolean updateStatus(SensorBayStatus bsi) {

        ContentValues values = new ContentValues();
        values.put("bay_status", bsi.getBayStatus());
        values.put("isBlock", bsi.getIsBlock());
        String where2 = "sensor_id=?";
        // Matches every row with this sensor_id, so bays sharing a real sensor ID all change
        // together; exceptions from update are not caught and reach the caller.
        int result = database.update(tableName, values, where2, new String[] { String.valueOf(bsi.getSensorID()) });

        // true when at least one row was changed, false when no bay has this sensor_id.
        return (result > 0) ? true : false;
    }

    /**
     * 回傳全部車位資料。
     */
    public List<BaySensor> getAll() {

        List<BaySensor> list = new ArrayList<>();

        String table = tableName;
        Cursor cursor = null;

        try {
            // Null columns selects every column in table order, which is what mapCursor's
            // positional reads need.
            cursor = database.query(table, null, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                list.add(mapCursor(cursor));
            }
        } catch (Exception e) {
            logger.error("ParkingSpaceDetailDao", "讀取所有車位P資料 getAll()：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "讀取所有車位P資料 getAll()：" + e.getMessage());
        } finally {
            if(cursor != null) { cursor.close(); }
        }

        // Returns an empty list both for an empty table and after a logged failure.
        return list;
    }

    /**
     *  依樓層回傳車位資料，以 sensor_id 為鍵。
     */
    public ArrayMap<String, BaySensor> getByFloor(String module_floor_id) {

        ArrayMap<String, BaySensor> bayDetails = new ArrayMap<String, BaySensor>();

        String table = tableName,
                selection = "floor =?",
                sortOrder = "sensor_ip ASC";

        Cursor cursor = null;
        try {
            // Ordered by sensor_ip ascending; ArrayMap lookups are by key, so this order only
            // decides which row wins a key clash.
            cursor = database.query(table, null, selection, new String[] { String.valueOf(module_floor_id) }, null, null, sortOrder, null);

            // Rows sharing a sensor_id overwrite each other, so only the last one in sensor_ip
            // order is kept for that key.
            while (cursor.moveToNext()) {
                bayDetails.put(cursor.getString(15), // 第 15 欄為 sensor_id
                        mapCursor(cursor)
                );
            }
        } catch (Exception e) {
            logger.error("ParkingSpaceDetailDao", "依樓層讀取車位P資料 getByFloor(String floor)：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "依樓層讀取車位P資料 getByFloor(String floor)：" + e.getMessage());
        } finally {
            if(cursor != null) { cursor.close(); }
        }

        return bayDetails;
    }

    /**
     * Reads by position, so it needs the full table columns first in createTableSql order. Extra
     * trailing columns, like distance in getNearSpace, are ignored.
     */
    public BaySensor mapCursor(Cursor cursor) {

        BaySensor bd = new BaySensor();
        bd.setFloor(cursor.getString(1));
        bd.setArea(cursor.getString(2));
        bd.setSpace_name(cursor.getString(3));
        // The DOUBLE corner columns are read through getFloat, so they come back at float
        // precision.
        bd.setPoint_x1(cursor.getFloat(4));
        bd.setPoint_y1(cursor.getFloat(5));
        bd.setPoint_x2(cursor.getFloat(6));
        bd.setPoint_y2(cursor.getFloat(7));
        bd.setPoint_x3(cursor.getFloat(8));
        bd.setPoint_y3(cursor.getFloat(9));
        bd.setPoint_x4(cursor.getFloat(10));
        bd.setPoint_y4(cursor.getFloat(11));
        bd.setBayType(cursor.getString(12));
        bd.setReservationType(cursor.getString(13));
        // bay_status is stored as text but read as an int; SQLite converts numeric text such as
        // '1' to 1.
        bd.setBayStatus(cursor.getInt(14));
        bd.setSensorID(cursor.getString(15));
        bd.setLockerID(cursor.getString(16));
        bd.setSensorIP(cursor.getString(17));
        bd.setBaySize(cursor.getString(18));
        bd.setIsBlock(cursor.getString(19));
        bd.setRelated_N(cursor.getString(20));
        bd.setP_bay_length(cursor.getInt(21));
        bd.setP_bay_width(cursor.getInt(22));
        bd.setP_bay_height(cursor.getInt(23));
        bd.setIsFitSize(cursor.getInt(24));
        return bd;
    }

    /**
     * 依座標取得最近一般車位。【樓層】
     * @param floor 指定樓層。
     * @param point 指定座標。
     * @param distance 附近距離。（若為 "負值" 代表任一距離即可）
     */
    public BaySensor getNearSpace(String floor, PointF point, double distance) {
        // An empty area skips the area filter in the overload below.
        return getNearSpace(floor, "", point, distance);
    }

    /**
     * 依座標取得最近一般車位。【樓層】【區域】
     * @param floor 指定樓層。
     * @param area 指定區域。（空值代表不限區域）
     * @param point 指定座標。
     * @param distance 附近距離。（若為 "負值" 代表任一距離即可）
     */
    public BaySensor getNearSpace(String floor, String area, PointF point, double distance) {

        BaySensor bi = null;
        Cursor cursor = null;

        double distance_min = -1; // 最短距離儲存區。（"負值" => 表示尚未儲存任何值）

        try {

            // The extra last column is the squared distance from the given point to the bay's
            // centre, the mean of its four corners. Example: corners (0,0),(4,0),(4,2),(0,2) give
            // centre (2,1); for point (5,5) it is (2-5)²+(1-5)² = 9+16 = 25.
            String sql = "SELECT *, ((point_x1+point_x2+point_x3+point_x4)/4 - " + point.x + ") * " +
                    "((point_x1+point_x2+point_x3+point_x4)/4 - " + point.x + ") " +
                    " + ((point_y1+point_y2+point_y3+point_y4)/4 - " + point.y + ")" +
                    " * ((point_y1+point_y2+point_y3+point_y4)/4 - " + point.y + ")" +
                    " distance " +
                    "FROM " + tableName + " WHERE floor =?";

            String[] selectionArgs;
            // A null or empty area adds no area condition, so bays in every area of the floor are
            // considered.
            if ( area != null && !"".equals(area) ) {
                sql += " AND area =?";
                selectionArgs = new String[] { String.valueOf(floor), area };
            } else {
                selectionArgs = new String[] { String.valueOf(floor) };
            }

            // Only bays that are open, have a reservation type equal to YesNo.NO's format-3 value,
            // are not blocked and are flagged fit by fitSize are candidates; these values are
            // written into the SQL text.
            sql += " AND bay_status ='" + ParkingSpaceStatus.OPEN.getVal() + "'" +
                   " AND reservation_type = '" + YesNo.NO.getFormat3() + "'" +
                   " AND isBlock ='" + YesNo.NO.getFormat1() + "'" +
                   " AND isFitSize =" + YesNo.YES.getFormat2();

            cursor = database.rawQuery(sql, selectionArgs);

            double tmp_dtc = 0;
            while (cursor.moveToNext()) {
                // The distance column is always last because SELECT * comes first; sqrt turns the
                // squared value into a distance, e.g. 25 → 5.
                tmp_dtc = Math.sqrt(cursor.getFloat(cursor.getColumnCount()-1));
                // A negative limit accepts every candidate; otherwise a bay counts only when its
                // centre is within the limit, e.g. limit 4 rejects the distance 5 above.
                if((distance < 0 || (distance >= 0 && tmp_dtc <= distance))) {
                    distance_min = (distance_min < 0) ? tmp_dtc : distance_min; // 第一次設定最小比較值
                    // Using >= lets a later row with an equal distance replace the earlier one,
                    // e.g. distances 3, 5, 3 select the third row.
                    if (distance_min >= tmp_dtc) { // 設定最短距離停車格資料物件
                        distance_min = tmp_dtc;
                        bi = mapCursor(cursor); // 取得車格資料
                    }
                }
            }

        } catch (Exception e) {
            logger.error("ParkingSpaceDetailDao", "依座標取得最近一般車位 getNearSpace(String floor, String area, PointF point, double distance)：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "依座標取得最近一般車位 getNearSpace(String floor, String area, PointF point, double distance)：" + e.getMessage());
        } finally {
            if(cursor != null) { cursor.close(); }
        }

        // null when no bay passes the filters and the distance limit, or after a logged failure.
        return bi;
    }

    /**
     * Recomputes isFitSize for all bays against a minimum length l, width w and height h: a row is
     * marked NO when any dimension is below its minimum and YES when all reach it, both updates
     * committing or rolling back together. Example: with l=500, w=250, h=200, a bay of 480×260×210
     * fails on length and becomes NO, while 500×250×200 becomes YES. The limits are joined into
     * the SQL text as integers, so no bind arguments are used.
     */
    public boolean fitSize(int l, int w, int h) {

        database.beginTransaction();
        ContentValues values;
        String where;

        try {
            // ## 長/寬/高任一小於設定即不合適
            where = "p_bay_length < " + l + " OR p_bay_width < " + w + " OR p_bay_height < " + h;

            values = new ContentValues();
            values.put("isFitSize", YesNo.NO.getFormat2()); // 長/寬/高 小於設定（不適合）
            database.update(tableName, values, where, null);

            // ## 長/寬/高皆大於等於設定即適合
            where = "p_bay_length >= " + l + " AND p_bay_width >= " + w + " AND p_bay_height >= " + h;

            values = new ContentValues();
            values.put("isFitSize", YesNo.YES.getFormat2()); // 長/寬/高 大於等於設定（適合）
            database.update(tableName, values, where, null);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            logger.error("ParkingSpaceDetailDao", "設定適合車位 fitSize(int l, int w, int h)：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "設定適合車位 fitSize(int l, int w, int h)：" + e.getMessage());
            // Returning here still runs finally, which ends the transaction without success and so
            // undoes the first update.
            return false;
        } finally {
            database.endTransaction();
        }

        return true;
    }
}
