/*
 * Sends a vote on a post to "content/vote" and hands the outcome to a VotePostListener. The
 * constructor queues the post id and vote value as request parameters. doInBackground runs the
 * inherited request and then parses the "votes" object into VoteResults. onPostExecute reads the
 * shared success and error_code fields to pick one of three listener callbacks.
 */
package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.VoteResults;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

public class VotePostParser extends ApiParser {

    private final VotePostListener listener;

    private final int postId;
    private final int vote;

    private VoteResults voteResults;

    public VotePostParser(VotePostListener listener, int postId, int vote) {
        super("content/vote", requestType.POST, true);

        this.postId = postId;
        this.vote = vote;
        this.listener = listener;

        addParameter("post_id", postId);
        addParameter("vote", vote);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        // Parsing happens only when the inherited request reported success; otherwise the error
        // fields set by ApiParser pass through untouched.
        if (success) {
            try {
                if (jsonDoc.has("votes") && !jsonDoc.isNull("votes")) {
                    voteResults = VoteResults.parse(jsonDoc.getJSONObject("votes"));
                } else {
                    // A missing or null "votes" means the post is gone: error_code 404 is what
                    // sends onPostExecute to onVoteDeletedPost instead of voteError.
                    success = false;
                    error_code = 404;
                }
            } catch (JSONException e) {
                success = false;
                RC.report(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.voteComplete(postId, vote, voteResults, getMedals(), getPoints());
        } else {
            // Every error_code other than 404, including after a JSON parse failure, reaches
            // voteError with whatever error_message the base class left.
            if (error_code == 404) {
                listener.onVoteDeletedPost(postId);
            } else {
                listener.voteError(postId, error_message);
            }
        }
    }

    public interface VotePostListener {
        void voteComplete(int postId, int vote, VoteResults voteResults, ArrayList<Medal> medals, Points points);

        void voteError(int postId, String errorMessage);

        void onVoteDeletedPost(int postId);
    }

}
