package com.belletra.libota;

/**
 * The interface for version callback
 */
public interface IVersionCallback {
     /**
      * onCallback
      * @param majorVersion  major version
      * @param subVersion    sub version
      */
     public void onCallback(int majorVersion, int subVersion);
}
