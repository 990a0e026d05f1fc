/*
 * Holds the list of accesses as name and URL pairs, built by
 * PreferenceHelper.getSharedPreferenceAppInfo from Remoto.accesos(). Both classes only carry
 * values set once in their constructors.
 */
package com.callalin.livestore.models;

import java.util.List;

/** La lista de accesos: nombre y URL de cada uno. */
public class AppInfoModel {
    private final List<UrlModel> result;

    public AppInfoModel(List<UrlModel> result) {
        // Keeps the given list itself, not a copy.
        this.result = result;
    }

    public List<UrlModel> getResult() {
        return result;
    }

    public static class UrlModel {
        private final String name;
        private final String url;

        public UrlModel(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
