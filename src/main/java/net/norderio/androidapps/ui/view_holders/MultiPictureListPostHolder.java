/*
 * Renders a picture post in the list feed. It applies the shared list header and the parent's
 * double-tap like and single-tap open handling, then shows a slider for several pictures or the
 * parent's single-picture rendering otherwise. Unlike the full-post version, all slides share a
 * fixed box whose height is three quarters of the screen width, and slides are not resized per
 * picture. Slide taps open the post and double taps like it, both through the
 * AbstractListAdapterListener.
 */
package net.norderio.androidapps.ui.view_holders;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.adapters.AbstractListAdapter;
import net.norderio.androidapps.utils.RC;

public class MultiPictureListPostHolder extends PictureListPostHolder {

    public MultiPictureListPostHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void render(final Post post, final AbstractListAdapter.AbstractListAdapterListener listener, final int pos) {
        super.genericListRender(post, listener, DESCRIPTION_PLAIN, pos );
        renderDoubleClickLikeAndSingleClickGoToFullPost(post,listener);
        renderSlider(post, listener);
        animateLike=true;
    }

    private void renderSlider(final Post post, final AbstractListAdapter.AbstractListAdapterListener listener) {
        // Clears the slides and auto-cycling left from the previous bind, since the holder is
        // recycled between posts.
        itemView.findViewById(R.id.loading).setVisibility(View.GONE);
        SliderLayout slider = (SliderLayout) itemView.findViewById(R.id.slider);
        slider.removeAllSliders();
        slider.stopAutoCycle();

        ImageView imgAlone = (ImageView) itemView.findViewById(R.id.img_alone);
        itemView.findViewById(R.id.image_frame_layout).setVisibility(View.VISIBLE);
        if(post.getPictures().size()>1){
            slider.setVisibility(View.VISIBLE);
            imgAlone.setVisibility(View.GONE);

            // The fixed box height is 0.75 times the screen width, so a 1080 px wide screen gives
            // 810 px, shared with the circle and heart overlays.
            int height = (int) (itemView.getResources().getDisplayMetrics().widthPixels * 0.75);
            slider.getLayoutParams().height = height;
            itemView.findViewById(R.id.img_circle).getLayoutParams().height = height;
            itemView.findViewById(R.id.img_heart).getLayoutParams().height = height;

            for(int i=0;i<post.getPictures().size();i++) {
                DefaultSliderView sliderView = new DefaultSliderView(itemView.getContext());
                sliderView.image(post.getPictures().get(i).getUrl());
                // A single click opens the post; a double click likes it by id, passing this
                // holder, only while it is not liked yet. Both log an error when there is no
                // listener.
                sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                    @Override
                    public void onSliderClick(BaseSliderView baseSliderView) {

                        if(listener != null)
                            listener.onPostClick(post.getId(), false);
                        else
                            RC.log(Log.ERROR, "MultiPictureListPostHolder click, listener == null");

                    }

                    @Override
                    public void onSliderDoubleClick(BaseSliderView sliderView) {

                        if(listener != null) {
                            if(!post.hasLiked()) {
                                listener.likePost(post.getId(), MultiPictureListPostHolder.this);
                            }
                        } else
                            RC.log(Log.ERROR, "MultiPictureListPostHolder doubleClick, listener == null");

                    }
                });

                slider.addSlider(sliderView);
            }
            // Starts the slider on the first picture.
            slider.setCurrentPosition(0);
            slider.setPresetTransformer(SliderLayout.Transformer.Default);

        } else {
            // With one picture or none, the slider is hidden and the single image view is shown
            // instead.
            slider.setVisibility(View.GONE);
            imgAlone.setVisibility(View.VISIBLE);
            renderPicture(post);
        }
    }

}
