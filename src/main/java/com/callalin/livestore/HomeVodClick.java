/*
 * Kotlin three-argument click callback that opens the movie info screen for a clicked movie,
 * passing its name, stream id and category name as intent extras.
 */
package com.callalin.livestore;

import android.content.Context;
import android.content.Intent;

import com.callalin.livestore.activities.MovieInfoActivity;
import com.callalin.livestore.models.MovieModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class HomeVodClick implements Function3 {
    private Context ctx;

    public HomeVodClick(Context ctx) {
        this.ctx = ctx;
    }

    public Object invoke(Object item, Object extra, Object clicked) {
        // Acts only when the third argument is Boolean true and the item is a movie; the second
        // argument is never read, and Unit is always returned.
        if (clicked instanceof Boolean) {
            if (((Boolean) clicked).booleanValue()) {
                if (item instanceof MovieModel) {
                    MovieModel m = (MovieModel) item;
                    Intent i = new Intent(this.ctx, MovieInfoActivity.class);
                    i.putExtra("name", m.getName());
                    i.putExtra("stream_id", m.getStream_id());
                    i.putExtra("category_name", m.getCategory_name());
                    this.ctx.startActivity(i);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
