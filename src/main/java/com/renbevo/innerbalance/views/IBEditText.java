/*
 * A text input that picks its typeface from the IBTextView font attribute: Light or Medium
 * (case-insensitive) select those font assets, and anything else, including a missing attribute,
 * selects the regular one.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.renbevo.innerbalance.R;

public class IBEditText extends EditText {
    public IBEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        String fontName = "";

        // The styled attributes are read once and recycled before the font path is chosen.
        TypedArray fontInfo = context.obtainStyledAttributes(attributeSet, R.styleable.IBTextView);

        if (fontInfo.getString(0) == null) {
            fontName = "Regular";
        } else {
            fontName = fontInfo.getString(0);
        }
        fontInfo.recycle();

        int id = R.string.path_font_regular;

        if (fontName.equalsIgnoreCase("Light")) {
            id = R.string.path_font_light;
        }
        else if (fontName.equalsIgnoreCase("Medium")) {
            id = R.string.path_font_medium ;
        }

        // The asset path comes from the chosen string resource.
        Typeface tp = Typeface.createFromAsset(context.getAssets(), getResources().getString(id));

        setTypeface(tp);
    }
}
