package es.rentador.afial;

class AccreditationQuery {
    String rentadorCode;
    String email;
}
