/*
 * Checks the driver screens opened from the main menu against the server the base class prepares:
 * service history, taxi stops and the workshop service form. Each test starts the app with
 * iniciar, moves through the drawer or the action menu, waits on what is on screen, then checks
 * both the UI and the operator console's key=value dump, read with estado and valor. The private
 * helpers at the end wrap repeated steps. They open the stop list or the workshop form, type a
 * query and pick from the list dialog the server fills, read the visible dialog message, flatten a
 * numbered list row, and collect the stop markers shown on the map.
 */
package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** Pantallas que el conductor abre desde el menú: historial, paraderos y servicio de taller. */
public class PantallasTest extends PruebaConServidor {

    @Test
    public void historialListaLosServiciosYAbreUnoSoloLectura() throws Exception {
        // Row 1 of the side drawer leads to the history list; tocarSeccion opens the drawer first
        // because the row is only reachable once it is laid out.
        tocarSeccion(iniciar(), 1);
        // Waiting for the older service's code as well as the activity type makes sure the rows
        // are filled, not just the empty list created.
        esperarQue(() -> tel.actual() instanceof ListaServHist && tel.pantalla().contains("250851"));
        Activity lista = tel.actual();
        // Rows come newest first, so 250860 at 18:40 precedes 250851 at 15:05; startsWith lets a
        // row carry more text after the passenger name.
        assertTrue(fila(lista, 0), fila(lista, 0).startsWith("250860 23/05/2024 18:40 Ana Torres"));
        assertTrue(fila(lista, 1), fila(lista, 1).startsWith("250851 23/05/2024 15:05 Luis Quispe"));

        // View id 5000 is row 0, the service 250860, following the 5000 + index numbering that
        // fila also relies on.
        lista.findViewById(5000).performClick();
        esperarQue(() -> tel.actual() instanceof ManServicio && tel.pantalla().contains("Servicio finalizado guardado"));
        Activity servicio = tel.actual();
        String pantalla = tel.pantalla();
        for (String dato : new String[]{"Transportes Andinos SAC", "Ana Torres", "Av. Larco 1150, Miraflores", "000455"})
            assertTrue(dato + " en " + pantalla, pantalla.contains(dato));
        // A finished service opens read-only: the finish button is gone, the document button
        // ignores taps, and the toll view below has no listener.
        assertEquals(View.GONE, servicio.findViewById(R.id.buttonFinalizar).getVisibility());
        assertFalse(servicio.findViewById(R.id.buttonNumDocum).isClickable());
        assertFalse(servicio.findViewById(6001).hasOnClickListeners());   // peaje del destino 1
        // Opening a past service must not load it as the current one, so the shared state in
        // claseVariables keeps service state 0.
        assertEquals(0, MenuPrincipal.claseVariables.idEstServ);
        // The server still holds 250860 in state 20, so viewing it sent no transition.
        assertEquals("20", valor(Telefono.operador("servicio?id=250860"), "estado"));
    }

    @Test
    public void paraderosSeListanYElRegistroMuestraLaColaEnElMapa() throws Exception {
        MenuPrincipal menu = iniciar();
        Activity lista = paraderos(menu);
        // fila joins a row's separate texts with spaces, which is why code and name compare as one
        // string.
        assertEquals("P01 Plaza San Martin 1", fila(lista, 0));
        assertEquals("P02 Ov. Gutierrez", fila(lista, 1));
        assertEquals("P03 Ov. Higuereta 2", fila(lista, 2));
        // Id 5002 is row 2, the stop P03.
        lista.findViewById(5002).performClick();
        assertTrue(tel.pantalla(), tel.pantalla().contains("Desea registrarse en el paradero?"));
        assertTrue(Telefono.pulsarEnDialogo("Aceptar"));
        // After registering, the app returns to the same menu instance, and its status line names
        // the stop.
        esperarQue(() -> tel.actual() == menu && tel.pantalla().contains("En paradero P03 (Ov. Higuereta"));
        String e = estado(Telefono.IMEI);
        // The console now has the unit in state 1, at stop P03, third in that stop's queue.
        assertEquals(e, "1", valor(e, "estunidad"));
        assertEquals(e, "P03", valor(e, "paradero"));
        assertEquals(e, "3", valor(e, "paradero.posicion"));
        GoogleMap mapa = mapa(menu);
        // Markers arrive asynchronously, so this waits up to 10 s for two of them before
        // comparing; movilesEnParadero sorts the snippets so map order doesn't matter.
        assertTrue(tel.esperar(10000, () -> movilesEnParadero(mapa).size() == 2));
        assertEquals(List.of("Movil: M087", "Movil: M130"), movilesEnParadero(mapa));
    }

