/*
 * Pairs an area identifier with its available count; both values can be set only through the
 * two-argument constructor, and the no-argument constructor leaves both null.
 */
package com.valbevel.utils.model;

public class AreaData {
    private String AreaId;
    private Integer areaAvailableCount;

    public AreaData() {
    }

    public AreaData(String areaId, Integer areaAvailableCount) {
        AreaId = areaId;
        this.areaAvailableCount = areaAvailableCount;
    }

    public String getAreaId() {
        return AreaId;
    }

    public Integer getAreaAvailableCount() {
        return areaAvailableCount;
    }
}
