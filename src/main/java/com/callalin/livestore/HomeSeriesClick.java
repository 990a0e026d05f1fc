/*
 * Click handler, passed as a three-argument Kotlin function, that opens the series info screen for
 * a clicked series, copying its name, series id, category id and category name into the launch
 * intent.
 */
package com.callalin.livestore;

import android.content.Context;
import android.content.Intent;

import com.callalin.livestore.activities.SeriesInfoActivity;
import com.callalin.livestore.models.SeriesModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class HomeSeriesClick implements Function3 {
    private Context ctx;

    public HomeSeriesClick(Context ctx) {
        this.ctx = ctx;
    }

    public Object invoke(Object item, Object extra, Object clicked) {
        // Only a Boolean true third argument counts as a click; anything else, or an item that is
        // not a series, does nothing but still returns Unit.
        if (clicked instanceof Boolean) {
            if (((Boolean) clicked).booleanValue()) {
                if (item instanceof SeriesModel) {
                    SeriesModel s = (SeriesModel) item;
                    Intent i = new Intent(this.ctx, SeriesInfoActivity.class);
                    i.putExtra("name", s.getName());
                    i.putExtra("series_id", s.getSeries_id());
                    i.putExtra("category_id", s.getCategory_id());
                    i.putExtra("category_name", s.getCategory_name());
                    this.ctx.startActivity(i);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
