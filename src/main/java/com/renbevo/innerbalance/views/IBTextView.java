/*
 * This TextView applies a typeface loaded from app assets, chosen by its font attribute: Light,
 * Medium or Italic, with Regular for anything else.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renbevo.innerbalance.R;

public class IBTextView extends TextView {

    public IBTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 below is the first attribute declared in the IBTextView styleable.
        TypedArray  a = context.obtainStyledAttributes(attrs, R.styleable.IBTextView);
        String fontTypeAttr=null;

        // A missing attribute falls back to Regular.
        if(a.getString(0) == null){
            fontTypeAttr = "Regular";
        }else{
            fontTypeAttr = a.getString(0);
        }
        a.recycle();

        int fontPathResId;
        // Matching ignores case. Example: "medium" selects the medium font, while "Bold" matches
        // nothing and falls through to regular.
        if (fontTypeAttr.equalsIgnoreCase("Light")) {
            fontPathResId = R.string.path_font_light;
        }else if (fontTypeAttr.equalsIgnoreCase("Medium")) {
            fontPathResId = R.string.path_font_medium;
        }else if (fontTypeAttr.equalsIgnoreCase("Italic")) {
            fontPathResId = R.string.path_font_italic;
        } else {
            fontPathResId = R.string.path_font_regular;
        }

        // The asset path comes from a string resource, and each view loads its own Typeface.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(),
                getResources().getString(fontPathResId));
        setTypeface(myTypeface);
    }
}
