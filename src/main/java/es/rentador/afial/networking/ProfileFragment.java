/*
 * Lets the signed-in networking user view and edit their profile: photo, logo, free-text interests
 * and, when none is stored yet, an interest area picked from a spinner. onCreateView binds the
 * views; onActivityCreated wires the listeners, loads the single stored Perfil and shows it. Edits
 * set the photoChanged, logoChanged and interestsChanged flags, and new images arrive through
 * onActivityResult. The save button packs only the changed values into a ProfileUpdate for
 * SaveProfileTask. That task uploads the images, sends interests and area, updates the local
 * Perfil row, and then either closes the fragment or shows an error toast.
 */
package es.rentador.afial.networking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.rentador.afial.Config;
import es.rentador.afial.MainActivity;
import es.rentador.afial.R;
import es.rentador.afial.BaseActivity;
import es.rentador.afial.HttpClient;
import es.rentador.afial.AppUtils;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.networking.Perfil;
import es.rentador.afial.model.networking.Valores;
import es.rentador.afial.util.ImageLoader;

import java.util.List;

public class ProfileFragment extends Fragment {
    private View rootView;
    private TextView nameText;
    private TextView companyText;
    private EditText interestsEdit;
    private TextView areasText;
    private ImageView photoImage;
    private ImageView logoImage;
    private Button saveButton;
    private TextView changePasswordText;
    private TextView optOutText;
    private TextView areasLabel;
    private Spinner areasSpinner;
    /**
     * Spinner index of the stored SubSector within R.array.areas_perfil; it stays 0 when the
     * stored text is not an entry. Save compares the current selection against it to detect an
     * area change.
     */
    private int previousAreaPosition = 0;
    private int selectedAreaPosition = 0;

    /**
     * File path of the last image picked from the gallery, resolved through MediaStore in
     * onActivityResult.
     */
    String photoPath;

    private AppDatabase database;
    private  Perfil profile;

    ImageLoader imageLoader;

    /**
     * Set by the text watcher and onActivityResult, and read by the save listener to decide what
     * to upload.
     */
    boolean photoChanged = false;
    boolean logoChanged = false;
    boolean interestsChanged = false;