    @Test
    public void conServicioEnCursoNoSeRegistraParaderoNiTaller() throws Exception {
        // The service is assigned before the app starts, so the app begins with a service in
        // progress.
        Telefono.operador("asignar?imei=" + Telefono.IMEI + "&idservicio=250885");
        MenuPrincipal menu = iniciar();
        paraderos(menu).findViewById(5002).performClick();
        assertTrue(Telefono.pulsarEnDialogo("Aceptar"));
        String aviso = "Tiene un servicio en proceso. Finalice el servicio";
        // The stop registration is refused with a toast, found with ShadowToast.showedToast.
        assertTrue(tel.esperar(15000, () -> ShadowToast.showedToast(aviso)));
        // The refusal leaves the stop list open; it is finished by hand so the menu can open the
        // workshop form next.
        assertTrue(tel.actual() instanceof ListaParaderos);
        tel.actual().finish();

        ManServTaller taller = taller(menu);
        buscar(taller, R.id.idTextCliente, R.id.imageButton01, "banco", "Banco Andino");
        buscar(taller, R.id.idTextDestino, R.id.imageButton04, "mira", "Miraflores");
        taller.findViewById(R.id.butEnvServT).performClick();
        assertTrue(Telefono.pulsarEnDialogo("Si"));
        // The workshop request is refused too, and this message includes the code of the service
        // in progress.
        assertTrue(tel.esperar(15000, () -> ShadowToast.showedToast("Tiene un servicio en proceso (250885). Finalice el servicio")));
        // The form stays open and is not finishing, so what the driver entered is kept.
        assertTrue(tel.actual() == taller && !taller.isFinishing());
        String e = estado(Telefono.IMEI);
        // Neither refusal changed the server: no stop, and the unit still holds 250885.
        assertEquals(e, "", valor(e, "paradero"));
        assertEquals(e, "250885", valor(e, "idservicio"));
    }

    @Test
    public void servicioDeTallerBuscaClienteUsuarioYZonasYSeRegistra() throws Exception {
        MenuPrincipal menu = iniciar();
        ManServTaller taller = taller(menu);
        EditText cliente = taller.findViewById(R.id.idTextCliente);
        // Typing then sending the keyboard's search action starts the same client search as the
        // magnifier button.
        cliente.setText("andinos");
        cliente.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        elegirEnLista("Transportes Andinos SAC");
        // Choosing the client also fills the origin zone and the voucher number, checked on the
        // next two lines.
        assertTrue(tel.esperar(15000, () -> texto(taller, R.id.idTextCliente).equals("Transportes Andinos SAC")));
        assertEquals("San Isidro", texto(taller, R.id.idTextOrigen));
        assertEquals("V-000123", texto(taller, R.id.textNumVale));
        buscar(taller, R.id.idTextUsuario, R.id.imageButton02, "ana", "Ana Torres");
        // The origin filled from the client is overridden here with another zone.
        buscar(taller, R.id.idTextOrigen, R.id.imageButton03, "lince", "Lince");
        buscar(taller, R.id.idTextDestino, R.id.imageButton04, "mira", "Miraflores");

        // Al girar la pantalla la actividad se rehace y lo elegido sigue, también el usuario.
        Activity girada = tel.pantallas.get(tel.pantallas.size() - 1).recreate().get();
        assertEquals("Ana Torres", texto(girada, R.id.idTextUsuario));
        girada.findViewById(R.id.butEnvServT).performClick();
        // tel.pantalla() is the failure message, so a missing confirmation shows what was on
        // screen.
        assertTrue(tel.pantalla(), Telefono.pulsarEnDialogo("Si"));
        // Back on the menu, the status reads in progress and the origin is shown as the chosen
        // zone with a "(zona)" suffix.
        esperarQue(() -> tel.actual() == menu && tel.pantalla().contains("Servicio en proceso")
                && tel.pantalla().contains("Lince (zona)"));
        String e = estado(Telefono.IMEI);
        // The server record holds the client, user and voucher ids, and two stops in origin then
        // destination order, each with its zone id.
        assertEquals(e, "2", valor(e, "servicio.estado"));
        assertEquals(e, "501", valor(e, "servicio.cliente"));
        assertEquals(e, "9001", valor(e, "servicio.usuario"));
        assertEquals(e, "V-000123", valor(e, "servicio.vale"));
        assertEquals(e, "104", valor(e, "servicio.parada.0.zona"));
        assertEquals(e, "103", valor(e, "servicio.parada.1.zona"));
    }

