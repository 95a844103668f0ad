/*
 * Undo entry that keeps a transform Matrix and serializes its nine values as comma-separated
 * floats after "position=". On apply it passes itself to the view's restoreTransform, which reads
 * the matrix back through getMatrix.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Matrix;

import com.mobile.bizo.memePhoto.R;

public final class PositionUndo extends UndoAction {
    private Matrix matrix;

    public PositionUndo(Matrix matrix) {
        this.matrix = matrix;
    }
    
    public PositionUndo(String savedInstance) {
        Matrix m = null;
        String matrixVal = extractValue(savedInstance);
        if(matrixVal != null) {
            // Fields are parsed in order into the array given to setValues, which reads nine
            // entries, so fewer than nine fields fail.
            String[] vls = matrixVal.split(",");
            float[] saved = new float[vls.length];
            for(int i=0; i<vls.length;i++) {
                saved[i] = Float.parseFloat(vls[i]);
            }
            m = new Matrix();
            m.setValues(saved);
        }
               
        matrix = m;
    }

    protected final String serializeValue() {
        if(matrix == null)
            return null;
        // Matrix values are always nine, so the loop writes exactly nine numbers.
        float[] m = new float[9];
        matrix.getValues(m);
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<9;i++) {            
            sb.append(m[i]).append(",");
        }
        // Drops the trailing comma left by the loop.
        if(sb.length() > 0)
            sb.deleteCharAt(sb.length()-1);
        return sb.toString();
        
    }

    protected final String getPropertyName() {
        return "position";
    }

    public final int getUndoLabelRes() {
        return R.string.effect_undo_position;
    }

    @Override
    public final void applyTo(EffectView view) {
        view.restoreTransform(this);

    }

    public final Matrix getMatrix() {
        return matrix;
    }

}
