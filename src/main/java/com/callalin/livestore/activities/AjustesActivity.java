/*
 * Lists each access from Remoto.accesos() as its name plus the mark Remoto.marca gives its URL,
 * and a tap makes that access the active one. Storing writes the URL, the list position and the
 * current time in Unix seconds through PreferenceHelper, then confirms with a toast. The update
 * button passes straight to Remoto.buscarActualizacion.
 */
package com.callalin.livestore.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.callalin.livestore.helper.PreferenceHelper;
import com.telvatro.Remoto;
import com.telvatro.player.R;

/** Ajustes: la lista de accesos (con sus 🚀) para elegir el activo y "Buscar actualización". */
public class AjustesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes);
        final String[][] accesos = Remoto.accesos();
        String[] filas = new String[accesos.length];
        // Row i matches accesos[i], so the tapped position indexes the same array in the listener
        // below.
        for (int i = 0; i < accesos.length; i++) filas[i] = accesos[i][0] + Remoto.marca(accesos[i][1]);
        ListView lista = findViewById(R.id.list_accesos);
        lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, filas));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                PreferenceHelper ph = new PreferenceHelper(AjustesActivity.this);
                ph.setSharedPreferenceServerUrl(accesos[pos][1]);
                ph.setSharedPreferencePlaylistPosition(pos);
                // Seconds, not milliseconds, to match what getSharedPreferenceLastPlaylistDate
                // documents.
                ph.setSharedPreferenceLastPlaylistDate(System.currentTimeMillis() / 1000L);
                Toast.makeText(AjustesActivity.this, "Acceso activo: " + accesos[pos][0], Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.btn_actualizar).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { Remoto.buscarActualizacion(AjustesActivity.this); }
        });
    }
}
