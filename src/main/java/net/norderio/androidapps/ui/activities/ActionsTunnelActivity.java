/*
 * Each add method packs one action into a Bundle whose "action" key names its kind. It appends the
 * Bundle to the list, publishes the whole list as this activity's result, and then calls the
 * matching hook, so the screen and its result stay in step. A delete only travels in the result,
 * since it has no hook. A child's list is walked in order through these same add methods, which
 * both apply and forward each entry.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import net.norderio.androidapps.C;
import net.norderio.androidapps.definition.VoteResults;

/**
 * A screen whose post and user actions (likes, votes, comment counts, follows, deletes) reach the
 * screens below it. Each action is applied here through the matching hook and recorded in the
 * result; a screen that started this one for C.REQUEST_DONE_ACTIONS replays the record into its
 * own hooks and records it again, so the actions travel down the whole stack.
 */
public abstract class ActionsTunnelActivity extends LTMActivity {

    /**
     * Grows for the life of the activity and is never cleared, so the result always holds every
     * action done here or received from children, oldest first.
     */
    private final ArrayList<Bundle> actions = new ArrayList<>();

    public abstract void updatePostCommentsCount(int postId, int count);

    public abstract void onFollowComplete(String nick, boolean following, int origin);

    public abstract void updatePostLikes(int postId, boolean liked);

    public abstract void updatePostVoteResults(int postId, int vote, VoteResults results);

    public void addLikeToTunnel(int postId, boolean liked) {
        Bundle action = new Bundle();
        action.putString("action", "like");
        action.putInt("postId", postId);
        action.putBoolean("liked", liked);
        record(action);
        updatePostLikes(postId, liked);
    }

    public void addVoteToTunnel(int postId, int vote, VoteResults results) {
        Bundle action = new Bundle();
        action.putString("action", "vote");
        action.putInt("postId", postId);
        action.putInt("vote", vote);
        // Stored as text and rebuilt with new VoteResults(String) when replayed, so toString and
        // that constructor must round-trip.
        action.putString("results", results.toString());
        record(action);
        updatePostVoteResults(postId, vote, results);
    }

    public void addFollowToTunnel(String nick, boolean following, int origin) {
        Bundle action = new Bundle();
        action.putString("action", "follow");
        action.putString("nick", nick);
        action.putBoolean("following", following);
        action.putInt("origin", origin);
        record(action);
        onFollowComplete(nick, following, origin);
    }

    public void addCommentsToTunnel(int postId, int numComments) {
        Bundle action = new Bundle();
        action.putString("action", "comments");
        action.putInt("postId", postId);
        action.putInt("count", numComments);
        record(action);
        updatePostCommentsCount(postId, numComments);
    }

    public void addDeleteToTunnel(boolean delete) {
        Bundle action = new Bundle();
        action.putString("action", "delete");
        action.putBoolean("delete", delete);
        // No hook is called; the flag only reaches the screens below.
        record(action);
    }

    private void record(Bundle action) {
        actions.add(action);
        Intent data = new Intent();
        data.putParcelableArrayListExtra("actions", actions);
        // Set again on every action, so whenever the activity finishes the result already holds
        // the full list; with no action at all, this never sets a result.
        setResult(C.RESULT_DONE_ACTIONS, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code, the result code and the data must all match; anything else goes to the
        // parent unchanged.
        if (requestCode == C.REQUEST_DONE_ACTIONS && resultCode == C.RESULT_DONE_ACTIONS && data != null) {
            ArrayList<Bundle> done = data.getParcelableArrayListExtra("actions");
            // Order is kept: a child that liked post 5 and then unliked it sends two bundles, and
            // replaying them leaves the post unliked here as well.
            for (Bundle action : done) {
                // An action name that matches no case is skipped.
                switch (action.getString("action")) {
                    case "like":
                        addLikeToTunnel(action.getInt("postId"), action.getBoolean("liked"));
                        break;
                    case "vote":
                        addVoteToTunnel(action.getInt("postId"), action.getInt("vote"),
                                new VoteResults(action.getString("results")));
                        break;
                    case "follow":
                        addFollowToTunnel(action.getString("nick"), action.getBoolean("following"),
                                action.getInt("origin"));
                        break;
                    case "comments":
                        addCommentsToTunnel(action.getInt("postId"), action.getInt("count"));
                        break;
                    case "delete":
                        addDeleteToTunnel(action.getBoolean("delete"));
                        break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
