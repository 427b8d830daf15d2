/*
 * Sends an HTTPS GET to a set URI with a set header map, and keeps the response body for later
 * reading. Callers call setUri and setHeader, then execute, then getResponseContent. Both must be
 * set before execute, because it reads them with no null check. Each execute call replaces the
 * stored body, so the bytes from an earlier request are lost unless the caller has read them
 * already.
 */
package com.paypal.android.lib.riskcomponent.network.BeaconRequestHttpClient;

import android.net.Uri;

import com.paypal.android.lib.riskcomponent.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class BeaconHttpClientImpl implements IBeaconHttpClient {
    private static final String TAG = "b";
    private static final int BUFFER_SIZE = 1024;
    private static final int CONNECT_TIMEOUT_MS = 60000;
    private static final int READ_TIMEOUT_MS = 60000;
    private byte[] responseContent;
    private Uri uri;
    private Map<String, String> headers;

    @Override
    public int execute() throws IOException {
        int statusCode = IBeaconHttpClient.STATUS_CODE_FAILED;
        BufferedInputStream inputStream = null;
        HttpsURLConnection httpsURLConnection = null;
        try {
            // The cast means a non-HTTPS URI throws a ClassCastException here instead of making a
            // plain HTTP request.
            httpsURLConnection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
            httpsURLConnection.setReadTimeout(READ_TIMEOUT_MS);
            httpsURLConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            httpsURLConnection.setRequestMethod("GET");

            for (Map.Entry<String, String> header : headers.entrySet()) {
                httpsURLConnection.setRequestProperty(header.getKey().toString(), header.getValue().toString());
            }

            // getResponseCode sends the request. An IOException here goes to the caller after the
            // finally block runs, and responseContent keeps its value from the previous call.
            statusCode = httpsURLConnection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(httpsURLConnection.getInputStream());
                byte[] bytes = new byte[BUFFER_SIZE];
                int bytesRead;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The body is copied in chunks of up to 1024 bytes until read returns -1. For
                // example, a 1500-byte body takes one 1024-byte write and one 476-byte write.
                while ((bytesRead = inputStream.read(bytes)) != -1) {
                    baos.write(bytes, 0, bytesRead);
                }
                responseContent = baos.toByteArray();
            } else {
                // Any code other than 200 gives an empty array, not null. This includes other 2xx
                // codes such as 204.
                responseContent = new byte[0];
            }
        } finally {
            // This runs on success and on failure. The stream is still null if the status was not
            // 200 or the request threw before the body was read.
            StreamUtils.closeQuietly(inputStream);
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

    // Requests are always sent as GET.
    @Override
    public void setHttpMethod(String httpMethod) {
    }
}
