/*
 * Participante plus a message count and the date, direction and status of the latest message.
 */
package es.rentador.afial.model.networking;

import java.util.Date;

public class ParticipanteConversacion extends Participante {
    public int NumeroMensajes;
    public Date UltimaFecha;
    public boolean UltimoEnviasTu;
    public int UltimoEstado;
}
