/*
 * An abstraction for getting risk-component HTTP clients, so the implementation can be swapped.
 */
package com.paypal.android.lib.riskcomponent.network.RiskComponentHttpClient;

public interface IRiskComponentHttpClientFactory {
    IRiskComponentHttpClient createHttpClient();
}
