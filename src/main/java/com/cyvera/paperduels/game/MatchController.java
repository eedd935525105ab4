package com.cyvera.paperduels.game;

/**
 * Saved match read back by GameManager.restoreState. encoded is the Base64 board state, and
 * difficulty is applied as boardTwo's difficulty.
 */
public class MatchController {

    public String encoded;
    public boolean swapped, roundOver, vsCpu;
    public int difficulty;

    public MatchController(String encoded, boolean vsCpu, boolean swapped, int difficulty, boolean roundOver) {
        this.encoded = encoded;
        this.swapped = swapped;
        this.roundOver = roundOver;
        this.difficulty = difficulty;
        this.vsCpu = vsCpu;
    }
}
