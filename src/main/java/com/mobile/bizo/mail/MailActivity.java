package com.mobile.bizo.mail;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities: a FragmentActivity, kept as the root of the chain
 * KeyActivity - BillingActivity - BatchActivity - AmazonBillingActivity - AppLibraryActivity.
 */
public abstract class MailActivity extends FragmentActivity {
}
