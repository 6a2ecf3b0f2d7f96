/*
 * Checks, without any server, the rules the flow tests build on: parsing server replies, loading
 * zones and their polygons, point-in-polygon tests, string splitting, and the position and message
 * queues. Each test builds the class under test directly, using Robolectric's application context
 * where one is needed, and asserts results for hand-made inputs. One test loads zones into the
 * static MenuPrincipal.claseVariables, not a local instance, before calling
 * ClasePoligZonas.AnalizarPuntoPoligono, so that setup has to come first.
 */
package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brilavan.proyectos.contumovviascar.Clases.ClaseArregloGPS;
import brilavan.proyectos.contumovviascar.Clases.ClaseArregloSMS;
import brilavan.proyectos.contumovviascar.Clases.ClasePoligZonas;
import brilavan.proyectos.contumovviascar.Clases.ClaseVariables;
import brilavan.proyectos.contumovviascar.Funciones.Comunicacion;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

/**
 * Las reglas en que descansan los trabajos: lectura de las respuestas del servidor, zonas y sus
 * poligonales, punto en polígono, separadores y las colas de posiciones y mensajes.
 */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

    /**
     * One Funciones instance serves the splitter test; it holds no input between calls there.
     */
    private final Funciones f = new Funciones();

    @Test
    public void separadoresConDimensionFijaTruncanYSinDimensionSonExactos() {
        // A fixed size of 2 keeps the first two fields of "0|a|b" and drops "b".
        assertArrayEquals(new String[]{"0", "a"}, f.splitString("0|a|b", 2, "|"));
        // A fixed size larger than the input pads with null, not "".
        assertArrayEquals(new String[]{"0", null, null}, f.splitString("0", 3, "|"));
        // Without a size the result is exact, and the empty middle field stays "".
        assertArrayEquals(new String[]{"a", "", "c"}, f.splitString("a||c", "|"));
        // Rows split on the backslash and fields on "|", so rows can differ in length: the first
        // has 2 fields, the second 3.
        String[][] filas = f.dblSplitString("1|x\\2|y|z", "\\", "|");
        assertEquals(2, filas.length);
        assertArrayEquals(new String[]{"2", "y", "z"}, filas[1]);
        // Empty input gives null, not an empty array, so callers must check for null.
        assertNull(f.dblSplitString("", "\\", "|"));
        // The fixed 2x2 form drops the third row.
        String[][] fijas = f.dblSplitString("1|x\\2|y\\3|z", 2, 2, "\\", "|");
        assertArrayEquals(new String[]{"2", "y"}, fijas[1]);
        // DevolColArray takes column 1 of each row and turns a null cell into "".
        assertArrayEquals(new String[]{"x", "y", ""}, f.DevolColArray(new String[][]{{"1", "x"}, {"2", "y"}, {"3", null}}, 1));
    }

    @Test
    public void unaConsultaFallidaDeLaIpNoBorraElHostGuardadoYSeRepite() {
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // The preferences describe a host that is not fixed, a saved host, a pending request for a
        // new IP, and the app path.
        p.edit().putBoolean("esipfijo", false).putString("host", "127.0.0.1").putString("essolicitarnuevaip", "1")
                .putString("urlaplicativo", "/viascar/").commit();
        // getUrl still joins the saved host and path into a full URL.
        assertEquals("http://127.0.0.1/viascar/", new Comunicacion(RuntimeEnvironment.getApplication()).getUrl());
        // The pending flag stays "1", so the next call asks for the IP again.
        assertEquals("1", p.getString("essolicitarnuevaip", ""));
    }

    @Test
    public void datosDelCelularConCamposVaciosTomanSusValoresPorDefecto() {
        ClaseVariables v = new ClaseVariables();
        // Fields are read by position: field 1 becomes idEquipoCel 37, field 4 the vehicle, field
        // 5 the driver, field 6 the service and field 7 its state.
        assertTrue(v.AsignarDatos("0|37|987654321|EMPRESA|M102|1045|250871|8|0|2|1||0|||||0|20|1|||P03|Ov. Higuereta|5"));
        assertEquals("", v.errorIni);
        assertEquals(37, v.idEquipoCel);
        assertEquals("M102", v.idVehiculo);
        assertEquals("1045", v.idConductor);
        assertEquals(250871, v.idServicio);
        assertEquals(8, v.idEstServ);
        assertEquals(2, v.idEstUnidad);
        assertEquals(1, v.esIngKilomet);
        assertEquals("P03", v.idParadero);
        assertEquals(5, v.idCargaZona);

        // Empty numeric fields take defaults: service 0, unit state 4 and zone load 0.
        assertTrue(v.AsignarDatos("0||987654321||M102|1045|||||||0||||||||||||"));
        assertEquals(0, v.idServicio);
        assertEquals(4, v.idEstUnidad);
        assertEquals(0, v.idCargaZona);
    }

    @Test
    public void datosDelCelularConErrorSinNumeroOMalFormadosBloqueanElInicio() {
        ClaseVariables v = new ClaseVariables();
        // An error code still returns true; the text after it is kept in errorIni for the start
        // screen to show.
        assertTrue(v.AsignarDatos("1|Equipo no registrado"));
        assertEquals("Equipo no registrado", v.errorIni);
        // Code 2 carries no text and gets a fixed connection message.
        assertTrue(v.AsignarDatos("2"));
        assertEquals("Error de conexion a la base de datos", v.errorIni);
        // An empty phone-number field (field 2) is reported through errorIni, not as a parse
        // failure.
        assertTrue(v.AsignarDatos("0|39||EMPRESA|M120|3010|||0|4|0||0|||||0|20|0|||||5"));
        assertEquals("No esta aprovisionado el número del equipo de celular o tablet", v.errorIni);
        // El campo 12 no tiene valor por defecto: vacío es un error de lectura.
        assertFalse(v.AsignarDatos("0|37|987654321|EMPRESA|M102|1045|||0|4|0|||||||0|20|0|||||5"));
    }

    @Test
    public void poligonalesSeAgrupanPorZonaContiguaYAceptanComaDecimal() {
        ClaseVariables v = new ClaseVariables();
        // Each zone record holds id, name, a point and a group, the group flag being 1 for zone
        // 100 and 0 for the others.
        v.procesarZonas("100|FUERA|-12.05|-77.04|1\\101|Cercado|-12.04|-77.03|0\\102|San Isidro|-12.09|-77.03|0");
        // Points for zone 999, which has no zone record, are left out; comma decimals such as
        // "-12,03" are accepted.
        v.procesarPoligonoZonas("101|1|-12,03|-77,04\\101|2|-12.03|-77.01\\101|3|-12.06|-77.01"
                + "\\999|1|-1|-1\\102|1|-12.08|-77.05\\102|2|-12.08|-77.02\\102|3|-12.10|-77.02\\102|4|-12.10|-77.05");
        assertEquals(3, v.ArregloGenZonas.length);
        // Zone 100 has no polygon points and keeps a null polygon, not an empty one.
        assertNull(v.ArregloGenZonas[0].PoligonalLatLng);
        assertEquals(3, v.ArregloGenZonas[1].PoligonalLatLng.length);
        // "-12,03" was read as -12.03, showing the comma was taken as a decimal point.
        assertEquals(-12.03, v.ArregloGenZonas[1].PoligonalLatLng[0][0], 1e-9);
        assertEquals(-77.04, v.ArregloGenZonas[1].PoligonalLatLng[0][1], 1e-9);
        assertEquals(4, v.ArregloGenZonas[2].PoligonalLatLng.length);
        assertEquals("San Isidro", v.DevTipoZonasByidZona("102").Zona);
        // An unknown id returns a record with an empty id rather than null.
        assertEquals("", v.DevTipoZonasByidZona("999").idZona);
    }

    @Test
    public void puntoEnPoligonoYZonaOperativaQueLoContiene() {
        ClasePoligZonas p = new ClasePoligZonas();
        // An L shape: (0.5, 3) lies in its upright arm, (3, 3) in the notch between the arms, and
        // (5, 0.5) to the right of the base.
        double[][] enL = {{0, 0}, {4, 0}, {4, 1}, {1, 1}, {1, 4}, {0, 4}};
        assertTrue(p.PointInPolygon(0.5, 3, enL));
        assertFalse(p.PointInPolygon(3, 3, enL));
        assertFalse(p.PointInPolygon(5, 0.5, enL));

        MenuPrincipal.claseVariables.procesarZonas("100|FUERA|0|0|1\\101|A|0|0|0\\102|B|0|0|0");
        MenuPrincipal.claseVariables.procesarPoligonoZonas("100|1|0|0\\100|2|0|10\\100|3|10|10\\100|4|10|0"
                + "\\101|1|0|0\\101|2|0|2\\101|3|2|2\\101|4|2|0\\102|1|5|5\\102|2|5|7\\102|3|7|7\\102|4|7|5");
        // La zona 100 contiene todos los puntos pero no es operativa (grupo 1).
        assertEquals(2, p.AnalizarPuntoPoligono(6, 6));
        // (1, 1) lies in zones 100 and 101, giving 1; (3, 3) lies only in 100, giving 0.
        assertEquals(1, p.AnalizarPuntoPoligono(1, 1));
        assertEquals(0, p.AnalizarPuntoPoligono(3, 3));
    }

    @Test
    public void colaGpsEsFifoDescartaLaMasAntiguaYActualizaLaEsperaDeLaUltima() {
        ClaseArregloGPS cola = new ClaseArregloGPS(RuntimeEnvironment.getApplication());
        // An empty queue has no last row to update, so the call returns false.
        assertFalse(cola.ActTiempoEspera("5.0"));
        // 101 positions go in, each tagged with t in field 1.
        for (int t = 0; t < 101; t++) {
            cola.Insert("1/1/2026*0:0:" + t, "2", String.valueOf(t), "-77", "150", 0f, "", 5.0, "0", "0.0", "1", "8", "2");
        }
        // The queue holds 100 rows, so the first insert (t = 0) was dropped.
        assertEquals(100, cola.NumRegistros());
        assertTrue(cola.ActTiempoEspera("95.0"));
        // Rows leave oldest first, starting from t = 1.
        assertEquals("1", cola.Pop()[1]);
        assertEquals("2", cola.Pop()[1]);
        // After popping 1 and 2, these 97 pops remove 3 to 99, leaving the row with t = 100.
        for (int t = 0; t < 97; t++) cola.Pop();
        String[] ultima = cola.Pop();
        assertEquals("100", ultima[1]);
        // Only that last row got the new wait time, in field 13.
        assertEquals("95.0", ultima[13]);
        assertEquals(0, cola.NumRegistros());
    }

    @Test
    public void mensajesSeGuardanEnLaBaseSeRecarganYLaColaLlenaBorraElMasAntiguo() {
        ClaseArregloSMS lista = new ClaseArregloSMS(RuntimeEnvironment.getApplication());
        // 51 messages go into a list that holds 50, so "mensaje 1" is removed.
        for (int t = 1; t <= 51; t++) lista.Insert("18/12/2026 8:0:" + t, "mensaje " + t);
        assertEquals(50, lista.NumRegistros());
        assertEquals("mensaje 2", lista.getMensaje(0)[2]);
        // Closing the database and opening a new instance shows the list is read back from
        // storage, not kept only in memory.
        lista.closeDB();

        ClaseArregloSMS recargada = new ClaseArregloSMS(RuntimeEnvironment.getApplication());
        assertEquals(50, recargada.NumRegistros());
        assertEquals("mensaje 2", recargada.getMensaje(0)[2]);
        // The reloaded list keeps insert order: the oldest survivor first, the newest last.
        assertEquals("mensaje 51", recargada.getMensaje(49)[2]);
    }
}
