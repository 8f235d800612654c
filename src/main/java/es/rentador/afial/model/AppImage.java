/*
 * Plain row for an app image entry with language, group, title, URL, links and an int sort order.
 */
package es.rentador.afial.model;

public class AppImage extends Tabla {

    public int IdAppImage;
    public int IdEvento;
    public String Idioma;
    public String Grupo;
    public String Titulo;
    public String URL;
    public String Link;
    public String LinkEN;
    public int Orden;

}
