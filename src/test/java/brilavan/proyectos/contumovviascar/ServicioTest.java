/*
 * Carries an accepted service through the app against the server, and checks that each screen and
 * the server's state code move together. servicioAsignado creates and assigns a service through
 * operator calls, and registrarEstado sends a transition the same way the app does; both run
 * before iniciar so the app starts from that state. The tests then press buttons, confirm each
 * dialog with pulsarYConfirmar, and compare the menu's status text with the state read back
 * through valor. Operator calls made while the app runs, such as cancelling or pricing, check that
 * the app reacts on its own.
 */
package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * El servicio aceptado avanza desde la pantalla principal hasta la espera de
 * confirmación; la lista de pendientes acepta el primero; la confirmación cierra el servicio tarifado.
 */
public class ServicioTest extends PruebaConServidor {

    @Test
    public void elServicioAceptadoLlegaAlPuntoSeIniciaYSeFinaliza() throws Exception {
        // The service exists before the app starts, so the menu opens already showing it.
        long id = servicioAsignado(imei());
        MenuPrincipal menu = iniciar();
        assertEquals(tel.pantalla(), "Servicio Aceptado", texto(menu, R.id.txtEstServicio));

        pulsarYConfirmar(menu, R.id.butAsigEstServ, "Desea reportar unidad en el punto?");
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> texto(menu, R.id.txtEstServicio).equals("Unidad en el punto")));
        // The server moves to state 15 only after the confirmed step.
        assertEquals("15", valor(Telefono.operador("servicio?id=" + id), "estado"));

        pulsarYConfirmar(menu, R.id.butAsigEstServ, "Desea poner en proceso el servicio?");
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> texto(menu, R.id.txtEstServicio).equals("Servicio en proceso")));
        // The same button now advances to in progress, state 2, since its action follows the
        // current state.
        assertEquals("2", valor(Telefono.operador("servicio?id=" + id), "estado"));

        menu.findViewById(R.id.butManServicio).performClick();
        // ManServicio shows the finish button only when the service is in progress, so waiting for
        // it to be shown also checks that state.
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() instanceof ManServicio
                && tel.actual().findViewById(R.id.buttonFinalizar).isShown()));
        pulsarYConfirmar(tel.actual(), R.id.buttonFinalizar, "Desea finalizar el servicio?");
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() == menu
                && texto(menu, R.id.txtEstServicio).equals("**Espera de confirmación**")));
        // A running animation on the status text shows it is blinking while it waits.
        assertNotNull("el estado parpadea", menu.findViewById(R.id.txtEstServicio).getAnimation());
        assertEquals("10", valor(Telefono.operador("servicio?id=" + id), "estado"));
    }

    @Test
    public void elServicioAnuladoPorLaBaseSeCierraDesdeSuDialogo() throws Exception {
        long id = servicioAsignado(imei());
        MenuPrincipal menu = iniciar();
        // The cancellation is made on the server while the app is on the menu; nothing in the app
        // is touched.
        assertTrue(Telefono.operador("anular?idservicio=" + id).startsWith("0|"));
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() instanceof AlertServicioMan));
        assertTrue(tel.pantalla(), tel.pantalla().contains("Servicio en proceso anulado"));
        tel.actual().findViewById(R.id.butCerrarAlertReserv).performClick();

        // The notice includes the service code.
        String aviso = "El Servicio fue anulado. CodSeparación: " + id;
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() == menu && tel.pantalla().contains(aviso)));
        assertTrue(Telefono.pulsarEnDialogo("Cerrar"));
        // The unit panel becomes visible and reads Disponible once the dialog is closed.
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> menu.findViewById(R.id.layoutEstUnidad).isShown()
                && texto(menu, R.id.txtEstUnidad).equals("Disponible")));
        String estado = estado(imei());
        assertEquals("", valor(estado, "idservicio"));
        assertEquals("4", valor(estado, "estunidad"));
        // The server records state 14 for the cancelled service and frees the unit, which returns
        // to state 4.
        assertEquals("14", valor(Telefono.operador("servicio?id=" + id), "estado"));
    }

    @Test
    public void unPasoQueElServidorRechazaDejaElEstadoComoEstaba() throws Exception {
        long id = servicioAsignado(imei());
        MenuPrincipal menu = iniciar();
        // These transitions reach the server after the app has loaded the service, so the app
        // still shows it as accepted.
        registrarEstado(id, "8");
        registrarEstado(id, "15");   // en la central el servicio ya está en proceso
        pulsarYConfirmar(menu, R.id.butAsigEstServ, "Desea reportar unidad en el punto?");
        String aviso = "El servicio " + id + " esta en proceso: no se puede registrar llegada";
        // The rejection text comes from the server and names the service.
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> aviso.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals("Servicio Aceptado", texto(menu, R.id.txtEstServicio));
        // Neither the status nor the button's next step advanced after the rejection.
        assertEquals("Unidad en el punto", texto(menu, R.id.butAsigEstServ));
    }

    @Test
    public void laListaDePendientesSeAbreDesdeElMenuYAceptaElPrimero() throws Exception {
        MenuPrincipal menu = iniciar();
        TableLayout tabla = abrirPendientes(menu);
        String filas = Telefono.textos(tabla);
        // Two pending services are listed, the earlier one first.
        assertEquals(filas, 2, tabla.getChildCount());
        assertTrue(filas, filas.startsWith("24/05/2024 09:15\nClinica Santa Rosa\nAv. Arequipa 2020, Lince\n"
                + "24/05/2024 10:00\nTransportes Andinos SAC\nAv. Javier Prado Este 450, San Isidro"));

        // Row 0 is service 250874, as the check below on the server record shows.
        tabla.getChildAt(0).performClick();
        assertTrue(tel.pantalla(), tel.esperar(5000, () -> tel.pantalla().contains("Desea aceptar o rechazar el servicio?")));
        assertTrue(Telefono.pulsarEnDialogo("Aceptar"));
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() == menu
                && texto(menu, R.id.txtEstServicio).equals("Servicio Aceptado")));
        String servicio = Telefono.operador("servicio?id=250874");
        assertEquals("8", valor(servicio, "estado"));
        assertEquals("M102", valor(servicio, "vehiculo"));
        // Accepting also moves the unit to state 2.
        assertEquals("2", valor(estado(imei()), "estunidad"));
    }

    @Test
    public void aceptarUnServicioYaTomadoMuestraElAvisoDelServidor() throws Exception {
        MenuPrincipal menu = iniciar();
        TableLayout tabla = abrirPendientes(menu);
        Activity lista = tel.actual();
        // Another unit takes 250874 after the list has loaded, so the list on screen is out of
        // date.
        Telefono.operador("asignar?imei=" + Telefono.IMEI_SIN_APROVISIONAR + "&idservicio=250874");

        tabla.getChildAt(0).performClick();
        assertTrue(Telefono.pulsarEnDialogo("Aceptar"));
        assertTrue(tel.pantalla(), tel.esperar(15000,
                () -> "El servicio ya fue tomado por otra unidad".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The refusal keeps the list open instead of returning to the menu.
        assertTrue("la lista sigue abierta", tel.actual() == lista && !lista.isFinishing());
        assertEquals("", valor(estado(imei()), "idservicio"));
        // The service stays with the other unit, and this one still has none.
        assertEquals("M120", valor(Telefono.operador("servicio?id=250874"), "vehiculo"));
    }

    @Test
    public void elServicioTarifadoSeConfirmaConSusTotales() throws Exception {
        long id = servicioAsignado(imei());
        // The three transitions are sent in this order before the app starts, so iniciar finds the
        // service waiting for confirmation.
        for (String codigo : new String[]{"8", "15", "2"}) registrarEstado(id, codigo);
        MenuPrincipal menu = iniciar();
        assertEquals("**Espera de confirmación**", texto(menu, R.id.txtEstServicio));

        // The operator sets the fare while the app runs, and the app raises the alert screen by
        // itself.
        assertTrue(Telefono.operador("tarifar?idservicio=" + id + "&tarifa=24.50").startsWith("0|"));
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() instanceof AlertServicioMan));
        tel.actual().findViewById(R.id.butCerrarAlertReserv).performClick();
        // The wait includes the cash total being filled, because the totals arrive after the
        // screen opens.
        assertTrue(tel.pantalla(), tel.esperar(20000, () -> tel.actual() instanceof ConfServicio
                && !texto(tel.actual(), R.id.textTotContado).isEmpty()));
        Activity conf = tel.actual();
        assertEquals(String.valueOf(id), texto(conf, R.id.textCodSeparacion));
        // With a 24.50 cash fare, the cash total is 24.50, credit is 0.00 and the subtotal shown
        // is 24.50.
        assertEquals("24.50", texto(conf, R.id.textTotContado));
        assertEquals("0.00", texto(conf, R.id.textTotCredito));
        assertEquals("24.50", texto(conf, R.id.textSubTotCred));

        conf.findViewById(R.id.butCerrarConf).performClick();
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() == menu
                && menu.findViewById(R.id.layoutEstUnidad).isShown()));
        // Closing the confirmation moves the service to state 20 and frees the unit.
        assertEquals("20", valor(Telefono.operador("servicio?id=" + id), "estado"));
        String estado = estado(imei());
        assertEquals("", valor(estado, "idservicio"));
        assertEquals("4", valor(estado, "estunidad"));
    }

    // ------------------------------------------------------------------------------------------

    /** Toca "Servicios pendientes" en el menú de la pantalla principal y espera la lista cargada. */
    private TableLayout abrirPendientes(MenuPrincipal menu) {
        elegir(menu, R.id.action_servpend);
        // The table counts as loaded only once it has at least one row, not when the activity
        // appears.
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() instanceof ListaServicios
                && ((TableLayout) tel.actual().findViewById(R.id.tablalistservicios)).getChildCount() > 0));
        return tel.actual().findViewById(R.id.tablalistservicios);
    }

    /** Un servicio al contado sin documento ni vale obligatorio, asignado por la central (estado 8). */
    static long servicioAsignado(String imei) throws Exception {
        // The new service's id is the last "|" field of the reply.
        String r = Telefono.operador("nuevoservicio?imei=" + imei + "&tarifa=20");
        long id = Long.parseLong(r.substring(r.lastIndexOf('|') + 1));
        Telefono.operador("asignar?imei=" + imei + "&idservicio=" + id);
        // Checking state 8 here makes every test that uses this helper fail early if the
        // assignment did not take.
        assertEquals("8", valor(Telefono.operador("servicio?id=" + id), "estado"));
        return id;
    }

    /** Para partir de un estado: la transición que la app pide a RegServicio.asp para la unidad M102. */
    static void registrarEstado(long id, String codigo) throws Exception {
        // Sent with unit M102, driver 1045 and phone 37; pedir fails unless the reply starts with
        // "0|".
        pedir("javasis/RegServicio.asp?codconductor=1045&codvehiculo=M102&idServicio=" + id + "&idequipocel=37&idestServ=" + codigo);
    }

    private void pulsarYConfirmar(Activity pantalla, int boton, String pregunta) {
        pantalla.findViewById(boton).performClick();
        // The confirmation text has to appear before "Si" is pressed, so the answer goes to this
        // button's own dialog.
        assertTrue(tel.pantalla(), tel.esperar(5000, () -> tel.pantalla().contains(pregunta)));
        assertTrue(Telefono.pulsarEnDialogo("Si"));
    }
}
