package es.rentador.afial;

import android.os.Bundle;

/**
 * Opción del menú lateral: fragmento, actividad, acción o página web que abre
 */
public class MenuItem2 {
    public String name;
    public String title;
    public Class<?> targetClass;
    public String url;
    public Bundle args;
    public String filter;

    public MenuItem2(String name, String title, Class<?> targetClass, String url, Bundle args, String filter) {
        this.name = name;
        this.title = title;
        this.targetClass = targetClass;
        this.url = url;
        this.args = args;
        this.filter = filter == null ? "" : filter;
    }
}
