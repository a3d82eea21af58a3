/*
 * Persistent row holding a decimal score tied to one session.
 */
package com.renbevo.innerbalance.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class CoherenceScore extends BaseModel {

    public long id;

    public double cScore;

    public Session session;
}
