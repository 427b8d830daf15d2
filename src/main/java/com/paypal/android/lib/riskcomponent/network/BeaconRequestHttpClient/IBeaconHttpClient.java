/*
 * The contract for a beacon client: set the URI, headers and method, call execute to get a status
 * code, then read the body bytes.
 */
package com.paypal.android.lib.riskcomponent.network.BeaconRequestHttpClient;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

public interface IBeaconHttpClient {
    /**
     * No HTTP status code is -1, so this value marks a request that produced no response code.
     */
    int STATUS_CODE_FAILED = -1;

    int execute() throws IOException;

    byte[] getResponseContent();

    void setHeader(Map<String, String> headers);

    void setHttpMethod(String method);

    void setUri(Uri uri);
}
