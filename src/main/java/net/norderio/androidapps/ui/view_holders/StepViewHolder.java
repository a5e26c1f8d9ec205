/*
 * Renders one step of a steps post. If the step has a title, the title is shown. If not, a bold,
 * enlarged step number on a rounded background is put in front of the description. The HTML
 * description is turned into spans through a custom tag handler, trailing newlines are cut off,
 * and links are made clickable. An optional image gets its aspect ratio before it loads. isLast
 * matters only when the step has no image.
 */
package net.norderio.androidapps.ui.view_holders;

import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.PostStep;
import net.norderio.androidapps.ui.custom_views.RatioImageView;
import net.norderio.androidapps.ui.custom_views.RoundedBackgroundSpan;
import net.norderio.androidapps.utils.HtmlTagHandler;

/**
 * Post Step Item
 */
public class StepViewHolder extends RecyclerView.ViewHolder {

    public StepViewHolder(View itemView) {
        super(itemView);
    }

    public void render(PostStep postStep, boolean isLast) {
        // Built in order: the number badge and a space (only when there is no title), then the
        // converted description. This order keeps the badge spans starting at offset 0.
        SpannableStringBuilder description  = new SpannableStringBuilder();


        // Step title if it exists
        if(postStep.getTitle() != null) {
            // When a title is shown, no step number goes in front of the description.
            itemView.findViewById(R.id.step_title).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.step_title)).setText(postStep.getTitle());
        }


        else {
            itemView.findViewById(R.id.step_title).setVisibility(View.GONE);

            // Turns dp into pixels for the badge: at density 2.0, 8dp becomes 16 pixels and 1dp
            // becomes 2.
            float density = AppApplication.getScreenDensity();

            // ------ Step index
            // Step number with bold font and big size
            description.append(Integer.toString(postStep.getNumber()));
            // At this point the builder holds only the digits, so each span covers just the
            // number. For example, step 12 gives spans over 0..2.
            description.setSpan(new StyleSpan(Typeface.BOLD), 0, description.length(), 0);
            description.setSpan(new RelativeSizeSpan(1.2F), 0, description.length(), 0);
            // Every size passed here is a dp value multiplied by density and cast to int, which
            // drops the fraction.
            description.setSpan(new RoundedBackgroundSpan(ContextCompat.getColor(itemView.getContext(), R.color.stepIndex),
                    ContextCompat.getColor(itemView.getContext(), R.color.white),
                    (int)(8.0F * density),
                    (int)(8.0F * density),
                    (int)(6.0F * density),
                    (int)(1.0F * density),
                    0,
                    (int)(4.0F * density),
                    2.0F * density,
                    2.0F * density), 0, description.length(), 0);

            // space between step index and text
            description.append(" ");
        }


        // ------- Step description

        // Extracts step's description and sets it to the views
        final TextView descriptionTextView = (TextView) itemView.findViewById(R.id.step_description);

        // The overload that takes flags exists only from API 24 (N). Older devices use the
        // two-argument form. Both receive the same tag-overridden HTML and a handler built from
        // the TextView's paint.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            description.append(Html.fromHtml(HtmlTagHandler.overrideTags(postStep.getDescription()), Html.FROM_HTML_MODE_LEGACY, null, new HtmlTagHandler(descriptionTextView.getPaint())));
        } else {
            description.append(Html.fromHtml(HtmlTagHandler.overrideTags(postStep.getDescription()), null, new HtmlTagHandler(descriptionTextView.getPaint())));
        }

        // This removes spare \n if they exist
        String descriptionString = description.toString();
        // Html.fromHtml commonly leaves newlines after block tags. Example: "3 Mix well\n\n" ends
        // with endPosition at the 'l', and the two newlines are deleted.
        if(! descriptionString.isEmpty()) {
            int endPosition = descriptionString.length()-1;
            while (endPosition >= 0 && descriptionString.charAt(endPosition) == '\n') {
                endPosition--;
            }
            // The delete runs on the builder, not the String copy, so the spans survive. If the
            // text is all newlines, endPosition ends at -1 and the whole text is cleared.
            description.delete(endPosition + 1, description.length());
        }

        descriptionTextView.setText(description);
        // Without LinkMovementMethod, link spans from the HTML would show but not react to taps.
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Step image if it exists
        if(postStep.hasImage()) {
            itemView.findViewById(R.id.step_image_layout).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.step_image).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.step_image_loading).setVisibility(View.VISIBLE);
            ((RatioImageView)itemView.findViewById(R.id.step_image)).setRatio((float)postStep.getImage().getHeight() / (float)postStep.getImage().getWidth());

            // A new callback is made on each render; it hides this step's loading indicator on
            // success and on error.
            postStep.getImage().fillWithPicasso(((ImageView)itemView.findViewById(R.id.step_image)),
                                                0,
                                                0,
                                                EnumSet.noneOf(Picture.Flag.class),
                                                new Callback() {
                @Override
                public void onSuccess() {
                    itemView.findViewById(R.id.step_image_loading).setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    itemView.findViewById(R.id.step_image_loading).setVisibility(View.GONE);
                }
            });
        } else {
            // With no image, the last step keeps the image area's space as INVISIBLE, while other
            // steps collapse it with GONE.
            itemView.findViewById(R.id.step_image_layout).setVisibility(isLast ? View.INVISIBLE : View.GONE);
            itemView.findViewById(R.id.step_image).setVisibility(View.GONE);
            itemView.findViewById(R.id.step_image_loading).setVisibility(View.GONE);
        }
    }
}
