/*
 * Shows the fragment_meet layout as a fragment; the empty public constructor lets Android recreate
 * it.
 */
package com.dormelia.cnisxxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class meet extends Fragment {

    public meet() {
    }

    /**
     * False: the fragment manager, not inflate, adds the view to container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_meet, container, false);
    }
}