    /**
     * requestCode is 0 for the photo and 1 for the logo. The camera uses the code as it is and the
     * gallery adds 2, so onActivityResult sees 0 or 1 for camera results and 2 or 3 for gallery
     * results; for example, a logo picked from the gallery arrives as 3.
     */
    private void showImageSourceDialog(final int requestCode) {
        final AlertDialog.Builder takePictureDialogBuilder = new AlertDialog.Builder(getActivity());
        takePictureDialogBuilder.setTitle(R.string.selecciona_imagen);


        takePictureDialogBuilder.setPositiveButton(R.string.desde_camara, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Because no output URI is given, the camera app returns a small bitmap in the
                // "data" extra, which onActivityResult reads.
                Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePictureIntent, requestCode);
            }
        });
        takePictureDialogBuilder.setNegativeButton(R.string.desde_galeria, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, requestCode +2);
            }
        });

        AlertDialog takePictureDialog = takePictureDialogBuilder.create();

        takePictureDialog.show();
    }



    /**
     * Fills the views from the given profile. Photo and logo are fetched through the image loader
     * only when the profile says the server has them; otherwise a placeholder icon is shown.
     */
    public void showProfile(Perfil profile) {
        nameText.setText(profile.Nombre);
        companyText.setText(profile.Empresa);
        interestsEdit.setText(profile.DescripcionIntereses);
        // setText above fires the interests watcher, which sets the flag to true, so the flag is
        // cleared here to avoid treating the loaded text as a user edit.
        interestsChanged = false;

        if (profile.TieneFoto) {
            String url="https://portal.example/APIC/DameFotoUsuario?clave=YOUR_API_KEY&id=" + Integer.toString(profile.IdPerfil) + "&lado=" + Config.SIZE_IMAGENES;
            imageLoader.displayImage(url, photoImage, true);
        } else {
            photoImage.setImageResource(R.drawable.ic_foto);
        }

        if (profile.TieneLogo) {
            String url="https://portal.example/APIC/DameLogoUsuario?clave=YOUR_API_KEY&id=" + Integer.toString(profile.IdPerfil) + "&lado=" + Config.SIZE_IMAGENES;
            imageLoader.displayImage(url, logoImage, true);
        } else {
            logoImage.setImageResource(R.drawable.ic_logo);
        }

        areasText.setText(profile.SubSector);

        // The spinner is offered only when no area is stored; an existing area is shown as
        // read-only text.
        if (profile.SubSector==null || profile.SubSector.trim().equals("")) {
            areasSpinner.setVisibility(View.VISIBLE);
            areasText.setVisibility(View.GONE);
        } else {
            areasSpinner.setVisibility(View.GONE);
            areasText.setVisibility(View.VISIBLE);
        }

        areasLabel.setVisibility(View.GONE);

        String subSector = profile.SubSector;
        // This lookup adapter is built from the same array resource as the spinner's adapter, so
        // positions agree. getPosition returns -1 when the stored text is not one entry, for
        // example a list such as "A,B"; in that case previousAreaPosition keeps its value.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.areas_perfil, android.R.layout.simple_spinner_item);
        if (subSector!=null) {
            int position = adapter.getPosition(subSector);
            areasSpinner.setSelection(position);
            if (position!=-1) previousAreaPosition = position;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        ((BaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Cache de imágenes
        imageLoader = new ImageLoader(getActivity());

        // database must be set before the save listener can run SaveProfileTask, which writes the
        // profile through it.
        database = new AppDatabase(getActivity());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Si ha habido cambios, guardamos y actualizamos la información.

                selectedAreaPosition = areasSpinner.getSelectedItemPosition();

                // Si no hubiera cambios, nos volvemos
                if (!interestsChanged && !logoChanged && !photoChanged && (selectedAreaPosition==0 || selectedAreaPosition==previousAreaPosition)) {
                    // Nothing to save: no flag is set and the spinner is either on position 0 or
                    // on the stored area. For example, with the stored area at index 3 and the
                    // spinner still on 3, the fragment simply closes without any request.
                    AppUtils.hideKeyboard(getActivity());
                    getActivity().getSupportFragmentManager().beginTransaction().remove(ProfileFragment.this).commit();
                    return;
                }

                ProfileUpdate profileUpdate = new ProfileUpdate();

                if (photoChanged) {
                    // The cast holds because photoChanged is only set after setImageBitmap in
                    // onActivityResult, which leaves a BitmapDrawable in the view.
                    profileUpdate.photo = ((BitmapDrawable)photoImage.getDrawable()).getBitmap();
                }

                if (logoChanged) {
                    profileUpdate.logo = ((BitmapDrawable)logoImage.getDrawable()).getBitmap();
                }

                selectedAreaPosition = areasSpinner.getSelectedItemPosition();
                // && binds tighter than ||, so this reads as (area changed) or interestsChanged,
                // and interests and area are sent together when either one changed. A selection of
                // -1 sends an empty area. This relies on Valores.LISTA_VALORES_AREAS_INTERES_ESP
                // holding its values at the same indexes as R.array.areas_perfil.
                if (selectedAreaPosition!=0 && selectedAreaPosition!=previousAreaPosition || interestsChanged) {
                    profileUpdate.subsector = selectedAreaPosition!=-1?Valores.LISTA_VALORES_AREAS_INTERES_ESP.get(selectedAreaPosition):"";
                    profileUpdate.interests = interestsEdit.getText().toString();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On API 11 and later, the thread pool executor lets the save run in parallel
                    // instead of waiting behind other AsyncTasks on the default serial executor.
                    new SaveProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileUpdate);
                } else {
                    new SaveProfileTask().execute(profileUpdate);
                }

            }
        });

        // Any change to the text, including one made by setText, sets interestsChanged;
        // showProfile clears it again after loading.
        interestsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                interestsChanged = true;
            }
        });

        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog(0);
            }
        });

        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog(1);
            }
        });

        changePasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app can open the link, the exception is swallowed and the click does
                // nothing.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/af2019/en/Account/ChangePassword"));
                    startActivity(browserIntent);
                } catch (Exception ex) {}

            }
        });


        optOutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/af2019/en/myprofile/requestoptout"));
                    startActivity(browserIntent);
                } catch (Exception ex) {}
            }
        });



        // Comprobaremos la sesión del usuario. Si el usuario no ha entrado en el sistema, enviamos a la pantalla
        // de login

        database = new AppDatabase(getActivity());
        database.getDb();
        // Empty where and order fragments select every stored profile; only the first one is used.
        List<Perfil> listPerfiles = database.queryWhere(Perfil.class, "", "");

        // No stored profile means there is no authenticated user, so the fragment removes itself
        // and sends the user to login before any view is filled.
        if (listPerfiles.size()==0) {
            // No hay usuario autenticado. Volvemos a la pantalla de autenticación
            Toast.makeText(getActivity(), getString(R.string.error_carga_perfil), Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            startActivity(loginIntent);
            return;
        }

        // Preparamos spinner de áreas para los usuarios que se hayan registrado sin indicar un área
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.areas_perfil, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The adapter is set before showProfile so that its setSelection call applies to this
        // adapter.
        areasSpinner.setAdapter(adapter);

        // Mostramos el perfil y establecemos el "area" seleccionada en el spinner si la hubiere

        profile = listPerfiles.get(0);
        // The profile field keeps this same object, which SaveProfileTask later changes and writes
        // back.
        showProfile(listPerfiles.get(0));

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Conferencia");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Integer.toString(profile.IdPerfil));
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "acceso");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 0 and 1 are camera results for the photo and the logo respectively; the image is
        // the thumbnail bitmap from the "data" extra.
        if (requestCode == 0 || requestCode == 1) {
            // Imagen tomada con la cámara
            if (resultCode == Activity.RESULT_OK) {
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                if (requestCode == 0) {
                    photoImage.setImageBitmap(imageBitmap);
                    photoChanged = true;
                } else {
                    logoImage.setImageBitmap(imageBitmap);
                    logoChanged = true;
                }
            }
        } else if (requestCode == 2 || requestCode == 3) {
            // Gallery result: the image URI is resolved to a file path through the MediaStore DATA
            // column and decoded from that file. Any failure along the way, such as a null cursor
            // or a missing column, is caught and shown as a toast.
            if (resultCode == Activity.RESULT_OK && data!=null) {
                try {
                    Uri selectedImage = data.getData();
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor c = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
                    c.moveToFirst();
                    photoPath = c.getString(c.getColumnIndex(filePath[0]));

                    c.close();

                    if (requestCode==2) {
                        photoImage.setImageBitmap(BitmapFactory.decodeFile(photoPath));
                        photoChanged = true;
                    } else {
                        logoImage.setImageBitmap(BitmapFactory.decodeFile(photoPath));
                        logoChanged = true;
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), R.string.error_obteniendo_imagen, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Borramos el contenido del menu
        menu.clear();
        ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_perfil));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_perfil, container, false);

        nameText = rootView.findViewById(R.id.lblPerfilNombre);
        companyText = rootView.findViewById(R.id.lblPerfilEmpresa);
        interestsEdit = rootView.findViewById(R.id.txtPerfilIntereses);
        areasText = rootView.findViewById(R.id.txtPerfilAreasInteres);
        areasLabel = rootView.findViewById(R.id.lblPerfilRotuloAreasInteres);
        photoImage = rootView.findViewById(R.id.imgPerfilFoto);
        logoImage = rootView.findViewById(R.id.imgPerfilLogo);
        saveButton = rootView.findViewById(R.id.btnPerfilGuardar);
        changePasswordText = rootView.findViewById(R.id.lblPerfilModificaPAssword);
        optOutText = rootView.findViewById(R.id.lblPerfilDardeBaja);
        areasSpinner = rootView.findViewById(R.id.spPerfilAreasInteres);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("test", "test");
    }

    /**
     * Carries only what changed; a null field means that value is not sent and the local profile
     * keeps it.
     */
    class ProfileUpdate {
        public Bitmap logo;
        public Bitmap photo;
        public String interests;
        public String subsector;
    }

    /**
     * Runs the save off the UI thread and returns true when any request failed. The outcome
     * decides in onPostExecute whether the fragment closes or stays open for a retry.
     */
    class SaveProfileTask extends AsyncTask<ProfileUpdate, Void, Boolean> {

        @Override
        protected Boolean doInBackground(ProfileUpdate... profileUpdates) {

            // Primero actualizamos las imágenes

            boolean withErrors = false;

            if (profileUpdates[0].photo!=null) {

                String urlSubeFoto = "https://portal.example/APIC/SubeFotoUsuario?clave=YOUR_API_KEY&user=" + Uri.encode(Config.email) + "&password=" + Uri.encode(Config.password);


                String respuestaActualizaFoto = new HttpClient().uploadImage(urlSubeFoto, profileUpdates[0].photo, "imagen");

                // A reply starting with "err", in any letter case, marks a failure. The later
                // requests are still attempted, and withErrors collects the result across all of
                // them.
                if (respuestaActualizaFoto.toLowerCase().startsWith("err")) withErrors = true;


            }

            if (profileUpdates[0].logo!=null) {

                String urlSubeLogo = "https://portal.example/APIC/SubeLogoUsuario?clave=YOUR_API_KEY&user=" + Uri.encode(Config.email) + "&password=" + Uri.encode(Config.password);



                String respuestaActualizaLogo = new HttpClient().uploadImage(urlSubeLogo, profileUpdates[0].logo, "imagen");

                if (respuestaActualizaLogo.toLowerCase().startsWith("err")) withErrors = true;

            }

            // Actualizamos ahora los intereses y los areas, si se hubieran cambiado

            String subSector = profileUpdates[0].subsector==null?"":profileUpdates[0].subsector;

            // The save listener always fills interests and subsector together, so either one being
            // non-null triggers a single request. The subsector parameter is left out when it is
            // empty; an area of "" sends only intereses.
            if (profileUpdates[0].interests!=null || profileUpdates[0].subsector!=null) {
                String intereses = profileUpdates[0].interests==null?"":profileUpdates[0].interests;

                String urlActualizaIntereses = "https://portal.example/APIC/ActualizaInteresesPerfil?clave=YOUR_API_KEY&user=" + Uri.encode(Config.email) + "&password=" + Uri.encode(Config.password) + "&intereses=" + Uri.encode(intereses) + (subSector.equals("")?"":"&subsector=" + Uri.encode(subSector));



                String respuestaActualizaIntereses = HttpClient.fetchJson(urlActualizaIntereses);

                // Unlike the image uploads, an empty reply also counts as a failure here.
                if (respuestaActualizaIntereses.equals("") || respuestaActualizaIntereses.toLowerCase().startsWith("err")) withErrors = true;
            }

            // Finalmente preparamos la información final, y actualizamos en local la información del perfil

            if (!profile.TieneFoto) profile.TieneFoto = profileUpdates[0].photo!=null;
            // The image flags are only ever switched on here, so a profile that already had a
            // photo keeps TieneFoto true. The local record is updated even when some request
            // failed.
            if (!profile.TieneLogo) profile.TieneLogo = profileUpdates[0].logo!=null;
            if (profileUpdates[0].interests!=null) profile.DescripcionIntereses = profileUpdates[0].interests;
            if (!subSector.equals("")) profile.SubSector = subSector;
            database.updateRecord(profile);


            // true means at least one upload or update failed.
            return withErrors;
        }

        @Override
        protected void onPostExecute(Boolean withErrors) {

            // The fragment may have been detached while the requests ran; in that case there is no
            // activity to show a toast or close the fragment.
            if (!isAdded()) return;
            // On failure, the fragment stays open with the user's edits so they can save again; on
            // success, the keyboard is hidden and the fragment removes itself.
            if (withErrors) {
                Toast.makeText(getActivity(), R.string.error_actualizando, Toast.LENGTH_LONG).show();
            } else {
                AppUtils.hideKeyboard(getActivity());
                getActivity().getSupportFragmentManager().beginTransaction().remove(ProfileFragment.this).commit();
            }
        }
    }
}
