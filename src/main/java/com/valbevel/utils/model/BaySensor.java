/*
 * Mutable record for one parking bay as its sensor reports it: floor, area, sensor and locker ids,
 * sensor IP, status, block and fit flags, space name, reservation and bay type, size, four x/y
 * point pairs, a related N bay and the P bay's dimensions. Every field has a plain getter and
 * setter that does no validation. Only isBlock and isFitSize have initialisers, and both take
 * their values from the YesNo enum.
 */
package com.valbevel.utils.model;

import com.valbevel.utils.enums.YesNo;

public class BaySensor {
    private String floor;
    private String area;
    private String SensorID;
    private String lockerID;
    private String sensorIP;
    /**
     * Boxed, so getBayStatus returns null until a status is set; SensorBayStatus, by contrast,
     * keeps this status as a primitive int.
     */
    private Integer BayStatus;
    /**
     * Starts at the NO value in the YesNo enum's String format, so a new sensor reports not
     * blocked until setIsBlock is called.
     */
    private String isBlock = YesNo.NO.getFormat1();

    /**
     * Starts at YES in the enum's int format, while isBlock uses the String format of the same
     * enum; comparisons must use the matching getFormat1 or getFormat2.
     */
    private int isFitSize = YesNo.YES.getFormat2();

    private String space_name;
    private String ReservationType;
    private String BayType;
    private String BaySize;

    /**
     * The four x/y pairs are boxed Floats with no defaults, so each coordinate stays null until
     * its own setter is called.
     */
    private Float point_x1;
    private Float point_y1;
    private Float point_x2;
    private Float point_y2;
    private Float point_x3;
    private Float point_y3;
    private Float point_x4;
    private Float point_y4;

    //P儲位關聯的N車位
    private String Related_N;

    //P車位規格
    private int p_bay_length;
    /**
     * These are primitive ints, so a dimension that is never set reads 0 rather than null.
     */
    private int p_bay_width;
    private int p_bay_height;

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getSpace_name() {
        return space_name;
    }

    public void setSpace_name(String space_name) {
        this.space_name = space_name;
    }

    public Float getPoint_x1() {
        return point_x1;
    }

    public void setPoint_x1(Float point_x1) {
        this.point_x1 = point_x1;
    }

    public Float getPoint_y1() {
        return point_y1;
    }

    public void setPoint_y1(Float point_y1) {
        this.point_y1 = point_y1;
    }

    public Float getPoint_x2() {
        return point_x2;
    }

    public void setPoint_x2(Float point_x2) {
        this.point_x2 = point_x2;
    }

    public Float getPoint_y2() {
        return point_y2;
    }

    public void setPoint_y2(Float point_y2) {
        this.point_y2 = point_y2;
    }

    public Float getPoint_x3() {
        return point_x3;
    }

    public void setPoint_x3(Float point_x3) {
        this.point_x3 = point_x3;
    }

    public Float getPoint_y3() {
        return point_y3;
    }

    public void setPoint_y3(Float point_y3) {
        this.point_y3 = point_y3;
    }

    public Float getPoint_x4() {
        return point_x4;
    }

    public void setPoint_x4(Float point_x4) {
        this.point_x4 = point_x4;
    }

    public Float getPoint_y4() {
        return point_y4;
    }

    public void setPoint_y4(Float point_y4) {
        this.point_y4 = point_y4;
    }

    public String getBayType() {
        return BayType;
    }

    public void setBayType(String bayType) {
        BayType = bayType;
    }

    public String getReservationType() {
        return ReservationType;
    }

    public void setReservationType(String reservationType) {
        ReservationType = reservationType;
    }

    public Integer getBayStatus() {
        return BayStatus;
    }

    public void setBayStatus(Integer bayStatus) {
        BayStatus = bayStatus;
    }

    public String getSensorID() {
        return SensorID;
    }

    public void setSensorID(String sensorID) {
        SensorID = sensorID;
    }

    public String getLockerID() {
        return lockerID;
    }

    public void setLockerID(String lockerID) {
        this.lockerID = lockerID;
    }

    public String getSensorIP() {
        return sensorIP;
    }

    public void setSensorIP(String sensorIP) {
        this.sensorIP = sensorIP;
    }

    public String getBaySize() {
        return BaySize;
    }

    public void setBaySize(String baySize) {
        BaySize = baySize;
    }

    public String getIsBlock() {
        return isBlock;
    }

    public void setIsBlock(String isBlock) {
        this.isBlock = isBlock;
    }

    public String getRelated_N() {
        return Related_N;
    }

    public void setRelated_N(String related_N) {
        Related_N = related_N;
    }

    public int getP_bay_length() {
        return p_bay_length;
    }

    public void setP_bay_length(int p_bay_length) {
        this.p_bay_length = p_bay_length;
    }

    public int getP_bay_width() {
        return p_bay_width;
    }

    public void setP_bay_width(int p_bay_width) {
        this.p_bay_width = p_bay_width;
    }

    public int getP_bay_height() {
        return p_bay_height;
    }

    public void setP_bay_height(int p_bay_height) {
        this.p_bay_height = p_bay_height;
    }

    public int getIsFitSize() {
        return isFitSize;
    }

    public void setIsFitSize(int isFitSize) {
        this.isFitSize = isFitSize;
    }
}
