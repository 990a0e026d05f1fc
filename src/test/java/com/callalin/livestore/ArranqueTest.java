/*
 * Runs the app from the login screen through sign-in and checks the home it opens, printing each
 * screen's visible text along the way.
 */
package com.callalin.livestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvatro.player.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Arranca la app desde LoginActivity contra el servidor de stubs/ e imprime lo que muestra
 * cada pantalla: el formulario y, tras entrar como demo, la home con su catálogo.
 */
public class ArranqueTest extends Base {
    @Test
    public void signInOpensTheHomeWithTheNewestMoviesAndSeries() throws Exception {
        System.out.println("== LoginActivity ==\n" + textos(Robolectric.buildActivity(LoginActivity.class).setup().get()));
        final Activity home = entrar("demo", "demo123");
        final ViewGroup pelis = (ViewGroup) ((ViewGroup) home.findViewById(R.id.recycler_novedades)).getChildAt(0);
        final ViewGroup series = (ViewGroup) ((ViewGroup) home.findViewById(R.id.recycler_series_nov)).getChildAt(0);
        // The catalog loads on a background thread, so the rows stay empty until the main looper
        // runs catalogoCargado.
        esperar(() -> pelis.getChildCount() > 0 && series.getChildCount() > 0);
        System.out.println("== " + home.getClass().getSimpleName() + " ==\n" + textos(home));

        // Four movie cards sorted newest first by added: the first card is the newest and the
        // fourth is the oldest shown.
        assertEquals(4, pelis.getChildCount());
        assertEquals("Vecinos de verano", ((TextView) pelis.getChildAt(0)).getText());
        assertEquals("La boda de Lola", ((TextView) pelis.getChildAt(3)).getText());
        assertEquals("Faro del norte", ((TextView) series.getChildAt(0)).getText());
        String pantalla = textos(home);
        // Each menu label must appear somewhere in the visible text; the label itself serves as
        // the assertion message.
        for (String s : new String[]{"EN VIVO", "PELÍCULAS", "SERIES", "TEST DE VELOCIDAD", "CONEXIÓN RÁPIDA", "AJUSTES"})
            assertTrue(s, pantalla.contains(s));
    }
}
