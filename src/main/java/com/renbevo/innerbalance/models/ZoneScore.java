/*
 * Holds one integer zone score tied to a session, as a DBFlow model.
 */
package com.renbevo.innerbalance.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class ZoneScore extends BaseModel
{
    long id;
    public int zScore;

    public Session session;
}
