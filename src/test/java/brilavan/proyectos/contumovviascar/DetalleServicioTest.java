/*
 * Robolectric tests drive the service detail screen (ManServicio) against the test server. Each
 * test first puts a service into the state it needs through operator calls and opens the detail
 * from the main menu. It then taps buttons that launch the entry screens (RegistrarDatos,
 * RegistrarSeleccion, RegistrarDocumPago) and checks two things: the reloaded labels on the
 * detail, and what the server stored, read back with Telefono.operador and valor. Screens open and
 * reload asynchronously, so every check polls a condition through tel.esperar on the shared phone
 * from PruebaConServidor.
 */
package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * El detalle del servicio en proceso (ManServicio modo 0) registra los extras de cada
 * destino, el vale y el documento de pago, y exige el que corresponda antes de finalizar.
 */
public class DetalleServicioTest extends PruebaConServidor {

    @Test
    public void losExtrasDeUnDestinoSeGuardanEnSuParada() throws Exception {
        ManServicio man = abrirDetalle(250874);
        // registrarDato gets both the typed value and the text the button must show afterwards,
        // e.g. "4.5" typed and "4.50" expected, so the check also covers the two-decimal
        // formatting.
        registrarDato(man, 6001, "Peaje:", "4.5", "4.50");
        registrarDato(man, 7001, "Estacionamiento:", "2", "2.00");
        registrarDato(man, 9001, "Tiemp espera(min):", "12", "12 min");
        // The air-conditioning extra uses a yes/no selection screen instead of the text form, so
        // it is driven by hand rather than through registrarDato.
        man.findViewById(8001).performClick();
        assertTrue(tel.pantalla(), tel.esperar(10000, () -> tel.actual() instanceof RegistrarSeleccion));
        assertEquals("Aire acondicionado:", texto(tel.actual(), R.id.labelIngDato));
        tel.actual().findViewById(R.id.radiobuttonYes).performClick();
        tel.actual().findViewById(R.id.buttonGuardarDato).performClick();
        // Waiting for both the same ManServicio instance and the button text "Yes" ensures the
        // detail has reloaded from the server, not merely regained focus.
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() == man && texto(man, 8001).equals("Yes")));

        String s = Telefono.operador("servicio?id=250874");
        // The expected string ends with an empty field: parada.1 holds every extra while
        // parada.0.peaje stays blank, which proves the values land on the destination stop and not
        // on the first one.
        assertEquals("4.50|2.00|Yes|12|", valor(s, "parada.1.peaje") + "|" + valor(s, "parada.1.estac") + "|"
                + valor(s, "parada.1.aire") + "|" + valor(s, "parada.1.tesp") + "|" + valor(s, "parada.0.peaje"));
        assertEquals("4.50", texto(man, R.id.textPeaje));
        assertEquals("32.30", texto(man, R.id.textTotContado));   // 18 + 4.50 + 2 + 3 (A/C) + 12 min x 0.40
    }

    @Test
    public void elDocumentoDePagoSeEligeDeLasSeriesDelServidorYHabilitaFinalizar() throws Exception {
        ManServicio man = abrirDetalle(250874);
        // Finalizing before a payment document exists must be refused with a dialog; closing it
        // with "Cerrar" returns control to the detail.
        man.findViewById(R.id.buttonFinalizar).performClick();
        assertTrue(tel.pantalla(), tel.pantalla().contains("Debe ingresar el documento de pago!"));
        assertTrue(Telefono.pulsarEnDialogo("Cerrar"));

        man.findViewById(R.id.buttonNumDocum).performClick();
        // The spinner count check waits until the series list has arrived from the server, because
        // the screen fills its lists after opening.
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() instanceof RegistrarDocumPago
                && ((Spinner) tel.actual().findViewById(R.id.idCombNumSerie)).getCount() > 0));
        Activity doc = tel.actual();
        Spinner tipos = doc.findViewById(R.id.idCombTipDocum), series = doc.findViewById(R.id.idCombNumSerie);
        assertEquals("Documento de pago:", texto(doc, R.id.labelIngDato));
        // elementos joins the items with spaces, so "BOLETA FACTURA" means exactly two types in
        // that order.
        assertEquals("BOLETA FACTURA", elementos(tipos));
        assertEquals("B001 B002", elementos(series));
        // Selecting index 1 (FACTURA) makes the screen reload the series for that type; the wait
        // expects the list to become just "F001".
        tipos.setSelection(1);
        assertTrue(elementos(series), tel.esperar(5000, () -> elementos(series).equals("F001")));
        ((EditText) doc.findViewById(R.id.textNumDocum)).setText("000457");
        doc.findViewById(R.id.buttonGuardarDato).performClick();
        // The document number shown on the detail button after the reload signals that the save
        // round-trip finished.
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() == man && texto(man, R.id.buttonNumDocum).equals("000457")));

        assertEquals("FACTURA F001", texto(man, R.id.idTipDocum) + " " + texto(man, R.id.idTextSerie));
        String s = Telefono.operador("servicio?id=250874");
        // The server keeps type, series and number as separate fields.
        assertEquals("FACTURA F001 000457", valor(s, "doc.tipo") + " " + valor(s, "doc.serie") + " " + valor(s, "doc.numero"));
        man.findViewById(R.id.buttonFinalizar).performClick();
        // Once the document is stored, Finalizar reaches the confirmation question instead of the
        // error.
        assertTrue(tel.pantalla(), tel.pantalla().contains("Desea finalizar el servicio?"));
    }

    @Test
    public void elDocumentoDePagoConservaLaSerieAlVolverYSinRespuestaNoSeCae() throws Exception {
        SharedPreferences prefs = preferencias();
        // Opening RegistrarDocumPago directly skips the main menu, so the host and application
        // path that the screen reads from preferences must be set first.
        prefs.edit().putString("host", Telefono.HOST).putString("urlaplicativo", "/viascar/").commit();
        // numserie B002 is not the first series for BOLETA, so its preselection below is
        // observable.
        Intent pedido = new Intent(tel.app, RegistrarDocumPago.class)
                .putExtra("tipdocum", "BOLETA").putExtra("numserie", "B002").putExtra("numdocum", "");
        Spinner series = tel.abrir(RegistrarDocumPago.class, pedido).findViewById(R.id.idCombNumSerie);
        assertTrue(tel.esperar(15000, () -> "B002".equals(series.getSelectedItem())));
        // Pausing and resuming triggers a fresh load of the lists; the assertion after it checks
        // that the reload keeps B002 instead of falling back to the first series.
        tel.pantallas.get(0).pause().resume();   // vuelve de otra pantalla: otra carga
        tel.esperar(2000);
        assertEquals("B002", series.getSelectedItem());

        // Sin respuesta del servidor las listas quedan vacías y guardar lo dice, sin caerse.
        prefs.edit().putString("host", Telefono.HOST + ":1").commit();
        // With ":1" appended, the host points at a port with no server, so every request fails.
        Activity doc = tel.abrir(RegistrarDocumPago.class, pedido);
        tel.esperar(2000);
        // With empty lists, saving must report the missing response by toast rather than throw.
        doc.findViewById(R.id.buttonGuardarDato).performClick();
        assertTrue(tel.esperar(5000, () -> ShadowToast.showedToast("No se obtuvo respuesta del servidor")));
    }

    @Test
    public void sinValeNoSeFinalizaYElValeSeRegistraDesdeElDetalle() throws Exception {
        // With service 250885, the missing item reported on Finalizar is the voucher number.
        ManServicio man = abrirDetalle(250885);
        man.findViewById(R.id.buttonFinalizar).performClick();
        assertTrue(tel.pantalla(), tel.pantalla().contains("Debe ingresar el número de vale!"));
        assertTrue(Telefono.pulsarEnDialogo("Cerrar"));

        // The voucher text is stored and shown verbatim, including the space and '#'.
        registrarDato(man, R.id.buttonNumVale, "Número de vale:", "V-000777 #2", "V-000777 #2");
        assertEquals("V-000777 #2", valor(Telefono.operador("servicio?id=250885"), "vale"));
        man.findViewById(R.id.buttonFinalizar).performClick();
        assertTrue(tel.pantalla(), tel.pantalla().contains("Desea finalizar el servicio?"));
    }

    @Test
    public void unMontoNoValidoSeRechazaConElAvisoDelServidorYElFormularioSigue() throws Exception {
        ManServicio man = abrirDetalle(250874);
        man.findViewById(6001).performClick();
        assertTrue(tel.pantalla(), tel.esperar(10000, () -> tel.actual() instanceof RegistrarDatos));
        Activity form = tel.actual();
        ((EditText) form.findViewById(R.id.editIngDatos)).setText("cinco");
        form.findViewById(R.id.buttonGuardarDato).performClick();
        assertTrue(tel.pantalla(), tel.esperar(15000,
                () -> "Monto no valido: cinco".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The short extra wait gives the form time to finish if it were going to, so the check
        // below is meaningful.
        tel.esperar(500);
        assertTrue("el formulario sigue abierto", tel.actual() == form && !form.isFinishing());
        // An empty value confirms the rejected amount was not stored.
        assertEquals("", valor(Telefono.operador("servicio?id=250874"), "parada.1.peaje"));
    }

    @Test
    public void enEsperaDeConfirmacionElDetalleNoDejaCambiarLosExtras() throws Exception {
        // The service is prepared by hand here instead of through abrirDetalle, registering one
        // more state code, "2", after "8" and "15"; the detail then shows the
        // waiting-for-confirmation label.
        long id = ServicioTest.servicioAsignado(imei());
        for (String codigo : new String[]{"8", "15", "2"}) ServicioTest.registrarEstado(id, codigo);
        MenuPrincipal menu = iniciar();
        assertEquals("Mostrar servicio", texto(menu, R.id.butAsigEstServ));
        menu.findViewById(R.id.butAsigEstServ).performClick();
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() instanceof ManServicio
                && texto(tel.actual(), R.id.labelManServicio).equals("**Espera de confirmación**")));
        Activity man = tel.actual();
        // In this state the Finalizar button is hidden.
        assertFalse("sin Finalizar", man.findViewById(R.id.buttonFinalizar).isShown());

        man.findViewById(6001).performClick();
        // assertFalse on esperar means the current screen must stay the detail for the whole 3 s,
        // so tapping an extra opens no form.
        assertFalse(tel.pantalla(), tel.esperar(3000, () -> tel.actual() != man));
    }

    // ------------------------------------------------------------------------------------------

    /** El servicio asignado a la unidad y llevado a "en proceso"; se abre su detalle desde la pantalla principal. */
    private ManServicio abrirDetalle(long id) throws Exception {
        Telefono.operador("asignar?imei=" + imei() + "&idservicio=" + id);
        ServicioTest.registrarEstado(id, "8");
        ServicioTest.registrarEstado(id, "15");
        MenuPrincipal menu = iniciar();
        menu.findViewById(R.id.butManServicio).performClick();
        // Waiting for Finalizar to be shown, not just for a ManServicio, excludes a detail that is
        // still loading.
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() instanceof ManServicio
                && tel.actual().findViewById(R.id.buttonFinalizar).isShown()));
        return (ManServicio) tel.actual();
    }

    /** Toca un botón del detalle, escribe el dato en RegistrarDatos, guarda y espera el detalle recargado. */
    private void registrarDato(ManServicio man, int boton, String titulo, String dato, String mostrado) {
        man.findViewById(boton).performClick();
        assertTrue(tel.pantalla(), tel.esperar(10000, () -> tel.actual() instanceof RegistrarDatos));
        Activity form = tel.actual();
        assertEquals(titulo, texto(form, R.id.labelIngDato));
        ((EditText) form.findViewById(R.id.editIngDatos)).setText(dato);
        form.findViewById(R.id.buttonGuardarDato).performClick();
        // Success is detected by the same detail instance being current again with the button
        // showing the formatted value mostrado.
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() == man && texto(man, boton).equals(mostrado)));
    }

    private static String elementos(Spinner s) {
        StringBuilder b = new StringBuilder();
        // Items are read by position through the adapter, so an empty spinner yields "".
        for (int i = 0; i < s.getCount(); i++) b.append(i > 0 ? " " : "").append(s.getItemAtPosition(i));
        return b.toString();
    }
}
