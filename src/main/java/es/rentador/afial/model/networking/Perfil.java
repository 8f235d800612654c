/*
 * Public-field profile holder; PanelLoginTask builds one from the login JSON, stores it keyed on
 * IdPerfil and copies Roles, IdPerfil and IdUsuario into Config.
 */
package es.rentador.afial.model.networking;

import es.rentador.afial.model.Tabla;

public class Perfil extends Tabla {
    public int IdPerfil;
    public int IdUsuario;
    public String QR;
    public String Nombre;
    public String Empresa;
    public String Roles;
    public boolean  TieneFoto;
    public boolean TieneLogo;
    public String DescripcionIntereses;
    public String Sector;
    public String SubSector;
    public String RentadorCode;
}
