/*
 * Preference screen fragment that loads the preference XML and wires clicks on the version,
 * policy, photos and optional user-account entries to the hosting activity. It also exposes static
 * readers and a writer for single settings. The host must implement SettingsCallback, which
 * onAttach stores; the version, policy and photos listeners call through it, so those clicks rely
 * on attachment having happened. The static readers use the default SharedPreferences and treat a
 * missing key as true. The account entry is created only when the application reports additional
 * data, and its summary shows the local author kept in the app's users-content database.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.memePhoto.R;

public class SettingsFragment extends BasePreferenceFragment {
	/**
	 * Implemented by the hosting activity; onAttach rejects any activity that does not implement
	 * it.
	 */
	public interface SettingsCallback {

		public void onUpgradeRequested();
		
		public void onPhotosClicked();

		public void onPolicyClicked();
	}
	
	private SettingsCallback callback;
	private Preference userAccountPref;

	public static boolean isExtraTattoosEnabled(Context context) {
		// A missing key reads as true, so each of these features is on until the user turns it
		// off.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.settings_extratattoos_key), true);
	}
	
    public static boolean isPromotionEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.settings_promotion_key), true);
    }
    
    public static boolean isRateEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.settings_rate_key), true);
    }

    public static boolean isDownloadEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.settings_download_key), true);
    }
    
    public static void markTutorialSeen(Context context, boolean value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes false to the tutorial key, after which isTutorialEnabled returns false; commit
        // writes synchronously.
        sharedPrefs.edit().putBoolean(context.getString(R.string.settings_tutorial_key), false).commit();
    }
    
    public static boolean isTutorialEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.settings_tutorial_key), true);
    }
    
    /**
     * Subclasses return true to keep the privacy policy preference in the other category.
     */
	protected boolean showOtherCategory() {
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View output = super.onCreateView(inflater, container, savedInstanceState);

		 // The root key exists once the XML has been added, so recreating the view does not add
		 // the preferences twice.
		 if (findPreference(getContext().getString(R.string.settings_root_key)) == null) {
			 addPreferencesFromResource(R.xml.preferences);
		 }
		 
		 // Runs on each view creation so the version title reflects the current pro status.
		 updateVersionPref();
		 
		 Preference policyPref = findPreference(getActivity().getString(R.string.settings_policy_key));
		 // The policy entry is optional in the XML; both its click handler and its removal are
		 // skipped when it is absent.
		 if (policyPref != null) {
			 policyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					callback.onPolicyClicked();
					return true;
				}
			 });
			 
			 // hide the privacy policy preference unless a subclass keeps it
			 if (!showOtherCategory()) {
				 PreferenceCategory other = (PreferenceCategory) findPreference(getActivity().getString(R.string.settings_other_category_key));
				 other.removePreference(policyPref);
			 }
		 }
		 
		 // There is no null check here, so the XML must define the photos entry.
		 findPreference(getActivity().getString(R.string.settings_photos_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    callback.onPhotosClicked();
                    return true;
                }
		 });
		 
		 // The account entry appears only when the application has additional data.
		 if(((TattooLibraryApp)(getActivity().getApplication())).hasAdditionalData()){
			 // Try to get it first
			 userAccountPref = findPreference("userAccount");
			 // Create and add it only if it doesn't exist
			 if (userAccountPref == null) {
				 PreferenceCategory appCategory = (PreferenceCategory) findPreference(getActivity().getString(R.string.settings_app_category_key));
				 Preference accountPref = new Preference(getActivity());
				 // The fixed key lets findPreference locate this entry on later view creations, so
				 // it is added only once.
				 accountPref.setKey("userAccount");
				 accountPref.setTitle(R.string.users_content_account_pref_title);
				 accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    
					 @Override
					 public boolean onPreferenceClick(Preference preference) {
						 ((MainActivity)getActivity()).requestAccountPicker(new MainActivity.AccountCallback() {
	    
							 @Override
							 public void onAccountUnavailable() {}
	    
							 @Override
							 public void onAccountSelected(String accountName) {
								 try {
									((TattooLibraryApp)getActivity().getApplication()).getUsersContentDb().setLocalAuthor(accountName);
									updateUserAccountSummary();
								 } catch (Throwable t) {
									 Log.e("SettingsFragment", "updateUserAccountPrefSummary has failed", t);
								 }
							 }
						 });    
					 return true;
					 }
				 });

				 updateUserAccountSummary();     
				 // Order 0 puts the account entry first in the app category.
				 accountPref.setOrder(0);    
				 appCategory.addPreference(accountPref);
				 userAccountPref = accountPref;
			 }
			 // Runs on both the create path and the reuse path so the summary matches the stored
			 // author.
			 updateUserAccountSummary();   
		 }
		 
		 return output;
	}
	
	public final void updateVersionPref() {
		Preference versionPref = findPreference(getActivity().getString(R.string.settings_version_key));
		// pro is evaluated once here and captured by the listener, so clicks follow the status
		// seen at the last updateVersionPref call.
		final boolean pro = Consts.isProVersion(getActivity());
		versionPref.setTitle(pro ? R.string.settings_app_version_pro : R.string.settings_app_version_free);
		versionPref.setSummary(pro ? R.string.main_pro_info : R.string.settings_app_version_free_summary);
		versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The click is consumed in both versions, but only the free version forwards it as
				// an upgrade request.
				if (!pro)
					callback.onUpgradeRequested();
				return true;
			}
		});
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
        try {
            callback = (SettingsCallback) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's description so the failure names the host that lacks
            // the interface.
            throw new ClassCastException(activity.toString() + " must implement OnSettingsChosenCallback");
        }
	}
	
    protected final void updateUserAccountSummary() {
        try {
			// Does nothing until onCreateView has found or created the account entry.
			if (userAccountPref != null) {
				String accountName = ((TattooLibraryApp) getActivity().getApplication()).getUsersContentDb().getLocalAuthor();
				// A null author is shown as an empty summary, and any Throwable from the database
				// lookup is logged.
				userAccountPref.setSummary((accountName != null) ? accountName : "");
			}
		} catch (Throwable t) {
			Log.e("SettingsFragment", "updateUserAccountPrefSummary has failed", t);
		}
    }
}
