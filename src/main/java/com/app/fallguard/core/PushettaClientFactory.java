/*
 * Hands out a new `PushettaServiceClient` on each call, typed as its interface.
 */
package com.app.fallguard.core;

public class PushettaClientFactory {

    public static IPushettaServiceClient getClient() {
        return new PushettaServiceClient();
    }
}
