package es.rentador.afial;

import android.content.Context;

/**
 * Acción que se ejecuta sobre un contexto
 */

public interface ContextAction {
    void execute(Context context);
}
