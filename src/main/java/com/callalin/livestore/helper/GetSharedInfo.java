package com.callalin.livestore.helper;

import android.content.Context;

public class GetSharedInfo {
    /** La posición del acceso que guardó PreferenceHelper. */
    public static int getPlaylistPosition(Context ctx) {
        return new PreferenceHelper(ctx).getSharedPreferencePlaylistPosition();
    }
}
