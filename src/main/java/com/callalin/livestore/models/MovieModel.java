/*
 * One movie of the catalog as RealmController.cargar builds it from get_vod_streams: name, stream
 * id and category name, all fixed at construction.
 */
package com.callalin.livestore.models;

public class MovieModel {
    private final String name, stream_id, category_name;

    public MovieModel(String name, String stream_id, String category_name) {
        this.name = name;
        this.stream_id = stream_id;
        this.category_name = category_name;
    }

    public String getName() {
        return name;
    }

    public String getStream_id() {
        return stream_id;
    }

    public String getCategory_name() {
        return category_name;
    }
}
