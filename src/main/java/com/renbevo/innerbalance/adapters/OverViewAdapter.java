/*
 * Supplies the pages of an overview ViewPager. Page i shows IMAGES[i], titles[i] and contents[i],
 * and the page count comes only from IMAGES. Pages are inflated on demand in instantiateItem,
 * added to the container and removed in destroyItem. The page view itself serves as the key
 * object, and no state is saved or restored.
 */
package com.renbevo.innerbalance.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.views.IBTextView;

import java.util.ArrayList;

public class OverViewAdapter extends PagerAdapter {
  // Declare Variables
  private Context context;
  /**
   * Its size sets getCount, so titles and contents need at least as many entries.
   */
  private ArrayList<Integer> IMAGES;
  private LayoutInflater inflater;
  String[] titles;
  String[] contents;
  public OverViewAdapter(Context context, ArrayList<Integer> imagArrayList, String[] titles, String[] contents) {
    this.context = context;
    IMAGES = imagArrayList;
    this.titles = titles;
    this.contents = contents;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return IMAGES.size();
  }

  @Override
  public Object instantiateItem(final ViewGroup container, int position) {
    View viewLayout = inflater.inflate(R.layout.overview_layout, container, false);

    ImageView imageView = (ImageView) viewLayout.findViewById(R.id.image);
    IBTextView title = viewLayout.findViewById(R.id.title);
    IBTextView content = viewLayout.findViewById(R.id.content);

    // An index past the end of titles or contents throws here.
    imageView.setImageResource(IMAGES.get(position));
    title.setText(titles[position]);
    content.setText(contents[position]);
    // The page is inserted at child index 0; the pager tracks pages by their key objects, not by
    // child order.
    container.addView(viewLayout, 0);

    return viewLayout;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // instantiateItem returns the page view itself, so comparing the view with the key object is
    // enough.
    return view.equals(object);
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {}

  @Override
  public Parcelable saveState() {
    // Returns null, so the pager has no saved adapter state; restoreState is empty to match.
    return null;
  }
}
