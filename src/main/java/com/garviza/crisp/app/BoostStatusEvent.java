/*
 * Immutable carrier of one flag: true when boosting ended up on, false when it ended up off.
 */
package com.garviza.crisp.app;

/**
 * Posted by ActivityMain.setBoosting with the boost state that resulted.
 */
public class BoostStatusEvent {
    public final boolean enabled;

    public BoostStatusEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
