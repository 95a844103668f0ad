/*
 * Turns the enabled subtypes of one input method into JSON objects holding a mode and a language.
 * A static initializer picks an implementation by API level once: API 24 and above prefer the
 * subtype's language tag, API 11 to 23 use its locale string, and earlier releases return an empty
 * list. Both working variants build each object through createSubtypeJson.
 */
package com.privito.sdk.device;

import android.os.Build;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InputMethods {
    private static InputMethodsImpl impl;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //noinspection NewApi
            impl = new Api24InputMethods();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            impl = new BaseInputMethods();
        } else {
            impl = new NoOpInputMethods();
        }
    }

    public static List<JSONObject> getInputMethods(InputMethodInfo info, InputMethodManager inputMethodManager) {
        return impl.getInputMethods(info, inputMethodManager);
    }

    interface InputMethodsImpl {
        List<JSONObject> getInputMethods(InputMethodInfo info, InputMethodManager inputMethodManager);
    }

    static class BaseInputMethods implements InputMethodsImpl {
        private BaseInputMethods() {
        }

        @Override
        public List<JSONObject> getInputMethods(InputMethodInfo info, InputMethodManager inputMethodManager) {
            // Passing true includes subtypes the system selects implicitly, not only those turned
            // on explicitly.
            List<InputMethodSubtype> subtypes = inputMethodManager.getEnabledInputMethodSubtypeList(info, true);
            List<JSONObject> result;
            if (subtypes == null) {
                // Collections.emptyList is immutable, so callers must not add to the result; the
                // same holds for the list from the NoOp variant.
                result = Collections.emptyList();
            } else {
                result = new ArrayList<>();
                for (InputMethodSubtype subtype : subtypes) {
                    String method = subtype.getMode();
                    String language = getSubtypeLanguage(subtype);
                    try {
                        // A JSONException drops only that subtype; the rest are still added, so
                        // the result can be shorter than the subtype list.
                        result.add(createSubtypeJson(method, language));
                    } catch (JSONException e) {
                        // Do nothing
                    }
                }
            }
            return result;
        }

        public String getSubtypeLanguage(InputMethodSubtype subtype) {
            return subtype.getLocale();
        }
    }

    static final class Api24InputMethods extends BaseInputMethods {
        private Api24InputMethods() {
            super();
        }

        @Override
        public final String getSubtypeLanguage(InputMethodSubtype subtype) {
            // An empty or null language tag falls back to the locale string, so subtypes that
            // define only a locale still report a language.
            return TextUtils.isEmpty(subtype.getLanguageTag()) ? subtype.getLocale() : subtype.getLanguageTag();
        }
    }

    static final class NoOpInputMethods implements InputMethodsImpl {
        private NoOpInputMethods() {
        }

        @Override
        public final List<JSONObject> getInputMethods(InputMethodInfo info, InputMethodManager inputMethodManager) {
            return Collections.emptyList();
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so a null mode or language leaves that
     * field out of the object.
     */
    private static JSONObject createSubtypeJson(String method, String language) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("method", method);
        data.put("language", language);
        return data;
    }

}
