/*
 * Mutable holder for one area of a floor map: its garage, floor and id, a picture reference, a bay
 * quantity, placement values for the picture (coordinates, macro width and height, x and y shifts)
 * and availability figures. Every field has a plain getter and setter that does no checking.
 */
package com.valbevel.utils.model;

public class AreaData2 {
    private String garage_id;
    private String floor;
    private String AreaId;
    private String AreaPic;
    private Integer ABayQty;
    /**
     * These boxed Float placement values start at 0f, so their getters return zero rather than
     * null until set; a setter can still store null.
     */
    private Float AreaPicCoordinateX = 0f;
    private Float AreaPicCoordinateY = 0f;
    private Float MacroW = 0f;
    private Float MacroH = 0f;
    /**
     * Has no initialiser, so getAvailablePercent returns null until it is set, and unboxing that
     * null to a float throws NullPointerException.
     */
    private Float availablePercent;

    private Float Y_Shift = 0f;
    private Float X_Shift = 0f;

    /**
     * Starts at 0 rather than null, unlike ABayQty, which stays null until setABayQty is called.
     */
    private Integer availableCount = 0;

    public AreaData2() {
    }

    public String getGarage_id() {
        return garage_id;
    }

    public void setGarage_id(String garage_id) {
        this.garage_id = garage_id;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getAreaId() {
        return AreaId;
    }

    public void setAreaId(String areaId) {
        AreaId = areaId;
    }

    public String getAreaPic() {
        return AreaPic;
    }

    public void setAreaPic(String areaPic) {
        AreaPic = areaPic;
    }

    public Integer getABayQty() {
        return ABayQty;
    }

    public void setABayQty(Integer ABayQty) {
        this.ABayQty = ABayQty;
    }

    public Float getAreaPicCoordinateX() {
        return AreaPicCoordinateX;
    }

    public void setAreaPicCoordinateX(Float areaPicCoordinateX) {
        AreaPicCoordinateX = areaPicCoordinateX;
    }

    public Float getAreaPicCoordinateY() {
        return AreaPicCoordinateY;
    }

    public void setAreaPicCoordinateY(Float areaPicCoordinateY) {
        AreaPicCoordinateY = areaPicCoordinateY;
    }

    public Float getMacroW() {
        return MacroW;
    }

    public void setMacroW(Float macroW) {
        MacroW = macroW;
    }

    public Float getMacroH() {
        return MacroH;
    }

    public void setMacroH(Float macroH) {
        MacroH = macroH;
    }

    public Float getAvailablePercent() {
        return availablePercent;
    }

    public void setAvailablePercent(Float availablePercent) {
        this.availablePercent = availablePercent;
    }

    public Float getY_Shift() {
        return Y_Shift;
    }

    public void setY_Shift(Float y_Shift) {
        Y_Shift = y_Shift;
    }

    public Float getX_Shift() {
        return X_Shift;
    }

    public void setX_Shift(Float x_Shift) {
        X_Shift = x_Shift;
    }

    public Integer getAvailableCount() {
        return availableCount;
    }

    public void setAvailableCount(Integer availableCount) {
        this.availableCount = availableCount;
    }
}
