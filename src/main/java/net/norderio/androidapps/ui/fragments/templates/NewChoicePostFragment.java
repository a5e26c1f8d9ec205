/*
 * Lays out picture slots for a choice post, each slot an image with an "option n" label, and sends
 * slot taps to the camera or gallery chooser. The tapped slot is kept in photoToUpload, counted
 * from 1, between the tap and the loadImage callback. loadImage stores the picked image at
 * photoToUpload minus one and resets the field to 0. prepareView adds placeholder slots when the
 * presenter holds 2, 3 or 4 images. loadImage adds one more slot when the last of 2 or 3 slots is
 * filled, then scrolls the row to its end.
 */
package net.norderio.androidapps.ui.fragments.templates;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.adapters.RoundedTransformation;
import net.norderio.androidapps.utils.UIUtils;

public class NewChoicePostFragment extends NewPostFragment
{
	{
		// Instance initializer, so the layout id is set during construction, before the base
		// fragment inflates its view.
		idLayout = R.layout.fragment_new_choice;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Unset when login was needed.
		if (imagesPresenter != null)
			imagesPresenter.setSquarePicture(true);
	}

	@Override public void prepareView()
	{
		super.prepareView();

		LinearLayout photoLayout = (LinearLayout) rootView.findViewById(R.id.photos_layout);
		// For example, with 2 images and 2 slots, one placeholder is added, giving 3 slots.
		if (presenter.getNumImages()==2 && photoLayout.getChildCount()<3) {
			LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_text_placeholder, photoLayout, true);
		} else if ((presenter.getNumImages()==3 || presenter.getNumImages()==4) && photoLayout.getChildCount()<4) {
			LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_text_placeholder, photoLayout, true);
			LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_text_placeholder, photoLayout, true);
		}

		for (int i=0; i<photoLayout.getChildCount(); i++) {
			// Slot numbers count from 1, so 0 in photoToUpload can mean that no slot is pending.
			final int indexToUpdate = i+1;

			photoLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{
					photoToUpload = indexToUpdate;
					// The chooser result later comes back through loadImage, which reads
					// photoToUpload.
					UIUtils.showCameraGalleryChooser(getActivity(), imagesPresenter);
				}
			});
		}

		renderImages();
	}

	@Override public void loadImage(Uri image, boolean fromCamera) {
		presenter.setImage(photoToUpload - 1, image, fromCamera);

		LinearLayout photoLayout = (LinearLayout) rootView.findViewById(R.id.photos_layout);
		int numOfTextViews = photoLayout.getChildCount();

		// For example, with 2 images, slot 2 tapped and 2 slots present, a third slot is appended
		// so another option can be added.
		if ((presenter.getNumImages()==2 && photoToUpload==2 && numOfTextViews==2) ||
				(presenter.getNumImages()==3 && photoToUpload==3 && numOfTextViews==3)) {
			LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_text_placeholder, (LinearLayout) rootView.findViewById(R.id.photos_layout), true);

			final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.photo_layout_scroll);
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first, so the scroll to the end happens once,
					// after the new slot is laid out.
					scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					scrollView.fullScroll(View.FOCUS_RIGHT);
				}
			});
		}

		renderImages();

		// Reset so a later result is not written into the same slot by mistake.
		photoToUpload = 0;
	}

	protected void renderImages()
	{
		LinearLayout photoLayout = (LinearLayout) rootView.findViewById(R.id.photos_layout);

		for (int i=0; i<presenter.getNumImages(); i++) {
			// The thumbnail is the imageView inside each slot, so the row needs at least as many
			// slots as images.
			ImageView localImage = (ImageView) photoLayout.getChildAt(i).findViewById(R.id.imageView);
			localImage.setPadding(5, 5, 5, 5);
			// Picasso loads each stored image, crops it to 100 by 100 and rounds its corners.
			Picasso.with(rootView.getContext()).load(presenter.getImages().get(i)).resize(100, 100).transform(new RoundedTransformation(5, 3)).centerCrop().into(localImage);
		}

		for (int i=0; i<photoLayout.getChildCount(); i++) {
			// Every slot gets a label, including empty ones, numbered from 1 by position.
			photoLayout.getChildAt(i).findViewById(R.id.textView).setVisibility(View.VISIBLE);
			((TextView) photoLayout.getChildAt(i).findViewById(R.id.textView)).setText(getString(R.string.choice_option_n, ""+(i+1)));
		}
	}
}
