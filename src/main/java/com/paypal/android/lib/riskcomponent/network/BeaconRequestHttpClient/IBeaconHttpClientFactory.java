/*
 * An abstraction for getting beacon HTTP clients, so the implementation can be swapped.
 */
package com.paypal.android.lib.riskcomponent.network.BeaconRequestHttpClient;

public interface IBeaconHttpClientFactory {
    IBeaconHttpClient createHttpClient();
}
