/*
 * Loads the current user, decides which profile fields are mandatory, checks the edited profile
 * and sends it through UserEditParser. reload starts a load with no POST data, and the result
 * arrives in UserLoadSuccess. That method sets nickRequired, mailRequired and referrerCheck from
 * the user and the stored referrer. submitChangeProfile reads those flags, and the two save
 * callbacks depend on them. A rejected referrer that was not asked of the user is cleared from
 * storage, and the fragment submits again.
 */
package net.norderio.androidapps.ui.presenters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.user.UserEditParser;
import net.norderio.androidapps.definition.ExtraAttribute;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.fragments.ChangeProfileFragment;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeProfilePresenter extends LTMPresenter implements UserEditParser.UserEditListener {
    private final ChangeProfileFragment fragment;
    /**
     * Set on each submit, even when the nick is not required; after a successful save it is stored
     * locally if non-empty.
     */
    private String pendingNick; //The nick we have pending change
    private boolean nickRequired = false; //We don't require the nick to change
    private boolean mailRequired = false; //Nor the mail to change
    /**
     * Read from the "referrer" key of the "user" preferences when the user loads; an empty string
     * means none is stored.
     */
    private String referrer = ""; //We have a referrer to set
    /**
     * True only when the nick is required and no referrer is stored. The user's typed referrer is
     * then sent and must be checked.
     */
    private boolean referrerCheck; //Whether we must check the referrer

    public ChangeProfilePresenter(ChangeProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void reload(){
        cancelParser();

        //Load new data
        parser = new UserEditParser(this, null); //We should load the basic data
        // The outcome arrives in UserLoadSuccess or UserLoadError.
        parser.execute();
    }

    public void submitChangeProfile(String nick, String mail, String referrer, String website, String bio,
        String city, String facebook, String twitter, String gplus, String instagram,
        String snapchat, String youtube, ArrayList<ExtraAttribute> extraAttributes) {
        //Method that launches the submitting of a user to change profile data

        //Check if we get anything compatible
        boolean error = false;
        // All checks run even after one fails, so every invalid field is flagged in a single pass.
        // Valid optional fields get a null error, which clears an earlier one. Nick and mail
        // errors are not cleared this way.
        if (nickRequired && TextUtils.isEmpty(nick)) {
            fragment.showError("nick", fragment.getString(R.string.error_field_required));
            error = true;
        }

        // An empty required mail reports "required"; only a non-empty one is matched against the
        // email pattern.
        if (mailRequired && TextUtils.isEmpty(mail)) {
            fragment.showError("mail", fragment.getString(R.string.error_field_required));
            error = true;
        }
        else if(mailRequired && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            fragment.showError("mail", fragment.getString(R.string.error_invalid_email));
            error = true;
        }

        //URL checks
        if(!TextUtils.isEmpty(website) && !website.startsWith("http")) website = "http://" + website;
        if((!TextUtils.isEmpty(website) && !URLUtil.isValidUrl(website))) {
            fragment.showError("url", AppApplication.getInstance().getString(R.string.error_incorrect_url));
            error = true;
        }
        else{
            fragment.showError("url", null);
        }
        //End URL checks

        //Check city
        if((!TextUtils.isEmpty(city) && !city.matches("[\\p{L} ]+"))) {
            fragment.showError("city", AppApplication.getInstance().getString(R.string.error_invalid_value));
            error = true;
        }
        else{
            fragment.showError("city", null);
        }

        //Check Facebook
        if((!TextUtils.isEmpty(facebook) &&!facebook.matches("[A-Za-z0-9.]+"))){
            fragment.showError("facebook", AppApplication.getInstance().getString(R.string.error_invalid_value));
            error = true;
        }
        else{
            fragment.showError("facebook", null);
        }

        //Insta check
        if((!TextUtils.isEmpty(instagram) && !instagram.matches("[A-Za-z0-9_.]+"))){
            fragment.showError("instagram", AppApplication.getInstance().getString(R.string.error_invalid_value));
            error = true;
        }
        else{
            fragment.showError("instagram", null);
        }

        //Twitter check
        if((!TextUtils.isEmpty(twitter) && !twitter.matches("[A-Za-z0-9_]+"))){
            fragment.showError("twitter", AppApplication.getInstance().getString(R.string.error_invalid_value));
            error = true;
        }
        else{
            fragment.showError("twitter", null);
        }

        //Google plus check
        if((!TextUtils.isEmpty(gplus) && !gplus.matches("[0-9]+"))) {
            fragment.showError("gplus", AppApplication.getInstance().getString(R.string.error_invalid_value));
            error = true;
        }
        else{
            fragment.showError("gplus", null);
        }

        //Snapchat check
        if((!TextUtils.isEmpty(snapchat) && !snapchat.matches("[A-Za-z0-9.]+"))) {
            fragment.showError("snapchat", AppApplication.getInstance().getString(R.string.error_invalid_value));
            error = true;
        }
        else{
            fragment.showError("snapchat", null);
        }

        //Youtube check
        if((!TextUtils.isEmpty(youtube) && !youtube.matches("[A-Za-z0-9]+"))) {
            fragment.showError("youtube", AppApplication.getInstance().getString(R.string.error_invalid_value));
            error = true;
        }
        else{
            fragment.showError("youtube", null);
        }

        SimpleArrayMap<String, String> POSTparams = new SimpleArrayMap<>();

        if(!error){
            fragment.showLoadDialog(R.string.generic_sending);

            // The nick and mail are sent only when the loaded user lacked them.
            if (nickRequired) {
                POSTparams.put("nick", nick);
            }

            // The referrer argument shadows the field. With referrerCheck on, the typed value is
            // sent with check_referrer "1". Otherwise a stored non-empty referrer is sent with
            // "0". If neither applies, no referrer is sent.
            if(referrerCheck){
                POSTparams.put("referrer", referrer);
                POSTparams.put("check_referrer", "1");
            }
            else if(!this.referrer.equals("")){
                POSTparams.put("referrer", this.referrer);
                POSTparams.put("check_referrer", "0");
            }

            if (mailRequired) {
                POSTparams.put("mail", mail);
            }

            // Optional profile fields are always sent, even when empty.
            POSTparams.put("profile_website", website);
            POSTparams.put("bio", bio);
            POSTparams.put("city", city);
            POSTparams.put("profile_facebook", facebook);
            POSTparams.put("profile_twitter", twitter);
            POSTparams.put("profile_google_plus", gplus);
            POSTparams.put("profile_instagram", instagram);
            POSTparams.put("profile_snapchat", snapchat);
            POSTparams.put("profile_youtube", youtube);

            //Convert extra attributes to a JSON Object
            JSONObject extra = new JSONObject();
            try {
                // Keys are attribute indexes as strings: index 3 with value "red" gives
                // {"3":"red"}. extraAttributes must not be null.
                for(ExtraAttribute attribute: extraAttributes){
                    extra.put(attribute.getIndex()+"", attribute.getValue());
                }
            } catch (JSONException e) {
                // On a JSON error the failure is logged and reported, and the object built so far
                // is still sent.
                RC.log(Log.ERROR, "Error converting attributes to JSON");
                RC.report(e);
            }
            POSTparams.put("attributes", extra.toString());

            parser = new UserEditParser(this, POSTparams);
            parser.execute();
            pendingNick = nick; //We save this nick as pending, since it hasn't been saved

            AppApplication.logEvent("Profile", "Main", "Save changes");
        }
    }

    @Override
    public void UserSaveSuccess(final ArrayList<Medal> medals, final Points points) {
        fragment.hideLoadDialog();

        //Save if there is a new nick
        if (!TextUtils.isEmpty(pendingNick)) {
            UserDataSource.saveNick(pendingNick);
            AppApplication.setMustCreateProfile(false); //We no longer must create the profile
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragment.getActivity());
        alertDialog.setMessage(fragment.getActivity().getString(R.string.profile_changed))
    .setCancelable(false)
    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((LTMActivity) fragment.getActivity()).getMedalsManager().showMedals(medals, points); //Dialogs for medals if we have them
        }
    });
        alertDialog.show();

        parser = null;
    }

    @Override
    public void UserSaveError(String error, String field) {
        //Show error
        if(!referrerCheck && field.equals("referrer")) { //If we don't check the referrer, we scratch it out
            AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("referrer", "").apply();
            referrer = "";

            //We retry the submission
            fragment.submit();
        }
        else {
            fragment.showError(field, error);
        }

        parser = null;
    }

    @Override
    public void UserLoadSuccess(LTMUser user) {
        // A null user ends the screen, since the required fields cannot be worked out.
        if (user == null) { //Error
            RC.log(Log.ERROR, "ChangeProfilePresenter: error loading user");
            fragment.hideLoadDialog();
            fragment.getActivity().finish();
        }
        else {
            //Check if we must fill nick and mail
            nickRequired = TextUtils.isEmpty(user.getNick());
            mailRequired = TextUtils.isEmpty(user.getEmail());

            //Check if we have a referrer
            referrer = AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("referrer", "");
            // Example: empty nick and nothing stored gives true. Empty nick with a stored referrer
            // gives false, and the stored one is sent with check_referrer "0".
            referrerCheck = nickRequired && referrer.equals(""); //We may confirm referrer when we must set nick
            fragment.onPrepareView(user, nickRequired, mailRequired, referrerCheck);

            fragment.hideLoadDialog();
            parser = null;
        }
    }

    @Override
    public void UserLoadError(String error) {
        fragment.showError(error);
        parser = null;
    }
}
