package brilavan.proyectos.contumovviascar;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base de las pruebas de trabajos: el servidor de reemplazo con sus datos iniciales y un teléfono
 * con permisos, el IMEI del equipo principal y una posición GPS en Lima.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaConServidor {

    protected Telefono tel;

    @Before
    public void prepararTelefono() throws Exception {
        Telefono.servidor();
        Telefono.operador("reiniciar");
        tel = new Telefono(imei());
        tel.posicion(-12.0921, -77.0334);
    }

    protected String imei() {
        return Telefono.IMEI;
    }

    @After
    public void apagarTelefono() {
        tel.apagar();
    }

    /**
     * Arranca la app por Main, como el teléfono, hasta el menú principal con el panel cargado y su
     * propia lectura del servidor terminada (cargarmenu vuelve a false).
     */
    protected MenuPrincipal iniciar() {
        tel.abrir(Main.class);
        tel.esperar(20000, () -> tel.actual() instanceof MenuPrincipal
                && tel.pantalla().contains(MenuPrincipal.claseVariables.idVehiculo + " - ")
                && !tel.app.getSharedPreferences("MyPreferences", 0).getBoolean("cargarmenu", true));
        return (MenuPrincipal) tel.actual();
    }

    /** Lo que la consola del operador sabe de un equipo, en líneas clave=valor. */
    protected static String estado(String imei) {
        try {
            return Telefono.operador("estado?imei=" + imei) + "\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** El valor de una clave en un volcado clave=valor de la consola del operador. */
    protected static String valor(String volcado, String clave) {
        for (String linea : volcado.split("\n")) if (linea.startsWith(clave + "=")) return linea.substring(clave.length() + 1);
        throw new AssertionError("sin " + clave + " en:\n" + volcado);
    }

    protected static String texto(Activity pantalla, int id) {
        View v = pantalla.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }
}
