/*
 * Product row linked to an exhibitor and a sector, with brand, maker, web texts in base and En,
 * tags and several boolean flags.
 */
package es.rentador.afial.model;

import java.util.Date;

public class Producto extends Tabla {

    public int IdProducto;
    public int IdExpositor;
    public int IdSector;
    /**
     * Holds the sector code as text alongside the numeric IdSector.
     */
    public String CodigoSector;
    public String Marca;
    /**
     * Kept as a String, unlike the Date in Modificado.
     */
    public String FechaPresentacion;
    /**
     * A String field, not a boolean.
     */
    public String PublicarWeb;
    public String Etiquetas;
    public String TextoWeb;
    public String TextoWebEn;
    public Date Modificado;
    public boolean Eliminada;
    public boolean EsEcologico;
    public boolean EsNuevo;
    public boolean ZonaExpositiva;
    public String Descripcion;
    public String DescripcionEn;
    public String Fabricante;
    public boolean TieneLogo;

}
