/*
 * Holds the post rendering shared by every post holder. genericRender fills in the user, post
 * type, date, title and content, and the like, share and save buttons, in that order, by looking
 * up views in itemView. Holders are recycled, so each render sets visibility, text and listeners
 * again. Liking takes two steps. A like tap swaps the heart icon for a spinner and calls
 * listener.likePost with this holder, and the listener later calls onLikeComplete with NO_CHANGE,
 * LIKE or UNLIKE.
 */
package net.norderio.androidapps.ui.view_holders;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.adapters.AbstractPostAdapter;
import net.norderio.androidapps.ui.adapters.CircleTransformation;
import net.norderio.androidapps.utils.AnimationUtils;
import net.norderio.androidapps.utils.HtmlTagHandler;
import net.norderio.androidapps.utils.RC;
import net.norderio.androidapps.utils.UIUtils;

import org.jsoup.Jsoup;

public abstract class AbstractPostHolder extends RecyclerView.ViewHolder {
  /**
   * These three constants are the likeAction codes that onLikeComplete accepts.
   */
  public static final int NO_CHANGE = 0;
  public static final int LIKE = 1;
  public static final int UNLIKE = 2;
  /**
   * These three constants are the descriptionMode values for renderTitleAndContent, and any value
   * other than 1 or 2 takes the plain-text branch.
   */
  public static final int DESCRIPTION_PLAIN = 0;
  public static final int DESCRIPTION_HTML = 1;
  public static final int DESCRIPTION_HTML_TO_PLAIN = 2;

  /**
   * animateLike controls whether onLikeComplete plays the heart animation on a like, and
   * subclasses may turn it off.
   */
  protected boolean animateLike = true;

  AbstractPostHolder(View itemView) {
    super(itemView);
  }

  protected void genericRender(final Post post, final AbstractPostAdapter.AbstractPostAdapterListener listener, int descriptionMode) {

    renderUser(post, listener);
    renderPostType(post);
    renderDate(post);
    renderTitleAndContent(post, descriptionMode);
    renderButtons(post, listener);

  }

