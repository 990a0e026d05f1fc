/*
 * Stores the login and the chosen access in the private SharedPreferences file iatv_usuario, with
 * one getter and setter per key. Setters use apply, so the file is written asynchronously while
 * later reads in the process already see the new value. The server URL and the access list fall
 * back to Remoto.accesos() when nothing has been chosen.
 */
package com.callalin.livestore.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.callalin.livestore.models.AppInfoModel;
import com.telvatro.Remoto;

import java.util.ArrayList;
import java.util.List;

/**
 * Credenciales y acceso activo, guardados en SharedPreferences.
 */
public class PreferenceHelper {
    private final SharedPreferences prefs;

    public PreferenceHelper(Context ctx) {
        prefs = ctx.getSharedPreferences("iatv_usuario", Context.MODE_PRIVATE);
    }

    public String getSharedPreferenceUsername() {
        // Null until a username has been saved; the password getter below behaves the same way.
        return prefs.getString("username", null);
    }

    public void setSharedPreferenceUsername(String s) {
        prefs.edit().putString("username", s).apply();
    }

    public String getSharedPreferencePassword() {
        return prefs.getString("password", null);
    }

    public void setSharedPreferencePassword(String s) {
        prefs.edit().putString("password", s).apply();
    }

    /** El acceso activo; mientras no se elige ninguno, el primero de Remoto.accesos(). */
    public String getSharedPreferenceServerUrl() {
        String url = prefs.getString("server_url", null);
        // An empty stored URL counts as unset.
        if (url != null && url.length() > 0) return url;
        String[][] accesos = Remoto.accesos();
        // Column 1 of an access row is its URL; with no accesses at all the result is an empty
        // string.
        return (accesos.length > 0) ? accesos[0][1] : "";
    }

    public void setSharedPreferenceServerUrl(String s) {
        prefs.edit().putString("server_url", s).apply();
    }

    /** Unix en segundos; 0 si nunca. */
    public long getSharedPreferenceLastPlaylistDate() {
        return prefs.getLong("last_playlist_date", 0);
    }

    public void setSharedPreferenceLastPlaylistDate(long s) {
        prefs.edit().putLong("last_playlist_date", s).apply();
    }

    /** Posición del acceso elegido en la lista; -1 si no se eligió ninguno. */
    int getSharedPreferencePlaylistPosition() {
        return prefs.getInt("playlist_position", -1);
    }

    public void setSharedPreferencePlaylistPosition(int i) {
        prefs.edit().putInt("playlist_position", i).apply();
    }

    /** Los accesos de Remoto.accesos(), en su orden. */
    public AppInfoModel getSharedPreferenceAppInfo() {
        List<AppInfoModel.UrlModel> urls = new ArrayList<AppInfoModel.UrlModel>();
        // Built anew on each call from Remoto.accesos(), not from stored keys: column 0 is the
        // name and column 1 the URL.
        for (String[] a : Remoto.accesos()) urls.add(new AppInfoModel.UrlModel(a[0], a[1]));
        return new AppInfoModel(urls);
    }
}
