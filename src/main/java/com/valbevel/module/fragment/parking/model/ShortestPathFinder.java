/*
 * Finds shortest routes from one spot over the directed weighted graph with Dijkstra's method,
 * then rebuilds a route from a predecessor map. computeFrom must run before getPath: it resets and
 * fills the settled, frontier, distances and previous state that the helpers and getPath share.
 * Each round settles the frontier spot with the lowest known distance, found by linear scan, and
 * relaxes the edges leaving it toward unsettled spots.
 */
package com.valbevel.module.fragment.parking.model;

import com.valbevel.utils.model.ParkingSpot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ShortestPathFinder {

    private ParkingSpot source = null, target = null;
    private final List<ParkingSpot> nodes;
    private final List<Edge> edges;
    private Set<ParkingSpot> settled;
    private Set<ParkingSpot> frontier;
    private HashMap<ParkingSpot, Integer> distances;
    private HashMap<ParkingSpot, ParkingSpot> previous;

    public ShortestPathFinder(GraphData graph) {
        // create a copy of the array so that we can operate on this array
        this.nodes = new ArrayList<>(graph.getNodes());
        this.edges = new ArrayList<>(graph.getEdges());
    }

    public void computeFrom(ParkingSpot source) {
        this.source = source;
        settled = new HashSet<>();
        frontier = new HashSet<>();
        distances = new HashMap<>();
        previous = new HashMap<>();
        distances.put(source, 0);
        frontier.add(source);
        // Example with A->B 2, B->C 3, A->C 7 from A: settle A (B=2, C=7), settle B (C lowered to
        // 5, previous C=B), settle C, and the frontier is empty.
        while (frontier.size() > 0) {
            ParkingSpot node = findClosest(frontier);
            settled.add(node);
            frontier.remove(node);
            relaxNeighbors(node);
        }
    }

    private void relaxNeighbors(ParkingSpot node) {
        for (ParkingSpot target : getNeighbors(node)) {
            if (getDistance(target) > getDistance(node) + getEdgeWeight(node, target)) {
                distances.put(target, getDistance(node) + getEdgeWeight(node, target));
                previous.put(target, node);
                frontier.add(target);
            }
        }
    }

    private int getEdgeWeight(ParkingSpot node, ParkingSpot target) {
        for (Edge edge : edges) {
            if (edge.getFrom().equals(node) && edge.getTo().equals(target)) {
                return edge.getWeight();
            }
        }
        // Reached only if no edge matches; relaxNeighbors passes targets taken from an edge
        // leaving node, so a match exists. With two edges between one pair, the first in the list
        // gives the weight.
        throw new RuntimeException("Should not happen");
    }

    private List<ParkingSpot> getNeighbors(ParkingSpot node) {
        List<ParkingSpot> res = new ArrayList<>();
        for (Edge edge : edges) {
            if (edge.getFrom().equals(node) && !isSettled(edge.getTo())) {
                res.add(edge.getTo());
            }
        }
        return res;
    }

    private ParkingSpot findClosest(Set<ParkingSpot> nodes) {
        ParkingSpot closest = null;
        for (ParkingSpot node : nodes) {
            if (closest == null) {
                closest = node;
            } else {
                // Strict less-than keeps the first spot seen on ties, which follows HashSet
                // iteration order.
                if (getDistance(node) < getDistance(closest)) {
                    closest = node;
                }
            }
        }
        return closest;
    }

    private boolean isSettled(ParkingSpot node) {
        return settled.contains(node);
    }

    private int getDistance(ParkingSpot destination) {
        Integer d = distances.get(destination);
        if (d == null) {
            // Unreached spots count as infinitely far, so any real distance relaxes them.
            return Integer.MAX_VALUE;
        } else {
            return d;
        }
    }

    public LinkedList<ParkingSpot> getPath(ParkingSpot node) {
        this.target = node;
        LinkedList<ParkingSpot> path = new LinkedList<>();
        // source and target are the same spot
        if (target != null && source != null && target.getSeq_id() == source.getSeq_id()) {
            // Equal seq_id values are treated as the same spot and give an empty list rather than
            // null.
            return path;
        }
        ParkingSpot step = node;
        // check if a path exists
        if (previous.get(step) == null) {
            // Null marks a spot with no predecessor, so no route from the source was found.
            return null;
        }
        path.add(step);
        // Walks predecessors back to the source, which has no entry; tracing C in the example
        // gives C, B, A, reversed to A, B, C.
        while (previous.get(step) != null) {
            step = previous.get(step);
            path.add(step);
        }
        // Put it into the correct order
        Collections.reverse(path);
        return path;

    }
}
