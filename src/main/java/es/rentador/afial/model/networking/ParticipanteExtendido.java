/*
 * Participante with one added favourite flag, EsFavorito.
 */
package es.rentador.afial.model.networking;

public class ParticipanteExtendido extends Participante {
    public boolean EsFavorito;

}
