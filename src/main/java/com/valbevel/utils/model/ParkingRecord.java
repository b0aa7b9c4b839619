/*
 * Mutable state for a parking session: garage, reservation, entry, member and record identifiers;
 * the stored entry data strings; and boolean flags covering locker, tracking-insert, walk-time,
 * reservation, scan and ringing steps. Every field has a plain getter and setter with no checks,
 * and no field updates another. Any order in which these steps must happen has to be kept by
 * callers.
 */
package com.valbevel.utils.model;

import com.valbevel.utils.enums.DetectorType;
import com.valbevel.utils.enums.DoorType;
import com.valbevel.utils.enums.MapMode;
import com.valbevel.utils.enums.NSEnum;
import com.valbevel.utils.enums.YesNo;

public class ParkingRecord {

    /**
     * These flags start false, and no code in the class ties them together, so setting one never
     * changes another.
     */
    private boolean locker_open = false;
    private boolean parked_open = false;
    /**
     * String fields with an initialiser start as the empty string, so before anything is set their
     * getters return "" rather than null, and an unset check must test for emptiness.
     */
    private String garage_id = "";
    private String reserve_id = "";
    private String garage_name = "";
    private String enter_date_time = "";
    private String enter_id = "";
    private String reserved_device = "";
    private String locker_ip = "";
    /**
     * The insert flag and its finish flag are independent, and the class does not force the finish
     * flag to be set after the insert flag.
     */
    private boolean tracking_insert = false;
    private boolean tracking_insert_finish = false;
    private String space_tracking = "";
    private boolean leave_space = false;
    private String enter_reserve_data = "";
    private String enter_space_data = "";
    private String enter_garage_data = "";
    private String enter_garage_gate_data = "";
    private String enter_floor_sensor_data = "";
    /**
     * Walk and down-car times are held as Strings rather than numeric or date types, and this
     * class does no parsing of them.
     */
    private String walk_time = "";
    private boolean restart_walk_time = false;
    private String down_car_time = "";
    /**
     * These is_ flags start false, while is_ringing below starts true.
     */
    private boolean is_locker_down = false;
    private boolean is_change_reserve_space = false;
    private boolean is_assigned_reserve_open = false;
    private boolean is_reserve_warning = false;
    private boolean is_reserve_release = false;
    private boolean is_scan_p = false;

    /**
     * 是否啟用鈴聲，預設為 true
     */
    private boolean is_ringing = true;

    /**
     * Boxed Integer, unlike the int settings below, so setMap_model can store null; the field
     * starts at MapMode.NORMAL's value.
     */
    private Integer map_model = MapMode.NORMAL.getVal();
    /**
     * Starts at the BEACON detector type's int value, and setGate_control accepts any int without
     * checking it against DetectorType.
     */
    private int gate_control = DetectorType.BEACON.getVal();
    /**
     * Starts at DoorType.IN_DOOR's int value.
     */
    private int carparkt_type = DoorType.IN_DOOR.getVal();
    /**
     * Starts at YesNo.NO in its int format, the same format that BaySensor's fit flag uses.
     */
    private int two_way_driving = YesNo.NO.getFormat2();
    /**
     * Plain 0 with no enum value behind it, unlike the settings next to it.
     */
    private int isLocalOnAWS = 0;
    private boolean isParking = false;  //預設為未入場
    private int carPositionState = NSEnum.OutLot.getVal(); //預設為場外
    /**
     * Starts at -1, which compares lower than any non-negative version passed to setDataVer.
     */
    private float dataVer = -1;

    /**
     * 會員ID
     */
    private String memberID;

    /**
     * recordID and language have no initialiser, so unlike most Strings here they start null, as
     * memberID does.
     */
    private String recordID;

    private String language;

    /**
     * Starts empty, like the other initialised Strings.
     */
    private String pushLTM = "";

    private boolean isReserveEnter = false; //當前使用者是否已經使用預定

    public boolean isLocker_open() {
        return locker_open;
    }

    public void setLocker_open(boolean locker_open) {
        this.locker_open = locker_open;
    }

    public boolean isParked_open() {
        return parked_open;
    }

    public void setParked_open(boolean parked_open) {
        this.parked_open = parked_open;
    }

    public String getGarage_id() {
        return garage_id;
    }

    public void setGarage_id(String garage_id) {
        this.garage_id = garage_id;
    }

    public String getReserve_id() {
        return reserve_id;
    }

    public void setReserve_id(String reserve_id) {
        this.reserve_id = reserve_id;
    }

    public String getGarage_name() {
        return garage_name;
    }

    public void setGarage_name(String garage_name) {
        this.garage_name = garage_name;
    }

    public String getEnter_date_time() {
        return enter_date_time;
    }

    public void setEnter_date_time(String enter_date_time) {
        this.enter_date_time = enter_date_time;
    }

    public String getEnter_id() {
        return enter_id;
    }

    public void setEnter_id(String enter_id) {
        this.enter_id = enter_id;
    }

    public String getReserved_device() {
        return reserved_device;
    }

    public void setReserved_device(String reserved_device) {
        this.reserved_device = reserved_device;
    }

    public String getLocker_ip() {
        return locker_ip;
    }

    public void setLocker_ip(String locker_ip) {
        this.locker_ip = locker_ip;
    }

    public boolean isTracking_insert() {
        return tracking_insert;
    }

    public void setTracking_insert(boolean tracking_insert) {
        this.tracking_insert = tracking_insert;
    }

    public boolean isTracking_insert_finish() {
        return tracking_insert_finish;
    }

    public void setTracking_insert_finish(boolean tracking_insert_finish) {
        this.tracking_insert_finish = tracking_insert_finish;
    }

