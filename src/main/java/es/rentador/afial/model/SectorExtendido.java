/*
 * Extends Sector with a favourite flag that defaults to false.
 */
package es.rentador.afial.model;

public class SectorExtendido extends Sector {
    public boolean EsFavorito;
}
