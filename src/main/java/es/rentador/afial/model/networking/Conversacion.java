/*
 * Public-field holder extending Tabla for one message with a contact: text, dates, sender flag and
 * status.
 */
package es.rentador.afial.model.networking;

import es.rentador.afial.model.Tabla;

import java.util.Date;

public class Conversacion extends Tabla  {
    public int IdConversacion;
    public int IdContacto;
    public String Mensaje;
    public Date FechaLeida;
    public Date Creada;
    public boolean EnviasTu;
    public int Estado;

}
