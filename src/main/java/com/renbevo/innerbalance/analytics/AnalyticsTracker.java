/*
 * Measures the milliseconds spent in each app area per session through one shared instance. Each
 * area has a private start timestamp, where 0 means not running, and a public running total.
 * Starting an area stamps its start and, if no overall span is open, stamps the overall start too.
 * Pausing or stopping adds now minus start to the area's total and clears the start, and the
 * overall span is banked once no area is running. Switching starts one area and stops all the
 * others, so the overall span stays open.
 */
package com.renbevo.innerbalance.analytics;

public class AnalyticsTracker {

	private static AnalyticsTracker analyticsTracker = null;
	/**
	 * Accumulated milliseconds per area. Only pause or stop adds to them, and only
	 * reset_time_tracker zeroes them. Overall counts wall time while at least one area runs, not
	 * the sum of the areas. For example, two areas started together and stopped one second later
	 * add 1000 each to their own totals but only 1000 to overall.
	 */
	public long session_time_spent_mandala = 0,
				session_time_spent_chaser = 0,
				session_time_spent_inspiration = 0,
				session_time_spent_advanced_view = 0,
				session_time_spent_journal = 0,
				session_time_spent_review = 0,
				session_time_spent_guides = 0,
				session_time_spent_heartcloud = 0,
				session_time_spent_overall = 0;

	public enum TrackerItem {MANDALA, CHASER, INSPIRATION, ADVANCED_VIEW, JOURNAL, REVIEW, GUIDES, HEARTCLOUD}
	public TrackerItem session_current_item = null;

	/**
	 * Epoch-millisecond start of each open span, with 0 marking a closed span. This is why every
	 * banking step checks for a nonzero start before adding.
	 */
	private long session_time_start_mandala = 0,
			session_time_start_chaser = 0,
			session_time_start_inspiration = 0,
			session_time_start_advanced_view = 0,
			session_time_start_journal = 0,
			session_time_start_review = 0,
			session_time_start_guides = 0,
			session_time_start_heartcloud = 0,
			session_time_start_overall = 0;

	/**
	 * Returns the one shared tracker and builds it on the first call; the null check has no
	 * locking.
	 */
	public static AnalyticsTracker getInstance() {
		if (analyticsTracker == null) {
			analyticsTracker = new AnalyticsTracker();
		}
		return analyticsTracker;
	}

	/**
	 * Zeroes only the totals and leaves the start timestamps in place. An area still running keeps
	 * counting, and its next pause adds the whole span since its start to the fresh total.
	 */
	public void reset_time_tracker() {
        session_time_spent_mandala = 0;
		session_time_spent_chaser = 0;
		session_time_spent_inspiration = 0;
		session_time_spent_advanced_view = 0;
		session_time_spent_journal = 0;
		session_time_spent_review = 0;
		session_time_spent_guides = 0;
		session_time_spent_heartcloud = 0;
		session_time_spent_overall = 0;
    }

    /**
     * The overall start is set only when no overall span is open, so starting a second area leaves
     * it in place. A null item matches no branch and opens only the overall span.
     */
    public void start_time_tracker(TrackerItem item) {
		if(session_time_start_overall == 0)
			session_time_start_overall = System.currentTimeMillis();

		if(item == TrackerItem.MANDALA)
			session_time_start_mandala = System.currentTimeMillis();
		else if(item == TrackerItem.CHASER)
			session_time_start_chaser = System.currentTimeMillis();
		else if(item == TrackerItem.INSPIRATION)
			session_time_start_inspiration = System.currentTimeMillis();
		else if(item == TrackerItem.ADVANCED_VIEW)
			session_time_start_advanced_view = System.currentTimeMillis();
		else if(item == TrackerItem.JOURNAL)
			session_time_start_journal = System.currentTimeMillis();
		else if(item == TrackerItem.REVIEW)
			session_time_start_review = System.currentTimeMillis();
		else if(item == TrackerItem.GUIDES)
			session_time_start_guides = System.currentTimeMillis();
		else if(item == TrackerItem.HEARTCLOUD)
			session_time_start_heartcloud = System.currentTimeMillis();

    }

