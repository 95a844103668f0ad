/*
 * Lets an Activity unlock content with a typed key. A dialog collects the key, and
 * unlockWithKeyAsync either rejects it locally or starts a KeyModuleTask through a TaskManager.
 * The manager's listener then turns the final TaskResult into a toast or a subclass hook.
 * unlockAllItems and unlockSomeItems run from the task's background work, before the result
 * reaches the listener. When the instance is retained, the running task is detached and returned,
 * then picked up and reattached in the next onCreate.
 */
package com.mobile.bizo.key;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import com.mobile.bizo.widget.InputFieldCustomizer;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.bizo.key.KeyModuleTask.KeyModuleResult;
import com.mobile.bizo.mail.MailActivity;

import java.util.List;
import java.util.regex.Pattern;

public abstract class KeyActivity extends MailActivity {
  /**
   * Called from KeyModuleTask.doInBackground, so an override runs on the AsyncTask worker thread,
   * not the UI thread.
   */
  protected void unlockAllItems() {}

  /**
   * Receives the ids parsed from a server reply such as "ok|3,7"; like unlockAllItems, it runs on
   * the worker thread.
   */
  protected void unlockSomeItems(List<Integer> effectIds) {}

  protected void onUnlockAllItems() {
    showToast("All items are now unlocked!");
  }

  protected void onUnlockSomeItems() {
    showToast("Some items have been unlocked!");
  }

  /**
   * Returning true suppresses the default toast chosen by the switch in the result listener; the
   * base version handles nothing.
   */
  protected boolean handleUnlockError(KeyModuleResult result) {
    return false;
  }

  protected void onServerError() {
    showToast("Server didn't respond. Try again later or contact us if problem persists.");
  }

  protected void onConnectionError() {
    showToast("Could not connect with server. Check your Internet connection.");
  }

  protected void onDeviceError() {
    showToast("Your device is not supported. We are sorry.");
  }

  protected void onHashError() {
    showToast("We are unable to verify your key. Please contact us.");
  }

  protected void onKeyError() {
    showToast("Your key is incorrect or inactive.");
  }

  /**
   * Set by showKeyUnlockDialogWithVerifying, so it holds the text from the latest dialog call and
   * is null until one of the dialog methods has run.
   */
  private String malformedKeyText;

  protected void onMalformedKeyError() {
    showToast(malformedKeyText);
  }

