/*
 * Lets the user spend points on the current draw. It shows the draw name, the user's mail, current
 * participations and available points, and it counts down to the draw's end. The presenter
 * supplies all data and receives the chosen amount. The seek bar and the min/max buttons write
 * values from 1 up to the available points into one field, and a text watcher caps typed values at
 * that maximum. A CountDownTimer updates the remaining time each second and disables the
 * participate button at the end, and it is cancelled on dismiss and on destroy.
 */
package net.norderio.androidapps.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.presenters.DrawPresenter;
import net.norderio.androidapps.utils.RC;
import net.norderio.androidapps.utils.UIUtils;

import org.joda.time.DateTime;

public class ParticipateDialog extends DialogFragment {

    private DrawPresenter presenter;
    /**
     * One per dialog instance. It is cancelled before being replaced, on dismiss and on destroy.
     */
    private CountDownTimer countDownTimer;

    /**
     * Not kept in the arguments. It must be set before the dialog is created, since onCreateDialog
     * reads it immediately. A dialog the system recreates (rotation, process restore) has none, so
     * it closes.
     */
    public void setPresenter(final DrawPresenter presenter) {
        this.presenter = presenter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        // With no presenter nothing can be filled in. The plain Dialog from super is returned only
        // to keep the non-null contract while the fragment dismisses.
        if (presenter == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_participate, null);

        ((TextView) view.findViewById(R.id.name)).setText(presenter.getCurrentDraw().getName());
        ((TextView) view.findViewById(R.id.info_mail)).setText(getString(R.string.draw_info_mail, presenter.getUserMail()));

        // Zero, one and more participations use three different strings, and counts above one are
        // formatted by UIUtils.formatNumber before insertion.
        if (presenter.getCurrentDraw().getUserParticipations() == 0){
            ((TextView) view.findViewById(R.id.current_participations)).setText(getString(R.string.draw_no_participations));
        }
        else {
            String stringParticipations = presenter.getCurrentDraw().getUserParticipations() == 1 ?
                    getString(R.string.draw_current_participations_one) :
                    getString(R.string.draw_current_participations, UIUtils.formatNumber(presenter.getCurrentDraw().getUserParticipations(), UIUtils.NUMBER_DOTS));

            // The strings carry HTML markup. On API 24 and later fromHtml needs an explicit mode,
            // and FROM_HTML_MODE_LEGACY matches the older single-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ((TextView) view.findViewById(R.id.current_participations)).setText(Html.fromHtml(stringParticipations, Html.FROM_HTML_MODE_LEGACY));
            else
                ((TextView) view.findViewById(R.id.current_participations)).setText(Html.fromHtml(stringParticipations));
        }

        // The same zero check and HTML rendering apply to the available points.
        if (presenter.getUserPoints() == 0) {
            ((TextView) view.findViewById(R.id.available_points)).setText(getString(R.string.draw_no_points));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ((TextView) view.findViewById(R.id.available_points)).setText(Html.fromHtml(getString(R.string.draw_available_points, UIUtils.formatNumber(presenter.getUserPoints(), UIUtils.NUMBER_DOTS)), Html.FROM_HTML_MODE_LEGACY));
            else
                ((TextView) view.findViewById(R.id.available_points)).setText(Html.fromHtml(getString(R.string.draw_available_points, UIUtils.formatNumber(presenter.getUserPoints(), UIUtils.NUMBER_DOTS))));
        }

        // Dismissing the dialog directly still reaches onDismiss, which stops the countdown.
        view.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // An empty field sends nothing. The watcher below replaces text that fails to parse with
        // "1". The dialog stays open after sending.
        view.findViewById(R.id.participate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((EditText) view.findViewById(R.id.points)).getText().toString().isEmpty())
                    presenter.sendParticipation(Integer.parseInt(((EditText) view.findViewById(R.id.points)).getText().toString()));
            }
        });

        ((SeekBar) view.findViewById(R.id.seek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Maps progress 0–100 to a share of the points, truncated and at least 1. With 250
            // points, progress 37 gives 250*37/100 = 92, and progress 0 gives 0, which is raised
            // to 1. Typing in the field does not move the seek bar.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((EditText) view.findViewById(R.id.points)).setText("" + Math.max(1, presenter.getUserPoints() * progress / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((EditText) view.findViewById(R.id.points)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Caps typed values at the available points: with 250 points, typing 300 turns the
            // text into "250". That setText runs this watcher again, which then finds 250 not
            // above the cap and stops. Text that fails to parse, such as a number too big for an
            // int, becomes "1".
            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if (!editable.toString().isEmpty() && Integer.parseInt(editable.toString()) > presenter.getUserPoints())
                        ((EditText) view.findViewById(R.id.points)).setText("" + presenter.getUserPoints());
                } catch (Exception e) {
                    RC.log(Log.ERROR, e.getMessage());
                    ((EditText) view.findViewById(R.id.points)).setText("1");
                }
            }
        });

        // setProgress(0) fires onProgressChanged, which writes max(1, 0) = 1 and so matches the
        // text set just before.
        view.findViewById(R.id.min_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) view.findViewById(R.id.points)).setText("1");
                ((SeekBar) view.findViewById(R.id.seek)).setProgress(0);
            }
        });

        // Progress 100 makes onProgressChanged write points*100/100, the same full amount.
        view.findViewById(R.id.max_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) view.findViewById(R.id.points)).setText("" + presenter.getUserPoints());
                ((SeekBar) view.findViewById(R.id.seek)).setProgress(100);
            }
        });

        // Drops a timer left from an earlier call on this instance, so two timers never write the
        // same view.
        if (countDownTimer != null)
            countDownTimer.cancel();

        // Runs from now to the draw's end time and ticks each second. If the end has already
        // passed, the length is zero or negative and start() calls onFinish at once.
        countDownTimer = new CountDownTimer(presenter.getCurrentDraw().getDateTo().getTime() - DateTime.now().getMillis(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    // Splits the remaining time by taking off each whole unit in turn: 93,784,000
                    // ms is 93,784 s, which gives 1 day, 2 h, 3 m and 4 s.
                    long seconds = millisUntilFinished / 1000;
                    int days = (int) seconds / (60 * 60 * 24);
                    seconds -= days * (60 * 60 * 24);
                    int hours = (int) seconds / (60 * 60);
                    seconds -= hours * (60 * 60);
                    int minutes = (int) seconds / 60;
                    seconds -= minutes * 60;

                    // More than one day uses the plural word and exactly one day the singular.
                    // Under a day the day part is left out, e.g. "2h 3m 4s".
                    if (days > 1)
                        ((TextView) view.findViewById(R.id.countdown)).setText(days + " " + getString(R.string.generic_days) + " " + hours + "h " + minutes + "m " + seconds + "s");
                    else if (days == 1)
                        ((TextView) view.findViewById(R.id.countdown)).setText(days + " " + getString(R.string.generic_day) + " " + hours + "h " + minutes + "m " + seconds + "s");
                    else
                        ((TextView) view.findViewById(R.id.countdown)).setText(hours + "h " + minutes + "m " + seconds + "s");

                } catch (Exception e){
                    RC.log(Log.ERROR, "CountDownTimer " + e.getMessage());
                }
            }

            @Override
            public void onFinish() {
                // At the end the countdown is hidden. The participate button is relabelled, greyed
                // and loses its listener, so no participation can be sent.
                view.findViewById(R.id.countdown).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.participate_button)).setText(getString(R.string.draw_end));
                view.findViewById(R.id.participate_button).setBackgroundResource(R.drawable.background_disabled_button);
                view.findViewById(R.id.participate_button).setOnClickListener(null);
            }
        };
        countDownTimer.start();


        // Only the close button ends the dialog.
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops ticks that would update a view no longer shown.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also stops the countdown when the fragment is destroyed. It keeps running while the app
        // is in the background, so the dialog still shows the time left and the draw's end.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }
}
