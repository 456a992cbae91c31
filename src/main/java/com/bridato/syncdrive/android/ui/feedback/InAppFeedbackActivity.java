/*
 * Hosts the feedback fragment in the content area, passing on its launch extras, and lets that
 * fragment swap itself for another page or close the activity.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;

/**
 * Shows InAppFeedbackCommentsFragment; the intent's extras (feedback_type) are its arguments.
 * Replacing the fragment with null closes the page.
 */
public class InAppFeedbackActivity extends FragmentActivity implements FragmentsReplaceableInterface {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so adding it again here would
        // stack a second copy.
        if (savedInstanceState == null) {
            InAppFeedbackCommentsFragment fragment = new InAppFeedbackCommentsFragment();
            fragment.setArguments(this.getIntent().getExtras());
            this.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, InAppFeedbackCommentsFragment.TAG).commit();
        }
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        // A null fragment ends the activity instead of clearing the content.
        if (fragment == null) {
            this.finish();
        } else {
            this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
