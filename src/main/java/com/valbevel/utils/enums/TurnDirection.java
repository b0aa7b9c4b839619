/*
 * Pairs turn directions with short codes: L, R, S and SR for turns, and + and - for stairs.
 */
package com.valbevel.utils.enums;

public enum TurnDirection {
    LEFT("L"),
    RIGHT("R"),
    STRAIGHT("S"),
    STRAIGHT_RIGHT("SR"),
    UPSTAIRS("+"),
    DOWNSTAIRS("-");

    private final String val;

    TurnDirection(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

}
