package com.callalin.livestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.callalin.livestore.models.MovieModel;
import com.callalin.livestore.models.SeriesModel;
import com.telvatro.Chooser;
import com.telvatro.Playable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reglas en las que se apoyan los trabajos: nexon, la guarda Boolean true, credenciales, filas. */
public class ReglasTest extends Base {
    @Test
    public void nexonUrlPlaysNativelyAtOnceExceptLiveWhichAlwaysAsks() {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final List<Integer> jugados = new ArrayList<>();
        Playable p = new Playable() {
            @Override public void iatvPlay(int player) { jugados.add(player); }
        };
        Chooser.route(a, p, "http://NEXON.example/movie/a/b/1.mkv");
        assertEquals(Arrays.asList(0), jugados);
        assertNull(ShadowDialog.getLatestDialog());
        Chooser.routeLive(a, p, "http://nexon.example/live/a/b/1.ts");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, jugados.size());
    }

    @Test
    public void clickOpensOnlyForBooleanTrueAndItsOwnModel() {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MovieModel peli = new MovieModel("Ruta de escape", "3002", "Acción");
        new HomeVodClick(a).invoke(peli, 0, Boolean.FALSE);
        new HomeVodClick(a).invoke(peli, 0, "true");
        new HomeVodClick(a).invoke(new SeriesModel("Faro del norte", "500", "10", "Drama"), 0, true);
        new HomeSeriesClick(a).invoke(peli, 0, true);
        assertNull(shadowOf(a).getNextStartedActivity());
        new HomeVodClick(a).invoke(peli, 0, true);
        assertEquals("3002", shadowOf(a).getNextStartedActivity().getStringExtra("stream_id"));
    }

    @Test
    public void credentialsReplaceTheValuesLiterallyAndNeedBoth() {
        String url = "http://h/player_api.php?username=x&password=&action=get_series";
        assertEquals("http://h/player_api.php?username=a%241&password=p%5Cw&action=get_series",
                CredHelper.inject(url, "a$1", "p\\w"));
        assertEquals(url, CredHelper.inject(url, "demo", ""));
        assertEquals(url, CredHelper.inject(url, null, "demo123"));
    }

    @Test
    public void firstKeepsAtMostMaxLeadingItems() {
        assertEquals(Arrays.asList(1, 2), HomeUtil.first(Arrays.asList(1, 2, 3), 2));
        assertEquals(0, HomeUtil.first(Arrays.asList(1, 2), 0).size());
        assertEquals(0, HomeUtil.first(null, 5).size());
    }
}
