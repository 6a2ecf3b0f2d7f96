/*
 * Shows a full-screen alert for a group service offer and loops an alarm sound while the driver
 * decides whether to accept it or mark themselves unavailable. onCreate reads the service id from
 * the intent and starts a background timer that restarts the alarm each second until it times out
 * or is stopped. Accepting, after an optional confirmation dialog, stops the timer and runs a
 * background task. That task reports the state change to the server and, on success, updates the
 * GPS service state and a saved flag. Marking unavailable stops the timer, broadcasts a unit-state
 * change and closes the activity.
 */
package brilavan.proyectos.contumovviascar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class AlertServicioGrupo extends AppCompatActivity {

    public final  String        TAG                 = "MyPreferences";
    /**
     * Action string for the broadcast sent when the driver marks themselves unavailable; receivers
     * must register for this exact action.
     */
    private final String ALERT_ASIGNESTUNID         = "brilavan.proyectos.ASIGNESTUNID";

    private FuncBaseDatos funcBaseDatos             = new FuncBaseDatos(this);
    private ClaseMensaje classmessage               = new ClaseMensaje(this);
    private Funciones functions                     = new Funciones();
    /**
     * Created in ClaseAceptarServicio's constructor and dismissed in its onPostExecute; the field
     * is how the two steps share it.
     */
    private ProgressDialog pd                      = null;

    private SharedPreferences mPrefs;

    private Button      butAcepServGrupo            = null;
    private Button      butAsigIndispuesto          = null;
    /**
     * Current alarm loop, kept so a second start is skipped while one runs and so every exit path
     * can stop it.
     */
    private timerProgresServGrupo timeServGrupo    = null;

    private MediaPlayer SongAlerReserv             = null;
    private Long        idServicioAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alertmensajegrupal);

        mPrefs   = getSharedPreferences(TAG, MODE_PRIVATE);

        butAcepServGrupo    = (Button)findViewById(R.id.butAcepServGrupo);
        butAsigIndispuesto  = (Button)findViewById(R.id.butAsigIndispuesto);

        butAcepServGrupo.setOnClickListener(mClicked);
        butAsigIndispuesto.setOnClickListener(mClicked);

        SongAlerReserv = MediaPlayer.create(AlertServicioGrupo.this, R.raw.alarma1);

        Bundle extras   = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, so the launcher must supply
        // them; a missing key reads as 0, which onPostExecute turns into an empty service id.
        idServicioAlert = extras.getLong("idservicioalert");
        MostrarAlertGrupal();
    }

    public void MostrarAlertGrupal(){

        System.out.println("idServicioAlertGrupal: " + idServicioAlert+ "----------------->");

        // A new loop starts only when none exists or the previous one finished, so repeated calls
        // never run two loops over the same player.
        if (timeServGrupo == null || timeServGrupo.getStatus() == AsyncTask.Status.FINISHED) {
            this.timeServGrupo = new timerProgresServGrupo();
            this.timeServGrupo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private View.OnClickListener mClicked = new View.OnClickListener() {
        public void onClick(View v) {

            switch(v.getId()){
                case R.id.butAcepServGrupo:

                    // When this setting equals 1 the driver must confirm in a dialog; any other
                    // value accepts at once.
                    if(MenuPrincipal.claseVariables.confAcepServGrupo == 1) {
                        AlertDialog.Builder alertDlg = new AlertDialog.Builder(AlertServicioGrupo.this, R.style.DialogMsg);
                        alertDlg.setMessage("Desea aceptar el servicio?");
                        alertDlg.setPositiveButton("Aceptar", dialogClickYesGrupo);
                        alertDlg.setNeutralButton("Cancelar", null);
                        alertDlg.show();
                    }else
                        AceptarServicioGrupo();

                    break;
                case R.id.butAsigIndispuesto:

                    // finalizar sets the end flag, so the timer's Cerrar only pauses the sound;
                    // the finish call below is what closes the activity.
                    if(timeServGrupo != null)
                        timeServGrupo.finalizar();

                    Intent actReservas        = new Intent(ALERT_ASIGNESTUNID);
                    actReservas.putExtra("estunidad", 7);
                    sendBroadcast(actReservas);

                    finish();
                    break;
            }
        }
    };

    /**
     * Only the positive button triggers acceptance; Cancel has no listener, so that dialog just
     * closes and the alarm keeps running.
     */
    DialogInterface.OnClickListener dialogClickYesGrupo = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    AceptarServicioGrupo();
                    break;
            }
        }

    };

    public void AceptarServicioGrupo(){

        // Stopping the loop first keeps the activity open until the server answer arrives, because
        // the end flag set by finalizar stops Cerrar from calling finish.
        if(timeServGrupo != null)
            timeServGrupo.finalizar();

        ClaseAceptarServicio HiloAcepServAuto = new ClaseAceptarServicio();
        HiloAcepServAuto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Activar brillo maximo pantalla
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        this.getWindow().setAttributes(params);

        Window window = this.getWindow();
        // These flags let the alert appear over the lock screen, dismiss a non-secure keyguard and
        // wake the screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {

        // Ends the loop and releases the player so neither outlives the activity.
        if(timeServGrupo != null)
            timeServGrupo.finalizar();
        // The release comes after finalizar because Cerrar still queries the player.
        if(SongAlerReserv != null)
            SongAlerReserv.release();

        super.onDestroy();
    }

    /*
        Consultar datos base datos
     */

    //Aceptar servicio
    protected boolean AceptarServicio(long idServSelec){

        // Sends state "7" for the selected service with the driver, vehicle and device ids from
        // MenuPrincipal's shared variables. It returns true only when the reply's first field
        // parses to 0, and it runs off the UI thread from ClaseAceptarServicio.doInBackground.
        boolean respuesta       = false;
        String codconductor     = MenuPrincipal.claseVariables.idConductor;
        String codvehiculo      = MenuPrincipal.claseVariables.idVehiculo;
        String idequipocel      = String.valueOf(MenuPrincipal.claseVariables.idEquipoCel);

        String buffer           = funcBaseDatos.ProcesarEstServicio(codconductor, codvehiculo, String.valueOf(idServSelec), idequipocel, "7");

        try{

            System.out.println(buffer);

            if(buffer.compareTo("") != 0)
            {
                // Field 0 of the split reply is read as a numeric status and field 1 as the text
                // to show.
                String[] ArrayDatos = functions.splitString(buffer, 2, "|");

                if (ArrayDatos.length > 0) {

                    // A reply of "1|text" shows "text" and returns false, "0|..." returns true,
                    // and "5|..." shows the generic write error; a non-numeric first field throws
                    // and is caught below.
                    switch (Integer.parseInt(ArrayDatos[0])) {
                        case 0: //Proceso correcto
                            respuesta = true;
                            break;
                        case 1:
                        case 2:
                            respuesta = false;
                            classmessage.Displayar(ArrayDatos[1]);
                            break;
                        default:
                            classmessage.Displayar("No se puede escribir en la base de datos");
                            break;
                    }
                }else
                    classmessage.Displayar("No se obtuvo respuesta del servidor");

            }else
                classmessage.Displayar("No se puede conectar con el servidor");

        }catch(Exception e){
            // Any exception, including a missing second field for codes 1 or 2, is only logged and
            // leaves respuesta false.
            System.out.println("ListaServicios: Error AceptarServicio -> "+e.getMessage());
        }
        return respuesta;
    }


    /**
     * The constructor shows a blocking progress dialog on the calling thread, doInBackground calls
     * AceptarServicio, and onPostExecute applies the result and then closes the activity whatever
     * the outcome.
     */
    private class ClaseAceptarServicio extends AsyncTask<String, Integer, String> {

        /**
         * Result of AceptarServicio, set in the background step and read in onPostExecute.
         */
        boolean Efectuado = false;

        private ClaseAceptarServicio() {
            try{

                pd = new ProgressDialog(AlertServicioGrupo.this);
                pd.setTitle("Procesando...");
                pd.setMessage("Espere por favor...");
                // Not cancelable, so the driver cannot dismiss it while the request runs.
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }catch(Exception e){
                System.out.println("ListaServicios: Error ClaseAceptarServicio -> "+e.getMessage());
            }
        }

        @Override
        protected String doInBackground(String... params) {

            Efectuado = AceptarServicio(idServicioAlert);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A non-positive id becomes an empty string; a missing extra (0) gives "".
            final String idServicio = idServicioAlert > 0 ? String.valueOf(idServicioAlert) : "";

            if(pd != null && pd.isShowing())
                pd.dismiss();

            if(Efectuado){

                //Actualiza en el servicio
                ServPosicionGPS.setidServicio(idServicio, "8");
                // On success the GPS service gets this id with state "8" and unit state "2", and
                // the "cargarmenu" flag is saved synchronously through commit.
                ServPosicionGPS.setidEstUnidad("2");

                mPrefs.edit().putBoolean("cargarmenu", true).commit();
            }

            // Runs on failure too; the message shown by AceptarServicio is then the only feedback.
            finish();
        }
    }

    /**
     * onPostExecute runs only when the loop ends by itself; after cancel(true), AsyncTask calls
     * onCancelled instead.
     */
    private class timerProgresServGrupo extends AsyncTask<String, Integer, Boolean> {

        private boolean esfin           = false;
        private int contador            = 0;
        /**
         * Read once when the task is created, so a later change of the setting does not affect a
         * running loop.
         */
        private int MAXTime             = MenuPrincipal.claseVariables.maxTimeLectGrupo;

        @Override
        protected void onPreExecute() {

            if(!SongAlerReserv.isPlaying()) {
                System.out.println("encender sonido");
                SongAlerReserv.seekTo(0);
                SongAlerReserv.start();
            }
            else
                System.out.println("seguir sonando");
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // The bound is inclusive, so contador runs from 0 to MAXTime: MAXTime 30 gives 31
            // one-second passes, about 31 seconds.
            while (contador <= MAXTime && !esfin) {

                System.out.println("Contador: " + contador);

                // A clip that ended between passes is rewound and started again, so the alarm
                // repeats until the loop ends.
                if(!SongAlerReserv.isPlaying()) {
                    System.out.println("encender sonido");
                    SongAlerReserv.seekTo(0);
                    SongAlerReserv.start();
                }
                else
                    System.out.println("seguir sonando");

                try {
                    System.out.println("AlertServicio: "+contador);
                    // cancel(true) interrupts this sleep; the exception is ignored and the esfin
                    // check ends the loop, since finalizar sets the flag before cancelling.
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException e) {

                }
                contador++;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On timeout esfin is still false, so Cerrar closes the activity.
            Cerrar();
        }

        /**
         * Called on the UI thread by both buttons and onDestroy; setting esfin first stops the
         * loop and keeps Cerrar from finishing, leaving the caller to decide when the activity
         * closes.
         */
        public void finalizar() {
            System.out.println("AlertServicio: Fin timeprogress");
            esfin = true;
            Cerrar();
            cancel(true);
        }

        private void Cerrar(){
            System.out.println("Apagando sonido");
            // Pausing keeps the player usable until onDestroy releases it.
            if(SongAlerReserv != null && SongAlerReserv.isPlaying())
                SongAlerReserv.pause();

            System.out.println("Cerrando alerta auto");

            if(!esfin)
                finish();
        }
    }
}
