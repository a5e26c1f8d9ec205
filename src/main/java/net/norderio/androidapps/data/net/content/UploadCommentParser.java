package net.norderio.androidapps.data.net.content;

import android.net.Uri;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;

/**
 * ApiParser para enviar un nuevo comentario a la plataforma
 */
public class UploadCommentParser extends ApiParser {
    private PostAnswerListener listener;

    /**
     * Genera una petición al backend de la plataforma para indicar que se desea realizar un nuevo comentario
     *
     * @param listener    listener al que notificar el resultado
     * @param content     contenido del comentario
     * @param idPost      id del post al que pertenecera el comentario
     * @param pictures    adjunto del comentario
     * @param answeringTo id del comentario al que se responde
     */
    public UploadCommentParser(PostAnswerListener listener, String content, int idPost, ArrayList<Uri> pictures, int answeringTo) {
        // Multipart, so that the attached pictures travel with the text fields.
        super("content/comment", requestType.MULTIPART, true);
        this.listener = listener;
        addParameter("post_id", idPost);
        addParameter("comment", content);
        // -1 marks a top-level comment. Any other value sends it as an answer to that comment id.
        if (answeringTo != -1)
            addParameter("answering", answeringTo);

        setPictures(pictures);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The result depends only on the base class success flag; nothing else is read from the
        // response.
        if (success)
            listener.onUploadCommentSuccess(getMedals(), getPoints());
        else
            listener.onUploadCommentError(error_message);
    }

    public interface PostAnswerListener {
        void onUploadCommentSuccess(ArrayList<Medal> medals, Points points);

        void onUploadCommentError(String errorMessage);
    }
}
