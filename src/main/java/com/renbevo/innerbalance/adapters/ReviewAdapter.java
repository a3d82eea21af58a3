/*
 * Binds session rows from a database cursor into swipeable list items showing date, length,
 * average coherence and achievement, and turns taps into either deleting a session or opening its
 * report. newView inflates each row once and registers this adapter as the click and swipe
 * listener. bindView loads the row into a shared Session and tags the clickable views with the
 * cursor position, which onClick reads back to reload that row. The swipe callbacks keep
 * curSwipeLayout pointing at the single open row, and on Chromebook selectedPosition drives the
 * grey highlight that bindView paints.
 */
package com.renbevo.innerbalance.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cursoradapter.widget.CursorAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.fragments.ReviewHistoryFragment;
import com.renbevo.innerbalance.fragments.ReviewHistoryListFragment;
import com.renbevo.innerbalance.fragments.SessionReportFragment;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.renbevo.innerbalance.views.IBTextView;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
* Adapter for the review listview
* */
public class ReviewAdapter extends CursorAdapter implements SwipeAdapterInterface, View.OnClickListener, SwipeLayout.SwipeListener {
    private LayoutInflater inflater;
    Context context;
    /**
     * Reused by every bindView call, so its fields reflect only the row bound most recently;
     * onClick loads its own Session instead of reading this one.
     */
    Session session;
    /**
     * The row whose swipe layout is open, or null; set in onOpen, cleared in onClose and after an
     * item tap.
     */
    SwipeLayout curSwipeLayout;
    SimpleDateFormat dateFormat;
    DecimalFormat decimalFormat = new DecimalFormat("0.00");
    ReviewHistoryListFragment reviewHistoryListFragment;
    /**
     * Cursor position of the last tapped row; -1 matches no row because cursor positions start at
     * 0.
     */
    int selectedPosition = -1;

    public ReviewAdapter(Context context, Cursor cursor, ReviewHistoryListFragment reviewHistoryListFragment) {
        
        super(context, cursor, 0);
        this.context = context;
        this.reviewHistoryListFragment = reviewHistoryListFragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        session = new Session();
        decimalFormat.getDecimalFormatSymbols().setDecimalSeparator(':');
        // Builds a locale-specific pattern from the month, day and two-digit year fields, so field
        // order and separators follow the device locale.
        String pattern = DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, "MM/dd/yy");
        dateFormat = new SimpleDateFormat(pattern);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Both the item view and the delete view arrive here, and the Integer tag set in bindView
     * identifies the cursor row.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        selectedPosition = (Integer) view.getTag();

        Session session = new Session();
        // CursorAdapter.getItem moves the shared cursor to that position and returns it, so the
        // row is loaded before any rebinding moves the cursor again.
        Cursor cursor = (Cursor) this.getItem((Integer) view.getTag());
        session.getModelAdapter().loadFromCursor(FlowCursor.from(cursor), session);

