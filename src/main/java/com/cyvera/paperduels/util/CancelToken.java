package com.cyvera.paperduels.util;

/**
 * Shared between GameManager and TurnTask; while enabled, a finished CPU turn is discarded.
 */
public class CancelToken {

    private boolean enabled;

    public CancelToken(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public boolean isCancelled() { return this.enabled; }

}
