/*
 * DBFlow model for one session's review totals, saved through ReviewValues_Table with the session
 * kept by uuid.
 */
package com.renbevo.innerbalance.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class ReviewValues extends BaseModel {

  long id;
  public Session session;
  long date_created;
  long session_length;
  int achievement = 0;
  float avg_coh_score = 0f;
  public int avg_bpm = 0;
}
