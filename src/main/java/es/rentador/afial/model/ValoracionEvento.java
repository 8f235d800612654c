/*
 * Plain row pairing an event, by IdEvent, with an int rating value.
 */
package es.rentador.afial.model;

public class ValoracionEvento extends Tabla {

    public int IdEvent;
    public int Valor;

}
