/*
 * Empty implementation of IPushettaServiceClient, with no members or behavior of its own.
 */
package com.app.fallguard.core;

public class PushettaServiceClient implements IPushettaServiceClient {
}
