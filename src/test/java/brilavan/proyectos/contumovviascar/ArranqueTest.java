package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArranqueTest extends PruebaConServidor {

    @Test
    public void arrancaHastaElMenuPrincipal() throws Exception {
        MenuPrincipal menu = iniciar();
        assertTrue(tel.pantalla(), tel.pantalla().contains("M102 - 1045"));
        assertTrue(tel.pantalla(), tel.pantalla().contains("Disponible"));
        assertTrue(Telefono.operador("estado?imei=" + Telefono.IMEI).contains("socket=registrado"));
    }
}
