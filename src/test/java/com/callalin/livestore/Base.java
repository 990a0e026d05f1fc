package com.callalin.livestore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.telvatro.Remoto;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import iatv.StubServer;

/**
 * Cada prueba es una instalación nueva: preferencias vacías, los estáticos de Remoto como al
 * arrancar el proceso y el servidor de stubs/ sobre una copia de sus datos.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    static Path datos;
    static String servidor;
    private static final Map<Field, Object> INICIO = new HashMap<>();

    @Before
    public void instalacionNueva() throws Exception {
        if (System.getProperty("iatv.servidor") == null) {
            datos = Files.createTempDirectory("stub");
            int puerto;
            try (ServerSocket s = new ServerSocket(0)) { puerto = s.getLocalPort(); }
            copiarDatos();
            StubServer.start(puerto, datos);
            System.setProperty("iatv.datos", datos.toString());
            System.setProperty("iatv.servidor", "http://127.0.0.1:" + puerto);
        }
        datos = Paths.get(System.getProperty("iatv.datos"));
        servidor = System.getProperty("iatv.servidor");
        copiarDatos();
        reiniciarProceso();
    }

    /** Los estáticos de Remoto vuelven a como están al arrancar el proceso de la app. */
    static void reiniciarProceso() throws Exception {
        for (Field f : Remoto.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            if (!INICIO.containsKey(f)) INICIO.put(f, f.get(null));
            f.set(null, INICIO.get(f));
        }
    }

    /** Espera a que acabe la medición de accesos que la home haya lanzado. */
    @After
    public void sinMedicionEnCurso() throws Exception {
        final Field probando = Remoto.class.getDeclaredField("probando");
        probando.setAccessible(true);
        esperar(() -> {
            try { return !probando.getBoolean(null); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
    }

    private static void copiarDatos() throws Exception {
        try (Stream<Path> fs = Files.list(Paths.get("stubs/data"))) {
            for (Path p : (Iterable<Path>) fs::iterator)
                Files.copy(p, datos.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Cambia un texto en un archivo de datos del servidor. */
    static void editarDatos(String archivo, String de, String a) throws Exception {
        Path p = datos.resolve(archivo);
        Files.writeString(p, Files.readString(p).replace(de, a));
    }

    static SharedPreferences prefsRemoto() {
        return app().getSharedPreferences("iatv_remoto", Context.MODE_PRIVATE);
    }

    /** Como si la última medición se hubiera hecho hace ms milisegundos. */
    static void medidoHace(long ms) {
        prefsRemoto().edit().putLong("rapidos_ts", System.currentTimeMillis() - ms).commit();
    }

    /** Espera a que termine el re-test automático que muestra la home (su barra de progreso). */
    static void esperarAutoTest(final Activity home) throws InterruptedException {
        esperar(() -> !textos(home).contains("Realizando test de velocidad"));
    }

    /** Título y mensaje de cada AlertDialog mostrado. */
    static String dialogos() {
        StringBuilder sb = new StringBuilder();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.app.AlertDialog)
                sb.append(shadowOf((android.app.AlertDialog) d).getTitle()).append(": ")
                        .append(shadowOf((android.app.AlertDialog) d).getMessage()).append('\n');
        return sb.toString();
    }

    /** Entra desde LoginActivity como el usuario dado y devuelve la home que abre. */
    static Activity entrar(String usuario, String clave) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(com.telvatro.player.R.id.edt_user)).setText(usuario);
        ((TextView) login.findViewById(com.telvatro.player.R.id.edt_pass)).setText(clave);
        login.findViewById(com.telvatro.player.R.id.btn_entrar).performClick();
        return abrir(login);
    }

    /** Un nuevo arranque del proceso con el usuario guardado: LoginActivity salta a la home. */
    static Activity volver() throws Exception {
        reiniciarProceso();
        return abrir(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    /** Abre (con Robolectric) la actividad que la dada ha pedido abrir. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T abrir(Activity desde) {
        Intent i = shadowOf(desde).getNextStartedActivity();
        try {
            Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
            return Robolectric.buildActivity(c, i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Procesa el hilo principal hasta que se cumpla la condición (máx. 30 s). */
    static void esperar(BooleanSupplier cond) throws InterruptedException {
        long fin = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) fail("tiempo agotado");
            Thread.sleep(50);
        }
    }

    /** Todos los textos visibles de la pantalla, uno por línea. */
    static String textos(Activity a) {
        StringBuilder sb = new StringBuilder();
        textos(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void textos(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence texto = (t.getText().length() > 0) ? t.getText() : t.getHint();
            if (texto != null) sb.append(texto).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), sb);
    }

    static Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