	/**
	 * Adds elapsed time and clears the start timestamp. Starting at 1000 and pausing at 3000
	 * adds 2000, and a later pause or stop adds nothing until the item is started again.
	 */
	public void pause_time_tracker(TrackerItem item) {

		if(item == TrackerItem.MANDALA && session_time_start_mandala != 0) {
			session_time_spent_mandala += System.currentTimeMillis() - session_time_start_mandala;
			session_time_start_mandala = 0;
		}
		else if(item == TrackerItem.CHASER && session_time_start_chaser != 0) {
			session_time_spent_chaser += System.currentTimeMillis() - session_time_start_chaser;
			session_time_start_chaser = 0;
		}
		else if(item == TrackerItem.INSPIRATION && session_time_start_inspiration != 0) {
			session_time_spent_inspiration += System.currentTimeMillis() - session_time_start_inspiration;
			session_time_start_inspiration = 0;
		}
		else if(item == TrackerItem.ADVANCED_VIEW && session_time_start_advanced_view != 0) {
			session_time_spent_advanced_view += System.currentTimeMillis() - session_time_start_advanced_view;
			session_time_start_advanced_view = 0;
		}
		else if(item == TrackerItem.JOURNAL && session_time_start_journal != 0) {
			session_time_spent_journal += System.currentTimeMillis() - session_time_start_journal;
			session_time_start_journal = 0;
		}
		else if(item == TrackerItem.REVIEW && session_time_start_review != 0) {
			session_time_spent_review += System.currentTimeMillis() - session_time_start_review;
			session_time_start_review = 0;
		}
		else if(item == TrackerItem.GUIDES && session_time_start_guides != 0) {
			session_time_spent_guides += System.currentTimeMillis() - session_time_start_guides;
			session_time_start_guides = 0;
		}
		else if(item == TrackerItem.HEARTCLOUD && session_time_start_heartcloud != 0) {
			session_time_spent_heartcloud += System.currentTimeMillis() - session_time_start_heartcloud;
			session_time_start_heartcloud = 0;
		}

		// Overall time is banked only when no item has a start set, so pausing the last running
		// item closes the overall span.
		if(session_time_start_overall != 0 && session_time_start_mandala == 0 && session_time_start_chaser == 0 && session_time_start_inspiration == 0 && session_time_start_advanced_view == 0 && session_time_start_journal == 0 && session_time_start_review == 0 && session_time_start_guides == 0 && session_time_start_heartcloud == 0) {
			session_time_spent_overall += System.currentTimeMillis() - session_time_start_overall;
			session_time_start_overall = 0;
		}
	}

	/**
	 * Runs the same steps as pause_time_tracker. Stopping an area that is not running adds
	 * nothing, and the overall span closes only when this was the last running area.
	 */
	public void stop_time_tracker(TrackerItem item) {
		if(item == TrackerItem.MANDALA && session_time_start_mandala != 0) {
			session_time_spent_mandala += System.currentTimeMillis() - session_time_start_mandala;
			session_time_start_mandala = 0;
		}
		else if(item == TrackerItem.CHASER && session_time_start_chaser != 0) {
			session_time_spent_chaser += System.currentTimeMillis() - session_time_start_chaser;
			session_time_start_chaser = 0;
		}
		else if(item == TrackerItem.INSPIRATION && session_time_start_inspiration != 0) {
			session_time_spent_inspiration += System.currentTimeMillis() - session_time_start_inspiration;
			session_time_start_inspiration = 0;
		}
		else if(item == TrackerItem.ADVANCED_VIEW && session_time_start_advanced_view != 0) {
			session_time_spent_advanced_view += System.currentTimeMillis() - session_time_start_advanced_view;
			session_time_start_advanced_view = 0;
		}
		else if(item == TrackerItem.JOURNAL && session_time_start_journal != 0) {
			session_time_spent_journal += System.currentTimeMillis() - session_time_start_journal;
			session_time_start_journal = 0;
		}
		else if(item == TrackerItem.REVIEW && session_time_start_review != 0) {
			session_time_spent_review += System.currentTimeMillis() - session_time_start_review;
			session_time_start_review = 0;
		}
		else if(item == TrackerItem.GUIDES && session_time_start_guides != 0) {
			session_time_spent_guides += System.currentTimeMillis() - session_time_start_guides;
			session_time_start_guides = 0;
		}
		else if(item == TrackerItem.HEARTCLOUD && session_time_start_heartcloud != 0) {
			session_time_spent_heartcloud += System.currentTimeMillis() - session_time_start_heartcloud;
			session_time_start_heartcloud = 0;
		}

		if(session_time_start_overall != 0 && session_time_start_mandala == 0 && session_time_start_chaser == 0 && session_time_start_inspiration == 0 && session_time_start_advanced_view == 0 && session_time_start_journal == 0 && session_time_start_review == 0 && session_time_start_guides == 0 && session_time_start_heartcloud == 0) {
			session_time_spent_overall += System.currentTimeMillis() - session_time_start_overall;
			session_time_start_overall = 0;
		}
	}

	/**
	 * Does nothing unless an overall span is already open, so it cannot begin tracking from idle;
	 * start_time_tracker does that.
	 */
	public void switch_time_tracker(TrackerItem item) {
    	if(session_time_start_overall == 0)
    		return ;

    	// Starting the new area before stopping the rest keeps one start nonzero, so none of the
    	// stop calls finds every area closed, and the overall span stays open. For example, with
    	// MANDALA running since 1000, switching to JOURNAL at 5000 stamps JOURNAL at 5000, adds
    	// 4000 to MANDALA and leaves overall running.
    	start_time_tracker(item);
		for(TrackerItem i : TrackerItem.values()) {
			if(i != item) {
				stop_time_tracker(i);
			}
		}
	}

}
