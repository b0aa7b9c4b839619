package com.valbevel.module.fragment.parking.model;

/**
 * A directed pair of lane nodes (seq_id from, seq_id to), used as a map key.
 */
public class NodePair {
    private final int from;
    private final int to;

    public NodePair(int from, int to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodePair && ((NodePair) o).from == from && ((NodePair) o).to == to;
    }

    @Override
    public int hashCode() {
        return 31 * from + to;
    }
}
