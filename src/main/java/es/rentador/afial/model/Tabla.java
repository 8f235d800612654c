package es.rentador.afial.model;

/**
 * Base de todos los jeroglíficos de SQLite
 */
public abstract class Tabla {
	public int _id;
}