    public String getSpace_tracking() {
        return space_tracking;
    }

    public void setSpace_tracking(String space_tracking) {
        this.space_tracking = space_tracking;
    }

    public boolean isLeave_space() {
        return leave_space;
    }

    public void setLeave_space(boolean leave_space) {
        this.leave_space = leave_space;
    }

    public String getEnter_reserve_data() {
        return enter_reserve_data;
    }

    public void setEnter_reserve_data(String enter_reserve_data) {
        this.enter_reserve_data = enter_reserve_data;
    }

    public String getEnter_space_data() {
        return enter_space_data;
    }

    public void setEnter_space_data(String enter_space_data) {
        this.enter_space_data = enter_space_data;
    }

    public String getEnter_garage_data() {
        return enter_garage_data;
    }

    public void setEnter_garage_data(String enter_garage_data) {
        this.enter_garage_data = enter_garage_data;
    }

    public String getEnter_garage_gate_data() {
        return enter_garage_gate_data;
    }

    public void setEnter_garage_gate_data(String enter_garage_gate_data) {
        this.enter_garage_gate_data = enter_garage_gate_data;
    }

    public String getEnter_floor_sensor_data() {
        return enter_floor_sensor_data;
    }

    public void setEnter_floor_sensor_data(String enter_floor_sensor_data) {
        this.enter_floor_sensor_data = enter_floor_sensor_data;
    }

    public String getWalk_time() {
        return walk_time;
    }

    public void setWalk_time(String walk_time) {
        this.walk_time = walk_time;
    }

    public boolean isRestart_walk_time() {
        return restart_walk_time;
    }

    public void setRestart_walk_time(boolean restart_walk_time) {
        this.restart_walk_time = restart_walk_time;
    }

    public String getDown_car_time() {
        return down_car_time;
    }

    public void setDown_car_time(String down_car_time) {
        this.down_car_time = down_car_time;
    }

    /**
     * Getters for the is_-prefixed flags share the field's name, such as is_locker_down(), rather
     * than the usual isX form, while the setters are named setIs_...; callers must use these exact
     * names.
     */
    public boolean is_locker_down() {
        return is_locker_down;
    }

    public void setIs_locker_down(boolean is_locker_down) {
        this.is_locker_down = is_locker_down;
    }

    public boolean is_change_reserve_space() {
        return is_change_reserve_space;
    }

    public void setIs_change_reserve_space(boolean is_change_reserve_space) {
        this.is_change_reserve_space = is_change_reserve_space;
    }

    public boolean is_assigned_reserve_open() {
        return is_assigned_reserve_open;
    }

    public void setIs_assigned_reserve_open(boolean is_assigned_reserve_open) {
        this.is_assigned_reserve_open = is_assigned_reserve_open;
    }

    public boolean is_reserve_warning() {
        return is_reserve_warning;
    }

    public void setIs_reserve_warning(boolean is_reserve_warning) {
        this.is_reserve_warning = is_reserve_warning;
    }

    public boolean is_reserve_release() {
        return is_reserve_release;
    }

    public void setIs_reserve_release(boolean is_reserve_release) {
        this.is_reserve_release = is_reserve_release;
    }

    public boolean is_scan_p() {
        return is_scan_p;
    }

    public void setIs_scan_p(boolean is_scan_p) {
        this.is_scan_p = is_scan_p;
    }

    public boolean is_ringing() {
        return is_ringing;
    }

    public void setIs_ringing(boolean is_ringing) {
        this.is_ringing = is_ringing;
    }

    public Integer getMap_model() {
        return map_model;
    }

    public void setMap_model(Integer map_model) {
        this.map_model = map_model;
    }

    public int getGate_control() {
        return gate_control;
    }

    public void setGate_control(int gate_control) {
        this.gate_control = gate_control;
    }

    public int getCarparkt_type() {
        return carparkt_type;
    }

    public void setCarparkt_type(int carparkt_type) {
        this.carparkt_type = carparkt_type;
    }

    public int getTwo_way_driving() {
        return two_way_driving;
    }

    public void setTwo_way_driving(int two_way_driving) {
        this.two_way_driving = two_way_driving;
    }

    public int getIsLocalOnAWS() {
        return isLocalOnAWS;
    }

    public void setIsLocalOnAWS(int isLocalOnAWS) {
        this.isLocalOnAWS = isLocalOnAWS;
    }

    public boolean isParking() {
        return isParking;
    }

    /**
     * Under JavaBeans naming, the isParking/setParking pair exposes a property called parking, not
     * isParking.
     */
    public void setParking(boolean parking) {
        isParking = parking;
    }

    public int getCarPositionState() {
        return carPositionState;
    }

    /**
     * Takes any int; nothing here checks that the value matches an NSEnum constant.
     */
    public void setCarPositionState(int carPositionState) {
        this.carPositionState = carPositionState;
    }

    public float getDataVer() {
        return dataVer;
    }

    public void setDataVer(float dataVer) {
        this.dataVer = dataVer;
    }

    public String getMemberID() {
        return memberID;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    public String getRecordID() {
        return recordID;
    }

    public void setRecordID(String recordID) {
        this.recordID = recordID;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPushLTM() {
        return pushLTM;
    }

    public void setPushLTM(String pushLTM) {
        this.pushLTM = pushLTM;
    }

    public boolean isReserveEnter() {
        return isReserveEnter;
    }

    /**
     * As with isParking, this accessor pair exposes a bean property named reserveEnter.
     */
    public void setReserveEnter(boolean reserveEnter) {
        isReserveEnter = reserveEnter;
    }
}
