/*
 * Reuses the movie details screen for a series. The inherited background thread calls this class's
 * cargar, which also gathers every episode, and mostrar then lists them. The play button is
 * hidden, and each list row plays its own episode instead.
 */
package com.callalin.livestore.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.callalin.livestore.helper.RealmController;
import com.telvatro.player.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Ficha de una serie: nombre, categoría, sinopsis y sus episodios. */
public class SeriesInfoActivity extends MovieInfoActivity {
    /**
     * titulos and episodios are parallel lists: entry i of one belongs to entry i of the other, so
     * a list position picks its episode.
     */
    private final List<String> titulos = new ArrayList<String>();
    private final List<JSONObject> episodios = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super shows the base layout and hides the episode list; these two lines undo that for
        // series.
        super.onCreate(savedInstanceState);
        findViewById(R.id.btn_play).setVisibility(View.GONE);
        findViewById(R.id.list_episodios).setVisibility(View.VISIBLE);
    }

    @Override
    protected String cargar() throws Exception {
        JSONObject o = (JSONObject) RealmController.json(this,
                "get_series_info&series_id=" + getIntent().getStringExtra("series_id"));
        JSONObject temporadas = o.optJSONObject("episodes");
        if (temporadas != null) {
            // episodes maps season keys to episode arrays; seasons come in the order the key
            // iterator yields them.
            for (Iterator<String> it = temporadas.keys(); it.hasNext(); ) {
                String t = it.next();
                JSONArray eps = temporadas.getJSONArray(t);
                for (int i = 0; i < eps.length(); i++) {
                    JSONObject e = eps.getJSONObject(i);
                    // Season "1" with title "Piloto" gives the row "T1 · Piloto".
                    titulos.add("T" + t + " · " + e.optString("title"));
                    episodios.add(e);
                }
            }
        }
        JSONObject info = o.optJSONObject("info");
        return (info != null) ? info.optString("plot") : "";
    }

    @Override
    protected void mostrar() {
        // Runs on the main thread after cargar, so both lists are complete. After a failure they
        // hold only what was read before it.
        ListView lista = findViewById(R.id.list_episodios);
        lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titulos));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                JSONObject e = episodios.get(pos);
                // Each episode carries its own id and extension, defaulting to mkv when the
                // extension is absent.
                reproducir("series", e.optString("id"), e.optString("container_extension", "mkv"));
            }
        });
    }
}
