/*
 * Shows one draw screen: the current draw's name, description, image, participate button, the
 * user's participation count and a live countdown to its end date, followed by lists of upcoming
 * and previous draws. A DrawPresenter built in the constructor receives this fragment, and its
 * work starts on each onResume. The screen is filled through prepareView when there is a current
 * draw and through showEmpty when there is none. Both rebuild the two lists through
 * populateDrawLists. The countDownTimer field is shared by prepareView, which replaces it, and
 * onStop, which cancels it. The dialog field is kept so that participateComplete and showError can
 * dismiss it.
 */
package net.norderio.androidapps.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.Draw;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.dialogs.ParticipateDialog;
import net.norderio.androidapps.ui.presenters.DrawPresenter;
import net.norderio.androidapps.utils.RC;
import net.norderio.androidapps.utils.UIUtils;

import org.joda.time.DateTime;

public class DrawFragment extends LTMFragment {

    /**
     * Built in the constructor, so it exists before any view does.
     */
    private DrawPresenter drawPresenter;
    /**
     * Holds at most one running timer. prepareView cancels the old one before it creates the next,
     * and onStop cancels the current one.
     */
    private CountDownTimer countDownTimer;
    /**
     * Stays null until the participate button is first clicked. Each click replaces it with a new
     * dialog.
     */
    private ParticipateDialog participateDialog;

