/*
 * Lists journal entries from a database cursor. Each row can be swiped to reveal a delete area.
 * bindView reloads one shared JournalEntry from the current cursor row to fill in the date,
 * content and mood icon, and stores the row's cursor position as tags. The swipe callbacks keep
 * track of at most one open row in curSwipeLayout. A delete click removes the entry or marks it
 * deleted, clears the link from its session, starts sync and refreshes the list. An item click
 * shows the entry in JournalEditFragment, updating it in place on tablets or replacing the
 * fragment on phones.
 */
package com.renbevo.innerbalance.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.fragments.JournalEditFragment;
import com.renbevo.innerbalance.fragments.JournalFragment;
import com.renbevo.innerbalance.fragments.JournalListFragment;
import com.renbevo.innerbalance.models.JournalEntry;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JournalAdapter extends CursorAdapter
    implements View.OnClickListener, SwipeLayout.SwipeListener, SwipeAdapterInterface {
  /**
   * This fragment's refreshAdapter is called after a delete to reload the cursor.
   */
  JournalListFragment journalListFragment;
  Context context;
  /**
   * Maps mood names to drawables. A null or unknown mood falls back to icn_no_mood in bindView.
   */
  private final Map<String, Integer> moodIcons;
  /**
   * The pattern comes from a skeleton adapted to the locale, and the locale is read only once, at
   * construction.
   */
  private final SimpleDateFormat dateFormat;
  private LayoutInflater inflater;
  /**
   * A single instance is reused for every row, so its fields hold only the row most recently
   * loaded in bindView.
   */
  JournalEntry journalEntry;
  /**
   * Holds the swipe row that is currently open, or null when none is open.
   */
  SwipeLayout curSwipeLayout;

  @Override
  public void onStartOpen(SwipeLayout layout) {
    // Closes the previously open row, with animation, when a different row starts to open, so at
    // most one stays open.
    if (curSwipeLayout != null && curSwipeLayout != layout) {
      curSwipeLayout.close(true, false);
    }
  }

  @Override
  public void onOpen(SwipeLayout layout) {
    this.curSwipeLayout = layout;
  }

  @Override
  public void onClose(SwipeLayout layout) {
    // The tracked row is cleared only if it is the one closing, so a late close from another row
    // does not forget a newer open row.
    if (curSwipeLayout == layout) {
      curSwipeLayout = null;
    }
  }

  @Override
  public void onStartClose(SwipeLayout layout) {}

  @Override
  public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {}

  @Override
  public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {}
  // Provide a constructor to get the cursor

  public JournalAdapter(Context context, Cursor cursor, JournalListFragment journalListFragment) {
    // Flags of 0 register no content observer, so data changes appear only after an explicit
    // refresh such as refreshAdapter.
    super(context, cursor, 0);
    this.context = context;
    this.journalListFragment = journalListFragment;
    moodIcons = new HashMap<>();
    moodIcons.put("Excited", R.drawable.icn_excited);
    moodIcons.put("Happy", R.drawable.icn_happy);
    moodIcons.put("Peaceful", R.drawable.icn_peaceful);
    moodIcons.put("Content", R.drawable.icn_content);
    moodIcons.put("Sad", R.drawable.icn_sad);
    moodIcons.put("Bored", R.drawable.icn_bored);
    moodIcons.put("Anxious", R.drawable.icn_anxious);
    moodIcons.put("Angry", R.drawable.icn_angry);
    moodIcons.put("NoMood", R.drawable.icn_no_mood);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    journalEntry = new JournalEntry();
    dateFormat =
        new SimpleDateFormat(DateFormat.getBestDateTimePattern(
            context.getResources().getConfiguration().locale, "MM/dd/yy hh:mm aa"));
  }

  public static class ViewHolder {
    TextView txtDate;
    TextView txtContent;
    ImageView imgMood;
    View vgDelete;
    int pos;
    View vgItem;
  }

  // The newView method is used to inflate a new view and return it,
  // you don't bind any data to the view at this point.
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // Passing the parent with attachToRoot set to false gives the row correct layout params
    // without adding it to the list.
    View view = inflater.inflate(R.layout.view_journal_listitem, parent, false);

    // Creates a ViewHolder and stores references to the children views.
    ViewHolder mViewHolder = new ViewHolder();

    mViewHolder.txtContent = (TextView) view.findViewById(R.id.txtJournalTitle);
    mViewHolder.txtDate = (TextView) view.findViewById(R.id.txtJournalDate);
    mViewHolder.imgMood = (ImageView) view.findViewById(R.id.imgJournal);
    mViewHolder.vgDelete = view.findViewById(R.id.journalDeleteLayout);
    mViewHolder.vgItem = view.findViewById(R.id.vgJournalItem);
    view.setTag(mViewHolder);

    // One adapter instance handles clicks for both views and tells them apart by view id in
    // onClick.
    mViewHolder.vgItem.setOnClickListener(this);
    mViewHolder.vgDelete.setOnClickListener(this);
    SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
    swipeLayout.addSwipeListener(this);
    mViewHolder.vgItem.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
    mViewHolder.txtDate.setTextColor(context.getResources().getColor(R.color.textColor));
    mViewHolder.txtContent.setTextColor(context.getResources().getColor(R.color.textColor));
    return view;
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

  // The bindView method is used to bind all data to a given view
  // such as setting the text on a TextView.
  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    ViewHolder mViewHolder = (ViewHolder) view.getTag();
    // Copies the cursor's current row into the shared journalEntry. Every field read below depends
    // on this load.
    journalEntry.getModelAdapter().loadFromCursor(FlowCursor.from(cursor), journalEntry);

    // date_created holds seconds. Multiplying by 1000L keeps the product in long arithmetic; for
    // example, 1,700,000,000 × 1000 would overflow an int.
    mViewHolder.txtDate.setText(dateFormat.format(new Date(journalEntry.date_created * 1000L)));
    mViewHolder.txtContent.setText((journalEntry.content == null) ? "" : journalEntry.content);
    mViewHolder.vgItem.setBackgroundResource(R.color.colorPrimary);
    int imgId = R.drawable.icn_no_mood;
    if (moodIcons.containsKey(journalEntry.mood)) {
      imgId = moodIcons.get(journalEntry.mood);
    }
    mViewHolder.imgMood.setImageResource(imgId);

    // The cursor position at bind time goes into both tags, so onClick can load this same row
    // again.
    mViewHolder.pos = cursor.getPosition();
    mViewHolder.vgDelete.setTag(new Integer(mViewHolder.pos));
    mViewHolder.vgItem.setTag(new Integer(mViewHolder.pos));
    mViewHolder.vgItem.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
    mViewHolder.txtDate.setTextColor(context.getResources().getColor(R.color.textColor));
    mViewHolder.txtContent.setTextColor(context.getResources().getColor(R.color.textColor));
  }

  @Override
  public void onClick(View v) {
    JournalEntry tempJournal;
    // The tag is the Integer cursor position stored in bindView.
    int pos = (Integer) v.getTag();

    JournalEditFragment editFragmentPhone = JournalEditFragment.getInstance();
    editFragmentPhone.setUpdateViewListener(JournalListFragment.getInstance());

    tempJournal = new JournalEntry();
    // CursorAdapter.getItem moves the shared cursor to pos and returns it, so tempJournal receives
    // that row's values.
    tempJournal.getModelAdapter().loadFromCursor(FlowCursor.from((Cursor) getItem(pos)), tempJournal);
    switch (v.getId()) {
    case R.id.journalDeleteLayout:
      // Read before the soft delete below clears the entry's link.
      String linkedSessionUuid = tempJournal.session_session_uuid;
      // An entry whose status is still object_created is deleted locally outright. Otherwise it is
      // marked deleted and modified, with last_modified in epoch seconds, so the next sync carries
      // the deletion.
      if (tempJournal.sync_status == UserPrefDefinitions.sync_status.object_created.getValue()) {
        tempJournal.delete();
        BaseActivity.beginSync("JournalListFragment");
      } else {
        tempJournal.session_session_uuid = "";
        tempJournal.is_deleted = 1;
        tempJournal.sync_status = UserPrefDefinitions.sync_status.object_modifed.getValue();
        tempJournal.last_modified = System.currentTimeMillis() / 1000l;
        tempJournal.update();
        BaseActivity.beginSync("JournalListFragment");
      }
      // If the entry was linked to a session, the session's back-reference is cleared and marked
      // modified, and a separate session sync is started.
      if (linkedSessionUuid != null && !linkedSessionUuid.isEmpty()) {
        final Session session = Session.fetchSessions(linkedSessionUuid);
        session.journal_entry_journal_uuid = "";
        session.last_modified = System.currentTimeMillis() / 1000l;
        session.sync_status_2 = UserPrefDefinitions.sync_status.object_modifed.getValue();
        session.update();
        BaseActivity.beginSync("BaseActivity_SessionSync");
      }
      // The list is reloaded because this adapter does not observe database changes itself.
      journalListFragment.refreshAdapter();

      // On tablets the editor is visible beside the list, so it is told to hide this entry.
      if (!BaseActivity.isPhone) {
        Bundle bundle = new Bundle();
        bundle.putString("ACTION", "HIDE");
        bundle.putString("JOURNAL_UUID", tempJournal.journal_uuid);
        JournalEditFragment.getInstance().updateView(bundle);
      }
      break;
    case R.id.vgJournalItem:
      // Any open swipe row is closed immediately, without animation, before the entry is shown.
      if (curSwipeLayout != null) {
        curSwipeLayout.close(false, false);
        curSwipeLayout = null;
      }
      Bundle bundle = new Bundle();
      bundle.putString("ACTION", "SHOW");
      bundle.putString("JOURNAL_UUID", tempJournal.journal_uuid);
      // On tablets the existing editor is updated and the list redrawn. On phones the bundle
      // becomes the fragment's arguments and the fragment replaces the current one.
      if (!BaseActivity.isPhone) {
        editFragmentPhone.updateView(bundle);
        notifyDataSetChanged();

      } else {
        editFragmentPhone.setArguments(bundle);
        JournalFragment.getInstance().replaceFragment(editFragmentPhone);
      }

      break;
    }
  }

  @Override
  public int getSwipeLayoutResourceId(int i) {
    return i;
  }
}
