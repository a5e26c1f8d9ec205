/*
 * Uploads an image as a multipart request to user/updateimage. The returned "url" is wrapped in a
 * Picture, and a single listener callback reports whether this worked along with the picture.
 */
package net.norderio.androidapps.data.net.user;

import android.net.Uri;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

public class UserImagePostParser extends ApiParser {
    private ImageLoadListener listener;
    private Picture picture;

    public UserImagePostParser(ImageLoadListener listener, Uri image) {
        super("user/updateimage", requestType.MULTIPART, true);
        this.listener = listener;
        addPicture(image);
    }

    @Override
    protected Void doInBackground(Void... param) {
        super.doInBackground(param);


        if (success) {
            try {
                if (jsonDoc.has("url") && !jsonDoc.isNull("url")) {
                    picture = new Picture(jsonDoc.getString("url"));
                }
            } catch (JSONException e) {
                success = false;
                RC.report(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A response with no "url", or a null one, leaves picture null. The upload is then
        // reported as failed even when the request succeeded, so the listener never sees success
        // with a null picture.
        if(picture == null) success = false;
        listener.imagePostComplete(success, picture);
    }

    public interface ImageLoadListener {
        void imagePostComplete(boolean success, Picture picture);
    }
}
