package es.rentador.afial.model;

/**
* Aquí está el jeroglífico de Actividad de expositor
*/
public class ActividadExpositor extends Actividad {
    public String NombreExpositor;

}
