/*
 * Plain drawing element row: an int type, two coordinate pairs, text, font name and a double font
 * size.
 */
package es.rentador.afial.model;

public class ElementoDibujo extends Tabla {

    public int IdElementoDibujo;
    public int Tipo;
    public double x1, y1, x2, y2;
    public String Texto;
    public String Fuente;
    public double TamanyoFuente;

}
