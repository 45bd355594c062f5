package com.cylerex.livecaption;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** Lets playback capture register its audio policy, as the system does for a granted projection. */
@Implements(AudioManager.class)
public class ShadowAudioPolicyManager extends ShadowAudioManager {
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        // Gives the policy a registration and reports success, so the capture setup goes on as it
        // would after a real grant.
        policy.setRegistration("playback-capture");
        return AudioManager.SUCCESS;
    }
}
