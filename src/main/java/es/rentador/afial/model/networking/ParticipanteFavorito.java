/*
 * Tabla subclass that holds only a participant id and no other state.
 */
package es.rentador.afial.model.networking;

import es.rentador.afial.model.Tabla;

public class ParticipanteFavorito  extends Tabla {
    public int IdParticipante;
}
