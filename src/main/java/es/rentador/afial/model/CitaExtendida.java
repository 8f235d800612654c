/*
 * Adds an Empresa field that hides Cita.Empresa: the two are separate fields, and code holding a
 * Cita reference reads the parent one.
 */
package es.rentador.afial.model;

public class CitaExtendida extends Cita {
    public String Empresa;
}
