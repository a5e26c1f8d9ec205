/*
 * Static UI helpers: a login dialog, parsing server timestamps and showing relative-age text, a
 * camera-or-gallery bottom sheet wired to an ImagesPresenter, compact number formatting, a points
 * snackbar, and tappable mention and hashtag links. Several of them read strings and resources
 * through AppApplication's context. linkifyTextView pairs a text watcher that turns @mentions and
 * #hashtags into URL spans with a touch listener that opens them through DeepLinkingUtils. Both
 * parts must be in place for the links to work.
 */
package net.norderio.androidapps.utils;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.LocaleHelper;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.dialogs.LoginDialog;
import net.norderio.androidapps.ui.presenters.ImagesPresenter;

public class UIUtils {

    /**
     * Type codes for formatNumber's second argument; any other value makes it return an empty
     * string.
     */
    public static int NUMBER_DOTS = 0;
    public static int NUMBER_CHAR = 1;
    public static int NUMBER_CHAR_DECIMALS = 2;

    public static int SCROLL_LIMIT = 5;

    public static void showLoginChooser(final LTMActivity activity) {

        if (activity.isFinishing()) {
            return;
        }

        LoginDialog dialog = new LoginDialog();
        // One transaction removes any earlier login dialog and the saved-posts fragment, then adds
        // the new dialog to the back stack so that Back undoes all of it in one step; show commits
        // the transaction.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("login_dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        Fragment prevSaved = activity.getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment);
        if (prevSaved != null) {
            ft.remove(prevSaved);
        }

        ft.addToBackStack(null);
        dialog.show(ft, "login_dialog");

    }

