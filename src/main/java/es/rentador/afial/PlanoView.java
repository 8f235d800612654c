/*
 * Draws an interactive floor plan: an optional background bitmap, each module as a coloured box or
 * polygon with its name, then free lines, texts, rectangles and ellipses. Pinch zoom, one-finger
 * drag and double tap change the shared zoom, focus and pan fields. onDraw applies these fields as
 * a canvas transform, and screenToPlanoX/Y invert the same transform. A single tap is not resolved
 * at once. onSingleTapUp stores the point and sets tapPending, and the next onDraw hit-tests the
 * module boxes and reports the first match to the OnStandSelectedListener.
 */
package es.rentador.afial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import es.rentador.afial.model.ElementoDibujo;
import es.rentador.afial.model.Modulo;

import java.util.ArrayList;
import java.util.List;

public class PlanoView extends View {


    /**
     * Screen coordinates of the last single tap, -1 until the first tap; onDraw reads them only
     * while tapPending is set.
     */
    float tapX = -1;
    float tapY = -1;

    /**
     * Pivot of the canvas scale, in screen pixels. onDraw scales about it, screenToPlano inverts
     * around it, and pinch and double tap move it.
     */
    float focusX = 0;
    float focusY = 0;

    /**
     * Multiplies plan units into canvas units for module and element coordinates; fuente
     * multiplies element font sizes.
     */
    private int escala = Config.FACTOR_ESCALA_PLANO;
    private int fuente = Config.FACTOR_FUENTE_PLANO;
    List<Modulo> modulos = new ArrayList<Modulo>();
    List<ElementoDibujo> elementos = new ArrayList<ElementoDibujo>();

    /**
     * Zone code of the initial highlight; only the part before the first '-' is compared with
     * module names.
     */
    String selectedCode = "";

    private ScaleGestureDetector scaleDetector;

    private GestureDetectorCompat gestureDetector; // Para gestos
    Bitmap planoImage;
    Bitmap favoritoIcon;
    Bitmap checkIcon;
    private float lastTouchX; // Último punto x de control
    private float lastTouchY; // Último punto y de control
    /**
     * Pan in canvas units, applied by translate after the scale, so a screen drag must be divided
     * by zoom before it is added here.
     */
    private float panX = 0f;
    private float panY = 0f;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID; // ID del puntero activo
    private float zoom = 1.0f; // Factor de zoom actual (1.0 = sin zoom)
    private float maxZoom = 8.0f; // Zoom máximo
    private float minZoom = 0.2f;
    int colorFondo = Color.BLUE;
    int colorRojo = Color.RED;
    int colorVerde = Color.GREEN;
    private boolean tapPending = false;
    /**
     * _id of the module hit by the last tap, 0 when none; the selected module is filled with
     * colorFondo.
     */
    private int selectedId = 0;

    /**
     * Name lists set from outside the view and null until then. Green and red names are matched
     * against the upper-cased module name; favorito and check names are matched against the name
     * as it is.
     */
    List<String> greenNames;
    List<String> redNames;
    List<String> favoritoNames;
    List<String> checkNames;


    public interface OnStandSelectedListener {
        void onStandSeleccionado(Modulo modulo);
    }

    private OnStandSelectedListener listener;

    public void setOnStandSeleccionadoListener(OnStandSelectedListener listener) {
        this.listener = listener;
    }


    /**
     * Sets up only the pinch detector; the list constructor below adds the bitmaps, the starting
     * zoom and the tap and drag gesture detector.
     */
    public PlanoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public PlanoView(Context context, List<Modulo> ListaModulos, List<ElementoDibujo> ListaElementos, String zona) {
        this(context, null, 0);
        modulos = ListaModulos;
        selectedCode = zona;
        elementos = ListaElementos;


        // The starting zoom fits the design width to the screen: a 1080 px screen with a 2160 px
        // design width starts at 0.5.
        zoom = AppUtils.getScreenWidth(context) / (float) Config.ANCHO_IMAGEN_PLANO_DESARROLLO;

        Resources resources = getResources();
        favoritoIcon = BitmapFactory.decodeResource(resources, R.drawable.favorito_plano);
        checkIcon = BitmapFactory.decodeResource(resources, R.drawable.check_plano);
        // Cargar la imagen desde los recursos drawable
        planoImage = BitmapFactory.decodeResource(resources, R.drawable.plano_custom);

        int anchoOriginal = planoImage.getWidth();
        int anchoNuevo = Config.ANCHO_IMAGEN_PLANO_DESARROLLO; // Nuevo ancho deseado
        // Rescales the background so its width equals the design width used for the starting zoom,
        // keeping the aspect ratio: a 2000x1000 image with a target of 1000 becomes 1000x500.
        if (anchoOriginal != anchoNuevo) {
            // Calcular el factor de escala basado en el ancho nuevo
            float factorEscala = (float) anchoNuevo / planoImage.getWidth();
            // Escalar la imagen manteniendo la relación de aspecto
            planoImage = Bitmap.createScaledBitmap(planoImage,
                    (int) (planoImage.getWidth() * factorEscala),
                    (int) (planoImage.getHeight() * factorEscala), true);
        }


        gestureDetector = new GestureDetectorCompat(context, new GestureListener());


        for (Modulo m : ListaModulos) {
            String mod_zon = m.Nombre.split("-")[0];
            String zona_zon = zona.split("-")[0];
            if (mod_zon.equals(zona_zon)) {
                double posx = m.posx;
                double posy = m.posy;
            }
        }
    }

