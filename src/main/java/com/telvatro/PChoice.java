package com.telvatro;

import android.content.DialogInterface;

/**
 * Forwards the fixed player code; the clicked button index is ignored.
 */
public class PChoice implements DialogInterface.OnClickListener {
    final Playable playable;
    final int player;

    public PChoice(Playable playable, int player) {
        this.playable = playable;
        this.player = player;
    }

    public void onClick(DialogInterface dialog, int which) {
        playable.iatvPlay(player);
    }
}
