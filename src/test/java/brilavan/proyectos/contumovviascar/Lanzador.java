/*
 * Runs the app outside the test suite. main runs Arranque through JUnit, prints each failure trace
 * and exits with 0 or 1. Arranque opens Main on a simulated phone and then polls about every 300
 * ms until the configured seconds pass or no activity remains. While polling it prints the screen
 * text whenever it changes and each new toast, and moves the GPS position every 10 s. At the end
 * it optionally saves a PNG of the last screen before shutting the phone down.
 */
package brilavan.proyectos.contumovviascar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Arranca la app como lo haría el teléfono, con Robolectric en su lugar, contra el servidor de
 * reemplazo ya en marcha: abre Main, sigue cada pantalla y servicio que la app pide, y muestra los
 * textos de cada pantalla, los diálogos y los toasts a medida que aparecen.
 * Propiedades: lanzador.segundos (duración), lanzador.imei, lanzador.captura (PNG de la última
 * pantalla; con -Drobolectric.graphicsMode=NATIVE), viascar.host.
 */
public class Lanzador {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Arranque.class);
        r.getFailures().forEach(f -> System.out.println("FALLO: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Arranque {
        @Test
        public void telefono() throws Exception {
            String imei = System.getProperty("lanzador.imei", Telefono.IMEI);
            // Duration defaults to 60 seconds; a non-numeric property makes parseLong throw before
            // anything starts.
            long segundos = Long.parseLong(System.getProperty("lanzador.segundos", "60"));
            Telefono tel = new Telefono(imei);
            double lat = -12.0921, lng = -77.0334;
            tel.posicion(lat, lng);
            System.out.println("== Teléfono: IMEI " + imei + ", GPS en " + lat + "," + lng);
            tel.abrir(Main.class);

            String ultima = "";
            int toasts = 0;
            // proximaPosicion advances in fixed 10 s steps from the previous target, not from now,
            // so a slow loop may move the position on consecutive passes to catch up.
            long fin = System.currentTimeMillis() + segundos * 1000, proximaPosicion = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < fin) {
                if (System.currentTimeMillis() > proximaPosicion) {
                    // Each step moves by small fixed deltas, e.g. after two steps lat is -12.0931
                    // and lng -77.0328.
                    lat -= 0.0005;
                    lng += 0.0003;
                    tel.posicion(lat, lng);
                    proximaPosicion += 10000;
                }
                Activity a = tel.actual();
                String pantalla = (a == null ? "(ninguna)" : a.getClass().getSimpleName()) + "\n" + tel.pantalla();
                if (!pantalla.equals(ultima)) {
                    // The regex indents every line break except one at the very end, so the screen
                    // text prints as a block under its header.
                    System.out.println("== Pantalla " + pantalla.replaceAll("\n(?!$)", "\n   | "));
                    ultima = pantalla;
                }
                // Comparing counts rather than texts also reports a toast that repeats the
                // previous message.
                if (ShadowToast.shownToastCount() != toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
                }
                // A null current activity means the app closed itself, so the loop ends early.
                if (a == null) break;
                tel.esperar(300);
            }

            String captura = System.getProperty("lanzador.captura", "");
            if (!captura.isEmpty() && tel.actual() != null) {
                View v = tel.actual().getWindow().getDecorView();
                // Width and height are at least 1 because createBitmap rejects zero sizes when the
                // view was never laid out.
                Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(b));
                try (FileOutputStream out = new FileOutputStream(captura)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("== Captura: " + captura);
            }
            tel.apagar();
            System.out.println("== Fin");
        }
    }
}
