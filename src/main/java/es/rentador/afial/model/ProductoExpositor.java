package es.rentador.afial.model;

/**
 * Extends Producto with the exhibitor's name.
 */
public class ProductoExpositor extends Producto {

    public String NombreExpositor;

}
