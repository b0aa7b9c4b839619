/*
 * Builds small lane graphs from ParkingSpot nodes and directed Edge objects, and checks the routes
 * ShortestPathFinder returns from a chosen source. node() and lane() append to the instance's
 * lists, which each test passes to GraphData. JUnit creates a new instance per test, so the lists
 * start empty each time. One test compares a cheap lane with a costlier detour in both directions.
 * The other checks that a one-way edge is never driven against its direction.
 */
package com.valbevel.module.fragment.parking.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevel.utils.model.ParkingSpot;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The route on a lane graph: a short lane 1-2-3-4 and a detour 2-5-4 that costs more. */
public class ShortestPathFinderTest {

    private final List<ParkingSpot> nodes = new ArrayList<>();
    private final List<Edge> edges = new ArrayList<>();

    /**
     * Every node is on floor B1 and is told apart only by its seq id.
     */
    private ParkingSpot node(int seq) {
        ParkingSpot spot = new ParkingSpot();
        spot.setSeq_id(seq);
        spot.setFloor("B1");
        nodes.add(spot);
        return spot;
    }

    /**
     * A lane is two directed edges of equal weight, one each way. Each edge's name is built from
     * its from-node's seq.
     */
    private void lane(ParkingSpot a, ParkingSpot b, int weight) {
        edges.add(new Edge("Edge_" + a.getSeq_id(), a, b, weight));
        edges.add(new Edge("Edge_" + b.getSeq_id(), b, a, weight));
    }

    /**
     * Reduces a path to its seq ids so it can be compared with a plain list.
     */
    private static List<Integer> seqs(List<ParkingSpot> path) {
        List<Integer> out = new ArrayList<>();
        for (ParkingSpot spot : path) {
            out.add(spot.getSeq_id());
        }
        return out;
    }

    @Test
    public void takesTheCheapestLanesBothWays() {
        ParkingSpot n1 = node(1), n2 = node(2), n3 = node(3), n4 = node(4), n5 = node(5);
        lane(n1, n2, 1);
        lane(n2, n3, 1);
        lane(n3, n4, 1);
        lane(n2, n5, 1);
        // The detour 2-5-4 costs 1 + 5 = 6 against 2 for 2-3-4, so the route to 4 goes through 3.
        // Node 5 is still reached directly at cost 2.
        lane(n5, n4, 5);
        ShortestPathFinder finder = new ShortestPathFinder(new GraphData(nodes, edges));

        finder.computeFrom(n1);
        assertEquals(Arrays.asList(1, 2, 3, 4), seqs(finder.getPath(n4)));
        assertEquals(Arrays.asList(1, 2, 5), seqs(finder.getPath(n5)));
        // The path from the source to itself is an empty list, not null.
        assertTrue(finder.getPath(n1).isEmpty());

        // The same finder is recomputed from another source. The path back to 1 is 4, 3, 2, 1.
        finder.computeFrom(n4);
        assertEquals(Arrays.asList(4, 3, 2, 1), seqs(finder.getPath(n1)));
    }

    @Test
    public void aOneWayLaneCannotBeDrivenBack() {
        ParkingSpot n1 = node(1), n2 = node(2), n3 = node(3);
        // There is only the edge 1 to 2, with nothing from 2 back to 1.
        edges.add(new Edge("Edge_0", n1, n2, 1));
        lane(n2, n3, 1);
        ShortestPathFinder finder = new ShortestPathFinder(new GraphData(nodes, edges));

        finder.computeFrom(n3);
        assertEquals(Arrays.asList(3, 2), seqs(finder.getPath(n2)));
        // An unreachable node gives null, which differs from the empty path to the source itself.
        assertNull(finder.getPath(n1));
    }
}
