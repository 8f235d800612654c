/*
 * Holds just a sector id beside the inherited _id.
 */
package es.rentador.afial.model;

public class SectorFavorito extends Tabla {

    public int IdSector;

}
