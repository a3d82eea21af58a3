/*
 * Supplies spinner entries for five colour themes, with each item held as a string resource id.
 * getView and getDropDownView replace the base adapter's text with the resolved string and colour
 * it with the first colour of that theme's pair. Position 0 instead uses the app's textColor
 * resource. getColorWrapper reads colours through Context.getColor on API 23 and above, and
 * through Resources.getColor below that.
 */
package com.renbevo.innerbalance.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.views.IBTextView;

public class ThemesSpinnerAdapter extends ArrayAdapter<Integer> implements SpinnerAdapter {

    /**
     * The base ArrayAdapter would show these Integers through toString. Both view methods
     * therefore call setText with the unboxed id, which resolves the string resource.
     */
    static Integer[] themeNames = {R.string.Default, R.string.Azure, R.string.Cobalt, R.string.Fuchsia, R.string.Tangerine};
    /**
     * Rows follow themeNames by index, and only the first colour of each pair is read here.
     */
    int[][] themeColors = {
            {Color.rgb(0,0,0), Color.rgb(255,255,255)},
            {Color.rgb(60,245,245), Color.rgb(27,138,184)},
            {Color.rgb(71,162,255), Color.rgb(44,82,156)},
            {Color.rgb(223, 117, 224), Color.rgb(115, 18, 122)},
            {Color.rgb(255,186,0), Color.rgb(255,132,0)}
    };

    Context mContext;

    public ThemesSpinnerAdapter(Context context, int resource) {
        super(context, resource, themeNames);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // The cast requires the layout passed to the constructor to have an IBTextView as its
        // root.
        IBTextView txtName = (IBTextView) view;
        txtName.setText(getItem(position));

        // The Default row uses the themed text colour rather than its stored black.
        if (position == 0) {
            txtName.setTextColor(getColorWrapper(R.color.textColor));
        } else {
            txtName.setTextColor(themeColors[position][0]);
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);

        IBTextView txtName = (IBTextView) view;
        txtName.setText(getItem(position));

        if (position == 0) {
            txtName.setTextColor(getColorWrapper(R.color.textColor));
        } else {
            txtName.setTextColor(themeColors[position][0]);
        }

        return view;
    }

    private int getColorWrapper(int resource) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mContext.getColor(resource);
        } else {
            return mContext.getResources().getColor(resource);
        }
    }
}
