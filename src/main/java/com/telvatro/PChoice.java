package com.telvatro;

import android.content.DialogInterface;

/**
 * Forwards the fixed player code w; the clicked button index x is ignored.
 */
public class PChoice implements DialogInterface.OnClickListener {
    final Playable p;
    final int w;

    public PChoice(Playable p, int w) {
        this.p = p;
        this.w = w;
    }

    public void onClick(DialogInterface d, int x) {
        p.iatvPlay(w);
    }
}
