/*
 * Holds all nodes and edges of a retail in package-visible lists that Graph fills while parsing.
 * Nodes and edges are immutable once made, and an edge refers to its node objects rather than to
 * ids.
 */
package com.nornera.android.location.private_;

import java.util.ArrayList;
import java.util.List;

/**
 * A retail's whole navigation graph: the walkable points of all floors and the paths between
 * them.
 */
public class GraphNetwork
{
  final List<Node> nodes = new ArrayList<>();
  final List<Edge> edges = new ArrayList<>();

  public static class Node
  {
    public final String id;
    public final int floor;
    public final double x;
    public final double y;

    Node(String id, int floor, double x, double y)
    {
      this.id = id;
      this.floor = floor;
      this.x = x;
      this.y = y;
    }
  }

  public static class Edge
  {
    public final Node from;
    public final Node to;

    Edge(Node from, Node to)
    {
      this.from = from;
      this.to = to;
    }
  }
}
