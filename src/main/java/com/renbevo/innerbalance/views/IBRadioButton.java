/*
 * This RadioButton applies a typeface loaded from app assets, chosen by the font attribute
 * declared in the IBTextView styleable.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.renbevo.innerbalance.R;

public class IBRadioButton extends RadioButton {

    public IBRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This reuses the IBTextView styleable, and index 0 is its first declared attribute.
        TypedArray  a = context.obtainStyledAttributes(attrs, R.styleable.IBTextView);
        String fontType=null;

        if(a.getString(0) == null){
            fontType = "Regular";
        }else{
            fontType = a.getString(0);
        }
        // The TypedArray is recycled only after both reads, since it cannot be used once returned.
        a.recycle();

        int fontPathResId;
        // Matching ignores case. Only Light and Medium are recognised, so any other value, Italic
        // included, falls back to the regular font.
        if (fontType.equalsIgnoreCase("Light")) {
            fontPathResId = R.string.path_font_light;
        }else if (fontType.equalsIgnoreCase("Medium")) {
            fontPathResId = R.string.path_font_medium;
        } else {
            fontPathResId = R.string.path_font_regular;
        }

        // The asset path comes from a string resource, and each new button loads its own Typeface.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(),
                getResources().getString(fontPathResId));
        setTypeface(myTypeface);
    }
}
