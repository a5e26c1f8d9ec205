/*
 * Holds shared constants as plain public static final values: integer codes for post templates,
 * menu item positions, request and result codes, and list identifiers, plus string keys for
 * features and text labels grouped as categories, subcategories and actions. Several string values
 * differ from their constant names, and a few values repeat across groups, so code that compares
 * against them must use the exact values.
 */
package net.norderio.androidapps;

public class C {
    /**
     * Template codes run 0 to 6 with no gaps and no repeats, so each template has its own value.
     */
    public static final int TEMPLATE_PICTURE = 0;
    public static final int TEMPLATE_MULTIPICTURE = 1;
    public static final int TEMPLATE_YOUTUBE = 2;
    public static final int TEMPLATE_CHOICE = 3;
    public static final int TEMPLATE_STEPS = 4;
    public static final int TEMPLATE_VIDEO = 5;
    public static final int TEMPLATE_RECEIPT = 6;

    /**
     * Positions 0 to 2 follow the top-to-bottom order of this menu.
     */
    public static final int MENU_POSITION_EDIT = 0;
    public static final int MENU_POSITION_REPORT = 1;
    public static final int MENU_POSITION_DELETE = 2;

    /**
     * Same value, 0, as MENU_POSITION_EDIT, so a position alone cannot tell the two menus apart;
     * the caller must know which menu it is handling.
     */
    public static final int MENU_POSITION_SHOW_FILTERS = 0;

    /**
     * Each request code is distinct and below 65536, so all of them fit in the lower 16 bits that
     * Android allows for request codes started from a fragment.
     */
    public static final int REQUEST_NEW_POST = 659;
    public static final int REQUEST_EDIT_POST = 543;
    public static final int REQUEST_DONE_ACTIONS = 7669;
    public static final int REQUEST_INAPP_BILLING = 1001;
    public static final int REQUEST_TWEET_COMPOSER = 64208;

    /**
     * RESULT_DONE_ACTIONS (7659) and REQUEST_DONE_ACTIONS (7669) differ by 10, so a request code
     * and a result code must not be swapped when checked.
     */
    public static final int RESULT_RELOAD_TIMELINE = 345;
    public static final int RESULT_DONE_ACTIONS = 7659;

    /**
     * List identifiers are 0, 1 and 3; 2 is not assigned here, so they cannot be used as a dense
     * array index.
     */
    public static final int LIST_TIMELINE = 0;
    public static final int LIST_FEATURED = 1;
    public static final int LIST_NAVIGATOR = 3;

    /**
     * Some values differ from the constant names: FEATURE_RANKING is "rankings", FEATURE_EXPLORER
     * is "navigation" and FEATURE_DRAW is "draws", so matching must use the string values.
     */
    public static final String FEATURE_MEDALS = "medals";
    public static final String FEATURE_POINTS = "points";
    public static final String FEATURE_RANKING = "rankings";
    public static final String FEATURE_SUGGEST = "suggest";
    public static final String FEATURE_FOLLOW = "follow";
    public static final String FEATURE_MESSAGING = "messaging";
    public static final String FEATURE_REWARDS = "rewards";
    public static final String FEATURE_EXPLORER = "navigation";
    public static final String FEATURE_LEVELS = "levels";
    public static final String FEATURE_DRAW = "draws";
    public static final String FEATURE_SHOW_ADS = "show_ads";
    public static final String FEATURE_SAVED_POSTS = "saved_posts";


    /**
     * Category labels contain spaces and capitals, such as "Complete registration", so they must
     * match character for character.
     */
    public static final String CAT_COMPLETE_REGISTRATION = "Complete registration";
    public static final String CAT_ONBOARDING = "Onboarding";
    public static final String CAT_ACCOUNT = "Account";
    public static final String CAT_POST = "Post";
    public static final String CAT_PUBLISH = "Publish";
    public static final String CAT_LIST = "List";
    public static final String CAT_USER = "User";
    public static final String CAT_PROFILE = "Profile";
    public static final String CAT_MORE = "More";
    public static final String CAT_NOTIFICATIONS = "Notifications";
    public static final String CAT_SAVED_POSTS = "Saved Posts";

    /**
     * Subcategory labels; SUBCAT_COMMENT has the same text, "Comment", as ACTION_COMMENT, so the
     * text alone does not show which group a value came from.
     */
    public static final String SUBCAT_MENU = "Menu";
    public static final String SUBCAT_RANKING = "Ranking";
    public static final String SUBCAT_FOLLOWING = "Following";
    public static final String SUBCAT_FOLLOWERS = "Followers";
    public static final String SUBCAT_PUBLICATIONS = "Publications";
    public static final String SUBCAT_REWARDS = "Rewards";
    public static final String SUBCAT_NOTIFICATION_SETTINGS = "Notification settings";
    public static final String SUBCAT_INVITE = "Invitations";
    public static final String SUBCAT_MEDALS = "Medals";
    public static final String SUBCAT_MAIN = "Main";
    public static final String SUBCAT_DRAW = "Draw";
    public static final String SUBCAT_COMMENT = "Comment";

