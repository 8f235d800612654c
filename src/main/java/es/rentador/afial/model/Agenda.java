/*
 * Plain row of agenda settings: an id, an int interval, an exclusion string and four Date bounds.
 */
package es.rentador.afial.model;

import java.util.Date;

public class Agenda extends Tabla {

    public int IdAgenda;
    public int Intervalo;
    public String AgendaIntervaloExclusion;
    public Date AgendaDesde;
    public Date AgendaHasta;
    public Date AgendaActivacion;
    public Date AgendaDesactivacion;

}
