/*
 * Keeps one shared in-memory catalog for the active access and builds it from the server's player
 * API. cargar fetches categories, movies, series and live channels in turn and sorts movies and
 * series newest first. Only then does it swap all three lists in; the volatile fields let other
 * threads see the new lists. If any request fails, cargar throws before the swap and the previous
 * catalog stays. The static helpers build API and stream URLs from the credentials in
 * PreferenceHelper.
 */
package com.callalin.livestore.helper;

import android.content.Context;
import android.net.Uri;

import com.callalin.livestore.CredHelper;
import com.callalin.livestore.models.MovieModel;
import com.callalin.livestore.models.SeriesModel;
import com.telvatro.Remoto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * El catálogo del acceso activo (películas, series y canales), en memoria: Realm no corre
 * en la JVM, así que se guarda en listas, de la más nueva a la más vieja.
 */
public class RealmController {
    private static final RealmController INSTANCIA = new RealmController();
    /**
     * Each list is replaced whole and never changed in place, so a list already handed out stays
     * stable.
     */
    private volatile List<MovieModel> peliculas = new ArrayList<MovieModel>();
    private volatile List<SeriesModel> series = new ArrayList<SeriesModel>();
    private volatile List<String[]> canales = new ArrayList<String[]>(); // {nombre, stream_id}

    public static RealmController with() {
        return INSTANCIA;
    }

    /**
     * Returns a new list of the movies whose name contains key, ignoring case; an empty key
     * returns all of them.
     */
    public List<MovieModel> getMoviesByKey(String key, boolean ignorado) {
        List<MovieModel> out = new ArrayList<MovieModel>();
        for (MovieModel m : peliculas) if (contiene(m.getName(), key)) out.add(m);
        return out;
    }

    public List<SeriesModel> getSeriesByKey(String key) {
        List<SeriesModel> out = new ArrayList<SeriesModel>();
        for (SeriesModel s : series) if (contiene(s.getName(), key)) out.add(s);
        return out;
    }

    public List<String[]> getCanales() {
        // Returns the live list itself, not a copy; rows are {name, stream_id}.
        return canales;
    }

    private static boolean contiene(String nombre, String key) {
        return nombre.toLowerCase().contains(key.toLowerCase());
    }

    /** URL de player_api.php del acceso activo con las credenciales guardadas. */
    public static String api(Context ctx, String accion) {
        PreferenceHelper ph = new PreferenceHelper(ctx);
        // The username and password parameters are left empty in the text and passed to
        // CredHelper.inject with the stored credentials. For example, action get_vod_streams gives
        // server + "/player_api.php?username=&password=&action=get_vod_streams" before injection.
        return CredHelper.inject(ph.getSharedPreferenceServerUrl()
                        + "/player_api.php?username=&password=&action=" + accion,
                ph.getSharedPreferenceUsername(), ph.getSharedPreferencePassword());
    }

    /** URL de un vídeo del acceso activo: tipo es movie, series o live. */
    public static String stream(Context ctx, String tipo, String id, String ext) {
        PreferenceHelper ph = new PreferenceHelper(ctx);
        return ph.getSharedPreferenceServerUrl() + "/" + tipo + "/" + Uri.encode(ph.getSharedPreferenceUsername())
                + "/" + Uri.encode(ph.getSharedPreferencePassword()) + "/" + id + "." + ext;
    }

    public static Object json(Context ctx, String accion) throws Exception {
        // Reads the response as UTF-8 and trims it. A leading [ selects JSONArray; anything else
        // is parsed as JSONObject, which throws on invalid text.
        String texto = new String(Remoto.leer(api(ctx, accion)), "UTF-8").trim();
        return texto.startsWith("[") ? new JSONArray(texto) : new JSONObject(texto);
    }

    /** Baja el catálogo del acceso activo (llamar fuera del hilo principal). */
    public void cargar(Context ctx) throws Exception {
        Map<String, String> catPelis = categorias(ctx, "get_vod_categories");
        Map<String, String> catSeries = categorias(ctx, "get_series_categories");
        List<MovieModel> p = new ArrayList<MovieModel>();
        // If the server sends an object instead of an array, the cast throws ClassCastException.
        // Unknown category ids leave category_name null.
        for (JSONObject o : recientes((JSONArray) json(ctx, "get_vod_streams"), "added"))
            p.add(new MovieModel(o.optString("name"), o.optString("stream_id"),
                    catPelis.get(o.optString("category_id"))));
        List<SeriesModel> s = new ArrayList<SeriesModel>();
        for (JSONObject o : recientes((JSONArray) json(ctx, "get_series"), "last_modified"))
            s.add(new SeriesModel(o.optString("name"), o.optString("series_id"),
                    o.optString("category_id"), catSeries.get(o.optString("category_id"))));
        List<String[]> c = new ArrayList<String[]>();
        JSONArray vivo = (JSONArray) json(ctx, "get_live_streams");
        for (int i = 0; i < vivo.length(); i++)
            c.add(new String[]{vivo.getJSONObject(i).optString("name"), vivo.getJSONObject(i).optString("stream_id")});
        // Publishing only after every request has succeeded keeps readers from seeing a
        // half-loaded catalog.
        peliculas = p;
        series = s;
        canales = c;
    }

    private static Map<String, String> categorias(Context ctx, String accion) throws Exception {
        Map<String, String> m = new HashMap<String, String>();
        JSONArray a = (JSONArray) json(ctx, accion);
        for (int i = 0; i < a.length(); i++)
            m.put(a.getJSONObject(i).optString("category_id"), a.getJSONObject(i).optString("category_name"));
        return m;
    }

    /** Los objetos de la lista, de la fecha (campo) más nueva a la más vieja. */
    private static List<JSONObject> recientes(JSONArray a, final String campo) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        Collections.sort(l, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject x, JSONObject y) {
                // Comparing y before x sorts descending, so added 1700 comes before 1600. Missing
                // or non-numeric values count as 0 and go last, and Collections.sort is stable, so
                // ties keep server order.
                return Long.compare(y.optLong(campo), x.optLong(campo));
            }
        });
        return l;
    }
}
