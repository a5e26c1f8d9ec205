/*
 * Shows search results, both users and posts, in one vertical list and passes list events on to
 * presenters. The SearchPresenter is created in onActivityCreated and holds the query and the
 * lookup of posts by id. The post-action and follow presenters are taken from the hosting
 * MainActivity. setQuery swaps the screen to a loading state before handing the query over, and
 * loadResults or showEmpty later replace that state. Downward scrolls are reported to the
 * presenter, and appendPosts adds posts to the current list. Like and vote results are written to
 * the presenter's copy of a post and to the matching listed post, and then the list is redrawn.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.VoteResults;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.adapters.AbstractListAdapter;
import net.norderio.androidapps.ui.adapters.SearchListAdapter;
import net.norderio.androidapps.ui.adapters.UsersListAdapter;
import net.norderio.androidapps.ui.dialogs.SavePostDialog;
import net.norderio.androidapps.ui.presenters.CommonPostActionsPresenter;
import net.norderio.androidapps.ui.presenters.FollowPresenter;
import net.norderio.androidapps.ui.presenters.SearchPresenter;
import net.norderio.androidapps.ui.view_holders.AbstractPostHolder;

public class SearchFragment extends LTMFragment
	implements AbstractListAdapter.AbstractListAdapterListener, UsersListAdapter.UsersListListener, CommonPostActionsPresenter.CommonPostActionsListener
{
	/**
	 * Null until onActivityCreated runs, but the scroll listener and every click callback
	 * dereference it.
	 */
	private SearchPresenter searchPresenter;

	private RecyclerView resultsRecycler;

	private CommonPostActionsPresenter commonPostActionsPresenter;
	private FollowPresenter followPresenter;

	@Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_search, container, false);

		resultsRecycler = (RecyclerView) rootView.findViewById(R.id.results_content);
		resultsRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));

		resultsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Only downward scrolls are reported, so upward scrolls and layout passes with dy
				// 0 never reach the presenter.
				if (dy > 0) {
					int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
					int totalItemCount = recyclerView.getLayoutManager().getItemCount();
					// Index of the first visible row. For example, with 5 rows visible, 20 items
					// and row 15 first on screen, the presenter receives (5, 20, 15).
					int pastItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

					searchPresenter.listScroll(visibleItemCount, totalItemCount, pastItems);
				}
			}
		});

		return rootView;
	}

	@Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// onCreateView runs before this, so rootView and resultsRecycler already exist when the
		// presenter is built with this fragment as its view.
		searchPresenter = new SearchPresenter(this);

		// The cast assumes the host is MainActivity, and any other host throws ClassCastException
		// here.
		commonPostActionsPresenter = ((MainActivity)getActivity()).getCommonPostActionsPresenter();
		followPresenter = ((MainActivity)getActivity()).getFollowPresenter();
	}

	public void showEmpty()
	{
		rootView.findViewById(R.id.loading).setVisibility(View.GONE);
		rootView.findViewById(R.id.results_content).setVisibility(View.GONE);
		rootView.findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
	}

	public void loadResults(ArrayList<Post> posts, ArrayList<LTMSimpleUser> users)
	{
		rootView.findViewById(R.id.loading).setVisibility(View.GONE);
		rootView.findViewById(R.id.results_content).setVisibility(View.VISIBLE);

		// A new adapter is built on every call, so earlier results, including any appended posts,
		// are dropped.
		SearchListAdapter adapter = new SearchListAdapter(getContext(), this, this);
		adapter.setData(users, posts);
		resultsRecycler.setAdapter(adapter);
	}

	public void appendPosts(ArrayList<Post> posts)
	{
		// Before the first loadResults there is no adapter, and the posts are silently skipped.
		if (resultsRecycler.getAdapter()!=null) {
			((SearchListAdapter) resultsRecycler.getAdapter()).getPosts().addAll(posts);
			// Redraws every row, not only the appended range.
			resultsRecycler.getAdapter().notifyDataSetChanged();
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// request code of the Twitter share
		if (requestCode == C.REQUEST_TWEET_COMPOSER) {
			// Only the tweet composer result is forwarded, and other request codes are ignored
			// here.
			commonPostActionsPresenter.onTwitterResult(resultCode);
		}
	}

	@Override public void onUserClick(String nick)
	{
		searchPresenter.goToUser(nick);
	}

	@Override public void onFollowClick(LTMSimpleUser user)
	{
		// ORIG_SEARCH tags the follow as coming from search results.
		followPresenter.followUser(user, FollowPresenter.ORIG_SEARCH);
	}

	@Override public void onPostClick(int postId, boolean goToCommentsList)
	{
		searchPresenter.goToPost(postId, goToCommentsList);
	}

	@Override public void likePost(int postID, AbstractPostHolder cardViewHolder)
	{
		commonPostActionsPresenter.likePost(postID, cardViewHolder, CommonPostActionsPresenter.ORIG_LIST);
	}

	@Override public void sharePost(int postID)
	{
		// The adapter callback gives only an id, so the full Post is looked up through the
		// presenter before sharing.
		Post p = searchPresenter.searchPost(postID);
		commonPostActionsPresenter.sharePost(p, getContext(), CommonPostActionsPresenter.ORIG_LIST);
	}

	@Override public void onPostUserClick(String nick)
	{
		searchPresenter.goToUser(nick);
	}

	@Override public void onExplorerClick()
	{

	}

	@Override public void onDrawClick()
	{

	}

	@Override public void updatePostLikes(int postId, boolean value)
	{
		// If the presenter does not know the id, nothing changes and the list is not redrawn.
		Post localPost = searchPresenter.searchPost(postId);
		if (localPost!=null) {
			localPost.setHasLiked(value);
			if (value) {
				// Adjusts the count by one. For example, 7 likes with value true becomes 8, and
				// with value false it becomes 6.
				localPost.setNumLikes(localPost.getNumLikes() + 1);
				localPost.setHasLiked(true);
			} else {
				localPost.setNumLikes(localPost.getNumLikes() - 1);
				localPost.setHasLiked(false);
			}
			// Copies the new state onto the first adapter entry with the same id, and stops there.
			for (Post listedPost : ((SearchListAdapter) resultsRecycler.getAdapter()).getPosts()) {
				if (listedPost.getId() == localPost.getId()) {
					listedPost.setHasLiked(localPost.hasLiked());
					listedPost.setNumLikes(localPost.getNumLikes());
					break;
				}
			}
			// The list is redrawn only after both copies agree.
			resultsRecycler.getAdapter().notifyDataSetChanged();
		}
	}

	@Override public void updatePostVoteResults(int postID, int value, VoteResults voteResults)
	{
		// Same two-copy update as updatePostLikes, but for the user's vote and the vote totals.
		Post localPost = searchPresenter.searchPost(postID);
		if (localPost!=null) {
			localPost.setUserHasVoted(value);
			localPost.setVotesResults(voteResults);
			for (Post listedPost : ((SearchListAdapter) resultsRecycler.getAdapter()).getPosts()) {
				if (listedPost.getId() == localPost.getId()) {
					listedPost.setUserHasVoted(value);
					listedPost.setVotesResults(voteResults);
					break;
				}
			}
			resultsRecycler.getAdapter().notifyDataSetChanged();
		}
	}

	@Override public void onVoteClick(int postID, int value)
	{
		// The post object, not just the id, is handed to the shared presenter.
		commonPostActionsPresenter.voteOptionChoice(searchPresenter.searchPost(postID), value);
	}

	@Override public void onSaveClick(int postID)
	{
		SavePostDialog.newInstance((LTMActivity) getActivity(), postID);
        AppApplication.logEvent("List", "Save");
	}

	public void setQuery(String query)
	{
		// Only the loading indicator stays visible while the presenter handles the new query.
		rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.empty_text).setVisibility(View.GONE);
		rootView.findViewById(R.id.results_content).setVisibility(View.GONE);

		searchPresenter.setQuery(query);
	}

	public String getQuery()
	{
		return searchPresenter.getQuery();
	}

	public void refreshFollowButton()
	{
		// Redraws every row so follow buttons are rebuilt from the current data, and does nothing
		// before results exist.
		if (resultsRecycler.getAdapter()!=null) {
			resultsRecycler.getAdapter().notifyDataSetChanged();
		}
	}
}