    public static Date parseDateFromServer(String dateString) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Server timestamps are read as Europe/Madrid wall-clock time, whatever the device's time
        // zone is.
        format.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));

        Date date = null;
        try {
            date = format.parse(dateString);
        } catch (ParseException e) {
            RC.log(Log.ERROR, "Error parsing date from server");
            RC.report(e);

            // After the error calls, the current time is returned, so callers never get null for a
            // bad string.
            date = new Date();

        }
        return date;
    }

    public static String getDateString(Date d) {
        Date now = new Date();
        String returnDate;

        // Age in milliseconds; the branches below pick the largest unit that reaches at least 1,
        // e.g. 90 minutes gives the hour_ago string and 3 hours the hours_ago string with 3.
        long milliseconds = now.getTime() - d.getTime();

        if (TimeUnit.MILLISECONDS.toDays(milliseconds) > 30) {
            // More than 30 whole days old shows an absolute day-month-year date instead of
            // relative text.
            returnDate = new SimpleDateFormat("dd-MM-yyyy").format(d);
        }
        else if ((int) TimeUnit.MILLISECONDS.toDays(milliseconds) > 0) {
            int days = (int) TimeUnit.MILLISECONDS.toDays(milliseconds);
            if (days == 1) returnDate = AppApplication.getContext().getString(R.string.day_ago);
            else returnDate = AppApplication.getContext().getString(R.string.days_ago, days);
        }

        else if ((int) TimeUnit.MILLISECONDS.toHours(milliseconds) > 0) {
            int hours = (int) TimeUnit.MILLISECONDS.toHours(milliseconds);
            if (hours == 1) returnDate = AppApplication.getContext().getString(R.string.hour_ago);
            else returnDate = AppApplication.getContext().getString(R.string.hours_ago, hours);
        }
        else if ((int) TimeUnit.MILLISECONDS.toMinutes(milliseconds) > 0) {
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(milliseconds);
            if (minutes == 1) returnDate = AppApplication.getContext().getString(R.string.minute_ago);
            else returnDate = AppApplication.getContext().getString(R.string.minutes_ago, minutes);
        } else {
            // Under a minute, 31 to 59 seconds show a seconds count and 30 or fewer show the
            // right-now string; dates in the future also end up here, because every unit count is
            // negative.
            int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(milliseconds);
            if (seconds > 30) {
                returnDate = AppApplication.getInstance().getResources().getString(R.string.seconds_ago, seconds);
            }
            else
                returnDate = AppApplication.getInstance().getResources().getString(R.string.generic_right_now);
        }

        return returnDate;
    }

    public static String getShortDateString(Date d) {
        return new SimpleDateFormat("dd/MM").format(d);
    }

    public static void showCameraGalleryChooser(final Activity activity, final ImagesPresenter presenter) {
        new BottomSheet.Builder(activity)
                .setSheet(R.menu.camera_gallery)
                .setTitle(R.string.publish_add_photo)
                .setListener(new BottomSheetListener() {
                    @Override
                    public void onSheetShown(@NonNull BottomSheet bottomSheet) {
                        //Do nothing
                    }

                    @Override
                    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem) {
                        // Camera opens the presenter's photo dialog and gallery opens its picker;
                        // any other item is ignored.
                        if (menuItem.getItemId() == R.id.camera) {
                            presenter.showPhotoDialog();
                        } else if (menuItem.getItemId() == R.id.gallery) {
                            presenter.getPhotoFromGallery();
                        }
                    }

                    @Override
                    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @DismissEvent int i) {
                    }
                })
                .show();
    }

    /**
     * NUMBER_CHAR truncates, so 1,999 gives 1k and 2,500,000 gives 2m. NUMBER_CHAR_DECIMALS keeps
     * two places in the app locale, e.g. 1,500 gives 1.50k, or 1,50k where the locale uses a
     * decimal comma. NUMBER_DOTS groups digits for the default locale. Negative numbers come back
     * unabbreviated from both abbreviating types.
     */
    public static String formatNumber(int number, int type) {
        if (type == UIUtils.NUMBER_DOTS)
            return NumberFormat.getNumberInstance().format(number);
        else if (type == UIUtils.NUMBER_CHAR)
            return number >= 1000000 ? number/1000000 + "m" : number >= 1000 ? number/1000 + "k" : Integer.toString(number);
        else if (type == UIUtils.NUMBER_CHAR_DECIMALS)
            return number >= 1000000 ? String.format(LocaleHelper.getLocale(AppApplication.getContext()), "%.2fm", number / 1000000.0d) :
                number >= 1000 ? String.format(LocaleHelper.getLocale(AppApplication.getContext()), "%.2fk", number / 1000.0d) :
                        Integer.toString(number);

        return "";
    }

    public static void showPoints(Points points, LTMActivity activity) {
        if (points != null && AppApplication.isFeatureActive(C.FEATURE_POINTS)) {
            Snackbar snackbar = Snackbar.make(activity.getRootView(), "", Snackbar.LENGTH_LONG);

            // The snackbar's own text view is hidden rather than removed, and the custom layout is
            // inserted at index 0 so it comes before the remaining children.
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
            TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
            textView.setVisibility(View.INVISIBLE);
            // Inflated without a parent, so the layout root's parameters are not applied until it
            // is added to the snackbar.
            View snackView = activity.getLayoutInflater().inflate(R.layout.checkin_points_snackbar, null);

            ImageView snackbar_image = snackView.findViewById(R.id.checkpoint_snackbar_image);
            snackbar_image.setImageResource(R.drawable.icon_points);

            TextView titlePoints = snackView.findViewById(R.id.checkpoint_snackbar_title);
            titlePoints.setText(activity.getString(R.string.generic_fmt_title_points, points.getPoints()));

            TextView descPoints = snackView.findViewById(R.id.checkpoint_snackbar_text);
            descPoints.setText(points.getDescription());

            snackbarLayout.addView(snackView, 0);
            snackbar.show();
        }
    }

    public static void linkifyTextView(final TextView textView) {

        Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            // Linkify passes the matched text here. A leading @ is dropped, so @name becomes
            // /user/name once the scheme is put in front, while #tag keeps its # and becomes
            // /search/#tag.
            public final String transformUrl(final Matcher match, String url) {

                return url.startsWith("@") ? match.group().substring(1) : match.group();
            }
        };

        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Do nothing.
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do nothing.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The patterns match @ or # followed by characters from the listed Unicode range,
                // ASCII letters, digits, underscore or hyphen. Links are added again after every
                // edit, so newly typed mentions and hashtags also become URLSpans.
                Pattern mentionsPattern = Pattern.compile("@([\u0621-\u064aA-Za-z0-9_-]+)");
                Linkify.addLinks(s, mentionsPattern,"/user/", null, filter);
                Pattern hashtagPattern = Pattern.compile("#([\u0621-\u064aA-Za-z0-9_-]+)");
                Linkify.addLinks(s, hashtagPattern,"/search/", null, filter);
            }
        });
        textView.setLinkTextColor(ContextCompat.getColor(textView.getContext(), R.color.colorPrimaryDark));
        textView.setMovementMethod(null);
        // Instead of a movement method, this listener maps a touch to a character offset and
        // handles the URLSpan found there itself.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView textView = (TextView) v;
                Object text = textView.getText();
                if (!(text instanceof Spanned)) {
                    return false;
                }

                Spannable spannable = (Spannable) text;

                int action = event.getAction();

                if (action == MotionEvent.ACTION_UP ||
                        action == MotionEvent.ACTION_DOWN) {

                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Turns view coordinates into layout coordinates by removing padding and
                    // adding the scroll offsets, before looking up the line and the character
                    // offset.
                    x -= textView.getTotalPaddingLeft();
                    y -= textView.getTotalPaddingTop();

                    x += textView.getScrollX();
                    y += textView.getScrollY();

                    Layout layout = textView.getLayout();
                    int line = layout.getLineForVertical(y);
                    int currentPositionInSpannable = layout.getOffsetForHorizontal(line, x);

                    URLSpan[] link = spannable.getSpans(
                            currentPositionInSpannable, currentPositionInSpannable, URLSpan.class);
                    // On DOWN the link text is selected as press feedback; on UP its URL is passed
                    // to DeepLinkingUtils, and the returned intent is started. Returning true
                    // consumes both events, while touches outside a link, or other actions, return
                    // false.
                    if (link.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            String url = link[0].getURL();
                            textView.getContext().startActivity(DeepLinkingUtils.getIntent(textView.getContext(), url));
                        } else if (action == MotionEvent.ACTION_DOWN) {
                            Selection.setSelection(spannable, spannable.getSpanStart(link[0]), spannable.getSpanEnd(link[0]));
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
