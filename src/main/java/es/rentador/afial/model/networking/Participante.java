/*
 * Public-field holder extending Tabla for a networking participant; ParticipanteConversacion and
 * ParticipanteExtendido extend it with conversation-summary and favourite fields.
 */
package es.rentador.afial.model.networking;

import es.rentador.afial.model.Tabla;

public class Participante extends Tabla {
    public int IdParticipante;
    public String Cargo;
    public String Empresa;
    public String Nombre;
    public int IdTipo;
    public int IdPerfil;
    public boolean  TieneFoto;
    public boolean TieneLogo;
    public String Intereses;
    public String Grupos;
    public String AreasInteres;
    public int IdCuenta;
}
