package com.callalin.livestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.callalin.livestore.helper.GetSharedInfo;
import com.callalin.livestore.helper.PreferenceHelper;
import com.telvatro.Remoto;
import com.telvatro.player.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

/** Remoto unido a la app: configuración, avisos, actualización, test de velocidad y accesos. */
public class RemotoTest extends Base {
    private static final long HORA = 3_600_000L;

    private static String acceso(int n) {
        return servidor.replace("127.0.0.1", "127.0.0." + n);
    }

    @Test
    public void configIsDownloadedAppliedAndCachedThenFallsBackToCacheAndBuiltInList() throws Exception {
        esperarAutoTest(entrar("demo", "demo123"));
        assertEquals("ACCESO UNO", Remoto.accesos()[0][0]);
        assertEquals(acceso(3), Remoto.accesos()[2][1]);
        assertEquals(3, Remoto.accesosAMedir().length);
        assertTrue(prefsRemoto().getString("config", "").contains("ACCESO CUATRO"));

        Files.delete(datos.resolve("config.json"));
        reiniciarProceso();
        Remoto.init(app());
        assertEquals("ACCESO CUATRO", Remoto.accesos()[3][0]);

        prefsRemoto().edit().remove("config").commit();
        reiniciarProceso();
        Remoto.init(app());
        assertEquals("ACCESO CF", Remoto.accesos()[0][0]);
    }

    @Test
    public void adminMessageShowsOncePerIdAndNewerVersionIsAnnounced() throws Exception {
        esperarAutoTest(entrar("demo", "demo123"));
        esperar(() -> dialogos().contains("Actualización disponible"));
        assertTrue(dialogos().contains("Aviso de IATV: Mantenimiento el domingo de 3 a 5."));
        esperarAutoTest(volver());
        esperar(() -> dialogos().split("Actualización disponible").length == 3);
        assertEquals(2, dialogos().split("Mantenimiento").length);
        editarDatos("config.json", "aviso-1", "aviso-2");
        volver();   // la config nueva llega a la caché; su mensaje sale a más tardar en el siguiente arranque
        esperar(() -> prefsRemoto().getString("config", "").contains("aviso-2"));
        volver();
        esperar(() -> dialogos().split("Mantenimiento").length == 3);
    }

