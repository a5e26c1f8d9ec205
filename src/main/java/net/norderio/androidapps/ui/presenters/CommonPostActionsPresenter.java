/*
 * Runs the like, poll-vote and share actions shared by post screens. Each server request goes to a
 * background parser, and the outcome comes back through the listener callbacks this class
 * implements. Likes and votes are de-duplicated by post id: postHolders holds the holder waiting
 * on a like, and votingPostIds holds posts with a vote in flight. Each entry is removed by its
 * success or error callback. Sharing is stateful: sharePost stores the post and origin and shows a
 * bottom sheet, and the chosen target reads that stored post before it is cleared. Facebook and
 * Twitter results arrive through onActivityResult and onTwitterResult, and a completed share is
 * registered with the server so medals and points can be shown.
 */
package net.norderio.androidapps.ui.presenters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.kennyc.bottomsheet.BottomSheet;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.content.LikePostParser;
import net.norderio.androidapps.data.net.content.SharedPostParser;
import net.norderio.androidapps.data.net.content.VotePostParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.VoteResults;
import net.norderio.androidapps.ui.activities.ActionsTunnelActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.view_holders.AbstractPostHolder;
import net.norderio.androidapps.utils.PackageUtils;
import net.norderio.androidapps.utils.UIUtils;

/**
 * Common post actions: like, vote and share
 */
public class CommonPostActionsPresenter implements FacebookCallback<Sharer.Result>, LikePostParser.LikePostListener, SharedPostParser.SharedPostListener, VotePostParser.VotePostListener {

	/**
	 * Origin codes passed to likePost and sharePost; ORIG_POST logs analytics events under "Post",
	 * and any other value logs them under "List".
	 */
	public static final int ORIG_POST = 0;
	public static final int ORIG_LIST = 1;

	/**
	 * Contract for a screen that refreshes a post's like state and poll results, addressed by post
	 * id.
	 */
	public interface CommonPostActionsListener {
		void updatePostLikes(int post_id, boolean liked);

		void updatePostVoteResults(int post_id, int vote_option, VoteResults results);
	}

	/**
	 * Post being shared: set by sharePost and set back to null by the share targets and
	 * share-result callbacks, so it is only meaningful between those two points.
	 */
	private Post post;
	private int origin;
	/**
	 * Share sheet currently on screen; the menu handlers act only while it is non-null and null it
	 * after dismissing, so a second quick tap does nothing.
	 */
	private BottomSheet bottomSheet;
	/**
	 * Like requests in flight, keyed by post id and holding the holder to notify; while an id is
	 * present, further likes on that post are ignored.
	 */
	private SparseArray<AbstractPostHolder> postHolders = new SparseArray<>();
	/**
	 * Ids of posts whose vote request is in flight, blocking a second vote on the same post until
	 * the callback arrives.
	 */
	private ArrayList<Integer> votingPostIds = new ArrayList<>();

	private final ActionsTunnelActivity activity;
	/**
	 * Receives Facebook share dialog results once onActivityResult hands them over.
	 */
	private final CallbackManager callbackManager;

	public CommonPostActionsPresenter(ActionsTunnelActivity activity) {
		this.activity = activity;

		// Callback manager for Facebook share results
		callbackManager = CallbackManager.Factory.create();
	}

	/*** LIKE RELATED METHODS ***/
	public void likePost(int id, AbstractPostHolder view, int origin) {
		// A logged-out user gets the like button reset with NO_CHANGE and the login chooser, and
		// no request is sent.
		if (!UserDataSource.isLogged()) {
			view.onLikeComplete(AbstractPostHolder.NO_CHANGE);
			UIUtils.showLoginChooser(activity);
		}
		else if (postHolders.get(id) == null) {
			// Save view for later and start parser task
			postHolders.put(id, view);

			// The holder is stored before the parser starts, so the success or error callback can
			// find it by id.
			new LikePostParser(this, id).execute();
			AppApplication.logEvent(origin == ORIG_POST ? "Post" : "List", "Like");
		}
	}

	/**
	 * Listener for LikePostParser's status
	 *
	 * @param postId Post ID
	 * @param liked  Did the user like the post or remove the like
	 */
	@Override
	public void onLikePostSuccess(int postId, boolean liked, ArrayList<Medal> medals, Points points) {
		// The holder is checked before it is notified; the entry is then removed in every case,
		// which lets the post be liked again.
		if (postHolders.get(postId) != null) {
			postHolders.get(postId).onLikeComplete(liked ? AbstractPostHolder.LIKE : AbstractPostHolder.UNLIKE);
		}
		postHolders.remove(postId);

		// The activity also records the new like state by post id, separately from the single
		// holder notified above.
		activity.addLikeToTunnel(postId, liked);

		// Medals and points earned by the like come back with the server response and are shown
		// here.
		activity.getMedalsManager().showMedals(medals, null);
		UIUtils.showPoints(points, activity);
	}