  /**
   * Posts to the UI thread so the error hooks may be called from any thread.
   */
  private void showToast(final String text) {
    final Activity activity = this;
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * The task in flight, or null. The result listener clears it, and
   * onRetainCustomNonConfigurationInstance returns it so a recreated Activity can reattach.
   */
  private KeyModuleTask keyTask;

  private TaskManager taskManager;

  public static final String MALFORMED_KEY_ERROR = "Malformed key. Make sure it's typed correctly.";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final KeyActivity keyActivity = this;

    // Runs once per task when TaskManager forwards the result; for a success the items were
    // already unlocked in the background, so only the confirmation hook is called here.
    taskManager = new TaskManager(this, new TaskListener() {
      @Override
      public void onProgress(String message, Integer progress) {
        // ignore
      }

      @Override
      public void onResult(TaskResult result) {
        if (result.isSuccessful()) {
          if (result.getResult().equals(KeyModuleResult.ALL_ITEMS_UNLOCKED)) {
            keyActivity.onUnlockAllItems();
          } else if (result.getResult().equals(KeyModuleResult.SOME_ITEMS_UNLOCKED)) {
            keyActivity.onUnlockSomeItems();
          }
        } else {
          // Failed results from KeyModuleTask carry one of its error codes as the payload, which
          // the cast relies on.
          KeyModuleResult errorResult = (KeyModuleResult) result.getResult();

          boolean errorHandled = keyActivity.handleUnlockError(errorResult);
          if (!errorHandled) {
            // Only the five error codes have cases; a code without a case shows nothing.
            switch (errorResult) {
              case SERVER_ERROR:
                keyActivity.onServerError();
                break;
              case CONNECTION_ERROR:
                keyActivity.onConnectionError();
                break;
              case DEVICE_ERROR:
                keyActivity.onDeviceError();
                break;
              case HASH_ERROR:
                keyActivity.onHashError();
                break;
              case KEY_ERROR:
                keyActivity.onKeyError();
                break;
            }
          }
        }

        // With the reference cleared, a later configuration change retains nothing.
        keyActivity.keyTask = null;
      }
    });
    // A task handed back by onRetainCustomNonConfigurationInstance arrives here after recreation;
    // resumeTask reattaches it, which shows the progress dialog again and delivers the result at
    // once if the task finished meanwhile.
    if (getLastCustomNonConfigurationInstance() != null && getLastCustomNonConfigurationInstance() instanceof KeyModuleTask) {
      keyTask = (KeyModuleTask) getLastCustomNonConfigurationInstance();
      taskManager.resumeTask(keyTask);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Dismisses the progress dialog tied to this instance while the task keeps running; onStart or
    // resumeTask shows it again.
    if (taskManager != null && taskManager.isRunning()) {
      taskManager.hideProgress();
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // cancelTask only detaches the listener, so the AsyncTask keeps working, and a result that
    // finishes while detached stays in the task until the next attach.
    taskManager.cancelTask();
    return keyTask;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Passing nulls shows the progress dialog again if it is hidden, keeping its current message
    // and progress.
    if (taskManager.isRunning()) {
      taskManager.onProgress(null, null);
    }
  }

  /**
   * Uses English defaults; the overload chain passes null for the customizer and the verifying
   * message, so KeyModuleTask falls back to its own verifying text.
   */
  public void showKeyUnlockDialog(String appName) {
    showKeyUnlockDialog(appName, "Unlock", "Type your key:", "Ok", "Cancel", MALFORMED_KEY_ERROR);
  }

  public void showKeyUnlockDialog(final String appName, String title, String message, String successLabel, String failureLabel, final String malformedKeyText) {
    showKeyUnlockDialogWithCustomizer(appName, title, message, successLabel, failureLabel, malformedKeyText, null);
  }

  public void showKeyUnlockDialogWithCustomizer(final String appName, String title, String message, String successLabel, String failureLabel, final String malformedKeyText, InputFieldCustomizer inputFieldCustomizer) {
    showKeyUnlockDialogWithVerifying(appName, title, message, successLabel, failureLabel, malformedKeyText, null, inputFieldCustomizer);
  }

  public void showKeyUnlockDialogWithVerifying(final String appName, String title, String message, String successLabel, String failureLabel, final String malformedKeyText, final String verifyingMessage, InputFieldCustomizer inputFieldCustomizer) {
    this.malformedKeyText = malformedKeyText;

    final EditText keyInput = new EditText(this);

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setView(keyInput)
        .setPositiveButton(successLabel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {}
        })
        .setNegativeButton(failureLabel, null);

    final AlertDialog keyDialog = dialogBuilder.create();
    // The dialog must be shown before getButton, since AlertDialog creates its buttons on show and
    // getButton returns null before that.
    keyDialog.show();

    final KeyActivity keyActivity = this;

    // Replaces the default click handling so the dialog stays open when the key is malformed
    keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String key = keyInput.getText().toString();

        // The dialog closes only when a task actually started; a malformed key shows the toast and
        // leaves the dialog open for correction.
        boolean taskStarted = keyActivity.unlockWithKeyAsync(appName, key, malformedKeyText, verifyingMessage);
        if (taskStarted)
          keyDialog.dismiss();
      }
    });
  }

  /**
   * Returns true when a server check started and false when the key was rejected locally; the key
   * is trimmed before sending, matching the trimmed check in isUnlockKeyMalformed.
   */
  public boolean unlockWithKeyAsync(String appName, String key, String malformedKeyText, String verifyingMessage) {
    if (isUnlockKeyMalformed(key)) {
      KeyActivity.this.onMalformedKeyError();
    } else {
      keyTask = new KeyModuleTask(this, appName, key.trim(), verifyingMessage) {
        @Override
        protected void onAllItemsUnlocked() {
          unlockAllItems();
        }

        @Override
        protected void onSomeItemsUnlocked(List<Integer> effectsIds) {
          unlockSomeItems(effectsIds);
        }
      };
      taskManager.startTask(keyTask);
      return true;
    }
    return false;
  }

  /**
   * Null or empty keys are malformed, and after trimming, any character outside ASCII letters and
   * digits marks the key malformed: "AB12 " passes, "AB-12" fails. A key of only spaces passes,
   * because trimming leaves nothing for the pattern to find.
   */
  protected boolean isUnlockKeyMalformed(String key) {
    Pattern nonalphanumericPattern = Pattern.compile("[^a-zA-Z0-9]");
    return key == null || key.length() == 0 || nonalphanumericPattern.matcher(key.trim()).find();
  }
}
