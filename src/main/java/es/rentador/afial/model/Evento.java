/*
 * Plain event row. Its key field is IdEvent, not IdEvento as used in AppImage and other classes.
 */
package es.rentador.afial.model;

import java.util.Date;

public class Evento extends Tabla {

    public int IdEvent;
    public String Nombre;
    public String NombreEn;
    public String Descripcion;
    public String DescripcionEn;
    public String Tipo;
    public Date FechaInicio;
    public Date FechaFin;
    public String Ubicacion;
    public double ValoracionMedia;
    public Date Modificado;
    public String UrlLogotipo;
    /**
     * Boolean wrappers, unlike the primitive booleans elsewhere, so these read null rather than
     * false until set.
     */
    public Boolean TieneComentarios;
    public Boolean TieneValoracion;
    /**
     * Rating, comment and questionnaire periods each have separate start and end dates.
     */
    public Date ValoracionInicio;
    public Date ValoracionFin;
    public Date ComentariosInicio;
    public Date ComentariosFin;
    public String TipoAcceso;
    public String PatrocinadoPor;
    public String Url1;
    public String Url2;
    public Boolean TieneCuestionario;
    public int Orden;
    public Date CuestionarioInicio;
    public Date CuestionarioFin;
    public String Clasificacion1;
    public String Clasificacion2;
    public Boolean Eliminado;
    /**
     * Primitive int, so an event with no parent set reads 0.
     */
    public int FKParent;

}
