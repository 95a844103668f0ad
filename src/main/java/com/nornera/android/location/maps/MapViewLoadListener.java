/*
 * Callbacks of an indoor map load: the retail with its floor maps, a floor map once it has loaded,
 * or the API error that ended the load.
 */
package com.nornera.android.location.maps;

import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.location.models.Retail;
import com.nornera.android.location.models.RetailMap;

import java.util.List;

/**
 * Receives the progress of an indoor map load, on the main thread.
 */
public interface MapViewLoadListener
{
  void onRetailLoadFinished(Retail retail, List<RetailMap> retailMaps);

  void onRetailMapLoadFinished(RetailMap retailMap);

  void onLoadError(NorneRaAPIException error);
}
