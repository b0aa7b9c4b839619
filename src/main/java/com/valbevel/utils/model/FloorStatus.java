/*
 * Mutable per-floor summary: floor name and sequence, available count, a current-floor flag, map
 * and download URLs with a downloaded flag, area count and a list of AreaData. compareTo orders
 * instances by the sort field alone, so sorting uses neither floorSEQ nor floor.
 */
package com.valbevel.utils.model;

import com.valbevel.utils.enums.YesNo;

import java.util.List;

public class FloorStatus implements Comparable<FloorStatus>{
    private String floor;

    private Integer floorSEQ;

    /**
     * Starts at -1 rather than 0, so a floor whose count was never set can be told apart from a
     * floor with zero available.
     */
    private Integer availableCount = -1;

    /**
     * 是否為車子所在樓層，默認為否
     */
    private String currentFloor = YesNo.NO.getFormat1();

    private String mapUrl;
    private String downloadUrl;
    private boolean isDownload = false;
    private Integer AreaQty;

    private List<AreaData> area_data;

    /**
     * Defaults to 0, so floors whose sort is never set compare equal and keep their input order
     * under a stable sort such as Collections.sort.
     */
    private Integer sort = 0;

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public Integer getFloorSEQ() {
        return floorSEQ;
    }

    public void setFloorSEQ(Integer floorSEQ) {
        this.floorSEQ = floorSEQ;
    }

    public Integer getAvailableCount() {
        return availableCount;
    }

    public void setAvailableCount(Integer availableCount) {
        this.availableCount = availableCount;
    }

    public String getCurrentFloor() {
        return currentFloor;
    }

    public void setCurrentFloor(String currentFloor) {
        this.currentFloor = currentFloor;
    }

    public List<AreaData> getArea_data() {
        return area_data;
    }

    public void setArea_data(List<AreaData> area_data) {
        this.area_data = area_data;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setDownload(boolean download) {
        isDownload = download;
    }

    public Integer getAreaQty() {
        return AreaQty;
    }

    public void setAreaQty(Integer areaQty) {
        AreaQty = areaQty;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    @Override
    public int compareTo(FloorStatus floorStatus) {
        // Both sort values must be non-null; a null stored through setSort on either side makes
        // this call throw NullPointerException.
        return this.getSort().compareTo(floorStatus.getSort());
    }
}
