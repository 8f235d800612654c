/*
 * Extends Contacto with a Tipo string alongside the inherited int IdTipo.
 */
package es.rentador.afial.model;

public class ContactoExtendido extends Contacto {

    public String Tipo;

}