	/**
	 * Listener for LikePostParser's error
	 *
	 * @param postId       Post ID
	 * @param errorMessage Error message to show
	 */
	@Override
	public void onLikePostError(int postId, String errorMessage) {
		// On failure the holder is reset with NO_CHANGE, so the button returns to its previous
		// state.
		if (postHolders.get(postId) != null) {
			postHolders.get(postId).onLikeComplete(AbstractPostHolder.NO_CHANGE);
		}

		activity.showError(errorMessage);
		postHolders.remove(postId);
	}

	/*** POLL RELATED METHODS ***/
	public void voteOptionChoice(final Post post, final int optionId) {
		if (!UserDataSource.isLogged()) {
			UIUtils.showLoginChooser(activity);
		}
		else if (!votingPostIds.contains(post.getId())) {
			// A value of -1 is treated as no earlier vote, so the vote is sent at once; any other
			// value is compared with optionId as the option already chosen.
			if (post.getUserHasVoted() == -1) {
				// The id is marked before the request starts, so repeated taps are ignored until
				// voteComplete or voteError runs.
				votingPostIds.add(post.getId());
				new VotePostParser(this, post.getId(), optionId).execute();
				activity.showLoadDialog(R.string.generic_sending);
				// The analytics origin is taken from the activity type here: FullPostActivity logs
				// "Post", and any other activity logs "List".
				AppApplication.logEvent(activity instanceof FullPostActivity ? "Post" : "List", "Vote");
			}
			else if (post.getUserHasVoted() != optionId) {
				new AlertDialog.Builder(activity)
						.setMessage(R.string.choice_change_vote)
						.setCancelable(false)
						.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The post is marked as voting only after the user confirms, so
								// answering no leaves it free.
								votingPostIds.add(post.getId());
								new VotePostParser(CommonPostActionsPresenter.this, post.getId(), optionId).execute();
								activity.showLoadDialog(R.string.generic_sending);
								AppApplication.logEvent(activity instanceof FullPostActivity ? "Post" : "List", "Vote");
							}
						})
						.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Do nothing
							}
						})
						.show();
			}
		}
	}

	/**
	 * Listener for VotePostParser's success
	 *
	 */
	@Override
	public void voteComplete(int postId, int vote, VoteResults results, ArrayList<Medal> medals, Points points) {
		// Hides the load dialog that was shown when the vote was sent.
		activity.hideLoadDialog();
		activity.addVoteToTunnel(postId, vote, results);
		// The cast to Integer makes this remove(Object), which drops the id value; with a plain
		// int, postId 5 would remove list index 5 instead.
		votingPostIds.remove((Integer)postId);

		activity.getMedalsManager().showMedals(medals, null);
		UIUtils.showPoints(points, activity);
	}

	/**
	 * Listener for VotePostParser's error
	 *
	 */
	@Override
	public void voteError(int postId, String error_message) {
		// Shows the message and frees the post for another vote attempt.
		activity.showError(error_message);
		votingPostIds.remove((Integer)postId);
	}

	/**
	 * Triggered when the user tries to vote for a post that has been deleted
	 *
	 * @param postId Post ID
	 */
	@Override
	public void onVoteDeletedPost(int postId) {
		// A deleted post is reported through the normal vote error path with a fixed message.
		voteError(postId, activity.getString(R.string.error_post_deleted));
	}

	/*** SHARING RELATED METHODS ***/
	private void showShareMenu(Context context) {
		// The context is cast to Activity to get its layout inflater, so callers must pass an
		// Activity.
		View sheetView = ((Activity) context).getLayoutInflater().inflate(R.layout.share_menu, null);

		// Each option handler checks that both the sheet and the post are still set, then
		// dismisses the sheet and nulls it before sharing.
		sheetView.findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bottomSheet != null && post != null) {
					bottomSheet.dismiss();
					bottomSheet = null;

					shareFacebook();
				}
			}
		});
		// Disable Twitter if the 3rd party application is not installed
		if (!PackageUtils.isPackageInstalled("com.twitter.android")) {
			((TextView)sheetView.findViewById(R.id.share_twitter_text)).setTextColor(ContextCompat.getColor(sheetView.getContext(), R.color.colorDarkDisabled));
			// The Twitter row is greyed out and gets no click listener, so tapping it does nothing
			// when the app is absent.
			sheetView.findViewById(R.id.share_twitter_image).setAlpha(0.2f);
		}
		else {
			sheetView.findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bottomSheet != null && post != null) {
						bottomSheet.dismiss();
						bottomSheet = null;

						// A null image means the tweet carries only text and the link.
						shareTwitter(null);
					}
				}
			});
		}
		// Disable Whatsapp if the 3rd party application is not installed
		if (!PackageUtils.isPackageInstalled("com.whatsapp")) {
			((TextView)sheetView.findViewById(R.id.share_whatsapp_text)).setTextColor(ContextCompat.getColor(sheetView.getContext(), R.color.colorDarkDisabled));
			// Handled like Twitter, except that the whole row is faded here.
			sheetView.findViewById(R.id.share_whatsapp).setAlpha(0.2f);
		}
		else {
			sheetView.findViewById(R.id.share_whatsapp).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bottomSheet != null && post != null) {
						bottomSheet.dismiss();
						bottomSheet = null;

						shareWhatsapp(null);
					}
				}
			});
		}
		// Email and copy-link need no external app check, so they always get a listener.
		sheetView.findViewById(R.id.share_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bottomSheet != null && post != null) {
					bottomSheet.dismiss();
					bottomSheet = null;

					shareEmail();
				}
			}
		});
		sheetView.findViewById(R.id.share_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bottomSheet != null && post != null) {
					bottomSheet.dismiss();
					bottomSheet = null;

					copyToClipboard();
				}
			}
		});

		// The sheet is kept in the field so the option handlers can dismiss it.
		bottomSheet = new BottomSheet.Builder(context)
				.setView(sheetView)
				.create();
		bottomSheet.show();
	}

	/**
	 * A null post is ignored; otherwise it replaces any earlier stored post and origin, which the
	 * sheet handlers read later.
	 */
	public void sharePost(Post shareable, Context context, int origin) {
		if (shareable != null) {
			this.post = shareable;
			this.origin = origin;

			showShareMenu(context);
		}
	}

	private void shareFacebook() {
		// When the dialog cannot show link content, the share is skipped without any message.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareDialog shareDialog = new ShareDialog(activity);

			// Build dialog
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(post.getUrl()))
					.setContentTitle(post.getTitle())
					.setContentDescription(activity.getString(R.string.share_text, activity.getString(R.string.app_name)))
					.setImageUrl(Uri.parse(post.getPictures().get(0).getUrl()))
					.build();
			// Results return through callbackManager to onSuccess, onCancel or onError on this
			// object.
			shareDialog.registerCallback(callbackManager, this);
			ShareDialog.show(activity, linkContent);

			AppApplication.logEvent(origin == ORIG_POST ? "Post" : "List", "Share Facebook");
		}
	}

	private void shareTwitter(Uri imageURI) {
		// Stays null if the post URL does not parse, and then no URL is attached to the tweet.
		URL originalContentURL = null;
		try {
			originalContentURL = new URL(post.getUrl());
		} catch (MalformedURLException e) {
			// Ignore it. The post will be shared without the url.
		}

		String tweetTitle = "";
		// A title that is literally the string "null" counts as missing, so the content is used
		// instead.
		if (post.getTitle() != null && !post.getTitle().isEmpty() && !post.getTitle().equals("null")) {
			tweetTitle = post.getTitle();
		}
		else if (post.getContent() != null && !post.getContent().isEmpty()) {
			tweetTitle = post.getContent();
		}

		// Truncate texts longer than 80 chars
		if (!tweetTitle.isEmpty()) {
			// Example: a 100-character title becomes its first 80 characters plus "...", 83
			// characters before the handle is appended.
			if (tweetTitle.length() > 80) {
				tweetTitle = tweetTitle.substring(0, 80) + "...";
			}
		}
		else {
			// When both title and content are empty, the generic share text is used and is not
			// truncated.
			tweetTitle = activity.getString(R.string.share_text, activity.getString(R.string.app_name));
		}
		// The handle is appended after truncation, so it is never cut off.
		tweetTitle = tweetTitle + " " + AppApplication.getInstance().getString(R.string.twitter_handler);

		// Build dialog
		TweetComposer.Builder builder = new TweetComposer.Builder(activity)
				.text(tweetTitle);
		if (imageURI != null) {
			builder.image(imageURI);
		}
		if (originalContentURL != null) {
			builder.url(originalContentURL);
		}
		Intent tweetIntent = builder.createIntent();
		// If we don't use startActivityForResult, onActivityResult is not triggered
		activity.startActivityForResult(tweetIntent, C.REQUEST_TWEET_COMPOSER);

		AppApplication.logEvent(origin == ORIG_POST ? "Post" : "List", "Share Twitter");
	}

	private void shareWhatsapp(Uri imageURI) {
		Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
		// The message is the generic share text, a space, then the post URL.
		whatsappIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, activity.getString(R.string.app_name)) + " " + post.getUrl());
		if (imageURI != null) {
			// With an image, the intent carries it as a JPEG stream and grants read access to the
			// receiving app.
			whatsappIntent.setType("image/jpeg");
			whatsappIntent.putExtra(Intent.EXTRA_STREAM, imageURI);
			whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		else {
			whatsappIntent.setType("text/plain");
		}
		// Setting the package restricts the share to WhatsApp, so the chooser offers only that
		// app.
		whatsappIntent.setPackage("com.whatsapp");
		activity.startActivity(Intent.createChooser(whatsappIntent, "Share with"));
		// The post is cleared right after launch, since no WhatsApp result is handled here.
		post = null;

		AppApplication.logEvent(origin == ORIG_POST ? "Post" : "List", "Share Whatsapp");
	}

	private void shareEmail() {
		// ACTION_SENDTO with a bare mailto: URI limits the targets to email apps.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));

		String emailSubject = "";
		// Same subject fallback as the tweet text (title, then content), but without truncation.
		if (post.getTitle() != null && !post.getTitle().isEmpty() && !post.getTitle().equals("null")) {
			emailSubject = post.getTitle();
		}
		else if (post.getContent() != null && !post.getContent().isEmpty()) {
			emailSubject = post.getContent();
		}

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, !emailSubject.isEmpty() ? emailSubject : activity.getString(R.string.share_text, activity.getString(R.string.app_name)));
		// Example body: "<share text>: <title> - <url>", or "<share text> - <url>" when there is
		// no subject.
		emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, activity.getString(R.string.app_name)) + (!emailSubject.isEmpty() ? ": " : "") + emailSubject + " - " + post.getUrl());
		// The post is cleared here; everything after this line uses only emailIntent.
		post = null;

		AppApplication.logEvent(origin == ORIG_POST ? "Post" : "List", "Share mail");
		boolean appShortcutCreated = false;

		// Below Marshmallow, try to show a share bottom sheet
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			BottomSheet bottomSheet = BottomSheet.createShareBottomSheet(activity, emailIntent, activity.getString(R.string.share_email), true);
			if (bottomSheet != null) {
				bottomSheet.show();
				appShortcutCreated = true;
			}
		}

		// If the shortcut wasn't created, just show a normal app selector
		if (!appShortcutCreated) {
			Intent chooserIntent = Intent.createChooser(emailIntent, activity.getString(R.string.share_email));
			activity.startActivity(chooserIntent);
		}
	}

	private void copyToClipboard() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is the post title and the copied text is the post URL.
		ClipData clip = ClipData.newPlainText(post.getTitle(), post.getUrl());
		clipboard.setPrimaryClip(clip);

		post = null;

		AppApplication.logEvent(origin == ORIG_POST ? "Post" : "List", "Copy to clipboard");
	}

	/**
	 * Notifies the share of the current post after the tweet composer returns
	 *
	 * @param resultCode the result code from the tweetcomposer
	 */
	public void onTwitterResult(int resultCode) {
		// For a positive post id, the share is registered with the server, which answers through
		// onSharedPostSuccess; the stored post is then cleared.
		if (post.getId() > 0) {
			new SharedPostParser(this, post.getId()).execute();
		}
		post = null;
	}

	/**
	 * Hands an activity result to the Facebook callback manager, which answers the share dialog's
	 * request with onSuccess, onCancel or onError.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSuccess(Sharer.Result result) {
		// Same registration as after a tweet: positive ids only, then the stored post is cleared.
		if (post.getId() > 0) {
			new SharedPostParser(this, post.getId()).execute();
		}
		post = null;
	}

	/**
	 * Cancelling or failing clears the post without contacting the server, so no medals or points
	 * are shown.
	 */
	@Override
	public void onCancel() {
		// Ignore it
		post = null;
	}

	@Override
	public void onError(FacebookException e) {
		// Ignore it
		post = null;
	}

	@Override
	public void onSharedPostSuccess(ArrayList<Medal> medals, Points points) {
		// Shows the medals and points the server granted for the registered share.
		activity.getMedalsManager().showMedals(medals, null);
		UIUtils.showPoints(points, activity);
	}
}
