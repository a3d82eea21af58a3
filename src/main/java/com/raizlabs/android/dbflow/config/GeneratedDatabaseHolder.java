package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.converter.BooleanConverter;
import com.raizlabs.android.dbflow.converter.DateConverter;

import java.util.Date;

/**
 * The holder FlowManager.init loads, written the way DBFlow's annotation processor would generate
 * it for this app.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
  public GeneratedDatabaseHolder() {
    // Converters first: Reminder_Table takes the Date converter from this holder in its
    // constructor, and User's isDefaultUser conditions compare booleans as 0/1.
    typeConverters.put(Boolean.class, new BooleanConverter());
    typeConverters.put(Date.class, new DateConverter());
    new IBDatabaseIBDatabase_Database(this);
  }
}
