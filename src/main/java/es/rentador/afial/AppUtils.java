/*
 * Groups stateless static helpers used across the app: stream copying, local clock and screen
 * size, lists of event days, date and text formatting, network checks, search highlighting and
 * hiding the keyboard. None of them keeps shared state. The event-day helpers read their start and
 * end instants from Config. wrapOccurrences relies on removeAccents to normalise the text it
 * searches while inserting tags into the unnormalised text.
 */
package es.rentador.afial;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AppUtils {	
	/**
	 * Copiamos el origen al destino
	 * @param is
	 * @param os
	 */
	public static void copyStream(InputStream is, OutputStream os) {
		// Any exception stops the copy silently, and neither stream is closed here, so the caller
		// owns opening and closing both.
		try {
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				// read returns -1 at end of stream; otherwise only the first count bytes of the
				// buffer hold new data, which is why write is given count.
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Leemos un recurso raw como texto
	 */
	public static String readRawResource(Context context, int id) throws IOException {
		InputStream is = context.getResources().openRawResource(id);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		copyStream(is, os);
		is.close();
		return os.toString("UTF-8");
	}

	public static long getLocalTimeMillis() {
        // The zone offset at the current instant, daylight saving included, is added to the UTC
        // millis; for example, at an offset of one hour, 3,600,000 ms are added.
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        // Le sumo el offset del timezone actual
        return cal.getTimeInMillis() + tz.getOffset(cal.getTimeInMillis());
    }
	
	public static int getScreenHeight(Context context) 
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getHeight();
	}
	
	
	public static int getScreenWidth(Context context) 
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}
	
	/**
	 * Devolvemos la ruta donde almacena sus datos la app
	 * @param context
	 * @return
	 */
	public static String getDataDirectory(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return packageInfo.applicationInfo.dataDir;
	}
	
	/**
	 * Devolvemos las fechas del evento
	 */
	public static List<Date> getEventDates() {
		List<Date> fechas = new ArrayList<Date>();
		// La primera
		long fecha =  Config.FECHA_EVENTO.getTime();
		// La última
		long fechaFin =  Config.FECHA_EVENTO_FIN.getTime();
		// Steps one day (86,400,000 ms) at a time from the start instant up to, but excluding, the
		// end instant. A start on Monday 00:00 and an end on Wednesday 00:00 give Monday and
		// Tuesday. If the end is not after the start, the list is empty.
		for (long n = fecha; n<fechaFin;n+=86400000) {
			Date fechaDate = new Date(n);
			fechas.add(fechaDate);
		}
		return fechas;		
	}
	
	/**
	 * Devolvemos el formato del idioma primario
	 * @param context
	 * @return
	 */
	public static String getAppLanguage(Context context) {
		return context.getString( R.string.idioma_app);
	}
	/**
	 * De vemos el formato del idioma secundario
	 * @param context
	 * @return
	 */
	public static String getSecondaryAppLanguage(Context context) {
		return context.getString( R.string.idioma_app_secundario);
	}
	
	public static List<String> getEventDatesFormatted(String format) {
		List<String> fechasFormateadas = new ArrayList<String>();
		// La primera
		long fecha =  Config.FECHA_EVENTO.getTime();
		// La última
		long fechaFin =  Config.FECHA_EVENTO_FIN.getTime();
		for (long n = fecha; n<fechaFin;n+=86400000) {
			Date fechaDate = new Date(n);
			// Uses the same day stepping as getEventDates, rendering each day with the caller's
			// pattern in the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			fechasFormateadas.add(sdf.format(fechaDate));
		}
		return fechasFormateadas;		
	}
	
	
	public static int dpToPx(Context context, float dp) {
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    // applyDimension multiplies dp by the display density and the cast truncates; at density
	    // 1.5, 10 dp gives 15 px and 9.5 dp gives 14 px.
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}
	
	
	/**
	 * Convertimos las fechas al formato configurado para eventos
	 * @param datetime
	 * @return
	 */
	public static String formatEventDateTime(String datetime) {	
		// Devolvemos en blanco si no hay fecha
		if (datetime.trim().equals("")) {
			return "";
		}	
		// Sacamos la parte de fecha
		String datePart = datetime.split(" ")[0];
		// Sacamos la parte de hora
		String dateTimePart = "";
		// Without a space the time part stays empty, so a date-only input yields the formatted
		// date followed by a trailing space.
		if (datetime.contains(" ")) {
			dateTimePart =  datetime.split(" ")[1];		
		}
		// Formateamos la fecha
		SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat to = new SimpleDateFormat("EEE, dd MMM");
		String fechaFormateada;
		try {
			// The date part must match yyyy-MM-dd; if parsing fails, an empty string is returned
			// rather than the raw input.
			fechaFormateada = to.format(from.parse(datePart));
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	
		// Unimos la fecha formateada y la hora
		return fechaFormateada + " " + dateTimePart;
	}
	
	/**
	 * Determina si hay conexión a Internet
	 * @param context
	 * @return
	 */
    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Returns TRUE only when an active network exists and reports being both connected and
        // available.
        if (ni == null) {
            // There are no active networks.
            return Boolean.FALSE;
        } else
            if (!ni.isConnected())
                return Boolean.FALSE;
            else
                return (ni.isAvailable())?Boolean.TRUE:Boolean.FALSE;
        }
    
	/**
	 * Devolvemos el texto con las ocurrencias de la búsqueda rodeadas con el tag
	 * @param htmlText
	 * @param search
	 * @param openTag
	 * @param closeTag
	 * @return
	 */
	public static String wrapOccurrences(String htmlText, String search, String openTag, String closeTag) {
		// En vacío, devolvemos una cadena vacía
		if (htmlText.equals("") || search.equals(""))  {
			return "";
		}
		
		StringBuilder strbmodifiedText = new StringBuilder( htmlText );
		int offset = 0;
		
		int index = 0;
		while (index != -1) {
			// The text is accent-normalised and upper-cased, while search is only upper-cased.
			// Matching restarts from index, just past the previous match, so occurrences never
			// overlap.
			index = removeAccents(htmlText).toUpperCase().indexOf( search.toUpperCase(), index);
			if (index != -1) {
				// Insertamos la etiqueta de apertura
				strbmodifiedText.insert(index+offset, openTag);
				// offset counts the characters already inserted into the builder, shifting
				// positions taken from the unmodified text. With tags <b> and </b>, a second match
				// found at index 10 is inserted at 10+7.
				index+=search.length();
				offset+=openTag.length();
				// Insrtamos la etiqueta de cierre
				strbmodifiedText.insert(index+offset, closeTag);
				offset+=closeTag.length();				
			}			
		}			
		return strbmodifiedText.toString();
	}
	
	/**
	 * Convertimos la fecha JSON en un timestamp
	 * @return
	 */
	public static long parseJsonDate(String fecha) {
		// Empty input or the literal text null maps to 0, as does any remainder that Long.valueOf
		// cannot parse.
		if (fecha.trim().equals("") || fecha.trim().equals("null")) {
			return 0;
		}
		// Strips the /Date( prefix, every slash and parenthesis, and any +zone or -zone suffix;
		// /Date(1234+0100)/ becomes 1234+0100 and then 1234.
		fecha = fecha.replaceAll("^/Date\\(", "");
		fecha = fecha.replace("/", "");
		fecha = fecha.replace(")", "");
		if (fecha.indexOf('+')!=-1) {
			fecha = fecha.substring(0, fecha.indexOf('+'));
		}
		if (fecha.indexOf('-', 1)!=-1) {
			fecha = fecha.substring(0, fecha.indexOf('-', 1));
		}
		try {
			return  Long.valueOf(fecha);
		}
		catch (Exception ex) {
			return 0;
		}		
	}
	
	/**
	 * Ocultamos el teclado
	 */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// Without a focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Normalizamos el texto antes de hacer una búsqueda
	 * @param source
	 * @return
	 */
	public static String removeAccents(String source) {
		if (source==null){
			return null;
		}
		// Lower-cases first, then each replace swaps one character for one, so match indexes found
		// in the result line up with the input.
		source = source.toLowerCase();
		source = source.replace("\ufffd", "a");
		source = source.replace("\ufffd", "e");
		source = source.replace("\ufffd", "i");
		source = source.replace("\ufffd", "o");
		source = source.replace("\ufffd", "u");
		return source;
	}
}
