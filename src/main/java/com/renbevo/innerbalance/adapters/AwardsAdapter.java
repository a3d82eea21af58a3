/*
 * Fills a grid of award images from an Award array. Each cell's background comes from
 * imageDrawables at the same position, or award_inactive when the item is null. Every image view
 * carries its position as a tag and uses the adapter as its click listener. A tap looks up the
 * award at that position and opens ReviewAwardsDetailFragment as a frameless dialog, passing the
 * award's id under "ID". The adapter's context must be a BaseActivity, because the dialog is shown
 * through its support fragment manager.
 */
package com.renbevo.innerbalance.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.fragments.ReviewAwardsDetailFragment;
import com.renbevo.innerbalance.models.Award;

public class AwardsAdapter extends ArrayAdapter<Award> implements View.OnClickListener {

  public AwardsAdapter(Context context, Award[] items) {
    super(context, R.layout.view_awards_griditem, items);
  }

  public static class ViewHolder {
    public ImageView imgAward;
  };

  /**
   * There are 24 entries: 6 practice, 6 coherence and 12 achievement. They are indexed by grid
   * position, so a non-null award at position 24 or beyond throws ArrayIndexOutOfBoundsException
   * in getView.
   */
  public static int imageDrawables[] = {
      R.drawable.award_practice_01,
      R.drawable.award_practice_02,
      R.drawable.award_practice_03,
      R.drawable.award_practice_04,
      R.drawable.award_practice_05,
      R.drawable.award_practice_06,

      R.drawable.award_coherence_01,
      R.drawable.award_coherence_02,
      R.drawable.award_coherence_03,
      R.drawable.award_coherence_04,
      R.drawable.award_coherence_05,
      R.drawable.award_coherence_06,

      R.drawable.award_achievement_01,
      R.drawable.award_achievement_02,
      R.drawable.award_achievement_03,
      R.drawable.award_achievement_04,
      R.drawable.award_achievement_05,
      R.drawable.award_achievement_06,
      R.drawable.award_achievement_07,
      R.drawable.award_achievement_08,
      R.drawable.award_achievement_09,
      R.drawable.award_achievement_10,
      R.drawable.award_achievement_11,
      R.drawable.award_achievement_12};

  @Override
  public void onClick(View v) {
    Award award;
    switch (v.getId()) {
    case R.id.imageView_awards:
      // The tag is the Integer position written in getView on every bind.
      int pos = (Integer) v.getTag();
      award = getItem(pos);
      // A null slot is drawn as inactive, and tapping it opens nothing.
      if (award == null) {
        return;
      }
      Bundle sessionBundle = new Bundle();
      sessionBundle.putLong("ID", award.id);
      showAwardDetail(sessionBundle);
    }
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder mViewHolder = null;

    if (convertView == null) {
      // Creates a ViewHolder and stores a reference to the award image view.
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_awards_griditem, null);
      mViewHolder = new ViewHolder();
      mViewHolder.imgAward = (ImageView) convertView.findViewById(R.id.imageView_awards);
      convertView.setTag(mViewHolder);
      // The listener is attached only when the view is first inflated. Recycled views keep it.
      mViewHolder.imgAward.setOnClickListener(this);
    } else {
      // Recycles row view
      mViewHolder = (ViewHolder) convertView.getTag();
    }

    Award award = getItem(position);

    if (award == null) {
      mViewHolder.imgAward.setBackgroundResource(R.drawable.award_inactive);
    } else {
      mViewHolder.imgAward.setBackgroundResource(imageDrawables[position]);
    }
    // The tag is rewritten on every bind, so a click on a recycled view maps to its current
    // position.
    mViewHolder.imgAward.setTag(new Integer(position));
    return convertView;
  }

  public void showAwardDetail(Bundle oBundle) {
    // DialogFragment.show() will take care of adding the fragment
    // in a transaction.

    ReviewAwardsDetailFragment newFragment = new ReviewAwardsDetailFragment();
    newFragment.setArguments(oBundle);
    newFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCustomTheme);
    // The cast requires getContext() to be a BaseActivity or a subclass. The dialog is added under
    // the tag "Awards".
    newFragment.show(((BaseActivity) getContext()).getSupportFragmentManager(), "Awards");
  }
}
