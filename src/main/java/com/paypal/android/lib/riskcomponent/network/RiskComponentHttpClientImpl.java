/*
 * Sends one HTTPS request built from the URI, headers and method set beforehand, writes the given
 * bytes as a fixed-length body and keeps the response body for getResponseContent. So setUri, and
 * setHeader and setHttpMethod if needed, must come before execute. Each execute opens, uses and
 * disconnects its own connection. The fields are plain instance state with no locking, so one
 * instance serves one request at a time.
 */
package com.paypal.android.lib.riskcomponent.network;

import android.net.Uri;

import com.paypal.android.lib.riskcomponent.network.RiskComponentHttpClient.IRiskComponentHttpClient;
import com.paypal.android.lib.riskcomponent.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends the risk payload over HTTPS, the POST twin of BeaconHttpClientImpl: the content goes out as
 * the request body with the headers set before, and only a 200 response has its body read.
 */
public class RiskComponentHttpClientImpl implements IRiskComponentHttpClient {
    private static final int BUFFER_SIZE = 1024;
    private static final int CONNECT_TIMEOUT_MS = 60000;
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * Null until the first execute; an execute that throws before the status is read keeps the
     * bytes of the previous call.
     */
    private byte[] responseContent;
    private Uri uri;
    /**
     * Kept by reference and read only when execute runs, so later changes to the map reach the
     * next request.
     */
    private Map<String, String> headers;
    private String httpMethod = "POST";

    @Override
    public int execute(byte[] content) throws IOException {
        int statusCode = IRiskComponentHttpClient.STATUS_CODE_FAILED;
        BufferedInputStream inputStream = null;
        OutputStream outputStream = null;
        HttpsURLConnection httpsURLConnection = null;
        try {
            // As in the beacon client, only an https URI is accepted.
            httpsURLConnection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
            httpsURLConnection.setReadTimeout(READ_TIMEOUT_MS);
            httpsURLConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            httpsURLConnection.setRequestMethod(httpMethod);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    httpsURLConnection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // With null content no body is written. An empty array still turns on output, with a
            // fixed length of 0.
            if (content != null) {
                httpsURLConnection.setDoOutput(true);
                // Sets the body length up front, so the bytes are streamed rather than buffered;
                // writing more or fewer than content.length bytes fails.
                httpsURLConnection.setFixedLengthStreamingMode(content.length);
                outputStream = httpsURLConnection.getOutputStream();
                outputStream.write(content);
                outputStream.flush();
            }

            // Sends the request if it has not gone out yet and waits, within the two 60-second
            // time-outs, for the status line.
            statusCode = httpsURLConnection.getResponseCode();
            // Only 200 counts: a 201 or 204 also ends with an empty responseContent.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(httpsURLConnection.getInputStream());
                byte[] bytes = new byte[BUFFER_SIZE];
                int bytesRead;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Each read returns at most 1024 bytes; a 2500-byte body needs at least three
                // reads, such as 1024, 1024 and 452.
                while ((bytesRead = inputStream.read(bytes)) != -1) {
                    baos.write(bytes, 0, bytesRead);
                }
                responseContent = baos.toByteArray();
            } else {
                responseContent = new byte[0];
            }
        } finally {
            // Runs on success and on failure; closeQuietly skips the streams that were never
            // opened.
            StreamUtils.closeQuietly(inputStream);
            StreamUtils.closeQuietly(outputStream);
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }

        return statusCode;
    }

    @Override
    public byte[] getResponseContent() {
        return responseContent;
    }

    @Override
    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void setHeader(Map<String, String> headers) {
        this.headers = headers;
    }

    /** POST unless another method is set; the risk payload always travels as the body. */
    @Override
    public void setHttpMethod(String httpMethod) {
        // A null keeps the method set before, so setRequestMethod never gets null.
        if (httpMethod != null) {
            this.httpMethod = httpMethod;
        }
    }
}
