package com.app.fallguard.core;

/**
 * The client that PushettaClientFactory hands out.
 */
public interface IPushettaServiceClient {
}
