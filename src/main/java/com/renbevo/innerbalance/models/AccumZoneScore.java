/*
 * Persistent row pairing an integer score with the session it belongs to.
 */
package com.renbevo.innerbalance.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class AccumZoneScore extends BaseModel {

    long id;

    public int aScore;

    public Session session;


}
