/*
 * Loads a retail's maps and controls which floor an IndoorMapView shows. Calls made on the main
 * thread queue tasks onto a single worker thread: RetailLoadTask fetches and sorts the retail's
 * maps, and MapLoadTask then fetches one map's content and hands it to the view on the main
 * thread. Each task prefers bundled assets from AssetRetailLoader and otherwise issues a network
 * request, blocking the worker until that request terminates, so tasks finish one at a time in
 * order. A successful retail load also starts an ExtrasThread for stores and the route graph.
 * loadRetail must finish before floor navigation works, and errors reach the listener on the main
 * thread.
 */
package com.nornera.android.location.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.nornera.android.core.communication.Request;
import com.nornera.android.core.communication.exception.NetworkException;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.DevLogger;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.InLoco;
import com.nornera.android.location.core.communication.listeners.StoresRequestListener;
import com.nornera.android.location.exception.InvalidFloorException;
import com.nornera.android.location.exception.LocationExceptionMapping;
import com.nornera.android.location.exception.RetailMapImageInvalidException;
import com.nornera.android.location.exception.RouteUnavailableException;
import com.nornera.android.location.exception.StoresUnavailableException;
import com.nornera.android.location.maps.views.IndoorMapView;
import com.nornera.android.location.models.Location;
import com.nornera.android.location.models.Retail;
import com.nornera.android.location.models.RetailMap;
import com.nornera.android.location.models.Store;
import com.nornera.android.location.models.RetailMapResponse;
import com.nornera.android.location.private_.RetailRequests;
import com.nornera.android.location.private_.WrappedIterable;
import com.nornera.android.location.private_.Graph;
import com.nornera.android.location.private_.SdkModules;
import com.nornera.android.location.private_.SdkInitializer;
import com.nornera.android.location.private_.AssetRetailLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class RetailMapLoader {

    private final IndoorMapView mapView;
    /**
     * Backing queue of the executor, kept so clearRequests can drop tasks that have not started
     * yet; a task that is already running still finishes.
     */
    private final LinkedBlockingQueue<Runnable> requestQueue;
    /**
     * One core thread and one maximum thread, so retail loads and map loads run strictly in
     * submission order.
     */
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler;
    /**
     * Set only on the main thread once a map's content has loaded, and null until then, which
     * makes hasNextFloor and hasPreviousFloor return false.
     */
    private RetailMap currentMap;
    /**
     * A position in the floor-sorted retailMaps list, not a RetailMap floor value; null means no
     * floor has been chosen yet.
     */
    private Integer currentFloor;
    /**
     * Sorted by floor in RetailLoadTask; null until a retail load succeeds, which checkOperation
     * reports as an error.
     */
    private List<RetailMap> retailMaps;
    /**
     * Keyed by each map's floor value; built only when the loaded list is non-empty.
     */
    private SparseArray<RetailMap> mapsByFloor;
    private HashMap<String, RetailMap> mapsById;
    private MapViewLoadListener listener;
    private boolean destroyed;
    private Retail retail;
    /**
     * Volatile because the worker thread assigns it while the main thread and the ExtrasThread
     * read it; an ExtrasThread compares itself with this field to tell whether its results are
     * still wanted.
     */
    private volatile Thread extrasThread;
    /**
     * Replaced on each loadRetail and consulted before any network request.
     */
    private AssetRetailLoader assetLoader;

    public RetailMapLoader(IndoorMapView mapView) {
        this.mapView = mapView;
        this.requestQueue = new LinkedBlockingQueue<>();
        this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, this.requestQueue);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Finds the map's position in retailMaps by id. A map that is not in the list gives a null
     * position, which checkFloor rejects as an invalid floor.
     */
    public final void setRetailMap(RetailMap map) {
        Validator.mainThread("IndoorMapView data change error");
        if (checkOperation("SetRetailMap")) {
            Integer floor = indexOfMap(retailMaps, map);

            if (checkFloor(floor, " a map with floor " + map.getFloor())) {
                // After this, unstarted loads are dropped, so only this floor's task waits behind
                // whatever task is already running.
                this.currentFloor = floor;

                // clearing requests
                clearRequests();

                if (currentFloor != null) {
                    this.executor.submit(new MapLoadTask(currentFloor, this.listener, this.retail));
                }
            }
        }
    }

    /**
     * With no floor chosen yet, currentFloor becomes -1 so the next floor is position 0. Example
     * with three maps: from position 2, checkFloor(3) fails because 3 is not below size 3, so the
     * listener gets an InvalidFloorException and currentFloor stays 2.
     */
    public final void nextFloor() {
        Validator.mainThread("IndoorMapView data change error");
        if (checkOperation("NextFloor")) {

            if (this.currentFloor == null) {
                this.currentFloor = -1;
            }

            if (checkFloor(this.currentFloor + 1, "a next floor")) {

                this.currentFloor++;

                // clearing requests
                clearRequests();

                this.executor.submit(new MapLoadTask(currentFloor, this.listener, this.retail));
            }
        }
    }

    /**
     * Mirror of nextFloor: a null floor becomes 1, so the previous floor is position 0; from
     * position 0, checkFloor(-1) fails.
     */
    public final void previousFloor() {
        Validator.mainThread("IndoorMapView data change error");
        if (checkOperation("PreviousFloor")) {

            if (this.currentFloor == null) {
                this.currentFloor = 1;
            }

            if (checkFloor(this.currentFloor - 1, "a previous floor")) {

                this.currentFloor--;

                // clearing requests
                clearRequests();

                this.executor.submit(new MapLoadTask(currentFloor, this.listener, this.retail));
            }
        }
    }

    /**
     * Looks up by the map's floor value, not by list position; mapsByFloor stays null until a
     * non-empty retail load finishes.
     */
    public final RetailMap getMapByFloor(int floor) {
        return this.mapsByFloor.get(floor);
    }

    public final RetailMap getMapById(String id) {
        return this.mapsById.get(id);
    }

    /**
     * Requires a map to be shown already, and checks list positions: with three maps and
     * currentFloor 1, both neighbours exist.
     */
    public final boolean hasNextFloor() {
        return this.currentMap != null && isValidFloor(this.currentFloor + 1);
    }

    public final boolean hasPreviousFloor() {
        return this.currentMap != null && isValidFloor(this.currentFloor - 1);
    }

    public final boolean isRetailLoaded() {
        return this.retail != null;
    }

    /**
     * Reports an error and returns false in two cases: no retail has been given, or a retail was
     * given but its map list has not arrived yet. Callers stop when it returns false.
     */
    private boolean checkOperation(String operation) {
        boolean shouldContinue = true;
        if (this.retail == null) {
            shouldContinue = false;
            NorneRaAPIException ex = new NorneRaAPIException("You need to load a retail before using this operation (" + operation
                    + ")");
            notifyError(listener, ex);
        } else if (this.retailMaps == null) {
            shouldContinue = false;
            NorneRaAPIException ex = new NorneRaAPIException("Retail not loaded. Wait the setRetail to finish " +
                    "before using this operation (" + operation + ")");
            notifyError(this.listener, ex);
        }
        return shouldContinue;
    }

    /**
     * The message completes the sentence "The retail does not have ...".
     */
    private boolean checkFloor(Integer myCurrentFloor, String message) {
        if (!isValidFloor(myCurrentFloor)) {
            InvalidFloorException ex = new InvalidFloorException("The retail does not have " + message);
            notifyError(this.listener, ex);
            return false;
        }
        return true;
    }

    /**
     * Validates the retail, then resets state for it before queuing the RetailLoadTask. Pending
     * tasks are dropped, any running ExtrasThread is interrupted and unregistered so its late
     * results are ignored, and the floor and the current map are cleared. retailMaps is replaced
     * only when that task succeeds.
     */
    public final void loadRetail(Retail retail, MapViewLoadListener listener) {
        Validator.notNull(retail, "Retail");
        Validator.notNullNorEmpty(retail.getId(), "Retail id");

        this.listener = listener;
        this.retail = retail;

        // clearing requests
        clearRequests();

        if (this.extrasThread != null) {
            this.extrasThread.interrupt();
            this.extrasThread = null;
        }

        // Created before the task is queued, because RetailLoadTask and MapLoadTask read
        // assetLoader when they run.
        this.assetLoader = new AssetRetailLoader(this.mapView.getContext(), retail.getId());

        this.currentFloor = null;
        this.currentMap = null;

        this.executor.submit(new RetailLoadTask(retail, this.listener));
    }

    public final void setListener(MapViewLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Scans the sorted list linearly by floor value and returns the first match, or null; it
     * expects retailMaps to be set.
     */
    public final RetailMap findMapByFloor(int floor) {
        RetailMap map;
        for (RetailMap retailMap : retailMaps) {
            if (retailMap.getFloor() == floor) {
                map = retailMap;
                return map;
            }
        }
        return null;
    }

    /**
     * Always logs the error. The listener is called only if it is present and the loader is still
     * active, and the call is always posted to the main thread.
     */
    private void notifyError(
            final MapViewLoadListener viewListener,
            final NorneRaAPIException error) {

        DevLogger.w("IndoorMapView error: " + error.getFormattedMessage());
        if (viewListener != null && isActive()) {
            this.mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    viewListener.onLoadError(error);
                }
            });
        }
    }

    /**
     * Returns the position of the first map whose id equals the given map's id, or null when none
     * matches; for example, ids [a, b, c] and map b give 1.
     */
    private Integer indexOfMap(List<RetailMap> retailMaps, RetailMap map) {
        int index = 0;
        for (RetailMap retailMap : retailMaps) {
            if (retailMap.getId().equals(map.getId())) {
                return index;
            } else {
                index++;
            }
        }
        return null;
    }

    /**
     * Valid positions run from 0 to size minus 1; this reads retailMaps, so it expects a loaded
     * list.
     */
    private boolean isValidFloor(Integer floor) {
        return floor != null && floor >= 0 && floor < retailMaps.size();
    }

    /**
     * A null location counts as inside whenever a retail is set; otherwise the location's retail
     * id must equal this retail's id.
     */
    public final boolean isInRetail(Location location) {
        return retail != null && (location == null || retail.getId().equals(location.getRetailId()));
    }

    private void clearRequests() {
        this.requestQueue.clear();
    }

    /**
     * shutdownNow stops the worker from taking new tasks and interrupts the running one. After
     * this, isActive is false, so pending callbacks skip the view and the listener.
     */
    public final void destroy() {
        this.destroyed = true;
        this.executor.shutdownNow();
        if (this.extrasThread != null) {
            this.extrasThread.interrupt();
            this.extrasThread = null;
        }
        clearRequests();
        this.retail = null;
        this.currentMap = null;
        this.retailMaps = null;
        this.listener = null;
        this.currentFloor = null;
    }

    public final boolean isActive() {
        return !this.destroyed && this.mapView != null;
    }

    /**
     * Runs on the worker thread and fetches the map list of one retail.
     */
    class RetailLoadTask implements Runnable {

        private final Retail retail;
        private final MapViewLoadListener listener;

        RetailLoadTask(Retail retail, MapViewLoadListener listener) {
            this.retail = retail;
            this.listener = listener;
        }

        @Override
        public void run() {

            SdkInitializer.init(mapView.getContext(), SdkModules.ModuleRegistry.indoorMap);

            DevLogger.i("IndoorMapView is loading the retail with id " + retail.getId());
            RequestListener<List<RetailMap>> retailListener = new RequestListener<List<RetailMap>>() {

                public void onRequestFinished(final List<RetailMap> retailMaps) {

                    // Sorting first makes list positions follow floor order, and currentFloor and
                    // the next and previous operations index that order.
                    Collections.sort(retailMaps, RetailMap.getComparatorByFloor());

                    RetailMapLoader.this.retailMaps = retailMaps;

                    RetailMapLoader.this.retail = retail;

                    // An empty list is still stored, but it builds no lookup maps, notifies no one
                    // and starts no extras; every floor position is then invalid.
                    if (RetailMapLoader.this.retailMaps.size() > 0) {

                        // populating the maps by floor map
                        RetailMapLoader.this.mapsByFloor = new SparseArray<>(retailMaps.size
                                ());
                        RetailMapLoader.this.mapsById = new HashMap<>(retailMaps.size
                                ());
                        for (RetailMap map : retailMaps) {
                            RetailMapLoader.this.mapsByFloor.append(map.getFloor(), map);
                            RetailMapLoader.this.mapsById.put(map.getId(), map);
                        }

                        // The listener is notified and the extras are started only while the
                        // loader is active and only if a listener was given.
                        if (RetailMapLoader.this.isActive()) {
                            if (RetailLoadTask.this.listener != null) {
                                RetailMapLoader.this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        RetailLoadTask.this.listener.onRetailLoadFinished(RetailLoadTask.this.retail, retailMaps);
                                    }
                                });

                                // Registered before start, so the new thread's isCurrentExtras
                                // sees itself as current.
                                Thread extras = new ExtrasThread(RetailLoadTask.this.retail, RetailLoadTask.this.listener);
                                RetailMapLoader.this.extrasThread = extras;
                                extras.start();
                            }
                        }
                    }

                    // Wakes the worker thread blocked at the end of run, so the single worker can
                    // move on to the next queued task.
                    synchronized (RetailLoadTask.this) {
                        RetailLoadTask.this.notifyAll();
                    }
                }

                @Override
                public void onRequestFailed(NorneRaException error) {
                    notifyError(listener, LocationExceptionMapping.parseException(error));

                    synchronized (RetailLoadTask.this) {
                        RetailLoadTask.this.notifyAll();
                    }
                }

            };

            // Bundled assets take priority; when they exist, the listener runs synchronously on
            // this thread and no wait is needed.
            List<RetailMap> assetRetailMaps = RetailMapLoader.this.assetLoader.loadRetailMaps();
            if (assetRetailMaps == null) {
                Request requestRetail = RetailRequests.getRetailMaps(
                        mapView.getContext(), this.retail.getId(), retailListener);

                // The isTerminated check and the wait happen under this task's monitor, and both
                // callbacks notify under the same monitor, so a completion between the check and
                // the wait is not missed. Interrupts are caught and the loop keeps waiting until
                // the request terminates.
                synchronized (this) {
					/* If the request was already terminated, just proceed. */
                    while (!requestRetail.isTerminated()) {
                        try {
                            this.wait();
                        } catch (InterruptedException ign) {
                        }
                    }
                }
            } else {
                retailListener.onRequestFinished(assetRetailMaps);
            }
        }
    }

    /**
     * Loads the content of the map at one list position and shows it; the position was checked
     * against the list when the task was queued.
     */
    class MapLoadTask implements Runnable {

        private final MapViewLoadListener listener;
        private final int floorIndex;
        private final Retail retail;

        MapLoadTask(int floorIndex, MapViewLoadListener listener, Retail retail) {
            this.listener = listener;
            this.floorIndex = floorIndex;
            this.retail = retail;
        }

        @Override
        public void run() {
            DevLogger.i("IndoorMapView is loading the retail map at position " + this.floorIndex);
            // Local copy of the shared list, taken when the task starts.
            final List<RetailMap> retailMaps = RetailMapLoader.this.retailMaps;
            if (checkOperation("Load map at index " + this.floorIndex)) {
                final RetailMap map = retailMaps.get(this.floorIndex);
                if (isActive()) {
                    if (checkOperation("Switch to map " + map)) {

                        RequestListener<RetailMapResponse> mapLoadListener = new RequestListener<RetailMapResponse>() {

                            @Override
                            public void onRequestFinished(final RetailMapResponse response) {
                                if (isActive()) {
                                    ThreadPool.executeInMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                RetailMapLoader.this.currentMap = map;
                                                RetailMapLoader.this.mapView.loadRetailMap(
                                                        map,
                                                        response
                                                );
                                                if (MapLoadTask.this.listener != null) {
                                                    MapLoadTask.this.listener.onRetailMapLoadFinished(map);
                                                }
                                            } catch (RetailMapImageInvalidException e) {
                                                notifyError(MapLoadTask.this.listener, e);
                                            }
                                        }
                                    });
                                }

                                synchronized (MapLoadTask.this) {
                                    MapLoadTask.this.notifyAll();
                                }
                            }

                            @Override
                            public void onRequestFailed(NorneRaException error) {
                                synchronized (MapLoadTask.this) {
                                    MapLoadTask.this.notifyAll();
                                }
                                notifyError(MapLoadTask.this.listener, LocationExceptionMapping.parseException(error));
                            }
                        };

                        // As with the retail list, bundled map assets skip both the network
                        // request and the wait.
                        RetailMapResponse mapAssets = RetailMapLoader.this.assetLoader.loadRetailMap(map.getId());

                        if (mapAssets != null) {
                            mapLoadListener.onRequestFinished(mapAssets);
                        } else {

                            // Same wait pattern as RetailLoadTask, except that the request is
                            // started inside the monitor.
                            synchronized (this) {
                                Request request = RetailRequests.getRetailMap(
                                        RetailMapLoader.this.mapView.getContext(),
                                        this.retail.getId(), map.getId(), true, mapLoadListener);

					/* If the request was already terminated, just proceed. */
                                while (!request.isTerminated()) {
                                    try {
                                        this.wait();
                                    } catch (InterruptedException ign) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the stores and, when routes are enabled, the route graph on its own thread, apart from
     * the worker.
     */
    class ExtrasThread extends Thread {

        private final Retail retail;
        private final MapViewLoadListener listener;
        /**
         * Captured at construction, so a later loadRetail that swaps the loader does not change
         * where this thread reads assets.
         */
        private final AssetRetailLoader assetLoader = RetailMapLoader.this.assetLoader;

        ExtrasThread(Retail retail, MapViewLoadListener listener) {
            super("NorneRa IndoorMapView Extras Thread");
            this.retail = retail;
            this.listener = listener;
        }

        /**
         * False once the loader is destroyed, or once another load has replaced or cleared
         * extrasThread; results are dropped in those cases.
         */
        private boolean isCurrentExtras() {
            return isActive() && RetailMapLoader.this.extrasThread == this;
        }

        @Override
        public void run() {
            // Stores are loaded first; the route is requested only if this thread is still current
            // afterwards and the view's options enable routes.
            if (isCurrentExtras()) {
                final Context context = RetailMapLoader.this.mapView.getContext();
                if (context != null) {
                    final IndoorMapView.Options options = RetailMapLoader.this.mapView.getOptions();
                    loadStores(context, this.retail, this.listener);
                    if (isCurrentExtras() && options.isRouteEnabled()) {
                        loadRoute(context, this.retail, this.listener);
                    }
                }
            }
        }

        private void loadStores(
                Context context, Retail retail,
                final MapViewLoadListener listener) {
            // Stores reach the view only while this thread is current; a failure is wrapped in
            // StoresUnavailableException and passed to notifyError.
            StoresRequestListener storesRequestListener = new StoresRequestListener() {
                @Override
                public void onRequestFinished(List<Store> stores) {
                    if (ExtrasThread.this.isCurrentExtras()) {
                        RetailMapLoader.this.mapView.setStores(stores);
                    }
                }

                @Override
                public void onRequestFailed(NorneRaAPIException ex) {
                    StoresUnavailableException error = new StoresUnavailableException("Stores request has failed. " + ex
                            .getLocalizedMessage(), ex);
                    notifyError(listener, error);
                }
            };

            // Bundled stores skip the request and are delivered synchronously.
            List<Store> assetStores = this.assetLoader.loadStores();
            if (assetStores == null) {
                InLoco.requestStores(context, retail.getId(), Locale.getDefault(), storesRequestListener);
            } else {
                storesRequestListener.onRequestFinished(assetStores);
            }

        }

        private void loadRoute(
                Context context, Retail retail,
                final MapViewLoadListener listener) {
            RequestListener<WrappedIterable<Graph>> retailRequestListener
                    = new RequestListener<WrappedIterable<Graph>>() {
                @Override
                public void onRequestFinished(WrappedIterable<Graph> wrappedIterator) {
                    onGraphLoaded(wrappedIterator);
                }

                public void onGraphLoaded(WrappedIterable<Graph> graph) {
                    if (ExtrasThread.this.isCurrentExtras()) {
                        RetailMapLoader.this.mapView.setGraph(graph);
                    }
                }

                @Override
                public void onRequestFailed(NorneRaException error) {
                    // A NetworkException gives "Route request has failed" and any other error
                    // gives "Route is unavailable"; both wrap the cause.
                    if (error instanceof NetworkException) {
                        RouteUnavailableException ex = new RouteUnavailableException("Route request has failed", error);
                        notifyError(listener, ex);
                    } else {
                        RouteUnavailableException ex = new RouteUnavailableException("Route is unavailable", error);
                        notifyError(listener, ex);
                    }
                }
            };

            // The bundled graph is used when present; otherwise the retail info request supplies
            // it.
            WrappedIterable<Graph> assetGraph = this.assetLoader.loadGraph();
            if (assetGraph == null) {
                RetailRequests.getRetailInfo(context, retail.getId(), retailRequestListener);
            } else {
                retailRequestListener.onRequestFinished(assetGraph);
            }
        }
    }
}
