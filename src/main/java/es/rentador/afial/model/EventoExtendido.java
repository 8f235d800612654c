/*
 * Extends Evento with the user's own int rating.
 */
package es.rentador.afial.model;

public class EventoExtendido extends Evento {

    public int TuValoracion;

}
