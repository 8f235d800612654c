/*
 * Plain row with an id, a name and several double coordinates plus one int; three of these fields
 * are named posx, posy and angulo.
 */
package es.rentador.afial.model;

public class Modulo extends Tabla {

    public int IdModulo;
    public double x;
    public double y;
    public double lx;
    public double ly;
    public int lp;
    public String Nombre;
    public double posx;
    public double posy;
    public double angulo;

}
