/*
 * Checks the main, detail and map screens against records that store() writes straight into the
 * local stores, with no server involved. The IDs lie above 127, outside Java's cache of small
 * boxed values, so the screens pass only when they compare equal IDs by value. The ministry IDs
 * 500 and 5000 also require matches on the whole ID. Every click or selection is followed by a
 * main-looper idle before the spinners, rows or texts are read.
 */
package ixdadex.hobotnica.com.ixdadex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ixdadex.hobotnica.com.ixdadex.domain.BaseDomain;
import ixdadex.hobotnica.com.ixdadex.domain.Departamento;
import ixdadex.hobotnica.com.ixdadex.domain.Localidad;
import ixdadex.hobotnica.com.ixdadex.domain.Ministerio;
import ixdadex.hobotnica.com.ixdadex.domain.Municipio;
import ixdadex.hobotnica.com.ixdadex.domain.Obra;
import ixdadex.hobotnica.com.ixdadex.ui.DetailActivity;
import ixdadex.hobotnica.com.ixdadex.ui.MapImageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
    }

    @Test
    public void mainScreenStartsWithTheDrawerPlaceholdersAndTheList() {
        IxdaDexMainActivity main = Robolectric.buildActivity(IxdaDexMainActivity.class).setup().get();

        // Position 0 of each drawer spinner is a prompt, so real entries start at position 1.
        assertEquals("Seleccione Estado", spinner(main, R.id.spinnerEstado).getItemAtPosition(0));
        assertEquals("Seleccione Departamento", spinner(main, R.id.spinnerDepartamento).getItemAtPosition(0));
        assertEquals("Seleccione Municipio", spinner(main, R.id.spinnerMunicipio).getItemAtPosition(0));
        assertEquals("Seleccione Localidad", spinner(main, R.id.spinnerLocalidad).getItemAtPosition(0));
        assertEquals("Seleccione Ministerio", spinner(main, R.id.spinnerMinisterio).getItemAtPosition(0));
        assertEquals(0, ((ListView) main.findViewById(R.id.listViewGeneric)).getAdapter().getCount());
        assertEquals("Total Obras=0", text(main, R.id.txtTotalobras));
    }

    @Test
    public void listShowsStoredObrasByNameWithTheirEstadoAndPlace() {
        store();
        IxdaDexMainActivity main = Robolectric.buildActivity(IxdaDexMainActivity.class).setup().get();

        // Borrada is missing because its BORRADO is true. " hospital Central" sorts last by its
        // letters, so its leading space does not affect the order.
        assertEquals(Arrays.asList("Acequia Sur", "Dique", "Escuela Norte", " hospital Central"), AppHarness.titles(main));
        assertEquals("Total Obras=4", text(main, R.id.txtTotalobras));
        ListView list = main.findViewById(R.id.listViewGeneric);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Acequia Sur", ((TextView) row.findViewById(R.id.txtTitulo)).getText().toString());
        // ESTADO 2 shows as Pendiente, and the subtitle is the department name, a dash, then the
        // localidad name: 300 and 413 give Rivadavia - La Bebida.
        assertEquals("Pendiente", ((TextView) row.findViewById(R.id.txtDescripcion)).getText().toString());
        assertEquals("Rivadavia - La Bebida", ((TextView) row.findViewById(R.id.txtSubtitulo)).getText().toString());
    }

    @Test
    public void drawerFiltersCascadeAndClear() {
        store();
        IxdaDexMainActivity main = Robolectric.buildActivity(IxdaDexMainActivity.class).setup().get();

        // Choosing Capital (200) leaves the prompt plus municipios 210 and 211, a count of 3.
        // Municipio 210 then leaves the prompt, Centro and Concepcion, and position 2, Concepcion
        // (411), matches only Escuela Norte.
        select(main, R.id.spinnerDepartamento, 1);
        assertEquals(3, spinner(main, R.id.spinnerMunicipio).getCount());
        select(main, R.id.spinnerMunicipio, 1);
        assertEquals(3, spinner(main, R.id.spinnerLocalidad).getCount());
        select(main, R.id.spinnerLocalidad, 2);
        main.findViewById(R.id.btnSearch).performClick();
        assertEquals(Arrays.asList("Escuela Norte"), AppHarness.titles(main));

        // Clear shows all four again and reopens the drawer with every localidad listed: the
        // prompt plus four gives 5.
        main.findViewById(R.id.btnClearbutton).performClick();
        AppHarness.idle();
        assertEquals("Total Obras=4", text(main, R.id.txtTotalobras));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.computeScroll(); // the settle step of a drawn frame, which Robolectric does not draw
        AppHarness.idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(5, spinner(main, R.id.spinnerLocalidad).getCount());

        select(main, R.id.spinnerMinisterio, 1); // 500, whose digits begin Salud's 5000
        main.findViewById(R.id.btnSearch).performClick();
        // Three undeleted obras (601, 602 and 604) have MINISTERIO 500, and with a ministry filter
        // the label carries the ministry name.
        assertEquals("Total ObrasEducacion=3", text(main, R.id.txtTotalobras));

        main.findViewById(R.id.btnClearbutton).performClick();
        AppHarness.idle();
        // Position 2 keeps only Acequia Sur; Borrada also has ESTADO 2 but is deleted.
        select(main, R.id.spinnerEstado, 2);
        main.findViewById(R.id.btnSearch).performClick();
        assertEquals(Arrays.asList("Acequia Sur"), AppHarness.titles(main));

        main.findViewById(R.id.btnClearbutton).performClick();
        AppHarness.idle();
        ((EditText) main.findViewById(R.id.editNombre)).setText("dique");
        main.findViewById(R.id.btnSearch).performClick();
        assertEquals(Arrays.asList("Dique"), AppHarness.titles(main));
    }

    @Test
    public void rowOpensDetailWithNamesFromTheStoresAndAMarker() {
        store();
        IxdaDexMainActivity main = Robolectric.buildActivity(IxdaDexMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listViewGeneric);
        // Position 2 in name order is Escuela Norte, the only record with financing, an amount and
        // coordinates.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);

        Intent intent = shadowOf(main).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals("Nombre: Escuela Norte", text(detail, R.id.txtNombre));
        assertEquals("Estado: Finalizado", text(detail, R.id.txtESTADO));
        assertEquals("Departamento: Capital", text(detail, R.id.txtDepartamento));
        assertEquals("MUNICIPIO: Capital", text(detail, R.id.txtMUNICIPIO));
        assertEquals("LOCALIDAD: Concepcion", text(detail, R.id.txtLOCALIDAD));
        assertEquals("MINISTERIO: Educacion", text(detail, R.id.txtMINISTERIO));
        assertEquals("TIPO FINANCIACION: Nacional", text(detail, R.id.txtTIPO_FINANCIACION));
        // The expected text is built with the default locale's currency format, the same one the
        // screen uses.
        assertEquals("MONTO: " + NumberFormat.getCurrencyInstance().format(1250000.5), text(detail, R.id.txtMONTO));
        // A record with no description shows No definido.
        assertEquals("Descripcion: No definido", text(detail, R.id.txtDescripcion));

        AppHarness.idle();
        final List<GoogleMap> maps = new ArrayList<>();
        ((MapFragment) detail.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(maps::add);
        AppHarness.idle();
        GoogleMap map = maps.get(0);
        assertEquals(1, map.getMarkers().size());
        // The marker sits at the record's LATITUD and LONGITUD, and the camera centres on it at
        // zoom 16.
        assertEquals(-31.54, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(-68.53, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals(-31.54, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void mapaButtonOpensTheZoomableWorksMap() {
        IxdaDexMainActivity main = Robolectric.buildActivity(IxdaDexMainActivity.class).setup().get();
        main.findViewById(R.id.btnMapa).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        MapImageActivity mapImage = Robolectric.buildActivity(MapImageActivity.class, intent).setup().get();
        ImageView image = mapImage.findViewById(R.id.imageMapobras);
        Drawable mapaobras = app.getResources().getDrawable(R.drawable.mapaobras);
        // Two loads of a resource give different Drawable objects, so their intrinsic sizes are
        // compared instead.
        assertEquals(mapaobras.getIntrinsicWidth(), image.getDrawable().getIntrinsicWidth());
        assertEquals(mapaobras.getIntrinsicHeight(), image.getDrawable().getIntrinsicHeight());
        // MATRIX draws the image through a matrix the screen can change, not a fixed fit.
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
    }

    @Test
    public void zoomKeysGrowAndShrinkTheLogoDownToTen() throws Exception {
        MapImageActivity mapImage = Robolectric.buildActivity(MapImageActivity.class).setup().get();
        // Zoom is an inner class, so it is built on the activity, which is also passed as its
        // Context.
        MapImageActivity.Zoom zoom = mapImage.new Zoom(mapImage);
        zoom.layout(0, 0, 200, 200);
        // The drawable is private; reflection reads the bounds that draw sets.
        Field image = MapImageActivity.Zoom.class.getDeclaredField("image");
        image.setAccessible(true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));

        zoom.draw(canvas);
        // In a 200 by 200 view the logo is centred with a half-size of 20: 80 to 120. Each up key
        // adds 10, giving 30 (70 to 130), and each down key takes off 10, stopping at 10. So three
        // downs give 20, then 10, then 10 again: 90 to 110.
        assertEquals(new Rect(80, 80, 120, 120), ((Drawable) image.get(zoom)).getBounds());
        zoom.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        zoom.draw(canvas);
        assertEquals(new Rect(70, 70, 130, 130), ((Drawable) image.get(zoom)).getBounds());
        for (int i = 0; i < 3; i++) {
            zoom.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        zoom.draw(canvas);
        assertEquals(new Rect(90, 90, 110, 110), ((Drawable) image.get(zoom)).getBounds());
    }

    /** Stores the lists as the sync does, with IDs above 127. */
    private void store() {
        // The records carry no creation date; save inserts one into each.
        save(new Departamento(), Departamento.class, "{ID:200,Nombre:'Capital'}", "{ID:300,Nombre:'Rivadavia'}");
        save(new Municipio(), Municipio.class, "{ID:210,NOMBRE:'Capital',DEPARTAMENTO:200}",
                "{ID:211,NOMBRE:'Desamparados',DEPARTAMENTO:200}", "{ID:310,NOMBRE:'Rivadavia',DEPARTAMENTO:300}");
        save(new Localidad(), Localidad.class, "{ID:410,NOMBRE:'Centro',MUNICIPIO:210}",
                "{ID:411,NOMBRE:'Concepcion',MUNICIPIO:210}", "{ID:412,NOMBRE:'Desamparados Sur',MUNICIPIO:211}",
                "{ID:413,NOMBRE:'La Bebida',MUNICIPIO:310}");
        save(new Ministerio(), Ministerio.class, "{ID:500,NOMBRE:'Educacion'}", "{ID:5000,NOMBRE:'Salud'}");
        save(new Obra(), Obra.class,
                "{ID:600,NOMBRE:' hospital Central',ESTADO:4,MINISTERIO:5000,DEPARTAMENTO:200,MUNICIPIO:210,LOCALIDAD:410,BORRADO:false}",
                "{ID:601,NOMBRE:'Escuela Norte',ESTADO:1,MINISTERIO:500,DEPARTAMENTO:200,MUNICIPIO:210,LOCALIDAD:411,BORRADO:false,"
                        + "TIPO_FINANCIACION:2,MONTO:1250000.5,LATITUD:-31.54,LONGITUD:-68.53}",
                "{ID:602,NOMBRE:'Acequia Sur',ESTADO:2,MINISTERIO:500,DEPARTAMENTO:300,MUNICIPIO:310,LOCALIDAD:413,BORRADO:false}",
                "{ID:603,NOMBRE:'Borrada',ESTADO:2,MINISTERIO:500,DEPARTAMENTO:200,MUNICIPIO:210,LOCALIDAD:410,BORRADO:true}",
                "{ID:604,NOMBRE:'Dique',ESTADO:3,MINISTERIO:500,DEPARTAMENTO:200,MUNICIPIO:211,LOCALIDAD:412,BORRADO:false}");
    }

    private void save(BaseDomain handler, Class<?> type, String... records) {
        List<Object> list = new ArrayList<>();
        for (String record : records) {
            // Obra's date field is FECHA_CREACION; the other types use created_at.
            String date = type == Obra.class ? "FECHA_CREACION" : "created_at";
            // Inserting right after the opening brace makes the date the first field; Gson's
            // default lenient parsing accepts the unquoted keys and single-quoted strings.
            list.add(new Gson().fromJson(record.replace("{", "{" + date + ":'2020-01-01 00:00:00',"), type));
        }
        handler.updatestoreList(list, app);
    }

    private static void select(IxdaDexMainActivity main, int id, int position) {
        // The idle lets the selection listener run and refill the spinners that depend on this
        // one.
        spinner(main, id).setSelection(position);
        AppHarness.idle();
    }

    private static Spinner spinner(IxdaDexMainActivity main, int id) {
        return main.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
