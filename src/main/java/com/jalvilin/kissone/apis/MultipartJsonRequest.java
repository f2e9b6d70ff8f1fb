/*
 * A Volley POST whose body is written with the MultipartRequest helpers. Each JSON key becomes a
 * text field, each file becomes a part named by the fileKeys entry at the same index, and the
 * closing boundary comes last. The reply is decoded with the charset from its headers and parsed
 * into a JSONObject. A decoding or JSON failure reaches the error listener as a ParseError.
 */
package com.jalvilin.kissone.apis;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads files as multipart/form-data, part i named fileKeys[i], with each key of the JSON body
 * as a text field. The reply is parsed as a JSONObject.
 */
public class MultipartJsonRequest extends Request<JSONObject> {
    private final JSONObject body;
    private final Response.Listener<JSONObject> listener;
    /**
     * Runs parallel to files: fileKeys.get(i) names files.get(i), so it must be at least as long
     * as files.
     */
    private final List<String> fileKeys;
    private final List<File> files;

    public MultipartJsonRequest(String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                                List<String> fileKeys, List<File> files) {
        super(Method.POST, url, errorListener);
        this.body = body;
        this.listener = listener;
        this.fileKeys = fileKeys;
        this.files = files;
    }

    @Override
    public String getBodyContentType() {
        // Taken from MultipartRequest, the same helper that writes the parts in getBody.
        return MultipartRequest.contentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // With a null body only the file parts are sent.
            if (body != null) {
                Iterator<String> keys = body.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns non-string values into text, so 42 is sent as "42".
                    MultipartRequest.writeField(out, key, body.optString(key));
                }
            }
            // Each file is read fully into memory and sent as application/octet-stream under its
            // own file name.
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                MultipartRequest.writeFilePart(out, fileKeys.get(i), file.getName(), "application/octet-stream", MultipartRequest.readFile(file));
            }
            out.write(MultipartRequest.boundaryEnd().getBytes("UTF-8"));
        } catch (IOException e) {
            // An IOException is wrapped in AuthFailureError because that is the only checked
            // exception getBody declares.
            throw new AuthFailureError("cannot build the upload body", e);
        }
        return out.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset from Content-Type, or UTF-8 when the reply names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // With no listener set, a successful reply is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
