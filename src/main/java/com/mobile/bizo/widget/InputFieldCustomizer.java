/*
 * A one-method callback that receives an EditText to change before it is shown.
 */
package com.mobile.bizo.widget;

import android.widget.EditText;

/**
 * Adjusts a text input field (its input type, hint, filters) before it is shown.
 */
public interface InputFieldCustomizer {
	void customize(EditText field);
}
