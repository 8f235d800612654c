/*
 * Plain weather row for one city: temperature, its minimum and maximum, pressure, humidity,
 * description, icon, wind speed and angle, and the update time.
 */
package es.rentador.afial.model;

import java.util.Date;

public class Meteo extends Tabla {

    public int IdMeteo;
    public String Ciudad;
    public double Temp;
    public double MinTemp;
    public double MaxTemp;
    public double Presion;
    public double Humedad;
    public String Descripcion;
    public String Icono;
    public double VientoVelocidad;
    public double VientoAngulo;
    /**
     * Date of the last update; a null value means it has never been set.
     */
    public Date Actualizado;

}
