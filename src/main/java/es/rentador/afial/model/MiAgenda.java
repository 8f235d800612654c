/*
 * Plain row pairing an event id and an exhibitor id with a date and time.
 */
package es.rentador.afial.model;

import java.util.Date;

public class MiAgenda extends Tabla {

    public int IdMiAgenda;
    public int IdEvent;
    public int IdExpositor;
    public Date FechaHora;

}
