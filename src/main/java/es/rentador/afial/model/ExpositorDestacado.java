/*
 * Plain row pairing a featured-exhibitor id with a sector id.
 */
package es.rentador.afial.model;

public class ExpositorDestacado extends Tabla {

    public int IdExpositorDestacado;
    public int IdSector;

}
