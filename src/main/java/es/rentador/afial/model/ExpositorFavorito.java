/*
 * Holds just an exhibitor id beside the inherited _id.
 */
package es.rentador.afial.model;

public class ExpositorFavorito extends Tabla {

    public int IdExpositor;

}
