package es.rentador.afial.model;

/**
 * Base de todos los jeroglíficos de SQLite
 */
public abstract class Tabla implements java.io.Serializable {
	public int _id;
}
