/*
 * Edits the signed-in user's profile. ChangeProfilePresenter loads the profile on each resume and
 * calls onPrepareView to decide which fields show and to fill them, and submit sends every field
 * back. Extra attributes get CustomEditTexts built in code and tagged "extra_<index>". Their tags
 * are kept in extraFieldTags, in order, so submit can find the fields again. Errors come back as a
 * field key and a message through showError. Each resume shows a loading dialog, which showError
 * hides.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.ExtraAttribute;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.ui.activities.AccountActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.ui.presenters.ChangeProfilePresenter;

public class ChangeProfileFragment extends LTMFragment {

	private CustomEditText nickView;
	private CustomEditText emailView;

	private CustomEditText referrerView;
	private CustomEditText cityView;
	private CustomEditText bioView;
	private CustomEditText urlView;
	private CustomEditText facebookView;
	private CustomEditText twitterView;
	private CustomEditText instagramView;
	private CustomEditText gplusView;
	private CustomEditText snapchatView;
	private CustomEditText youtubeView;

	/**
	 * Created in the constructor, so one presenter serves the fragment instance across view
	 * rebuilds.
	 */
	private final ChangeProfilePresenter profilePresenter;
	/**
	 * Tags of the extra fields currently shown, in the order they were added; cleared only when
	 * the extra fields are rebuilt.
	 */
	private ArrayList<String> extraFieldTags;

	public ChangeProfileFragment() {
		// With needsLogin set, onCreateView returns no view whenever checkIfNeedsLogin reports
		// true.
		needsLogin = true;
		profilePresenter = new ChangeProfilePresenter(this);
		extraFieldTags = new ArrayList<>();
	}

	@Override public void onResume() {
		super.onResume();
		// The profile is requested again on every resume, not only the first time, so the fields
		// are refilled each time the screen returns.
		showLoadDialog(R.string.generic_receiving);
		profilePresenter.reload();
	}

	@Override public void onStop() {
		// Cancels the presenter's parser, the counterpart to the reload started in onResume.
		profilePresenter.cancelParser();
		super.onStop();
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When login is needed, no layout is inflated and every view field stays null.
		if (checkIfNeedsLogin()) return null;

		rootView = inflater.inflate(R.layout.fragment_change_profile, container, false);
		nickView = (CustomEditText)rootView.findViewById(R.id.profile_nick);
		emailView = (CustomEditText)rootView.findViewById(R.id.profile_email);
		referrerView = (CustomEditText)rootView.findViewById(R.id.profile_referrer);
		urlView = (CustomEditText)rootView.findViewById(R.id.profile_url);
		bioView = (CustomEditText)rootView.findViewById(R.id.profile_bio);
		cityView = (CustomEditText)rootView.findViewById(R.id.profile_city);
		facebookView = (CustomEditText)rootView.findViewById(R.id.profile_facebook);
		twitterView = (CustomEditText)rootView.findViewById(R.id.profile_twitter);
		gplusView = (CustomEditText)rootView.findViewById(R.id.profile_gplus);
		snapchatView = (CustomEditText)rootView.findViewById(R.id.profile_snapchat);
		instagramView = (CustomEditText)rootView.findViewById(R.id.profile_instagram);
		youtubeView = (CustomEditText)rootView.findViewById(R.id.profile_youtube);
		rootView.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				submit();

			}
		});

		return rootView;
	}

	/**
	 * isReal switches between two layouts. When true, the nick stays and the social, city, bio and
	 * extra fields are hidden. When false, the nick and headers are hidden, a manage-account link
	 * appears and the extras and social fields are shown. For example, isReal=true with
	 * emailAttribute=false leaves the nick and the required-fields title visible and hides email.
	 */
	public void onPrepareView (LTMUser user, boolean isReal, boolean emailAttribute, boolean referrerAttribute) {

		if (!isReal) {
			nickView.setVisibility(View.GONE);
			rootView.findViewById(R.id.nick_explanation).setVisibility(View.GONE);
			rootView.findViewById(R.id.text_header1).setVisibility(View.GONE);
			rootView.findViewById(R.id.text_header2).setVisibility(View.GONE);
			rootView.findViewById(R.id.manage_account).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.manage_account).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getActivity(), AccountActivity.class);
					getActivity().startActivity(intent);


				}
			});
		}

		if (!emailAttribute) emailView.setVisibility(View.GONE);

		if (!referrerAttribute) rootView.findViewById(R.id.profile_referrer_layout).setVisibility(View.GONE);

		// The required-fields title is hidden only when both fields under it are hidden: the nick
		// (gone when not real) and the email.
		if (!isReal && !emailAttribute) rootView.findViewById(R.id.profile_required_fields_title).setVisibility(View.GONE);


		// Extra fields appear only for non-real users with at least one attribute. Clearing both
		// the layout and the tag list first stops repeated calls from adding duplicate fields.
		if (!isReal && !user.getExtraAttributes().isEmpty()) {
			((ViewGroup)rootView.findViewById(R.id.extra_fields_layout)).removeAllViews();
			extraFieldTags.clear();
			for (ExtraAttribute field: user.getExtraAttributes()) {
				((ViewGroup)rootView.findViewById(R.id.extra_fields_layout)).addView(createExtraField(field));
			}
		}
		else {
			rootView.findViewById(R.id.extra_fields_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.extra_fields_layout).setVisibility(View.GONE);
		}

		if (isReal) {
			rootView.findViewById(R.id.social_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.social_layout).setVisibility(View.GONE);
			cityView.setVisibility(View.GONE);
			bioView.setVisibility(View.GONE);
			rootView.findViewById(R.id.city_bio_title).setVisibility(View.GONE);
		}
		else {

			// Only non-empty values are written, so an empty profile value leaves the field's
			// current text as it is.
			if (!TextUtils.isEmpty(user.getProfileWebsite())) urlView.setText(user.getProfileWebsite());
			if (!TextUtils.isEmpty(user.getBio())) bioView.setText(user.getBio());
			if (!TextUtils.isEmpty(user.getCity())) cityView.setText(user.getCity());
			if (!TextUtils.isEmpty(user.getProfileFacebook())) facebookView.setText(user.getProfileFacebook());
			if (!TextUtils.isEmpty(user.getProfileTwitter())) twitterView.setText(user.getProfileTwitter());
			if (!TextUtils.isEmpty(user.getProfileGPlus())) gplusView.setText(user.getProfileGPlus());
			if (!TextUtils.isEmpty(user.getProfileInstagram())) instagramView.setText(user.getProfileInstagram());
			if (!TextUtils.isEmpty(user.getProfileSnapchat())) snapchatView.setText(user.getProfileSnapchat());
			if (!TextUtils.isEmpty(user.getProfileYoutube())) youtubeView.setText(user.getProfileYoutube());

		}

	}

	private View createExtraField (ExtraAttribute attribute) {


		CustomEditText field = new CustomEditText(getContext());
		// The tag comes from the attribute's own index: index 3 gives "extra_3", which submit
		// later finds with findViewWithTag.
		field.setTag("extra_" + attribute.getIndex());
		field.setText(attribute.getValue());
		field.setHint(attribute.getLabel());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A 5 dp bottom margin turned into pixels; a density of 2.0 gives 10 px, and the cast
		// truncates any fraction.
		params.setMargins(0,0,0, (int)(AppApplication.getScreenDensity()*5));
		field.setLayoutParams(params);

		extraFieldTags.add("extra_" + attribute.getIndex());


		return field;
	}
	public void submit() {

		// The keyboard is hidden only when some view in the activity has focus.
		if (getActivity().getCurrentFocus()!=null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		}


		// Submitted attributes are numbered by their position in extraFieldTags, starting at 0.
		// Fields tagged extra_2 and extra_5, in that order, are sent with indices 0 and 1.
		int index = 0;
		ArrayList<ExtraAttribute>extraAttributes = new ArrayList<>();
		for (String fieldName: extraFieldTags) {

			ExtraAttribute attribute = new ExtraAttribute(index);
			attribute.setValue(((CustomEditText)rootView.findViewWithTag(fieldName)).getText());
			extraAttributes.add (attribute);
			index++;
		}

		// Every field is sent, including the ones onPrepareView hid, each with whatever text it
		// holds.
		profilePresenter.submitChangeProfile(
				nickView.getText(),
				emailView.getText(),
				referrerView.getText(),
				urlView.getText(),
				bioView.getText(),
				cityView.getText(),
				facebookView.getText(),
				twitterView.getText(),
				gplusView.getText(),
				instagramView.getText(),
				snapchatView.getText(),
				youtubeView.getText(),
				extraAttributes);
	}

	/**
	 * Hides the loading dialog, then puts the message on the matching field. The email field's key
	 * is "mail" here, not "email".
	 */
	public void showError(String tag, String errorMessage) {
		hideLoadDialog();
		switch (tag) {
		case "nick":
			nickView.setError(errorMessage);
			break;
		case "mail":
			emailView.setError(errorMessage);
			break;
		case "referrer":
			referrerView.setError(errorMessage);
			break;
		case "city":
			cityView.setError(errorMessage);
			break;
		case "url":
			urlView.setError(errorMessage);
			break;
		case "facebook":
			facebookView.setError(errorMessage);
			break;
		case "twitter":
			twitterView.setError(errorMessage);
			break;
		case "gplus":
			gplusView.setError(errorMessage);
			break;
		case "instagram":
			instagramView.setError(errorMessage);
			break;
		case "snapchat":
			snapchatView.setError(errorMessage);
			break;
		case "youtube":
			youtubeView.setError(errorMessage);
			break;
		default:
			// Any key not listed falls back to the general error display. With a null message the
			// generic error text is shown: key "server" with null shows error_generic.
			showError(errorMessage==null?getString(R.string.error_generic):errorMessage);
		}
	}
}
