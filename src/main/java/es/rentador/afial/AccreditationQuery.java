package es.rentador.afial;

class AccreditationQuery {
    String label;
    String value;
}
