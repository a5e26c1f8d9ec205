/*
 * Displays one page of the onboarding flow: a layout chosen by the caller, filled with the image
 * and HTML text for step 1, 2 or 3. newInstance stores both values as fragment arguments, onCreate
 * reads them back, and onCreateView uses them.
 */
package net.norderio.androidapps.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.norderio.androidapps.R;

public class OnBoardingFragment extends Fragment {

    private int layoutResId, step;

    public static OnBoardingFragment newInstance(int layoutResId, int step) {
        OnBoardingFragment onBoardingFragment = new OnBoardingFragment();

        Bundle args = new Bundle();
        // Keeping the values in the arguments bundle, not in constructor fields, lets the
        // framework restore them when it re-creates the fragment.
        args.putInt("layoutResId", layoutResId);
        args.putInt("step", step);
        onBoardingFragment.setArguments(args);

        return onBoardingFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is read only when present, so an absent key leaves its field at 0.
        if (getArguments() != null) {
            if (getArguments().containsKey("layoutResId"))
                layoutResId = getArguments().getInt("layoutResId");
            if (getArguments().containsKey("step"))
                step = getArguments().getInt("step");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // For steps 1 to 3, the layout must contain onboarding_image and onboarding_text, because
        // both are cast and used without a null check.
        View layout = inflater.inflate(layoutResId, container, false);
        // Only steps 1, 2 and 3 fill the image and text. Any other value, such as 0 or 4, returns
        // the layout as inflated.
        if (step == 1) {
            ((ImageView) layout.findViewById(R.id.onboarding_image)).setImageResource(R.drawable.onboarding_first);
            // From API 24 the mode argument is passed. Older versions only have the
            // single-argument fromHtml, which is deprecated from that level on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ((TextView) layout.findViewById(R.id.onboarding_text)).setText(Html.fromHtml(getString(R.string.onboarding_first), Html.FROM_HTML_MODE_LEGACY));
            else
                ((TextView) layout.findViewById(R.id.onboarding_text)).setText(Html.fromHtml(getString(R.string.onboarding_first)));
        } else if (step == 2) {
            ((ImageView) layout.findViewById(R.id.onboarding_image)).setImageResource(R.drawable.onboarding_second);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ((TextView) layout.findViewById(R.id.onboarding_text)).setText(Html.fromHtml(getString(R.string.onboarding_second), Html.FROM_HTML_MODE_LEGACY));
            else
                ((TextView) layout.findViewById(R.id.onboarding_text)).setText(Html.fromHtml(getString(R.string.onboarding_second)));
        } else if (step == 3) {
            ((ImageView) layout.findViewById(R.id.onboarding_image)).setImageResource(R.drawable.onboarding_third);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ((TextView) layout.findViewById(R.id.onboarding_text)).setText(Html.fromHtml(getString(R.string.onboarding_third), Html.FROM_HTML_MODE_LEGACY));
            else
                ((TextView) layout.findViewById(R.id.onboarding_text)).setText(Html.fromHtml(getString(R.string.onboarding_third)));
        }
        return layout;
    }
}
