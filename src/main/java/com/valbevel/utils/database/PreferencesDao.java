/*
 * Stores the state of a parking session and its settings in one SQLite table, and offers a getter
 * and a setter for each column plus whole-row reads and writes. The static insertRecord writes a
 * row from a ParkingRecord. Each setter then runs an UPDATE with no WHERE clause, and each getter
 * reads one column with a limit of 1, so all methods act on one shared row. getRecord and
 * cursorToRecord read the whole row back by column position, which ties them to the column order
 * in createTableSql. Getters catch and log failures and fall back to a default value, while
 * setters let exceptions through and report whether any row changed.
 */
package com.valbevel.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ParkingRecord;
import com.valbevel.utils.db.DBHelper;
import com.valbevel.utils.db.table.FloorAreaTable;
import com.valbevel.utils.enums.DetectorType;
import com.valbevel.utils.enums.DoorType;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.MapMode;
import com.valbevel.utils.enums.NSEnum;
import com.valbevel.utils.enums.YesNo;

/**
 * The table name and column constants are static and shared with the static insertRecord. Each
 * instance builds its own FileLogger and gets a database handle in its constructor.
 */
public class PreferencesDao {

	/**
	 * Receives the two error lines from each getter's catch block and the info line from
	 * clearParkingSpaceData; no setter logs anything.
	 */
	private FileLogger logger;
	// 設定檔_表格名稱
	public static final String tableName = FloorAreaTable.MY_PREFERENCES.getName();

	// 設定檔_欄位名稱
	public final static String locker_open = "locker_open"; // 是否已執行地鎖視窗開啟
	public final static String parked_open = "parked_open"; // 是否已執行閘門視窗開啟
	/**
	 * VARCHAR(16) with default ''. getGarageId returns '' both when the stored id is empty and
	 * when no row can be read, so callers cannot tell these cases apart from the value alone.
	 */
	public final static String garage_id = "garage_id"; // 停車場編號
	public final static String reserve_id = "reserve_id"; // 預約單號
	public final static String garage_name = "garage_name"; // 停車場名稱
	public final static String enter_date_time = "enter_date_time"; // 入場時間
	/**
	 * This class has no single-column getter or setter for this column. insertRecord writes it,
	 * clearParkingSpaceData resets it to '', and getRecord reads it at index 6.
	 */
	public final static String enter_id = "enter_id"; // 入場編號
	public final static String reserved_device = "reserved_device"; // 預約車位ID
	/**
	 * Declared VARCHAR(15), but SQLite does not enforce declared lengths, so a longer string is
	 * stored and returned whole.
	 */
	public final static String locker_ip = "locker_ip"; // 地鎖IP
	public final static String tracking_insert = "tracking_insert"; // 是否輸入找愛車資訊
	public final static String tracking_insert_finish = "tracking_insert_finish"; // 尋車資訊是否已成功推至後台
	public final static String space_tracking = "space_tracking"; // 計算停車位String資料
	public final static String leave_space = "leave_space"; // 出車是否離開車位
	public final static String enter_reserve_data = "enter_reserve_data"; // 入場預約JSON資料
	/**
	 * Declared before enter_space_data here, but the table lists enter_space_data first.
	 * cursorToRecord follows the table order, with space at 14 and garage at 15.
	 */
	public final static String enter_garage_data = "enter_garage_data"; // 入場停車場JSON資料
	public final static String enter_garage_gate_data = "enter_garage_gate_data"; // 入場入口閘門感應器JSON資料
	public final static String enter_space_data = "enter_space_data"; // 入場車位JSON資料
	public final static String enter_floor_sensor_data = "enter_floor_sensor_data"; // 入場樓層感應器JSON資料
	/**
	 * Held as TEXT, not as a number. The getter returns the string exactly as stored, and
	 * clearParkingSpaceData puts it back to ''.
	 */
	public final static String walk_time = "walk_time"; // 計步器觸發時間
	/**
	 * Despite the name, this is a Boolean column and not a time. It is reset to false together
	 * with walk_time.
	 */
	public final static String restart_walk_time = "restart_walk_time"; // 重啟計步器觸發
	/**
	 * No single-column accessor in this class. It is written by insertRecord, cleared by
	 * clearParkingSpaceData, and read through getRecord at index 20.
	 */
	public final static String down_car_time = "down_car_time"; // 下車時間
	public final static String is_locker_down = "is_locker_down"; // 控制地鎖下降
	public final static String is_change_reserve_space = "is_change_reserve_space"; // 是否變更預約車位
	public final static String is_assigned_reserve_open = "is_assigned_reserve_open"; // 是否開啟重新分配預約車位提示視窗
	public final static String isReserveWarning = "isReserveWarning"; // 是否開啟進場預約10分內未停提示視窗
	public final static String isReserveRelease = "isReserveRelease"; // 是否開啟進場預約15分未降地鎖釋放預約車位提示視窗
	public final static String is_scan_p = "is_scan_p"; // 是否scan到車位P 訊號
	/**
	 * The only flag column that defaults to true, and the only one clearParkingSpaceData resets to
	 * true.
	 */
	public final static String is_ringing = "is_ringing"; // 是否室內響導
	/**
	 * INTEGER column. MapMode.NORMAL.getVal() is its default, its reset value in
	 * clearParkingSpaceData, and the fallback in getMapModel.
	 */
	public final static String map_model = "map_model"; // 地圖模式
	/**
	 * Defaults to DetectorType.BEACON.getVal(). It can be written with setGateControl but is read
	 * only through getRecord, at index 29.
	 */
	public final static String gate_control = "gate_control"; // 閘門管控
	/**
	 * Defaults to DoorType.IN_DOOR.getVal(), which getCarParkType also returns when no row can be
	 * read.
	 */
	public final static String carparkt_type = "carparkt_type"; // 停車場類別
	/**
	 * Stored as an INTEGER from YesNo.NO.getFormat2(), not as a Boolean, so its getter and setter
	 * use int.
	 */
	public final static String two_way_driving = "two_way_driving"; // 是否為雙向行駛
	/**
	 * INTEGER with default 0, passed through as a raw int by its getter and setter.
	 */
	public final static String isLocalOnAWS = "isLocalOnAWS"; // 是否在AWS
	public final static String isParking = "isParking"; // 是否停車
	/**
	 * Defaults to NSEnum.OutLot.getVal(). clearParkingSpaceData resets it to that value, and
	 * getCarPositionState uses it as the fallback.
	 */
	public final static String carPositionState = "carPositionState"; // 汽車位置狀況
	/**
	 * FLOAT with default -1. getDataVer returns -1 for a fresh row, an empty table and a failed
	 * read alike.
	 */
	public final static String dataVer = "dataVer"; // 資料版本
	public final static String memberID = "memberID"; // 會員編號
	public final static String recordID = "recordID"; // 紀錄編號
	public final static String language = "language"; // 語言
	public final static String pushLTM = "pushLTM"; // pushID
	public final static String is_reserve_enter = "is_reserve_enter"; // 是否預約進場

