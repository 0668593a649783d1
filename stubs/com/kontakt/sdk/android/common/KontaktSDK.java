/*
 * Stand-in for the Kontakt beacon SDK, which the registry does not serve: initialize keeps the
 * API key.
 */
package com.kontakt.sdk.android.common;

public class KontaktSDK {

    private static String apiKey;

    public static void initialize(String apiKey) {
        KontaktSDK.apiKey = apiKey;
    }
}
