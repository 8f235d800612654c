/*
 * Base for the app's activities. On creation it requests the indeterminate-progress window feature
 * and reads a string resource to tell tablets from phones, locking phones to portrait. On every
 * start it logs an analytics select-content event named after the concrete subclass. The public
 * lists and the drawer toggle are left for subclasses to fill.
 */
package es.rentador.afial;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.rentador.afial.model.ElementoDibujo;
import es.rentador.afial.model.Modulo;

import java.util.List;

public class  BaseActivity extends AppCompatActivity {

    public boolean esTablet = false;

    public List<Modulo> modulos;
    public List<ElementoDibujo> elementos;
    public ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Window features must be requested before a content view is set, so subclasses should
        // call super.onCreate before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        if (getString(R.string.tipo_dispositivo).equals("tablet"))
            esTablet = true;
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar();

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        //Firebase Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,  this.getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
//Fin firebase analytics
    }

    @Override
    protected void onStop() {
        super.onStop();


    }



}
