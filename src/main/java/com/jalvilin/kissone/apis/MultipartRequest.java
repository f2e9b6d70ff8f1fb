/*
 * Builds a multipart/form-data POST body in memory and hands the reply text to a listener. Volley
 * asks getBodyContentType for the header and getBody for the bytes. getBody writes the "type"
 * field, then any getParams fields, then at most one file part (a File read whole, or a Bitmap
 * compressed to JPEG), then the closing line. The header and every part use the one BOUNDARY
 * constant, so they stay in step. The reply is decoded with its header charset and delivered to
 * the listener.
 */
package com.jalvilin.kissone.apis;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Uploads one image as multipart/form-data: the image in the part "file" and the caller's type in
 * the field "type", plus any getParams() fields. The reply body is delivered as a String.
 */
public class MultipartRequest extends Request<String> {
    /**
     * Starts every part and the closing line; by the multipart format it must not occur inside any
     * field value or file bytes, or the server would split the body there.
     */
    private static final String BOUNDARY = "----KissOneFormBoundary7MA4YWxkTrZu0gW";

    private final Response.Listener<String> listener;
    private final File file;
    private final Bitmap bitmap;
    private final int type;

    /**
     * File variant: bitmap stays null, so getBody reads this file whole and names the part after
     * file.getName().
     */
    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener, File file, int type) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.file = file;
        this.bitmap = null;
        this.type = type;
    }

    /**
     * Bitmap variant: file stays null, and the bitmap is compressed only when Volley builds the
     * body, not here.
     */
    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener, Bitmap bitmap, int type) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.file = null;
        this.bitmap = bitmap;
        this.type = type;
    }

    @Override
    public String getBodyContentType() {
        return contentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The type field always comes first; with neither file nor bitmap the body holds only
            // the fields and the closing line.
            writeField(out, "type", String.valueOf(type));
            // Volley's default getParams returns null, which here means no extra fields.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writeField(out, entry.getKey(), entry.getValue());
                }
            }
            // The constructors set only one source, so at most one file part is written.
            if (file != null) {
                writeFilePart(out, "file", file.getName(), "application/octet-stream", readFile(file));
            } else if (bitmap != null) {
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                // Quality 90 of 100; the part is always named head.jpg with type image/jpeg.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, image);
                writeFilePart(out, "file", "head.jpg", "image/jpeg", image.toByteArray());
            }
            // The closing "--BOUNDARY--" line ends the body; without it the server could not tell
            // that the last part is complete.
            out.write(boundaryEnd().getBytes("UTF-8"));
        } catch (IOException e) {
            // getBody's signature allows only AuthFailureError, so a failed file read is wrapped
            // in it.
            throw new AuthFailureError("cannot build the upload body", e);
        }
        return out.toByteArray();
    }

    /**
     * Writes one text part: delimiter line, disposition naming the field, text/plain UTF-8, a
     * blank line, then the value and CRLF; for name "type" and value "3" the value line is
     * "3\r\n".
     */
    static void writeField(ByteArrayOutputStream out, String name, String value) throws IOException {
        out.write(("--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }

    /**
     * Only the headers are encoded as UTF-8 text; the data bytes go in raw, and the trailing CRLF
     * ends the part before the next delimiter.
     */
    static void writeFilePart(ByteArrayOutputStream out, String name, String fileName, String contentType, byte[] data) throws IOException {
        out.write(("--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.write("\r\n".getBytes("UTF-8"));
    }

    /**
     * Reads the whole file into memory in 8 KB chunks; the stream is closed even when a read
     * throws, and the exception passes up to getBody.
     */
    static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    static String boundaryEnd() {
        return "--" + BOUNDARY + "--\r\n";
    }

    /**
     * Returned by getBodyContentType as the request's Content-Type, so the server learns the same
     * boundary the parts use.
     */
    static String contentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            // Uses the charset from the response's Content-Type, or UTF-8 when none is given; an
            // unknown charset name falls back to the platform default.
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        // The cache entry is built from the response headers.
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // With no listener the reply is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
