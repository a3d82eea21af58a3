/*
 * Backs the appearance spinner with three string resource ids: device settings, light and dark.
 * The closed view and the drop-down rows both reuse ArrayAdapter's views. Each is cast to
 * IBTextView, its default text (the Integer's string form) is replaced with the referenced string,
 * and it is coloured with textColor.
 */
package com.renbevo.innerbalance.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.annotation.NonNull;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.views.IBTextView;

public class AppearanceAdapter extends ArrayAdapter<Integer> implements SpinnerAdapter {
  @SuppressLint("ResourceType")
  static Integer[] appearanceName = new Integer[] {R.string.Device_Settings, R.string.Light, R.string.Dark};

  Context mContext;

  public AppearanceAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId, appearanceName);
    mContext = context;
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    View v = super.getView(position, convertView, parent);
    // The layout passed as textViewResourceId must have an IBTextView root, or this cast throws
    // ClassCastException.
    IBTextView tv = (IBTextView) v;
    // getItem returns an Integer, which unboxes to int, so setText(int) is chosen and loads the
    // string resource rather than printing the number.
    tv.setText(getItem(position));
    tv.setTextColor(getColorWrapper(R.color.textColor));
    return v;
  }

  @Override
  public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
    View v = super.getDropDownView(position, convertView, parent);
    IBTextView tv = (IBTextView) v;
    tv.setText(getItem(position));
    tv.setTextColor(getColorWrapper(R.color.textColor));
    return v;
  }

  @SuppressWarnings("deprecation")
  private int getColorWrapper(int id) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return mContext.getColor(id);
    } else {
      return mContext.getResources().getColor(id);
    }
  }
}
