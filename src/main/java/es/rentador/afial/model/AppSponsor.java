/*
 * Plain row for a sponsor: event id, image, link and name.
 */
package es.rentador.afial.model;

public class AppSponsor extends Tabla {

    public int IdAppSponsor;
    public int IdEvento;
    public String Imagen;
    public String Link;
    public String Nombre;

}
