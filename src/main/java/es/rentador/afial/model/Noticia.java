/*
 * News item row linked to an exhibitor, with title, description and expanded text in base and En,
 * a date, modification time and validation flag.
 */
package es.rentador.afial.model;

import java.util.Date;

public class Noticia extends Tabla {

    public int IdNoticia;
    public int IdExpositor;
    public String Titulo;
    public String TituloEn;
    public String Descripcion;
    public String DescripcionEn;
    public Date FechaNoticia;
    public Date Modificada;
    public boolean Validada;
    public String AmpliarNoticia;
    public String AmpliarNoticiaEn;
    /**
     * One flag per numbered image slot, all false until set.
     */
    public boolean TieneImagen1;
    public boolean TieneImagen2;
    public boolean TieneImagen3;
    public boolean TieneImagen4;
    

}