	// 建立設定檔_資料表的SQL指令
	public final static String createTableSql = "CREATE TABLE " + tableName + " ("
			+ locker_open + " Boolean DEFAULT false, "
			+ parked_open + " Boolean DEFAULT false, "
			+ garage_id + " VARCHAR(16) DEFAULT '', "
			+ reserve_id + " VARCHAR(20) DEFAULT '', "
			+ garage_name + " VARCHAR(40) DEFAULT '', "
			+ enter_date_time + " VARCHAR(20) DEFAULT '', "
			+ enter_id + " VARCHAR(20) DEFAULT '', "
			+ reserved_device + " VARCHAR(20) DEFAULT '', "
			+ locker_ip + " VARCHAR(15) DEFAULT '',  "
			+ tracking_insert + " Boolean DEFAULT false, "
			+ tracking_insert_finish + " Boolean DEFAULT false, "
			+ space_tracking + " TEXT DEFAULT '', "
			+ leave_space + " Boolean DEFAULT false, "
			+ enter_reserve_data + " TEXT DEFAULT '', "
			+ enter_space_data + " TEXT DEFAULT '', "
			+ enter_garage_data + " TEXT DEFAULT '', "
			+ enter_garage_gate_data + " TEXT DEFAULT '', "
			+ enter_floor_sensor_data + " TEXT DEFAULT '', "
			+ walk_time + " TEXT DEFAULT '',  "
			+ restart_walk_time + " Boolean DEFAULT false, "
			+ down_car_time + " VARCHAR(20) DEFAULT '',  "
			+ is_locker_down + "  Boolean DEFAULT false, "
			+ is_change_reserve_space + "  Boolean DEFAULT false, "
			+ is_assigned_reserve_open + "  Boolean DEFAULT false, "
			+ isReserveWarning + "  Boolean DEFAULT false, "
			+ isReserveRelease + "  Boolean DEFAULT false, "
			+ is_scan_p + "  Boolean DEFAULT false, "
			+ is_ringing + " Boolean DEFAULT true, "
			+ map_model + " INTEGER DEFAULT " + MapMode.NORMAL.getVal() + ", "
			+ gate_control + " INTEGER DEFAULT " + DetectorType.BEACON.getVal() + ", "
			+ carparkt_type + " INTEGER DEFAULT " + DoorType.IN_DOOR.getVal() + ", "
			+ two_way_driving + " INTEGER DEFAULT " + YesNo.NO.getFormat2() + ", "
			+ isLocalOnAWS + " INTEGER DEFAULT 0, "
			+ isParking + " Boolean DEFAULT false, "
			+ carPositionState + " INTEGER DEFAULT " + NSEnum.OutLot.getVal() + ", "
			// 資料版本
			+ dataVer + " FLOAT DEFAULT -1, "
			+ memberID + " VARCHAR(15) DEFAULT '', "
			+ recordID + " VARCHAR(15) DEFAULT '', "
			+ language + " VARCHAR(5) DEFAULT '', "
			+ pushLTM + " VARCHAR(100) DEFAULT '', "
			+ is_reserve_enter + "  Boolean DEFAULT false"
			+ " ) ";

	/**
	 * Handle set once in the constructor and used by every instance method. The static
	 * insertRecord takes its own SQLiteDatabase argument instead of using this field.
	 */
	private SQLiteDatabase db;

    /**
     * Sets up logging and the database handle but inserts no row, so every setter returns false
     * until the table holds a row.
     */
    public PreferencesDao(Context context) {
		logger = new FileLogger();
		// The debug setting is copied from AppConfig.isDebugModel() once, here. A later change to
		// that setting does not reach this instance's logger.
		logger.debugEnabled = AppConfig.isDebugModel();
		db = DBHelper.getDatabase(context);
	}

