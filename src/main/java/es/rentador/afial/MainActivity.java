package es.rentador.afial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import es.rentador.afial.model.App;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.AppSponsor;
import es.rentador.afial.model.Sector;
import es.rentador.afial.networking.ConversacionFragment;
import es.rentador.afial.networking.MatchMakingSyncTask;
import es.rentador.afial.networking.ParticipantesFragment;
import es.rentador.afial.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity
		implements NavigationDrawerFragment.NavigationDrawerListener, ActionBar.OnNavigationListener {
	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment navigationDrawer;

	/**
	 * Used to store the last screen title. For use in {@link #showTitle()}.
	 */
	public CharSequence title;

	static public boolean isActive = false;

	AppDatabase repository;
	DrawerLayout drawerLayout;
	List<Sector> sectors;
	List<String> sectorNames;
	FirebaseAnalytics analytics;
	TimerTask sponsorRotationTask;

	ImageView sponsorImage;
	ImageLoader imageLoader;
	List<AppSponsor> sponsors;
	ProgressBar progressSpinner;
	volatile int currentSponsorIndex = 0;
	Timer sponsorTimer;
	boolean sponsorsLoaded = false;

	private MenuItem menuItem;

	// posición pendiente de selección
	static public int pendingSelection = 0;

	public MainActivity() {
		super();

		sponsorRotationTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// incrementamos en uno el índice del patrocinador actual, para pasar al siguiente
						// el módulo del número total de patrocinadores. Así al llegar al último vuelve al primero (0)
						currentSponsorIndex = (currentSponsorIndex + 1) % sponsors.size();
						// animación de desvanecimiento
						Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
						fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
						fadeOutAnimation.setDuration(500);
						sponsorImage.startAnimation(fadeOutAnimation);
						// carga la nueva imagen del patrocinador
						imageLoader.displayImage(sponsors.get(currentSponsorIndex).Imagen, sponsorImage);
						// enlace al patrocinador solo si la url empieza por http
						if (sponsors.get(currentSponsorIndex).Link.toLowerCase().startsWith("http"))
							sponsorImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(Intent.ACTION_VIEW,
											Uri.parse(sponsors.get(currentSponsorIndex).Link));
									startActivity(i);
								}
							});
						else
							sponsorImage.setOnClickListener(null);
					}
				});
			}
		};
	}

	@Override
	public void onDrawerItemSelected(int position) {
		FragmentManager fragmentManager;
		MenuItem2 option = Config.opcionesMenu.get(position);

		if (analytics != null) {
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Drawer");
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, option.name);
			params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "acceso");
			analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
		}

		if (option.targetClass == null) return;

		// Si es una activity cambiamos a la actividad correspondiente
		if (Activity.class.isAssignableFrom(option.targetClass)) {
			Intent intent = new Intent(this, option.targetClass);
			startActivity(intent);
			return;
		}

		// si es una acción ejecutamos el método execute de la interface (sin crear fragmento!)
		if (ContextAction.class.isAssignableFrom(option.targetClass)) {
			try {
				ContextAction action = (ContextAction) option.targetClass.newInstance();
				action.execute(this);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return;
		}

		// update the main content by adding the section fragment
		fragmentManager = getSupportFragmentManager();

		// no cargamos lo mismo, si tenemos ya el actual no hay que volver a cargarlo
		Fragment actual = fragmentManager.findFragmentById(R.id.container);
		if (actual != null && actual.isAdded() && actual.getTag() != null && !actual.getClass().isAssignableFrom(WebFragment.class) &&
				actual.getTag().toLowerCase().equals(Config.opcionesMenu.get(position).name.toLowerCase())) {
			return;
		}

		Fragment prevFragment = fragmentManager.findFragmentByTag(Config.opcionesMenu.get(position).name);
		if (prevFragment != null)
			fragmentManager.beginTransaction().remove(prevFragment).commit();

		Fragment fragment = MenuSectionFragment.createForPosition(position + 1);
		fragmentManager.beginTransaction().add(R.id.container, fragment, Config.opcionesMenu.get(position).name)
				.addToBackStack(Config.opcionesMenu.get(position).name).commit();
	}

	public void startDataLoad() {
		new DataLoadTask().execute();
	}

	void loadSponsors() {
		sponsors = repository.queryWhere(AppSponsor.class, " ", " ");
		if (sponsors.size() > 0) {
			if (!sponsors.get(0).Imagen.equals("")) {
				imageLoader.displayImage(sponsors.get(0).Imagen, sponsorImage);
				// enlace al patrocinador solo si la url empieza por http
				if (sponsors.get(0).Link.toLowerCase().startsWith("http"))
					sponsorImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(sponsors.get(0).Link));
							startActivity(i);
						}
					});
				else
					sponsorImage.setOnClickListener(null);
				if (sponsors.size() > 1 && sponsorTimer == null) {
					sponsorTimer = new Timer();
					sponsorTimer.schedule(sponsorRotationTask, 4000, 4000);
				}
			}
		} else {
			if (Config.app != null && Config.app.ImagenPatrocinador != null) {
				if (!Config.app.ImagenPatrocinador.equals(""))
					imageLoader.displayImage(Config.app.ImagenPatrocinador, sponsorImage);
				if (!Config.app.LinkPatrocinador.equals(""))
					sponsorImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(Config.app.LinkPatrocinador));
							startActivity(i);
						}
					});
			}
		}
	}


	void loadSectors() {
		ActionBar toolbar;
		String lang = AppUtils.getAppLanguage(this);

		sectors = repository.queryWhere(Sector.class, "  ", " order by descripcion" + lang);
		sectorNames = new ArrayList<>();
		sectorNames.add(getString(R.string.texto_productos_y_servicios));

		for (Sector s : sectors) {
			if (lang.equals("ca")) sectorNames.add(s.DescripcionCa);
			else if (lang.equals("en")) sectorNames.add(s.DescripcionEn);
			else sectorNames.add(s.DescripcionEs);

			// colocamos los sectores en el menú desplegable de sectores
			// Set up the action bar to show a dropdown list.
			toolbar = getSupportActionBar();

			// Set up the dropdown list navigation in the action bar.
			Context context = getSupportActionBar().getThemedContext();
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context,
					R.layout.simple_dropdown_item_1line, sectorNames);

			toolbar.setListNavigationCallbacks(spinnerArrayAdapter, this);
		}
	}

	public void lockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void unlockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void showTitle() {
		ActionBar toolbar = getSupportActionBar();

		toolbar.setDisplayShowTitleEnabled(true);
		toolbar.setTitle(title);
	}

	@Override
	protected void onActivityResult(final int requestCode,
	                                final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		pendingSelection = 0;

		if (sponsorsLoaded)
			progressSpinner.setVisibility(View.GONE);

		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);

		if (currentFragment == null || !currentFragment.isVisible()) {
			// superamos el stack o no hay fragmento en curso. Se sale de la app.
			finish();
		}
		// si hay un fragmento activo se respeta el onbackpressed
	}

	/**
	 * Se ejecuta al inicio de la actividad y se utiliza para:
	 * – Construir la actividad y enlazar los datos a los controles mediante el método setContentView(layout_main).
	 * – Obtener referencias del código a los controles a través de sus ID.
	 * – Ejecutar el código necesario para construir la actividad.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		isActive = true;

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitleTextColor(Color.WHITE);

		progressSpinner = findViewById(R.id.progress_spinner);

		repository = new AppDatabase(this);
		repository.getDb();

		sponsorImage = findViewById(R.id.imgSponsorInicio);
		sponsorImage.setVisibility(View.VISIBLE);
		imageLoader = new ImageLoader(this);
		loadSponsors();
		progressSpinner.setVisibility(View.INVISIBLE);

		if (!Config.ACTUALIZA_ON_RESUME)
			new DataLoadTask().execute();

		// Set up the drawer.
		navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		title = getTitle();
		// Set up the drawer.
		drawerLayout = findViewById(R.id.drawer_layout);
		navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout);

		// obtain the FirebaseAnalytics instance
		analytics = FirebaseAnalytics.getInstance(this);
		getSupportActionBar();
		loadSectors();
		onNewIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!navigationDrawer.isDrawerOpen()) {
			getMenuInflater().inflate(R.menu.main, menu);

			showTitle();
		}

		return false;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Cargamos un sector u otra
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (currentFragment != null) {
			if (currentFragment.getClass().isAssignableFrom(ExhibitorListFragment.class)) {
				// cargamos el listado de expositores con el sector selccionado

				if (itemPosition != 0) {
					int idSector = itemPosition;
					if (!Config.TIENE_FILTRO_SECTOR_TEXTO)
						idSector = sectors.get(itemPosition - 1).IdSector;
					((ExhibitorListFragment) currentFragment).loadResults("", false, false, idSector);
				} else ((ExhibitorListFragment) currentFragment).loadResults("", false, false, 0);
			}

			// cargamos el listado de productos con el sector seleccionado
			if (currentFragment.getClass().isAssignableFrom(ProductListFragment2.class)) {

				if (itemPosition != 0) {
					int idSector = sectors.get(itemPosition - 1).IdSector;
					((ProductListFragment2) currentFragment).loadProducts(idSector);
				} else ((ProductListFragment2) currentFragment).loadProducts(0);
			}

			// filtramos el plano por el sector seleccionado
			if (currentFragment.getClass().isAssignableFrom(PlanoFragment.class)) {
				int idSector = 0;

				if (itemPosition != 0)
					idSector = sectors.get(itemPosition - 1).IdSector;

				((PlanoFragment) currentFragment).filterBySector(idSector);
			}

			// cargamos el listado de participantes con el filtro seleccionado
			if (currentFragment.getClass().isAssignableFrom(ParticipantesFragment.class)) {
				ParticipantesFragment fragment = (ParticipantesFragment) currentFragment;
				fragment.reloadList(itemPosition, "", false, "");
			}
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		int idexpositor = 0, idcita = 0, idconversacion = 0, idconversacionactiva = 0;
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			idexpositor = bundle.getInt(Config.PACKAGE + ".idexpositor", 0);
			idcita = bundle.getInt(Config.PACKAGE + ".idcita", 0);
			idconversacion = bundle.getInt(Config.PACKAGE + ".idconversacion", 0);
			idconversacionactiva = bundle.getInt(Config.PACKAGE + ".idconversacionactiva", 0);

		}

		if (idexpositor != 0) {
			// Presentamos la ficha del expositor
			final ExpositorFragment expositorFragment = ExpositorFragment.newInstance(this, idexpositor);
			getSupportFragmentManager().beginTransaction().add(R.id.container, expositorFragment, "expositor")
					.addToBackStack("expositor").commit();
		}
		if (idcita != 0) {
			// Presentamos la ficha de la cita en la agenda
			final AgendaFragment fragment = AgendaFragment.newInstance(this, idcita);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().add(R.id.container, fragment, "agenda")
					.addToBackStack("agenda").commit();

		}

		if (idconversacion != 0) {
			// Presentamos la ventana de conversación con el contacto, si no está ya abierta
			FragmentManager fragmentManager;
			fragmentManager = getSupportFragmentManager();
			Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);
			if ((currentFragment != null) && currentFragment.getTag().equals("conversacion")) {
				// si el fragmento en curso es conversación comprobamos si la conversación recibida es la del fragmento
				// si es la misma conversación la actualizamos quedándonos en la misma ventana, si no abrimos una nueva
				if (((ConversacionFragment) currentFragment).contactId == idconversacion)
					((ConversacionFragment) currentFragment).showConversation(idconversacion);
				else {
					// abrimos la conversación en una nueva ventana
					ConversacionFragment fragment = ConversacionFragment.newInstance(idconversacion);
					fragmentManager.beginTransaction().add(R.id.container, fragment, "conversacion")
							.addToBackStack("conversacion").commit();
				}
			} else {
				// abrimos la conversación en una nueva ventana
				ConversacionFragment fragment = ConversacionFragment.newInstance(idconversacion);
				fragmentManager.beginTransaction().add(R.id.container, fragment, "conversacion")
						.addToBackStack("conversacion").commit();
			}
		}
		if (idconversacionactiva != 0) {
			// Se vuelca en la conversación si la ventana de conversación está activa
			FragmentManager fragmentManager;
			fragmentManager = getSupportFragmentManager();
			Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);
			if ((currentFragment != null) && currentFragment.getTag().equals("conversacion")) {
				ConversacionFragment fragment = (ConversacionFragment) currentFragment;
				if (fragment.contactId == idconversacionactiva)
					fragment.showConversation(idconversacionactiva);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		pendingSelection = 0;
		if (!drawerToggle.isDrawerIndicatorEnabled() && item.getItemId() == android.R.id.home) {
			getSupportFragmentManager().popBackStack();
		}

		switch (item.getItemId()) {
			// no se utiliza en esta app
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		isActive = true;

		if (Config.ACTUALIZA_ON_RESUME)
			new DataLoadTask().execute();

		String sectorFilter = "";
		// obtenemos los sectores seleccionados para que solo reciba los mensajes de esos sectores
		if (Config.notificacionPorSector) {
			sectorFilter = repository.queryJoined("select idsector from sectorfavorito", ",");
		}

		// comprueba las citas de networking
		if (Config.TIENE_NETWORKING_CHECK_CITAS) {
			new MatchMakingSyncTask(this, repository).execute();
		}

		final String finalSectorFilter = sectorFilter;

		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				// obtiene el token
				String newToken = instanceIdResult.getToken();
				PushRegistrationTask task = new PushRegistrationTask();
				task.sectorFilter = finalSectorFilter;
				task.useAlternateUrl = false;
				task.alternateDeviceId = "";
				task.execute(newToken);
				Log.e("newToken", newToken);

				getSharedPreferences("GCM", Context.MODE_PRIVATE).edit().putString("registration_id", newToken).commit();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sponsorTimer != null)
			sponsorTimer.cancel();
	}

	/**
	 * Crea el fragmento correspondiente a una opción del menú.
	 */
	public static class MenuSectionFragment extends Fragment {
		public static Fragment createForPosition(int position) {
			Fragment fragment = null;
			MenuItem2 option = Config.opcionesMenu.get(position - 1);
			Bundle currentArgs;

			try {
				// intentamos crear el fragment de la url web. Si no tiene url procesamos el fragmento
				if (option.targetClass == ImageDetailFragment.class)
					fragment = ImageDetailFragment.newInstance(option.args.getString("imagen"), option.args.getString("link"));
				else if (option.url == null || option.url.trim().equals("")) {
					fragment = (Fragment) option.targetClass.newInstance();
				} // si es una url web mostramos el web fragment
				else {
					if (option.url.toLowerCase().startsWith("http") || option.url.toLowerCase().startsWith("file"))
						fragment = WebFragment.newInstanceWithTitle(option.url, true, "", option.title);
					else fragment = WebFragment.newInstanceWithTitle(option.url, false, "", option.title);
				}
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			currentArgs = option.args;
			if (currentArgs == null) currentArgs = new Bundle();

			currentArgs.putInt("section_number", position);
			currentArgs.putString("filtro", option.filter);
			currentArgs.putString("titulo", option.title);
			fragment.setArguments(currentArgs);
			return fragment;
		}
	}

	class DataLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			repository.syncAll();
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {

			progressSpinner.setVisibility(View.GONE);
			sponsorsLoaded = true;
			loadSponsors();
			List<App> apps = repository.queryWhere(App.class, "", "");
			if (apps.size() > 0) {
				Config.app = apps.get(0);
				Config.cargaOpcionesMenu(MainActivity.this);
			}

			if (menuItem != null)
				menuItem.setVisible(true);
		}

		@Override
		protected void onPreExecute() {
			progressSpinner.setVisibility(View.VISIBLE);
			// inhabilitar el botón para sincronización manual
			if (menuItem != null)
				menuItem.setVisible(false);
		}
	}

	public class PushRegistrationTask extends AsyncTask<String, Void, Boolean> {

		public String sectorFilter;
		public boolean useAlternateUrl;
		public String alternateDeviceId;

		@Override
		protected Boolean doInBackground(String... params) {
			String token = params[0];
			StringBuilder url = new StringBuilder("http://services.events.example/events/PushRegistraid/YOUR_APP_KEY/?tipo=Android&deviceid=");
			if (!useAlternateUrl) {
				url.append(token);
				url.append("&sectores=");
				url.append(sectorFilter);
			} else {
				url.append(alternateDeviceId);
				url.append("&b=1");
				url.append("&sectores=");
				url.append(sectorFilter);
			}
			String response = HttpClient.fetchJson(url.toString());

			if (response.equals("ok"))
				return true;
			else return false;
		}
	}
}
