/*
 * Checks a key against a server on an AsyncTask. doInBackground derives a device id, hashes it
 * together with the key and fixed strings, sends the app name, key, id and hash as query
 * parameters, and maps the plain-text reply to a KeyModuleResult stored in a TaskResult. Success
 * replies call the abstract unlock hooks on the worker thread before the result is stored.
 * onPostExecute delivers the result to the attached listener; if none is attached, the result is
 * kept until attach supplies one, so the task can outlive a recreated Activity.
 */
package com.mobile.bizo.key;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.memePhoto.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public abstract class KeyModuleTask extends AsyncTask implements ManagedTask {

  private static final String TAG = "KeyModuleTask";

  public static final String DESKEY = "HASH_KEY_PLACEHOLDER";

  public static final String IVSTRING = "HASH_IV_PLACEHOLDER";

  public static final String SEED = "HASH_SEED_PLACEHOLDER";

  public static final String PHPFILE = "http://keys.example/license/index.php";

  /**
   * The four values fill in as app name, key, device id and hash; requestAnswer swaps the PHPFILE
   * prefix for the URL from resources.
   */
  public static final String PARAMTATTERN = PHPFILE + "?n=%s&k=%s&i=%s&h=%s";

  public enum KeyModuleResult {
    SERVER_ERROR, CONNECTION_ERROR, DEVICE_ERROR, HASH_ERROR, KEY_ERROR, SOME_ITEMS_UNLOCKED, ALL_ITEMS_UNLOCKED
  }

  private TaskListener listener;

  /**
   * Stays null until an outcome is set; each step in doInBackground checks it, so the first error
   * stops further work.
   */
  private TaskResult result;
  private String verifyingMessage = "Verifying the key...";

  private Context context;

  private String appName;

  private String providedKey;

  public KeyModuleTask(Context context, String appName, String providedKey, String verifyingMessage) {
    super();
    this.context = context;
    this.appName = appName;
    this.providedKey = providedKey;
    this.verifyingMessage = verifyingMessage != null ? verifyingMessage : "Verifying the key...";
  }

  @Override
  public final void start() {
    // An AsyncTask can be executed only once, so each key check needs a new task.
    this.execute(new Void[] { null });
  }

  @Override
  protected Object doInBackground(Object[] params) {
    final String deviceId = getDeviceId();
    final String hash = HashHelper.calculateMD5(DESKEY + providedKey + IVSTRING + deviceId + SEED);

    // A null hash skips the request and reports DEVICE_ERROR.
    if (hash == null) {
      result = new TaskResult(true, false, "Your device is not supported. We are sorry.");
      result.setResult(KeyModuleResult.DEVICE_ERROR);
    }

    if (result == null) {
      final String answer = requestAnswer(deviceId, hash);

      // requestAnswer sets result on IOException, so this check skips parsing when the connection
      // failed.
      if (result == null) handleAnswer(answer);
    }

    return null;
  }

  @Override
  public final void attach(TaskListener listener) {
    this.listener = listener;

    // Announces progress at once and replays a completed result to the new listener, which is how
    // a result that arrived while detached reaches a recreated Activity.
    if (listener != null) {
      listener.onProgress(verifyingMessage, 0);
      if (result != null && result.isCompleted()) {
        listener.onResult(result);
      }
    }
  }

  // Builds a pseudo device id from build properties, falling back to the Wi-Fi MAC address
  private String getDeviceId() {
    // "35" followed by seven digits, each the length of a Build field modulo 10; for example, a
    // BOARD of 7 characters adds "7".
    final String changingIdString = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
        + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

    String longDeviceId = null;

    try {
      final String serial = String.valueOf(Build.class.getField("SERIAL").get(null));

      // The two int hash codes become the high and low 64 bits of a UUID; without dashes, it is 32
      // hex characters.
      longDeviceId = new UUID(changingIdString.hashCode(), serial.hashCode()).toString().replace("-", "");
    } catch (Exception e) {
      // Used when reading SERIAL fails; the Wi-Fi MAC replaces this value only when the permission
      // is granted and the address is non-empty.
      String anyId = "0123456789";

      WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      if (wManager != null) {
        boolean permission = (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName()));

        if (!permission) Log.e(TAG, "Permission " + Manifest.permission.ACCESS_WIFI_STATE + " is required");

        if (permission) {
          final String macAddress = wManager.getConnectionInfo().getMacAddress();
          if (macAddress != null && macAddress.length() > 0) anyId = macAddress;
        }
      }

      longDeviceId = new UUID(changingIdString.hashCode(), anyId.hashCode()).toString().replace("-", "");
    }

    return longDeviceId;
  }

  private String requestAnswer(final String deviceId, final String hash) {
    final String requestString = String.format(PARAMTATTERN.replace(PHPFILE, context.getString(R.string.foundation_key_server_url)), appName, providedKey, deviceId, hash);

    String answer = null;

    try {
      answer = NetHelper.connectForAnswer(requestString);
    } catch (IOException e) {
      result = new TaskResult(true, false, "Could not connect with server. Check your Internet connection.");
      result.setResult(KeyModuleResult.CONNECTION_ERROR);
    }

    return answer;
  }

  private void handleAnswer(final String answer) {
    // A null answer counts as "nokey"; trimming and lowercasing make "OK|ALL" and "ok|all" match
    // alike.
    final String normalizedAnswer = answer != null ? answer.trim().toLowerCase(Locale.US) : "nokey";

    if (normalizedAnswer.equals("error")) {
      result = new TaskResult(true, false, "We are unable to verify your key. Please contact us.");
      result.setResult(KeyModuleResult.HASH_ERROR);

    } else if (normalizedAnswer.equals("nokey")) {
      result = new TaskResult(true, false, "Your key is incorrect or inactive.");
      result.setResult(KeyModuleResult.KEY_ERROR);

    } else {
      // "ok|3, 7,x" splits into "ok" and "3, 7,x", giving ids [3, 7] with "x" only logged; "ok|"
      // splits to one part, since trailing empties are dropped, and becomes SERVER_ERROR.
      final String[] partialAnswers = normalizedAnswer.split("\\|");

      if (partialAnswers.length == 2 && partialAnswers[0].equals("ok")) {
        if (partialAnswers[1].equals("all")) {
          // The hook runs before the result is stored, so items are unlocked even if no listener
          // is attached when the task ends.
          onAllItemsUnlocked();

          result = new TaskResult(true, true, null);
          result.setResult(KeyModuleResult.ALL_ITEMS_UNLOCKED);
        } else {
          final List<Integer> effectsIds = new ArrayList<Integer>();
          final String[] effectsIdsStrings = partialAnswers[1].split(",");

          for (final String itemId : effectsIdsStrings) {
            try {
              effectsIds.add(Integer.valueOf(itemId.trim()));
            } catch (final NumberFormatException e) {
              Log.d("KeyModule", "Invalid itemId: " + itemId);
            }
          }

          onSomeItemsUnlocked(effectsIds);

          result = new TaskResult(true, true, null);
          result.setResult(KeyModuleResult.SOME_ITEMS_UNLOCKED);
        }
      } else {
        result = new TaskResult(true, false, "Server didn't respond. Try again later or contact us if problem persists.");
        result.setResult(KeyModuleResult.SERVER_ERROR);
      }
    }
  }

  protected abstract void onSomeItemsUnlocked(List<Integer> effectsIds);

  protected abstract void onAllItemsUnlocked();

  @Override
  protected void onPostExecute(final Object result) {
    // With no listener, this.result is kept for the next attach; after delivery, both fields are
    // cleared so the result is not delivered twice.
    if (listener != null) {
      this.listener.onResult(this.result);

      this.result = null;
      this.listener = null;
    }
  }
}
