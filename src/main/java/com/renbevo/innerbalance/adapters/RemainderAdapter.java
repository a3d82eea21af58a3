/*
 * Lists weekly reminders. Each row shows the time as "h:mm a" and seven day checkboxes, read from
 * the first object of the dayOfWeek JSON array, which has keys Sunday through Saturday. Rows can
 * be swiped to reveal a delete area, and the open row is tracked in curSwipeLayout. Clicking
 * delete cancels the alarm for each checked day through SettingsRemainderWeeklyFragment, removes
 * the reminder from the list and the database, and redraws the list. The list passed in is the one
 * the adapter displays, so removing from reminders changes the rows shown.
 */
package com.renbevo.innerbalance.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.fragments.SettingsRemainderWeeklyFragment;
import com.renbevo.innerbalance.models.Reminder;
import com.renbevo.innerbalance.views.IBTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemainderAdapter extends ArrayAdapter<Reminder>
    implements SwipeLayout.SwipeListener, SwipeAdapterInterface, View.OnClickListener {
  /**
   * This is the same list handed to ArrayAdapter, and getCount reads its size.
   */
  List<Reminder> reminders;

  private LayoutInflater inflater;
  private RemainderAdapter adapter;
  Context context;
  public RemainderAdapter(Context context, int resource, List<Reminder> objects) {
    super(context, resource, objects);
    this.reminders = objects;
    this.context = context;
    adapter = this;

    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public void notifyDataSetChanged() {
    // Closes and forgets the open row, without animation, before redrawing, so no row stays open
    // after a data change.
    if (curSwipeLayout != null) {
      curSwipeLayout.close(false, true);
      curSwipeLayout = null;
    }
    super.notifyDataSetChanged();
  }

  @Override
  public void onStartOpen(SwipeLayout layout) {
    // Closes whichever row was open when any row starts opening. onOpen then records the new one.
    if (curSwipeLayout != null) {
      curSwipeLayout.close();
    }
  }

  @Override
  public void onOpen(SwipeLayout layout) {
    this.curSwipeLayout = layout;
  }

  @Override
  public void onStartClose(SwipeLayout arg0) {}

  @Override
  public void onClose(SwipeLayout layout) {
    if (curSwipeLayout == layout) {
      curSwipeLayout = null;
    }
  }

  @Override
  public void onHandRelease(SwipeLayout layout, float arg1, float arg2) {}

  @Override
  public void onUpdate(SwipeLayout arg0, int arg1, int arg2) {}

  @Override
  public int getSwipeLayoutResourceId(int position) {
    return position;
  }

  SwipeLayout curSwipeLayout;
  /**
   * This holder field is overwritten by each getView call with the row being bound.
   */
  ViewHolder view;

  @Override
  public void onClick(View v) {
    // The tag is the Integer position set in getView.
    Reminder remainder = reminders.get((int) (v.getTag()));

    // Uses the reminder's local hour and minute, which are needed to rebuild the alarm times
    // below.
    int hour = remainder.date.getHours();
    int minute = remainder.date.getMinutes();
    try {
      // The expected format is a one-element array such as [{"Sunday":true,"Monday":false,...}].
      // On a parse error the exception is printed and week_status keeps its previous contents.
      JSONObject jsonObject = new JSONArray(remainder.dayOfWeek.toString()).getJSONObject(0);
      week_status = new boolean[] {jsonObject.getBoolean("Sunday"), jsonObject.getBoolean("Monday"),
          jsonObject.getBoolean("Tuesday"), jsonObject.getBoolean("Wednesday"),
          jsonObject.getBoolean("Thursday"), jsonObject.getBoolean("Friday"),
          jsonObject.getBoolean("Saturday")};
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Index 0 is Sunday and maps to DAY_OF_WEEK index + 1, matching Calendar.SUNDAY = 1; for
    // example, index 3 (Wednesday) gives 4, which is Calendar.WEDNESDAY. Seconds are zeroed, and
    // the day falls within the current week.
    for (int index = 0; index < week_status.length; index++) {
      if (week_status[index]) {
        Calendar weekCal = Calendar.getInstance();
        weekCal.set(Calendar.DAY_OF_WEEK, index + 1);
        weekCal.set(Calendar.HOUR_OF_DAY, hour);
        weekCal.set(Calendar.MINUTE, minute);
        weekCal.set(Calendar.SECOND, 0);

        SettingsRemainderWeeklyFragment.getInstance().cancelAlarm(context, weekCal);
      }
    }

    switch (v.getId()) {
    case R.id.remainderDeleteLayout:
      int pos = (Integer) v.getTag();
      // Casting the tag to int selects List.remove(int index), not remove(Object).
      Reminder reminder = reminders.remove((int) v.getTag());

      // The list is redrawn both before and after the database delete.
      notifyDataSetChanged();
      reminder.delete();
      notifyDataSetChanged();
      break;
    }
  }
  /**
   * Holds the seven day flags from the most recent click, ordered Sunday to Saturday.
   */
  boolean[] week_status;

  @Override
  public int getCount() {
    return reminders.size();
  }

  @Override
  public long getItemId(int arg0) {
    // The item id is the position itself.
    return arg0;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    Context context = parent.getContext();
    if (inflater == null) {
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // A new row gets a holder, and its delete listener and swipe listener are attached only once.
    // Recycled rows reuse the holder from the tag.
    if (view == null) {
      this.view = new ViewHolder();
      view = this.inflater.inflate(R.layout.view_remainder_listitem, parent, false);
      this.view.dateTextView = (IBTextView) view.findViewById(R.id.txtRemainderTime);
      this.view.linearLayout = (LinearLayout) view.findViewById(R.id.details);
      this.view.vgDelete = view.findViewById(R.id.remainderDeleteLayout);
      this.view.vgDelete.setOnClickListener(this);
      SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
      swipeLayout.addSwipeListener(this);
      view.setTag(this.view);
    } else {
      this.view = (ViewHolder) view.getTag();
    }
    // The current position is stored and copied into the delete tag, so a recycled row deletes the
    // item it now shows.
    this.view.pos = position;

    try {
      this.view.vgDelete.setTag(new Integer(this.view.pos));
      // Formats with the default locale; for example, 14:05 shows as "2:05 PM" in English.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a");
      this.view.dateTextView.setText(simpleDateFormat.format(reminders.get(this.view.pos).date).toString());

      this.view.days = reminders.get(this.view.pos).dayOfWeek.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      // If parsing fails, the exception is printed and the checkboxes keep their previous state.
      JSONObject jsonObject = new JSONArray(this.view.days).getJSONObject(0);
      boolean[] weekStatus = new boolean[] {jsonObject.getBoolean("Sunday"), jsonObject.getBoolean("Monday"),
          jsonObject.getBoolean("Tuesday"), jsonObject.getBoolean("Wednesday"),
          jsonObject.getBoolean("Thursday"), jsonObject.getBoolean("Friday"),
          jsonObject.getBoolean("Saturday")};
      // The details layout's first seven children must be CheckBoxes in order from Sunday to
      // Saturday, or the cast throws.
      for (int index = 0; index < 7; index++) {
        ((CheckBox) this.view.linearLayout.getChildAt(index)).setChecked(weekStatus[index]);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return view;
  }

  // View Holder pattern
  public static class ViewHolder {
    /**
     * Holds the raw dayOfWeek JSON string for the row, which is parsed again for the checkboxes.
     */
    String days;
    IBTextView dateTextView;
    LinearLayout linearLayout;
    View vgDelete;
    int pos;
  }
}
