package com.cyvera.paperduels.game;

/**
 * Saved match read back by GameManager.restoreState. encoded is the Base64 board state, and seed
 * is applied as boardTwo's difficulty.
 */
public class MatchController {

    public String encoded;
    public boolean swapped, started, vsCpu;
    public int seed;

    public MatchController(String encoded, boolean vsCpu, boolean swapped, int seed, boolean started) {
        this.encoded = encoded;
        this.swapped = swapped;
        this.started = started;
        this.seed = seed;
        this.vsCpu = vsCpu;
    }
}
