package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class MapaTest extends PruebaConServidor {

    static final LatLng SAN_ISIDRO = new LatLng(-12.0921, -77.0334), MIRAFLORES = new LatLng(-12.1200, -77.0300),
            SIN_ZONA = new LatLng(-12.0650, -77.0300);
    static final List<LatLng> ZONA_102 = List.of(new LatLng(-12.0850, -77.0500), new LatLng(-12.0850, -77.0200),
            new LatLng(-12.1050, -77.0200), new LatLng(-12.1050, -77.0500));
    static final List<LatLng> ZONA_103 = List.of(new LatLng(-12.1100, -77.0450), new LatLng(-12.1100, -77.0150),
            new LatLng(-12.1350, -77.0150), new LatLng(-12.1350, -77.0450));

    /** La posición pone el marcador de la unidad y marca la zona donde está; al cambiar de zona marca la nueva. */
    @Test
    public void posicionMarcaUnidadYSuZona() {
        GoogleMap mapa = mapa(iniciar());
        assertTrue(tel.esperar(5000, () -> unidad(mapa) != null && contornos(mapa).size() == 1));
        assertEquals(SAN_ISIDRO, unidad(mapa).getPosition());
        assertEquals(List.of(ZONA_102), contornos(mapa));
        assertTrue(ir(MIRAFLORES, () -> MIRAFLORES.equals(unidad(mapa).getPosition())));
        assertEquals(List.of(ZONA_103), contornos(mapa));
        assertEquals(1, mapa.getMarkers().size());
    }

    /** Al salir de toda zona se quita el contorno; al volver a la misma zona se marca otra vez. */
    @Test
    public void salirYVolverALaZonaLaMarcaDeNuevo() {
        GoogleMap mapa = mapa(iniciar());
        assertTrue(tel.esperar(5000, () -> contornos(mapa).equals(List.of(ZONA_102))));
        assertTrue(ir(SIN_ZONA, () -> SIN_ZONA.equals(unidad(mapa).getPosition())));
        assertEquals(List.of(), contornos(mapa));
        assertTrue(ir(SAN_ISIDRO, () -> SAN_ISIDRO.equals(unidad(mapa).getPosition())));
        assertEquals("vuelve a San Isidro", List.of(ZONA_102), contornos(mapa));
    }

    /** Paradas del servicio (direcciones, zona con número), ruta al recojo, navegación a la parada tocada y llamada al usuario. */
    @Test
    public void servicioDibujaParadasRutaYNavegacion() throws Exception {
        Telefono.operador("asignar?imei=" + Telefono.IMEI + "&idservicio=250885");
        MenuPrincipal menu = iniciar();
        GoogleMap mapa = mapa(menu);
        assertTrue(tel.esperar(10000, () -> marcador(mapa, "Zona: Destino 2") != null));
        Marker origen = marcador(mapa, "Direccion: Origen");
        assertEquals(R.drawable.ic_pos_orig, origen.getIcon().getResourceId());
        assertEquals(new LatLng(-12.0489, -77.0322), origen.getPosition());
        assertEquals("Jr. Lampa 500, Cercado de Lima", origen.getSnippet());
        assertEquals(R.drawable.ic_pos_dest, marcador(mapa, "Direccion: Destino 1").getIcon().getResourceId());
        Marker zona = marcador(mapa, "Zona: Destino 2");
        assertEquals(new LatLng(-12.1211, -77.0297), zona.getPosition());
        assertNotNull("insignia con el número", zona.getIcon().getBitmap());
        assertTrue(zonasServicio(mapa).contains(ZONA_103));
        assertTrue(ir(SAN_ISIDRO, () -> mapa.getPolylines().size() == 1));
        assertEquals(List.of(SAN_ISIDRO, origen.getPosition()), mapa.getPolylines().get(0).getPoints());
        View botones = menu.findViewById(R.id.layoutNavegButs);
        mapa.clickMarker(origen);
        assertEquals(View.VISIBLE, botones.getVisibility());
        menu.findViewById(R.id.butnavgoogle).performClick();
        assertEquals("google.navigation:q=-12.0489,-77.0322&mode=d", shadowOf(tel.app).getNextStartedActivity().getDataString());
        // El botón de llamar se habilita al recargar el panel con el servicio ya leído.
        View llamar = menu.findViewById(R.id.buttonTelefono);
        elegir(menu, R.id.action_actualizar);
        assertTrue(tel.esperar(10000, llamar::isEnabled));
        llamar.performClick();
        assertEquals("tel:987333555", shadowOf(tel.app).getNextStartedActivity().getDataString());
    }

    /** Sólo las paradas (dirección o zona) abren la navegación; el marcador de la unidad y el mapa la cierran. */
    @Test
    public void navegacionSoloDesdeParadas() throws Exception {
        Telefono.operador("asignar?imei=" + Telefono.IMEI + "&idservicio=250885");
        MenuPrincipal menu = iniciar();
        GoogleMap mapa = mapa(menu);
        assertTrue(tel.esperar(10000, () -> marcador(mapa, "Zona: Destino 2") != null && unidad(mapa) != null));
        View botones = menu.findViewById(R.id.layoutNavegButs);
        mapa.clickMarker(marcador(mapa, "Zona: Destino 2"));
        assertEquals(View.VISIBLE, botones.getVisibility());
        mapa.clickMarker(unidad(mapa));
        assertEquals(View.GONE, botones.getVisibility());
        mapa.clickMarker(marcador(mapa, "Direccion: Destino 1"));
        mapa.clickMap(SAN_ISIDRO);
        assertEquals(View.GONE, botones.getVisibility());
    }

    /** En proceso la ruta va de la unidad al destino (segundo equipo, servicio 250871). */
    @Test
    public void enProcesoLaRutaVaAlDestino() {
        tel.apagar();
        tel = new Telefono("356938035643810");
        GoogleMap mapa = mapa(iniciar());
        assertTrue(tel.esperar(10000, () -> marcador(mapa, "Direccion: Destino 1") != null));
        assertTrue(ir(SAN_ISIDRO, () -> mapa.getPolylines().size() == 1));
        assertEquals(List.of(SAN_ISIDRO, new LatLng(-12.1255, -77.0301)), mapa.getPolylines().get(0).getPoints());
    }

    /** El GPS da la posición una y otra vez (llega como mucho una cada 10 s) hasta que se cumple la condición. */
    private boolean ir(LatLng p, BooleanSupplier condicion) {
        return tel.esperar(20000, () -> {
            tel.posicion(p.latitude, p.longitude);
            return condicion.getAsBoolean();
        });
    }

    private static Marker unidad(GoogleMap mapa) {
        for (Marker m : mapa.getMarkers()) if (m.getIcon().getResourceId() == R.drawable.ic_pos_cond) return m;
        return null;
    }

    private static Marker marcador(GoogleMap mapa, String titulo) {
        for (Marker m : mapa.getMarkers()) if (titulo.equals(m.getTitle())) return m;
        return null;
    }

    /** Vértices de los contornos de la zona actual (negros, sin relleno). */
    private static List<List<LatLng>> contornos(GoogleMap mapa) {
        List<List<LatLng>> l = new ArrayList<>();
        for (Polygon p : mapa.getPolygons()) if (p.getFillColor() == 0) l.add(p.getPoints());
        return l;
    }

    /** Vértices de las zonas de paradas del servicio (con relleno). */
    private static List<List<LatLng>> zonasServicio(GoogleMap mapa) {
        List<List<LatLng>> l = new ArrayList<>();
        for (Polygon p : mapa.getPolygons()) if (p.getFillColor() != 0) l.add(p.getPoints());
        return l;
    }
}
