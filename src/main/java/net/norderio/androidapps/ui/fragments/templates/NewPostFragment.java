/*
 * Base screen for writing a new post; a subclass must set idLayout before onCreateView inflates
 * it. Each edit to the title or description is pushed into NewPostPresenter and saved as a draft,
 * and mentions and hashtags in the description are set in italics. onActivityCreated builds the
 * presenters, loads the draft and only then calls prepareView, so the views show the saved text,
 * category and any photo from the launching intent. Image picking and permission prompts go
 * through ImagesPresenter, which calls back through the ImageViewInterface methods. Submitting
 * hides the keyboard and hands both texts to the presenter.
 */
package net.norderio.androidapps.ui.fragments.templates;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.adapters.CategorySpinnerAdapter;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.ui.fragments.LTMFragment;
import net.norderio.androidapps.ui.presenters.ImagesPresenter;
import net.norderio.androidapps.ui.presenters.NewPostPresenter;

public abstract class NewPostFragment extends LTMFragment implements ImagesPresenter.ImageViewInterface {
    protected int idLayout;
    protected CustomEditText title, description;
    private AppCompatSpinner categorySpinner;
    protected ImagesPresenter imagesPresenter;
    protected NewPostPresenter presenter;

    /**
     * Survives recreation through the "photoToUpload" bundle key, and is set to 1 when the
     * launching intent carries an attached photo.
     */
    protected int photoToUpload; //If we must upload a photo

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // A view kept from an earlier creation is reused. It is first detached from its old
        // parent, because a View with a parent cannot be added to a new container.
        if (savedInstanceState != null && rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        //Configure the textviews
        rootView = inflater.inflate(idLayout, null, false);

        title = (CustomEditText) rootView.findViewById(R.id.title);
        // Every edit, including the setText in prepareView, copies the title into the presenter
        // and saves the draft.
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                presenter.setTitle(s.toString()); //Setting the content of the string
                presenter.saveDraft();
            }
        });

        description = (CustomEditText) rootView.findViewById(R.id.description);
        if (description != null) {
            description.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    //Highlight mentions and hashtags
                    Matcher matcher = Pattern.compile("@([\u0621-\u064aA-Za-z0-9_-]+)").matcher(s.toString());
                    Matcher matchertag = Pattern.compile("#([\u0621-\u064aA-Za-z0-9_-]+)").matcher(s.toString());

                    while (matcher.find()) {
                        // INCLUSIVE_EXCLUSIVE makes text typed at the start of a span take the
                        // italic style, but not text typed at its end.
                        s.setSpan(new StyleSpan(Typeface.ITALIC), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }

                    while (matchertag.find()) {
                        s.setSpan(new StyleSpan(Typeface.ITALIC), matchertag.start(), matchertag.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }

                    presenter.setDescription(s.toString());
                    presenter.saveDraft();
                }
            });
        }

        categorySpinner = (AppCompatSpinner) rootView.findViewById(R.id.category);

        //Submit button
        rootView.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When login is needed nothing below runs, so both presenters stay unset. onActivityResult
        // guards against that for imagesPresenter, and onSaveInstanceState for presenter.
        if (!checkIfNeedsLogin()) {
            imagesPresenter = new ImagesPresenter(this, getActivity());
            // The post presenter is built only for these two layouts.
            if (idLayout == R.layout.fragment_new_multipicture || idLayout == R.layout.fragment_new_choice)
                presenter = new NewPostPresenter(this);

            // The restored flag is read before the intent check below, so an attached photo in the
            // intent still forces it to 1.
            if (savedInstanceState != null) {
                photoToUpload = savedInstanceState.getInt("photoToUpload");
            }

            // The draft must be loaded before prepareView copies its title, description and
            // category into the views.
            presenter.loadDraft();

            prepareView();

            //Prepare images if there is any
            if (getActivity().getIntent().hasExtra("attachedPhoto")) {
                photoToUpload = 1;
                imagesPresenter.setAttachedPhoto((Uri) getActivity().getIntent().getParcelableExtra("attachedPhoto"));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("photoToUpload", photoToUpload);
        //Also save the user draft, unless login was needed and no presenter was built
        if (presenter != null)
            presenter.saveDraft();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Activity result -> return for image selection
        if (imagesPresenter != null) {
            imagesPresenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; its only button asks
     * ImagesPresenter for the gallery permission again.
     */
    public void showPermissionExplanationDialog(final Context context){
        new AlertDialog.Builder(context)
                .setMessage(getString(R.string.permissions_explanation_storage))
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        imagesPresenter.askPhotoFromGalleryPermission();
                    }
                })
                .show();
    }

    public void showCameraPermissionExplanationDialog(Context context){
        new AlertDialog.Builder(context)
                .setMessage(getString(R.string.permissions_explanation_camera))
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        imagesPresenter.askCameraPermission();
                    }
                })
                .show();
    }

    /**
     * Permission results go straight to ImagesPresenter, which requested them.
     */
    @Override
    public void permissionResult(int requestCode, String[] permissions, int[] grantResults){
        imagesPresenter.permissionResult(requestCode, permissions, grantResults);
    }

    /**
     * A long snackbar whose action opens the system details screen for this app, so the user can
     * grant the storage permission there.
     */
    protected void showPermissionsSnackBar(View rootView){
        Snackbar snackbar = Snackbar.make(rootView, R.string.permissions_photos_text, Snackbar.LENGTH_LONG);

        // Changing message text color
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));

        snackbar.setAction(R.string.permissions_enable_now, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // This action string is the platform's application details settings action;
                    // the "package:" URI selects this app's page.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + AppApplication.getInstance().getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });
        snackbar.show();
    }

    /**
     * Same as the storage snackbar, but with the camera message.
     */
    protected void showCameraPermissionsSnackBar(View rootView){
        Snackbar snackbar = Snackbar.make(rootView, R.string.permissions_camera_text, Snackbar.LENGTH_LONG);

        // Changing message text color
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));

        snackbar.setAction(R.string.permissions_enable_now, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + AppApplication.getInstance().getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });
        snackbar.show();
    }

    @Override
    public void showImageError(int errorMessageId){
        showError(getString(errorMessageId));
    }

    /**
     * Clears images in both presenters: first in the post presenter, then in ImagesPresenter for
     * the ones it still holds.
     */
    public void deleteImages(){
        presenter.deleteImages();
        imagesPresenter.deleteRemainingImages();
    }

    /**
     * Each setText below fires the text watchers, so the presenter gets back the same values and
     * saves the draft once more.
     */
    public void prepareView() {
        if (title != null)
            title.setText(presenter.getTitle());

        if (description != null)
            description.setText(presenter.getDescription());

        //Categories spinner
        if (categorySpinner != null && presenter.getCategories() != null) {
            CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(presenter.getCategories());
            categorySpinner.setAdapter(adapter);
            // The spinner starts on the adapter position of the stored category id.
            categorySpinner.setSelection(adapter.findPositionOfId(presenter.getCategoryId()));
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's long item id is narrowed to int as the category id.
                    presenter.setCategoryId((int)id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Only the keys "title" and "description" are handled; any other key is ignored. A null field
     * throws NullPointerException.
     */
    public void showErrorMessageField(String field, String message) {
        if (field.equals("title"))
            title.setError(message);

        if (field.equals("description") && description != null)
            description.setError(message);
    }

    protected void submit() {
        //We hide the keyboard, which might be present

        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }

        // Passes the fields' trimmed texts. A layout without a description field passes null.
        presenter.submit(title.getText(), description != null ? description.getText() : null);
    }

    @Override
    public void showPermissionExplanationDialog(){
        showPermissionExplanationDialog(rootView.getContext());
    }

    @Override
    public void showCameraPermissionExplanationDialog(){
        showCameraPermissionExplanationDialog(rootView.getContext());
    }

    @Override
    public void showPermissionsSnackBar(){
        showPermissionsSnackBar(rootView);
    }

    @Override
    public void showCameraPermissionsSnackBar(){
        showCameraPermissionsSnackBar(rootView);
    }

    /**
     * GONE also removes the spinner's space from the layout. Layouts without a category view are
     * left as they are.
     */
    public void hideCategory() {
        if (rootView.findViewById(R.id.category) != null) {
            rootView.findViewById(R.id.category).setVisibility(View.GONE);
        }
    }

    /**
     * Always returns true here; subclasses can override it.
     */
    public boolean onBackPressed(){
        return true;
    }

    public void saveDraft(){
        presenter.saveDraft();
    }
}
