/*
 * Robolectric tests of startup. With a reachable central, Main shows its loading animation and
 * hands over to MenuPrincipal with zones loaded, three services running and the socket registered.
 * An unprovisioned or unknown device, a denied phone-state permission, or an unreachable server
 * must each end with no activity left and no service started. The tests drive the simulated phone
 * tel and check its screen text, toasts and the server's view of the device.
 */
package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import brilavan.proyectos.contumovviascar.Clases.GifDecoderView;
import brilavan.proyectos.contumovviascar.Clases.TipoZona;

public class ArranqueTest extends PruebaConServidor {

    /** Main carga equipo, zonas y polígonos, arranca los tres servicios y abre el menú. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void arrancaConDatosZonasYServicios() throws Exception {
        // Clearing the shared zone array first means the later checks can only pass if this
        // startup loaded it.
        MenuPrincipal.claseVariables.ArregloGenZonas = null;
        Main main = tel.abrir(Main.class);
        GifDecoderView gif = main.findViewById(R.id.loading_animation);
        assertTrue("la animación de carga corre", gif.isPlaying());
        // Draws the current frame into a bitmap of the view's size. A non-zero center pixel shows
        // decoded image data reached the view, which needs the native graphics mode.
        Bitmap cuadro = Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888);
        gif.draw(new Canvas(cuadro));
        assertNotEquals("se dibuja un cuadro del GIF", 0, cuadro.getPixel(gif.getWidth() / 2, gif.getHeight() / 2));
        // Waits up to 20 s for MenuPrincipal with the unit label. Main must then be finishing,
        // with one screen left.
        assertTrue(tel.esperar(20000, () -> tel.actual() instanceof MenuPrincipal && tel.pantalla().contains("M102 - 1045")));
        assertTrue(main.isFinishing());
        assertTrue(tel.pantalla(), tel.pantalla().contains("M102 - 1045"));
        assertTrue(tel.pantalla(), tel.pantalla().contains("Disponible"));
        assertEquals(1, tel.pantallas.size());
        TipoZona[] zonas = MenuPrincipal.claseVariables.ArregloGenZonas;
        // Zone index 2 checks a loaded four-point polygon down to one vertex, and index 0 checks a
        // zone loaded without one.
        assertEquals(6, zonas.length);
        assertEquals("San Isidro", zonas[2].Zona);
        assertEquals(4, zonas[2].PoligonalLatLng.length);
        assertArrayEquals(new double[]{-12.1050, -77.0200}, zonas[2].PoligonalLatLng[2], 0);
        assertNull("la zona 100 no tiene polígono", zonas[0].PoligonalLatLng);
        // Exactly these three services, no more and no fewer.
        assertEquals(Set.of(ServComunicacion.class, ServDemonioDatos.class, ServPosicionGPS.class), tel.servicios.keySet());
        assertTrue(tel.esperar(10000, () -> estado(Telefono.IMEI).contains("socket=registrado")));
    }

    /** Un equipo sin número o desconocido para la central no arranca: aviso, y "Cerrar" cierra la app. */
    @Test
    public void equipoSinAprovisionarODesconocidoNoArranca() throws Exception {
        // Each case pairs an IMEI with the start of the notice it must show; the second IMEI is
        // one the central does not know.
        String[][] casos = {{Telefono.IMEI_SIN_APROVISIONAR, "No esta aprovisionado el n"},
                {"356938035640000", "Equipo no registrado. Comuniquese con la central"}};
        for (String[] caso : casos) {
            // A fresh phone per case keeps state from the previous case out of the next one.
            tel.apagar();
            tel = new Telefono(caso[0]);
            Main main = tel.abrir(Main.class);
            assertTrue(tel.pantalla(), tel.esperar(15000, () -> tel.pantalla().contains(caso[1])));
            assertTrue(Telefono.pulsarEnDialogo("Cerrar"));
            tel.paso();
            assertTrue(main.isFinishing());
            assertNull(tel.actual());
            assertTrue(tel.servicios.isEmpty());
        }
        // The unprovisioned device must never have registered a socket.
        assertTrue(estado(Telefono.IMEI_SIN_APROVISIONAR).contains("socket=no"));
    }

    /** Negar un permiso cierra Main sin cargar nada. */
    @Test
    public void permisoNegadoCierraMain() {
        shadowOf(tel.app).denyPermissions("android.permission.READ_PHONE_STATE");
        Main main = tel.abrir(Main.class);
        // el diálogo de permisos es del sistema: el teléfono lo toma y contesta con una negativa
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(tel.app).getNextStartedActivity().getAction());
        // Main must ask only for READ_PHONE_STATE.
        String[] pedidos = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{"android.permission.READ_PHONE_STATE"}, pedidos);
        main.onRequestPermissionsResult(1, pedidos, new int[]{PackageManager.PERMISSION_DENIED});
        tel.esperar(500);
        // A denial shows this toast and closes Main before anything loads or starts.
        assertEquals("Debe aceptar la solicitud de los permisos", ShadowToast.getTextOfLatestToast());
        assertNull(tel.actual());
        assertTrue(tel.servicios.isEmpty());
    }

    /** Sin servidor (nada escucha en el puerto): aviso y Main se cierra sin arrancar servicios. */
    @Test
    public void sinServidorAvisaYCierra() {
        String host = System.getProperty("viascar.host");
        // Nothing listens on port 1 of the test host, so the connection fails. The old property is
        // restored in finally so later tests reach the real server again.
        System.setProperty("viascar.host", Telefono.HOST + ":1");
        try {
            tel.abrir(Main.class);
        } finally {
            if (host == null) System.clearProperty("viascar.host");
            else System.setProperty("viascar.host", host);
        }
        // Waits up to 15 s for Main to close; no service may have started.
        assertTrue(tel.esperar(15000, () -> tel.actual() == null));
        assertEquals("No se puede conectar con el servidor", ShadowToast.getTextOfLatestToast());
        assertTrue(tel.servicios.isEmpty());
    }
}
