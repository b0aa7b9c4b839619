package com.valbevel.utils.model;

/**
 * A lane node (beacon) of the garage: an item of floor_sensor_data, stored in parking_lane.
 * next_N holds the seq_id of the nodes it links to; pre_N and T are read as text.
 */
public class ParkingSpot {
    private String floor;
    private String area;
    private String sensor_id;
    private String sensor_ip;
    private int seq_id;
    private float x;
    private float y;
    private int[] next_N;
    private String[] pre_N;
    private String[] T;

    public String getFloor() { return floor; }
    public void setFloor(String floor) { this.floor = floor; }
    public String getArea() { return area; }
    public void setArea(String area) { this.area = area; }
    public String getSensor_id() { return sensor_id; }
    public void setSensor_id(String sensor_id) { this.sensor_id = sensor_id; }
    public String getSensor_ip() { return sensor_ip; }
    public void setSensor_ip(String sensor_ip) { this.sensor_ip = sensor_ip; }
    public int getSeq_id() { return seq_id; }
    public void setSeq_id(int seq_id) { this.seq_id = seq_id; }
    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public int[] getNext_N() { return next_N; }
    public void setNext_N(int[] next_N) { this.next_N = next_N; }
    public String[] getPre_N() { return pre_N; }
    public void setPre_N(String[] pre_N) { this.pre_N = pre_N; }
    public String[] getT() { return T; }
    public void setT(String[] t) { this.T = t; }
}
