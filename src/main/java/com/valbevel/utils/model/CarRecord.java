/*
 * Read-only view of a car's record: floor, device id, parking type, space name, one point, and the
 * area and x/y of a related N entry. Every field is a String, coordinates included, so callers
 * must parse them to numbers. No code in the class assigns any field.
 */
package com.valbevel.utils.model;

public class CarRecord {
    private String floor;
    private String device_id;
    private String parking_type;
    private String space_name;
    private String point_x1;
    private String point_y1;
    private String RelatedN_area;
    private String RelatedN_x;
    private String RelatedN_y;

    public String getFloor() {
        return floor;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getParking_type() {
        return parking_type;
    }

    public String getSpace_name() {
        return space_name;
    }

    public String getPoint_x1() {
        return point_x1;
    }

    public String getPoint_y1() {
        return point_y1;
    }

    public String getRelatedN_area() {
        return RelatedN_area;
    }

    public String getRelatedN_x() {
        return RelatedN_x;
    }

    public String getRelatedN_y() {
        return RelatedN_y;
    }
}
