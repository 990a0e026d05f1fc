/*
 * Builds the home screen. It wires the four menu buttons and the speed-test and quick-connect
 * helpers from Remoto, then loads the catalog on a background thread. Back on the main thread it
 * fills the two novelty rows. The rows and the movie, series and live dialogs all read from the
 * RealmController singleton, so they show whatever the last successful load published and are
 * empty before that. Choosing a movie or series hands the item to HomeVodClick or HomeSeriesClick,
 * while a live channel becomes a stream URL routed through Chooser. Subclasses add to the home by
 * overriding catalogoCargado.
 */
package com.callalin.livestore;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.callalin.livestore.activities.AjustesActivity;
import com.callalin.livestore.helper.RealmController;
import com.callalin.livestore.models.MovieModel;
import com.callalin.livestore.models.SeriesModel;
import com.telvatro.Chooser;
import com.telvatro.Remoto;
import com.telvatro.Reproductor;
import com.telvatro.player.R;

import java.util.List;

import kotlin.jvm.functions.Function3;

/**
 * La home: menú (en vivo, películas, series), filas de novedades, test de velocidad,
 * conexión rápida y ajustes.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /** Cuántas películas y series salen en cada fila de novedades. */
    private static final int FILA = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Remoto.init(this);
        Remoto.comprobarVersion(this);
        Remoto.instalarBotonTest(this, findViewById(R.id.btn_test));
        Remoto.instalarBotonRapida(this);
        int[] botones = {R.id.ly_live, R.id.ly_movie, R.id.ly_series, R.id.btn_ajustes};
        for (int id : botones) findViewById(id).setOnClickListener(this);
        // Network work stays off the main thread, and asegurarConfig runs before cargar, so the
        // catalog is fetched only after it returns. Any exception, including a response of the
        // wrong JSON shape, ends in the toast and leaves the rows as they were.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Remoto.asegurarConfig();
                    RealmController.with().cargar(MainActivity.this);
                    // Views may only be touched on the main thread, hence runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override public void run() { catalogoCargado(); }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(MainActivity.this, "No se pudo cargar el catálogo",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /** Pinta las filas de novedades (hilo principal). */
    protected void catalogoCargado() {
        RealmController rc = RealmController.with();
        // An empty key matches every name, so the row draws from the whole catalog, newest first,
        // passed through HomeUtil.first with FILA.
        fila(R.id.recycler_novedades, HomeUtil.first(rc.getMoviesByKey("", false), FILA), new HomeVodClick(this));
        fila(R.id.recycler_series_nov, HomeUtil.first(rc.getSeriesByKey(""), FILA), new HomeSeriesClick(this));
    }

    private void fila(int id, List items, final Function3 click) {
        // The row container's first child must be a LinearLayout, and the cards go there. Clearing
        // it first keeps a second call from doubling the cards.
        LinearLayout tira = (LinearLayout) ((ViewGroup) findViewById(id)).getChildAt(0);
        tira.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final Object item = items.get(i);
            // Copies for the listener: pos is the item's index within this row.
            final int pos = i;
            TextView t = new TextView(this, null, 0, R.style.Tarjeta);
            t.setText(nombre(item));
            t.setPadding(24, 24, 24, 24);
            t.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { click.invoke(item, pos, true); }
            });
            tira.addView(t);
        }
    }

    private static String nombre(Object item) {
        // Items must be MovieModel or SeriesModel; anything else fails the cast.
        return (item instanceof MovieModel) ? ((MovieModel) item).getName() : ((SeriesModel) item).getName();
    }

    @Override
    public void onClick(View v) {
        final RealmController rc = RealmController.with();
        int id = v.getId();
        if (id == R.id.btn_ajustes) {
            startActivity(new Intent(this, AjustesActivity.class));
        } else if (id == R.id.ly_movie || id == R.id.ly_series) {
            // Movies and series share one path; only the list source, the click handler and the
            // dialog title differ.
            final boolean pelis = id == R.id.ly_movie;
            // The controller returns a fresh list, and the listener captures it, so the index w
            // from the dialog always points into the same list whose names it shows.
            final List items = pelis ? rc.getMoviesByKey("", false) : rc.getSeriesByKey("");
            final Function3 click = pelis ? new HomeVodClick(this) : new HomeSeriesClick(this);
            String[] nombres = new String[items.size()];
            for (int i = 0; i < nombres.length; i++) nombres[i] = nombre(items.get(i));
            lista(pelis ? "Películas" : "Series", nombres, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { click.invoke(items.get(w), w, true); }
            });
        } else if (id == R.id.ly_live) {
            final List<String[]> canales = rc.getCanales();
            String[] nombres = new String[canales.size()];
            // Each channel row is {name, stream_id}; column 0 is the label.
            for (int i = 0; i < nombres.length; i++) nombres[i] = canales.get(i)[0];
            lista("En vivo", nombres, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // Live streams use type live and extension ts, giving a URL of the form
                    // server/live/user/pass/42.ts for stream id 42.
                    String url = RealmController.stream(MainActivity.this, "live", canales.get(w)[1], "ts");
                    Chooser.routeLive(MainActivity.this, new Reproductor(MainActivity.this, url), url);
                }
            });
        }
    }

    private void lista(String titulo, String[] nombres, DialogInterface.OnClickListener elegir) {
        new AlertDialog.Builder(this).setTitle(titulo).setItems(nombres, elegir).show();
    }
}
