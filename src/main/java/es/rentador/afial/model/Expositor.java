/*
 * Exhibitor row with address, contact, social, stand and description fields, plus four lists of
 * related rows.
 */
package es.rentador.afial.model;

import java.util.Date;
import java.util.List;

public class Expositor extends Tabla {

    public int IdExpositor;
    /**
     * An int here, while Producto and Sector link to sectors by IdSector.
     */
    public int Tipo;
    public String NombreComercial;
    public int Orden;
    public String Direccion;
    public String CodigoPostal;
    public String Poblacion;
    public String Provincia;
    public String Pais;
    public String Sector;
    public String Web;
    public String Twitter;
    public String Facebook;
    public String Linkedin;
    public boolean TieneLogo;
    public String Pabellon;
    public String Stand;
    public String Telefono;
    public String Email;
    public String Descripcion;
    public String DescripcionEn;
    public boolean Test;
    public boolean TieneAgenda;
    public String AmbitoActividad;
    public Date FechaModificacion;
    
    /**
     * Each list starts null and stays null until assigned; a new Expositor does not create empty
     * lists.
     */
    public List<ContactoExpositor> Contactos;

    public List<Noticia> Noticias;

    public List<Producto> Productos;

    /**
     * Typed as Actividad, so ActividadExpositor instances also fit.
     */
    public List<Actividad> Actividades;

}
