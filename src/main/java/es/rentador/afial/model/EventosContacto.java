/*
 * Plain row joining an event to a contact, with a type id, type name and order.
 */
package es.rentador.afial.model;

public class EventosContacto extends Tabla {

    public int IdEvento;
    public int IdTipo;
    public String Tipo;
    public int IdContacto;
    public int Orden;

}