    @Test
    public void servicioDeTallerIncompletoDiceLoQueFalta() throws Exception {
        ManServTaller taller = taller(iniciar());
        // Sending the empty form lists every problem at once.
        taller.findViewById(R.id.butEnvServT).performClick();
        // The messages are joined by newlines in a fixed order: client, origin, destination,
        // voucher.
        assertEquals("Debe de seleccionar un cliente válido\nDebe de seleccionar una zona de origen válido\n"
                + "Debe de seleccionar una zona de destino válido\nDebe ingresar un número de vale", mensajeDeDialogo());
        assertTrue(Telefono.pulsarEnDialogo("Cerrar"));

        // Con el cliente elegido, teclear en su campo descarta la elección (no su zona ni su vale).
        buscar(taller, R.id.idTextCliente, R.id.imageButton01, "andinos", "Transportes Andinos SAC");
        // A real key press goes through the field's key handling, which is one of the two input
        // paths that must drop the choice.
        taller.findViewById(R.id.idTextCliente).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertFalse(texto(taller, R.id.idTextCliente).contains("Transportes"));
        taller.findViewById(R.id.butEnvServT).performClick();
        // Only client and destination are missing now: the origin zone and the voucher filled from
        // the client survive the dropped choice.
        assertEquals("Debe de seleccionar un cliente válido\nDebe de seleccionar una zona de destino válido", mensajeDeDialogo());
        // Nothing was sent, so the unit still has no service.
        assertEquals("", valor(estado(Telefono.IMEI), "idservicio"));

        // El teclado de pantalla no manda teclas: su texto también descarta la elección.
        assertTrue(Telefono.pulsarEnDialogo("Cerrar"));
        buscar(taller, R.id.idTextCliente, R.id.imageButton01, "andinos", "Transportes Andinos SAC");
        // commitText through the field's input connection imitates the on-screen keyboard, which
        // sends text rather than key events.
        taller.findViewById(R.id.idTextCliente).onCreateInputConnection(new EditorInfo()).commitText("x", 1);
        taller.findViewById(R.id.butEnvServT).performClick();
        assertEquals("Debe de seleccionar un cliente válido\nDebe de seleccionar una zona de destino válido", mensajeDeDialogo());
    }

    // ------------------------------------------------------------------ pasos

    private Activity paraderos(MenuPrincipal menu) {
        // The option goes through the menu's own onOptionsItemSelected, as a tap on the action bar
        // would.
        elegir(menu, R.id.action_paraderos);
        // The list counts as loaded once the last stop's name appears.
        esperarQue(() -> tel.actual() instanceof ListaParaderos && tel.pantalla().contains("Ov. Higuereta"));
        return tel.actual();
    }

    private ManServTaller taller(MenuPrincipal menu) {
        elegir(menu, R.id.action_servtaller);
        // The form needs no server data to open, so the wait is only for the activity.
        assertTrue(tel.esperar(10000, () -> tel.actual() instanceof ManServTaller));
        return (ManServTaller) tel.actual();
    }

    /** Escribe la consulta en el campo, pulsa su lupa y elige de la lista que trae el servidor. */
    private void buscar(Activity a, int campo, int lupa, String consulta, String eleccion) {
        ((EditText) a.findViewById(campo)).setText(consulta);
        // The magnifier starts the server search, whose results come back as a list dialog.
        a.findViewById(lupa).performClick();
        elegirEnLista(eleccion);
        // The choice is applied after the dialog click, possibly after another server reply, so
        // the field is polled rather than read once.
        assertTrue(eleccion, tel.esperar(15000, () -> texto(a, campo).equals(eleccion)));
    }

    private void elegirEnLista(String eleccion) {
        // Single-element arrays let the lambda pass out the list and position it found, which a
        // plain local could not.
        ListView[] lista = {null};
        int[] posicion = {-1};
        esperarQue(() -> {
            for (Dialog d : Telefono.dialogos()) {
                // Only an AlertDialog with a list is searched; any other dialog gives null and its
                // loop does not run.
                ListView l = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
                for (int i = 0; l != null && i < l.getCount(); i++) {
                    // String.valueOf compares the item's text form, so adapter items need not be
                    // strings, and a null item becomes "null" instead of throwing.
                    if (eleccion.equals(String.valueOf(l.getItemAtPosition(i)))) {
                        lista[0] = l;
                        posicion[0] = i;
                        return true;
                    }
                }
            }
            return false;
        });
        // esperarQue has already asserted a match, so lista[0] is set; the click passes no row
        // view and uses the position as the id.
        lista[0].performItemClick(null, posicion[0], posicion[0]);
    }

    private static String mensajeDeDialogo() {
        for (Dialog d : Telefono.dialogos()) {
            View m = d.findViewById(android.R.id.message);
            // Only a message that is shown counts, so a dialog that is still tracked but hidden is
            // skipped; with no visible message the method returns null.
            if (m instanceof TextView && m.isShown()) return ((TextView) m).getText().toString();
        }
        return null;
    }

    /** Los textos de una fila de lista (ids 5000 + índice), en una línea. */
    private static String fila(Activity a, int indice) {
        // The row's texts are trimmed and their newlines replaced by spaces, giving one-line
        // strings such as "P01 Plaza San Martin 1".
        return Telefono.textos(a.findViewById(5000 + indice)).trim().replace('\n', ' ');
    }

    private static List<String> movilesEnParadero(GoogleMap mapa) {
        // Only visible markers with the stop icon count, and their snippets are sorted so the
        // result does not depend on map order.
        return mapa.getMarkers().stream()
                .filter(m -> m.isVisible() && m.getIcon() != null && m.getIcon().getResourceId() == R.drawable.ic_pos_paradero)
                .map(Marker::getSnippet).sorted().collect(Collectors.toList());
    }
}
