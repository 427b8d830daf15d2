/*
 * The default factory. It returns a new RiskComponentHttpClientImpl, from the parent network
 * package, on every call.
 */
package com.paypal.android.lib.riskcomponent.network.RiskComponentHttpClient;

import com.paypal.android.lib.riskcomponent.network.RiskComponentHttpClientImpl;

public class RiskComponentHttpClientFactoryImpl implements IRiskComponentHttpClientFactory {
    static final String TAG = "a";

    @Override
    public IRiskComponentHttpClient createHttpClient() {
        return new RiskComponentHttpClientImpl();
    }
}
