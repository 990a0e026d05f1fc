/*
 * Chooses between two players for a stream and reports the choice through Playable.iatvPlay, with
 * 0 for the native player and 1 for VLC. route plays natively at once when the URL contains nexon
 * in any letter case and otherwise asks; routeLive always asks.
 */
package com.telvatro;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class Chooser {

    public static boolean isNexon(String url) {
        if (url == null) return false;
        String lc = url.toLowerCase();
        return lc.contains("nexon");
    }

    /*
     * Para CANALES EN VIVO: siempre pregunta reproductor
     */
    public static void routeLive(Activity a, Playable p, String url) {
        // show returns at once; playback starts only when a button is pressed, and dismissing the
        // dialog without a button starts nothing.
        new AlertDialog.Builder(a)
            .setTitle("Elige reproductor")
            .setMessage("Si el canal se ve negro, elige VLC.")
            .setPositiveButton("VLC",    new PChoice(p, 1))
            .setNegativeButton("NATIVO", new PChoice(p, 0))
            .create()
            .show();
    }

    /*
     * Decide segun la URL: si contiene "nexon" usa el nativo, si no pregunta
     */
    public static void route(Activity a, Playable p, String url) {
        if (isNexon(url)) {
            p.iatvPlay(0);
            return;
        }
        new AlertDialog.Builder(a)
            .setTitle("Elige reproductor")
            .setMessage("\u00bfCon qu\u00e9 reproductor quieres verla?")
            .setPositiveButton("VLC",    new PChoice(p, 1))
            .setNegativeButton("NATIVO", new PChoice(p, 0))
            .create()
            .show();
    }
}
