/*
 * Holds the state of a post being composed (title, description, image URIs with a parallel list of
 * camera flags, and a category choice), validates it on submit and starts an UploadPostParser
 * whose success or error callback comes back to this presenter. The constructor reads the post
 * type from the hosting activity's intent and the categories from DbHelper, and decides whether
 * the category picker is shown at all. saveDraft and loadDraft keep the same fields in the "draft"
 * SharedPreferences, which a successful upload clears. images and photoFromCamera are always
 * changed together so that index i of one describes index i of the other.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.util.SimpleArrayMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.net.content.UploadPostParser;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.Category;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.activities.NewPostActivity;
import net.norderio.androidapps.ui.fragments.templates.NewPostFragment;

public class NewPostPresenter implements UploadPostParser.UploadPostListener {

    /**
     * Fragment that shows errors, dialogs and the category picker, and supplies the activity,
     * context and strings.
     */
    protected final NewPostFragment view;
    /**
     * Read from the "postType" intent extra; its template decides how many images submit demands
     * and whether categories apply.
     */
    protected PostType postType;

    protected String title;
    protected String description;

    protected ArrayList<Uri> images = new ArrayList<>();
    /**
     * One flag per entry in images, at the same index; submit only reports all_from_camera when
     * every flag is true.
     */
    protected ArrayList<Boolean> photoFromCamera = new ArrayList<>();

    private ArrayList<Category> categories;
    /**
     * True once a category whose name equals the current post type's name was found; the picker is
     * then hidden and that id preselected.
     */
    private boolean categoryMatched;
    /**
     * When true, submit skips the category check and sends -1 as the category.
     */
    private boolean categoryHidden;
    /**
     * -1 means no category chosen yet.
     */
    private int selectedCategoryId = -1;

    public NewPostPresenter(NewPostFragment view) {
        this.view = view;
        this.postType = view.getActivity().getIntent().getParcelableExtra("postType");

        this.categories = DbHelper.readCategories(view.getContext());

        // No stored categories, or a receipt template, means the post carries no category.
        if (categories.isEmpty() || postType.getTemplate() == C.TEMPLATE_RECEIPT) {
            categoryHidden = true;
            view.hideCategory();
        } else {
            categoryMatched = false;
            categoryHidden = false;

            // Removes each category that shares its name with another post type, and preselects
            // the one that shares the current type's name. Example: types A and B, categories A,
            // B, C, current type A: B is removed, A is matched and its id selected, and C stays.
            for (PostType postType : DbHelper.readPostTypes(view.getContext(), true)) {
                Iterator<Category> iterator = categories.iterator();
                while (iterator.hasNext()) {
                    Category category = iterator.next();
                    if (postType.getName().equals(category.getName())) {
                        if (postType.getName().equals(this.postType.getName())) {
                            categoryMatched = true;
                            selectedCategoryId = category.getId();
                            // Stops scanning categories for this post type only; the outer loop
                            // still goes on through the remaining post types.
                            break;
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }

            if (categoryMatched) {
                view.hideCategory();
            }
        }
    }

    @Override
    public void onUploadPostSuccess(ArrayList<Medal> medals, Points points) {
        view.deleteImages();
        view.hideLoadDialog();

        // getActivity() is null when the fragment has been detached before the upload finished, so
        // the draft clear and the medal display are skipped.
        if (view.getActivity() != null) {
            // Si se publica correctamente se borra el borrador anterior
            view.getContext().getSharedPreferences("draft", Context.MODE_PRIVATE).edit().clear().apply();
            ((NewPostActivity) view.getActivity()).getMedalsManager().showMedals(medals, points);
        }
    }

    @Override
    public void onUploadPostError(SimpleArrayMap<String, String> errors) {
        view.hideLoadDialog();
        // Every error entry is shown; "title" and "description" go next to their input fields and
        // every other key goes to a general message.
        for (int i = 0; i < errors.size(); i++) {
            if (errors.keyAt(i).equals("title") || errors.keyAt(i).equals("description")) {
                view.showErrorMessageField(errors.keyAt(i), errors.valueAt(i));
            } else {
                view.showError(errors.valueAt(i));
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addImage(Uri img, boolean fromCamera) {
        this.images.add(img);
        this.photoFromCamera.add(fromCamera);
        AppApplication.logEvent("Publish", "Add image");
    }

    /**
     * A position at or past the end appends instead of failing. Example: with 2 images, position 5
     * adds the image at index 2, not 5.
     */
    public void setImage(int position, Uri img, boolean fromCamera) {
        if (position >= this.images.size()) {
            this.images.add(img);
            this.photoFromCamera.add(fromCamera);
            AppApplication.logEvent("Publish", "Add image");
        } else {
            this.images.set(position, img);
            this.photoFromCamera.set(position, fromCamera);
        }
    }

    public int getNumImages() {
        return images.size();
    }

    public ArrayList<Uri> getImages() {
        return images;
    }

    public void deleteImages() {
        for (Uri uri : images) {
            // Only files whose path contains "norderio" are deleted; other URIs are left alone.
            if (uri.getPath().contains("norderio")) {
                (new File(uri.getPath())).delete();
            }
        }
    }

    /**
     * Checks run in order and only the first failing rule is reported: image count, then title,
     * then description, then category. The choice template needs at least 2 images and every other
     * template needs at least 1.
     */
    public void submit(String mTitle, String mDescription) {
        if (this.postType.getTemplate() != C.TEMPLATE_CHOICE &&
                (this.images == null || this.images.size() == 0)) {
            view.showError(view.getString(R.string.error_image_required));
        } else if (this.postType.getTemplate() == C.TEMPLATE_CHOICE &&
                (this.images == null || this.images.size() < 2)) {
            view.showError(view.getString(R.string.error_min_2_images));
        } else if (mTitle == null || mTitle.trim().isEmpty()) {
            view.showErrorMessageField("title", view.getString(R.string.error_title_required));
        } else if (mTitle.length() > 100) {
            view.showError(view.getString(R.string.error_title_too_long));
        } else if (mDescription == null || mDescription.trim().isEmpty()) {
            view.showErrorMessageField("description", view.getString(R.string.error_description_required));
        } else if (!categoryHidden && !categoryMatched && selectedCategoryId == -1) {
            view.showError(view.getString(R.string.error_category_required));
        } else {

            boolean all_from_camera = true;
            for (int i = 0; i < photoFromCamera.size(); i++) {
                if (!photoFromCamera.get(i)) {
                    all_from_camera = false;
                }
            }

            // The upload runs asynchronously and answers through onUploadPostSuccess or
            // onUploadPostError.
            new UploadPostParser(
                    this,
                    postType.getId(),
                    mTitle,
                    mDescription,
                    categoryHidden ? -1 : selectedCategoryId,
                    all_from_camera,
                    images).execute();
            view.showLoadDialog(R.string.publish_progress);
            AppApplication.logEvent("Publish", "Publish");
        }
    }

    /**
     * Saves the fields set through the setters, not the text passed to submit, so the caller must
     * keep title and description up to date.
     */
    public void saveDraft() {
        SharedPreferences.Editor editor = view.getContext().getSharedPreferences("draft", Context.MODE_PRIVATE).edit();
        editor.putInt("type", this.postType.getId());
        editor.putInt("template", this.postType.getTemplate());
        editor.putString("title", this.title);
        editor.putString("description", this.description);
        editor.putInt("category", this.selectedCategoryId);

        StringBuilder imgs = new StringBuilder();
        StringBuilder photosFromCamera = new StringBuilder();
        // Joins URIs and flags with "::::" and then cuts the trailing 4-character separator.
        // Example: URIs a and b with flags true and false give "a::::b" and "true::::false".
        for (int i = 0; i < this.images.size(); i++) {
            imgs.append(this.images.get(i).toString());
            imgs.append("::::");

            photosFromCamera.append(this.photoFromCamera.get(i));
            photosFromCamera.append("::::");
        }
        if (imgs.length() > 0) {
            imgs.delete(imgs.length() - 4, imgs.length());
        }
        if (photosFromCamera.length() > 0) {
            photosFromCamera.delete(photosFromCamera.length() - 4, photosFromCamera.length());
        }

        editor.putString("images", imgs.toString());
        editor.putString("photosFromCamera", photosFromCamera.toString());

        editor.apply();
    }

    public void loadDraft() {
        SharedPreferences sharedPreferences = view.getContext().getSharedPreferences("draft", Context.MODE_PRIVATE);
        this.title = sharedPreferences.getString("title", "");
        this.description = sharedPreferences.getString("description", "");
        // With no saved category, the current selection, possibly preselected by the constructor,
        // is kept.
        this.selectedCategoryId = sharedPreferences.getInt("category", this.selectedCategoryId);

        // Images are only replaced when a non-empty list was saved, so loading without a saved
        // draft keeps the images already added.
        if (sharedPreferences.contains("images") && sharedPreferences.getString("images", "").length() > 0) {
            images.clear();
            photoFromCamera.clear();
            String[] imgs = sharedPreferences.getString("images", "").split("::::");
            String[] fromCamera = sharedPreferences.getString("photosFromCamera", "").split("::::");
            for (int i = 0; i < imgs.length; i++) {
                // An entry saved as the text "null" is restored as a null slot with a false camera
                // flag, which keeps both lists aligned.
                if (!imgs[i].equals("null")) {
                    images.add(Uri.parse(imgs[i]));
                    photoFromCamera.add(Boolean.parseBoolean(fromCamera[i]));
                } else {
                    images.add(null);
                    photoFromCamera.add(false);
                }
            }
        }
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public int getCategoryId() {
        return selectedCategoryId;
    }

    public void setCategoryId(int id) {
        this.selectedCategoryId = id;
    }

}
