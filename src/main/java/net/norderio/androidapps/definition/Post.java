/*
 * Models a feed post and fills it from the server's JSON, using the JSON_ constants as key names.
 * parse(JSONObject) creates a post and hands it to parse(JSONObject, Post). That method writes
 * each field straight into the given object, so the two-argument form can also refresh an existing
 * post. Pictures and likers are rebuilt as new lists on every parse. Comments and relateds are
 * never read from JSON and arrive only through their setters. userHasVoted uses -1 for "no vote",
 * which hasUserVoted checks.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;
import java.util.Date;

import net.norderio.androidapps.utils.RC;
import net.norderio.androidapps.utils.UIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post {
    /**
     * Category id stored when the JSON has no category or a null one.
     */
    public static final int NO_CATEGORY = -1;

    public static final String JSON_ID = "id";
    public static final String JSON_TITLE = "title";
    /**
     * The post body is read from the "description" key, not from a key named content.
     */
    public static final String JSON_CONTENT = "description";
    public static final String JSON_URL = "url";
    public static final String JSON_IMAGES = "images";
    public static final String JSON_CATEGORY = "category";
    public static final String JSON_CREATION_DATE = "date_creation";
    public static final String JSON_USER = "user";
    public static final String JSON_TYPE = "type";
    public static final String JSON_CAN_DOWNLOAD = "can_download";
    public static final String JSON_CAN_DELETE = "can_delete";
    public static final String JSON_CAN_EDIT = "can_edit";
    public static final String JSON_LIKERS = "likers";
    /**
     * Both this key and JSON_NUM_COMMENTS carry counts only; the comment list itself is never
     * parsed.
     */
    public static final String JSON_NUM_LIKES = "likes";
    public static final String JSON_LIKING = "is_liking";
    public static final String JSON_NUM_COMMENTS = "comments";
    public static final String JSON_VOTES = "votes";
    public static final String JSON_USER_VOTE = "user_vote";
    public static final String JSON_IS_MINE = "is_mine";
    public static final String JSON_TEMPLATE = "template";

    private int id;
    private LTMSimpleUser user;
    private Date creationDate;
    private String title;
    private String content;
    private int categoryID;
    private int numComments;
    private int numLikes;
    private ArrayList<LTMSimpleUser> likers;
    private boolean hasLiked;
    private int typeID;
    private int template;
    private ArrayList<Comment> comments;
    private ArrayList<Picture> pictures;
    private String url;
    private boolean canDownload;
    private ArrayList<Post> relateds;
    private VoteResults votesResults;
    /**
     * The user's vote as given by user_vote, or -1 when there is none.
     */
    private int userHasVoted;
    /**
     * Permission flags start false and become true only from non-zero JSON integers.
     */
    private boolean canDelete = false;
    private boolean canEdit = false;
    private boolean mine = false;

    /**
     * Creates a new post object from a JSON Object.
     *
     * @param object structured JSON object {@link org.json.JSONObject}.
     * @return a new post object.
     * @throws JSONException
     */
    public static Post parse(JSONObject object) throws JSONException{
        // Delegates with a fresh post, so every optional field starts from its default.
        return parse(object, new Post());
    }

    /**
     * Feeds a post from a JSON Object.
     *
     * @param object structured JSON object {@link org.json.JSONObject}.
     * @param post the post object to feed.
     * @return the fed post object.
     * @throws JSONException
     */
    public static Post parse(JSONObject object, Post post) throws JSONException{

        // Required keys come first. A missing one throws JSONException midway, leaving the passed
        // post with only the fields set before it.
        post.setId(object.getInt(Post.JSON_ID));
        post.setTitle(object.getString(Post.JSON_TITLE));
        post.setContent(object.getString(Post.JSON_CONTENT));
        post.setCreationDate(UIUtils.parseDateFromServer(object.getString(Post.JSON_CREATION_DATE)));

        // An absent or null category gives NO_CATEGORY rather than failing.
        if(object.has(Post.JSON_CATEGORY) & !object.isNull(Post.JSON_CATEGORY)) {
            post.setCategoryID(object.getInt(Post.JSON_CATEGORY));
        }
        else {
            post.setCategoryID(NO_CATEGORY);
        }
        post.setTypeID(object.getInt(Post.JSON_TYPE));
        // type and template are required integers, unlike category.
        post.setTemplate(object.getInt(Post.JSON_TEMPLATE));

        post.setUser(LTMSimpleUser.parse(object.getJSONObject(Post.JSON_USER)));
        post.setNumLikes(object.getInt(Post.JSON_NUM_LIKES));
        post.setNumComments(object.getInt(Post.JSON_NUM_COMMENTS));

        // A picture entry that fails to parse is passed to RC.report and skipped, so the list
        // holds only the good entries. The list is empty, never null, when images is absent.
        ArrayList<Picture> pictures = new ArrayList<>();
        if(object.has(Post.JSON_IMAGES) && !object.isNull(Post.JSON_IMAGES)) {
            JSONArray pics = object.getJSONArray(Post.JSON_IMAGES);
            for (int i = 0; i < pics.length(); i++) {
                try {
                    pictures.add(Picture.parse(pics.getJSONObject(i)));
                } catch (JSONException e) {
                    RC.report(e);
                }
            }
        }
        post.setPictures(pictures);

        // The optional values below are set only when present. When absent they keep whatever the
        // post already held, which is false or null on a fresh post. The exception is
        // userHasVoted, which is reset to -1.
        if(object.has(Post.JSON_URL) && !object.isNull(Post.JSON_URL)) {
            post.setUrl(object.getString(Post.JSON_URL));
        }

        if(object.has(Post.JSON_CAN_DOWNLOAD) && !object.isNull(Post.JSON_CAN_DOWNLOAD)) {
            // Integer flags count as true for any non-zero value, so 2 gives true just like 1.
            post.setCanDownload(object.getInt(Post.JSON_CAN_DOWNLOAD) != 0);
        }
        if(object.has(Post.JSON_USER_VOTE) && !object.isNull(Post.JSON_USER_VOTE)) {
            post.setUserHasVoted(object.getInt(Post.JSON_USER_VOTE));
        }else{
            post.setUserHasVoted(-1);
        }

        if(object.has(Post.JSON_VOTES) && !object.isNull(Post.JSON_VOTES)) {
            // Parsed only when present, so getVotesResults can return null or a value from an
            // earlier parse.
            post.setVotesResults(VoteResults.parse(object.getJSONObject(Post.JSON_VOTES)));
        }
        if(object.has(Post.JSON_LIKING) && !object.isNull(Post.JSON_LIKING)) {
            post.setHasLiked(object.getInt(Post.JSON_LIKING) != 0);
        }
        // Likers that fail to parse are reported and skipped, and parsed users whose nick is null
        // are dropped. The list can therefore be shorter than the JSON array.
        ArrayList<LTMSimpleUser> likersList = new ArrayList<>();
        if(object.has(Post.JSON_LIKERS) && !object.isNull(Post.JSON_LIKERS)) {
            JSONArray likers = object.getJSONArray(Post.JSON_LIKERS);
            for (int i = 0; i < likers.length(); i++) {
                try {
                    LTMSimpleUser user = LTMSimpleUser.parse(likers.getJSONObject(i));
                    if(user.getNick() != null) {
                        likersList.add(user);
                    }
                } catch (JSONException e) {
                    RC.report(e);
                }
            }
        }
        post.setLikers(likersList);

        if(object.has(Post.JSON_CAN_DELETE) && !object.isNull(Post.JSON_CAN_DELETE)) {
            post.setCanDelete(object.getInt(Post.JSON_CAN_DELETE) != 0);
        }
        if(object.has(Post.JSON_CAN_EDIT) && !object.isNull(Post.JSON_CAN_EDIT)) {
            post.setCanEdit(object.getInt(Post.JSON_CAN_EDIT) != 0);
        }
        if(object.has(Post.JSON_IS_MINE) && !object.isNull(Post.JSON_IS_MINE)) {
            post.setMine(object.getInt(Post.JSON_IS_MINE) != 0);
        }

        return post;
    }

    /** Getter/Setters */

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LTMSimpleUser getUser() {
        return user;
    }

    public void setUser(LTMSimpleUser user) {
        this.user = user;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int category) {
        this.categoryID = category;
    }

    public int getNumComments() {
        return numComments;
    }

    public void setNumComments(int numComments) {
        this.numComments = numComments;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public void setNumLikes(int numLikes) {
        this.numLikes = numLikes;
    }

    public ArrayList<LTMSimpleUser> getLikers() {
        return likers;
    }

    public void setLikers(ArrayList<LTMSimpleUser> likers) {
        this.likers = likers;
    }

    public boolean hasLiked() {
        return hasLiked;
    }

    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }

    public int getTypeID() {
        return typeID;
    }

    public void setTypeID(int type) {
        this.typeID = type;
    }

    public int getTemplate() {
        return template;
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    /**
     * Never filled by parse; stays null until setComments is called.
     */
    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public ArrayList<Picture> getPictures() {
        return pictures;
    }

    public void setPictures(ArrayList<Picture> pictures) {
        this.pictures = pictures;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean canDownload() {
        return canDownload;
    }

    public void setCanDownload(boolean canDownload) {
        this.canDownload = canDownload;
    }

    /**
     * Never filled by parse; stays null until setRelateds is called.
     */
    public ArrayList<Post> getRelateds() {
        return relateds;
    }

    public void setRelateds(ArrayList<Post> relateds) {
        this.relateds = relateds;
    }

    /**
     * Joins related post ids with commas. Ids 3 and 7 give "3,7", and an empty list gives an empty
     * string. relateds must have been set first, because parse never fills it.
     */
    public String getRelatedsIds() {
        StringBuilder builder = new StringBuilder();
        for(Post post : relateds){
            builder.append(post.getId());
            builder.append(",");
        }
        // Drop the trailing separator, if any
        if(builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    public VoteResults getVotesResults() {
        return votesResults;
    }

    public void setVotesResults(VoteResults votesResults) {
        this.votesResults = votesResults;
    }

    /**
     * True for any stored value other than -1, including 0.
     */
    public boolean hasUserVoted(){
        return userHasVoted != -1;
    }
    public int getUserHasVoted() {
        return userHasVoted;
    }

    public void setUserHasVoted(int userHasVoted) {
        this.userHasVoted = userHasVoted;
    }

    public boolean canDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public boolean canEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }
}
