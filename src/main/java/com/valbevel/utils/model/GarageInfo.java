/*
 * Read-only snapshot of a garage's settings: id, name, total spaces, map URL, domain, several
 * int-coded options and a String app Wi-Fi flag. No code in the class assigns any field, so the
 * int fields read 0 and the String fields read null unless something writes the fields directly.
 */
package com.valbevel.utils.model;

public class GarageInfo {
    private String garage_id;
    private String garage_name;
    private int space_total;
    private String mapURL;
    private String garage_domain;
    private int flow_gatecontrol;
    private int flow_carparkt_type;
    private int isLocalOnAWS;
    private int two_way_driving;
    private String isAPPWiFiOn;

    public String getGarage_id() {
        return garage_id;
    }

    public String getGarage_name() {
        return garage_name;
    }

    public int getSpace_total() {
        return space_total;
    }

    public String getMapURL() {
        return mapURL;
    }

    public String getGarage_domain() {
        return garage_domain;
    }

    public int getFlow_gatecontrol() {
        return flow_gatecontrol;
    }

    public int getFlow_carparkt_type() {
        return flow_carparkt_type;
    }

    public int getIsLocalOnAWS() {
        return isLocalOnAWS;
    }

    public int getTwo_way_driving() {
        return two_way_driving;
    }

    public String getIsAPPWiFiOn() {
        return isAPPWiFiOn;
    }
}
