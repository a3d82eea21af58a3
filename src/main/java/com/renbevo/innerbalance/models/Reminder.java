/*
 * Reminder rows hold a day-of-week string, a Date and a User, plus static queries that list all
 * reminders ordered by ascending date and count them.
 */
package com.renbevo.innerbalance.models;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;
import java.util.List;

public class Reminder extends BaseModel {

    long id;

    public String dayOfWeek;

    User user;

    public Date date;

    public static List<Reminder> getRemainders(){
        return SQLite.select().from(Reminder.class).orderBy(Reminder_Table.date, true).queryList();
    }
    public static int getCount(){
      Cursor cursor = SQLite.select().from(Reminder.class).query();
      try {
        // The finally block closes the cursor even if getCount throws.
        return cursor.getCount();
      } finally {
        cursor.close();
      }
    }

}
