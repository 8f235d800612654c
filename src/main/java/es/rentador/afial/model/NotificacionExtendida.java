/*
 * Extends Notificacion with the exhibitor's name and logo flag.
 */
package es.rentador.afial.model;

public class NotificacionExtendida extends Notificacion {

    public String NombreExpositor;
    public boolean TieneLogo;

}
