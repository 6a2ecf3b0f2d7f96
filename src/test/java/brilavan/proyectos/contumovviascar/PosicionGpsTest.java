package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;

import java.util.function.BooleanSupplier;

public class PosicionGpsTest extends PruebaConServidor {

    /**
     * La posición se encola y se sube; la misma posición otra vez sólo suma tiempo
     * detenido a la fila; una posición nueva llega después, en el envío siguiente.
     */
    @Test
    public void posicionesSeEncolanYSeSuben() {
        tel.abrir(Main.class);
        assertTrue(tel.esperar(20000, () -> tel.servicios.size() == 3));
        tel.esperar(3000);
        tel.posicion(-12.0921, -77.0334);
        assertTrue(tel.esperar(25000, () -> posts(Telefono.IMEI) >= 1));
        tel.esperar(1500);
        String e = estado(Telefono.IMEI);
        assertEquals(e, 1, posts(Telefono.IMEI));
        assertTrue(e, e.contains("gps.latitud=-12.0921\n") && e.contains("gps.longitud=-77.0334\n"));
        assertTrue(e, Double.parseDouble(valor(e, "gps.timedet")) >= 2);
        assertTrue(repetir(-12.1200, -77.0300, () -> posts(Telefono.IMEI) >= 2));
        tel.esperar(1500);
        e = estado(Telefono.IMEI);
        assertEquals(e, 2, posts(Telefono.IMEI));
        assertTrue(e, e.contains("gps.latitud=-12.12\n") && e.contains("gps.longitud=-77.03\n"));
    }

    /** El intervalo de envío lo fija la respuesta del servidor: 15 s para el segundo equipo. */
    @Test
    public void elServidorFijaElIntervaloDeEnvio() {
        String imei = "356938035643810";
        tel.apagar();
        tel = new Telefono(imei);
        tel.abrir(Main.class);
        assertTrue(repetir(-12.0921, -77.0334, () -> posts(imei) >= 1));
        Object envio = tel.servicios.get(ServDemonioDatos.class).get();
        assertTrue(tel.esperar(5000, () -> campo(envio, "NumSegEnvio").equals(15)));
    }

    /** Parado mientras aún conecta, el GPS no queda pidiendo posiciones. */
    @Test
    public void pararElGpsMientrasConectaNoDejaPedidasLasPosiciones() {
        ServPosicionGPS.actionStart(tel.app);
        ServPosicionGPS.actionStop(tel.app);
        tel.esperar(1000);
        LocationManager gps = (LocationManager) tel.app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    /** El GPS da la posición una y otra vez (llega como mucho una cada 10 s) hasta que se cumple la condición. */
    private boolean repetir(double lat, double lng, BooleanSupplier condicion) {
        return tel.esperar(30000, () -> {
            tel.posicion(lat, lng);
            return condicion.getAsBoolean();
        });
    }

    private static int posts(String imei) {
        return Integer.parseInt(valor(estado(imei), "gps.posts"));
    }
}
