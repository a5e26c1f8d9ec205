package net.norderio.androidapps.data.net.content;

import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase ApiParser para solicitar a la plataforma efectuar cambios en un post
 */
public class UpdatePostParser extends ApiParser {
    private final UpdatePostListener listener;

    /**
     * Maps a field name to its message. Keys are "title", "description" or "other".
     */
    private final SimpleArrayMap<String, String> errors;

    /**
     * Genera la petición a la plataforma para efecturar cambios sobre un post
     *
     * @param listener    listener al que notificar el resultado
     * @param id          id del post que se va modificar
     * @param updatedTitle nuevo título del post
     * @param updatedDescription nueva descripción del post
     */
    public UpdatePostParser(UpdatePostListener listener, int id, String updatedTitle, String updatedDescription) {
        super("content/update", requestType.POST, true);
        this.listener = listener;
        addParameter("post_id", id);
        addParameter("title", updatedTitle);
        addParameter("description", updatedDescription);
        errors = new SimpleArrayMap<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        // A request the base class marks as successful can still carry an "error" object, which
        // turns it into a failure.
        if (success)
            if (jsonDoc.has("error") && !jsonDoc.isNull("error")) {
                success = false;
                try {
                    JSONObject jsonObject = jsonDoc.getJSONObject("error");
                    // Only the keys present in the error object are copied, so the map can hold
                    // one field, both, or neither.
                    if (jsonObject.has("title"))
                        errors.put("title", jsonObject.getString("title"));
                    if (jsonObject.has("description"))
                        errors.put("description", jsonObject.getString("description"));
                } catch (JSONException e) {
                    // If reading the error object fails, success stays false and the map keeps
                    // whatever was copied before the fault.
                    RC.report(e);
                }
            }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success)
            listener.onUpdatePostSuccess(getMedals(), getPoints());
        else {
            // "other" is added only when no field error was found and error_message is non-empty.
            // With neither, the listener gets an empty map.
            if (!TextUtils.isEmpty(error_message) && errors.size() == 0)
                errors.put("other", error_message);
            listener.onUpdatePostError(errors);
        }
    }

    /**
     * Listener para eventos de {@link UpdatePostParser}
     */
    public interface UpdatePostListener {
        void onUpdatePostSuccess(ArrayList<Medal> medals, Points points);

        void onUpdatePostError(SimpleArrayMap<String, String> errors);
    }
}
