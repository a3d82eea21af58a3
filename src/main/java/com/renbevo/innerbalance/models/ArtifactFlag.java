/*
 * Persistent row of two long numbers, length and value, tied to a session.
 */
package com.renbevo.innerbalance.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class ArtifactFlag extends BaseModel {
    long id;

    public long length;
    public long value;

    public Session session;
}
