/*
 * Base for background API calls: it builds an HTTPS request to a host read from app resources,
 * using the given method path and collected parameters. The request goes out as a GET query
 * string, a form-encoded POST body or a multipart upload with JPEG-encoded pictures and steps. It
 * then parses the JSON reply into jsonDoc and fills success, blocked and the error fields. A
 * subclass passes its path and type to the constructor and adds parameters, pictures or steps
 * before the task runs. Once doInBackground has finished, getMedals and getPoints read the parsed
 * document.
 */
package net.norderio.androidapps.data.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.PostStep;
import net.norderio.androidapps.utils.DeviceDataUtils;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs as an AsyncTask, so the network and bitmap work in doInBackground happens off the main
 * thread; the fields it sets are read by subclasses afterwards.
 */
public abstract class ApiParser extends AsyncTask<Void, Void, Void> {

    public enum requestType {GET, POST, MULTIPART}

    /**
     * Static and shared by every instance; it is read from resources by the first constructor call
     * only, then reused.
     */
    private static String apiHost;
    protected final requestType type;
    protected final String method;
    protected JSONObject jsonDoc;
    /**
     * Becomes true only when a 2xx reply parses as a JSON object or array and is not flagged by
     * "status" 0 or a nonzero "blocked".
     */
    protected boolean success = false;
    protected String error_message = "";
    /**
     * Set to 400 for 400, 401 and 403 replies, 404 for not found, 500 for an internal error, and 0
     * for other failures, local errors and exceptions.
     */
    protected int error_code;
    protected boolean blocked = false;
    /**
     * Stays 0 if an exception is thrown before the server answers.
     */
    protected int responseCode;
    private ArrayList<Uri> pictures;
    private ArrayList<PostStep> steps;
    /**
     * Keyed map, so adding a key twice keeps only the last value; insertion index order drives the
     * query, body and multipart part order.
     */
    private SimpleArrayMap<String, String> parameters;
    private final Context context;

    /**
     * When token is true, a logged-in user sends "token" and anyone else sends "country"; when
     * false, neither is added.
     */
    protected ApiParser(String method, requestType type, boolean token) {
        this.method = method;
        this.type = type;
        context = AppApplication.getContext();
        if (apiHost == null)
            apiHost = context.getResources().getString(R.string.app_api_host);
        parameters = new SimpleArrayMap<>();
        // These are added before any subclass parameters, so a subclass can still overwrite either
        // key.
        if (token) {
            if (UserDataSource.isLogged())
                addParameter("token", UserDataSource.readToken());
            else
                addParameter("country", DeviceDataUtils.getCountry());
        }
    }

    protected void addParameter(String param, String value) {
        parameters.put(param, value);
    }

    /**
     * Converts the number to its decimal text, for example 5 becomes "5".
     */
    protected void addParameter(String param, int value) {
        parameters.put(param, value + "");
    }

    protected void addParameters(SimpleArrayMap<String, String> parameters) {
        this.parameters.putAll(parameters);
    }

    /**
     * Creates the list lazily; a list given earlier to setPictures is appended to rather than
     * replaced.
     */
    protected void addPicture(Uri picture) {
        if (pictures == null)
            pictures = new ArrayList<>();
        pictures.add(picture);
    }

    protected void setPictures(ArrayList<Uri> pictures) {
        // Stores the given list itself, so later changes to it by the caller show up in the
        // upload.
        this.pictures = pictures;
    }

    protected void setSteps(ArrayList<PostStep> steps) {
        this.steps = steps;
    }

