/*
 * Public-field holder extending Tabla; LoginActivity passes an instance to AppDatabase.syncOne
 * with the matchmaking-check URL when the login reports appointments.
 */
package es.rentador.afial.model.networking;

import es.rentador.afial.model.Tabla;

import java.util.Date;

public class MatchMakingCheck extends Tabla  {

    public Date Fecha;
    public int IdCita;
    public int IdContacto;
    public int IdContactoCita;
    public String Codigo;
    public String Notas;
    public int IdMatchmakingCheck;
    public String CodigoManual;
}
