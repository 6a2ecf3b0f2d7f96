package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base de las pruebas de trabajos: el servidor de reemplazo con sus datos iniciales y un teléfono
 * con permisos, el IMEI del equipo principal y una posición GPS en Lima.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaConServidor {

    protected Telefono tel;

    @Before
    public void prepararTelefono() throws Exception {
        Telefono.servidor();
        Telefono.operador("reiniciar");
        tel = new Telefono(imei());
        tel.posicion(-12.0921, -77.0334);
    }

    protected String imei() {
        return Telefono.IMEI;
    }

    @After
    public void apagarTelefono() {
        tel.apagar();
    }

    /**
     * Arranca la app por Main, como el teléfono, hasta el menú principal con el panel cargado y su
     * propia lectura del servidor terminada (cargarmenu vuelve a false).
     */
    protected MenuPrincipal iniciar() {
        tel.abrir(Main.class);
        tel.esperar(20000, () -> tel.actual() instanceof MenuPrincipal
                && tel.pantalla().contains(MenuPrincipal.claseVariables.idVehiculo + " - ")
                && !preferencias().getBoolean("cargarmenu", true));
        return (MenuPrincipal) tel.actual();
    }

    /** Elige una opción del menú principal, como el conductor en la barra de acciones. */
    protected static void elegir(MenuPrincipal menu, int id) {
        MenuBuilder opciones = new MenuBuilder(menu);
        menu.getMenuInflater().inflate(R.menu.main, opciones);
        menu.onOptionsItemSelected(opciones.findItem(id));
    }

    /** Espera hasta 15 s; si no se cumple, falla mostrando la pantalla de ese momento. */
    protected void esperarQue(BooleanSupplier condicion) {
        boolean cumplida = tel.esperar(15000, condicion);
        Activity a = tel.actual();
        assertTrue((a == null ? "(ninguna)" : a.getClass().getSimpleName()) + "\n" + tel.pantalla(), cumplida);
    }

    /** El mapa del fragmento UbicGpsMovil del menú principal. */
    protected GoogleMap mapa(MenuPrincipal menu) {
        Fragment ubicacion = menu.getSupportFragmentManager().findFragmentById(R.id.container);
        SupportMapFragment mapa = (SupportMapFragment) ubicacion.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] listo = {null};
        mapa.getMapAsync(m -> listo[0] = m);
        assertTrue(tel.esperar(5000, () -> listo[0] != null));
        return listo[0];
    }

    /** Una petición de la app al servidor (/viascar/...), para dejar los datos de partida; debe responder 0. */
    protected static void pedir(String ruta) throws Exception {
        String r = Telefono.leer("viascar/" + ruta);
        assertTrue(r, r.startsWith("0|"));
    }

    /** Abre el menú lateral y toca una de sus filas. */
    protected void tocarSeccion(MenuPrincipal menu, int fila) {
        ((DrawerLayout) menu.findViewById(R.id.drawer_layout)).openDrawer(menu.findViewById(R.id.navigation_drawer), false);
        tel.paso();
        ListView lista = (ListView) menu.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, fila);
    }

    /** Las preferencias de la app. */
    protected SharedPreferences preferencias() {
        return tel.app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /** Lo que la consola del operador sabe de un equipo, en líneas clave=valor. */
    protected static String estado(String imei) {
        try {
            return Telefono.operador("estado?imei=" + imei) + "\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** El valor de una clave en un volcado clave=valor de la consola del operador. */
    protected static String valor(String volcado, String clave) {
        for (String linea : volcado.split("\n")) if (linea.startsWith(clave + "=")) return linea.substring(clave.length() + 1);
        throw new AssertionError("sin " + clave + " en:\n" + volcado);
    }

    /** Un campo privado de un objeto de la app. */
    protected static Object campo(Object o, String nombre) {
        try {
            Field f = o.getClass().getDeclaredField(nombre);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static String texto(Activity pantalla, int id) {
        View v = pantalla.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }
}
