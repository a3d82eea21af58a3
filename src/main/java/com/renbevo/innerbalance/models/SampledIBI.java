/*
 * DBFlow model holding one sampled_ibi value and its owning Session.
 */
package com.renbevo.innerbalance.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class SampledIBI extends BaseModel {

  long id;
  public Session session;

  public double sampled_ibi;

}