    // Copy of the parameters with the session token hidden, for logging
    private SimpleArrayMap<String, String> loggableParameters() {
        // Changes only the copy, so the real token is still sent while logs show "***".
        SimpleArrayMap<String, String> copy = new SimpleArrayMap<>(parameters);
        if (copy.containsKey("token"))
            copy.put("token", "***");
        return copy;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {

            // The method string is the URL path; for GET each value is URL-encoded as UTF-8, so
            // token=abc and page=2 give "method?token=abc&page=2".
            StringBuilder urlSb = new StringBuilder(method);
            if (type == requestType.GET) {
                for (int i = 0; i < parameters.size(); i++) {
                    urlSb.append(i != 0 ? "&" : "?")
                            .append(parameters.keyAt(i))
                            .append("=")
                            .append(URLEncoder.encode(parameters.valueAt(i), "UTF-8"));
                }
            }
            // Always uses HTTPS on port 443, whatever the request type.
            URL url = new URL("https", apiHost, 443, urlSb.toString());
            if (type == requestType.GET) {
                RC.log(Log.INFO, "Api call: " + method + " Data: " + loggableParameters().toString());
            } else {
                if (type == requestType.POST) {
                    RC.log(Log.INFO, "Api call: " + method + " Data: " + loggableParameters().toString());
                } else {
                    // Multipart logs also report how many pictures are attached, or 0 when none
                    // were added.
                    RC.log(Log.INFO, "Api call: " + method + " Data: " + loggableParameters().toString() + " Pictures: " + (pictures != null ? pictures.size() : 0));
                }
            }

            // The cast relies on the https URL above, and the connection is wrapped by Firebase
            // Performance for network monitoring.
            connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setUseCaches(false);
            connection.setDoInput(true);

            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(10 * 1000);

            switch (type) {
                case GET:
                    connection.setRequestMethod("GET");
                    break;
                case POST:
                    connection.setRequestMethod("POST");
                    // With no parameters, no body is written and output is never enabled.
                    if (!parameters.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < parameters.size(); i++) {
                            sb.append(i != 0 ? "&" : "")
                                    .append(parameters.keyAt(i))
                                    .append("=")
                                    .append(URLEncoder.encode(parameters.valueAt(i), "UTF-8"));
                        }
                        // Output must be enabled before getOutputStream is called, or the
                        // connection refuses to give a stream.
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(sb.toString().getBytes());
                    }
                    break;
                case MULTIPART:
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    // The boundary "*****" set here must match every "--*****" part opener below
                    // and the closing "--*****--" marker.
                    connection.setRequestProperty("Content-Type", "multipart/form-data;BOUNDARY=" + "*****");
                    DataOutputStream request = new DataOutputStream(
                            connection.getOutputStream());
                    for (int i = 0; i < parameters.size(); i++) {
                        request.writeBytes("--" + "*****" + "\r\n");
                        // Text parts carry no content type of their own; values are written as
                        // UTF-8 bytes.
                        request.writeBytes("Content-Disposition: form-data; name=\"" + parameters.keyAt(i) + "\";\r\n\r\n");
                        request.write(parameters.valueAt(i).getBytes("UTF-8"));
                        request.writeBytes("\r\n");
                    }
                    if (pictures != null) {
                        request.writeBytes("--" + "*****" + "\r\n");
                        // A "num_pictures" count part comes first, then parts named picture_0 to
                        // picture_(n-1) in list order.
                        request.writeBytes("Content-Disposition: form-data; name=\"num_pictures\";\r\n\r\n");
                        request.writeBytes(Integer.toString(pictures.size()));
                        request.writeBytes("\r\n");
                        for (int i = 0; i < pictures.size(); i++) {
                            request.writeBytes("--" + "*****" + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"picture_" + i + "\"; filename=\"picture_" + i + ".jpg\"\r\n\r\n");

                            ByteArrayOutputStream baostream = new ByteArrayOutputStream();
                            // Any image is decoded and re-encoded as JPEG at quality 90, whatever
                            // its source format, and downscaled by loadBitmap.
                            Bitmap bitmap = loadBitmap(pictures.get(i));
                            // An unreadable image stops the request before it is sent; the finally
                            // block still disconnects, and the response log at the end is skipped.
                            if (bitmap == null) {
                                success = false;
                                error_message = AppApplication.getContext().getString(R.string.error_uploading_photo);
                                error_code = 0;
                                return null;
                            }
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baostream);
                            request.write(baostream.toByteArray());
                            // Recycling frees the pixel memory once the bytes are written, which
                            // keeps several large images from being held at once.
                            bitmap.recycle();

                            request.writeBytes("\r\n");
                        }
                    }
                    // Each step sends its description as "step_i" and, if it has an image, a
                    // "step_picture_i" file whose URL is parsed as a content Uri.
                    if (steps != null) {
                        for (int i = 0; i < steps.size(); i++) {
                            request.writeBytes("--" + "*****" + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"step_" + i + "\";\r\n\r\n");
                            request.write(steps.get(i).getDescription().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                            if (steps.get(i).hasImage()) {
                                request.writeBytes("--" + "*****" + "\r\n");
                                request.writeBytes("Content-Disposition: form-data; name=\"step_picture_" + i + "\"; filename=\"step_picture_" + i + ".jpg\"\r\n\r\n");

                                ByteArrayOutputStream baostream = new ByteArrayOutputStream();
                                Bitmap bitmap = loadBitmap(Uri.parse(steps.get(i).getImage().getUrl()));
                                if (bitmap == null) {
                                    success = false;
                                    error_message = AppApplication.getContext().getString(R.string.error_uploading_photo);
                                    error_code = 0;
                                    return null;
                                }
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baostream);
                                request.write(baostream.toByteArray());
                                bitmap.recycle();

                                request.writeBytes("\r\n");
                            }
                        }
                    }
                    // The closing boundary ends the multipart body; close() on the
                    // DataOutputStream also closes the connection's output stream.
                    request.writeBytes("--" + "*****" + "--\r\n");
                    request.flush();
                    request.close();
                    break;
            }

