/*
 * Extends Expositor with four boolean flags that default to false.
 */
package es.rentador.afial.model;

public class ExpositorExtendido extends Expositor {
    public boolean TieneDestacados;
    public boolean EsFavorito;
    public boolean EsVisitado;
    public boolean EsDestacado;
}