    @Test
    public void checkForUpdateAnswersNewerUpToDateOrCouldNotCheck() throws Exception {
        Activity home = entrar("demo", "demo123");
        esperarAutoTest(home);
        home.findViewById(R.id.btn_ajustes).performClick();
        Activity ajustes = abrir(home);
        ajustes.findViewById(R.id.btn_actualizar).performClick();
        esperar(() -> dialogos().contains("Actualización: Hay una versión nueva de IATV."));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("código 24680"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent navegador = shadowOf(ajustes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals(servidor + "/descargas/iatv.apk", navegador.getDataString());

        editarDatos("config.json", "\"version\": 4", "\"version\": 3");
        ajustes.findViewById(R.id.btn_actualizar).performClick();
        esperar(() -> dialogos().contains("Ya tienes la última versión de IATV (1.2)."));
        Files.delete(datos.resolve("config.json"));
        ajustes.findViewById(R.id.btn_actualizar).performClick();
        esperar(() -> dialogos().contains("No se pudo comprobar."));
    }

    @Test
    public void speedTestRanksTheAccessesAndRefusesARepeatWithinTheInterval() throws Exception {
        Activity home = entrar("demo", "demo123");
        esperarAutoTest(home);
        home.findViewById(R.id.btn_test).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ya mediste"));

        medidoHace(13 * HORA);
        home.findViewById(R.id.btn_test).performClick();
        esperar(() -> "Listo. Los más rápidos para ti salen con 🚀".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(" 🚀5 ⭐", Remoto.marca(acceso(2)));
        assertEquals(" 🚀3", Remoto.marca(acceso(1) + "/"));
        assertEquals(" 🚀1", Remoto.marca(acceso(3)));
        assertEquals("", Remoto.marca(acceso(4)));
    }

    @Test
    public void accessListMarksRocketsAndChoosingOneMakesItActive() throws Exception {
        Activity home = entrar("demo", "demo123");
        esperarAutoTest(home);
        home.findViewById(R.id.btn_ajustes).performClick();
        ListView lista = abrir(home).findViewById(R.id.list_accesos);
        assertEquals("ACCESO DOS 🚀5 ⭐", lista.getAdapter().getItem(1));
        assertEquals("ACCESO CUATRO", lista.getAdapter().getItem(3));
        lista.performItemClick(null, 3, 3);
        assertEquals(acceso(4), new PreferenceHelper(app()).getSharedPreferenceServerUrl());
        assertEquals(3, GetSharedInfo.getPlaylistPosition(app()));
    }

    @Test
    public void quickConnectionMakesTheFastestActiveAndTheHomeShowsIt() throws Exception {
        Activity home = entrar("demo", "demo123");
        esperarAutoTest(home);
        home.getWindow().getDecorView().findViewWithTag("iatv_fast").performClick();
        assertEquals("Te pongo en la más rápida: ACCESO DOS 🚀", ShadowToast.getTextOfLatestToast());
        assertEquals(acceso(2), new PreferenceHelper(app()).getSharedPreferenceServerUrl());
        assertEquals(1, GetSharedInfo.getPlaylistPosition(app()));

        String pantalla = textos(volver());
        assertTrue(pantalla.contains("🕒 Último acceso: ACCESO DOS  ·  ahora mismo"));
        assertTrue(pantalla.contains("⚡ MÁS RÁPIDA: ACCESO DOS"));

        new PreferenceHelper(app()).setSharedPreferenceServerUrl(acceso(3));
        medidoHace(7 * HORA);
        Activity otra = volver();
        otra.getWindow().getDecorView().findViewWithTag("iatv_fast").performClick();
        assertTrue(textos(otra).contains("Buscando el acceso más rápido…"));
        esperar(() -> "Conectado al acceso más rápido: ACCESO DOS 🚀".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(acceso(2), new PreferenceHelper(app()).getSharedPreferenceServerUrl());
    }

    @Test
    public void wrongPasswordOrExpiredUserMeasuresNoAccess() throws Exception {
        for (String[] u : new String[][]{{"demo", "mala"}, {"caducado", "clave1"}}) {
            new PreferenceHelper(app()).setSharedPreferenceUsername(u[0]);
            new PreferenceHelper(app()).setSharedPreferencePassword(u[1]);
            Activity home = volver();
            esperarAutoTest(home);
            home.getWindow().getDecorView().findViewWithTag("iatv_fast").performClick();
            esperar(() -> "No se pudo medir ningún acceso. Revisa la conexión.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, Remoto.rapidosOrden().length);
            ShadowToast.reset();
        }
    }

    @Test
    public void autoRetestRunsOnlyOnceItsIntervalHasPassed() throws Exception {
        Activity home = entrar("demo", "demo123");
        assertTrue(textos(home).contains("Realizando test de velocidad…"));
        esperarAutoTest(home);
        esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("Accesos medidos ✓"));
        medidoHace(48 * HORA);
        assertFalse(textos(volver()).contains("Realizando test de velocidad…"));
        medidoHace(73 * HORA);
        home = volver();
        assertTrue(textos(home).contains("Realizando test de velocidad…"));
        esperarAutoTest(home);
        assertTrue(prefsRemoto().getLong("rapidos_ts", 0) > System.currentTimeMillis() - HORA);
    }

    @Test
    public void tvHomeHidesOldRowsAnnouncesNewContentAndShowsTheSlideshow() throws Exception {
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Activity home = entrar("demo", "demo123");
        assertTrue(home instanceof MainTVActivity);
        final ImageView fondo = home.findViewById(R.id.image_bg);
        esperar(() -> fondo.getDrawable() != null);
        assertEquals(View.GONE, home.findViewById(R.id.recycler_novedades).getVisibility());
        assertEquals(4, prefsRemoto().getInt("nov_movies", -1));
        assertFalse(textos(home).contains("✨"));
        esperarAutoTest(home);
        home.getWindow().getDecorView().findViewWithTag("iatv_fast").performClick();   // pasa a la más rápida y recrea
        esperar(home::isDestroyed);
        Drawable visto = fondo.getDrawable();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertSame(visto, fondo.getDrawable());   // el fondo de la home cerrada ya no rota

        Files.writeString(datos.resolve("catalogo.txt"), "movie\t3004\t1\t1767000000\tmkv\tEstreno\tNueva.\n",
                StandardOpenOption.APPEND);
        final Activity otra = volver();
        esperar(() -> textos(otra).contains("✨  ¡Hay películas nuevas!"));
    }
}
