/*
 * Extends MiAgenda with display names and locations for the referenced event and exhibitor.
 */
package es.rentador.afial.model;

public class MiAgendaExtendida extends MiAgenda {

    public String NombreEvento;
    public String TipoEvento;
    public String UbicacionEvento;
    public String NombreExpositor;
    public String UbicacionExpositor;

}
