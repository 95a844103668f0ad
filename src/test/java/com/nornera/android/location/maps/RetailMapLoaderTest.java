/*
 * Checks RetailMapLoader against a local server: loading a retail's floors, stores and route graph
 * into an IndoorMapView, moving between floors, and reporting errors through MapViewLoadListener.
 * Every callback is added to events in arrival order, and the tests wait on its size, so each
 * step's index in that list is fixed.
 */
package com.nornera.android.location.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornera.android.NorneraTestUtil;
import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.exception.InvalidFloorException;
import com.nornera.android.location.exception.RetailMapImageInvalidException;
import com.nornera.android.location.exception.RetailNotFoundException;
import com.nornera.android.location.maps.views.IndoorMapView;
import com.nornera.android.location.models.Retail;
import com.nornera.android.location.models.RetailMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.NorneraServer;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RetailMapLoaderTest {

  /**
   * An image with a declared size of 200 × 100, used by both valid floors.
   */
  private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\"><rect/></svg>";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * A copy-on-write list lets callbacks append while the test thread reads it.
   */
  private final List<Object> events = new CopyOnWriteArrayList<>();
  private NorneraServer nornera;
  private StubServer server;

  private final MapViewLoadListener listener = new MapViewLoadListener() {
    @Override
    public void onRetailLoadFinished(Retail retail, List<RetailMap> retailMaps) {
      events.add(retailMaps);
    }

    @Override
    public void onRetailMapLoadFinished(RetailMap retailMap) {
      events.add(retailMap);
    }

    @Override
    public void onLoadError(NorneRaAPIException error) {
      events.add(error);
    }
  };

  @Before
  public void setUp() throws Exception {
    InLocoOptions.getInstance(context).setMapsCredentials("maps-key", "maps-secret");
    // The floors are added out of order: upper at 1, ground at 0, and broken at 2 with an image
    // that has no size. The graph has nodes a and b on floor 0 and c on floor 1, with one edge
    // inside floor 0 and one edge between floors.
    nornera = new NorneraServer().addMapsClient("maps-key", "maps-secret")
        .addRetailMap("r1", "upper", 1, SVG)
        .addRetailMap("r1", "ground", 0, SVG)
        .addRetailMap("r1", "broken", 2, "<svg></svg>")
        .addStore("r1", "s1", "Bakery", 0)
        .setGraph("r1", new JSONObject("{\"nodes\": [{\"id\": \"a\", \"floor\": 0, \"x\": 1, \"y\": 1},"
            + " {\"id\": \"b\", \"floor\": 0, \"x\": 5, \"y\": 1}, {\"id\": \"c\", \"floor\": 1, \"x\": 5, \"y\": 1}],"
            + " \"edges\": [{\"from\": \"a\", \"to\": \"b\"}, {\"from\": \"b\", \"to\": \"c\"}]}"));
    server = NorneraTestUtil.startServer(nornera);
    com.nornera.android.location.private_.SdkCredentials.initLocationModel(context, "maps-key", "maps-secret");
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void loadsRetailFloorsStoresAndRouteFromTheServer() throws Exception {
    IndoorMapView view = new IndoorMapView(context);
    RetailMapLoader loader = new RetailMapLoader(view);
    loader.loadRetail(new Retail("r1"), listener);
    NorneraTestUtil.await("the retail", () -> !events.isEmpty());
    List<?> maps = (List<?>) events.get(0);
    // The maps come back sorted by floor, so ground comes first even though upper was added first.
    assertEquals("ground", ((RetailMap) maps.get(0)).getId());
    assertEquals("upper", loader.getMapByFloor(1).getId());
    // Stores and the route graph arrive after the retail callback, so they need their own wait.
    NorneraTestUtil.await("stores and route", () -> view.getStores().size() == 1 && view.getGraph() != null);
    assertEquals("Bakery", view.getStores().get(0).getName());
    // One graph per floor; the edge between floors belongs to neither.
    assertEquals(2, view.getGraph().size());
    assertEquals(1, view.getGraph().iterator().next().getEdges().size());

    // Right after loading no floor is shown yet, so the first nextFloor shows floor 0.
    loader.nextFloor();
    NorneraTestUtil.await("the ground floor", () -> events.size() == 2);
    assertEquals("ground", ((RetailMap) events.get(1)).getId());
    // The image width is the 200 px declared in the SVG.
    assertEquals(200f, view.getMapImage().getWidth(), 0);
    // Floors 1 and 2 still lie above.
    assertTrue(loader.hasNextFloor());
    // There is no floor below 0, so moving down reports InvalidFloorException.
    loader.previousFloor();
    NorneraTestUtil.await("the floor error", () -> events.size() == 3);
    assertTrue(events.get(2) instanceof InvalidFloorException);

    // The third floor's image has no size: the view refuses it.
    loader.setRetailMap(loader.getMapById("broken"));
    NorneraTestUtil.await("the broken floor", () -> events.size() == 4);
    assertTrue(events.get(3) instanceof RetailMapImageInvalidException);
    // The view keeps the last valid floor after the refusal.
    assertEquals("ground", view.getRetailMap().getId());

    // Loading a retail again shows no floor until its maps come.
    loader.loadRetail(new Retail("r1"), listener);
    assertFalse(loader.hasNextFloor());
    assertFalse(loader.hasPreviousFloor());
    loader.destroy();
  }

  @Test
  public void reportsUseBeforeLoadAndUnknownRetail() throws Exception {
    // The listener set here receives the error from the early previousFloor call.
    RetailMapLoader loader = new RetailMapLoader(new IndoorMapView(context));
    loader.setListener(listener);
    loader.previousFloor();
    loader.loadRetail(new Retail("nowhere"), listener);
    // The events list goes into the timeout message to show what did arrive.
    NorneraTestUtil.await("the errors " + events, () -> events.size() == 2);
    // Moving floors before any retail is loaded reports a NorneRaAPIException first; the unknown
    // retail then reports RetailNotFoundException.
    assertTrue(events.get(0).toString(), events.get(0) instanceof NorneRaAPIException);
    assertTrue(events.get(1).toString(), events.get(1) instanceof RetailNotFoundException);
    // Since the retail load failed, a location that names r1 is not inside the loader's retail.
    assertTrue(!loader.isInRetail(new com.nornera.android.location.models.Location(0, 0, "r1")));
  }
}
