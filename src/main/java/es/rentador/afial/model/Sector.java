/*
 * Plain sector row with a code, a parent sector id and descriptions in six languages.
 */
package es.rentador.afial.model;

public class Sector extends Tabla {

    public int IdSector;
    public String Codigo;
    public int IdPadre;
    public String DescripcionEs;
    public String DescripcionCa;
    public String DescripcionEn;
    public String DescripcionFr;
    public String DescripcionPt;
    public String DescripcionGa;

}