    /**
     * Inverts onDraw's transform. The scale about focusX gives focusX + (screenX - focusX)/zoom,
     * then the pan is removed and the result is divided into plan units. With zoom 2, focusX 100,
     * panX 10 and escala 5, a tap at 300 gives 200, then (200 - 10)/5 = 38.
     */
    float screenToPlanoX(float screenX) {
        // Deshacer el zoom
        screenX = screenX - (screenX-focusX) * (zoom - 1) / zoom  ;
        screenX = (screenX - panX) / escala;

        return screenX;


    }
    /**
     * Same inversion for the vertical axis, using focusY and panY.
     */
    float screenToPlanoY(float screenY) {
        // Deshacer el zoom
        screenY = screenY - (screenY-focusY) * (zoom - 1) / zoom  ;
        screenY = (screenY - panY) / escala;

        return screenY;
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Scales about the focus, then translates by the pan; everything drawn until the matching
        // restore is in canvas units (plan units times escala).
        canvas.save();
        canvas.scale(zoom, zoom, focusX, focusY);
        canvas.translate(panX, panY);



        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paintText.setTextSize(5);
        paintText.setColor(Color.WHITE);
        paintText.setShadowLayer(0.0f, 0.0f, 0.0f, Color.DKGRAY);

        if (Config.TIENE_IMAGEN_FONDO_PLANO) {
        canvas.drawBitmap(planoImage, 0.0f, 0.0f, paintText);

        }

        // Each module's box starts at (posx + 40, posy - 80) in plan units and spans x by y;
        // polygons and elements use the same offset so they line up. With posx 10, x 20 and escala
        // 3, left is 150 and right is 210.
        for (Modulo m : modulos) {

            // Calcular las coordenadas basadas en los valores de 'x' e 'y'
            float left = (float) (m.posx + 40.00)* escala;
            float top = (float) (m.posy + (-80.0f)) * escala;
            float right = (float) ((m.posx + 40.00 + m.x) * escala);
            float bottom = (float) ((m.posy + (-80.0f) + m.y) * escala);

            // The tap point is converted back into canvas units to compare with the box; the
            // comparison uses the box as computed above, without the module's rotation.
            float escala_real_x = screenToPlanoX(tapX) * escala;
            float escala_real_y = screenToPlanoY(tapY) * escala;
            // Only the first module in list order that contains the tap is selected, because the
            // set selectedId stops later matches. A listener must be set before taps can land on
            // modules, since it is called directly.
            if (tapPending && selectedId == 0) {
                if (escala_real_x > left && escala_real_x < right) {
                    if (escala_real_y > top && escala_real_y < bottom) {
                        selectedId = m._id;
                        listener.onStandSeleccionado(m);
                        tapPending = false;
                    }
                }
            }
            // Pintar segun tipo

            if (favoritoNames != null && favoritoNames.contains(m.Nombre)) {
                canvas.drawBitmap(favoritoIcon, left, top, paintText);
            }
            if (checkNames != null && checkNames.contains(m.Nombre)) {
                canvas.drawBitmap(checkIcon, left, top, paintText);
            }


            // Red-listed modules get a stroked oval 5 units outside the box, drawn before the
            // fill.
            if (redNames != null && redNames.contains(m.Nombre.toUpperCase())) {
                paint.setColor(colorRojo);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawOval(new RectF(left - 5, top - 5, right + 5, bottom + 5), paint);
            }

            // Fill priority: gray by default; red when the name's prefix before '-' equals that of
            // selectedCode (A-12 matches A-3); otherwise green if the name is listed. The tapped
            // module's colorFondo overrides all of these.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GRAY);
            if (!selectedCode.equals("") && m.Nombre.split("-")[0].equals(selectedCode.split("-")[0])) {
                paint.setColor(colorRojo);
                paint.setStyle(Paint.Style.FILL);
            } else if (greenNames != null && greenNames.contains(m.Nombre.toUpperCase())) {
                paint.setColor(colorVerde);
                paint.setStyle(Paint.Style.FILL);
            }
            if (selectedId != 0 && m._id == selectedId) {
                paint.setColor(colorFondo);
                paint.setStyle(Paint.Style.FILL);
            }

            paint.setShadowLayer(8.0f, 5.0f, 5.0f, Color.DKGRAY);


            // Habilitar uso de ShadowLayer
            setLayerType(View.LAYER_TYPE_SOFTWARE, paint);


            // Si tiene ángulo, dibujarlo
            if (m.angulo != 0) {

                // Guardar el estado de transformación actual
                canvas.save();

                // Aplicar una rotación al canvas
                canvas.rotate((float) m.angulo, left, top);
            }
            // Consideramos un primer tipo, rectangulo
            if (m.lp == 0) {
                // lp 0 draws the box directly; any other value goes through buildPolygon.
                canvas.drawRect(left, top, right, bottom, paint);
            }
            // Resto de formas
            else {
                // Vertices come back in plan units and are scaled here. An lp that buildPolygon
                // has no case for yields an empty list, and get(0) then throws.
                List<PointF> vertices = buildPolygon(m.lp, (float) m.posx + 40.0f, (float) m.posy + (-80.0f),
                        (float) m.x, (float) m.y, (float) m.lx, (float) m.ly);

                Path polygonPath = new Path();
                polygonPath.moveTo(vertices.get(0).x * escala, vertices.get(0).y * escala);
                for (int i = 1; i < vertices.size(); i++) {
                    polygonPath.lineTo(vertices.get(i).x * escala, vertices.get(i).y * escala);
                }
                polygonPath.close();
                canvas.drawPath(polygonPath, paint);


            }
            // The name is drawn 1 and 6 units inside the top-left corner, inside any rotation, so
            // it turns with the shape.
            canvas.drawText(m.Nombre, left + 1, top + 6, paintText);

            // Volver al estado anterior para que solo se rote este
            if (m.angulo != 0) {
                // Matches the save made under the same angulo test; the rotation was about (left,
                // top), the box's corner.
                canvas.restore();
            }
        }
        // Clears a tap that hit no module, so later redraws do not test it again.
        tapPending = false;

//Elementos
        paint.setColor(Color.BLUE);
        // All elements share one blue stroke paint; the font size is set separately for each text
        // element.
        paint.setStyle(Paint.Style.STROKE);
        paintText.setColor(Color.MAGENTA);
        paintText.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setShadowLayer(8.0f, 1.0f, 1.0f, Color.DKGRAY);

        for (ElementoDibujo e : elementos) {
            // Endpoints use the same +40/-80 offset as modules. For rectangles and ellipses, x2
            // and y2 are a width and height rather than a corner, so they are only scaled.
            float elx1 = (float) ((e.x1 + 40.0) * escala);
            float ely1 = (float) ((e.y1 + -80.0) * escala);
            float elx2 = (float) ((e.x2 + 40.0) * escala);
            float ely2 = (float) ((e.y2 + -80.0) * escala);
            float widthfiguras = (float) (e.x2 * escala);
            float heightfiguras = (float) (e.y2 * escala);

            if (e.Tipo == 1) {
                // Es una línea
                canvas.drawLine(elx1, ely1, elx2, ely2, paint);
            }

            //Es texto
            if (e.Tipo == 3) {
                paintText.setShadowLayer(0.0f, 0.0f, 0.0f, Color.DKGRAY);
                // Text size is TamanyoFuente times fuente, for example 4 x 3 = 12; the text
                // baseline sits 7 units below y1.
                paintText.setTextSize((float) (e.TamanyoFuente * fuente));
                canvas.drawText(e.Texto, elx1, ely1 + 7, paintText);

            }

            //Es rectangulo
            if (e.Tipo == 2) {
                canvas.drawRect(elx1, ely1, elx1 + widthfiguras, ely1 + heightfiguras, paint);
            }
            //Es Elipse
            if (e.Tipo == 4) {
                canvas.drawOval(new RectF(elx1, ely1, elx1 + widthfiguras, ely1 + heightfiguras), paint);
            }
        }


        canvas.restore();
    }
    // Método para manejar los eventos táctiles
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. The pointer bookkeeping below only keeps activePointerId
        // and the last touch point valid for onScroll.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            // When the tracked finger lifts while another stays down, tracking moves to the other
            // of the first two pointers. The last touch point is reset to that finger so the drag
            // does not jump.
            if (action == MotionEvent.ACTION_POINTER_UP) {
                // Si se levanta el dedo activo, seguir con el otro
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    final int newPointerIndex;
                    if (pointerIndex == 0) {
                        newPointerIndex = 1;
                    } else {
                        newPointerIndex = 0;
                    }
                    lastTouchX = event.getX(newPointerIndex);
                    lastTouchY = event.getY(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
            }
        } else {
            // The gesture ended or was cancelled; no pointer is tracked until the next onDown.
            activePointerId = MotionEvent.INVALID_POINTER_ID;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }


    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Starts tracking the first pointer. Returning true is needed for the detector to go on to
         * report scroll, tap and double tap.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            //Aquí YA sabemos que es un gesto dentro del View
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            activePointerId = event.getPointerId(0);



