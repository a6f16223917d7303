/*
 * Performs one HTTP request with HttpURLConnection on the command's executor and returns a
 * Deferred that resolves with an ApiResponse holding the response body, or rejects with an
 * Exception whose message is the error body. build assembles the URL and headers, writes a JSON
 * body for POST and checks the status; readAll and appendQuery are the byte-reading and
 * query-building helpers it uses.
 */
package com.renvevex.libballyhooj.deferred;

import com.renvevex.libballyhooj.fermata.ApiRequest;
import com.renvevex.libballyhooj.fermata.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class HttpCommand extends Command<ApiResponse> {

    public HttpCommand(ExecutorService service) {
        super(service);
    }

    public Deferred build(final ApiRequest params, final Integer timeout) {
        return execute(() -> {
            URL url;

            // GET requests carry the parameters in the query string, POST requests in a JSON body.
            if (params.getMethod().equals("GET")) {
                url = new URL(appendQuery(params.getUrl(), params.getParams()));
            } else {
                // Any method other than GET uses the bare URL, and only POST writes a body, so
                // other methods send no parameters.
                url = new URL(params.getUrl());
            }

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod(params.getMethod());
            urlConnection.setUseCaches(false);
            // Only the connect phase is limited, in milliseconds; no read timeout is set here.
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setRequestProperty("x-helplightning-api-key", params.getApiKey());
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // Caller headers are set after the fixed ones, so a header with the same name replaces
            // them.
            for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }

            if (params.getMethod().equals("POST")) {
                OutputStream os = urlConnection.getOutputStream();
                JSONObject bodyJson = new JSONObject();
                for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
                    bodyJson.put(entry.getKey(), entry.getValue());
                }
                // Parameters become a flat JSON object of strings, e.g. {a: "1"} is sent as
                // {"a":"1"} in UTF-8.
                os.write(bodyJson.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
            }

            // Any status other than 200, including other 2xx codes, fails the request.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                InputStream err = urlConnection.getErrorStream();
                String response;
                try {
                    response = new String(readAll(err));
                } finally {
                    if (err != null) {
                        err.close();
                    }
                    urlConnection.disconnect();
                }
                // Thrown after the finally block closes the stream and connection; Command turns
                // it into a rejection of the returned Deferred.
                throw new Exception(response);
            }

            InputStream in = urlConnection.getInputStream();
            byte[] data = readAll(in);
            in.close();

            return new ApiResponse(data);
        });

    }

    public byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;

        // Reads one byte at a time until end of stream, holding the whole body in memory.
        while ((b = in.read()) != -1) {
            bos.write(b);
        }

        return bos.toByteArray();
    }

    public final String appendQuery(String url, HashMap<String, String> body) throws UnsupportedEncodingException {
        StringBuilder bodyBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : body.entrySet()) {
            if (bodyBuilder.length() != 0) {
                bodyBuilder.append('&');
            }
            bodyBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            bodyBuilder.append('=');
            bodyBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        // Example: url "/items" with {q: "a b"} gives "/items?q=a+b", since URLEncoder writes
        // spaces as +; an empty map still appends "?", and pair order follows the HashMap.
        return url + "?" + bodyBuilder.toString();
    }
}
