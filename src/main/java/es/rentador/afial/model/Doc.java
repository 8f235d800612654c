/*
 * Plain document row: date, title, pretitle, description, MIME type, URL, logo URL and language.
 */
package es.rentador.afial.model;

import java.util.Date;

public class Doc extends Tabla {

    public int IdDoc;
    public Date FechaDoc;
    public String Titulo;
    public String Descripcion;
    public String MIMEType;
    public String Url;
    public String Pretitulo;
    public String UrlLogo;
    public String Idioma;

}
