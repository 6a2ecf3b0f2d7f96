/*
 * Tests finishing a service with mileage entry on a second test phone, chosen by the overridden
 * imei, whose service 250871 shows the mileage block. Each test opens the detail from the main
 * menu, taps Finalizar to reach RegistrarTanqueo, fills the return mileage (and tank level),
 * saves, and reads the service back from the server to compare km.ret, tanq.ret and estado.
 */
package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Con ingreso de kilometraje (equipo 356938035643810, servicio 250871 en proceso),
 * "Finalizar" abre RegistrarTanqueo, que registra el kilometraje y el tanque de retorno y finaliza
 * si el servicio tiene lo que exige (aquí el documento de pago).
 */
public class KilometrajeTest extends PruebaConServidor {

    @Override
    protected String imei() {
        return "356938035643810";
    }

    @Test
    public void finalizarConKilometrajeRegistraElRetornoYFinalizaElServicio() throws Exception {
        // The raw request stores the payment document on the server before the app opens, so the
        // mileage form is the only step left.
        pedir("javasis/RegIngDato3G.asp?codconductor=2077&codvehiculo=M115&idServicio=250871&idestServ=2"
                + "&tipdato=12&TipDocum=BOLETA&SerieDocum=B001&dato=000457");   // el documento obligatorio ya está
        Activity man = abrirDetalle();
        assertTrue(man.findViewById(R.id.layoutkilometraje).isShown());
        // Start mileage and tank level come from the server's service record and are shown side by
        // side.
        assertEquals("45210 1/2", texto(man, R.id.textKmIni) + " " + texto(man, R.id.textTanqIni));

        man.findViewById(R.id.buttonFinalizar).performClick();
        assertTrue(tel.pantalla(), tel.esperar(10000, () -> tel.actual() instanceof RegistrarTanqueo));
        Activity tanqueo = tel.actual();
        assertEquals("Kilometraje Retorno", texto(tanqueo, R.id.labelIngDato));
        assertEquals("", texto(tanqueo, R.id.editIngDatos));                     // km.ret del servicio: vacío
        // The first tank option is preselected when the form opens.
        assertTrue(((RadioButton) tanqueo.findViewById(R.id.RadioButton0)).isChecked());
        ((EditText) tanqueo.findViewById(R.id.editIngDatos)).setText("45262");
        // RadioButton3 is stored as tank value "3", as the tanq.ret check below shows.
        tanqueo.findViewById(R.id.RadioButton3).performClick();
        tanqueo.findViewById(R.id.buttonGuardarDato).performClick();

        // The failure message includes the latest toast, so a rejected save shows the server's
        // reason.
        assertTrue("RegistrarTanqueo sigue abierta; aviso: " + ShadowToast.getTextOfLatestToast(),
                tel.esperar(15000, () -> tel.actual() == man && texto(man, R.id.labelManServicio).equals("**Espera de confirmación**")));
        assertEquals("45262", valor(servicio(), "km.ret"));
        assertEquals("3", valor(servicio(), "tanq.ret"));
        assertEquals("10", valor(servicio(), "estado"));
    }

    @Test
    public void finalizarConKilometrajeSinDocumentoDePagoQuedaEnProceso() throws Exception {
        Activity man = abrirDetalle();
        man.findViewById(R.id.buttonFinalizar).performClick();
        assertTrue(tel.pantalla(), tel.esperar(10000, () -> tel.actual() instanceof RegistrarTanqueo));
        Activity tanqueo = tel.actual();
        ((EditText) tanqueo.findViewById(R.id.editIngDatos)).setText("45262");
        tanqueo.findViewById(R.id.buttonGuardarDato).performClick();

        assertTrue(tel.esperar(15000, () -> ShadowToast.showedToast("Debe ingresar el documento de pago!")));
        // When finishing is refused, the form stays current and the service state is unchanged,
        // still "2".
        assertTrue(tel.actual() == tanqueo);
        assertEquals("2", valor(servicio(), "estado"));
    }

    private Activity abrirDetalle() {
        MenuPrincipal menu = iniciar();
        menu.findViewById(R.id.butManServicio).performClick();
        assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.actual() instanceof ManServicio
                && tel.actual().findViewById(R.id.buttonFinalizar).isShown()));
        return tel.actual();
    }

    private static String servicio() {
        try {
            return Telefono.operador("servicio?id=250871");
        } catch (Exception e) {
            // Wrapping the checked exception lets servicio() be called inside assertions without a
            // throws clause.
            throw new IllegalStateException(e);
        }
    }
}
