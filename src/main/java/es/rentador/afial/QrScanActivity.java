/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package es.rentador.afial;

public class QrScanActivity {
}
