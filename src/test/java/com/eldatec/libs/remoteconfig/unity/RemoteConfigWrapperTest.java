/*
 * Runs under Robolectric and checks two things about the Unity wrapper's SetData: a value it sets
 * is still read after later malformed JSON, and a separately built RemoteConfig reads the same
 * value.
 */
package com.eldatec.libs.remoteconfig.unity;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.eldatec.libs.remoteconfig.RemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigWrapperTest {

    @Test
    public void dataIsKeptForANewInstanceAndMalformedDataIsNotThrown() {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the shared static instance before Init, so state left by an earlier test does not
        // carry into this one.
        RemoteConfigWrapper.instance = null;
        RemoteConfigWrapper.Init(context, true);

        RemoteConfigWrapper.SetData("{\"notifications_enabled\":false}");
        // Malformed JSON must neither throw here nor replace the value set just before.
        RemoteConfigWrapper.SetData("{broken");

        assertFalse(RemoteConfigWrapper.instance.getBoolean("notifications_enabled", true));
        // A second instance built from the same context must still read false, so the value does
        // not live only in the wrapper's instance.
        RemoteConfig restarted = RemoteConfig.init(context).withPassiveMode(true).build();
        assertFalse(restarted.getBoolean("notifications_enabled", true));
    }
}
