/*
 * Persistent award record: key, description, award time, new flag and owning user.
 */
package com.renbevo.innerbalance.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class Award extends BaseModel{

    public long id;

    public String awardKey;

    public long dateAwarded;

    public int isNew;

    public String awardDesc;

    public User user;
}