    /**
     * Invite actions, one per channel, plus a catch-all "Invite others" and the "Go to Invite"
     * navigation label.
     */
    public static final String ACTION_INVITE_FB = "Invite Facebook";
    public static final String ACTION_INVITE_MSG = "Invite Messenger";
    public static final String ACTION_INVITE_TW = "Invite Twitter";
    public static final String ACTION_INVITE_WA = "Invite Whatsapp";
    public static final String ACTION_INVITE_MAIL = "Invite mail";
    public static final String ACTION_INVITE_OTHERS = "Invite others";
    public static final String ACTION_GOTO_INVITE = "Go to Invite";

    /**
     * Share actions for each channel; ACTION_SHARE_CLIP is labelled "Copy to clipboard" rather
     * than with the word share.
     */
    public static final String ACTION_SHARE_FB = "Share Facebook";
    public static final String ACTION_SHARE_TW = "Share Twitter";
    public static final String ACTION_SHARE_WA = "Share Whatsapp";
    public static final String ACTION_SHARE_CLIP = "Copy to clipboard";
    public static final String ACTION_SHARE_MAIL = "Share mail";

    /**
     * Navigation labels for pages 1 to 3, several social networks and the web.
     */
    public static final String ACTION_GOTO_PAGE1 = "Go to Page 1";
    public static final String ACTION_GOTO_PAGE2 = "Go to Page 2";
    public static final String ACTION_GOTO_PAGE3 = "Go to Page 3";
    public static final String ACTION_GOTO_FB = "Go to Facebook";
    public static final String ACTION_GOTO_TW = "Go to Twitter";
    public static final String ACTION_GOTO_IN = "Go to Instagram";
    public static final String ACTION_GOTO_SC = "Go to Snapchat";
    public static final String ACTION_GOTO_GP = "Go to Google+";
    public static final String ACTION_GOTO_YO = "Go to Youtube";
    public static final String ACTION_GOTO_WEB = "Go to web";

    public static final String ACTION_CREATE_FOLDER = "Create folder";
    public static final String ACTION_CHANGE_FOLDER = "Change folder";
    public static final String ACTION_DELETE_FOLDER = "Delete folder";
    public static final String ACTION_MOVE_POST = "Move post";

    public static final String ACTION_GOTO_POST = "Go to post";
    public static final String ACTION_GOTO_USER = "Go to user";
    public static final String ACTION_GOTO_RELATED = "Go to related";

    public static final String ACTION_VOTE = "Vote";
    public static final String ACTION_PARTICIPATE = "Participate";
    public static final String ACTION_LIKE = "Like";
    public static final String ACTION_COMMENT = "Comment";
    public static final String ACTION_COMMENT_W_IMG = "Comment with image";
    public static final String ACTION_REPORT = "Report";
    public static final String ACTION_SHOW = "Show";
    public static final String ACTION_DOWNLOAD = "Download";
    public static final String ACTION_DELETE = "Delete";

    /**
     * A single label, "Follow-Unfollow", covers both directions, so it does not record which one
     * happened.
     */
    public static final String ACTION_FOLLOW = "Follow-Unfollow";
    public static final String ACTION_FOLLOW_SUGGESTED = "Follow-Unfollow Suggested";

    /**
     * ACTION_PUBLISH has the same text, "Publish", as CAT_PUBLISH.
     */
    public static final String ACTION_PUBLISH = "Publish";
    public static final String ACTION_DELETE_POST = "Delete post";
    public static final String ACTION_ADD_IMG = "Add image";

    public static final String ACTION_LOGOUT = "Logout";
    public static final String ACTION_CHANGE_NICK = "Change nick";
    public static final String ACTION_CHANGE_MAIL = "Change mail";
    public static final String ACTION_CHANGE_PASSWORD = "Change password";
    public static final String ACTION_CHANGE_PHOTO = "Change profile photo";
    public static final String ACTION_DELETE_ACCOUNT = "Delete account";
    public static final String ACTION_SAVE_CHANGES = "Save changes";

    /**
     * "Save" is separate from ACTION_SAVE_CHANGES ("Save changes"), so the two are told apart.
     */
    public static final String ACTION_SAVE = "Save";

    public static final String ACTION_REDEEM = "Redeem reward";

    /**
     * Unlike following, blocking and unblocking have separate labels.
     */
    public static final String ACTION_BLOCK = "Block";
    public static final String ACTION_UNBLOCK = "Unblock";

    public static final String ACTION_SKIP = "Skip";
    public static final String ACTION_DONE = "Done";

    public static final String ACTION_OPEN_DIALOG = "Open dialog";
}
