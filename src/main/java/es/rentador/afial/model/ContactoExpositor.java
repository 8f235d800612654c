/*
 * Plain row for one contact person of an Expositor, linked by IdExpositor, with social links, a
 * soft-delete flag and a display order.
 */
package es.rentador.afial.model;

import java.util.Date;

public class ContactoExpositor extends Tabla {

    public int IdContactoExpositor;
    public int IdExpositor;
    public String Nombre;
    public String Cargo;
    public String Email;
    public String Web;
    public String Twitter;
    public String Instagram;
    public String LinkedIn;
    public String Descripcion;
    public Date FechaModificacion;
    /**
     * Primitive boolean, so a new row reads as not deleted until set.
     */
    public boolean Eliminado;
    public String Facebook;
    /**
     * Primitive int, so an unset order reads as 0.
     */
    public int OrdenPresentacion;

}