    public DrawFragment() {
        this.drawPresenter = new DrawPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // rootView comes from LTMFragment. Every other method finds its views through it, so none
        // of them may run before this one.
        rootView = inflater.inflate(R.layout.fragment_draw, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is started again on every resume, not only the first one.
        drawPresenter.onResume();
    }

    @Override
    public void onStop() {
        // The parser and the timer are stopped before super.onStop. After that, no tick writes to
        // the countdown while the fragment is stopped.
        drawPresenter.cancelParser();
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onStop();
    }

    /**
     * All three arguments must be non-null, and so must the current draw's image and end date.
     * Calling it again redraws every part of the screen and restarts the countdown.
     */
    public void prepareView(final Draw currentDraw, ArrayList<Draw> next_draws, ArrayList<Draw> prev_draws) {
        ((TextView) rootView.findViewById(R.id.name)).setText(currentDraw.getName());
        ((TextView) rootView.findViewById(R.id.description)).setText(currentDraw.getDescription());

        // The image is requested at the full screen width in pixels, with 0 as the second size, no
        // flags and no load callback.
        currentDraw.getImage().fillWithPicasso((ImageView) rootView.findViewById(R.id.image),
                getResources().getDisplayMetrics().widthPixels, 0, EnumSet.noneOf(Picture.Flag.class),
                null);

        // Views that showEmpty or an ended countdown hid are shown again.
        setCurrentDrawShown(true);

        // The participate button has three states. Guests get the login chooser. Logged-in users
        // with zero points get a disabled look and no click listener. Everyone else opens the
        // participation dialog. Each call starts from the button's label and look in the layout.
        ((TextView) rootView.findViewById(R.id.participate_button)).setText(getString(R.string.draw_participate));
        // The normal background is set again here because the zero-points branch below swaps it
        // for the disabled one.
        rootView.findViewById(R.id.participate_button).setBackgroundResource(R.drawable.background_button);
        // The login state is checked each time the view is prepared, not when the button is
        // clicked.
        if (!UserDataSource.isLogged()) {
            rootView.findViewById(R.id.participate_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIUtils.showLoginChooser((LTMActivity) getActivity());
                }
            });
        } else if (drawPresenter.getUserPoints() == 0){
            ((TextView) rootView.findViewById(R.id.participate_button)).setText(getString(R.string.draw_no_points));
            rootView.findViewById(R.id.participate_button).setBackgroundResource(R.drawable.background_disabled_button);
            // Clearing the listener also drops a listener that an earlier call may have set.
            rootView.findViewById(R.id.participate_button).setOnClickListener(null);
        } else {
            rootView.findViewById(R.id.participate_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The points are read again at click time. If they are no longer above zero,
                    // the click does nothing.
                    if (drawPresenter.getUserPoints() > 0) {
                        // Each click shows a new dialog. The presenter is handed to it so the
                        // dialog can act through the same presenter.
                        participateDialog = new ParticipateDialog();
                        participateDialog.setPresenter(drawPresenter);
                        participateDialog.show(getActivity().getSupportFragmentManager(), "participate");
                    }
                }
            });
        }
        // The participation line has three forms: a fixed text for zero, a singular text for one,
        // and a formatted count for anything above one.
        if (currentDraw.getUserParticipations() == 0) {
            ((TextView) rootView.findViewById(R.id.current_participations)).setText(getString(R.string.draw_no_participations));
        } else {
            String text;
            if (currentDraw.getUserParticipations() == 1) {
                text = getString(R.string.draw_current_participations_one);
            } else {
                text = getString(R.string.draw_current_participations, UIUtils.formatNumber(currentDraw.getUserParticipations(), UIUtils.NUMBER_DOTS));
            }

            // The two-argument Html.fromHtml exists only from API 24. Older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((TextView) rootView.findViewById(R.id.current_participations)).setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            }else{
                ((TextView) rootView.findViewById(R.id.current_participations)).setText(Html.fromHtml(text));
            }
        }
        // The old timer is cancelled first. Without this, two timers could write to the same
        // countdown view.
        if (countDownTimer != null)
            countDownTimer.cancel();
        // The length is the end date minus the current time in milliseconds, and the timer ticks
        // once a second. If the end date has already passed, the length is zero or negative, and
        // CountDownTimer goes straight to onFinish.
        countDownTimer = new CountDownTimer(currentDraw.getDateTo().getTime() - DateTime.now().getMillis(), 1000) {
            @Override
            public void onTick(long l) {
                try {

                    // The remaining milliseconds are split into days, hours, minutes and seconds.
                    // For example, l = 97,265,000 gives 97,265 seconds. That is 1 day with 10,865
                    // left over, then 3 hours with 65 left over, then 1 minute and 5 seconds.
                    long totalSeconds = l / 1000;
                    int days = (int) totalSeconds / (24 * 60 * 60);
                    long rest = totalSeconds - days * 24 * 60 * 60;
                    int hours = (int) rest / (60 * 60);
                    rest = rest - hours * 60 * 60;
                    int minutes = (int) rest / 60;
                    rest = rest - minutes * 60;
                    long seconds = rest;

                    // More than one day uses the plural day word, exactly one uses the singular,
                    // and under a day the day part is left out.
                    if (days > 1) {
                        ((TextView) rootView.findViewById(R.id.countdown)).setText(days + " " + getString(R.string.generic_days) + " " + hours + "h " + minutes + "m " + seconds + "s");
                    } else if (days == 1) {
                        ((TextView) rootView.findViewById(R.id.countdown)).setText(days + " " + getString(R.string.generic_day) + " " + hours + "h " + minutes + "m " + seconds + "s");
                    } else {
                        ((TextView) rootView.findViewById(R.id.countdown)).setText(hours + "h " + minutes + "m " + seconds + "s");
                    }
                } catch (Exception ex) {
                    // Any exception here is only logged. That tick is skipped and the timer keeps
                    // running.
                    RC.log(Log.ERROR, "CountDownTimer " + ex.getMessage());
                }
            }

            @Override
            public void onFinish() {
                ((TextView) rootView.findViewById(R.id.countdown)).setText(getString(R.string.draw_end));
                // When the draw has ended, the button is hidden so nobody can take part any more.
                rootView.findViewById(R.id.participate_button).setVisibility(View.GONE);
            }
        };
        countDownTimer.start();

        // The lists are rebuilt on every call, together with the current draw.
        populateDrawLists(next_draws, prev_draws);

    }

    /**
     * Rebuilds both lists from scratch. Old rows are removed first so repeated calls never
     * duplicate them. An empty list hides both its label and its container, and a non-empty one
     * shows them again.
     */
    private void populateDrawLists(ArrayList<Draw> next_draws, ArrayList<Draw> prev_draws) {
        ((LinearLayout) rootView.findViewById(R.id.next_layout)).removeAllViews();
        ((LinearLayout) rootView.findViewById(R.id.prev_layout)).removeAllViews();

        // The upcoming-draws section is hidden when its list is empty.
        if (next_draws.isEmpty()) {
            rootView.findViewById(R.id.next_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.next_layout).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.next_label).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.next_layout).setVisibility(View.VISIBLE);
            for (Draw draw : next_draws) {
                // The row is inflated against the container so it gets the right layout params. It
                // is not attached here because addView adds it at the end of the loop.
                final View drawView = LayoutInflater.from(getContext()).inflate(R.layout.partial_draw,
                        (LinearLayout) rootView.findViewById(R.id.next_layout), false);
                ((TextView) drawView.findViewById(R.id.name)).setText(draw.getName());
                // A new formatter is made for each row. It uses a two-digit day and month and a
                // four-digit year, in the default locale, and the two dates are joined by the
                // draw_to string.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                ((TextView) drawView.findViewById(R.id.date)).setText(dateFormat.format(draw.getDateFrom()) + " " +
                        getString(R.string.draw_to) + " " + dateFormat.format(draw.getDateTo()));

                // The thumbnail is 100 density units wide, converted to pixels. For example, a
                // density of 2.0 gives 200 px. Whether the load succeeds or fails, the row's own
                // spinner is hidden.
                draw.getImage().fillWithPicasso((ImageView) drawView.findViewById(R.id.image),
                        (int) (100 * AppApplication.getScreenDensity()), 0, EnumSet.noneOf(Picture.Flag.class),
                        new Callback() {
                            @Override
                            public void onSuccess() {
                                drawView.findViewById(R.id.loading).setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                drawView.findViewById(R.id.loading).setVisibility(View.GONE);
                            }
                        });
                ((LinearLayout) rootView.findViewById(R.id.next_layout)).addView(drawView);
            }
        }

        // Previous draws are built like upcoming ones, with an extra winner line.
        if (prev_draws.isEmpty()) {
            rootView.findViewById(R.id.prev_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.prev_layout).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.prev_label).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.prev_layout).setVisibility(View.VISIBLE);
            for (Draw draw : prev_draws) {
                final View drawView = LayoutInflater.from(getContext()).inflate(R.layout.partial_draw,
                        (LinearLayout) rootView.findViewById(R.id.prev_layout), false);
                ((TextView) drawView.findViewById(R.id.name)).setText(draw.getName());
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                ((TextView) drawView.findViewById(R.id.date)).setText(dateFormat.format(draw.getDateFrom()) + " " +
                        getString(R.string.draw_to) + " " + dateFormat.format(draw.getDateTo()));

                draw.getImage().fillWithPicasso((ImageView) drawView.findViewById(R.id.image),
                        (int) (100 * AppApplication.getScreenDensity()), 0, EnumSet.noneOf(Picture.Flag.class),
                        new Callback() {
                            @Override
                            public void onSuccess() {
                                drawView.findViewById(R.id.loading).setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                drawView.findViewById(R.id.loading).setVisibility(View.GONE);
                            }
                        });
                // The winner view is made visible only in previous-draw rows. Upcoming rows keep
                // the visibility the layout gives them.
                drawView.findViewById(R.id.winner).setVisibility(View.VISIBLE);
                // When there is no winner, the in-process text is shown. Otherwise the winner is
                // put into an HTML string resource, which is parsed the same way as the
                // participation text.
                if (draw.getWinner() != null) {
                    String winnerString = getString(R.string.draw_winner, draw.getWinner());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ((TextView) drawView.findViewById(R.id.winner)).setText(Html.fromHtml(winnerString, Html.FROM_HTML_MODE_LEGACY));
                    }else{
                        ((TextView) drawView.findViewById(R.id.winner)).setText(Html.fromHtml(winnerString));
                    }

                } else {
                    ((TextView) drawView.findViewById(R.id.winner)).setText(getString(R.string.draw_in_process));
                }
                ((LinearLayout) rootView.findViewById(R.id.prev_layout)).addView(drawView);
            }
        }

    }

    /**
     * Nothing is done if the activity is gone or finishing. Otherwise the method expects the
     * dialog that the participate button opened.
     */
    public void participateComplete(ArrayList<Medal> medals, Points all_points) {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // dismissAllowingStateLoss still works after the activity has saved its state, where a
        // plain dismiss would throw.
        participateDialog.dismissAllowingStateLoss();
        // The draw is reloaded through the presenter, and then any earned medals and the points
        // total are shown by the activity.
        drawPresenter.reload();
        ((LTMActivity) getActivity()).getMedalsManager().showMedals(medals, all_points);
    }

    public void hideLoading() {
        // The loading overlay is only ever hidden here, never shown again.
        rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    @Override
    public void showError(String message) {
        // An open participate dialog is closed first, so the error is not shown behind it.
        if (participateDialog != null && participateDialog.isVisible())
            participateDialog.dismiss();
        super.showError(message);
    }

    /**
     * Shows or hides the current draw's views. Hidden, the texts stay INVISIBLE and keep the space
     * they occupy, whereas GONE on the image and button removes it.
     */
    private void setCurrentDrawShown(boolean shown) {
        // Hidden texts keep their space and hidden media give theirs up, so the layout below does
        // not jump when only text is hidden.
        int textVisibility = shown ? View.VISIBLE : View.INVISIBLE;
        int mediaVisibility = shown ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.title).setVisibility(textVisibility);
        rootView.findViewById(R.id.name).setVisibility(textVisibility);
        rootView.findViewById(R.id.countdown).setVisibility(textVisibility);
        rootView.findViewById(R.id.current_participations).setVisibility(textVisibility);
        rootView.findViewById(R.id.image).setVisibility(mediaVisibility);
        rootView.findViewById(R.id.participate_button).setVisibility(mediaVisibility);
    }

    /**
     * Used when there is no current draw. The description view is reused as the message, set to 18
     * sp and centred. The upcoming and previous lists are still shown.
     */
    public void showEmpty(ArrayList<Draw> next_draws, ArrayList<Draw> prev_draws) {
        setCurrentDrawShown(false);

        ((TextView) rootView.findViewById(R.id.description)).setText(getString(R.string.draw_no_current));
        ((TextView) rootView.findViewById(R.id.description)).setTextSize(18);
        ((TextView) rootView.findViewById(R.id.description)).setGravity(Gravity.CENTER);

        populateDrawLists(next_draws, prev_draws);
    }

}
