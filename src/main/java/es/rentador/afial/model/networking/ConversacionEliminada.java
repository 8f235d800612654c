/*
 * Tabla subclass that carries only a contact id and no other state.
 */
package es.rentador.afial.model.networking;

import es.rentador.afial.model.Tabla;

public class ConversacionEliminada  extends Tabla {
    public int IdContacto;
}
