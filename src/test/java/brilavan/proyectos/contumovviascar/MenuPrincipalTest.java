/*
 * Robolectric tests for the main menu start it with iniciar, touch side-menu sections, toolbar
 * items or the state icon, and check the fragment in the container, the shown texts and the unit
 * status the server reports through estado. Server-side changes are made with pedir or
 * Telefono.operador, and tel.esperar polls until asynchronous loads reach the screen.
 */
package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MenuPrincipalTest extends PruebaConServidor {

    /** La sección del mapa del menú lateral pone el panel de la unidad. */
    @Test
    public void seccionMapaMuestraElPanelDeLaUnidad() {
        MenuPrincipal menu = iniciar();
        // The fragment before the tap is kept so the wait succeeds only once a new instance has
        // replaced it.
        Fragment antes = contenido(menu);
        tocarSeccion(menu, 0);
        // The view must exist and contain "Disponible" because the panel fills its texts after
        // loading the unit.
        assertTrue(tel.esperar(10000, () -> contenido(menu) != antes && contenido(menu) instanceof UbicGpsMovil
                && contenido(menu).getView() != null && Telefono.textos(contenido(menu).getView()).contains("Disponible")));
        assertTrue(tel.pantalla(), Telefono.textos(contenido(menu).getView()).contains("M102 - 1045"));
    }

    /** Al girar el teléfono la pantalla se rehace con el panel de la unidad. */
    @Test
    public void alGirarElTelefonoVuelveElPanel() {
        MenuPrincipal menu = iniciar();
        // The last controller in tel.pantallas belongs to the newest activity, the menu just
        // started.
        ActivityController<? extends Activity> c = tel.pantallas.get(tel.pantallas.size() - 1);
        // Switching qualifiers and delivering the configuration change before recreate makes the
        // new instance start in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(new Configuration(tel.app.getResources().getConfiguration()));
        c.recreate();
        // recreate builds a new MenuPrincipal in the same controller; assertNotSame proves it is a
        // different object.
        MenuPrincipal girado = (MenuPrincipal) c.get();
        assertNotSame(menu, girado);
        assertTrue(tel.pantalla(), tel.esperar(10000, () -> tel.pantalla().contains("M102 - 1045")
                && tel.pantalla().contains("Disponible")));
        assertTrue(contenido(girado) instanceof UbicGpsMovil);
    }

    /** "Actualizar" vuelve a leer la unidad del servidor (la central cambió el estado sin aviso). */
    @Test
    public void actualizarTraeElEstadoDelServidor() throws Exception {
        MenuPrincipal menu = iniciar();
        // The command changes the unit state on the server without notifying the phone, so after
        // the short wait the screen must still show the old label.
        pedir("javasis/EjecCommand.asp?comando=1&codvehiculo=M102&idequipocel=37&codestUnidad=3");
        tel.esperar(1500);
        assertTrue(tel.pantalla(), tel.pantalla().contains("Disponible"));
        elegir(menu, R.id.action_actualizar);
        assertTrue(tel.pantalla(), tel.esperar(10000, () -> tel.pantalla().contains("Almuerzo")));
    }

    /** Salir sin servicio pregunta, avisa al servidor y apaga todo. */
    @Test
    public void salirSinServicioCierraSesionYServicios() throws Exception {
        MenuPrincipal menu = iniciar();
        // Section 2 asks for exit confirmation; tel.paso runs pending work so the dialog is
        // actually shown before it is read.
        tocarSeccion(menu, 2);
        tel.paso();
        assertTrue(tel.pantalla(), tel.pantalla().contains("En realidad desea salir?"));
        assertTrue(Telefono.pulsarEnDialogo("Si"));
        // Exit is complete only when no activity is current and the list of running services is
        // empty.
        assertTrue(tel.esperar(15000, () -> tel.actual() == null && tel.servicios.isEmpty()));
        assertTrue(menu.isFinishing());
        assertTrue(estado(Telefono.IMEI).contains("sesion=cerrada"));
        // The socket closes after the session does, so this check waits instead of reading once.
        assertTrue(estado(Telefono.IMEI), tel.esperar(5000, () -> estado(Telefono.IMEI).contains("socket=no")));
    }

    /** Con un servicio en curso no deja salir. */
    @Test
    public void salirConServicioLoImpide() throws Exception {
        Telefono.operador("asignar?imei=" + Telefono.IMEI + "&idservicio=250885");
        MenuPrincipal menu = iniciar();
        tocarSeccion(menu, 2);
        tel.esperar(1000);
        assertTrue(tel.pantalla(), tel.pantalla().contains("Tiene un servicio en proceso. Finalice el servicio"));
        assertFalse(tel.pantalla().contains("En realidad desea salir?"));
        assertSame(menu, tel.actual());
        // All three background services stay up because the exit was refused.
        assertEquals(3, tel.servicios.size());
        assertTrue(estado(Telefono.IMEI).contains("sesion=activa"));
    }

    /** El estado elegido en el menú del icono llega al servidor y cambia la etiqueta. */
    @Test
    public void estadoElegidoLlegaAlServidor() {
        MenuPrincipal menu = iniciar();
        menu.findViewById(R.id.icoEstUnidad).performClick();
        tel.paso();
        // The state menu opens as a popup list whose items are MenuItems, so the refreshment
        // option is found by id rather than by position.
        ListView lista = (ListView) shadowOf(tel.app).getLatestPopupWindow().getContentView();
        ListAdapter items = lista.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == R.id.set_refrigerio) {
                // performItemClick with the item's own view simulates the user's tap on that row.
                lista.performItemClick(items.getView(i, null, lista), i, i);
            }
        }
        assertTrue(tel.pantalla(), tel.esperar(10000, () -> tel.pantalla().contains("Almuerzo")));
        assertTrue(estado(Telefono.IMEI).contains("estunidad=3"));
    }

    private static Fragment contenido(MenuPrincipal menu) {
        // The container's fragment is looked up on each call, so it reflects replacements made
        // after the menu started.
        return menu.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