	/**
	 * Writes a row from a ParkingRecord by column name, so the order of the puts does not matter,
	 * unlike the positional reads in cursorToRecord. The record must not be null. Reads take the
	 * first row and updates change every row, so the table works as a single row; calling this
	 * when a row already exists adds a second row, and every later setter changes that row as
	 * well.
	 */
	public static void insertRecord(SQLiteDatabase database, ParkingRecord record) {
			ContentValues values = new ContentValues();
			// Boolean fields go in as Boolean values, which SQLite stores as 1 or 0.
			// cursorToRecord reads them back with getInt and ToolUtils.toBoolean.
			values.put(locker_open, record.isLocker_open());
			values.put(parked_open, record.isParked_open());
			values.put(garage_id, record.getGarage_id());
			values.put(reserve_id, record.getReserve_id());
			values.put(garage_name, record.getGarage_name());
			values.put(enter_date_time, record.getEnter_date_time());
			values.put(enter_id, record.getEnter_id());
			values.put(reserved_device, record.getReserved_device());
			values.put(locker_ip, record.getLocker_ip());
			values.put(tracking_insert, record.isTracking_insert());
			values.put(tracking_insert_finish, record.isTracking_insert_finish());
			values.put(space_tracking, record.getSpace_tracking());
			values.put(leave_space, record.isLeave_space());
			values.put(enter_reserve_data, record.getEnter_reserve_data());
			values.put(enter_space_data, record.getEnter_space_data());
			values.put(enter_garage_data, record.getEnter_garage_data());
			values.put(enter_garage_gate_data, record.getEnter_garage_gate_data());
			values.put(enter_floor_sensor_data, record.getEnter_floor_sensor_data());
			values.put(walk_time, record.getWalk_time());
			values.put(restart_walk_time, record.isRestart_walk_time());
			values.put(down_car_time, record.getDown_car_time());
			values.put(is_locker_down, record.is_locker_down());
			values.put(is_change_reserve_space, record.is_change_reserve_space());
			values.put(is_assigned_reserve_open, record.is_assigned_reserve_open());
			values.put(isReserveWarning, record.is_reserve_warning());
			values.put(isReserveRelease, record.is_reserve_release());
			values.put(is_scan_p, record.is_scan_p());
			values.put(is_ringing, record.is_ringing());
			// The enum-backed int columns take the raw int from the record, with no check that it
			// matches a known MapMode, DetectorType, DoorType or YesNo value.
			values.put(map_model, record.getMap_model());
			values.put(gate_control, record.getGate_control());
			values.put(carparkt_type, record.getCarparkt_type());
			values.put(two_way_driving, record.getTwo_way_driving());
			values.put(isLocalOnAWS, record.getIsLocalOnAWS());
			values.put(isParking, record.isParking());
			values.put(carPositionState, record.getCarPositionState());
			// The float version goes into the FLOAT column, which SQLite keeps as a REAL and
			// getFloat reads back.
			values.put(dataVer, record.getDataVer());
			values.put(memberID, record.getMemberID());
			values.put(recordID, record.getRecordID());
			values.put(language, record.getLanguage());
			values.put(pushLTM, record.getPushLTM());
			// All 41 columns get an explicit value here, so the DEFAULT clauses do not apply to
			// this insert. A null string from the record is stored as NULL instead of '', and the
			// matching String getter then returns null rather than its '' fallback.
			values.put(is_reserve_enter, record.isReserveEnter());
			// 執行新增
			database.insert(tableName, null, values);
	}

