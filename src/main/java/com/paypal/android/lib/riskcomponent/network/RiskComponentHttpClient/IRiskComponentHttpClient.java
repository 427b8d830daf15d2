/*
 * The contract for a client that sends a byte payload to a set URI with set headers and method.
 * execute returns the status code, and getResponseContent gives the stored response body.
 */
package com.paypal.android.lib.riskcomponent.network.RiskComponentHttpClient;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

public interface IRiskComponentHttpClient {
    int STATUS_CODE_FAILED = -1;

    int execute(byte[] content) throws IOException;

    byte[] getResponseContent();

    void setUri(Uri uri);

    void setHeader(Map<String, String> headers);

    void setHttpMethod(String httpMethod);
}
