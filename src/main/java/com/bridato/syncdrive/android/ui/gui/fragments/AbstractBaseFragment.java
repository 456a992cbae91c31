package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.model.application.MctApplication;
import com.minonia.util.LogImpl;

/**
 * Base of the app's fragments: the log, and the @Inject fields filled from the app's graph.
 */
public abstract class AbstractBaseFragment extends Fragment {
    public final LogImpl mLog = new LogImpl();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MctApplication) this.getActivity().getApplication()).inject(this);
    }
}
