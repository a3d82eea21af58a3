/*
 * Serializable holder for one review's date, length, coherence and achievement, plus a list of
 * value rows. Both constructors start values as an empty list, so it stays non-null unless
 * setValues is passed null.
 */
package com.renbevo.innerbalance.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Review implements Serializable {

  long length;
  long date;
  float coherence;
  int achievement;
  /**
   * Each entry is an untyped array. Serializing a Review needs every element in these arrays to be
   * serializable too.
   */
  public ArrayList<Object[]> values;

  public ArrayList<Object[]> getValues() {
    return values;
  }

  public void setValues(ArrayList<Object[]> values) {
    this.values = values;
  }

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public long getLength() {
    return length;
  }

  public void setLength(long length) {
    this.length = length;
  }

  public float getCoherence() {
    return coherence;
  }

  public void setCoherence(float coherence) {
    this.coherence = coherence;
  }

  public int getAchievement() { return achievement; }

  public void setAchievement(int achievement) { this.achievement = achievement; }

  public Review(long date, long length, float coherence, int achievement) {
    this.date = date;
    this.length = length;
    this.coherence = coherence;
    this.achievement = achievement;
    this.values = new ArrayList<Object[]>();
  }

  public Review() {
    this.values = new ArrayList<Object[]>();
  }
}
