package com.eldatec.libs.analytics.unity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

/**
 * A fragment without a view, added to the game's activity, whose lifecycle opens and closes the
 * analytics sessions: one session from each start of the activity to its stop.
 */
public class AnalyticsFragment extends Fragment {

    private static final String TAG = "com.eldatec.libs.analytics.AnalyticsFragment";

    public static void attach(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // A fragment already present under this tag is kept. commitAllowingStateLoss lets attach
        // run after the activity has saved its state.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            fragmentManager.beginTransaction().add(new AnalyticsFragment(), TAG).commitAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts and stops that happen before the wrapper instance exists are not counted.
        if (AnalyticsWrapper.instance != null) {
            AnalyticsWrapper.instance.openSession();
        }
    }

    @Override
    public void onStop() {
        if (AnalyticsWrapper.instance != null) {
            AnalyticsWrapper.instance.closeSession();
        }
        super.onStop();
    }
}