        if (id == R.id.vgDelete) {
            // A session still marked as created is removed outright. Any other status is kept in
            // the table, flagged is_deleted, marked modified and stamped with last_modified in
            // epoch seconds.
            if (session.sync_status_2 == UserPrefDefinitions.sync_status.object_created.getValue()) {
                session.delete();
            } else {
                session.is_deleted = 1;
                session.sync_status_2 = UserPrefDefinitions.sync_status.object_modifed.getValue();
                session.last_modified = System.currentTimeMillis() / 1000;
                session.update();
            }

            // Requeries the list so the removed or flagged session drops out of the rows.
            reviewHistoryListFragment.refreshAdapter();

            // On non-phone layouts the report fragment is told in place to HIDE the report for
            // this session UUID.
            if(!BaseActivity.isPhone){

                Bundle bundle = new Bundle();
                bundle.putString("ACTION", "HIDE");
                bundle.putString("SESSION_UUID", session.session_uuid);

                SessionReportFragment.getInstance().updateView(bundle);
            }

        } else if (id == R.id.vgItem) {
        	// On Chromebook, highlight the clicked item as selected.
            if(BaseActivity.isChromebook){
                // Colours the tapped row at once. notifyDataSetChanged then rebinds every row, and
                // bindView repaints them from selectedPosition, grey for this one and white for
                // the rest.
                view.setBackgroundColor(Color.parseColor("#cccccc"));
                notifyDataSetChanged();


            }

            SessionReportFragment sessionReportFragment = SessionReportFragment.getInstance();
            Bundle bundle = new Bundle();
            bundle.putString("ACTION", "REVIEW");
            bundle.putString("SESSION_UUID", session.session_uuid);

            // Non-phone layouts update the existing report fragment directly. On phones the bundle
            // becomes the fragment's arguments and the fragment is swapped in, unless it is
            // already added.
            if(!BaseActivity.isPhone){
                sessionReportFragment.updateView(bundle);
            } else {
                if (!sessionReportFragment.isAdded()) {
                    sessionReportFragment.setArguments(bundle);
                    ReviewHistoryFragment.replaceFragment(sessionReportFragment);
                }
            }

            // The false argument suppresses the close callbacks, so onClose will not clear the
            // field, and it is nulled here by hand.
            if (curSwipeLayout != null) {
                curSwipeLayout.close(true, false);
                curSwipeLayout = null;
            }
        }
    }

    @Override
    public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {
    }

    /**
     * Keeps at most one row open: when a different row starts opening, the previously open one is
     * closed.
     */
    @Override
    public void onStartOpen(SwipeLayout swipeLayout) {
        if (curSwipeLayout != null
                && curSwipeLayout != swipeLayout) {
            curSwipeLayout.close(true, false);
        }
    }

    @Override
    public void onStartClose(SwipeLayout swipeLayout) {
    }

    @Override
    public void onOpen(SwipeLayout swipeLayout) {
        curSwipeLayout = swipeLayout;
    }

    /**
     * Compares before clearing because the old row's close can finish after the new row's onOpen.
     * An unconditional reset would drop the reference to the row that is now open.
     */
    @Override
    public void onClose(SwipeLayout swipeLayout) {
        if (curSwipeLayout == swipeLayout) {
            curSwipeLayout = null;
        }
    }

    @Override
    public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return position;
    }

    /**
     * Called only when no recycled row is available, so the lookups, listener setup and default
     * colours happen once per row view.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View convertView = inflater.inflate(R.layout.view_review_listitem, viewGroup, false);
        ReviewAdapter.ViewHolder viewHolder = new ReviewAdapter.ViewHolder();

        viewHolder.txtDate = (IBTextView) convertView.findViewById(R.id.txtdate_review);
        viewHolder.txtLength = (IBTextView) convertView.findViewById(R.id.txtlength_review);
        viewHolder.txtCoherence = (IBTextView) convertView.findViewById(R.id.txtcoherence_review);
        viewHolder.txtAchievement = (IBTextView) convertView.findViewById(R.id.txtachievement_review);
        viewHolder.reviewForwardImg = (ImageView) convertView.findViewById(R.id.imgreview);
        viewHolder.vgItem = convertView.findViewById(R.id.vgItem);
        viewHolder.vgDelete = convertView.findViewById(R.id.vgDelete);
        viewHolder.rl_lisyview = (RelativeLayout) convertView.findViewById(R.id.rl_lisyview);

        // The holder is stored as the tag so bindView can reach the child views without searching
        // again.
        convertView.setTag(viewHolder);
        viewHolder.vgItem.setOnClickListener(this);
        viewHolder.vgDelete.setOnClickListener(this);
        SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);
        swipeLayout.addSwipeListener(this);

        viewHolder.vgItem.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
         viewHolder.reviewForwardImg.setImageResource(R.drawable.icn_forward);
        viewHolder.txtDate.setTextColor(context.getResources().getColor(R.color.textColor));
        viewHolder.txtLength.setTextColor(context.getResources().getColor(R.color.textColor));
        viewHolder.txtCoherence.setTextColor(context.getResources().getColor(R.color.textColor));
        viewHolder.txtAchievement.setTextColor(context.getResources().getColor(R.color.textColor));



        return convertView;
    }

    /**
     * Cached child views of one row; pos holds the cursor position from the last bind.
     */
    public static class ViewHolder {
        IBTextView txtDate;
        IBTextView txtLength;
        IBTextView txtAchievement;
        IBTextView txtCoherence;
        View vgItem;
        View vgDelete;
        RelativeLayout rl_lisyview;

        ImageView reviewForwardImg;
        int pos;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        ReviewAdapter.ViewHolder viewHolder = (ReviewAdapter.ViewHolder) convertView.getTag();

        session.getModelAdapter().loadFromCursor(FlowCursor.from(cursor), session);

        /**
         * Get Data from the cursor
         * */
        viewHolder.txtDate.setText(dateFormat.format(session.date_created*1000L));
        // The length is treated as seconds and also stored back on the shared session. For example
        // 754 gives mins 12 and secs 34, shown as "12:34".
        session.session_length = (session.ibi_end_time - session.ibi_start_time);
        int mins = (int) (session.session_length / 60);
        int secs = (int) (session.session_length % 60);
        viewHolder.txtLength.setText(String.format("%02d:%02d", mins, secs));
        // Rounds to one decimal: 3.46 becomes round(34.6) = 35, then 35 / 10f = 3.5.
        viewHolder.txtCoherence.setText(""+ Math.round(session.avg_coh_score*10)/10f);
        viewHolder.txtAchievement.setText(""+session.achievement);

        convertView.setVisibility(View.GONE);
        convertView.setVisibility(View.VISIBLE);
        /**
         * Store position to mark selected position
         * */
        int pos = cursor.getPosition();

        viewHolder.pos = pos;

        // These tags are the positions onClick casts back to Integer to find the row.
        viewHolder.vgDelete.setTag(new Integer(pos));
        viewHolder.vgItem.setTag(new Integer(pos));

        // Resets the colours because a recycled view may still carry the highlight from another
        // position.
        viewHolder.vgItem.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        viewHolder.reviewForwardImg.setImageResource(R.drawable.icn_forward);
        viewHolder.txtDate.setTextColor(context.getResources().getColor(R.color.textColor));
        viewHolder.txtLength.setTextColor(context.getResources().getColor(R.color.textColor));
        viewHolder.txtCoherence.setTextColor(context.getResources().getColor(R.color.textColor));
        viewHolder.txtAchievement.setTextColor(context.getResources().getColor(R.color.textColor));

        // On Chromebook the primary background is replaced: grey for the selected position, white
        // for every other row.
        if(BaseActivity.isChromebook){
            if(selectedPosition == pos){
                viewHolder.vgItem.setBackgroundColor(Color.parseColor("#cccccc"));
            } else{
                viewHolder.vgItem.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }
    }

}
