package com.renbevo.innerbalance.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * Mapped by EntrainmentParameter_Table. The session is stored only as its session_uuid.
 */
public class EntrainmentParameter extends BaseModel {

    /*
    Primary key for EntrainmentParameter
     */
    public long id;

    /*
    Entrainment Parameter
     */
    public double ent_param;

    /*
    link to class Session
     */
    public Session session;
}