	/**
	 * Reads the whole settings row into a ParkingRecord. It returns null when the table is empty
	 * or the query throws. The exception is logged, as in the single-column getters.
	 */
	public ParkingRecord getRecord() {
		ParkingRecord record = null;
		Cursor cursor = null;
		try {
			// Passing null for the columns selects every column in table order, which is the order
			// cursorToRecord indexes by. The limit "1" keeps one row; no ORDER BY is given, so
			// which row comes first is not specified if more than one exists.
			cursor = db.query(tableName, null, null, null, null, null, null, "1");
			if(cursor.moveToFirst()) {
				record = this.cursorToRecord(cursor);
			}
		} catch (Exception e) {
			// 讀取失敗時回傳 null
			logger.error("MyPreferencesDao", "getRecord()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "getRecord()：" + e.getMessage());
		} finally {
			// Closing in finally frees the cursor whether the row was read, no row was found, or
			// cursorToRecord threw partway through.
			if(cursor != null) {
				cursor.close();
			}
		}
		return record;
	}

	/**
	 * 將資料轉為此類別的物件
	 * 
	 * @param cursor
	 *            查詢結果
	 */
	public ParkingRecord cursorToRecord(Cursor cursor) {
		// Reads by position, not by name: index i must be the i-th column of createTableSql, from
		// locker_open at 0 to is_reserve_enter at 40. A new column added anywhere but at the end,
		// or a cursor built with a narrower projection, shifts every later index and fills the
		// wrong fields. The cursor must already be on a row; this method does not move it.
		ParkingRecord record = new ParkingRecord();
		
		// Each flag column is read as an int and passed through ToolUtils.toBoolean, the same path
		// its single-column getter uses, so both routes give the same answer.
		record.setLocker_open(ToolUtils.toBoolean(cursor.getInt(0)));
		record.setParked_open(ToolUtils.toBoolean(cursor.getInt(1)));
		record.setGarage_id(cursor.getString(2));
		record.setReserve_id(cursor.getString(3));
		record.setGarage_name(cursor.getString(4));
		record.setEnter_date_time(cursor.getString(5));
		record.setEnter_id(cursor.getString(6));
		record.setReserved_device(cursor.getString(7));
		record.setLocker_ip(cursor.getString(8));
		record.setTracking_insert(ToolUtils.toBoolean(cursor.getInt(9)));
		record.setTracking_insert_finish(ToolUtils.toBoolean(cursor.getInt(10)));
		record.setSpace_tracking(cursor.getString(11));
		record.setLeave_space(ToolUtils.toBoolean(cursor.getInt(12)));
		record.setEnter_reserve_data(cursor.getString(13));
		// Index 14 is enter_space_data and 15 is enter_garage_data, in the table's order rather
		// than the order in which the constants are declared.
		record.setEnter_space_data(cursor.getString(14));
		record.setEnter_garage_data(cursor.getString(15));
		record.setEnter_garage_gate_data(cursor.getString(16));
		record.setEnter_floor_sensor_data(cursor.getString(17));
		record.setWalk_time(cursor.getString(18));
		record.setRestart_walk_time(ToolUtils.toBoolean(cursor.getInt(19)));
		record.setDown_car_time(cursor.getString(20));
		record.setIs_locker_down(ToolUtils.toBoolean(cursor.getInt(21)));
		record.setIs_change_reserve_space(ToolUtils.toBoolean(cursor.getInt(22)));
		record.setIs_assigned_reserve_open(ToolUtils.toBoolean(cursor.getInt(23)));
		record.setIs_reserve_warning(ToolUtils.toBoolean(cursor.getInt(24)));
		record.setIs_reserve_release(ToolUtils.toBoolean(cursor.getInt(25)));
		record.setIs_scan_p(ToolUtils.toBoolean(cursor.getInt(26)));
		record.setIs_ringing(ToolUtils.toBoolean(cursor.getInt(27)));
		// Indexes 28 to 32 stay raw ints. Turning them back into MapMode, DetectorType, DoorType
		// or YesNo values is left to whoever uses the record.
		record.setMap_model(cursor.getInt(28));
		record.setGate_control(cursor.getInt(29));
		record.setCarparkt_type(cursor.getInt(30));
		record.setTwo_way_driving(cursor.getInt(31));
		record.setIsLocalOnAWS(cursor.getInt(32));
		record.setParking(ToolUtils.toBoolean(cursor.getInt(33)));
		record.setCarPositionState(cursor.getInt(34));
		// Read with getFloat, so the column default of -1 comes back as -1.0f.
		record.setDataVer(cursor.getFloat(35));
		record.setMemberID(cursor.getString(36));
		record.setRecordID(cursor.getString(37));
		record.setLanguage(cursor.getString(38));
		record.setPushLTM(cursor.getString(39));
		// Index 40 is the last column. A cursor with fewer columns makes a getter throw here or
		// earlier, and getRecord catches that and returns null.
		record.setReserveEnter(ToolUtils.toBoolean(cursor.getInt(40)));

		return record;
	}

	/**
	 * 取得停車場編號
	 */
	public String getGarageId() {
		// '' is what the caller gets when no row exists or the query throws. A NULL stored by
		// insertRecord comes back as null instead.
		String garageId = "";
		Cursor cursor = null;
		try {
			// Every getter below uses this same query shape, one column with limit "1"; only the
			// column and the fallback value change.
			cursor = db.query(tableName, new String[] { garage_id }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				garageId = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得停車場編號 getGarageId()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得停車場編號 getGarageId()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return garageId;
	}

	/**
	 * 停車場資料庫名稱: the garage id (ToolUtils.getServerUrl makes the same lookup with it)
	 */
	public String getGarageDbName() {
		return getGarageId();
	}

	/**
	 * 設定停車場編號
	 * 
	 * @param data
	 * @return
	 */
	public boolean setGarageId(String data) {
		ContentValues cv = new ContentValues();
		cv.put(garage_id, data);
		// An update with a null WHERE clause writes every row. The result is true when at least
		// one row changed, so false means the table has no row yet. Exceptions from update are not
		// caught here, unlike in the getters.
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 設定預約單號
	 * 
	 * @param data
	 * @return
	 */
	public boolean setReserveId(String data) {
		ContentValues cv = new ContentValues();
		cv.put(reserve_id, data);
		// Cleared back to '' by clearParkingSpaceData, along with recordID and the enter columns.
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 是否已執行地鎖視窗開啟
	 */
	public boolean getLockerOpen() {
		// false comes back both for a stored false and when the row cannot be read.
		boolean lockerOpen = false;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { locker_open }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				lockerOpen = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得是否已執行地鎖視窗開啟 getLockerOpen()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得是否已執行地鎖視窗開啟 getLockerOpen()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return lockerOpen;
	}

	/**
	 * 設定是否已執行地鎖視窗開啟
	 * 
	 * @param lockerOpen
	 * @return
	 */
	public boolean setLockerOpen(boolean lockerOpen) {
		ContentValues cv = new ContentValues();
		// this.locker_open still names the static column constant, so it writes the same column as
		// a plain locker_open would.
		cv.put(this.locker_open, lockerOpen);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 是否已執行閘門視窗開啟
	 */
	public boolean getParkedOpen() {
		// Unlike most flags, parked_open and locker_open are not reset by clearParkingSpaceData,
		// so they keep their value after that call.
		boolean parkedOpen = false;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { parked_open }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				parkedOpen = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得是否已執行閘門視窗開啟 getParkedOpen()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得是否已執行閘門視窗開啟 getParkedOpen()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return parkedOpen;
	}

	/**
	 * 設定是否已執行閘門視窗開啟
	 * 
	 * @param parkedOpen
	 * @return
	 */
	public boolean setParkedOpen(boolean parkedOpen) {
		ContentValues cv = new ContentValues();
		cv.put(this.parked_open, parkedOpen);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得入場時間
	 */
	public String getEnterDateTime() {
		// Stored as VARCHAR(20) text with no date parsing, so the value comes back in whatever
		// format the caller stored.
		String enterDateTime = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { enter_date_time }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				enterDateTime = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得入場時間 getEnterDateTime()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得入場時間 getEnterDateTime()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return enterDateTime;
	}

	/**
	 * 設定入場時間
	 * 
	 * @param data
	 * @return
	 */
	public boolean setEnterDateTime(String data) {
		ContentValues cv = new ContentValues();
		cv.put(enter_date_time, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得預約車位ID
	 */
	public String getReservedDevice() {
		// '' when there is no row or the read fails. clearParkingSpaceData also resets this column
		// to '', so an empty result covers all three cases.
		String reservedDevice = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { reserved_device }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				reservedDevice = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得預約車位ID getReservedDevice()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得預約車位ID getReservedDevice()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return reservedDevice;
	}

	/**
	 * 設定預約車位ID
	 * 
	 * @param data
	 * @return
	 */
	public boolean setReservedDevice(String data) {
		ContentValues cv = new ContentValues();
		cv.put(reserved_device, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得地鎖IP
	 */
	public String getLockerIP() {
		// Returns the stored text as is; nothing here checks that it is a valid address.
		String lockerIP = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { locker_ip }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				lockerIP = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得地鎖IP getLockerIP()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得地鎖IP getLockerIP()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return lockerIP;
	}

	/**
	 * 設定地鎖IP
	 * 
	 * @param data
	 * @return
	 */
	public boolean setLockerIp(String data) {
		ContentValues cv = new ContentValues();
		cv.put(locker_ip, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 是否輸入找愛車資訊
	 */
	public boolean getTrackingInsert() {
		// Defaults to false. clearParkingSpaceData resets this flag and tracking_insert_finish
		// together.
		boolean trackingInsert = false;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { tracking_insert }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				trackingInsert = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得是否輸入找愛車資訊 getTrackingInsert()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得是否輸入找愛車資訊 getTrackingInsert()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return trackingInsert;
	}

	/**
	 * 設定是否輸入找愛車資訊
	 * 
	 * @param data
	 * @return
	 */
	public boolean setTrackingInsert(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(tracking_insert, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 尋車資訊是否已成功推至後台
	 */
	public boolean getTrackingInsertFinish() {
		// Defaults to false when no row can be read, the same as a stored false.
		boolean trackingInsertFinish = false;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { tracking_insert_finish }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				trackingInsertFinish = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得尋車資訊已成功推至後台 getTrackingInsertFinish()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得尋車資訊已成功推至後台 getTrackingInsertFinish()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return trackingInsertFinish;
	}

	/**
	 * 設定尋車資訊已成功推至後台
	 * 
	 * @param data
	 * @return
	 */
	public boolean setTrackingInsertFinish(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(tracking_insert_finish, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 出車是否離開車位
	 */
	public boolean getLeaveSpace() {
		// Defaults to false and is reset to false by clearParkingSpaceData.
		boolean leaveSpace = false;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { leave_space }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				leaveSpace = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得出車離開車位 getLeaveSpace()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得出車離開車位 getLeaveSpace()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return leaveSpace;
	}

	/**
	 * 設定出車是否離開車位
	 */
	public boolean setLeaveSpace(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(leave_space, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得計算停車位String資料
	 */
	public String getSpaceTracking() {
		// TEXT column read as one string; any structure inside it is left to the caller.
		String spaceTracking = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.space_tracking }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				spaceTracking = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得計算停車位String資料 getSpaceTracking()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得計算停車位String資料 getSpaceTracking()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return spaceTracking;
	}

	/**
	 * 設定計算停車位String資料
	 * 
	 * @param data
	 * @return
	 */
	public boolean setSpaceTracking(String data) {
		ContentValues cv = new ContentValues();
		cv.put(space_tracking, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 設定停車場名稱
	 * 
	 * @param data
	 * @return
	 */
	public boolean setGarageName(String data) {
		ContentValues cv = new ContentValues();
		cv.put(garage_name, data);
		// garage_name can be set here but is read only through getRecord at index 4. Like
		// garage_id, clearParkingSpaceData leaves it unchanged.
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得入場預約JSON資料
	 */
	public String getEnterReserveData() {
		// The JSON is stored and returned as plain text; this class does no parsing or validation.
		// clearParkingSpaceData resets this column to ''.
		String enterReserveData = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.enter_reserve_data }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				enterReserveData = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得入場預約JSON資料 getEnterReserveData()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得入場預約JSON資料 getEnterReserveData()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return enterReserveData;
	}

	/**
	 * 設定入場預約JSON資料
	 * 
	 * @param data
	 * @return
	 */
	public boolean setEnterReserveData(String data) {
		ContentValues cv = new ContentValues();
		cv.put(enter_reserve_data, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得入場停車場JSON資料
	 */
	public String getEnterGarageData() {
		// Unlike the reserve and space JSON, this column is not cleared by clearParkingSpaceData,
		// so it keeps the last stored text.
		String enterGarageData = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.enter_garage_data }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				enterGarageData = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得入場停車場JSON資料 getEnterGarageData()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得入場停車場JSON資料 getEnterGarageData()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return enterGarageData;
	}

	/**
	 * 設定入場停車場JSON資料
	 * 
	 * @param data
	 * @return
	 */
	public boolean setEnterGarageData(String data) {
		ContentValues cv = new ContentValues();
		cv.put(enter_garage_data, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得入場入口閘門感應器JSON資料
	 */
	public String getEnterGarageGateData() {
		// The query call spans two lines, but it is the same one-column, limit-1 read as the other
		// getters.
		String enterGarageGateData = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.enter_garage_gate_data }, null, null, null, null, null,
					"1");
			if (cursor.moveToFirst()) {
				enterGarageGateData = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得入場入口閘門感應器JSON資料 getEnterGarageGateData()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得入場入口閘門感應器JSON資料 getEnterGarageGateData()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return enterGarageGateData;
	}

	/**
	 * 設定入場入口閘門感應器JSON資料
	 * 
	 * @param data
	 * @return
	 */
	public boolean setEnterGarageGateData(String data) {
		ContentValues cv = new ContentValues();
		cv.put(enter_garage_gate_data, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 設定入場樓層感應器JSON資料
	 * 
	 * @param data
	 * @return
	 */
	public boolean setEnterFloorSensorData(String data) {
		// This column can be written here but is read only through getRecord at index 17, and
		// clearParkingSpaceData leaves it unchanged.
		ContentValues cv = new ContentValues();
		cv.put(enter_floor_sensor_data, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 重啟計步器觸發
	 */
	public boolean getRestartWalkTime() {
		// Reads the Boolean restart_walk_time column, not a timestamp; the result is false when no
		// row can be read.
		boolean restartWalkTime = false;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { restart_walk_time }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				restartWalkTime = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得重啟計步器觸發 getRestartWalkTime()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得重啟計步器觸發 getRestartWalkTime()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return restartWalkTime;
	}

	/**
	 * 設定重啟計步器觸發
	 * 
	 * @param data
	 * @return
	 */
	public boolean setRestartWalkTime(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(restart_walk_time, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得計步器觸發時間
	 */
	public String getWalkTime() {
		// '' comes back both for a cleared value and when the read fails.
		String walkTime = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.walk_time }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				walkTime = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得計步器觸發時間 getWalkTime()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得計步器觸發時間 getWalkTime()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return walkTime;
	}

	/**
	 * 設定計步器觸發時間
	 * 
	 * @param data
	 * @return
	 */
	public boolean setWalkTime(String data) {
		ContentValues cv = new ContentValues();
		cv.put(walk_time, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 設定是否變更預約車位
	 */
	public boolean setIsChangeReserveSpace(boolean data) {
		// This flag can be set here, reset by clearParkingSpaceData, and read through getRecord at
		// index 22.
		ContentValues cv = new ContentValues();
		cv.put(is_change_reserve_space, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 是否開啟重新分配預約車位提示視窗
	 */
	public boolean getIsAssignedReserveOpen() {
		// Defaults to false. The flag goes back to false in clearParkingSpaceData.
		boolean isAssignedReserveOpen = false;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { is_assigned_reserve_open }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				isAssignedReserveOpen = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "是否開啟重新分配預約車位提示視窗 getIsAssignedReserveOpen()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "是否開啟重新分配預約車位提示視窗 getIsAssignedReserveOpen()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isAssignedReserveOpen;
	}

	/**
	 * 設定是否開啟重新分配預約車位提示視窗
	 * 
	 * @param data
	 * @return
	 */
	public boolean setIsAssignedReserveOpen(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(is_assigned_reserve_open, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 是否開啟進場預約10分內未停提示視窗
	 */
	public boolean getIsReserveWarning() {
		boolean isReserveWarning = false;
		Cursor cursor = null;
		try {
			// this.isReserveWarning names the static column constant, not the local boolean of the
			// same name declared just above.
			cursor = db.query(tableName, new String[] { this.isReserveWarning }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				isReserveWarning = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "是否開啟進場預約10分內未停提示視窗 getIsReserveWarning()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "是否開啟進場預約10分內未停提示視窗 getIsReserveWarning()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isReserveWarning;
	}

	/**
	 * 設定開啟進場預約10分內未停提示視窗
	 * 
	 * @param data
	 * @return
	 */
	public boolean setIsReserveWarning(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(isReserveWarning, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 是否開啟進場預約15分未降地鎖釋放預約車位提示視窗
	 */
	public boolean getIsReserveRelease() {
		boolean isReserveRelease = false;
		Cursor cursor = null;
		try {
			// As in getIsReserveWarning, the qualified name picks the column constant over the
			// local variable.
			cursor = db.query(tableName, new String[] { this.isReserveRelease }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				isReserveRelease = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "是否開啟進場預約15分未降地鎻釋放預約車位提示視窗 getIsReserveRelease()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "是否開啟進場預約15分未降地鎻釋放預約車位提示視窗 getIsReserveRelease()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isReserveRelease;
	}

	/**
	 * 設定開啟進場預約15分未降地鎖釋放預約車位提示視窗
	 * 
	 * @param data
	 * @return
	 */
	public boolean setIsReserveRelease(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(isReserveRelease, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得控制地鎖下降
	 */
	public boolean getIsLockerDown() {
		// Defaults to false when no row can be read, the same as the column default and the value
		// clearParkingSpaceData writes.
		boolean isLockerDown = false;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.is_locker_down }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				isLockerDown = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得控制地鎖下降 getIsLockerDown()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得控制地鎖下降 getIsLockerDown()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isLockerDown;
	}

	/**
	 * 設定控制地鎖下降
	 *
	 * @param data
	 * @return
	 */
	public boolean setIsLockerDown(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(this.is_locker_down, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 是否scan到車位P 訊號
	 */
	public boolean getIsScanP() {
		// Defaults to false. clearParkingSpaceData resets the flag.
		boolean isScanP = false;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.is_scan_p }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				isScanP = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "是否scan到車位_P 訊號 getIsScanP()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "是否scan到車位_P 訊號 getIsScanP()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isScanP;
	}

	/**
	 * 設定是否scan到車位P 訊號
	 *
	 * @param data
	 * @return
	 */
	public boolean setIsScanP(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(this.is_scan_p, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 設定是否室內響導
	 * 
	 * @param data
	 * @return
	 */
	public boolean setIsRinging(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(this.is_ringing, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得是否室內響導
	 */
	public boolean getIsRinging() {
		// Unlike the other flag getters, this one starts from true, matching the column default
		// and the value clearParkingSpaceData writes. An empty table or a failed read therefore
		// reports true.
		boolean isScanP = true;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.is_ringing }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				isScanP = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得是否室內響導 getIsRinging()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得是否室內響導 getIsRinging()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isScanP;
	}

	/**
	 * 設定地圖模式
	 * 
	 * @param data
	 * @return
	 */
	public boolean setMapModel(int data) {
		ContentValues cv = new ContentValues();
		cv.put(this.map_model, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得地圖模式
	 */
	public int getMapModel() {
		// The fallback matches the column default, so a caller cannot tell an empty table from a
		// row left in normal mode.
		int mapModel = MapMode.NORMAL.getVal();
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.map_model }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				mapModel = cursor.getInt(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得地圖模式 getMapModel()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得地圖模式 getIsRinging()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mapModel;
	}

	/**
	 * 設定閘門管控
	 * 
	 * @param data
	 * @return
	 */
	public boolean setGateControl(int data) {
		// Takes a raw int with no check against DetectorType values; the column is read back only
		// through getRecord.
		ContentValues cv = new ContentValues();
		cv.put(this.gate_control, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 設定停車場類別
	 * 
	 * @param data
	 * @return
	 */
	public boolean setCarparktType(int data) {
		ContentValues cv = new ContentValues();
		cv.put(this.carparkt_type, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得停車場類別
	 */
	public int getCarParkType() {
		// DoorType.IN_DOOR.getVal() is both the fallback here and the column default.
		int carparktType = DoorType.IN_DOOR.getVal();
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.carparkt_type }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				carparktType = cursor.getInt(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得車場類別 getCarParkType()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得車場類別 getCarParkType()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return carparktType;
	}

	/**
	 * 設定是否為雙向行駛
	 * 
	 * @param data
	 * @return
	 */
	public boolean setTwoWayDriving(int data) {
		ContentValues cv = new ContentValues();
		cv.put(this.two_way_driving, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 取得是否為雙向行駛
	 */
	public int getTwoWayDriving() {
		// YesNo.NO.getFormat2() is both the fallback and the column default, so a missing row
		// reads the same as a stored NO.
		int isTwoWayDriving = YesNo.NO.getFormat2();
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.two_way_driving }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				isTwoWayDriving = cursor.getInt(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得是否為雙向行駛 getTwoWayDriving()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得是否為雙向行駛 getTwoWayDriving()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isTwoWayDriving;
	}

	/***
	 * 設定是否在AWS
	 */
	public boolean setIsLocalOnAWS(int data) {
		ContentValues cv = new ContentValues();
		cv.put(this.isLocalOnAWS, data);
		return db.update(tableName, cv, null, null) > 0;
	}
	
	/***
	 * 取得是否在AWS
	 */
	public int getIsLocalOnAWS() {
		// 0 is both the column default and the fallback when the read fails.
		int isLocalOnAWS = 0;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.isLocalOnAWS }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				isLocalOnAWS = cursor.getInt(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得是否在AWS getIsLocalOnAWS()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得是否在AWS getIsLocalOnAWS()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isLocalOnAWS;
	}

	/**
	 * 是否停車
	 */
	public boolean getIsParking() {
		// isParking is not reset by clearParkingSpaceData. Only this setter or insertRecord
		// changes it.
		boolean isParking = false;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.isParking }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				isParking = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得是否停車 getIsParking()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得是否停車 getIsParking()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isParking;
	}

	/**
	 * 設定是否停車
	 * 
	 * @param data
	 * @return
	 */
	public boolean setIsParking(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(this.isParking, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 設定汽車位置狀況
	 * 
	 * @param data
	 * @return
	 */
	public boolean setCarPositionState(int data) {
		ContentValues cv = new ContentValues();
		cv.put(this.carPositionState, data);
		return db.update(tableName, cv, null, null) > 0;
	}
	
	/**
	 * 取得汽車位置狀況
	 */
	public int getCarPositionState() {
		// NSEnum.OutLot.getVal() is the fallback, the column default, and the value
		// clearParkingSpaceData writes.
		int carPositionState = NSEnum.OutLot.getVal();
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.carPositionState }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				carPositionState = cursor.getInt(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得汽車位置狀況 geCarPositionState()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得汽車位置狀況 geCarPositionState()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return carPositionState;
	}

	/***
	 * 設定資料版本
	 */
	public boolean setDataVer(float data) {
		ContentValues cv = new ContentValues();
		cv.put(this.dataVer, data);
		return db.update(tableName, cv, null, null) > 0;
	}
	
	/***
	 * 取得資料版本
	 */
	public float getDataVer() {
		// -1 matches the column default, so a stored -1 cannot be told apart from an empty table
		// or a failed read.
		float dataV = -1;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.dataVer }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				dataV = cursor.getFloat(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得資料版本 getDataV()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得資料版本 getDataV()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dataV;
	}
	
	/**
	 * '' when no row exists or the read fails. clearParkingSpaceData does not touch this column.
	 */
	public String getMemberID() {
		String memberId = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.memberID }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				memberId = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "取得會員編號 getMemberId()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "取得會員編號 getMemberId()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return memberId;
	}

	/**
	 * 設定會員編號
	 * 
	 * @param data
	 * @return
	 */
	public boolean setMemberId(String data) {
		ContentValues cv = new ContentValues();
		cv.put(this.memberID, data);
		return db.update(tableName, cv, null, null) > 0;
	}
	
	
	/**
	 * Unlike memberID, recordID is cleared to '' by clearParkingSpaceData.
	 */
	public String getRecordID() {
		String recordId = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.recordID }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				recordId = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "getRecordID()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "getRecordID()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return recordId;
	}

	/**
	 * 設定紀錄編號
	 * 
	 * @param data
	 * @return
	 */
	public boolean setRecordId(String data) {
		ContentValues cv = new ContentValues();
		cv.put(this.recordID, data);
		return db.update(tableName, cv, null, null) > 0;
	}
	
	/**
	 * 設定語言
	 * 
	 * @param data
	 * @return
	 */
	public boolean setLanguage(String data) {
		ContentValues cv = new ContentValues();
		cv.put(language, data);
		return db.update(tableName, cv, null, null) > 0;
	}
	
	/**
	 * 取得語言
	 */
	public String getLanguage() {
		// '' when no row can be read, the same as the column default, so callers cannot tell an
		// unset language from a failed read.
		String languageStr = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.language }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				languageStr = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "getLanguage()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "getLanguage()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return languageStr;
	}
	
	/***
	 * 設定會員取得的pushID
	 */
	public boolean setPushLTM(String data) {
		ContentValues cv = new ContentValues();
		cv.put(pushLTM, data);
		return db.update(tableName, cv, null, null) > 0;
	}
	
	/***
	 * 取得會員取得的pushID
	 */
	public String getPushLTM() {
		// '' when no row can be read. clearParkingSpaceData leaves this column unchanged.
		String pushLTMStr = "";
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.pushLTM }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				pushLTMStr = cursor.getString(0);
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "getPushLTM()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "getPushLTM()：" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return pushLTMStr;
	}

	/**
	 * 是否為預約進場
	 */
	public boolean getIsReserveEnter() {
		// Defaults to false, as the column does, and is reset to false by clearParkingSpaceData.
		boolean isReserveEnter = false;
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { this.is_reserve_enter }, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				isReserveEnter = ToolUtils.toBoolean(cursor.getInt(0));
			}
		} catch (Exception e) {
			logger.error("MyPreferencesDao", "是否預約進場 getIsReserveEnter()：" + e.getMessage());
			logger.writeLogFile(LogLevel.E.getVal(), "是否預約進場 getIsReserveEnter()：" + e.getMessage());
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return isReserveEnter;
	}

	/**
	 * 設定是否為預約進場
	 * @param data
	 */
	public boolean setIsReserveEnter(boolean data) {
		ContentValues cv = new ContentValues();
		cv.put(this.is_reserve_enter, data);
		return db.update(tableName, cv, null, null) > 0;
	}

	/**
	 * 清空停車相關資料
	 * @return
	 */
	public boolean clearParkingSpaceData() {
		// Resets 25 of the 41 columns in one UPDATE over every row, each to the same value as its
		// DEFAULT. For example, is_ringing goes back to true and map_model to
		// MapMode.NORMAL.getVal(). The garage id and name, the garage, gate and floor-sensor JSON,
		// gate_control, carparkt_type, two_way_driving, isLocalOnAWS, isParking, dataVer,
		// memberID, language, pushLTM and both open flags keep their values.
		ContentValues cv = new ContentValues();
		// The log line is written before the update runs, so it appears even when no row exists
		// and the method returns false.
		logger.writeLogFile(LogLevel.I.getVal(), "clearParkingSpaceData()");
		cv.put(recordID,"");
		cv.put(reserve_id, "");
		cv.put(enter_date_time, "");
		cv.put(enter_id, "");
		cv.put(locker_ip, "");
		cv.put(reserved_device, "");
		cv.put(tracking_insert, false);
		cv.put(tracking_insert_finish, false);
		cv.put(leave_space, false);
		cv.put(isReserveWarning, false);
		cv.put(isReserveRelease, false);
		cv.put(space_tracking, "");
		cv.put(enter_reserve_data, "");
		cv.put(enter_space_data, "");
		cv.put(restart_walk_time, false);
		cv.put(walk_time, "");
		cv.put(down_car_time, "");
		cv.put(is_locker_down, false);
		cv.put(is_change_reserve_space, false);
		cv.put(is_assigned_reserve_open, false);
		cv.put(is_scan_p, false);
		// is_ringing is the one flag here set to true instead of false.
		cv.put(is_ringing, true);
		cv.put(map_model, MapMode.NORMAL.getVal());
		cv.put(carPositionState, NSEnum.OutLot.getVal());
		cv.put(is_reserve_enter, false);
		// Returns false when the table is empty. As in the setters, an exception from update
		// reaches the caller.
		return db.update(tableName, cv, null, null) > 0;
	}
}
