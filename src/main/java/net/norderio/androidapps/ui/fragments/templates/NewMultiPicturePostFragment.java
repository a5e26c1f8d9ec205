/*
 * Builds the picture strip for a multi-picture post, with one slot per stored image plus one
 * trailing empty slot for adding another. Tapping a slot stores its position, counted from 1, in
 * photoToUpload and opens the camera or gallery chooser. loadImage replaces the image at that
 * position, or appends one when the position is 0 or past the stored images, then resets
 * photoToUpload to 0. After each change a trailing add slot is created if needed and the strip
 * scrolls to its end. renderImages draws thumbnails and dims the slots past the add slot.
 */
package net.norderio.androidapps.ui.fragments.templates;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.adapters.RoundedTransformation;
import net.norderio.androidapps.utils.UIUtils;

public class NewMultiPicturePostFragment extends NewPostFragment
{
	{
		idLayout = R.layout.fragment_new_multipicture;
	}

	@Override public void prepareView()
	{
		super.prepareView();

		LinearLayout photoLayout = (LinearLayout) rootView.findViewById(R.id.photos_layout);

		int numOfImageViews = photoLayout.getChildCount();
		// Tops the strip up to numImages + 1 slots. For example, 2 images and no children give
		// three placeholders.
		for (int i=numOfImageViews; i<presenter.getNumImages()+1; i++) {
			LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_placeholder, photoLayout, true);
		}
		for (int i=0; i<photoLayout.getChildCount(); i++) {
			final int counter = i+1;
			photoLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{
					// Taps beyond the add slot are ignored. With 2 images, slots 1 to 3 respond
					// and slot 4 does not.
					if (counter-1 <= presenter.getNumImages()) {
						photoToUpload = counter;
						UIUtils.showCameraGalleryChooser(getActivity(), imagesPresenter);
					}
				}
			});
		}

		renderImages();
	}

	@Override public void loadImage(Uri image, boolean fromCamera)
	{
		final LinearLayout photoLayout = (LinearLayout) rootView.findViewById(R.id.photos_layout);

		// Position 0, or a position past the last image, means add. For example, position 3 with 2
		// images calls addImage.
		if (photoToUpload!=0 && photoToUpload<=presenter.getNumImages()) {
			presenter.setImage(photoToUpload-1, image, fromCamera);
		} else {
			presenter.addImage(image, fromCamera);
		}
		rootView.findViewById(R.id.photos_layout).setVisibility(View.VISIBLE);

		// When the images fill every slot there is no empty add slot left, so one is inflated
		// without attaching and then added by hand.
		if (presenter.getNumImages()>=photoLayout.getChildCount()) {
			View plus = LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_placeholder, photoLayout, false);
			photoLayout.addView(plus);
			plus.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{
					// The position is computed at tap time, so this slot always appends after the
					// current last image.
					photoToUpload = presenter.getNumImages()+1;
					UIUtils.showCameraGalleryChooser(getActivity(), imagesPresenter);
				}
			});
		}
		// Scrolls to the end when the add slot is the last or only trailing slot, so it stays in
		// view.
		if (presenter.getNumImages() >= photoLayout.getChildCount() - 1) {
			final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.photo_layout_scroll);
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					scrollView.fullScroll(View.FOCUS_RIGHT);
				}
			});
		}

		renderImages();

		photoToUpload = 0;
	}

	protected void renderImages()
	{
		LinearLayout photoLayout = (LinearLayout) rootView.findViewById(R.id.photos_layout);

		for (int i=0; i<presenter.getNumImages(); i++) {
			// Each slot's root view is used directly as the ImageView.
			ImageView localImage = (ImageView) photoLayout.getChildAt(i);
			localImage.setPadding(5, 5, 5, 5);
			Picasso.with(rootView.getContext()).load(presenter.getImages().get(i)).resize(100, 100).transform(new RoundedTransformation(5, 3)).centerCrop().into(localImage);
		}

		for (int i=0; i<presenter.getNumImages()+1; i++) {
			// Filled slots and the add slot stay fully opaque.
			photoLayout.getChildAt(i).setAlpha(1f);
		}
		for (int i=presenter.getNumImages()+1; i<photoLayout.getChildCount(); i++) {
			// Slots past the add slot are dimmed to show they cannot be tapped yet.
			photoLayout.getChildAt(i).setAlpha(0.6f);
		}
	}
}
