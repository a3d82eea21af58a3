/*
 * Checks that Reminder.getRemainders returns stored reminders ordered by date, earliest first,
 * with each reminder's user loaded back.
 */
package com.renbevo.innerbalance.models;

import static org.junit.Assert.assertEquals;

import com.renbevo.innerbalance.IBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void reminderDatesComeBackEarliestFirst() {
        User user = ((IBApplication) RuntimeEnvironment.getApplication()).user;
        // Inserted latest first, so the order checked below can only come from the query, not from
        // insertion order.
        for (long millis : new long[]{2000000000123L, 1500000000456L}) {
            Reminder reminder = new Reminder();
            reminder.user = user;
            reminder.date = new Date(millis);
            reminder.insert();
        }

        List<Reminder> reminders = Reminder.getRemainders();
        assertEquals(new Date(1500000000456L), reminders.get(0).date);
        assertEquals(new Date(2000000000123L), reminders.get(1).date);
        // The user relation is read back from the row and matches the application's user by uuid.
        assertEquals(user.user_uuid, reminders.get(0).user.user_uuid);
    }
}
