/*
 * Parses a retail's navigation graph JSON into a network of nodes and edges, then splits that
 * network into one Graph per floor. fromJson resolves each edge's ends to node objects by id.
 * listFrom groups the nodes by floor in ascending order and gives each floor only the edges whose
 * two ends lie on it.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.exception.InvalidMappingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The navigation graph of one floor. The JSON is {"nodes": [{"id", "floor", "x", "y"}],
 * "edges": [{"from", "to"}]}; edges between floors belong to no floor's graph.
 */
public class Graph
{
  private final int floor;
  private final List<GraphNetwork.Node> nodes = new ArrayList<>();
  private final List<GraphNetwork.Edge> edges = new ArrayList<>();

  Graph(int floor)
  {
    this.floor = floor;
  }

  public int getFloor()
  {
    return floor;
  }

  public List<GraphNetwork.Node> getNodes()
  {
    return nodes;
  }

  public List<GraphNetwork.Edge> getEdges()
  {
    return edges;
  }

  public static GraphNetwork fromJson(JSONObject json) throws InvalidMappingException
  {
    GraphNetwork network = new GraphNetwork();
    // Maps node ids to nodes so that edges can be resolved; with a duplicate id the later node
    // wins here, while both stay in the node list.
    Map<String, GraphNetwork.Node> byId = new HashMap<>();
    try
    {
      JSONArray nodes = json.getJSONArray("nodes");
      for (int i = 0; i < nodes.length(); i++)
      {
        JSONObject node = nodes.getJSONObject(i);
        GraphNetwork.Node n = new GraphNetwork.Node(node.getString("id"), node.getInt("floor"), node.getDouble("x"), node.getDouble("y"));
        byId.put(n.id, n);
        network.nodes.add(n);
      }
      JSONArray edges = json.getJSONArray("edges");
      for (int i = 0; i < edges.length(); i++)
      {
        JSONObject edge = edges.getJSONObject(i);
        GraphNetwork.Node from = byId.get(edge.getString("from"));
        GraphNetwork.Node to = byId.get(edge.getString("to"));
        // An edge must point at parsed nodes; an id missing from the nodes fails the whole parse.
        if (from == null || to == null)
        {
          throw new InvalidMappingException("Edge " + edge + " names an unknown node");
        }
        network.edges.add(new GraphNetwork.Edge(from, to));
      }
    }
    catch (JSONException e)
    {
      throw new InvalidMappingException("Invalid navigation graph", e);
    }
    return network;
  }

  /**
   * Splits the network into one graph per floor, ordered by floor.
   */
  public static List<Graph> listFrom(GraphNetwork network)
  {
    // A TreeMap keeps the floors sorted, so nodes on floors 2, 0 and 1 give graphs in the order 0,
    // 1, 2; with no nodes the result is empty.
    TreeMap<Integer, Graph> byFloor = new TreeMap<>();
    for (GraphNetwork.Node node : network.nodes)
    {
      Graph graph = byFloor.get(node.floor);
      if (graph == null)
      {
        graph = new Graph(node.floor);
        byFloor.put(node.floor, graph);
      }
      graph.nodes.add(node);
    }
    for (GraphNetwork.Edge edge : network.edges)
    {
      if (edge.from.floor == edge.to.floor)
      {
        // The floor's graph always exists here, since the first loop made one for every node's
        // floor.
        byFloor.get(edge.from.floor).edges.add(edge);
      }
    }
    return new ArrayList<>(byFloor.values());
  }
}
