/*
 * Starts playback with a player code; Chooser passes 0 for native and 1 for VLC.
 */
package com.telvatro;

public interface Playable {
    void iatvPlay(int player);
}
