/*
 * Plain notification row: exhibitor id, text, launch, creation and modification dates, and a sent
 * flag.
 */
package es.rentador.afial.model;

import java.util.Date;

public class Notificacion extends Tabla {

    public int IdNotificacion;
    public int IdExpositor;
    public String Texto;
    public Date FechaLanzamiento;
    public boolean Enviada;
    public Date FechaCreacion;
    public Date FechaModificacion;

}