  /**
   * The nick is shown with an "@" prefix, and both the avatar and the name call onPostUserClick
   * with the bare nick.
   */
  private void renderUser(final Post post, final AbstractPostAdapter.AbstractPostAdapterListener listener) {
    ((TextView) itemView.findViewById(R.id.username)).setText("@" + post.getUser().getNick());

    if (post.getUser().hasImage()) {
      // The sizes passed here are dimension resource ids, together with the DIMEN_ID flag, and the
      // image is scaled down only, center-cropped and made circular.
      post.getUser().getImage().fillWithPicasso((ImageView) itemView.findViewById(R.id.user_image), R.dimen.user_size, R.dimen.user_size, EnumSet.of(Picture.Flag.ONLYSCALEDOWN, Picture.Flag.CENTERCROP, Picture.Flag.DIMEN_ID, Picture.Flag.CIRCLE), null);
    } else {
      // Without a user image, the bundled avatar drawable is resized to the same dimension and cut
      // to a circle, so both cases look alike.
      Picasso.with(itemView.getContext()).load(R.drawable.avatar).resizeDimen(R.dimen.user_size, R.dimen.user_size).transform(new CircleTransformation()).into((ImageView) itemView.findViewById(R.id.user_image));
    }

    itemView.findViewById(R.id.user_image).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onPostUserClick(post.getUser().getNick());
        } else {
          RC.log(Log.ERROR, "AbstractPostHolder userimageClick, listener == null");
        }
      }
    });

    itemView.findViewById(R.id.username).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onPostUserClick(post.getUser().getNick());
        } else {
          RC.log(Log.ERROR, "AbstractPostHolder usernameClick, listener == null");
        }
      }
    });

  }

  private void renderPostType(final Post post) {
    // The post type is looked up in the local database by type id on every render and supplies
    // both the label and the icon.
    PostType postType = DbHelper.readPostType(itemView.getContext(), post.getTypeID());
    ((TextView) itemView.findViewById(R.id.post_type_title)).setText(postType.getName());
    postType.getIcon().fillWithPicasso((ImageView) itemView.findViewById(R.id.post_type_icon), 0, 0, EnumSet.noneOf(Picture.Flag.class), null);
  }

  private void renderDate(final Post post) {
    ((TextView) itemView.findViewById(R.id.date_str)).setText(UIUtils.getDateString(post.getCreationDate()));
  }

  private void renderTitleAndContent(final Post post, int descriptionMode) {
    // An empty title hides the title view, and a non-empty one makes it visible again, since a
    // recycled holder may have hidden it.
    if (post.getTitle().isEmpty()) {
      itemView.findViewById(R.id.title).setVisibility(View.GONE);
    } else {
      itemView.findViewById(R.id.title).setVisibility(View.VISIBLE);
      ((TextView) itemView.findViewById(R.id.title)).setText(post.getTitle());
    }

    if (post.getContent().isEmpty()) {
      itemView.findViewById(R.id.content).setVisibility(View.GONE);
    } else {
      // The HTML mode parses the content into styled spans, after HtmlTagHandler.overrideTags has
      // rewritten it.
      if (descriptionMode == DESCRIPTION_HTML) {
        TextView content = (TextView) itemView.findViewById(R.id.content);
        content.setVisibility(View.VISIBLE);
        SpannableStringBuilder s = new SpannableStringBuilder();

        // API 24 and later need the flags argument to Html.fromHtml. Older releases use the
        // overload without flags, and both pass a tag handler built from the content view's paint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          s.append(Html.fromHtml(HtmlTagHandler.overrideTags(post.getContent()), Html.FROM_HTML_MODE_LEGACY, null, new HtmlTagHandler(content.getPaint())));
        } else {
          s.append(Html.fromHtml(HtmlTagHandler.overrideTags(post.getContent()), null, new HtmlTagHandler(content.getPaint())));
        }
        // strip trailing line breaks left by the HTML rendering
        String contentText = s.toString();
        // Scanning back from the end, "text\n\n" of length 6 starts at index 5 and stops at 3.
        // delete(4, 6) then leaves "text". Content made only of newlines ends at -1, so delete(0,
        // length) removes everything.
        int trim = contentText.length() - 1;
        while (trim >= 0 && contentText.charAt(trim) == '\n') {
          trim--;
        }

        s.delete(trim + 1, s.length());

        content.setText(s);
        // LinkMovementMethod makes the link spans from the HTML respond to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());
      } else if (descriptionMode == DESCRIPTION_HTML_TO_PLAIN) {
        itemView.findViewById(R.id.content).setVisibility(View.VISIBLE);
        ((TextView) itemView.findViewById(R.id.content)).setText(Jsoup.parse(post.getContent()).text());
      } else {
        itemView.findViewById(R.id.content).setVisibility(View.VISIBLE);
        // The plain branch hands the TextView to UIUtils.linkifyTextView before setting the raw
        // content as its text.
        UIUtils.linkifyTextView((TextView) itemView.findViewById(R.id.content));
        ((TextView) itemView.findViewById(R.id.content)).setText(post.getContent());
      }
    }
  }

  private void renderButtons(final Post post, final AbstractPostAdapter.AbstractPostAdapterListener listener) {

    // The heart icon reflects the server's liked state each time the view is rendered, replacing
    // whatever the recycled view showed.
    if (post.hasLiked()) {
      ((ImageView) itemView.findViewById(R.id.like_button_image)).setImageResource(R.drawable.icon_like_full);
    } else {
      ((ImageView) itemView.findViewById(R.id.like_button_image)).setImageResource(R.drawable.icon_like_empty);
    }

    ((TextView) itemView.findViewById(R.id.likes)).setText(Integer.toString(post.getNumLikes()));
    ((TextView) itemView.findViewById(R.id.comments)).setText(Integer.toString(post.getNumComments()));
    // The ProgressBar gets the id R.id.loading so that onLikeComplete can find it inside
    // like_button and remove it. The heart stays hidden until then.
    itemView.findViewById(R.id.likes_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          itemView.findViewById(R.id.like_button_image).setVisibility(View.GONE);
          ProgressBar progress = new ProgressBar(itemView.getContext());
          progress.setId(R.id.loading);
          progress.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          ((FrameLayout) itemView.findViewById(R.id.like_button)).addView(progress);
          listener.likePost(post.getId(), AbstractPostHolder.this);
        } else {
          RC.log(Log.ERROR, "AbstractPostHolder likePost, listener == null");
        }
      }
    });

    itemView.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.sharePost(post.getId());
        } else {
          RC.log(Log.ERROR, "AbstractPostHolder sharePost, listener == null");
        }
      }
    });

    // The save button is shown and wired only while the "saved_posts" feature is active, and
    // otherwise its visibility is left unchanged.
    if (AppApplication.isFeatureActive("saved_posts")) {
      itemView.findViewById(R.id.save_button).setVisibility(View.VISIBLE);
      itemView.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onSaveClick(post.getId());
        }
      });
    }
  }

  /**
   * onLikeComplete always removes the spinner and shows the heart again. NO_CHANGE keeps the
   * current icon, LIKE sets the full heart and UNLIKE the empty one.
   */
  public void onLikeComplete(int likeAction) {
    // The animation plays only for LIKE, and only while animateLike is true.
    if (animateLike && likeAction == LIKE) {
      AnimationUtils.animationInstagram((ImageView) itemView.findViewById(R.id.img_heart), itemView.findViewById(R.id.img_circle));
    }
    ((FrameLayout) itemView.findViewById(R.id.like_button)).removeView(itemView.findViewById(R.id.like_button).findViewById(R.id.loading));
    if (likeAction != NO_CHANGE) {
      ((ImageView) itemView.findViewById(R.id.like_button_image)).setImageResource(likeAction == LIKE ? R.drawable.icon_like_full : R.drawable.icon_like_empty);
    }
    itemView.findViewById(R.id.like_button_image).setVisibility(View.VISIBLE);
  }
}
