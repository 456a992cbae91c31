package com.bridato.syncdrive.android.ui.gui.fragments;

import android.support.v4.app.Fragment;

/**
 * A host activity that swaps the fragment it shows. Replacing with null closes the page.
 */
public interface FragmentsReplaceableInterface {
    void replaceFragment(Fragment fragment);
}
