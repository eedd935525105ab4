package com.cyvera.paperduels.util;

/**
 * Shared between GameManager and TurnTask; once cancelled, a finished CPU turn is discarded.
 */
public class CancelToken {

    private boolean cancelled;

    public CancelToken(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() { return this.cancelled; }

}
