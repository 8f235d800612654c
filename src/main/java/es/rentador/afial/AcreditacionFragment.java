/*
 * Shows the user's accreditation: contact name, locator code and QR image, all read from the app's
 * private shared preferences. When no code is stored, onActivityCreated uses the Config flags to
 * choose one path: send the user to LoginActivity, open an AccreditationDialog to link a code, or
 * only warn that internet is needed. onCreateView must run first because it binds the three views
 * that both the direct path and the dialog's confirm callback fill. The options menu callback only
 * resets the host MainActivity's action bar.
 */
package es.rentador.afial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import es.rentador.afial.util.ImageLoader;
import es.rentador.afial.networking.LoginActivity;

public class AcreditacionFragment extends Fragment {
    /**
     * Bound in onCreateView and written either in onActivityCreated or in the dialog's confirm
     * callback.
     */
    TextView nombreView;
    TextView localizadorView;
    ImageView qrImage;

    /**
     * Kept only when a stored QR is shown directly; the dialog's confirm path creates its own
     * loader.
     */
    ImageLoader imageLoader;

    /**
     * Drops this fragment from the host's fragment manager; used when the accreditation dialog is
     * cancelled so an empty screen is not left behind.
     */
    void removeSelf() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(this).commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        final SharedPreferences prefs = getActivity().getSharedPreferences(
                Config.PACKAGE, Context.MODE_PRIVATE);
        String rentadorCode = prefs.getString("RentadorCode", "");
        String nombre = prefs.getString("NombreContacto", "");

        // Si no hay localizador, y hay Login, es obligatorio acreditarse
        if (rentadorCode.trim().equals("")) {
            Intent i;

            // With networking enabled, login is forced only when no networking profile id is set;
            // with a profile id this branch does nothing and the blank fields stay as they are.
            if (Config.TIENE_NETWORKING) {
                if (Config.ID_PERFIL_NETWORKING == 0) {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.need_login),
                            Toast.LENGTH_LONG).show();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .remove(this).commit();

                    // The fragment is removed before the login screen starts, so coming back does
                    // not show an empty accreditation view.
                    i = new Intent(getActivity(), LoginActivity.class);
                    startActivity(i);
                    return;
                }
            } else if (Config.TIENE_LOGIN_CON_PASSWORD) {

                Toast.makeText(
                        getActivity(),
                        getString(R.string.need_login),
                        Toast.LENGTH_LONG).show();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(this).commit();

                i = new Intent(getActivity(), LoginActivity.class);
                startActivity(i);
                return;
            } else if (AppUtils.isNetworkAvailable(getActivity())) {

                // Reached only when neither login mode is configured and the device has a
                // connection; the dialog receives the current blank code.
                AccreditationDialog dialog = new AccreditationDialog(
                        getActivity(), rentadorCode);
                dialog.setTitle(getString(R.string.asociar_acreditacion));
                dialog.setConfirmListener(new AccreditationDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {

                        // Reads the preferences again instead of reusing the outer values, which
                        // were captured before the dialog opened and are still blank.
                        final String rentadorCode = prefs.getString("RentadorCode", "");
                        String nombre = prefs.getString("NombreContacto", "");
                        nombreView.setText(nombre);
                        localizadorView.setText(rentadorCode);
                        new ImageLoader(getActivity()).displayImage(prefs.getString("QR", ""), qrImage);
                    }
                });
                dialog.setCancelListener(new AccreditationDialog.CancelListener() {

                    @Override
                    public void onCancel() {
                        removeSelf();
                    }
                });
                dialog.show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.internet_requerido),
                        Toast.LENGTH_LONG).show();
            }
        }

        // Compared without trimming, so a code made only of spaces goes through the blank branch
        // above and is still shown here.
        if (!rentadorCode.equals("")) {
            nombreView.setText(nombre);
            localizadorView.setText(rentadorCode);
        }

        // The QR is loaded independently of the code, so a stored QR appears even when the code is
        // blank.
        String qr = prefs.getString("QR", "");
        if (!qr.equals("")) {
            imageLoader = new ImageLoader(getActivity());
            imageLoader.displayImage(qr, qrImage);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments so this screen shows none; the action bar calls
        // assume the host is MainActivity.
        menu.clear();

        ((MainActivity) getActivity())
                .getSupportActionBar()
                .setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar()
                .setDisplayShowTitleEnabled(true);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_acreditacion));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_acreditacion, null);

        qrImage = view.findViewById(R.id.imgAcreditacionQR);
        // Removes any click handler from the QR image.
        qrImage.setOnClickListener(null);

        nombreView = view.findViewById(R.id.lblAcreditacionNombre);
        localizadorView = view
                .findViewById(R.id.lblAcreditacionLocalizador);

        return view;
    }
}
