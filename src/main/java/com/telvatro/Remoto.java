package com.telvatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuración remota de IATV: lista de accesos, intervalos de medición, versión y
 * mensajes. Se descarga de CONFIG_URL y se guarda en caché para el siguiente arranque.
 *
 *   - Si algún acceso trae "test": true, la prueba de velocidad mide solo esos
 *     (si ninguno lo trae, se miden todos).
 *   - "medicion" fija los intervalos: manual_horas, rapida_horas y auto_dias.
 *   - El botón "Buscar actualización" lee "android" -> version, apk, downloader, notas.
 */
public final class Remoto {

    /** Base del servidor de la app; la propiedad "iatv.servidor" la cambia. */
    private static final String SERVIDOR = System.getProperty("iatv.servidor", "https://servidor.example");
    /** URL pública de la configuración. */
    public static final String CONFIG_URL = SERVIDOR + "/config.json";
    /** Endpoint que devuelve la lista de fondos del salvapantallas. */
    public static final String VISTAS_URL = SERVIDOR + "/vistas";
    /** Copia en caché de la config que bajamos la última vez que hubo red. */
    private static final String PREFS = "iatv_remoto", CLAVE = "config";
    /** Un día en milisegundos (intervalo por defecto del test manual y de la conexión rápida). */
    private static final long DIA = 86_400_000L;
    /** Intervalo por defecto del re-test automático: 7 días. */
    private static final long AUTO_CADA = 7 * DIA;
    /** Claves de la última medición y de su fecha. */
    private static final String RAPIDOS = "rapidos", RAPIDOS_TS = "rapidos_ts"; // rapidos: [{u,n},…] en orden
    /** ID de la película con la que se mide cada acceso. */
    private static final String PELI_ID = "2140732";
    private static final String COHETE = "\ud83d\ude80";

    /** Cada acceso: {nombre, url} o {nombre, url, testServidor}. */
    private static final String[][] RESERVA = {
            {"ACCESO CF", "http://cf.servidor.example:80"},
            {"ACCESO 4 ☁️", "http://acceso4.example:8000"},
            {"ACCESO 5 ☁️", "http://acceso5.example:80"},
            {"ACCESO 6 ☁️", "http://acceso6.example:80"},
            {"ACCESO 7 ☁️", "http://acceso7.example:8000"},
            {"ACCESO 8 ☁️", "http://acceso8.example:80"},
            {"ACCESO 9 ☁️", "http://acceso9.example:80"},
            {"ACCESO 10 ☁️", "http://acceso10.example:8000"},
            {"ACCESO 11 ☁️", "http://acceso11.example:80"},
            {"ACCESO 12 ☁️", "http://acceso12.example:80"},
            {"ACCESO 13 ☁️", "http://acceso13.example:80"},
            {"ACCESO 14 ☁️", "http://acceso14.example:80"},
            {"ACCESO 15 ☁️", "http://acceso15.example:80"},
            {"ACCESO 16 ☁️", "http://acceso16.example:80"},
            {"ACCESO 17 ☁️", "http://acceso17.example:80"},
            {"ACCESO 18 ☁️", "http://acceso18.example:80"},
            {"ACCESO 19 ☁️", "http://acceso19.example:80"},
            {"ACCESO 20", "http://acceso20.example:8000"},
            {"ACCESO 21", "http://acceso21.example:80"},
            {"ACCESO 22", "http://acceso22.example:8000"},
            {"ACCESO 23", "http://acceso23.example:8000"},
            {"ACCESO 24", "http://acceso24.example:80"},
            {"ACCESO 25", "http://acceso25.example:80"},
            {"ACCESO 26", "http://203.0.113.26:80"},
    };

    private static Context app;
    private static volatile JSONObject config;
    private static volatile String[][] accesos = RESERVA;
    private static volatile java.util.HashMap<String, Integer> cohetes = new java.util.HashMap<String, Integer>(); // u -> 1..5
    private static volatile String[] rapidosEnOrden = new String[0]; // ordenadas de más a menos rápida
    private static volatile long manualMs = DIA;      // intervalo remoto: re-test manual
    private static volatile long autoMs = AUTO_CADA;    // intervalo remoto: re-test automático
    private static volatile long rapidaMs = DIA;        // intervalo remoto: conexión rápida
    private static volatile boolean probando, autoLanzado;

    private Remoto() {}

    public static void init(Context ctx) {
        app = ctx.getApplicationContext();
        String cache = prefs().getString(CLAVE, null);
        if (cache != null) aplicar(cache);
        cargarRapidos();
        new Thread(new Runnable() {
            @Override
            public void run() {
                descargarConfig();
            }
        }).start();
    }

    public static String[][] accesos() {
        return accesos;
    }

    /** Accesos con "test": 1 (los que se miden de verdad). Si ninguno lo trae, todos. */
    public static String[][] accesosAMedir() {
        String[][] todos = accesos;
        java.util.List<String[]> test = new java.util.ArrayList<String[]>();
        for (int i = 0; i < todos.length; i++) {
            if (todos[i].length > 2 && "1".equals(todos[i][2])) test.add(todos[i]);
        }
        if (test.isEmpty()) return todos; // por defecto: todos
        return test.toArray(new String[0][]);
    }

