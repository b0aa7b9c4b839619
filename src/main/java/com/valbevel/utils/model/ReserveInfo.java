/*
 * Holds one reservation's details: id, floor, device id, space name, locker IP, two sentinel
 * values and a status. Only space_name has a setter, so it is the one field this class lets
 * callers change. reserve_status starts at -1 rather than null, unlike every other field.
 */
package com.valbevel.utils.model;

public class ReserveInfo {
    private String reserve_id;
    private String floor;  //停車場樓層
    private String device_id;
    private String space_name;
    private String locker_ip;
    private String sentinel_1;
    private String sentinel_2;
    private Integer reserve_status = -1;  //這個車位的狀態

    public String getReserve_id() {
        return reserve_id;
    }

    public String getFloor() {
        return floor;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getSpace_name() {
        return space_name;
    }

    public void setSpace_name(String space_name) {
        this.space_name = space_name;
    }

    public String getLocker_ip() {
        return locker_ip;
    }

    public String getSentinel_1() {
        return sentinel_1;
    }

    public String getSentinel_2() {
        return sentinel_2;
    }

    public Integer getReserve_status() {
        return reserve_status;
    }
}
