package com.telvatro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.callalin.livestore.activities.PlayerActivity;

/** Reproduce una URL: 1 = VLC (la app de VLC, por intent), 0 = NATIVO (PlayerActivity). */
public class Reproductor implements Playable {
    private final Activity act;
    private final String url;

    public Reproductor(Activity act, String url) {
        this.act = act;
        this.url = url;
    }

    public void iatvPlay(int player) {
        Intent i;
        if (player == 1) {
            i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
                    .setPackage("org.videolan.vlc");
        } else {
            i = new Intent(act, PlayerActivity.class).putExtra("url", url);
        }
        try {
            act.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "VLC no está instalado: elige NATIVO", Toast.LENGTH_LONG).show();
        }
    }
}