            // Output has already been written, so the connection is open by now; connect() then
            // has no further effect.
            connection.connect();
            responseCode = connection.getResponseCode();
            switch (connection.getResponseCode()) {
                case HttpsURLConnection.HTTP_OK:
                case HttpsURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_NO_CONTENT:
                    // Reading happens only for 200, 201 and 204; an empty body leaves success
                    // false and error_message empty.
                    String response = readStream(connection.getInputStream());
                    if (!TextUtils.isEmpty(response)) {
                        Object obj = new JSONTokener(response).nextValue();
                        if (obj instanceof JSONObject) {
                            jsonDoc = (JSONObject) obj;
                            success = true;
                        } else {
                            // A top-level JSON array is wrapped under the key "root", so
                            // subclasses always get a JSONObject.
                            if (obj instanceof JSONArray) {
                                jsonDoc = new JSONObject();
                                jsonDoc.put("root", obj);
                                success = true;
                            } else {
                                // Any other JSON value, such as a bare string or number, counts as
                                // a failure with the generic message.
                                jsonDoc = null;
                                error_message = context.getString(R.string.error_generic);
                            }
                        }
                        if (success) {
                            // A non-null "status" of 0 turns the call into a failure and uses the
                            // server's "msg" when present; this check runs before "blocked".
                            if (jsonDoc.has("status") && !jsonDoc.isNull("status") && jsonDoc.getInt("status") == 0) {
                                success = false;
                                if (jsonDoc.has("msg") && !jsonDoc.isNull("msg"))
                                    error_message = jsonDoc.getString("msg");
                                else
                                    error_message = context.getString(R.string.error_generic);
                            } else if (jsonDoc.has("blocked") && !jsonDoc.isNull("blocked")) {
                                // Any nonzero "blocked" sets blocked and fails the call with the
                                // server's "msg".
                                blocked = jsonDoc.getInt("blocked") != 0;
                                if (blocked) {
                                    success = false;
                                    error_message = jsonDoc.getString("msg");
                                }
                            }
                        }
                    }
                    break;
                case HttpsURLConnection.HTTP_BAD_REQUEST:
                case HttpsURLConnection.HTTP_FORBIDDEN:
                case HttpsURLConnection.HTTP_UNAUTHORIZED:
                    error_message = AppApplication.getContext().getString(R.string.error_generic);
                    error_code = 400;
                    break;
                case HttpsURLConnection.HTTP_NOT_FOUND:
                    error_message = AppApplication.getContext().getString(R.string.error_generic);
                    error_code = 404;
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    error_message = AppApplication.getContext().getString(R.string.error_500);
                    error_code = 500;
                    break;
                default:
                    // Any other status, such as a redirect or 503, shows the server-error message
                    // but leaves error_code at 0.
                    error_message = AppApplication.getContext().getString(R.string.error_500);
                    error_code = 0;
                    break;
            }
        } catch (UnknownHostException e) {
            error_message = AppApplication.getContext().getString(R.string.error_no_connection);
            error_code = 0;
            RC.log(Log.ERROR, "UnknownHostException");
        } catch (SocketTimeoutException e) {
            error_message = AppApplication.getContext().getString(R.string.error_no_connection);
            error_code = 0;
            RC.log(Log.ERROR, "SocketTimeoutException");
        } catch (NoRouteToHostException e) {
            error_message = AppApplication.getContext().getString(R.string.error_no_connection);
            error_code = 0;
            RC.log(Log.ERROR, "NoRouteToHostException");
        } catch (ConnectException e) {
            error_message = AppApplication.getContext().getString(R.string.error_no_connection);
            error_code = 0;
            RC.log(Log.ERROR, "ConnectException");
        } catch (InterruptedIOException e) {
            error_message = AppApplication.getContext().getString(R.string.error_generic);
            error_code = 0;
            RC.log(Log.ERROR, "InterruptedIOException");
        } catch (IOException e) {
            error_code = 0;
            error_message = AppApplication.getContext().getString(R.string.error_generic);
            RC.log(Log.ERROR, "IOException");
        } catch (OutOfMemoryError | JSONException e) {
            error_code = 0;
            error_message = AppApplication.getContext().getString(R.string.error_generic);
            RC.report(e);
        } finally {
            // Runs on every path, including the early returns after a failed image load.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The log line shows whatever jsonDoc holds, including a document that was parsed but
        // marked as failed.
        if (jsonDoc != null)
            RC.log(Log.INFO, "Api response with code " + responseCode + " to " + method + ": " + jsonDoc.toString());
        else
            RC.log(Log.INFO, "Api response with code " + responseCode + " to " + method + ": " + "null");
        return null;
    }

    private String readStream(InputStream in) throws IOException {
        // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        // Each line gets a trailing "\n", so a single-line body "{}" becomes "{}\n", which
        // JSONTokener still parses.
        while ((line = reader.readLine()) != null)
            sb.append(line).append("\n");
        reader.close();
        return sb.toString();
    }

    /**
     * Returns an empty list, never null, when the call failed or there are no medals.
     */
    protected ArrayList<Medal> getMedals() {
        ArrayList<Medal> medals = new ArrayList<>();
        if (jsonDoc != null && success && jsonDoc.has("medals") && !jsonDoc.isNull("medals")) {
            try {
                JSONArray array = jsonDoc.getJSONArray("medals");
                for (int i = 0; i < array.length(); i++) {
                    Object id = array.get(i);
                    // Ids may come as JSON strings or numbers; "12" and 12 both give medal 12.
                    int medalId = id instanceof String ? Integer.parseInt((String) id) : (int) id;
                    Medal medal = DbHelper.readMedal(AppApplication.getContext(), medalId);
                    // An id missing from the local database is reported and skipped, so the list
                    // can be shorter than the JSON array.
                    if (medal == null) {
                        RC.report(new Throwable("ApiParser getMedals(), DbHelper.readMedal(...) == null"));
                    } else
                        medals.add(medal);
                }
            } catch (JSONException e) {
                // A parse error partway through keeps the medals already added before it.
                RC.log(Log.ERROR, "ApiParse: Error parsing medals");
                RC.report(e);
            }
        }
        return medals;
    }

    /**
     * Returns null when the call failed, when "points" is absent or null, or when parsing throws.
     */
    protected Points getPoints() {
        if (jsonDoc != null && success && jsonDoc.has("points") && !jsonDoc.isNull("points")) {
            try {
                return Points.parse(jsonDoc.getJSONObject("points"));
            } catch (JSONException e) {
                RC.log(Log.ERROR, "ApiParse: Error parsing points");
                RC.report(e);
            }
        }
        return null;
    }

    // Largest power of two not above the ratio, at least 1
    private static int computeSampleSize(double ratio) {
        // For example, ratio 2.7 floors to 2 and gives 2, ratio 6 gives 4, and any ratio below 1
        // floors to 0, giving 1.
        int size = Integer.highestOneBit((int) Math.floor(ratio));
        if (size == 0) return 1;
        else return size;
    }

    /**
     * Decodes in two passes, first bounds only and then pixels; the stream is opened twice because
     * the first pass uses it up.
     */
    private Bitmap loadBitmap(Uri photoUri) throws IOException {
        Bitmap b = null;
        InputStream in = context.getContentResolver().openInputStream(photoUri);
        // A null stream from the content resolver means the image can't be read, and the caller
        // treats null as a failed upload.
        if (in == null) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, o);
        in.close();
        // Dimensions of -1 mean the header could not be decoded as an image.
        if (o.outWidth == -1 || o.outHeight == -1) {
            return null;
        }
        double scale = 1;
        int originalSize = o.outHeight > o.outWidth ? o.outHeight : o.outWidth;
        if (originalSize > 800) {
            // This is integer division on the longer side: 3000 / 800 gives 3, so
            // computeSampleSize picks 2 and the result is about 1500 pixels.
            scale = originalSize / 800;
        }
        RC.log(Log.DEBUG, "original size: " + o.outWidth + " " + o.outHeight);
        RC.log(Log.DEBUG, "inSampleSize: " + scale);
        in = context.getContentResolver().openInputStream(photoUri);
        // If reopening fails, b stays null and the caller aborts the upload.
        if (in != null) {
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = computeSampleSize(scale);
            b = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            if (b != null) {
                RC.log(Log.DEBUG, "result size: " + b.getWidth() + " " + b.getHeight());
            }
        }
        return b;
    }

}
