/*
 * Shows the detail sheet of one exhibitor and lets the user mark it as favourite or visited, and
 * book or request an appointment with it, keeping those marks in the local SQLite database.
 * newInstance takes the exhibitor and, optionally, the checkboxes of the list row that opened the
 * sheet, so that changes made here also show in that row. onCreateView binds the views.
 * onActivityCreated restores the exhibitor, wires the handlers, sets the first state of the
 * appointment checkbox and only then calls showExpositor to fill labels, links and logo.
 * onSaveInstanceState keeps the exhibitor so the sheet can be rebuilt after recreation.
 */
package es.rentador.afial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.rentador.afial.util.ImageLoader;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Expositor;
import es.rentador.afial.model.ExpositorExtendido;
import es.rentador.afial.networking.LoginActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExpositorFichaFragment extends Fragment
{
	/**
	 * Checkboxes of the list row that opened this sheet, or null when none were passed. Only
	 * newInstance sets them, so a fragment that the framework recreates with the empty constructor
	 * has them null and updates only its own checkboxes.
	 */
	private CheckBox listFavoriteCheckbox=null;
	private CheckBox listVisitedCheckbox=null;
	/**
	 * The exhibitor on screen. It comes from newInstance or, after recreation, from the saved
	 * state. The favourite and visited handlers change its EsFavorito and EsVisitado flags in
	 * place.
	 */
	private ExpositorExtendido expositor;
	/**
	 * Its meaning depends on configuration: requesting an appointment when
	 * Config.AGENDA_EXPOSITORES is set, otherwise adding the exhibitor to the personal agenda.
	 */
	private CheckBox appointmentCheckbox;


	/**
	 * The cast needs the passed Expositor to really be an ExpositorExtendido, or it throws
	 * ClassCastException. Values go into fields and not into fragment arguments, so only the
	 * exhibitor survives recreation, through onSaveInstanceState.
	 */
	public static ExpositorFichaFragment newInstance(Expositor expositor, CheckBox favorito, CheckBox visitado)
	{
		ExpositorFichaFragment fr = new ExpositorFichaFragment();

		fr.expositor=(ExpositorExtendido) expositor;
		fr.listFavoriteCheckbox=favorito;
		fr.listVisitedCheckbox=visitado;

		return fr;
	}

	private CheckBox favoriteCheckbox;
	private CheckBox visitedCheckbox;
	private TextView name;
	private TextView description;
	private TextView address;
	private TextView postalCode;
    private TextView province;
    private TextView country;
    private TextView web;
	private TextView email;
	private TextView phone;
	private TextView pavilion;
	private TextView stand;
	private ImageView logoImage;

	private LinearLayout socialLayout;
	private LinearLayout addressLayout;
	private ImageView facebookIcon;
	private ImageView linkedinIcon;
	private ImageView twitterIcon;

	private View root;
	private AppDatabase database;

	/**
	 * Needs onCreateView to have bound every view, and needs imageLoader to exist (it is created
	 * in onActivityCreated) when the exhibitor has a logo. Stand, Web, Linkedin, Twitter and
	 * Facebook must be non-null because they are trimmed or lower-cased. Calling setChecked here
	 * does not fire the click listeners, so showing an exhibitor writes nothing to the database.
	 */
	public void showExpositor(ExpositorExtendido expositor)
    {
		
		favoriteCheckbox.setChecked(expositor.EsFavorito);
		visitedCheckbox.setChecked(expositor.EsVisitado);
        // Removing the favourite checkbox and adding it back moves it to the last position in its
        // parent. The parent must be a LinearLayout or the cast fails.
        LinearLayout favoriteParent = (LinearLayout)favoriteCheckbox.getParent();
        favoriteParent.removeView(favoriteCheckbox);
        favoriteParent.addView(favoriteCheckbox);
        // The English description is used only when Config.idioma is exactly "en". Any other
        // language shows Descripcion.
        String descripcion=expositor.Descripcion;
        if (Config.idioma.equals("en"))
            descripcion=expositor.DescripcionEn;

		this.name.setText(expositor.NombreComercial);

		// The description is parsed as HTML, so tags in it become styled text rather than showing
		// literally.
		this.description.setText(Html.fromHtml(descripcion));
		this.address.setText(expositor.Direccion);
		// Joins postal code and town with a space, for example "28001" and "Madrid" give "28001
		// Madrid".
		this.postalCode.setText(expositor.CodigoPostal+" "+expositor.Poblacion);
		this.province.setText(expositor.Provincia);
		this.country.setText(expositor.Pais);
		this.pavilion.setText(getString(R.string.textoPabellon)+" "+expositor.Pabellon);
		this.stand.setText(getString(R.string.textoStand)+" "+expositor.Stand);
        // A blank stand hides the label. This only hides it and never makes it visible, so hiding
        // it in onCreateView through Config.MOSTRAR_STAND still holds.
        if (expositor.Stand.trim().equals(""))
            this.stand.setVisibility(View.GONE);

        String web = expositor.Web;
        if (!web.toLowerCase().startsWith("http"))
        {
            web = "http://" + web;
        }
        final String enlaceWeb = web;
        this.web.setText(expositor.Web);
        this.web.setPaintFlags(this.web.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // If no activity can open the link, startActivity throws and the exception is caught, so
        // the tap does nothing.
        this.web.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(enlaceWeb));
                    startActivity(i);
                }
                catch (Exception ex) {}
            }
        });
        // The mailto URI is built once per showExpositor call. The click is ignored when it trims
        // down to "mailto:", which covers an empty address and one made only of spaces.
        final String email="mailto:"+expositor.Email;
		this.email.setText(expositor.Email);
        this.email.setPaintFlags(this.email.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.email.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!email.trim().equals("mailto:"))
                {
                    try
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(email));
                        startActivity(i);
                    }
                    catch (Exception ex) {}
                }
            }
        });

        // Works like the email link: "tel:" plus an empty or all-space number trims down to "tel:"
        // and the tap is ignored. Otherwise the URI goes to whichever app handles viewing it.
        final String telefono="tel:"+expositor.Telefono;
		this.phone.setText(expositor.Telefono);
        this.phone.setPaintFlags(this.phone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.phone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!telefono.trim().equals("tel:"))
                {
                    try
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(telefono));
                        startActivity(i);
                    }
                    catch (Exception ex) {}
                }
            }
        });

		// The social icons are set up only when this flag is on. When it is off, onCreateView has
		// already hidden the whole social layout.
		if (Config.MOSTRAS_DATOS_REDES_EXPOSITOR) {
            if (!expositor.Linkedin.trim().equals("")) {
				this.linkedinIcon.setVisibility(View.VISIBLE);
                String enlaceLinkedin=expositor.Linkedin;
                if (!enlaceLinkedin.toLowerCase().startsWith("http"))
                    enlaceLinkedin = "https://www.linkedin.com/in/" + enlaceLinkedin;
                final String enlaceLinkedin2 = enlaceLinkedin;
                this.linkedinIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(enlaceLinkedin2));
                            startActivity(i);
                        } catch (Exception ex) {
                        }
                    }
                });
            }
			else
				this.linkedinIcon.setVisibility(View.GONE);

			if (!expositor.Twitter.trim().equals("")) {
				this.twitterIcon.setVisibility(View.VISIBLE);
                String enlaceTwitter=expositor.Twitter;
                if (!enlaceTwitter.toLowerCase().startsWith("http"))
                    enlaceTwitter = "https://twitter.com/" + enlaceTwitter;
                final String enlaceTwitter2 = enlaceTwitter;
                this.twitterIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(enlaceTwitter2));
                            startActivity(i);
                        } catch (Exception ex) {
                        }
                    }
                });
            } else
				this.twitterIcon.setVisibility(View.GONE);

			if (!expositor.Facebook.trim().equals("")) {
				this.facebookIcon.setVisibility(View.VISIBLE);
                String enlaceFacebook=expositor.Facebook;
                if (!enlaceFacebook.toLowerCase().startsWith("http"))
                    enlaceFacebook = "https://facebook.com/" + enlaceFacebook;
                final String enlaceFacebook2 = enlaceFacebook;
                this.facebookIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(enlaceFacebook2));
                            startActivity(i);
                        } catch (Exception ex) {
                        }
                    }
                });
            } else
				this.facebookIcon.setVisibility(View.GONE);
		}

		// The logo is requested only when TieneLogo is set. The URL ends with the exhibitor id,
		// for example id 42 ends in "/42". Without a logo the image view keeps whatever the layout
		// gives it.
		if (expositor.TieneLogo)
        {
            String enlace ="http://services.eventos.example/ivent/DameLogoExpositor/YOUR_APP_KEY/"+Integer.toString(expositor.IdExpositor);
            imageLoader.displayImage(enlace ,logoImage);
        }

		// The checkbox keeps its current visibility only when all of these hold: the exhibitor has
		// an agenda, the agenda is not hidden globally, and exhibitor appointments are either
		// switched off or allowed for this exhibitor's Tipo. Otherwise it is hidden. The true
		// branch therefore changes nothing.
		if ((!Config.AGENDA_EXPOSITORES || Config.TIPOS_AGENDA.contains(expositor.Tipo)) && expositor.TieneAgenda && !Config.OCULTA_AGENDA)
        {
        }
		else
			appointmentCheckbox.setVisibility(View.GONE);
    }
	/**
	 * Created in onActivityCreated and used by showExpositor to load the logo.
	 */
	ImageLoader imageLoader;
    
    /**
     * The order matters: restore the exhibitor, create the loader and database, attach the
     * listeners, set the appointment checkbox, then call showExpositor, which needs all of these,
     * and finally log the analytics event.
     */
    @Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);
		// After recreation the fields set by newInstance are gone, so the exhibitor has to come
		// back from the bundle that onSaveInstanceState filled.
		if (savedState != null)
			expositor = (ExpositorExtendido) savedState.getSerializable("expositor");
		imageLoader = new ImageLoader(getActivity());        

		this.database = new AppDatabase(getActivity());
        
        
        // The host must be a BaseActivity. On tablets the favourite and visited checkboxes are
        // hidden.
        if (((BaseActivity)getActivity()).esTablet)
            favoriteCheckbox.setVisibility(View.GONE);
        
        
        // When onClick runs, the checkbox has already toggled, so isChecked is the new state. The
        // handler updates the model, updates the list row if there is one, and then deletes and
        // optionally re-inserts. After that, expositorfavorito holds at most one row for this
        // exhibitor from this code, and none when unchecked.
        favoriteCheckbox.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				CheckBox check= (CheckBox)v;
				expositor.EsFavorito=check.isChecked();
	            if (listFavoriteCheckbox!=null)
    	            listFavoriteCheckbox.setChecked(check.isChecked());

                SQLiteDatabase db = database.getDb();
                db.execSQL("delete from expositorfavorito where idexpositor="+Integer.toString(expositor.IdExpositor));
                if (check.isChecked())
                	db.execSQL("insert into expositorfavorito (idexpositor) values ("+Integer.toString(expositor.IdExpositor)+")");
            }
            
        });

        if (((BaseActivity)getActivity()).esTablet)
        	visitedCheckbox.setVisibility(View.GONE);
                
        // Same pattern as the favourite handler, using expositorvisitado and EsVisitado.
        visitedCheckbox.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				CheckBox check= (CheckBox)v;
				expositor.EsVisitado=check.isChecked();
	            if (listVisitedCheckbox!=null)
    	            listVisitedCheckbox.setChecked(check.isChecked());

                SQLiteDatabase db = database.getDb();
                db.execSQL("delete from expositorvisitado where idexpositor="+Integer.toString(expositor.IdExpositor));
                if (check.isChecked())
                	db.execSQL("insert into expositorvisitado (idexpositor) values ("+Integer.toString(expositor.IdExpositor)+")");                
			}
		});
        
		// Sets the first state in one of three modes. With exhibitor appointments, it is checked
		// if any cita row targets this exhibitor's id. Without an agenda, it is hidden. With the
		// personal agenda, it is checked if a Miagenda row exists. It is never unchecked here, so
		// it otherwise keeps its layout default.
		if (Config.AGENDA_EXPOSITORES)
		{
            appointmentCheckbox.setText(getString(R.string.solicitar_cita));
            List<Long> citas=database.queryColumn(Long.class, "select 0 from cita where idcuentadestino="+expositor.IdExpositor);
            if (citas.size()>0)
            {
                appointmentCheckbox.setChecked(true);
            }
		}
        else if (!Config.TIENE_AGENDA)
        {
        	appointmentCheckbox.setVisibility(View.GONE);
        }
		else
		{
            appointmentCheckbox.setText(getString(R.string.añadir_a_mi_agenda));
            List<Long> fechahoras=database.queryColumn(Long.class, "select fechahora from Miagenda where idexpositor="+expositor.IdExpositor);
            if (fechahoras.size()>0)
            {
                appointmentCheckbox.setChecked(true);
            }
		}

        // The tap has already toggled the checkbox before this runs. Every path that does not save
        // flips it back, and a save forces it to checked, so the checkbox follows what is stored
        // rather than the tap.
        appointmentCheckbox.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				final CheckBox check= (CheckBox)v;

                final Dialog dialogo;
                if (Config.AGENDA_EXPOSITORES)
                {
                    if (Config.TIENE_NETWORKING)
                    {
                        // A profile id of 0 is treated as not logged in. The toggle is undone, a
                        // message is shown, the login screen opens and no dialog appears.
                        if (Config.ID_PERFIL_NETWORKING == 0)
                        {
                            appointmentCheckbox.setChecked(!appointmentCheckbox.isChecked());
                            Toast.makeText(getActivity(), getString(R.string.need_login), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(intent);

                            return;
                        }

                        // The appointment dialog is tied to this exhibitor's id. Cancelling it
                        // undoes the toggle and a successful save sets the checkbox to checked.
                        dialogo = new CitaAgendaDialog(getActivity(), expositor.IdExpositor);
                        dialogo.setTitle(R.string.cita_con_expositor);
                        dialogo.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                appointmentCheckbox.setChecked(!appointmentCheckbox.isChecked());
                            }
                        });
                        ((CitaAgendaDialog) dialogo).setGuardadoListener(new CitaAgendaDialog.CitaGuardadaListener()
                        {
                            @Override
                            public void onGuardado()
                            {
                                appointmentCheckbox.setChecked(true);
                            }
                        });
                    }
                    else if (Config.rentadorCode.trim().equals("") || Config.email.trim().equals(""))
                    {
                        appointmentCheckbox.setChecked(!appointmentCheckbox.isChecked());

                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setTitle(getString(R.string.cita_con_expositor));
                        adb.setMessage(R.string.necesita_asociar_Acreditacion);
                        adb.setPositiveButton(getString(R.string.aceptar), new AlertDialog.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The accreditation dialog opens only when the network is
                                // available. It is pre-filled with the stored RentadorCode, or ""
                                // when none is stored.
                                if (AppUtils.isNetworkAvailable(getActivity()))
                                {
                                    /* Lanza el dialogo */
                                    SharedPreferences prefs = getActivity().getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE);
                                    String codeBlock = prefs.getString("RentadorCode", "");
                                    AccreditationDialog accreditationdialog = new AccreditationDialog(getActivity(), codeBlock);
                                    accreditationdialog.setTitle(getString(R.string.asociar_acreditacion));
                                    accreditationdialog.setConfirmListener(new AccreditationDialog.ConfirmListener()
                                    {
                                        @Override
                                        public void onConfirm()
                                        {
                                            // performClick toggles the checkbox again and runs
                                            // this same handler, so the request starts over with
                                            // whatever Config.rentadorCode and Config.email hold
                                            // at that moment.
                                            appointmentCheckbox.performClick();
                                        }
                                    });
                                    accreditationdialog.show();
                                }
                                else
                                {
                                    Toast.makeText(getActivity(), getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        adb.setNegativeButton(getString(R.string.cancelar), null);
                        adb.show();

                        return;
                    }
                    else
                    {
                        // Same dialog setup as in the networking case.
                        dialogo = new CitaAgendaDialog(getActivity(), expositor.IdExpositor);
                        dialogo.setTitle(R.string.cita_con_expositor);
                        dialogo.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                appointmentCheckbox.setChecked(!appointmentCheckbox.isChecked());
                            }
                        });
                        ((CitaAgendaDialog) dialogo).setGuardadoListener(new CitaAgendaDialog.CitaGuardadaListener()
                        {
                            @Override
                            public void onGuardado()
                            {
                                appointmentCheckbox.setChecked(true);
                            }
                        });
                    }
                }
                else
                {
                    // Personal agenda mode: a plain dialog to choose a day and time for this
                    // exhibitor.
                    dialogo = new Dialog(getActivity());
                    dialogo.setContentView(R.layout.dialog_cita);
                    dialogo.setTitle(getString(R.string.cita_con_expositor));

                    final Spinner daySpinner = dialogo.findViewById(R.id.spnDialogoDias);
                    final TimePicker timePicker = dialogo.findViewById(R.id.tpDialogoHora);
                    final CheckBox calendarCheckbox = dialogo.findViewById(R.id.chkDialogoAddCalendar);
                    Button aceptarButton = dialogo.findViewById(R.id.btnDialogoAceptar);
                    Button eliminarButton = dialogo.findViewById(R.id.btnDialogoEliminar);

                    // The option to add the appointment to the device calendar is shown only on
                    // API 14 and later, where CalendarContract exists. Otherwise it keeps its
                    // layout visibility.
                    if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        calendarCheckbox.setVisibility(View.VISIBLE);
                    }

                    /* carga los datos de tiempo */
                    List<String> listaDias= AppUtils.getEventDatesFormatted("dd MMMM");
                    // The spinner positions and this list are used together, so item i of
                    // listaDias must match dates.get(i). Both lists come from AppUtils and must
                    // have the same length and order.
                    final List<Date> dates= AppUtils.getEventDates();

                    // The host must be a MainActivity that has a support action bar. Its themed
                    // context styles the day dropdown.
                    Context themedContext=((MainActivity)getActivity()).getSupportActionBar().getThemedContext();


                    daySpinner.setAdapter(new ArrayAdapter<String>(themedContext,R.layout.simple_dropdown_item_1line,listaDias));
                    timePicker.setIs24HourView(true);

                    /* Recuperamos sus posibles valores */
                    List<Long> fechahoras=database.queryColumn(Long.class, "select fechahora from Miagenda where idexpositor="+expositor.IdExpositor);
                    if (fechahoras.size()>0)
                    {
                        Long fechahora=fechahoras.get(0);

                        int iSelectedDateIndex=0;
                        Calendar fechaSeleccionada=Calendar.getInstance();
                        fechaSeleccionada.setTime(new Date(fechahora));
                        for (int i=0;i<dates.size();i++)
                        {
                            Calendar fechaComprobacion=Calendar.getInstance();
                            fechaComprobacion.setTime(dates.get(i));
                            if (fechaSeleccionada.get(Calendar.DAY_OF_YEAR)==fechaComprobacion.get(Calendar.DAY_OF_YEAR))
                            {
                                iSelectedDateIndex=i;
                            }
                        }
                        daySpinner.setSelection(iSelectedDateIndex);

                        timePicker.setCurrentHour(fechaSeleccionada.get(Calendar.HOUR_OF_DAY));
                        timePicker.setCurrentMinute(fechaSeleccionada.get(Calendar.MINUTE));
                    }

                    aceptarButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The day comes from the spinner and the hour and minute from the
                            // picker. Seconds and milliseconds stay as they are in the chosen
                            // event date.
                            int selectedItemPosition = daySpinner.getSelectedItemPosition();
                            Date selectedDate = dates.get(selectedItemPosition);

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(selectedDate);
                            cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                            cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                            SQLiteDatabase db = database.getDb();
                            // Deleting before inserting keeps a single MiAgenda row for each
                            // exhibitor. FechaHora is stored in epoch milliseconds.
                            db.execSQL("delete from MiAgenda where idexpositor=" + Integer.toString(expositor.IdExpositor));
                            db.execSQL("insert into MiAgenda (idexpositor,FechaHora) values (" + Integer.toString(expositor.IdExpositor) + "," + cal.getTime().getTime() + ")");

                            if (calendarCheckbox.isChecked())
                            {
                                try
                                {
                                    // The start and end times are the same, so the calendar app
                                    // receives a zero-length event. If no app can take the intent,
                                    // a short message is shown, but the agenda row is already
                                    // saved.
                                    Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis())
                                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal.getTimeInMillis())
                                            .putExtra(CalendarContract.Events.TITLE, expositor.NombreComercial)
                                            .putExtra(CalendarContract.Events.EVENT_LOCATION, getString(R.string.evento_nombre));


                                    startActivity(intent);
                                }
                                catch (Exception ex)
                                {
                                    Toast.makeText(getActivity(), getString(R.string.error_abrir_google_calendar), Toast.LENGTH_SHORT).show();
                                }

                            }
                            // Dismissing does not call the cancel listener, so the checkbox ends
                            // up checked whatever the tap did to it.
                            dialogo.dismiss();
                            appointmentCheckbox.setChecked(true);
                        }
                    });

                    //para eliminar la asistencia
                    eliminarButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Removes the agenda entry for this exhibitor and unchecks the
                            // checkbox, whatever state the tap left it in.
                            SQLiteDatabase db = database.getDb();
                            db.execSQL("delete from MiAgenda where idexpositor=" + Integer.toString(expositor.IdExpositor));
                            appointmentCheckbox.setChecked(false);
                            dialogo.dismiss();
                        }
                    });

                    // Al cancelar el dialogo se invierte la marca de la cita
                    dialogo.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            appointmentCheckbox.setChecked(!appointmentCheckbox.isChecked());
                        }
                    });
                }

                // Every branch that did not return early reaches this line with a dialog ready to
                // show.
                dialogo.show();
			}
		});                        

        // showExpositor runs after the listeners are attached and the first appointment state is
        // set, so its visibility rule can still hide the appointment checkbox.
        showExpositor(expositor);
        
        // A SELECT_CONTENT event is logged each time this method runs, recreations included, with
        // the exhibitor's trade name as the item name.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Expositor");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, expositor.NombreComercial);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "acceso");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }



	/**
	 * Binds every view that later methods use. The address and social sections, the stand and the
	 * pavilion are shown or hidden from Config here, before any exhibitor data is applied.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		root = inflater.inflate(R.layout.fragment_ficha_expositor, container, false);
		favoriteCheckbox = root.findViewById(R.id.chkExpositorFichaFavorito);
		visitedCheckbox = root.findViewById(R.id.chkExpositorFichaVisitado);
		appointmentCheckbox = root.findViewById(R.id.chkExpositorFichaAgendado);
		name = root.findViewById(R.id.lblExpositorNombre);
		description = root.findViewById(R.id.lblExpositorDescripcion);
		address= root.findViewById(R.id.lblExpositorDireccion);
		postalCode= root.findViewById(R.id.lblExpositorCodigoPostalLocalidad);
		province= root.findViewById(R.id.lblExpositorProvincia);
		country= root.findViewById(R.id.lblExpositorPais);
		web= root.findViewById(R.id.lblExpositorWeb);
		email= root.findViewById(R.id.lblExpositorEmail);
		phone= root.findViewById(R.id.lblExpositorTelefono);
		pavilion = root.findViewById(R.id.lblExpositorPabellon);
		stand = root.findViewById(R.id.lblExpositorStand);

		addressLayout = root.findViewById(R.id.llFichaExpositorDatosDireccion);
		socialLayout = root.findViewById(R.id.llFichaExpositorRedes);

		addressLayout.setVisibility(Config.MOSTRAS_DATOS_DIRECCION_EXPOSITOR ? View.VISIBLE : View.GONE);
		socialLayout.setVisibility(Config.MOSTRAS_DATOS_REDES_EXPOSITOR ? View.VISIBLE : View.GONE);

		facebookIcon = root.findViewById(R.id.ivFichaExpositorFacebook);
		twitterIcon = root.findViewById(R.id.ivFichaExpositorTwitter);
		linkedinIcon = root.findViewById(R.id.ivFichaExpositorLinkedin);

		if (!Config.MOSTRAR_STAND)
			stand.setVisibility(View.GONE);

		if (!Config.MOSTRAR_PABELLON)
			pavilion.setVisibility(View.GONE);

		logoImage = root.findViewById(R.id.imgExpositorLogoFicha);

		return root;
	}

    /**
     * Only the exhibitor is saved. The list row checkboxes and the other fields are not restored.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("test", "test");
        savedInstanceState.putSerializable("expositor", expositor);
    }
    
}
