/*
 * Creates a new beacon HTTP client on each call, so callers never share one client's request
 * state.
 */
package com.paypal.android.lib.riskcomponent.network.BeaconRequestHttpClient;

public class BeaconHttpClientFactoryImpl implements IBeaconHttpClientFactory {
    @Override
    public IBeaconHttpClient createHttpClient() {
        return new BeaconHttpClientImpl();
    }
}
