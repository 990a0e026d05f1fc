/*
 * One series of the catalog as built from get_series: name, series id, category id and category
 * name, all set once at construction. category_name is null when the id is missing from
 * get_series_categories.
 */
package com.callalin.livestore.models;

public class SeriesModel {
    private final String name, series_id, category_id, category_name;

    public SeriesModel(String name, String series_id, String category_id, String category_name) {
        this.name = name;
        this.series_id = series_id;
        this.category_id = category_id;
        this.category_name = category_name;
    }

    public String getName() {
        return name;
    }

    public String getSeries_id() {
        return series_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getCategory_name() {
        return category_name;
    }
}
