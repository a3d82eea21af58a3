/*
 * Model row holding one live_ibi double and its Session.
 */
package com.renbevo.innerbalance.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class LiveIBI extends BaseModel {

    long id;


    public double live_ibi;


    public Session session;
}
