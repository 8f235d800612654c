/*
 * Appointment row. MyFirebaseMessagingService fills it from push payload keys of the same names
 * and saves it keyed on IdCita.
 */
package es.rentador.afial.model;

import java.util.Date;

public class Cita extends Tabla {

    /**
     * Looked up by name through reflection as the save key, so renaming it makes the push handler
     * skip the save.
     */
    public int IdCita;
    public int IdContactoOrigen;
    public int IdContactoDestino;
    public int IdCuentaDestino;
    public Date Inicio;
    public Date Fin;
    public String Asunto;
    public int Estado;
    public Date Creada;
    public String Notas;
    public String NotasComunicacion;
    /**
     * Not sent in push payloads, so these stay null or false on records created from them.
     */
    public String Guid;
    public String Lugar;
    public boolean Traduccion;
    public String Codigo;
    public boolean EspacioSolicitado;
    public String Empresa;

}