            return true;
        }

        // Método para manejar el evento de toque único
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            //Aqui YA sabemos que es un toque corto
            tapX = e.getX();
            tapY = e.getY();
            // The hit test happens in the next onDraw, where the module boxes are computed.
            // Resetting selectedId lets that pass pick a new module, or none.
            tapPending = true;
            selectedId = 0;
            invalidate(); // Redibuja la vista para mostrar la selección
            return true;
        }

        /**
         * Computes its own delta from lastTouch instead of using distanceX/Y, so the finger switch
         * made in onTouchEvent is respected. Dividing by zoom turns screen pixels into pan units:
         * a 100 px drag at zoom 2 moves the pan by 50.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Si se está moviendo con un solo dedo, hay que arrastrar
            final int pointerIndex = e2.findPointerIndex(activePointerId);
            final float x = e2.getX(pointerIndex);
            final float y = e2.getY(pointerIndex);

            // Sólo mover si no está el escalador en marcha
            if (!scaleDetector.isInProgress()) {
                // Calcular la distancia que ha arrastrado recientemente
                final float dx = x - lastTouchX;
                final float dy = y - lastTouchY;

                // Actualizar arrastre
                panX += dx / zoom;
                panY += dy / zoom;

                invalidate();
            }
            // Recordar que cuando estemos en modo arrastrar a dos dedos, siempre se va a saltar el trozo anterior
            // por lo que el siguiente if del dedo arriba ocurrira y estará controlado

            // Recordar el último punto de toque
            lastTouchX = x;
            // Updated even during a pinch, so a drag resumes from the fingers' current place
            // without a jump.
            lastTouchY = y;

            return true;
        }

        // Método para manejar el evento de doble toque
        @Override
        public boolean onDoubleTap(MotionEvent e) {


            // Guardar la posición del doble toque para centrar el zoom
            focusX = e.getX() + (focusX-e.getX()) * (zoom - 1) / zoom;
            // The focus moves toward the tap by (zoom - 1)/zoom of the remaining distance. At zoom
            // 1 it lands on the tap (focus 0, tap 200 gives 200); at zoom 2 it moves half way
            // (gives 100). The zoom then doubles and is clamped between 0.1 and maxZoom.
            focusY = e.getY() + (focusY-e.getY()) * (zoom - 1) / zoom;

            // Aumentar el factor de escala
            zoom *= 2f;

            // Limitar el factor de escala a un rango válido
            zoom = Math.max(0.1f, Math.min(zoom, maxZoom));

            // Invalidar la vista para forzar el redibujado
            invalidate();
            return true;
        }
    }


    /**
     * Returns a module outline in plan units. x1,y1 is the top-left corner, x2,y2 the width and
     * height, and desp1,desp2 the horizontal and vertical size of a cut. Cases 1 to 4 remove a
     * desp1 by desp2 rectangle from the top-left, top-right, bottom-right and bottom-left corners.
     * Cases 11 to 14 cut the same corners diagonally. Unknown types give an empty list.
     */
    List<PointF> buildPolygon(int type, float x1, float y1, float x2, float y2, float desp1, float desp2) {
        List<PointF> vertices = new ArrayList<>();
        switch (type) {
            case 0:
                // Rectangulo
                vertices.add(new PointF(x1, y1));
                vertices.add(new PointF(x1 + x2, y1));
                vertices.add(new PointF(x1 + x2, y1 + y2));
                vertices.add(new PointF(x1, y1 + y2));
                break;
            case 1:
                // With x1 0, y1 0, x2 10, y2 10, desp1 2 and desp2 3 this gives (0,3) (2,3) (2,0)
                // (10,0) (10,10) (0,10), a square missing its 2 by 3 top-left corner.
                vertices.add(new PointF(x1, y1 + desp2));
                vertices.add(new PointF(x1 + desp1, y1 + desp2));
                vertices.add(new PointF(x1 + desp1, y1));
                vertices.add(new PointF(x1 + x2, y1));
                vertices.add(new PointF(x1 + x2, y1 + y2));
                vertices.add(new PointF(x1, y1 + y2));
                break;
            case 11:
                // Cuadrado cortado top-left
                vertices.add(new PointF(x1, y1 + desp2));
                vertices.add(new PointF(x1 + desp1, y1));
                vertices.add(new PointF(x1 + x2, y1));
                vertices.add(new PointF(x1 + x2, y1 + y2));
                vertices.add(new PointF(x1, y1 + y2));

                break;
            case 12:
                // Cuadrado cortado top-right
                vertices.add(new PointF(x1, y1));
                vertices.add(new PointF(x1 + x2 - desp1, y1));
                vertices.add(new PointF(x1 + x2, y1 + desp2));
                vertices.add(new PointF(x1 + x2, y1 + y2));
                vertices.add(new PointF(x1, y1 + y2));

                break;
            case 13:
                // Cuadrado cortado bottom-right
                vertices.add(new PointF(x1, y1));
                vertices.add(new PointF(x1 + x2, y1));
                vertices.add(new PointF(x1 + x2, y1 + y2 - desp2));
                vertices.add(new PointF(x1 + x2 - desp1, y1 + y2));
                vertices.add(new PointF(x1, y1 + y2));

                break;
            case 14:
                // Cuadrado cortado bottom-left
                vertices.add(new PointF(x1, y1));
                vertices.add(new PointF(x1 + x2, y1));
                vertices.add(new PointF(x1 + x2, y1 + y2));
                vertices.add(new PointF(x1 + desp1, y1 + y2));
                vertices.add(new PointF(x1, y1 + y2 - desp2));
                break;
            case 2:
                // Dibujar un polígono de 6 lados
                vertices.add(new PointF(x1, y1));
                vertices.add(new PointF(x1 + x2 - desp1, y1));
                vertices.add(new PointF(x1 + x2 - desp1, y1 + desp2));
                vertices.add(new PointF(x1 + x2, y1 + desp2));
                vertices.add(new PointF(x1 + x2, y1 + y2));
                vertices.add(new PointF(x1, y1 + y2));

                break;
            case 3:
                vertices.add(new PointF(x1, y1));
                vertices.add(new PointF(x1 + x2, y1));
                vertices.add(new PointF(x1 + x2, y1 + y2 - desp2));
                vertices.add(new PointF(x1 + x2 - desp1, y1 + y2 - desp2));
                vertices.add(new PointF(x1 + x2 - desp1, y1 + y2));
                vertices.add(new PointF(x1, y1 + y2));

                break;
            case 4:
                // Dibujar un polígono en L
                vertices.add(new PointF(x1, y1));
                vertices.add(new PointF(x1 + x2, y1));
                vertices.add(new PointF(x1 + x2, y1 + y2));
                vertices.add(new PointF(x1 + desp1, y1 + y2));
                vertices.add(new PointF(x1 + desp1, y1 + y2 - desp2));
                vertices.add(new PointF(x1, y1 + y2 - desp2));
                break;


        }
        return vertices;
    }


    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // El desplazamiento absorbe el cambio de foco, para que el plano no salte
            panX += (focusX - detector.getFocusX()) * (1 - zoom) / zoom;
            panY += (focusY - detector.getFocusY()) * (1 - zoom) / zoom;
            zoom *= detector.getScaleFactor();

            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            // Don't let the object get too small or too large.
            zoom = Math.max(minZoom, Math.min(zoom, maxZoom));
            //Solicitar el refresco del gráfico para que se pinte gradas al scale factor
            invalidate();
            return true;
        }
    }



}
