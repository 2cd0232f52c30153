/*
 * Text view that, outside the layout editor, reads a font file name from its XML attributes and
 * loads that font from the app's assets under "font/", keeping the default typeface when no name
 * is set.
 */
package com.cyleto.kapsam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout preview skips the asset lookup and attribute reading entirely.
        if(isInEditMode())
            return;

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        // first attribute of the styleable: font file name under assets/font/
        String font = ta.getString(R.styleable.CustomTextView_fontName);
        ta.recycle();
        setTypeFace(font);

    }

    public void setTypeFace(String typefaceAssetPath) {
        try {
            if(typefaceAssetPath != null) {
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/" + typefaceAssetPath);
                setTypeface(typeface);
            }
        } catch (Exception e) {
            Log.e("FONT", typefaceAssetPath + " not found", e);
        }
    }
}
