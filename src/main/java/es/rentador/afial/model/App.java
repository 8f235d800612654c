/*
 * Plain row of app-wide settings: ids, a latitude and longitude with a message, many URL strings,
 * sponsor image, link and text, and a per-sector notification flag.
 */
package es.rentador.afial.model;

public class App extends Tabla {

    public int IdApp;
    public int IdAgendaOficial;
    /**
     * Stored as doubles.
     */
    public double Latitud;
    public double Longitud;
    public String MensajeGeo;
    public String URLExpositores;
    public String URLProductos;
    public String URLComite;
    public String URLActividades;
    public String URLPonentes;
    /**
     * Only some URLs have an En variant: ponentes, conferencias and ficha.
     */
    public String URLPonentesEn;
    public String URLAgenda;
    public String URLDocumentos;
    public String URLNoticias;
    public String URLConferencias;
    public String URLConferenciasEn;
    public String URLInicio;
    public String URLMenu1;
    public String URLMenu2;
    public String URLMenu3;
    public String URLMenu4;
    public String URLMenu5;
    public String URLRedesSociales;
    public String URLPatrocinadores;
    public String URLFicha;
    public String URLFichaEn;
    public String URLVotacion;
    public String URLNetworking;
    public String URLPlano;
    public String URLMensajes;
    public String ImagenPatrocinador;
    public String LinkPatrocinador;
    public String TextoPatrocinador;
    /**
     * Primitive boolean, so it reads false until set.
     */
    public boolean NotificacionPorSector;

}
