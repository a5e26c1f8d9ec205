package net.norderio.androidapps.data.net.content;

import android.net.Uri;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.utils.DeviceDataUtils;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase ApiParser para subir un post a la plataforma
 */
public class UploadPostParser extends ApiParser {
    private final UploadPostListener listener;

    /**
     * Maps a field name to its message, using the keys of the server's "error" object plus
     * "other".
     */
    private final SimpleArrayMap<String, String> errors;

    /**
     * Genera una nueva petición al backend de la plataforma subir un post
     *
     * @param listener   listener al que notificar el resultado
     * @param type       tipo del post
     * @param title      titulo del post
     * @param body       descripción del post
     * @param category   categoria asociada al post
     * @param pictures      foto adjunta al post
     * @param allCamera indica si todas las fotos del comparto han sido tomadas con la cámara
     */
    public UploadPostParser(UploadPostListener listener, int type, String title, String body, int category, boolean allCamera, ArrayList<Uri> pictures) {
        super("content/upload", requestType.MULTIPART, true);
        this.listener = listener;
        addParameter("type", type);
        // The country is always sent from the device, as in GetPostsParser.
        addParameter("country", DeviceDataUtils.getCountry());
        addParameter("title", title);
        addParameter("description", body);
        // -1 means no category, and the parameter is then left out.
        if (category != -1)
            addParameter("category", category);
        // The boolean is sent as 1 or 0.
        addParameter("all_with_camera", (allCamera ? 1 : 0));

        //Añadimos las fotos al POST
        setPictures(pictures);
        errors = new SimpleArrayMap<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        // A successful request can still return an "error" object with per-field messages, which
        // turns the upload into a failure.
        if (success)
            if (jsonDoc.has("error") && !jsonDoc.isNull("error")) {
                success = false;
                try {
                    JSONObject jsonObject = jsonDoc.getJSONObject("error");
                    // Only six keys are read: pictures, type, title, description, user and
                    // category. Any other key in the error object is ignored.
                    if (jsonObject.has("pictures"))
                        errors.put("pictures", jsonObject.getString("pictures"));
                    if (jsonObject.has("type"))
                        errors.put("type", jsonObject.getString("type"));
                    if (jsonObject.has("title"))
                        errors.put("title", jsonObject.getString("title"));
                    if (jsonObject.has("description"))
                        errors.put("description", jsonObject.getString("description"));
                    if (jsonObject.has("user"))
                        errors.put("user", jsonObject.getString("user"));
                    if (jsonObject.has("category"))
                        errors.put("category", jsonObject.getString("category"));
                } catch (JSONException e) {
                    // On a read failure success stays false, and the map may be partial.
                    RC.report(e);
                }
            }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success)
            listener.onUploadPostSuccess(getMedals(), getPoints());
        else {
            // Uses the same fallback as UpdatePostParser. An error of {"title": ...} gives a
            // one-entry map without "other". With no field errors and an empty error_message, the
            // map arrives empty.
            if (!TextUtils.isEmpty(error_message) && errors.size() == 0)
                errors.put("other", error_message);
            listener.onUploadPostError(errors);
        }
    }

    /**
     * Listener para eventos de {@link UploadPostParser}
     */
    public interface UploadPostListener {
        /**
         * Notifica al listener que la foto se ha subido correctamente
         */
        void onUploadPostSuccess(ArrayList<Medal> medals, Points points);

        /**
         * Notifica al listener que se ha producido un error durante la subida de la foto
         *
         * @param errorsMessages errores devueltos por la plataforma
         */
        void onUploadPostError(SimpleArrayMap<String, String> errorsMessages);
    }
}
