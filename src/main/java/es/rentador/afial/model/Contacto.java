/*
 * Plain contact row with name parts, company, web and social fields, notes in base and En, a photo
 * flag and a modification date.
 */
package es.rentador.afial.model;

import java.util.Date;

public class Contacto extends Tabla {

    public int IdContacto;
    public int IdTipo;
    public String Nombre;
    public String Apellidos;
    /**
     * Stored separately from Nombre and Apellidos; nothing in this class derives it from them.
     */
    public String NombreCompleto;
    public String Cargo;
    public String Email;
    public String Empresa;
    public String Empresa2;
    public String Departamento;
    public String Direccion;
    public String Web;
    public String Twitter;
    public String Notas;
    public String NotasEn;
    /**
     * Primitive boolean, so it defaults to false.
     */
    public boolean TieneFoto;
    public String Bibliografia;
    public Date FechaModificacion;
    public String UrlDoc;
    public String UrlTitulo;
    public String Video;
    public String LinkedIn;

}
