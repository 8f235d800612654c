/*
 * Robolectric tests drive PlanoFragment and its PlanoView with touch events built by hand. tap
 * turns a module's plan coordinates into screen pixels the same way the plan draws them, then
 * sends a press and a release and redraws. pinch sends a two-finger gesture that spreads the
 * fingers around a point. The test checks the marks, the exhibitor chooser, the sector filter and
 * the exhibitor's stand, then checks that a pinch keeps the plan point under the fingers where it
 * was.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import es.rentador.afial.model.Modulo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanTest {

    /** Taps the centre of the module of that name, as the plan draws it. */
    private static void tap(PlanoView plan, String name) {
        // The plan is laid out for a width of 1280, so on a 640-pixel-wide screen the zoom is 0.5.
        float zoom = AppUtils.getScreenWidth(plan.getContext()) / 1280.0f;
        for (Modulo m : plan.modulos)
            if (m.Nombre.equals(name)) {
                // The centre of the module, moved by the same 40 and -80 offsets the plan is drawn
                // with, then scaled. For example, posx 100 and width 60 give 170 plan units, times
                // FACTOR_ESCALA_PLANO and the zoom.
                float x = (float) (m.posx + 40 + m.x / 2) * Config.FACTOR_ESCALA_PLANO * zoom;
                float y = (float) (m.posy - 80 + m.y / 2) * Config.FACTOR_ESCALA_PLANO * zoom;
                long now = SystemClock.uptimeMillis();
                plan.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                plan.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                // Drawing after the tap lets the plan update what it shows for the selected
                // module.
                plan.draw(new Canvas(Bitmap.createBitmap(1280, 1280, Bitmap.Config.ARGB_8888)));
            }
    }

    /** Spreads two fingers apart around (x, y), as a pinch to zoom in. */
    private static void pinch(PlanoView plan, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger needs its own pointer id; the first one keeps id 0.
        fingers[1].id = 1;
        plan.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - 150, y, 0));
        // The pointer index is packed into the action above ACTION_POINTER_INDEX_SHIFT, so these
        // events put down and lift finger 1, with four moves in between.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT};
        for (int step = 0; step < actions.length; step++) {
            MotionEvent.PointerCoords left = new MotionEvent.PointerCoords(), right = new MotionEvent.PointerCoords();
            // The fingers start 150 pixels from the centre and move 25 further on each step up to
            // step 4, so the gap grows from 300 to 500 pixels, about 5/3 of the start, while the
            // midpoint stays at (x, y).
            left.x = x - 150 - 25 * Math.min(step, 4);
            right.x = x + 150 + 25 * Math.min(step, 4);
            left.y = right.y = y;
            plan.onTouchEvent(MotionEvent.obtain(now, now + 20 * step, actions[step], 2, fingers,
                    new MotionEvent.PointerCoords[] {left, right}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The gesture ends with the first finger lifted where the last move left it, 250 to the
        // left of x.
        plan.onTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x - 250, y, 0));
    }

    /** J23: marks, a tap on a stand (one exhibitor: the button; several: the chooser), the sector filter, the exhibitor's stand; a pinch elsewhere keeps the plan under the fingers. */
    @Test
    public void floorPlan() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        // Exhibitor 1 is marked as a favourite and exhibitor 3 as visited before the plan opens,
        // so their stands show up in the favourite and check marks.
        activity.repository.getDb().execSQL("insert into expositorfavorito (idexpositor) values (1)");
        activity.repository.getDb().execSQL("insert into expositorvisitado (idexpositor) values (3)");
        PlanoFragment plan = (PlanoFragment) StandInServer.open(activity, "plano");
        assertEquals(6, plan.plano.modulos.size());
        assertEquals("[A-10]", plan.plano.favoritoNames.toString());
        assertEquals("[B-01]", plan.plano.checkNames.toString());
        assertEquals("[A-12]", plan.plano.redNames.toString());

        Button exhibitor = plan.getView().findViewById(R.id.btnPlanoExpo);
        Spinner chooser = plan.getView().findViewById(R.id.spnPlanoExpositores);
        // The A-10 stand has several exhibitors, so the tap shows the chooser with three entries
        // instead of the button.
        tap(plan.plano, "A-10");
        assertEquals(View.VISIBLE, chooser.getVisibility());
        assertEquals(3, chooser.getAdapter().getCount());
        // C-02 has one exhibitor, so the button shows that exhibitor's name.
        tap(plan.plano, "C-02");
        assertEquals(View.VISIBLE, exhibitor.getVisibility());
        assertEquals("Zeta Envases", exhibitor.getText().toString());

        // Sector 2 marks only B-05 green.
        plan.filterBySector(2);
        assertEquals("[B-05]", plan.plano.greenNames.toString());

        exhibitor.performClick();
        StandInServer.settle();
        ExpositorFragment record = (ExpositorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("Zeta Envases", record.expositor.NombreComercial);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The exhibitor record's plan item opens a second plan tagged "planoexpositor" with the
        // exhibitor's stand selected.
        record.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.FichaExpoPlano));
        StandInServer.settle();
        PlanoFragment stand = (PlanoFragment) activity.getSupportFragmentManager().findFragmentByTag("planoexpositor");
        assertEquals("C-02", stand.plano.selectedCode);

        pinch(plan.plano, 200, 300);
        // The plan point under (500, 600) is taken after a pinch elsewhere, so the second pinch
        // starts from a plan already zoomed.
        float x = plan.plano.screenToPlanoX(500), y = plan.plano.screenToPlanoY(600);
        pinch(plan.plano, 500, 600);
        // A pinch centred on (500, 600) must leave the same plan point under that spot, within
        // half a unit.
        assertEquals(x, plan.plano.screenToPlanoX(500), 0.5f);
        assertEquals(y, plan.plano.screenToPlanoY(600), 0.5f);
    }
}
