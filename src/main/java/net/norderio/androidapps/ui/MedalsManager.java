/*
 * Shows a queue of medal dialogs one at a time and then calls the activity's onShownAllMedals with
 * the points. Closing one dialog shows the next medal. While the activity is not resumed, a medal
 * is held back and shown in onResume. The activity must forward onResume and onSaveInstanceState
 * so that the resumed flag stays correct.
 */
package net.norderio.androidapps.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.dialogs.MedalDialog;
import net.norderio.androidapps.utils.RC;

public class MedalsManager implements MedalDialog.DismissListener{

    private FragmentManager fragmentManager;
    private ArrayList<Medal> pendingMedals;
    private Medal pendingMedal;
    private Points points;
    private boolean resumed;

    private final LTMActivity activity;

    public MedalsManager(LTMActivity activity) {

        fragmentManager = null;
        points = null;

        this.activity = activity;
        fragmentManager = activity.getFragmentManager();
    }

    public void showMedals(ArrayList<Medal> medals, Points points) {

        // With the "medals" feature off, the completion callback runs at once and nothing is
        // shown.
        if(!AppApplication.isFeatureActive("medals")) {
            activity.onShownAllMedals(points);
            return;
        }

        if(activity.isFinishing() || medals == null || medals.size() <= 0) {

            activity.onShownAllMedals(points);
        }  else {
            // The caller's list is used as is and emptied by remove(0) as medals are shown.
            pendingMedals = medals;
            this.points = points;
            showMedal(pendingMedals.remove(0));
        }
    }

    @Override
    public void onDismissMedalDialog() {

        // A finishing activity ends the queue early; remaining medals are skipped.
        if(activity.isFinishing() || pendingMedals == null || pendingMedals.size() <= 0) {

            activity.onShownAllMedals(points);
        }  else {

            showMedal(pendingMedals.remove(0));
        }
    }

    private void showMedal(Medal medal) {

        RC.log(Log.DEBUG, "show medal " + resumed + " " + activity.isFinishing());
        // resumed starts false, so medals asked for before the first onResume wait. Committing a
        // fragment transaction after the state is saved throws IllegalStateException, which is the
        // reason for waiting.
        if(resumed) {
            MedalDialog dialog = MedalDialog.newInstanceWithListener(medal, this);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // A dialog still under the shared tag is removed in the same transaction, so at most
            // one medal dialog is shown.
            Fragment prev = fragmentManager.findFragmentByTag("apimessage_dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            dialog.show(ft, "apimessage_dialog");
        } else {
            // Only one medal is held back here; the others stay in pendingMedals until later
            // dismissals take them.
            pendingMedal = medal;
        }
    }

    public void onResume() {

        RC.log(Log.DEBUG, "onResume MM");
        resumed = true;
        if(pendingMedal != null) {
            RC.log(Log.DEBUG, "showMedalToResume");
            showMedal(pendingMedal);
            pendingMedal = null;
        }
    }

    public void onSaveInstanceState() {

        RC.log(Log.DEBUG, "onSaveInstanceState MM");
        resumed = false;
        // When the activity is finishing with medals still queued, the callback is sent here, so
        // the caller still gets the points although the rest are never shown.
        if(activity.isFinishing() && pendingMedals != null && pendingMedals.size() > 0) {
            activity.onShownAllMedals(points);
        }
    }
}
