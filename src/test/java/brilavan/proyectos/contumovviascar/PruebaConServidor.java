package brilavan.proyectos.contumovviascar;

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

    /** Arranca la app por Main, como el teléfono, hasta el menú principal con el panel cargado. */
    protected MenuPrincipal iniciar() {
        tel.abrir(Main.class);
        tel.esperar(20000, () -> tel.actual() instanceof MenuPrincipal
                && tel.pantalla().contains(MenuPrincipal.claseVariables.idVehiculo + " - "));
        return (MenuPrincipal) tel.actual();
    }
}
