package com.callalin.livestore;

import com.telvatro.Remoto;

/** La home en un televisor: además, aviso de novedades y fondo en pase de imágenes. */
public class MainTVActivity extends MainActivity {
    @Override
    protected void catalogoCargado() {
        super.catalogoCargado();
        Remoto.mostrarMasVistas(this);
    }
}
