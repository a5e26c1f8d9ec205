/*
 * Renders the full-post view of a picture post: the shared full-post header, double-tap liking,
 * then either an image slider or a single picture. With several pictures, the slider height comes
 * from the largest height-to-width ratio applied to the screen width, capped at 60% of the screen
 * height. Each slide is then resized to fit inside that box. With one picture the parent's
 * renderPicture is used.
 */
package net.norderio.androidapps.ui.view_holders;

import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.adapters.FullPostAdapter;

public class MultiPictureFullPostHolder extends PictureFullPostHolder {

    public MultiPictureFullPostHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void render(final Post post, final FullPostAdapter.FullPostAdapterListener listener) {
        super.genericFullPostRender(post, listener, DESCRIPTION_PLAIN);
        renderDoubleClickLike(post,listener);
        renderSlider(post, listener);
        animateLike=true;
    }

    private void renderSlider(final Post post, final FullPostAdapter.FullPostAdapterListener listener) {
        // The loading indicator is hidden, and slides from a previous bind are removed and
        // auto-cycling stopped before new slides are added.
        itemView.findViewById(R.id.loading).setVisibility(View.GONE);
        SliderLayout slider = (SliderLayout) itemView.findViewById(R.id.slider);
        slider.removeAllSliders();
        slider.stopAutoCycle();

        ImageView imgAlone = (ImageView) itemView.findViewById(R.id.img_alone);
        itemView.findViewById(R.id.image_frame_layout).setVisibility(View.VISIBLE);
        if(post.getPictures().size()>1){
            slider.setVisibility(View.VISIBLE);
            imgAlone.setVisibility(View.GONE);

            int defaultWidth = itemView.getResources().getDisplayMetrics().widthPixels;
            int defaultHeight = (int) (itemView.getResources().getDisplayMetrics().heightPixels * 0.6f);

            float[] aspectRatios = new float[post.getPictures().size()];
            float maxAspectRatio = 0;

            for(int i=0;i<post.getPictures().size();i++) {

                // The ratio is height over width in float, so a 1200x1600 picture gives 1.333.
                aspectRatios[i] = (float) post.getPictures().get(i).getHeight()/post.getPictures().get(i).getWidth();
                if(aspectRatios[i] > maxAspectRatio)
                    maxAspectRatio = aspectRatios[i];
            }

            // On a 1080x1920 screen the cap is 1152 px. A largest ratio of 1.5 asks for 1620 px
            // and is capped to 1152, while 0.75 gives 810 px.
            int finalHeight = (defaultWidth * maxAspectRatio > defaultHeight )?defaultHeight:(int) (defaultWidth * maxAspectRatio);

            // The circle and heart overlays take the same height as the slider.
            slider.getLayoutParams().height = finalHeight;
            itemView.findViewById(R.id.img_circle).getLayoutParams().height = finalHeight;
            itemView.findViewById(R.id.img_heart).getLayoutParams().height = finalHeight;

            for(int i=0;i<post.getPictures().size();i++) {
                DefaultSliderView sliderView = new DefaultSliderView(itemView.getContext());
                // Slides that would exceed the cap at full width are resized by height to
                // finalHeight, and others by width to the screen width. CenterInside then keeps
                // each whole picture inside the slider.
                if(defaultWidth * aspectRatios[i] >defaultHeight )
                    sliderView.setResizeDimensions(0,finalHeight);
                else
                    sliderView.setResizeDimensions(defaultWidth,0);
                sliderView.setScaleType(BaseSliderView.ScaleType.CenterInside);

                sliderView.image(post.getPictures().get(i).getUrl());
                // Single clicks do nothing; a double click asks the listener to like the post,
                // passing this holder, only if it is not liked yet.
                sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                    @Override
                    public void onSliderClick(BaseSliderView baseSliderView) {

                    }
                    @Override
                    public void onSliderDoubleClick(BaseSliderView sliderView) {

                        if(listener != null) {
                            if(!post.hasLiked()) {
                                listener.likePost(0,MultiPictureFullPostHolder.this);
                            }
                        }

                    }
                });

                slider.addSlider(sliderView);
            }
            // Starts the slider on the first picture.
            slider.setCurrentPosition(0);
            slider.setPresetTransformer(SliderLayout.Transformer.Default);

        } else {
            // With one picture or none, the slider is hidden and the single image view shows the
            // parent's rendering.
            slider.setVisibility(View.GONE);
            imgAlone.setVisibility(View.VISIBLE);
            renderPicture(post);
        }
    }

}
