/*
 * Bundles the spot list and edge list that ShortestPathFinder copies when it is built; the lists
 * are kept as passed, with no check that edges point at listed nodes.
 */
package com.valbevel.module.fragment.parking.model;

import com.valbevel.utils.model.ParkingSpot;

import java.util.List;

public class GraphData {

    private final List<ParkingSpot> nodes;
    private final List<Edge> edges;

    public GraphData(List<ParkingSpot> nodes, List<Edge> edges){
        this.nodes = nodes;
        this.edges = edges;
    }


    public List<ParkingSpot> getNodes() {
        return nodes;
    }


    public List<Edge> getEdges() {
        return edges;
    }
}
