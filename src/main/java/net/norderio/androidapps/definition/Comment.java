/*
 * Turns a comment JSON object, including its nested answers, into a Comment tree. parse calls
 * itself for each entry of "answers", links each child to its parent through parentId and flags
 * the final child, so a list of replies can tell top-level comments from answers and see where a
 * thread ends. Required keys throw JSONException when absent. Image, liking and delete rights are
 * optional and keep their defaults of null or false.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;
import java.util.Date;

import net.norderio.androidapps.utils.UIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment of a post.
 */
public class Comment {

    private int id;
    private LTMSimpleUser user;
    private Date creationDate;
    private String content;
    private int numLikes;
    private boolean userLiking;
    private Picture image;
    private ArrayList<Comment> answers;
    private boolean lastAnswer;
    private boolean deletable;

    /**
     * -1 marks a top-level comment; isAnswer compares against it, and parse replaces it only for
     * entries under "answers".
     */
    private int parentId = -1;

    public static Comment parse(JSONObject obj) throws JSONException {
        Comment comment = new Comment();
        comment.setId(obj.getInt("id"));
        comment.setContent(obj.getString("comment"));

        if (obj.has("image") && !obj.isNull("image")) {
            comment.setImage(Picture.parse(obj.getJSONObject("image")));
        }

        comment.setUser(LTMSimpleUser.parse(obj.getJSONObject("user")));
        comment.setNumLikes(obj.getInt("likes"));
        if (obj.has("is_liking") && !obj.isNull("is_liking")) {
            // Any nonzero value counts as liking, so both 1 and 2 give true.
            comment.setLiking(obj.getInt("is_liking") == 0 ? false : true);
        }

        // The answers list is always set, and is empty when the key is missing or null, so
        // getAnswers on a parsed comment does not return null.
        ArrayList<Comment> answers = new ArrayList<>();
        if (obj.has("answers") && !obj.isNull("answers")) {
            JSONArray array = obj.getJSONArray("answers");
            for (int i = 0; i < array.length(); i++) {
                Comment answer = Comment.parse(array.getJSONObject(i));
                // Each answer points at its direct parent, so an answer nested two levels deep
                // gets the id of the answer above it, not of the top comment.
                answer.setParentId(comment.getId());
                // With three answers only index 2 gets true; a single answer is both first and
                // last.
                answer.setIsLastAnswer(i == array.length() - 1);
                answers.add(answer);
            }
        }
        comment.setAnswers(answers);

        comment.setCreationDate(UIUtils.parseDateFromServer(obj.getString("date_creation")));

        if (obj.has("can_delete") && !obj.isNull("can_delete")) {
            comment.setCanDelete(obj.getInt("can_delete") == 0 ? false : true);
        }

        return comment;
    }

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Picture getImage() {
        return image;
    }

    public void setImage(Picture image) {
        this.image = image;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public void setNumLikes(int numLikes) {
        this.numLikes = numLikes;
    }

    public boolean isLiking() {
        return userLiking;
    }

    public void setLiking(boolean userLikes) {
        this.userLiking = userLikes;
    }

    public ArrayList<Comment> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<Comment> answers) {
        this.answers = answers;
    }

    public boolean isAnswer() {
        return parentId != -1;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public boolean isLastAnswer() {
        return lastAnswer;
    }

    public void setIsLastAnswer(boolean isLastAnswer) {
        this.lastAnswer = isLastAnswer;
    }

    public boolean canDelete() {
        return deletable;
    }

    public void setCanDelete(boolean canDelete) {
        this.deletable = canDelete;
    }

}
