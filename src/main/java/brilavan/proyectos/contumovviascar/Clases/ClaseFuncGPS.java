/*
 * Works on one GoogleMap to show a service route as a blue 8 px polyline and to move the camera,
 * either to a point at a given zoom or so that two points fit on screen. At most one route stays
 * on the map, because drawing a new route first removes the one held in the shared field.
 */
package brilavan.proyectos.contumovviascar.Clases;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Map functions for the service: the route line and the camera position.
 */
public class ClaseFuncGPS
{

    private GoogleMap mapa = null;
    private Activity actividad = null;
    /**
     * The polyline now on the map, or null when none is shown; only MostarRutaServicio and
     * BorrarRutaServicio change it.
     */
    private Polyline RutaServicio = null;

    public ClaseFuncGPS(GoogleMap _mapa, Activity _actividad)
    {
        mapa = _mapa;
        actividad = _actividad;
    }

    /**
     * Draws the route through the given points, each one {latitude, longitude} as text, in place
     * of the previous one.
     */
    public void MostarRutaServicio(String[][] puntos)
    {
        PolylineOptions ruta = new PolylineOptions();
        for (int t = 0; t < puntos.length; t++) {
            // parseDouble throws on text that is not a number, so one bad point ends the call
            // before the old route is removed.
            ruta.add(new LatLng(Double.parseDouble(puntos[t][0]), Double.parseDouble(puntos[t][1])));
        }
        ruta.color(Color.BLUE);
        ruta.width(8f);

        BorrarRutaServicio();
        RutaServicio = mapa.addPolyline(ruta);
    }

    public void BorrarRutaServicio()
    {
        // Removing and then nulling the field lets this run any number of times, even when no
        // route is shown.
        if (RutaServicio != null) {
            RutaServicio.remove();
            RutaServicio = null;
        }
    }

    public void UbicarCamaraZoom(LatLng ubicacion, float zoom)
    {
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(ubicacion, zoom));
    }

    /**
     * Frames both points with a 60dp margin.
     */
    public void UbicarCamara2puntos(LatLng punto1, LatLng punto2)
    {
        LatLngBounds.Builder limites = new LatLngBounds.Builder();
        limites.include(punto1);
        limites.include(punto2);
        // Turns 60 dp into pixels, e.g. at density 2.0 the margin is 120 px.
        int margen = (int) (60 * actividad.getResources().getDisplayMetrics().density);
        mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(limites.build(), margen));
    }
}
