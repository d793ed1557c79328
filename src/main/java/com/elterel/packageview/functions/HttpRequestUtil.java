/*
 * HTTP helpers over HttpURLConnection: a URL-encoded POST that hands back the open connection, and
 * a multipart upload that returns the answer as text. A stream reader is shared by both and by
 * CommonClass. Bodies are always UTF-8. copy closes the input it drains, which read2String and
 * uploadFile rely on to release the response and the file stream.
 */
package com.elterel.packageview.functions;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class HttpRequestUtil {

    /**
     * Sends params as an application/x-www-form-urlencoded POST with the given headers (either may
     * be null) and returns the connection, from which the caller reads the answer.
     */
    public static URLConnection sendPostRequest(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The separator goes before every pair but the first, so the pairs a=1 and b=2
                // give a=1&b=2, in the map's own iteration order.
                if (body.length() > 0) {
                    body.append('&');
                }
                // Key and value are both encoded, so a space becomes + and an & inside a value
                // becomes %26.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // Getting the output stream opens the connection, so every request property must be set
        // before this line.
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        return conn;
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String read2String(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads 4096-byte chunks until read returns -1. Only the input is closed, because
        // uploadFile still writes to the output afterwards.
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
    }

    /**
     * Posts params and the file as multipart/form-data and returns the server's answer. An error
     * status throws.
     */
    public static String uploadFile(String url, Map<String, String> params, FormFile formFile) throws IOException {
        // The current time makes it unlikely that the boundary also occurs inside the file's
        // bytes.
        String boundary = "----PackageViewBoundary" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        // Each text field is its own part: boundary line, disposition header, blank line, value.
        // Unlike in sendPostRequest, params is read here without a null check.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + formFile.parameterName
                + "\"; filename=\"" + formFile.filename + "\"\r\nContent-Type: " + formFile.contentType
                + "\r\n\r\n").getBytes("UTF-8"));
        copy(new FileInputStream(formFile.file), out);
        // The closing boundary follows the file's last byte after a CRLF and ends with two extra
        // dashes.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        // getInputStream throws an IOException for an HTTP error status, which is how a failed
        // upload reaches the caller.
        return read2String(conn.getInputStream());
    }
}
