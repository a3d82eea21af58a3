/*
 * Button that sets its typeface from a font asset, chosen by a style attribute read from the
 * IBTextView styleable.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.renbevo.innerbalance.R;

public class IBButton extends Button {

    public IBButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs
                , R.styleable.IBTextView );
        // Index 0 is the first attribute of the IBTextView styleable; an unset attribute yields
        // null, which falls back to Regular below.
        String fontStyle = a.getString(0);
        a.recycle();

        if( fontStyle == null ) fontStyle = "Regular";

        Typeface tf;
        String font;
        // Matching ignores case, and any value other than Light, Medium or Italic uses the regular
        // font path.
        if (fontStyle.equalsIgnoreCase("Light")) {
            font = getResources().getString(R.string.path_font_light);
        }
        else if (fontStyle.equalsIgnoreCase("Medium")) {
            font = getResources().getString(R.string.path_font_medium);
        }
        else if (fontStyle.equalsIgnoreCase("Italic")) {
            font = getResources().getString(R.string.path_font_italic);
        }
        else if (fontStyle.equalsIgnoreCase("Regular")) {
            font = getResources().getString(R.string.path_font_regular);
        }
        else {
            font = getResources().getString(R.string.path_font_regular);
        }

        // The string resources hold asset paths; a new Typeface is loaded from assets each time a
        // button is built.
        tf = Typeface.createFromAsset(context.getAssets(), font);
        setTypeface(tf);
    }

}
