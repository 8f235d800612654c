/*
 * Holds one activity row as public fields, with Tabla supplying the _id column; titles,
 * descriptions and links come in base, En and Ca variants.
 */
package es.rentador.afial.model;

import java.util.Date;

public class Actividad extends Tabla {

    public int IdActividad;
    /**
     * Links the activity to an Expositor by that class's IdExpositor.
     */
    public int IdExpositor;
    public String Horario;
    public String Ubicacion;
    public String Descripcion;
    public String DescripcionEn;
    public String DescripcionCa;
    public String Link;
    public String LinkEn;
    public String LinkCa;
    public String Moderador;
    public String Titulo;
    public String TituloEn;
    public String TituloCa;
    public String NombreSala;
    public boolean Validada;
    public Date Modificada;
    /**
     * Four flags, one per numbered image slot.
     */
    public boolean TieneImagen1;
    public boolean TieneImagen2;
    public boolean TieneImagen3;
    public boolean TieneImagen4;

}
