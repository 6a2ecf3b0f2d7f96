/*
 * Tests how the app reacts to notices the central pushes over the socket. Each test first waits
 * until the server reports this phone's socket registered. It then asks the server, through
 * Telefono.operador, to send a message, alert, group offer, unit state or error. Finally it checks
 * the result: the screen, toasts, preferences, the message table, the alarm player state or the
 * server's records. Private fields are read through campo. The message badge is checked by drawing
 * it onto a Canvas that records text instead of painting it.
 */
package brilavan.proyectos.contumovviascar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import brilavan.proyectos.contumovviascar.Clases.BadgeDrawable;

/** Avisos que la central empuja por el socket: mensajes, alertas, ofertas de grupo, estado de unidad. */
public class AvisosTest extends PruebaConServidor {

    /**
     * Query part that names this phone to the server in every request.
     */
    private static final String PARAMETRO_IMEI = "imei=" + Telefono.IMEI;

    @Test
    public void mensajeDeLaCentralSeGuardaSeCuentaYSeLista() throws Exception {
        MenuPrincipal menu = conectado();
        String texto = "Dirigirse al paradero P03";
        // Spaces are sent as %20 in the request; the expected answer is "0|OK".
        assertEquals("0|OK", Telefono.operador("mensaje?" + PARAMETRO_IMEI + "&texto=" + texto.replace(" ", "%20")));
        // The badge must draw "1" and the stored count must be 1. The text must appear as a toast
        // and as the newest MensajesSMS row.
        assertTrue("insignia", tel.esperar(15000, () -> "1".equals(cuentaDibujada(menu))));
        assertEquals(1, preferencias().getInt("contmensajenuevo", 0));
        assertTrue(ShadowToast.showedToast(texto));
        // try-with-resources closes the cursor first and then the database.
        try (SQLiteDatabase bd = tel.app.openOrCreateDatabase("contumov_bd.db", Context.MODE_PRIVATE, null);
             Cursor c = bd.rawQuery("SELECT Mensaje FROM MensajesSMS", null)) {
            assertTrue(c.moveToLast());
            assertEquals(texto, c.getString(0));
        }

        // Opening the message list must reset the stored count to 0. After going back, the badge
        // draws nothing, seen as null.
        menu.onOptionsItemSelected(itemMensajes(menu));
        esperarQue(() -> tel.actual() instanceof ListaSMS && tel.pantalla().contains(texto));
        assertEquals(0, preferencias().getInt("contmensajenuevo", -1));
        tel.actual().finish();
        assertTrue("insignia en 0", tel.esperar(10000, () -> tel.actual() == menu && cuentaDibujada(menu) == null));

        // En horizontal el mensaje nuevo lleva el icono de nuevo, como en vertical.
        assertEquals("0|OK", Telefono.operador("mensaje?" + PARAMETRO_IMEI + "&texto=Hola"));
        assertTrue("insignia", tel.esperar(15000, () -> "1".equals(cuentaDibujada(menu))));
        // "+land" switches to landscape before the list opens, so the icon check runs on the
        // landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        menu.onOptionsItemSelected(itemMensajes(menu));
        esperarQue(() -> tel.actual() instanceof ListaSMS && tel.pantalla().contains("Hola"));
        ImageView icono = tel.actual().findViewById(R.id.tablalistasms).findViewById(R.id.iconImagen);
        // findViewById returns the first matching view, so this checks the icon of the first row.
        assertEquals(R.drawable.butnewsms, shadowOf(icono.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void contadorDeMensajesVuelveAUnoPasado255() throws Exception {
        MenuPrincipal menu = conectado();
        // Seeds the stored count at 255 so the next message must bring it back to 1 instead of
        // 256.
        preferencias().edit().putInt("contmensajenuevo", 255).commit();
        assertEquals("0|OK", Telefono.operador("mensaje?" + PARAMETRO_IMEI + "&texto=Hola"));
        assertTrue("insignia", tel.esperar(15000, () -> "1".equals(cuentaDibujada(menu))));
        assertEquals(1, preferencias().getInt("contmensajenuevo", 0));
    }

    @Test
    public void alertaDeServicioPendienteSuenaYLlevaALaLista() throws Exception {
        conectado();
        // Code 1 must show the pending-service text and start its alarm within 5 s.
        AlertServicioMan alerta = alerta(1);
        assertTrue(tel.pantalla(), tel.pantalla().contains("Nuevo servicio pendiente"));
        assertTrue("alarma", tel.esperar(5000, () -> alarma(alerta) == ShadowMediaPlayer.State.STARTED));
        // The list button must open ListaServicios with the service, destroy the alert and release
        // its player, which then reports END.
        alerta.findViewById(R.id.butMostarListReserv).performClick();
        esperarQue(() -> tel.actual() instanceof ListaServicios && tel.pantalla().contains("Clinica Santa Rosa"));
        assertTrue(alerta.isDestroyed());
        assertEquals(ShadowMediaPlayer.State.END, alarma(alerta));
    }

    @Test
    public void alertaCincoEsperaSinTextoNiAlarmaYLaDesconocidaOfreceLaLista() throws Exception {
        conectado();
        // Code 5 must stay on screen after 2 s with empty text, its player only PREPARED and the
        // list button hidden; the close button returns to the menu.
        AlertServicioMan cinco = alerta(5);
        tel.esperar(2000);
        assertEquals(cinco, tel.actual());
        assertEquals("", ((TextView) cinco.findViewById(R.id.txtDescMensaje)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.PREPARED, alarma(cinco));
        assertEquals(View.GONE, cinco.findViewById(R.id.butMostarListReserv).getVisibility());
        cinco.findViewById(R.id.butCerrarAlertReserv).performClick();
        assertTrue(tel.esperar(10000, () -> tel.actual() instanceof MenuPrincipal));

        // Code 7, which gets no special handling in these checks, must show the data-update text
        // and keep the list button visible.
        AlertServicioMan otra = alerta(7);
        assertTrue(tel.pantalla(), tel.pantalla().contains("Actualizacion de datos"));
        assertEquals(View.VISIBLE, otra.findViewById(R.id.butMostarListReserv).getVisibility());
    }

    @Test
    public void ofertaDeGrupoAceptadaQuedaAsignadaAlMovil() throws Exception {
        conectado();
        // Accepting asks for confirmation. After Aceptar the server must record service 250880
        // with state 8 and vehicle M102, and the unit state 2.
        ofertaDeGrupo().findViewById(R.id.butAcepServGrupo).performClick();
        assertTrue(tel.pantalla(), tel.pantalla().contains("Desea aceptar el servicio?"));
        assertTrue(Telefono.pulsarEnDialogo("Aceptar"));
        esperarQue(() -> tel.actual() instanceof MenuPrincipal && tel.pantalla().contains("Servicio Aceptado"));
        String servicio = Telefono.operador("servicio?id=250880");
        assertEquals(servicio, "8", valor(servicio, "estado"));
        assertEquals(servicio, "M102", valor(servicio, "vehiculo"));
        assertEquals("2", valor(estado(Telefono.IMEI), "estunidad"));
    }

    @Test
    public void ofertaDeGrupoYaTomadaMuestraElAvisoDelServidor() throws Exception {
        conectado();
        Activity oferta = ofertaDeGrupo();
        // The service is first assigned to the other test phone, so this accept arrives after it
        // was taken. The server's refusal text must show, and vehicle M120 and unit state 4 must
        // stay unchanged.
        Telefono.operador("asignar?imei=" + Telefono.IMEI_SIN_APROVISIONAR + "&idservicio=250880");
        oferta.findViewById(R.id.butAcepServGrupo).performClick();
        assertTrue(Telefono.pulsarEnDialogo("Aceptar"));
        assertTrue(tel.esperar(15000, () -> ShadowToast.showedToast("El servicio ya fue tomado por otra unidad")));
        assertTrue(tel.esperar(10000, () -> tel.actual() instanceof MenuPrincipal));
        assertEquals("M120", valor(Telefono.operador("servicio?id=250880"), "vehiculo"));
        assertEquals("4", valor(estado(Telefono.IMEI), "estunidad"));
    }

    @Test
    public void ofertaDeGrupoDeclinadaDejaLaUnidadIndispuesta() throws Exception {
        conectado();
        // Declining must show Indispuesto and set unit state 7, while the service stays at state
        // 1.
        ofertaDeGrupo().findViewById(R.id.butAsigIndispuesto).performClick();
        esperarQue(() -> tel.actual() instanceof MenuPrincipal && tel.pantalla().contains("Indispuesto"));
        assertEquals("7", valor(estado(Telefono.IMEI), "estunidad"));
        assertEquals("1", valor(Telefono.operador("servicio?id=250880"), "estado"));
    }

    @Test
    public void ofertaDeGrupoSinRespuestaSeCierraSolaSinTocarElServidor() throws Exception {
        conectado();
        Activity oferta = ofertaDeGrupo();
        // With no button pressed, the offer must close by itself within 40 s and release its
        // player. The service (1) and unit (4) states must stay as they were.
        assertTrue("se cierra sola", tel.esperar(40000, () -> tel.actual() instanceof MenuPrincipal));
        assertTrue(oferta.isDestroyed());
        assertEquals(ShadowMediaPlayer.State.END, alarma(oferta));
        assertEquals("1", valor(Telefono.operador("servicio?id=250880"), "estado"));
        assertEquals("4", valor(estado(Telefono.IMEI), "estunidad"));
    }

    @Test
    public void estadoDeUnidadEmpujadoSeMuestra() throws Exception {
        conectado();
        // Pushed unit state 3 must show as Almuerzo.
        assertEquals("0|OK", Telefono.operador("estunidad?" + PARAMETRO_IMEI + "&estado=3"));
        esperarQue(() -> tel.pantalla().contains("Almuerzo"));
    }

    @Test
    public void avisoDeErrorSeMuestraComoToast() throws Exception {
        conectado();
        assertEquals("0|OK", Telefono.operador("error?" + PARAMETRO_IMEI + "&texto=Servicio%20no%20disponible"));
        assertTrue(tel.esperar(15000, () -> ShadowToast.showedToast("Servicio no disponible")));
        // The error text must also be stored under menserror, with the menu still in front.
        assertEquals("Servicio no disponible", preferencias().getString("menserror", ""));
        assertTrue(tel.actual() instanceof MenuPrincipal);
    }

    // ------------------------------------------------------------------ pasos

    private MenuPrincipal conectado() {
        // Every notice travels over the socket, so each test waits up to 20 s more for the server
        // to report it registered.
        MenuPrincipal menu = iniciar();
        assertTrue("socket", tel.esperar(20000, () -> estado(Telefono.IMEI).contains("socket=registrado")));
        return menu;
    }

    private AlertServicioMan alerta(int codigo) throws Exception {
        assertEquals("0|OK", Telefono.operador("alerta?" + PARAMETRO_IMEI + "&codigo=" + codigo));
        // Requires an alert that is not finishing, so an earlier alert that is still closing is
        // not returned.
        assertTrue(tel.esperar(15000, () -> tel.actual() instanceof AlertServicioMan && !tel.actual().isFinishing()));
        return (AlertServicioMan) tel.actual();
    }

    private Activity ofertaDeGrupo() throws Exception {
        assertEquals("0|OK", Telefono.operador("grupo?" + PARAMETRO_IMEI + "&idservicio=250880"));
        assertTrue(tel.esperar(15000, () -> tel.actual() instanceof AlertServicioGrupo));
        return tel.actual();
    }

    /** Lo privado que nada más alcanza: el item de mensajes del menú y la alarma de una alerta. */
    private static MenuItem itemMensajes(MenuPrincipal menu) {
        // Reads the private field named item_smsrec; renaming that field breaks these tests only
        // at run time.
        return (MenuItem) campo(menu, "item_smsrec");
    }

    private static ShadowMediaPlayer.State alarma(Activity alerta) {
        // Both alert activities must hold their player in a MediaPlayer field named
        // SongAlerReserv; its shadow state shows whether the alarm started and was released.
        return shadowOf((MediaPlayer) campo(alerta, "SongAlerReserv")).getState();
    }

    /** El número que la insignia dibuja sobre el icono de mensajes (null si no dibuja nada). */
    private static String cuentaDibujada(MenuPrincipal menu) {
        // The icon must be a LayerDrawable whose layer with id ic_msm_dib is a BadgeDrawable.
        Drawable capa = ((LayerDrawable) itemMensajes(menu).getIcon()).findDrawableByLayerId(R.id.ic_msm_dib);
        assertTrue(String.valueOf(capa), capa instanceof BadgeDrawable);
        String[] dibujado = {null};
        // Only drawText is overridden, so the badge's text is caught as it draws. BadgeDrawable
        // draws no text when its count is not positive, which leaves null.
        capa.draw(new Canvas() {
            @Override
            public void drawText(String texto, float x, float y, Paint p) {
                dibujado[0] = texto;
            }
        });
        return dibujado[0];
    }
}
