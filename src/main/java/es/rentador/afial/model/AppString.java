/*
 * Plain row for a text string identified by event, language and code, with group, description and
 * an int order.
 */
package es.rentador.afial.model;

public class AppString extends Tabla {

    public int IdAppString;
    public int IdEvento;
    public String Idioma;
    public String Codigo;
    public String Texto;
    public int Orden;
    public String Grupo;
    public String Descripcion;

}
