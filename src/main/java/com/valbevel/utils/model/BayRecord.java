/*
 * Holds a single gate id that can be read but not assigned from outside the class.
 */
package com.valbevel.utils.model;

public class BayRecord {
    private String gate_id;

    public String getGate_id() {
        return gate_id;
    }
}
