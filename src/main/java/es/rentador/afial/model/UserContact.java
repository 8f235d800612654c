/*
 * Plain row for the user's contact record: id, name, company, code, type, a manager flag,
 * per-platform version strings and a QR string.
 */
package es.rentador.afial.model;

public class UserContact extends Tabla {

    public int ContactId;
    public String Nombre;
    public String Empresa;
    public String RentadorCode;
    public int IdTipo;
    public boolean EsAgendaManager;
    public String IOSVersion;
    public String AndroidVersion;
    public String QR;
	
}