    /** Si aún no hay configuración aplicada, la baja ahora (antes de usar los accesos).
     *  Quien llega mientras otro la baja espera esa descarga en vez de repetirla. */
    public static void asegurarConfig() {
        synchronized (Remoto.class) { if (config == null) descargarConfig(); }
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean descargarConfig() {
        synchronized (Remoto.class) {
            try {
                String texto = new String(
                        leer(CONFIG_URL + "?t=" + System.currentTimeMillis()), "UTF-8");
                if (!aplicar(texto)) return false;
                prefs().edit().putString(CLAVE, texto).apply();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    private static boolean aplicar(String texto) {
        try {
            JSONObject json = new JSONObject(texto);
            JSONArray arr = json.getJSONArray("accesos");
            java.util.List<String[]> lista = new java.util.ArrayList<String[]>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                String nombre = item.optString("nombre", "").trim();
                String url = item.optString("url", "").trim().replaceAll("/+$", "");
                boolean test = item.optBoolean("test", false);
                if (nombre.length() > 0 && url.startsWith("http"))
                    lista.add(new String[]{nombre, url, test ? "1" : "0"});
            }
            if (lista.isEmpty()) return false;
            accesos = lista.toArray(new String[0][]);
            JSONObject med = json.optJSONObject("medicion");
            if (med != null) {     // intervalos remotos (horas / días); 0 = desactivado
                if (med.has("manual_horas")) {
                    long h = med.optLong("manual_horas", 24);
                    manualMs = h > 0 ? h * 3_600_000L : 0;
                } else manualMs = DIA;
                if (med.has("rapida_horas")) {
                    long h = med.optLong("rapida_horas", 24);
                    rapidaMs = h > 0 ? h * 3_600_000L : 0;
                } else rapidaMs = DIA;
                long d = med.optLong("auto_dias", 0);
                autoMs = d > 0 ? d * DIA : AUTO_CADA;
            } else { manualMs = DIA; autoMs = AUTO_CADA; rapidaMs = DIA; }
            config = json;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] leer(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        con.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + con.getResponseCode());
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    // ---------------------------------------------------------------- versión

    /** Llamar al arrancar: lanza el re-test automático si toca, muestra mensajes y avisa de versión nueva. */
    public static void comprobarVersion(final Activity act) {
        autoTestSiToca(act); // re-test automático (si ya pasó el intervalo), en paralelo
        new Thread(new Runnable() {
            @Override
            public void run() {
                asegurarConfig();
                JSONObject json = config;
                if (json == null) return;
                comprobarMensaje(act, json); // mensajes del administrador (aunque no haya versión nueva)
                if (avisado) return;          // si ya se mostró el aviso de versión, no más avisos
                JSONObject android = json.optJSONObject("android");
                if (android == null) return;
                try {
                    String pkg = act.getPackageName();
                    int actual = act.getPackageManager().getPackageInfo(pkg, 0).versionCode;
                    if (android.optInt("version", 0) <= actual) return;
                    JSONObject apk = android.optJSONObject("apk");
                    String url = (apk != null) ? apk.optString(pkg, "") : "";
                    if (url.length() == 0) return;
                    final String notas = android.optString("notas", "");
                    avisado = true;
                    final String u = url;
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() { mostrarAviso(act, u, notas); }
                    });
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private static boolean avisado;

    // ---------------------------------------------------------------- actualización

    /** Botón "Buscar actualización" de Ajustes. */
    public static void buscarActualizacion(final Activity act) {
        Toast.makeText(act, "Buscando actualización…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean leido = descargarConfig();
                final JSONObject json = config;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultadoBusqueda(act, leido, json);
                    }
                });
            }
        }).start();
    }

    private static void resultadoBusqueda(Activity act, boolean leido, JSONObject json) {
        if (act.isFinishing()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(act).setTitle("Actualización");

        JSONObject android = (json != null) ? json.optJSONObject("android") : null;
        if (!leido || android == null) {
            b.setMessage("No se pudo comprobar. Revisa la conexión e inténtalo de nuevo.")
                    .setPositiveButton("Entendido", null).show();
            return;
        }

        int actual;
        String nombreActual;
        try {
            PackageInfo pi =
                    act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            actual = pi.versionCode;
            nombreActual = pi.versionName;
        } catch (Exception e) {
            actual = 0;
            nombreActual = "";
        }

        if (android.optInt("version", 0) <= actual) {
            b.setMessage("Ya tienes la última versión de IATV (" + nombreActual + ").")
                    .setPositiveButton("Entendido", null).show();
            return;
        }

        JSONObject apk = android.optJSONObject("apk");
        String url = (apk != null) ? apk.optString(act.getPackageName(), "") : "";
        // URL sin esquema: se le pone https://.
        if (url.length() > 0 && !url.startsWith("http")) url = "https://" + url;
        final String descarga = url;
        String codigo = android.optString("downloader", "");
        String notas = android.optString("notas", "");

        String mensaje = "Hay una versión nueva de IATV.";
        if (notas.length() > 0) mensaje += "\n\n" + notas;
        if (codigo.length() > 0)
            mensaje += "\n\nEn Fire TV: abre Downloader y escribe el código " + codigo + ".";

        b.setMessage(mensaje).setNegativeButton("Más tarde", null);
        if (descarga.length() > 0) {
            b.setPositiveButton("Descargar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    abrirDescarga(act, descarga, codigo);
                }
            });
        }
        b.show();
    }

    /** Abre la descarga en el navegador; si no hay navegador, explica cómo bajarla. */
    private static void abrirDescarga(Activity act, String descarga, String codigo) {
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(descarga)));
        } catch (Exception e) {
            String aviso = "Este aparato no tiene navegador."
                    + (codigo.length() > 0
                    ? " Abre Downloader y escribe el código " + codigo + "."
                    : " Descárgala desde " + descarga);
            new AlertDialog.Builder(act).setTitle("Actualización")
                    .setMessage(aviso).setPositiveButton("Entendido", null).show();
        }
    }

    /** Muestra los "mensajes del administrador". Se muestra una sola vez por mensaje
     *  (recuerda el id ya visto). No necesita actualización nueva. */
    private static void comprobarMensaje(final Activity act, JSONObject json) {
        JSONObject m = json.optJSONObject("mensaje");
        if (m == null) return;
        final String id = m.optString("id", "").trim();
        final String texto = m.optString("texto", "").trim();
        if (id.length() == 0 || texto.length() == 0) return;
        if (id.equals(prefs().getString("mensaje_visto", ""))) return; // ya se mostró
        final String titulo = m.optString("titulo", "Aviso de IATV");
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (act.isFinishing()) return;
                prefs().edit().putString("mensaje_visto", id).apply();          // solo una vez
                new AlertDialog.Builder(act).setTitle(titulo).setMessage(texto)
                        .setPositiveButton("Entendido", null).show();
            }
        });
    }

    // ---------------------------------------------------------------- test de velocidad

    /** ¿Está este acceso entre los más rápidos? (sabe normalizar la url) */
    public static boolean esRapido(String url) {
        return cohetesDe(url) > 0;
    }

    /** 0..5 cohetes según velocidad. */
    public static int cohetesDe(String url) {
        if (url == null) return 0;
        Integer n = cohetes.get(limpiar(url));
        return (n != null) ? n : 0;
    }

    /** Sufijo para el nombre del acceso: " 🚀N" y " ⭐" si es la más rápida ("" si no se midió). */
    public static String marca(String url) {
        int n = cohetesDe(url);
        if (n <= 0) return "";
        if (esMasRapida(url)) return " 🚀" + n + " ⭐";   // la más rápida de TODAS
        return " 🚀" + n;
    }

    /** ¿Es la más rápida de todas? */
    public static boolean esMasRapida(String url) {
        String[] r = rapidosEnOrden;
        return url != null && r != null && r.length > 0 && limpiar(r[0]).equals(limpiar(url));
    }

    /** Nombre del acceso más rápido según la ÚLTIMA medición (no depende del guardado). */
    public static String masRapidaNombre() {
        String[] r = rapidosEnOrden;
        if (r == null || r.length == 0) return null;
        String url = limpiar(r[0]);
        for (String[] a : accesos) {
            if (limpiar(a[1]).equals(url)) return a[0];
        }
        return url;
    }

    /** Cohetes por Mbps: ≥30→5, ≥20→4, ≥12→3, ≥7→2, ≥3→1, si no 0. */
    private static int cohetesPorVel(double mbps) {
        if (mbps >= 30) return 5;
        if (mbps >= 20) return 4;
        if (mbps >= 12) return 3;
        if (mbps >= 7) return 2;
        if (mbps >= 3) return 1;
        return 0;
    }

    /** Los accesos más rápidos, de más a menos (puede estar vacío). */
    public static String[] rapidosOrden() {
        return rapidosEnOrden;
    }

    private static void cargarRapidos() {
        java.util.HashMap<String, Integer> m = new java.util.HashMap<String, Integer>();
        java.util.ArrayList<String> orden = new java.util.ArrayList<String>();
        try {
            String s = prefs().getString(RAPIDOS, null);
            if (s != null) {
                JSONArray a = new JSONArray(s);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    String u = limpiar(o.optString("u", ""));
                    int n = o.optInt("n", 0);
                    if (u.length() == 0 || n <= 0) continue;
                    if (!m.containsKey(u)) { m.put(u, n); orden.add(u); }
                }
            }
        } catch (Exception ignored) {}
        cohetes = m;
        rapidosEnOrden = orden.toArray(new String[0]);
    }

    private static String limpiar(String u) {
        return (u == null) ? "" : u.trim().replaceAll("/+$", "");
    }

    /**
     * Muestra el botón TEST DE VELOCIDAD del menú inicio con "medido hace…" si ya se midió,
     * y pinta las tiras del último acceso y de la más rápida.
     */
    public static void instalarBotonTest(final Activity act, final Button boton) {
        if (boton == null) return;
        try {
            boton.setVisibility(android.view.View.VISIBLE);
            long ts = prefs().getLong(RAPIDOS_TS, 0);
            String hace = tiempoRelativo(ts);           // "" si nunca se ha medido
            boton.setText(hace.length() > 0
                    ? "TEST DE VELOCIDAD  ·  medido " + hace : "TEST DE VELOCIDAD");
            boton.setFocusable(true);
            boton.setFocusableInTouchMode(false);
            boton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) { testVelocidad(act); }
            });
            mostrarUltimoAcceso(act);  // tira con el último acceso
            mostrarMasRapida(act);     // leyenda de la más rápida arriba
        } catch (Exception ignored) {}
    }

    /** Leyenda verde en lo alto del menú inicio: "⚡ MÁS RÁPIDA: <nombre>". */
    public static void mostrarMasRapida(final Activity act) {
        try {
            String nombre = masRapidaNombre();              // leído de la última medición
            if (nombre == null || nombre.length() == 0) return;

            android.view.ViewGroup raiz = act.findViewById(android.R.id.content);
            if (raiz == null) return;
            if (raiz.findViewWithTag("iatv_fast_badge") != null) return; // ya está pintada
            final float d = act.getResources().getDisplayMetrics().density;

            android.widget.TextView tv = new android.widget.TextView(act);
            tv.setTag("iatv_fast_badge");
            tv.setText("⚡ MÁS RÁPIDA: " + nombre);
            tv.setTextColor(0xFF04150B);
            tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
            tv.setTextSize(14f);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(0xFF22D36A);
            bg.setCornerRadius(999 * d);
            bg.setStroke((int) (2 * d), 0xFFFFFFFF);
            tv.setBackground(bg);
            int ph = (int) (14 * d), pv = (int) (7 * d);
            tv.setPadding(ph, pv, ph, pv);
            tv.setFocusable(false);

            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lp.topMargin = (int) (44 * d);
            raiz.addView(tv, lp);
            tv.bringToFront();

            // Parpadeo suave
            android.animation.ObjectAnimator anim =
                    android.animation.ObjectAnimator.ofFloat(tv, "alpha", 1f, 0.3f);
            anim.setDuration(700);
            anim.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
            anim.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
            anim.start();
        } catch (Exception ignored) {}
    }

    /**
     * Tira del último acceso arriba en el centro del menú inicio:
     * "🕒 Último acceso: <nombre>  ·  hace X".
     */
    public static void mostrarUltimoAcceso(final Activity act) {
        try {
            com.callalin.livestore.helper.PreferenceHelper ph =
                    new com.callalin.livestore.helper.PreferenceHelper(act);
            long cuando = ph.getSharedPreferenceLastPlaylistDate();      // unix en segundos (0 si nunca)
            int pos = com.callalin.livestore.helper.GetSharedInfo.getPlaylistPosition(act);
            com.callalin.livestore.models.AppInfoModel info = ph.getSharedPreferenceAppInfo();

            String nombre = null;
            java.util.List<com.callalin.livestore.models.AppInfoModel.UrlModel> urls =
                    (info != null) ? info.getResult() : null;
            if (urls != null && pos >= 0 && pos < urls.size()) {
                com.callalin.livestore.models.AppInfoModel.UrlModel u = urls.get(pos);
                if (u != null) nombre = u.getName();
            }
            if (nombre == null || nombre.length() == 0) return;

            String hace = (cuando > 0) ? tiempoRelativo(cuando * 1000L) : "";
            final String texto = "🕒 Último acceso: " + nombre
                    + ((hace.length() > 0) ? ("  ·  " + hace) : "");

            android.view.ViewGroup raiz = act.findViewById(android.R.id.content);
            if (raiz == null) return;
            if (raiz.findViewWithTag("iatv_ultimo") != null) return; // ya está pintada
            final float d = act.getResources().getDisplayMetrics().density;

            android.widget.TextView tv = new android.widget.TextView(act);
            tv.setTag("iatv_ultimo");
            tv.setText(texto);
            tv.setTextColor(0xFFFFFFFF);
            tv.setBackgroundColor(0xCC000000);
            int pad = (int) (8 * d);
            tv.setPadding(pad, pad, pad, pad);
            tv.setFocusable(false);

            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lp.topMargin = (int) (6 * d);
            raiz.addView(tv, lp);
        } catch (Exception ignored) {}
    }

    // ================================================================ novedades del Realm

    /** Oculta los avisos viejos de la home, avisa de novedades y pone el salvapantallas. */
    public static void mostrarMasVistas(final Activity act) {
        try {
            ocultar(act, "txt_novedades"); ocultar(act, "recycler_novedades");
            ocultar(act, "txt_series_nov"); ocultar(act, "recycler_series_nov");
            avisoNovedades(act);   // aviso vivo de contenido nuevo (usa contadores del Realm)
            fondoSlideshow(act);   // salvapantallas
        } catch (Exception ignored) {}
    }

    /**
     * Salvapantallas: pide la lista de fondos al endpoint, baja hasta 12 imágenes, las muestra
     * en el fondo y las va cambiando solas. Los bytes de las imágenes se leen
     * en un hilo secundario (nunca en el hilo principal); la animación, en el principal.
     */
    public static void fondoSlideshow(final Activity act) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // 1) pedir la lista de fondos
                    String s = new String(leer(VISTAS_URL), "UTF-8");
                    JSONArray urls = new JSONObject(s).optJSONArray("fondos");
                    if (urls == null || urls.length() == 0) return;

                    // 2) bajar las imágenes en segundo plano
                    final java.util.List<android.graphics.Bitmap> bmps =
                            new java.util.ArrayList<android.graphics.Bitmap>();
                    for (int i = 0; i < urls.length() && bmps.size() < 12; i++) {
                        try {
                            byte[] b = leer(urls.getString(i));
                            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length);
                            if (bm != null) bmps.add(bm);
                        } catch (Exception ignored) {}
                    }
                    if (bmps.isEmpty()) return;

                    // 3) animar en el hilo principal
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            try { iniciarSlideshow(act, bmps); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception ignored) {}
            }
        }).start();
    }

    /** Pinta el fondo y lo rota cada 7 s con fundido (hilo principal). */
    private static void iniciarSlideshow(final Activity act, final java.util.List<android.graphics.Bitmap> bmps) {
        final android.widget.ImageView bg =
                act.findViewById(idDe(act, "image_bg"));     // el fondo de la home se llama "image_bg"
        if (bg == null) return;
        bg.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        bg.setImageAlpha(55);   // <- opacidad del fondo (0=invisible, 255=opaco). Déjalo bajo.
        bg.setImageBitmap(bmps.get(0));

        final int[] idx = {0};
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable[] rr = new Runnable[1];
        rr[0] = new Runnable() {
            @Override public void run() {
                if (act.isDestroyed()) return;   // home cerrada o recreada: el bucle acaba y la suelta
                try {
                    idx[0] = (idx[0] + 1) % bmps.size();
                    bg.animate().alpha(0f).setDuration(600).withEndAction(new Runnable() {
                        @Override public void run() {
                            try { bg.setImageBitmap(bmps.get(idx[0]));
                                  bg.animate().alpha(1f).setDuration(600).start(); } catch (Exception ignored) {}
                        }
                    }).start();
                } catch (Exception ignored) {}
                h.postDelayed(rr[0], 7000);
            }
        };
        h.postDelayed(rr[0], 7000);
    }

    /** Lee del Realm hasta "tope" películas o series, de la más nueva a la más vieja. */
    private static List<String[]> leerCatalogo(boolean series, int tope) {
        List<String[]> out = new ArrayList<String[]>();
        try {
            Class<?> rc = Class.forName("com.callalin.livestore.helper.RealmController");
            Object with = rc.getMethod("with").invoke(null);
            Object resultados = series
                    ? rc.getMethod("getSeriesByKey", String.class).invoke(with, "")
                    : rc.getMethod("getMoviesByKey", String.class, boolean.class).invoke(with, "", Boolean.FALSE);
            if (resultados == null) return out;

            // Ordena por la marca de "subida" (series: last_modified, películas: added), de más
            // nueva a más vieja. Vía reflexión sobre io.realm.Sort.
            Object ordenada = resultados;
            try {
                Class<?> sortCls = Class.forName("io.realm.Sort");
                Object desc = sortCls.getField("DESCENDING").get(null);
                Object dirs = java.lang.reflect.Array.newInstance(sortCls, 1);
                java.lang.reflect.Array.set(dirs, 0, desc);
                String campo = series ? "last_modified" : "added";
                ordenada = resultados.getClass()
                        .getMethod("sort", String[].class, dirs.getClass())
                        .invoke(resultados, new String[]{campo}, dirs);
            } catch (Throwable ignored) {}   // si falla la reflexión queda el orden original (no crashea)

            int n = ((List<?>) ordenada).size();
            for (int i = 0; i < n && out.size() < tope; i++) {
                Object it = ((List<?>) ordenada).get(i);
                if (it == null) continue;
                String name = getter(it, "getName");
                if (name.length() == 0) continue;
                String cover = getter(it, "getStream_icon");
                if (series)
                    out.add(new String[]{"s", name, cover, getter(it, "getSeries_id"),
                            getter(it, "getCategory_id"), getter(it, "getCategory_name")});
                else
                    out.add(new String[]{"m", name, cover, getter(it, "getStream_id"),
                            "", getter(it, "getCategory_name")});
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static String getter(Object o, String metodo) {
        try {
            Object r = o.getClass().getMethod(metodo).invoke(o);
            return (r != null) ? r.toString() : "";
        } catch (Throwable ignored) { return ""; }
    }

    /** Abre la ficha de la película/serie del item, pasándole los extras (por reflexión). */
    private static void reproducir(Activity act, String[] it) {
        try {
            boolean serie = "s".equals(it[0]);
            Class<?> cls = Class.forName(serie
                    ? "com.callalin.livestore.activities.SeriesInfoActivity"
                    : "com.callalin.livestore.activities.MovieInfoActivity");
            android.content.Intent intent = new android.content.Intent(act, cls);
            // SeriesInfoActivity lee "name"/"series_id"/"category_id"/"category_name";
            // MovieInfoActivity lee "name"/"stream_id"/"category_name".
            intent.putExtra("name", it[1]);
            if (serie) {
                intent.putExtra("series_id", it[3]);
                intent.putExtra("category_id", it[4]);
                intent.putExtra("category_name", it[5]);
            } else {
                intent.putExtra("stream_id", it[3]);
                intent.putExtra("category_name", it[5]);
            }
            act.startActivity(intent);
        } catch (Exception ignored) {
            try { Toast.makeText(act, it.length > 1 ? it[1] : "", Toast.LENGTH_SHORT).show(); } catch (Exception ig) {}
        }
    }
    private static final java.util.concurrent.ExecutorService IMG_POOL = java.util.concurrent.Executors.newFixedThreadPool(4);

    private static void ocultar(Activity act, String nombreAntiguo) {
        try {
            android.view.View v = act.findViewById(idDe(act, nombreAntiguo));
            if (v != null) v.setVisibility(android.view.View.GONE);
        } catch (Exception ignored) {}
    }

    /** Lee el tamaño de una lista local del Realm. */
    private static int contarRealm(String metodo, Class<?>[] tiposArg, Object[] valoresArg) {
        try {
            Class<?> rc = Class.forName("com.callalin.livestore.helper.RealmController");
            Object with = rc.getMethod("with").invoke(null);
            Object res = rc.getMethod(metodo, tiposArg).invoke(with, valoresArg);
            if (res == null) return 0;
            return (Integer) res.getClass().getMethod("size").invoke(res);
        } catch (Throwable t) { return -1; }   // -1 si no pudo contar (para no avisar a ciegas)
    }

    /**
     * Aviso vivo de contenido nuevo: compara el nº de películas/series del último uso con
     * lo que hay ahora; si creció, muestra un banner encima de la fila de novedades.
     * La 1ª vez solo guarda el valor (no presume de "nuevo").
     */
    public static void avisoNovedades(final Activity act) {
        try {
            int pelis = contarRealm("getMoviesByKey", new Class[]{String.class, boolean.class},
                    new Object[]{"", Boolean.FALSE});
            int series = contarRealm("getSeriesByKey", new Class[]{String.class},
                    new Object[]{""});
            if (pelis < 0 && series < 0) return;             // no se pudo leer la lista local
            SharedPreferences p = prefs();
            int antPelis = p.getInt("nov_movies", -1);
            int antSeries = p.getInt("nov_series", -1);
            boolean nuevasPelis = (antPelis >= 0 && pelis > antPelis);
            boolean nuevasSeries = (antSeries >= 0 && series > antSeries);
            p.edit().putInt("nov_movies", pelis < 0 ? antPelis : pelis)
                    .putInt("nov_series", series < 0 ? antSeries : series).apply();
            if (!nuevasPelis && !nuevasSeries) return;       // sin contenido nuevo → nada
            String txt;
            if (nuevasPelis && nuevasSeries) txt = "✨  ¡Hay películas nuevas y series actualizadas!";
            else if (nuevasPelis) txt = "✨  ¡Hay películas nuevas!";
            else txt = "✨  ¡Hay series actualizadas!";
            pintarAviso(act, txt);
        } catch (Exception ignored) {}
    }

    /** Banner verde al principio del bloque de novedades del menú inicio. */
    private static void pintarAviso(Activity act, String texto) {
        android.view.View rec = act.findViewById(idDe(act, "recycler_novedades"));
        if (rec == null || !(rec.getParent() instanceof LinearLayout)) return;
        LinearLayout padre = (LinearLayout) rec.getParent();
        if (padre.findViewWithTag("iatv_nov") != null) return;   // ya está pintado
        final float d = act.getResources().getDisplayMetrics().density;

        android.widget.TextView tv = new android.widget.TextView(act);
        tv.setTag("iatv_nov");
        tv.setText(texto);
        tv.setTextColor(0xFF04150B);            // texto oscuro sobre el verde
        tv.setTextSize(13f);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFF22D36A);               // verde, como la leyenda de la más rápida
        bg.setCornerRadius(999 * d);
        tv.setBackground(bg);
        int ph = (int) (16 * d), pv = (int) (9 * d);
        tv.setPadding(ph, pv, ph, pv);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (8 * d);
        lp.bottomMargin = (int) (4 * d);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        padre.addView(tv, 0, lp);               // índice 0 = al principio del bloque

        try {
            android.animation.ObjectAnimator a = android.animation.ObjectAnimator.ofFloat(tv, "alpha", 1f, 0.55f);
            a.setDuration(900); a.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
            a.setRepeatMode(android.animation.ObjectAnimator.REVERSE); a.start();
        } catch (Exception ignored) {}
    }

    private static void pintarVistas(Activity act, final java.util.List<String[]> pelis,
                                     final java.util.List<String[]> series) {
        android.view.View rec = act.findViewById(idDe(act, "recycler_novedades"));
        if (rec == null || !(rec.getParent() instanceof LinearLayout)) return;
        LinearLayout padre = (LinearLayout) rec.getParent();
        if (padre.findViewWithTag("iatv_vistas") != null) return;
        final float d = act.getResources().getDisplayMetrics().density;

        LinearLayout contenedor = new LinearLayout(act);
        contenedor.setTag("iatv_vistas");
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (pelis != null && !pelis.isEmpty())
            contenedor.addView(filaVistas(act, d, "🎬 ÚLTIMAS PELÍCULAS", pelis));
        if (series != null && !series.isEmpty())
            contenedor.addView(filaVistas(act, d, "📺 ÚLTIMAS SERIES", series));

        padre.addView(contenedor);
    }

    private static android.view.View filaVistas(Activity act, float d, String titulo, List<String[]> lista) {
        LinearLayout bloque = new LinearLayout(act);
        bloque.setOrientation(LinearLayout.VERTICAL);

        android.widget.TextView t = new android.widget.TextView(act);
        t.setText(titulo);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(15f);
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        t.setPadding((int) (12 * d), (int) (10 * d), 0, (int) (6 * d));
        bloque.addView(t);

        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(act);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setPadding((int) (10 * d), (int) (4 * d), (int) (10 * d), (int) (8 * d));

        final LinearLayout tira = new LinearLayout(act);
        tira.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < lista.size(); i++) {
            String[] it = lista.get(i);
            if (it == null) continue;                 // guarda de seguridad ante datos raros
            tira.addView(cardVista(act, d, it));
        }
        scroll.addView(tira);
        bloque.addView(scroll);

        autoScroll(scroll, tira); // avanza solo y vuelve al principio
        return bloque;
    }

    private static android.view.View cardVista(Activity act, float d, final String[] it) {
        final float rad = 12 * d;
        int w = (int) (120 * d), h = (int) (178 * d);
        final String nombre = (it.length > 1) ? it[1] : "";

        LinearLayout cont = new LinearLayout(act);
        cont.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.rightMargin = (int) rad;
        cont.setLayoutParams(cp);

        android.widget.FrameLayout frame = new android.widget.FrameLayout(act);
        frame.setLayoutParams(new LinearLayout.LayoutParams(w, h));

        // fondo redondeado + título por si la imagen no carga
        android.widget.TextView fallback = new android.widget.TextView(act);
        fallback.setText(nombre);
        fallback.setTextColor(0xFF8AA0B5);
        fallback.setTextSize(11f);
        fallback.setGravity(Gravity.CENTER);
        int pf = (int) (8 * d);
        fallback.setPadding(pf, pf, pf, pf);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFF1B2531);
        bg.setCornerRadius(rad);
        fallback.setBackground(bg);
        frame.addView(fallback, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        final android.widget.ImageView img = new android.widget.ImageView(act);
        img.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        img.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        frame.addView(img);

        // Esquinas redondeadas
        try {
            frame.setClipToOutline(true);
            frame.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override public void getOutline(android.view.View v, android.graphics.Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), rad);
                }
            });
        } catch (Exception ignored) {}

        cont.addView(frame);

        android.widget.TextView title = new android.widget.TextView(act);
        title.setText(nombre);
        title.setTextColor(0xFFD7E0EA);
        title.setTextSize(11f);
        title.setMaxLines(1);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setPadding(0, (int) (6 * d), 0, 0);
        cont.addView(title);

        cont.setFocusable(false);

        String url = "";
        try {
            url = "https://servidor.example/poster?tipo=" + it[0]
                    + "&t=" + URLEncoder.encode(nombre, "UTF-8");
        } catch (Exception ignored) {}
        cargarImagen(act, img, url);
        return cont;
    }

    /** Desplazamiento continuo y suave; al llegar al final vuelve al principio. */
    private static void autoScroll(final android.widget.HorizontalScrollView sv, final android.view.View inner) {
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable[] r = new Runnable[1];
        r[0] = new Runnable() {
            @Override public void run() {
                if (((Activity) sv.getContext()).isDestroyed()) return;   // home cerrada: el bucle acaba
                try {
                    int max = inner.getWidth() - sv.getWidth();
                    if (max > 0) {
                        if (sv.getScrollX() >= max) sv.scrollTo(0, 0);   // al final → vuelve al inicio
                        else sv.scrollBy(2, 0);                          // avanza 2 px de una vez
                    }
                } catch (Exception ignored) {}
                h.postDelayed(r[0], 30);                                 // un paso cada ~30 ms
            }
        };
        h.postDelayed(r[0], 1500); // espera 1.5 s tras cargar, luego avanza suave
    }

    /** Descarga una imagen en segundo plano y la mete en la vista. */
    private static void cargarImagen(final Activity act, final android.widget.ImageView iv, final String url) {
        if (url == null || url.length() == 0) return;
        IMG_POOL.submit(new Runnable() {
            @Override public void run() {
                try {
                    byte[] b = leer(url);
                    final android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length);
                    if (bmp == null) return;
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            try { iv.setImageBitmap(bmp); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Pinta el botón "CONEXIÓN RÁPIDA" arriba en el centro del menú inicio, por encima de
     * lo demás. Lo encadena con las filas del menú inicio en ambas direcciones (bajar ↔ subir).
     */
    public static void instalarBotonRapida(final Activity act) {
        try {
            android.view.ViewGroup raiz = act.findViewById(android.R.id.content);
            if (raiz == null) return;
            if (raiz.findViewWithTag("iatv_fast") != null) return;   // ya está pintado
            final float d = act.getResources().getDisplayMetrics().density;

            Button b = new Button(act);
            b.setTag("iatv_fast");
            b.setText("⚡ CONEXIÓN RÁPIDA");
            b.setAllCaps(false);
            // Selector manual del color del texto: oscuro con foco o pulsado, blanco en reposo.
            int[][] estados = {{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {}};
            int[] colores = {0xFF0A2A12, 0xFF0A2A12, 0xFFFFFFFF};
            b.setTextColor(new android.content.res.ColorStateList(estados, colores));
            b.setBackground(fondoBoton(d));
            b.setFocusable(true);
            b.setFocusableInTouchMode(false);
            final int idb = android.view.View.generateViewId();
            b.setId(idb);
            b.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) { conexionRapida(act); }
            });

            int px = (int) (16 * d), py = (int) (8 * d);
            b.setPadding(px, py, px, py);

            // Arriba-centro
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lp.topMargin = (int) (40 * d);
            raiz.addView(b, lp);
            b.bringToFront();
            try { raiz.requestLayout(); raiz.invalidate(); } catch (Exception ig) {}

            // Navegación con el mando entre el botón y las filas del menú:
            int bottomId = idDe(act, "ly_live");   // hacia abajo baja a la primera fila
            if (bottomId != 0) {
                b.setNextFocusDownId(bottomId);
                android.view.View bottom = act.findViewById(bottomId);
                if (bottom != null) bottom.setNextFocusUpId(idb);
            }
            int[] ids = {idDe(act, "ly_movie"), idDe(act, "ly_series")};
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == 0) continue;
                android.view.View v = act.findViewById(ids[i]);
                if (v != null) v.setNextFocusUpId(idb);   // estos caen al botón al subir
            }
        } catch (Exception ignored) {}
    }

    /**
     * Fondo del botón con selector manual: en reposo verde oscuro con borde fino; con foco,
     * pulsado o seleccionado, verde claro con borde blanco grueso.
     */
    private static android.graphics.drawable.Drawable fondoBoton(float d) {
        float r = 12 * d;
        android.graphics.drawable.GradientDrawable idle = new android.graphics.drawable.GradientDrawable();
        idle.setColor(0xFF1E7A34);
        idle.setCornerRadius(r);
        idle.setStroke((int) (1 * d), 0xFF0E4A1E);
        android.graphics.drawable.GradientDrawable focus = new android.graphics.drawable.GradientDrawable();
        focus.setColor(0xFF4CE06A);
        focus.setCornerRadius(r);
        focus.setStroke((int) (4 * d), 0xFFFFFFFF);        // borde blanco grueso
        android.graphics.drawable.StateListDrawable sd = new android.graphics.drawable.StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_focused}, focus);
        sd.addState(new int[]{android.R.attr.state_pressed}, focus);
        sd.addState(new int[]{android.R.attr.state_selected}, focus);
        sd.addState(new int[]{}, idle);
        return sd;
    }

    private static int idDe(Activity act, String nombre) {
        int id = act.getResources().getIdentifier(nombre, "id", act.getPackageName());
        if (id == 0) id = act.getResources().getIdentifier(nombre, "id", "com.callalin.livestore.ib");
        return id;
    }

    /**
     * Botón de conexión rápida: conecta al más rápido de una vez.
     *  · Si ya se midió dentro del intervalo remoto (rapidaMs) → no repite el test; conecta
     *    al mejor si no estás ya en él.
     *  · Si no: muestra barra de progreso y mide, recuerda los más rápidos con 🚀 y conecta al #1.
     */
    public static void conexionRapida(final Activity act) {
        if (probando) {
            Toast.makeText(act, "Ya estoy midiendo los accesos… espera unos segundos", Toast.LENGTH_SHORT).show();
            return;
        }
        long ultimo = prefs().getLong(RAPIDOS_TS, 0);     // 0 = nunca se ha medido
        String[] ord = rapidosOrden();
        if (ultimo != 0 && (System.currentTimeMillis() - ultimo) < rapidaMs
                && ord != null && ord.length > 0) {
            // Ya mediste hace menos del intervalo remoto. Si YA estás en la más rápida, no
            // hagas nada; si no, conecta al mejor ahora.
            String mejor = limpiar(ord[0]);
            String actual = "";
            try { actual = limpiar(new com.callalin.livestore.helper.PreferenceHelper(act).getSharedPreferenceServerUrl()); }
            catch (Exception ig) {}
            if (mejor.equalsIgnoreCase(actual)) {
                Toast.makeText(act, "✅ Ya estás en la más rápida", Toast.LENGTH_LONG).show();
            } else {
                String nm = conectarAlMejor(act);
                Toast.makeText(act, "Te pongo en la más rápida" + ((nm != null) ? ": " + nm : "") + " 🚀", Toast.LENGTH_LONG).show();
                try { act.recreate(); } catch (Exception ig) {}
            }
            return;
        }
        probando = true;
        final View[] barra = new View[1];
        final ProgressBar[] bar = new ProgressBar[1];
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try { crearBarraInicio(act, barra, bar, "Buscando el acceso más rápido…"); }
                catch (Exception ignored) {}
            }
        });
        new Thread(new Runnable() {
            @Override public void run() {
                Prog pp = new Prog() {
                    @Override public void paso(int done, int total) {
                        try {
                            if (bar[0] != null) { bar[0].setMax(total); bar[0].setProgress(done); }
                        } catch (Exception ignored) {}
                    }
                };
                boolean ok = false;
                try { ok = medir(act, pp); } catch (Exception ignored) {}
                probando = false;
                // Midió (y guardó los más rápidos) → conecta al #1.
                String conectado = null;
                if (ok) {
                    try { conectado = conectarAlMejor(act); } catch (Exception ignored) {}
                }
                final boolean ok2 = ok && (conectado != null);
                final String nombreOk = conectado;
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try { if (barra[0] != null && barra[0].getParent() instanceof ViewGroup)
                            ((ViewGroup) barra[0].getParent()).removeView(barra[0]); } catch (Exception ig) {}
                        if (ok2) {
                            // Te deja en la más rápida directamente, sin preguntar.
                            Toast.makeText(act, "Conectado al acceso más rápido: " + nombreOk + " 🚀",
                                    Toast.LENGTH_LONG).show();
                            try { act.recreate(); } catch (Exception ig) {}   // recarga con el nuevo acceso
                        } else Toast.makeText(act, "No se pudo medir ningún acceso. Revisa la conexión.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /** Pone el acceso (el #1 de rapidos) como conexión ACTIVA, emparejando por host para su
     *  POSICIÓN en la playlist. Devuelve su nombre (o su url), o null si no hay medición. */
    private static String conectarAlMejor(Activity act) {
        String[] ord = rapidosOrden();
        if (ord == null || ord.length == 0) return null;
        String url = limpiar(ord[0]);                                  // el acceso más rápido real
        com.callalin.livestore.helper.PreferenceHelper ph =
                new com.callalin.livestore.helper.PreferenceHelper(act);
        ph.setSharedPreferenceServerUrl(url);
        ph.setSharedPreferenceLastPlaylistDate(System.currentTimeMillis() / 1000L);
        String nombre = null;
        try {
            com.callalin.livestore.models.AppInfoModel app = ph.getSharedPreferenceAppInfo();
            java.util.List<com.callalin.livestore.models.AppInfoModel.UrlModel> lista =
                    (app != null) ? app.getResult() : null;
            if (lista != null) {
                String hostObj = hostDe(url);
                for (int i = 0; i < lista.size(); i++) {
                    com.callalin.livestore.models.AppInfoModel.UrlModel u = lista.get(i);
                    if (u != null && hostDe(u.getUrl()).equalsIgnoreCase(hostObj)) {
                        ph.setSharedPreferencePlaylistPosition(i);
                        nombre = (u.getName() != null && u.getName().length() > 0) ? u.getName() : url;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {}
        if (nombre == null) nombre = url;
        return nombre;
    }

    private static String hostDe(String u) {
        try { return new java.net.URL(u).getHost(); } catch (Exception e) { return (u == null) ? "" : u; }
    }

    /** "hace 5 min", "hace 3 h", "hace 1 d"… Cadena vacía si nunca (timestamp 0 o negativo). */
    private static String tiempoRelativo(long ts) {
        if (ts <= 0) return "";
        long s = (System.currentTimeMillis() - ts) / 60000;
        if (s < 1) return "ahora mismo";
        if (s < 60) return "hace " + s + " min";
        long h = s / 60;
        if (h < 24) return "hace " + h + " h";
        return "hace " + (h / 24) + " d";
    }

    /** Si ya pasó el intervalo AUTOMÁTICO (autoMs) sin medir, repite la medición sola,
     *  con barra de progreso abajo. */
    public static void autoTestSiToca(final Activity act) {
        if (autoLanzado || probando) return;
        long ts = prefs().getLong(RAPIDOS_TS, 0);
        if (ts != 0 && (System.currentTimeMillis() - ts) < autoMs) return;
        autoLanzado = true;                 // una sola vez por apertura (respeta el cooldown 'ts')
        // Barra de progreso visible mientras mide en segundo plano
        final View[] barra = new View[1];
        final ProgressBar[] bar = new ProgressBar[1];
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try { crearBarraInicio(act, barra, bar, "Realizando test de velocidad…"); } catch (Exception ignored) {}
            }
        });
        new Thread(new Runnable() {
            @Override public void run() {
                if (probando) return;
                probando = true;
                Prog pp = new Prog() {
                    @Override public void paso(int done, int total) {
                        try {
                            if (bar[0] != null) { bar[0].setMax(total); bar[0].setProgress(done); }
                        } catch (Exception ignored) {}
                    }
                };
                boolean ok = false;
                try { ok = medir(act, pp); } catch (Exception ignored) {} finally { probando = false; }
                final boolean fin = ok;
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try { if (barra[0] != null && barra[0].getParent() instanceof ViewGroup)
                            ((ViewGroup) barra[0].getParent()).removeView(barra[0]); } catch (Exception ignored) {}
                        if (fin) { try { Toast.makeText(act, "Accesos medidos ✓ — los más rápidos salen con 🚀",
                                Toast.LENGTH_LONG).show(); } catch (Exception ignored) {} }
                    }
                });
            }
        }).start();
    }

    /** Crea la barra de progreso abajo con un texto encima; guarda vista y barra. */
    private static void crearBarraInicio(final Activity act, final View[] out, final ProgressBar[] barra,
                                         final String texto) {
        ViewGroup root = act.findViewById(android.R.id.content);
        if (root == null) return;
        float d = act.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * d);
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xDD111111);
        box.setPadding(pad, pad, pad, pad);
        box.setFocusable(false);          // que no robe el foco al mando
        box.setClickable(false);
        TextView tv = new TextView(act);
        tv.setText(texto);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(16f);
        ProgressBar pb = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        pb.setProgress(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (6 * d);
        box.addView(tv);
        box.addView(pb, lp);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl.gravity = Gravity.BOTTOM;    // abajo
        root.addView(box, fl);
        out[0] = box;
        barra[0] = pb;
    }

    /** Botón TEST DE VELOCIDAD. Mide y guarda los más rápidos (la home los pinta con 🚀). */
    public static void testVelocidad(final Activity act) {
        if (probando) {
            Toast.makeText(act, "Ya estoy midiendo los accesos… espera unos segundos", Toast.LENGTH_SHORT).show();
            return;
        }
        long ultimo = prefs().getLong(RAPIDOS_TS, 0);     // 0 = nunca medido
        if (ultimo != 0 && (System.currentTimeMillis() - ultimo) < manualMs) {
            String hace = tiempoRelativo(ultimo);
            Toast.makeText(act,
                    "Ya mediste " + hace + ". Espera antes de volver a medir.", Toast.LENGTH_LONG).show();
            return;
        }
        probando = true;
        Toast.makeText(act, "Midiendo accesos…", Toast.LENGTH_SHORT).show();
        final ProgressDialog pd = new ProgressDialog(act);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setTitle("Probando accesos");
        pd.setMessage("Preparando…");
        pd.setCancelable(false);
        pd.setMax(100);
        try { pd.show(); } catch (Exception ignored) {}

        final Prog prog = new Prog() {
            @Override public void paso(int done, int total) {
                try {
                    pd.setMessage("Probando acceso " + done + " de " + total + "…");
                    pd.setProgress(done * 100 / total);
                } catch (Exception ignored) {}
            }
        };

        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                try { ok = medir(act, prog); } catch (Exception ignored) {}
                probando = false;
                final boolean fin = ok;
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try { pd.dismiss(); } catch (Exception ignored) {}
                        String txt = fin
                                ? "Listo. Los más rápidos para ti salen con 🚀"
                                : "No se pudo medir. Revisa la conexión e inténtalo de nuevo.";
                        Toast.makeText(act, txt, Toast.LENGTH_LONG).show();
                        if (fin) { try { act.recreate(); } catch (Exception ignored) {} } // refresca para que se muestre la marca 🚀
                    }
                });
            }
        }).start();
    }

    /** Un paso (hecho, total) para el progreso. */
    public interface Prog { void paso(int done, int total); }

    /** Mide CADA acceso bajando la película de prueba (PELI_ID) desde su URL. */
    private static boolean medir(Activity act, Prog prog) {
        asegurarConfig();
        String usuario = "", clave = "", servidor = "";
        try {
            com.callalin.livestore.helper.PreferenceHelper ph =
                    new com.callalin.livestore.helper.PreferenceHelper(act);
            usuario = nz(ph.getSharedPreferenceUsername());
            try {
                clave = nz(ph.getSharedPreferencePassword());
                servidor = nz(ph.getSharedPreferenceServerUrl());
            } catch (Exception ignored) {}
        } catch (Exception e) { return false; }
        if (usuario.length() == 0 || clave.length() == 0) return false;
        usuario = Uri.encode(usuario);   // &, #, espacio… van codificados en las URLs
        clave = Uri.encode(clave);

        // 1) Le preguntamos al servidor de la APP cuál es la extensión real del archivo.
        //    Si falla, usamos mkv como reserva.
        String ext = "mkv";
        try {
            String resp = new String(
                    leer(limpiar(servidor) + "/player_api.php?username=" + usuario + "&password=" + clave
                            + "&action=get_vod_info&vod_id=" + PELI_ID), "UTF-8");
            JSONObject mi = new JSONObject(resp).optJSONObject("movie_data");
            if (mi != null) ext = mi.optString("container_extension", "mkv");
        } catch (Exception ignored) {}

        // 2) Probamos CADA acceso bajando esta peli desde su URL.
        String[][] todos = accesosAMedir();
        final int total = todos.length;
        if (total == 0) return false;
        double[] mbps = new double[total];

        for (int i = 0; i < total; i++) {
            final int done = i + 1;
            if (prog != null) act.runOnUiThread(new Runnable() {
                @Override public void run() { try { prog.paso(done, total); } catch (Exception ignored) {} }
            });
            String host = limpiar(todos[i][1]);
            if (!autentica(host, usuario, clave)) {
                mbps[i] = 0;                                           // autenticación fallida → NO cuenta
            } else {
                String peliUrl = host + "/movie/" + usuario + "/" + clave + "/" + PELI_ID + "." + ext;
                mbps[i] = mbps(peliUrl);
            }
        }

        // 3) Orden de más rápido a más lento, con cohetes según velocidad. Guardamos {u, n}.
        JSONArray rap = new JSONArray();
        boolean[] usado = new boolean[total];
        boolean primero = true;
        while (true) {
            int mejor = -1; double mb = 0;
            for (int j = 0; j < total; j++) if (!usado[j] && mbps[j] > mb) { mb = mbps[j]; mejor = j; }
            if (mejor < 0) break;
            usado[mejor] = true;
            int n = cohetesPorVel(mb);
            if (n == 0 && primero) n = 1;          // el más rápido real gana al menos 1 🚀
            if (n <= 0) break;                     // ya no queda nadie que sea mínimamente rápido
            try {
                JSONObject o = new JSONObject();
                o.put("u", limpiar(todos[mejor][1])); o.put("n", n); rap.put(o);
            } catch (Exception ignored) {}
            primero = false;
        }
        if (rap.length() == 0) return false;       // ningún acceso rápido, no marcamos nada
        prefs().edit()
                .putString(RAPIDOS, rap.toString())
                .putLong(RAPIDOS_TS, System.currentTimeMillis())
                .apply();
        cargarRapidos();
        return true;
    }

    /**
     * Mide Mbps bajando la peli desde su URL. Lee hasta 1.2 s desde el primer byte
     * (o 3.5 s en total) y calcula con los bytes/tiempo desde el primer byte → no penaliza un
     * arranque lento. Si el archivo termina antes de eso con menos de 1 MB, no es medible.
     * Devuelve 0 si hay error o no se puede medir.
     */
    private static double mbps(String peliUrl) {
        HttpURLConnection con = null;
        InputStream in = null;
        try {
            con = (HttpURLConnection) new URL(peliUrl).openConnection();
            con.setConnectTimeout(3000); con.setReadTimeout(3000);
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
            con.setRequestProperty("Range", "bytes=0-3000000");
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) return 0;
            String ct = con.getContentType();
            if (ct != null) {
                ct = ct.toLowerCase();
                if (ct.contains("text") || ct.contains("html") || ct.contains("json") || ct.contains("xml"))
                    return 0;
            }
            in = con.getInputStream();
            byte[] buf = new byte[16384];
            long total = 0, arranque = 0;
            long t0 = System.currentTimeMillis();
            int n;
            boolean ventana = false;
            while ((n = in.read(buf)) > 0) {
                long ahora = System.currentTimeMillis();
                if (arranque == 0) arranque = ahora;
                total += n;
                // VENTANA fija (1.2 s) o plazo total (3.5 s): lo que baje en ese tiempo mide.
                if ((ahora - arranque) >= 1200 || (ahora - t0) >= 3500) { ventana = true; break; }
            }
            if (!ventana && total < 1000000) return 0;   // respuesta demasiado corta → no medible
            long t = System.currentTimeMillis();
            long ini = (arranque > 0) ? arranque : t0;   // medimos DESDE el primer byte
            long ms = t - ini;
            if (ms <= 0 || total <= 0) return 0;
            return (total * 8.0 / (ms / 1000.0)) / 1000000.0;
        } catch (Exception e) {
            return 0;   // timeout / DNS / conexión cortada -> inválido
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (con != null) con.disconnect(); } catch (Exception ignored) {}
        }
    }

    /** ¿El servidor autentica a este usuario? (player_api). Más lento, pero solo valida. */
    private static boolean autentica(String host, String usuario, String clave) {
        HttpURLConnection con = null;
        InputStream in = null;
        try {
            con = (HttpURLConnection) new URL(
                    host + "/player_api.php?username=" + usuario + "&password=" + clave)
                    .openConnection();
            con.setConnectTimeout(3000); con.setReadTimeout(3000);
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("User-Agent", "okhttp/4.9.0");
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            String ct = con.getContentType();
            if (ct != null && ct.toLowerCase().contains("html")) return false;
            in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); if (out.size() > 200000) break; }
            JSONObject ui = new JSONObject(new String(out.toByteArray(), "UTF-8"))
                    .optJSONObject("user_info");
            if (ui == null) return false;
            if (ui.optInt("auth", 0) != 1) return false;
            String st = ui.optString("status", "");
            return !st.equalsIgnoreCase("Expired") && !st.equalsIgnoreCase("Banned")
                    && !st.equalsIgnoreCase("Disabled");
        } catch (Exception e) {
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (con != null) con.disconnect(); } catch (Exception ignored) {}
        }
    }

    private static String nz(String s) { return (s == null) ? "" : s.trim(); }

    private static void mostrarAviso(Activity act, final String url, String notas) {
        if (act.isFinishing()) return;
        String mensaje = "Hay una versión nueva de IATV.";
        if (notas.length() > 0) mensaje += "\n\n" + notas;
        mensaje += "\n\nPuedes descargarla en Ajustes > Buscar actualización.";
        new AlertDialog.Builder(act).setTitle("Actualización disponible").setMessage(mensaje)
                .setPositiveButton("Entendido", null).show();
    }
}
