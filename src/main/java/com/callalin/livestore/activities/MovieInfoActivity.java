/*
 * Shows one movie's name and category from the intent extras, then fetches the synopsis on a
 * background thread and shows it when done. The work is split into cargar, which runs off the main
 * thread, and mostrar, which runs on it; SeriesInfoActivity overrides both to add its episode
 * list. mostrar runs after cargar even when the fetch failed. Playing builds a stream URL for the
 * active access and lets Chooser pick the player.
 */
package com.callalin.livestore.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.callalin.livestore.helper.RealmController;
import com.telvatro.Chooser;
import com.telvatro.Reproductor;
import com.telvatro.player.R;

import org.json.JSONObject;

/** Ficha de una película: nombre, categoría, sinopsis y REPRODUCIR. */
public class MovieInfoActivity extends AppCompatActivity {
    /** Extensión del archivo: mkv hasta que responde get_vod_info. */
    private String ext = "mkv";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.txt_titulo)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.txt_categoria)).setText(getIntent().getStringExtra("category_name"));
        final TextView sinopsis = findViewById(R.id.txt_sinopsis);
        sinopsis.setText("Cargando…");
        findViewById(R.id.list_episodios).setVisibility(View.GONE);
        findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // ext is read at tap time, so a tap before the fetch finishes uses mkv.
                reproducir("movie", getIntent().getStringExtra("stream_id"), ext);
            }
        });
        new Thread(new Runnable() {
            @Override public void run() {
                String texto;
                // Any failure replaces the synopsis with an error text instead of crashing the
                // thread.
                try { texto = cargar(); } catch (Exception e) { texto = "No se pudo cargar la información."; }
                final String t = texto;
                runOnUiThread(new Runnable() {
                    @Override public void run() { sinopsis.setText(t); mostrar(); }
                });
            }
        }).start();
    }

    /** Baja la ficha (fuera del hilo principal) y devuelve la sinopsis. */
    protected String cargar() throws Exception {
        JSONObject o = (JSONObject) RealmController.json(this,
                "get_vod_info&vod_id=" + getIntent().getStringExtra("stream_id"));
        JSONObject datos = o.optJSONObject("movie_data");
        // A missing movie_data object or container_extension key keeps the current value.
        if (datos != null) ext = datos.optString("container_extension", ext);
        JSONObject info = o.optJSONObject("info");
        // Without an info object the synopsis is empty.
        return (info != null) ? info.optString("plot") : "";
    }

    /** Pinta lo que bajó cargar() (hilo principal). */
    protected void mostrar() {}

    /** Elige reproductor para un vídeo del acceso activo (tipo: movie o series). */
    protected void reproducir(String tipo, String id, String extension) {
        // The type becomes a path segment, e.g. movie or series, followed by the id and the
        // extension.
        String url = RealmController.stream(this, tipo, id, extension);
        Chooser.route(this, new Reproductor(this, url), url);
    }
}
