/*
 * Base fragment with a recreate flag, true by default and reset by setForceRecreateView.
 */
package com.renbevo.innerbalance.fragments;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment{
    protected boolean reCreateView = true;

    public void setForceRecreateView(){
        reCreateView = true;
    }
}
