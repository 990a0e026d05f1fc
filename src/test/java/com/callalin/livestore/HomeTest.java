package com.callalin.livestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.callalin.livestore.activities.MovieInfoActivity;
import com.callalin.livestore.activities.PlayerActivity;
import com.callalin.livestore.activities.SeriesInfoActivity;
import com.callalin.livestore.helper.RealmController;
import com.callalin.livestore.models.MovieModel;
import com.telvatro.player.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Desde la home: fichas de películas y series, canales en vivo y sus reproductores. */
public class HomeTest extends Base {
    private Activity home;

    private void entrarYCargar() throws Exception {
        home = entrar("demo", "demo123");
        final ViewGroup fila = (ViewGroup) ((ViewGroup) home.findViewById(R.id.recycler_novedades)).getChildAt(0);
        esperar(() -> fila.getChildCount() > 0);
    }

    /** Elige la posición dada en la lista del último diálogo (menú o reproductor). */
    private static void elegir(int pos) {
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        l.performItemClick(l.getChildAt(pos), pos, pos);
    }

    private static Intent pulsarReproductor(Activity a, int boton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void movieFromTheHomeRowOpensItsInfoAndPlaysNatively() throws Exception {
        entrarYCargar();
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.recycler_novedades)).getChildAt(0)).getChildAt(0).performClick();
        MovieInfoActivity info = abrir(home);
        final TextView sinopsis = info.findViewById(R.id.txt_sinopsis);
        esperar(() -> sinopsis.getText().toString().startsWith("Dos familias"));
        assertTrue(textos(info).startsWith("Vecinos de verano\nComedia\n"));

        info.findViewById(R.id.btn_play).performClick();
        Intent i = pulsarReproductor(info, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(servidor + "/movie/demo/demo123/3001.mp4", i.getStringExtra("url"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(servidor + "/movie/demo/demo123/3001.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void seriesFromTheMenuListsItsEpisodesAndPlaysOneInVlc() throws Exception {
        entrarYCargar();
        home.findViewById(R.id.ly_series).performClick();
        elegir(0);
        SeriesInfoActivity info = abrir(home);
        final ListView eps = info.findViewById(R.id.list_episodios);
        esperar(() -> eps.getAdapter() != null && eps.getAdapter().getCount() == 3);
        assertEquals("T2 · El regreso", eps.getAdapter().getItem(2));
        assertTrue(textos(info).contains("Una guardesa descubre"));

        eps.performItemClick(null, 2, 2);
        Intent i = pulsarReproductor(info, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("org.videolan.vlc", i.getPackage());
        assertEquals(servidor + "/series/demo/demo123/90003.mp4", i.getDataString());
    }

    @Test
    public void liveChannelAlwaysAsksForThePlayer() throws Exception {
        entrarYCargar();
        home.findViewById(R.id.ly_live).performClick();
        elegir(0);
        Intent i = pulsarReproductor(home, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(servidor + "/live/demo/demo123/7001.ts", i.getStringExtra("url"));
    }

    @Test
    public void catalogueKeyFiltersByNameIgnoringCase() throws Exception {
        entrarYCargar();
        java.util.List<MovieModel> l = RealmController.with().getMoviesByKey("TREN", false);
        assertEquals(1, l.size());
        assertEquals("2140732", l.get(0).getStream_id());
        assertEquals("Acción", l.get(0).getCategory_name());
        assertEquals(2, RealmController.with().getSeriesByKey("").size());
    }
}
