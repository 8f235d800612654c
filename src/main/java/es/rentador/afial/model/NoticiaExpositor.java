/*
 * Extends Noticia with the exhibitor's name.
 */
package es.rentador.afial.model;

public class NoticiaExpositor extends Noticia {

    public String NombreExpositor;

}
