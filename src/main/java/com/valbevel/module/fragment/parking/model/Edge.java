/*
 * Immutable directed, weighted link between two parking spots; ShortestPathFinder follows an edge
 * only from getFrom to getTo and adds its weight to the running distance.
 */
package com.valbevel.module.fragment.parking.model;

import com.valbevel.utils.model.ParkingSpot;

public class Edge {
    private final String id;
    private final ParkingSpot source;
    private final ParkingSpot destination;
    /**
     * Cost of crossing this edge, summed along a route.
     */
    private final int weight;

    public Edge(String id, ParkingSpot source, ParkingSpot destination, int weight) {
        this.id = id;
        this.source = source;
        this.destination = destination;
        this.weight = weight;
    }

    public String getId() {
        return id;
    }

    public ParkingSpot getTo() {
        return destination;
    }

    public ParkingSpot getFrom() {
        return source;
    }

    public int getWeight() {
        return weight;
    }
}
