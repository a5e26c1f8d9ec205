/*
 * Maps template numbers to the screens, parsers and view holders that handle them.
 * isTemplateAvailable accepts multipicture, choice and steps. isTemplateAvailableForPublish and
 * setNewPostContentView cover only multipicture and choice, while both holder factories cover all
 * three. parsePost hands steps posts to StepsPost and every other template to Post.parse. The
 * factories return null for templates they don't handle, and createExtraViewHolder always does, so
 * callers must check for null.
 */
package net.norderio.androidapps.utils;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.StepsPost;
import net.norderio.androidapps.ui.activities.NewPostActivity;
import net.norderio.androidapps.ui.fragments.templates.NewPostFragment;
import net.norderio.androidapps.ui.view_holders.AbstractFullPostHolder;
import net.norderio.androidapps.ui.view_holders.AbstractListPostHolder;
import net.norderio.androidapps.ui.view_holders.ChoiceFullPostHolder;
import net.norderio.androidapps.ui.view_holders.ChoiceListPostHolder;
import net.norderio.androidapps.ui.view_holders.MultiPictureFullPostHolder;
import net.norderio.androidapps.ui.view_holders.MultiPictureListPostHolder;
import net.norderio.androidapps.ui.view_holders.StepsFullPostHolder;
import net.norderio.androidapps.ui.view_holders.StepsListPostHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Code that can be different in different flavours.
 * Templates: 1 multipicture, 3 choice, 4 steps.
 */
public class FlavourUtils {

    /**
     * Any number other than these three template constants gives false.
     */
    public static boolean isTemplateAvailable(int template) {
        return template == C.TEMPLATE_MULTIPICTURE || template == C.TEMPLATE_CHOICE ||
                template == C.TEMPLATE_STEPS;
    }

    /**
     * Steps is left out, matching setNewPostContentView, which has no layout for creating a steps
     * post.
     */
    public static boolean isTemplateAvailableForPublish(int template) {
        return template == C.TEMPLATE_MULTIPICTURE || template == C.TEMPLATE_CHOICE;
    }

    /**
     * Sets the template's layout on the activity and returns the fragment that layout declares.
     * For any other template, the content view is left unchanged and null is returned.
     */
    public static NewPostFragment setNewPostContentView(NewPostActivity activity, int template) {
        NewPostFragment newPostFragment = null;
        switch (template) {
            case C.TEMPLATE_MULTIPICTURE:
                activity.setContentView(R.layout.activity_new_multipicture);
                // Retaining keeps the fragment instance across configuration changes. The fragment
                // is looked up by its id from the layout just set, so setContentView must come
                // first.
                activity.getSupportFragmentManager().findFragmentById(R.id.multipicture_fragment).setRetainInstance(true);
                newPostFragment = (NewPostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.multipicture_fragment);
                break;
            case C.TEMPLATE_CHOICE:
                activity.setContentView(R.layout.activity_new_choice);
                activity.getSupportFragmentManager().findFragmentById(R.id.choice_fragment).setRetainInstance(true);
                newPostFragment = (NewPostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.choice_fragment);
                break;
        }
        return newPostFragment;
    }

    public static Post parsePost(JSONObject jsonPost) throws JSONException {
        // getInt throws JSONException when "template" is missing or not numeric, and that
        // exception reaches the caller.
        int template = jsonPost.getInt("template");
        Post post;
        switch (template) {
            case C.TEMPLATE_STEPS:
                post = StepsPost.parse(jsonPost);
                break;
            default:
                post = Post.parse(jsonPost);
                break;
        }
        return post;
    }

    /**
     * viewType is the template number. List and full holders use the same layout per template:
     * adapter_slide for multipicture, adapter_choice for choice and adapter_picture for steps.
     */
    public static AbstractListPostHolder createAbstractListPostHolder(ViewGroup parent, int viewType) {
        AbstractListPostHolder listPostHolder = null;
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // A viewType with no case leaves listPostHolder null.
        switch (viewType) {
            case C.TEMPLATE_MULTIPICTURE:
                listPostHolder = new MultiPictureListPostHolder(inflater.inflate(R.layout.adapter_slide, parent, false));
                break;
            case C.TEMPLATE_CHOICE:
                listPostHolder = new ChoiceListPostHolder(inflater.inflate(R.layout.adapter_choice, parent, false));
                break;
            case C.TEMPLATE_STEPS:
                listPostHolder = new StepsListPostHolder(inflater.inflate(R.layout.adapter_picture, parent, false));
                break;
        }

        return listPostHolder;
    }

    /**
     * Same template-to-layout mapping as createAbstractListPostHolder, but the caller supplies the
     * inflater, and an unmatched viewType also returns null.
     */
    public static AbstractFullPostHolder createFullPostHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        AbstractFullPostHolder fullPostHolder = null;
        switch (viewType) {
            case C.TEMPLATE_MULTIPICTURE:
                fullPostHolder = new MultiPictureFullPostHolder(inflater.inflate(R.layout.adapter_slide, parent, false));
                break;
            case C.TEMPLATE_CHOICE:
                fullPostHolder = new ChoiceFullPostHolder(inflater.inflate(R.layout.adapter_choice, parent, false));
                break;
            case C.TEMPLATE_STEPS:
                fullPostHolder = new StepsFullPostHolder(inflater.inflate(R.layout.adapter_picture, parent, false));
                break;
        }
        return fullPostHolder;
    }

    /**
     * Inflates nothing and returns null for every viewType.
     */
    public static RecyclerView.ViewHolder createExtraViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        return null;
    }

}
