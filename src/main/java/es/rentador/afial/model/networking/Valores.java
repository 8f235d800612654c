/*
 * Four static string lists shared process-wide and null until assigned: two for sectors, two for
 * interest areas.
 */
package es.rentador.afial.model.networking;

import java.util.List;

public class Valores {
    public static List<String> LISTA_VALORES_SECTOR_IDIOMA;
    public static List<String> LISTA_VALORES_SECTOR_ESP;
    public static List<String> LISTA_VALORES_AREAS_INTERES_IDIOMA;
    public static List<String> LISTA_VALORES_AREAS_INTERES_ESP;

}
