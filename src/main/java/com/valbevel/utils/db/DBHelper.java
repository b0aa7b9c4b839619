/*
 * Opens the app's single SQLite database, creates all tables on first install and applies column
 * additions on upgrade. The static db field holds the one writable handle that every DAO gets
 * through getDatabase. onCreate runs each DAO's create statement and seeds one default preferences
 * record, while onUpgrade steps through each version number between the old and new versions.
 */
package com.valbevel.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.FloorAreaDao;
import com.valbevel.utils.database.FloorStatusDao;
import com.valbevel.utils.database.NDataDao;
import com.valbevel.utils.database.PDataStore;
import com.valbevel.utils.database.ParkingLaneStore;
import com.valbevel.utils.database.ParkingSpaceDetailDao;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.database.ReserveRecordDao;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.model.ParkingRecord;

public class DBHelper extends SQLiteOpenHelper {

    private FileLogger logger = new FileLogger();
    /**
     * Static, so every DAO in the process shares the same open handle.
     */
    private static SQLiteDatabase db;
    private static Context appContext;

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        logger.debugEnabled = AppConfig.isDebugModel();
        logger.info("DBHelper", "DBHelper");

    }


    public static void initDatabase(Context context) {
        Log.i("DBHelper", "DB init");
        appContext = context;
        // Opens only when no handle exists yet; unlike getDatabase, it does not check whether an
        // existing handle was closed.
        if (db == null) {
            // Version 9 must match the highest step handled in onUpgrade, and getDatabase must use
            // the same value.
            DBHelper helper = new DBHelper(appContext, "parkingtek.db", null, 9);
            db = helper.getWritableDatabase();
        }

    }

    public static SQLiteDatabase getDatabase(Context context) {
        // 尚未開啟或已關閉時重新開啟
        if (db == null || !db.isOpen()) {
            // getWritableDatabase triggers onCreate or onUpgrade when the file is new or older
            // than version 9.
            DBHelper helper = new DBHelper(context, "parkingtek.db", null, 9);
            db = helper.getWritableDatabase();
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(PreferencesDao.createTableSql);

        // 停車場區域
        db.execSQL(FloorAreaDao.createSql);
        // 樓層狀態
        db.execSQL(FloorStatusDao.createSql);
        db.execSQL(ParkingSpaceDetailDao.createTableSql);
        db.execSQL(ParkingLaneStore.createTableSql);
        db.execSQL(PDataStore.createTableSql);
        // N資訊
        db.execSQL(NDataDao.createSql);
        db.execSQL(ReserveRecordDao.createTableSql);

        // Seeds a default ParkingRecord right after the tables are created, so a preferences row
        // exists from the start.
        PreferencesDao.insertRecord(db, new ParkingRecord());

        logger.info("DBHelper", "DB onCreate");
        logger.writeLogFile(LogLevel.I.getVal(), "DB onCreate");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.writeLogFile(LogLevel.I.getVal(), "onUpgrade 目前版本：" + oldVersion + " 最新版本：" + newVersion);
        db.beginTransaction();
        try {
            // 逐版套用結構異動
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                // Each step runs once for every version passed. For example, going from 7 to 9
                // runs i = 8 (adds pushLTM) and then i = 9 (adds is_reserve_enter).
                if (i == 8) {
                    db.execSQL("ALTER TABLE " + PreferencesDao.tableName + " ADD COLUMN pushLTM VARCHAR(100) DEFAULT ''");
                }

                if (i == 9) {
                    db.execSQL("ALTER TABLE " + PreferencesDao.tableName + " ADD COLUMN is_reserve_enter Boolean DEFAULT false");
                }

            }

            // All steps commit together; if one throws, the exception is logged and every column
            // added in this call is rolled back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logger.error("DBHelper", "onUpgrade 目前版本：" + oldVersion + " 最新版本：" + newVersion + " 資料庫更新版本失敗：" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "onUpgrade 目前版本：" + oldVersion + " 最新版本：" + newVersion + " 資料庫更新版本失敗：" + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

}
