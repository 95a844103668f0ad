/*
 * Receives the result of a store request: either the list of stores or an API exception.
 */
package com.nornera.android.location.core.communication.listeners;

import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.location.models.Store;

import java.util.List;

/**
 * Receives the stores of a retail.
 */
public interface StoresRequestListener
{
  void onRequestFinished(List<Store> stores);

  void onRequestFailed(NorneRaAPIException exception);
}
