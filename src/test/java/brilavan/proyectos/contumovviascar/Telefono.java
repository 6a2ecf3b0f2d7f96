package brilavan.proyectos.contumovviascar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Hace la parte del teléfono bajo Robolectric: permisos, IMEI, GPS y sonidos; arranca cada servicio
 * y cada pantalla que la app pide (Robolectric solo anota esos intents), cierra las que terminan y
 * corre el looper principal al paso del reloj real. También arranca y consulta el servidor de
 * reemplazo (stubs/servidor).
 */
public class Telefono {

    public static final String IMEI = "356938035643809";
    public static final String IMEI_SIN_APROVISIONAR = "356938035643811";

    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<Class<?>, ServiceController<? extends Service>> servicios = new LinkedHashMap<>();
    public final List<ActivityController<? extends Activity>> pantallas = new ArrayList<>();
    private final LocationManager gps;
    private long ultimoPaso = System.currentTimeMillis();
    private int idInicio = 0;

    public Telefono(String imei) {
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.CALL_PHONE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    /** Una lectura del GPS del equipo. */
    public void posicion(double latitud, double longitud) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitud);
        l.setLongitude(longitud);
        l.setAltitude(150);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(l);
    }

    public <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        Activity anterior = actual();
        if (anterior != null) controlador(anterior).pause();
        ActivityController<T> c = Robolectric.buildActivity(clase, intent).setup();
        pantallas.add(c);
        return c.get();
    }

    public <T extends Activity> T abrir(Class<T> clase) {
        return abrir(clase, new Intent(app, clase));
    }

    private ActivityController<? extends Activity> controlador(Activity a) {
        for (ActivityController<? extends Activity> c : pantallas) if (c.get() == a) return c;
        return null;
    }

    /** La pantalla de arriba que sigue abierta. */
    public Activity actual() {
        return pantallas.isEmpty() ? null : pantallas.get(pantallas.size() - 1).get();
    }

    /**
     * Un paso del teléfono: corre el looper principal por el tiempo real pasado, entrega los
     * servicios y pantallas pedidos y cierra las pantallas terminadas.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void paso() {
        long ahora = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, ahora - ultimoPaso)));
        ultimoPaso = ahora;
        // Las alarmas vencidas (keep-alive, reconexión) se disparan como en el equipo.
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarmas.getScheduledAlarms()) {
            if (a.getTriggerAtMs() <= ahora) alarmas.fireAlarm(a);
        }
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class clase = clase(i);
            ServiceController<? extends Service> c = servicios.get(clase);
            if (c == null) {
                c = Robolectric.buildService(clase, i).create();
                servicios.put(clase, c);
            }
            c.get().onStartCommand(i, 0, ++idInicio);
            if (shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                servicios.remove(clase);
            }
        }
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null) abrir((Class) clase(i), i);   // las de otras apps no se abren aquí
        }
        boolean cerrada = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(pantallas)) {
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                pantallas.remove(c);
                cerrada = true;
            }
        }
        if (cerrada && actual() != null) controlador(actual()).resume();
    }

    private Class<?> clase(Intent i) {
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Da pasos hasta que se cumple la condición o pasa el tiempo; dice si se cumplió. */
    public boolean esperar(long ms, BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + ms;
        while (true) {
            paso();
            if (condicion.getAsBoolean()) return true;
            if (System.currentTimeMillis() > fin) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void esperar(long ms) {
        esperar(ms, () -> false);
    }

    /** Apaga lo que la app dejó corriendo (servicios, sockets, pantallas), como al apagar el equipo. */
    public void apagar() {
        for (ActivityController<? extends Activity> c : pantallas) {
            try {
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // Al apagar, el proceso muere: una tarea que la app aún tenía en cola ya no cuenta.
            }
        }
        pantallas.clear();
        for (ServiceController<? extends Service> c : servicios.values()) {
            try {
                c.destroy();
            } catch (RuntimeException e) {
                // Lo mismo: lo que la app tenía en cola corre al parar el servicio, ya sin pantallas.
            }
        }
        servicios.clear();
        // Espera a que terminen los hilos de la app, para que nada suyo llegue a la prueba siguiente.
        long fin = System.currentTimeMillis() + 30000;
        while (!hilosDeLaApp().isEmpty()) {
            if (System.currentTimeMillis() > fin) throw new IllegalStateException("Siguen corriendo: " + hilosDeLaApp());
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Los hilos, aparte de éste, que están corriendo código de la app. */
    private static List<String> hilosDeLaApp() {
        List<String> hilos = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> h : Thread.getAllStackTraces().entrySet()) {
            if (h.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement e : h.getValue()) {
                // El hilo main del lanzador sólo espera la prueba que él mismo arrancó.
                if (e.getClassName().startsWith("brilavan.proyectos.") && !e.getClassName().equals(Lanzador.class.getName())) {
                    hilos.add(h.getKey().getName() + " en " + e);
                    break;
                }
            }
        }
        return hilos;
    }

    /** Los textos visibles de una vista y sus hijas, una línea cada uno. */
    public static String textos(View v) {
        StringBuilder sb = new StringBuilder();
        juntarTextos(v, sb);
        return sb.toString();
    }

    private static void juntarTextos(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int t = 0; t < ((ViewGroup) v).getChildCount(); t++) juntarTextos(((ViewGroup) v).getChildAt(t), sb);
        }
    }

    /** Lo que el conductor ve: la pantalla de arriba y los diálogos abiertos. */
    public String pantalla() {
        StringBuilder sb = new StringBuilder();
        if (actual() != null) sb.append(textos(actual().getWindow().getDecorView()));
        for (Dialog d : dialogos()) sb.append(textos(d.getWindow().getDecorView()));
        return sb.toString();
    }

    public static List<Dialog> dialogos() {
        List<Dialog> abiertos = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) abiertos.add(d);
        return abiertos;
    }

    /** Pulsa el botón de un diálogo con ese texto. */
    public static boolean pulsarEnDialogo(String texto) {
        for (Dialog d : dialogos()) {
            for (int id : new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
                View b = d.findViewById(id);
                if (b instanceof TextView && b.isShown() && ((TextView) b).getText().toString().equals(texto)) {
                    return b.performClick();
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- servidor de reemplazo

    /** La dirección de loopback del servidor de reemplazo (-Dviascar.host). */
    public static final String HOST = System.getProperty("viascar.host", "127.0.0.1");

    /** Arranca el servidor de stubs/servidor si no está ya escuchando en HOST:80. */
    public static synchronized void servidor() throws Exception {
        if (escuchando()) return;
        File log = new File("target/servidor.log");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dviascar.ip=" + HOST, "stubs/servidor/ServidorViascar.java")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int t = 0; t < 300 && !escuchando(); t++) Thread.sleep(100);
        if (!escuchando()) throw new IllegalStateException("El servidor no arrancó: ver " + log);
    }

    private static boolean escuchando() {
        try (Socket s = new Socket(HOST, 80)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Una orden a la consola del operador del servidor, p. ej. "mensaje?imei=...&texto=Hola". */
    public static String operador(String ruta) throws Exception {
        return leer("operador/" + ruta);
    }

    /** La respuesta del servidor a un GET de esa ruta. */
    public static String leer(String ruta) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + "/" + ruta).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("ISO-8859-1");
        } finally {
            c.disconnect();
        }
    }
}
