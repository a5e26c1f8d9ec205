/*
 * A poll choice card that shows a picture, an option label and, once voted, a result row with a
 * progress bar and percentage. reset(i) puts the card into its empty state with a lettered label,
 * and setVote switches it to the results state in either the voted style or the greyed-out style.
 * setResult then fills in the bar and the percentage text. setImage loads a picture through
 * Picasso behind a loading indicator, which one shared callback hides. The colors are read from
 * resources once, when the view is built.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.util.EnumSet;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.utils.AnimationUtils;

public class ChoiceView extends FrameLayout {

    /**
     * Resolved once in initViews. setVote and reset switch the header, bottom bar, texts and icon
     * between these values without reading resources again.
     */
    private int backgroundColor, textColor, disabledColor, darkDisabledColor;

    private ImageView voteCheck;

    private View header, bottomBar;
    private MaterialProgressBar resultProgress;
    private TextView resultOption, resultPercent;

    /**
     * One callback, built in initViews, is shared by every setImage call. The loading indicator is
     * hidden whether the load succeeds or fails.
     */
    private Callback loadCallback;

    public ChoiceView(Context context) {
        super(context);
        initViews(context);
    }

    public ChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * All three constructors run this, so every field is set before any public method can be used.
     * The layout is inflated into this view itself, which is why findViewById works on it
     * directly.
     */
    private void initViews(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.choice_view, this);
        voteCheck = findViewById(R.id.vote_check);
        header = findViewById(R.id.header);
        bottomBar = findViewById(R.id.bottom_bar);
        resultOption = findViewById(R.id.result_option);
        resultPercent = findViewById(R.id.result_percent);
        resultProgress = findViewById(R.id.result_progress);
        backgroundColor = ContextCompat.getColor(context, R.color.choiceViewBackground);
        textColor = ContextCompat.getColor(context, R.color.choiceViewText);
        disabledColor = ContextCompat.getColor(context, R.color.colorDisabled);
        darkDisabledColor = ContextCompat.getColor(context, R.color.colorDarkDisabled);

        loadCallback = new Callback() {// Picasso callback (hides the loading indicator)
            @Override
            public void onSuccess() {
                findViewById(R.id.loading).setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                findViewById(R.id.loading).setVisibility(View.GONE);
            }
        };
    }

    public void setResult(int votes, int totalVotes) {
        // Float division keeps the fraction, and the cast drops the decimals. For example, 3 of 8
        // votes gives 0.375 × 100 = 37.5, which becomes 37 and the text "37% (3)". With 0 votes of
        // 0 total, the NaN result casts to 0.
        int percentage = (int) (votes / (float) totalVotes * 100);
        resultProgress.setProgress(percentage);
        resultPercent.setText(percentage + "% (" + votes + ")");
    }

    public void setVote(boolean vote) {
        if (vote) {
            voteCheck.setImageResource(R.drawable.icon_checkbox_checked); // Change image to checked
            voteCheck.setColorFilter(0); // Reset color filter
            header.setBackgroundColor(backgroundColor); // Change header background
            bottomBar.setBackgroundColor(backgroundColor); // Change BottomBar background
            resultOption.setTextColor(textColor); // Change Result Option color
            resultPercent.setTextColor(textColor); // Change Result Percentage color
            resultProgress.getProgressDrawable().clearColorFilter(); // Reset ProgressBar color
        } else {
            voteCheck.setImageResource(R.drawable.icon_checkbox_unchecked); // Change image to unchecked
            voteCheck.setColorFilter(darkDisabledColor);
            header.setBackgroundColor(disabledColor); // Grey out header background
            bottomBar.setBackgroundColor(disabledColor); // Grey out BottomBar background
            resultOption.setTextColor(darkDisabledColor); // Grey out Result Option color
            resultPercent.setTextColor(darkDisabledColor); // Grey out Result Percentage color
            resultProgress.getProgressDrawable().setColorFilter(darkDisabledColor, PorterDuff.Mode.SRC_IN); // Set disabled ProgressBar color
        }
        // Both branches end here, so a vote in either style always shows the results layout and
        // hides the plain label. reset reverses both.
        findViewById(R.id.label_option).setVisibility(View.GONE); // Hide empty layout
        findViewById(R.id.result_layout).setVisibility(View.VISIBLE); // Show results layout
    }

    public void showBottomBar(Boolean showBottomBar) {
        if (showBottomBar){
            bottomBar.setVisibility(VISIBLE);
        } else {
            bottomBar.setVisibility(GONE);
        }
    }

    public View getHeader(){
        return this.header;
    }

    public void animatedLike() {
        // The confirmation image is looked up on each call and handed to AnimationUtils, which
        // runs the vote animation on it.
        AnimationUtils.animationVoteAnimation((ImageView) findViewById(R.id.img_confirmation));
    }

    public void reset(int i) {
        // i counts from zero, so 0 gives "A" and 2 gives "C". The same label goes into the empty
        // layout and into the result row that setVote shows later.
        String option = "" + ((char) (65 + i));
        String labelOption = getResources().getString(R.string.choice_option_n, option);
        ((TextView) findViewById(R.id.label_option)).setText(labelOption);
        resultOption.setText(labelOption);
        // Restore initial empty layout
        voteCheck.setImageResource(R.drawable.icon_checkbox_unchecked); // Change image to unchecked
        voteCheck.setColorFilter(0); // Reset image color filter
        header.setBackgroundColor(backgroundColor); // Change header background
        bottomBar.setBackgroundColor(backgroundColor); // Change Bottom bar background
        findViewById(R.id.label_option).setVisibility(View.VISIBLE); // Show empty layout
        findViewById(R.id.result_layout).setVisibility(View.GONE); // Hide results layout
        resultProgress.setProgress(0); // Reset ProgressBar value
    }

    public void setImage(Picture picture, int minSize) {
        // The indicator is shown before the request starts. loadCallback hides it again when
        // Picasso reports success or an error.
        findViewById(R.id.loading).setVisibility(View.VISIBLE); // show loading animation
        // minSize is used for both width and height, and no flags are passed.
        picture.fillWithPicasso((ImageView) findViewById(R.id.image), minSize, minSize, EnumSet.noneOf(Picture.Flag.class), loadCallback);
    }

    public void setImageTouchListener(OnTouchListener listener){
        findViewById(R.id.image).setOnTouchListener(listener);
    }
}
