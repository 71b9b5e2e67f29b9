/*
 * Plain JUnit test without Robolectric: PushettaClientFactory.getClient must return a
 * PushettaServiceClient, and a distinct instance on every call, so callers never share one.
 */
package com.app.fallguard;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.app.fallguard.core.PushettaClientFactory;
import com.app.fallguard.core.PushettaServiceClient;

import org.junit.Test;

public class PushettaClientFactoryTest {

    @Test
    public void givesANewClientOnEveryCall() {
        assertTrue(PushettaClientFactory.getClient() instanceof PushettaServiceClient);
        assertNotSame(PushettaClientFactory.getClient(), PushettaClientFactory.getClient());
    }
}
