/*
 * Hosts framework preferences in a support Fragment by driving PreferenceManager itself. onAttach
 * creates the manager. addPreferencesFromResource inflates the screen and registers it with the
 * manager. bindPreferences attaches the screen to the ListView once both exist. Whichever of
 * onCreateView or addPreferencesFromResource runs second does the binding, so either order works.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

/**
 * A preference screen in a support-library Fragment: the preferences of an XML resource, shown in
 * a list.
 */
public abstract class BasePreferenceFragment extends Fragment {
	/**
	 * The first request code handed to the PreferenceManager.
	 */
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;
	private ListView list;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created once and kept when the fragment is detached and attached again.
		if (preferenceManager == null) {
			preferenceManager = new PreferenceManager(activity, FIRST_REQUEST_CODE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setId(android.R.id.list);
		bindPreferences();
		return list;
	}

	@Override
	public void onDestroyView() {
		// Dropping the list means a later addPreferencesFromResource does not bind to a destroyed
		// view. The next onCreateView binds again.
		list = null;
		super.onDestroyView();
	}

	public void addPreferencesFromResource(int preferencesResId) {
		// Needs onAttach to have run, since preferenceManager is null before it. The current
		// screen, null on the first call, is passed in and replaced by the returned one.
		preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
		try {
			// getDeclaredMethod with setAccessible reaches a non-public method. A failure is only
			// logged, and the screen is still bound to the list below.
			Method setPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
			setPreferences.setAccessible(true);
			setPreferences.invoke(preferenceManager, preferenceScreen);
		} catch (Exception e) {
			Log.e("BasePreferenceFragment", "Cannot hand the screen to the PreferenceManager", e);
		}
		bindPreferences();
	}

	public PreferenceScreen getPreferenceScreen() {
		return preferenceScreen;
	}

	/**
	 * The preference with the given key, the screen itself included.
	 */
	public Preference findPreference(CharSequence key) {
		if (preferenceScreen == null) {
			return null;
		}
		// The screen's own key is checked here before searching its children. A null key skips
		// this check.
		if (key != null && key.equals(preferenceScreen.getKey())) {
			return preferenceScreen;
		}
		return preferenceScreen.findPreference(key);
	}

	private void bindPreferences() {
		if (list != null && preferenceScreen != null) {
			preferenceScreen.bind(list);
		}
	}
}
