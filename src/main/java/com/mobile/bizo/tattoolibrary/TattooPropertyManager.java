/*
 * Persists one tattoo's editing state in a SharedPreferences file named after its id. It holds
 * plain properties, the serialized undo list and an append-only log of erase commands stored as
 * path0, path1 and so on. Each save commits synchronously and returns the commit result, and
 * getters for required keys throw when the key is absent. On a fresh instance replayPaths must run
 * before new appends, since it moves pathIndex past the stored log. Without it, appends restart at
 * path0 and overwrite old entries.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class TattooPropertyManager {
    /**
     * Used only to name the preferences file.
     */
    private final int tattooId;

    private final Context context;

    /**
     * Index of the last written path entry. -1 means none, so the next append writes path0.
     */
    private int pathIndex = -1;

    /**
     * Buffer reused across matrixToString calls.
     */
    private float[] matrixValues = new float[9];
    
    public TattooPropertyManager(Context context, int tattooId){        
        this.context = context;
        this.tattooId = tattooId;       
    }
    
    /**
     * Tattoo id 7 uses the file tattoo7.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("tattoo"+tattooId, Context.MODE_PRIVATE);
    }
    
    public final void clearPrefs() {
        SharedPreferences.Editor editor = prefs().edit();
        editor.clear();
        editor.commit();
        // Resets the log counter because clear removed every path entry.
        pathIndex = -1;
    }

    public final boolean saveName(String name) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString("name", name);
        // commit writes synchronously and returns false if the write failed.
        return editor.commit();
    }
    
    public final boolean saveRestoreKey(String restoreKey) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString("restoreKey", restoreKey);
        return editor.commit();
    }
    
    public final boolean saveColored(boolean isColored) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putBoolean("isColored", isColored);
        return editor.commit();
    }        
    
    public final boolean saveMatrix(Matrix matrix) {       
        SharedPreferences.Editor editor = prefs().edit();
        // Stored as comma text because SharedPreferences has no float-array type.
        editor.putString("matrix", matrixToString(matrix));
        return editor.commit();        
    }
    
    /**
     * Joins the nine matrix values with commas, e.g. identity gives
     * 1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0. A null matrix gives null.
     */
    private String matrixToString(Matrix matrix) {
        String saved = null;
        if(matrix != null) {
            matrix.getValues(matrixValues);
            StringBuilder sb = new StringBuilder();
            for(float v : matrixValues) {
                sb.append(v).append(",");
            }
            if(sb.length()>0)
                sb.deleteCharAt(sb.length()-1);
            saved = sb.toString();
        }
        return saved;
    }
    
    public final boolean saveTransparency(float transparency) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putFloat("transparency", transparency);
        return editor.commit();        
    }

    public final boolean saveHeight(float height) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putFloat("height", height);
        return editor.commit();        
    }
    
    public final boolean saveWidth(float width) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putFloat("width", width);
        return editor.commit(); 
    }


    public final boolean saveMulColor(int mulColor) {
       SharedPreferences.Editor editor = prefs().edit();
       editor.putInt("mulColor", mulColor);
       return editor.commit();       
    }

    public final boolean saveAddColor(int addColor) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putInt("addColor", addColor);
        return editor.commit();       
     }
    
    public final boolean saveContrast(float contrast) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putFloat("contrast", contrast);
        return editor.commit();         
    }

    public final boolean saveBrightness(float brightness) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putFloat("brightness", brightness);
        return editor.commit();         
    }
    
    public final boolean saveBlur(float blur) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putFloat("blur", blur);
        return editor.commit();                 
    }
    
    public final boolean saveMode(EffectFragment.Mode mode) {
        SharedPreferences.Editor editor = prefs().edit();
        // Stored as the mode's integer id; getMode maps it back with fromId.
        editor.putInt("mode", mode.getId());
        return editor.commit();               
    }
    
    /**
     * Joins each entry's saved string with ';', e.g. height=1.5;flipVertical=. An empty list
     * stores an empty string.
     */
    public final boolean saveUndoList(List<UndoAction> stack) {
        SharedPreferences.Editor editor = prefs().edit();
        StringBuilder sb = new StringBuilder();
        for(UndoAction undoAction : stack) {
            sb.append(undoAction.toSavedString()).append(";");
        }
        if(sb.length() > 0)
            sb.deleteCharAt(sb.length()-1);
        editor.putString("undoList", sb.toString());
        return editor.commit();
    }

    private boolean appendPath(String line) {
        // Incremented before writing, so entries are numbered without gaps from path0.
        pathIndex++;
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString("path" + pathIndex, line);
        return editor.commit();
    }

    public final boolean appendUndoErase() {
        return appendPath("undoErase");
    }

    public final boolean appendSaveErase() {
        return appendPath("saveErase");
    }
    
    public final boolean appendErase(float x, float y, float radius) {
        // Locale.US keeps '.' as the decimal separator so Float.parseFloat reads it back. %f gives
        // six decimals, e.g. erase;12.500000,3.000000,4.000000.
        return appendPath(String.format(Locale.US,"%s;%f,%f,%f","erase",x,y,radius)); 
    }

    public final boolean appendClearErases() {
        return appendPath("clearErases");
    }

    public final boolean appendTransformAllPaths(Matrix matrix) {
        // Stored as the command, then ';', then the comma-joined matrix values that replayPaths
        // parses back.
        return appendPath(String.format(Locale.US,"%s;%s","transformAllPaths",matrixToString(matrix)));       
    }    
    
    /**
     * Makes getters fail on absent keys, so their default arguments are never returned.
     */
    private void requireKey(String key) {
        if(!prefs().contains(key))
            throw new IllegalArgumentException();
    }
    
    public final String getName() {
        requireKey("name");
        return prefs().getString("name", null);
    }
    
    public final String getRestoreKey() {
        requireKey("restoreKey");
        return prefs().getString("restoreKey", null);
    }
    
    public final boolean isColored() {
        requireKey("isColored");
        return prefs().getBoolean("isColored", false);
    }
    
    /**
     * Unlike the other getters, an absent matrix is not an error and yields null.
     */
    public final Matrix getMatrix() {
        String matrixStr = prefs().getString("matrix", null);
        return parseMatrix(matrixStr);
    }

    /**
     * Parses the comma list back into a Matrix; null in gives null out.
     */
    private static Matrix parseMatrix(String matrixStr) {
        Matrix m = null;
        if(matrixStr != null) {
            String[] vls = matrixStr.split(",");
            float[] saved = new float[vls.length];
            for(int i=0; i<vls.length;i++) {
                saved[i] = Float.parseFloat(vls[i]);
            }
            m = new Matrix();
            m.setValues(saved);
        }
        return m;
    }

    public final float getTransparency() {
        requireKey("transparency");
        return prefs().getFloat("transparency", 0.8f);
    }

    public final float getHeight() {
        requireKey("height");
        return prefs().getFloat("height", 1.0f);
    }
  
    public final float getWidth() {
        requireKey("width");
        return prefs().getFloat("width", 1.0f);
    }
    
    
    public final int getMulColor() {
        requireKey("mulColor");
        return prefs().getInt("mulColor", -1);
    }    
    
    public final int getAddColor() {
        requireKey("addColor");
        return prefs().getInt("addColor", -16777216);
    }
    
    public final float getContrast() {
        requireKey("contrast");
        return prefs().getFloat("contrast", 1.0f);
    }
    
    public final float getBrightness() {
        requireKey("brightness");
        return prefs().getFloat("brightness", 0.0f);
    }
    
    public final float getBlur() {
        requireKey("blur");
        return prefs().getFloat("blur", 0.01f);
    }
    
    public final EffectFragment.Mode getMode() {
        requireKey("mode");
        return EffectFragment.Mode.fromId(prefs().getInt("mode", -1));
    }
    
    public final LinkedList<UndoAction> getUndoList() {
        // An absent undoList key throws, while a stored empty string yields an empty list.
        requireKey("undoList");
        String undoListStr = prefs().getString("undoList", "");
        LinkedList<UndoAction> undoList = new LinkedList<UndoAction>();
        // An empty string still splits into one empty element, which the length check skips so it
        // is not rejected for lacking '='.
        String[] actions = undoListStr.split(";");
        if(undoListStr.length() > 0) {
            for(String savedInstance : actions) {
                // Every entry must contain '=', otherwise the whole restore fails.
                if(!savedInstance.contains("="))
                    throw new IllegalArgumentException("Wrong savedInstance");
                String className = savedInstance.split("=",2)[0];
                UndoAction undo = null;
                // Matching is by prefix of the part before '=', tried in this order; the first hit
                // wins.
                if(className.startsWith("position")) {
                    undo = new PositionUndo(savedInstance);
                } else if(className.startsWith("erase")) {
                    // Valueless entries are built without parsing their string.
                    undo = new EraseUndo();
                } else if(className.startsWith("transparency")) {
                    undo = new TransparencyUndo(savedInstance);
                } else if(className.startsWith("height")) {
                    undo = new HeightUndo(savedInstance);
                } else if(className.startsWith("width")) {
                    undo = new WidthUndo(savedInstance);
                } else if(className.startsWith("flipHorizontal")) {
                    undo = new FlipHorizontalUndo();
                } else if(className.startsWith("flipVertical")) {
                    undo = new FlipVerticalUndo();
                } else if(className.startsWith("color")) {
                    undo = new ColorUndo(savedInstance);
                } else if(className.startsWith("contrast")) {
                    undo = new ContrastUndo(savedInstance);
                } else if(className.startsWith("brightness")) {
                    undo = new BrightnessAction(savedInstance);
                } else if(className.startsWith("blur")) {
                    undo = new BlurAction(savedInstance);
                } else if(className.startsWith("add")) {
                    undo = new AddAction(savedInstance);
                } else {
                    // Unknown names are logged and dropped, so the rest of the list still loads.
                    Log.i("TattooPropertyManager", "Unknown property for savedInstance: "+savedInstance);
                }
                
                if( undo != null)
                    undoList.add(undo);
            }
        }
        
        return undoList;
    }

    public final void replayPaths(TattooPicture currentTattoo) {
        // Replays path0, path1 and onward in order against the tattoo, stopping at the first
        // missing index.
        String line = prefs().getString("path" + 0, null);
        int index = 0;

        while(line != null) {
            // Field 0 is the command; field 1, when present, holds comma-separated numbers.
            String[] s = line.split(";");
            String command = s[0];
            if(command.equals("erase")) {
                String[] vls = s[1].split(",");
                float x = Float.parseFloat(vls[0]);
                float y = Float.parseFloat(vls[1]);
                float radius = Float.parseFloat(vls[2]);
                // Each erase line adds one circle. Commands apply in stored order, so commit, undo
                // and clear see the same sequence as when recorded.
                currentTattoo.addCircle(x, y, radius);
            } else if(command.equals("undoErase")) {
                currentTattoo.undoStroke();
            } else if(command.equals("saveErase")) {
                currentTattoo.commitStroke();
            } else if(command.equals("clearErases")) {
                currentTattoo.clearPaths();
            } else if(command.equals("transformAllPaths")) {
                // The stored matrix is parsed and applied to all existing paths.
                currentTattoo.transformPaths(parseMatrix(s[1]));
            }
            // Unrecognised commands are skipped but still counted.
            index++;
            line = prefs().getString("path" + index, null);
        }
        
        // E.g. entries path0 to path4 end the loop at index 5, so pathIndex becomes 4 and the next
        // append writes path5. An empty log leaves -1.
        pathIndex = index - 1;
    }

}
