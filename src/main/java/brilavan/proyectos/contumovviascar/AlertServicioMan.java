/*
 * Shows a full-screen notice for a service event chosen by an integer code from the launching
 * intent, and loops an alarm sound for about two minutes or until a button is pressed. onCreate
 * maps the code to a message and decides whether the service-list button appears. It also starts a
 * background timer that restarts the sound each second. Either button stops the timer, which
 * pauses the sound and closes the activity; the list button first opens ListaServicios. When the
 * timer runs out, it closes the activity on its own.
 */
package brilavan.proyectos.contumovviascar;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AlertServicioMan extends AppCompatActivity {

    public final  String        TAG                 = "MyPreferences";

    private TextView    txtDescMensaje              = null;
    private Button      butMostarListReserv         = null;
    private Button      butCerrarAlertReserv        = null;
    private timerProgresSermMan timeServMan         = null;
    private MediaPlayer SongAlerReserv              = null;
    /**
     * Event code from the "idmensajealerta" extra; a missing key reads as 0, which falls into the
     * default case.
     */
    private Integer     idmensajealerta             = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alertmensajeman);

        txtDescMensaje              = (TextView)findViewById(R.id.txtDescMensaje);
        butMostarListReserv         = (Button)findViewById(R.id.butMostarListReserv);
        butCerrarAlertReserv        = (Button)findViewById(R.id.butCerrarAlertReserv);

        butMostarListReserv.setOnClickListener(mClicked);
        butCerrarAlertReserv.setOnClickListener(mClicked);

        SongAlerReserv = MediaPlayer.create(AlertServicioMan.this, R.raw.alarma1);

        Bundle extras       = getIntent().getExtras();

        idmensajealerta = extras.getInt("idmensajealerta");

        MostrarAlertReserva();
    }

    public void MostrarAlertReserva(){

        // Hidden first; only code 1 and unlisted codes make it visible again.
        butMostarListReserv.setVisibility(View.GONE);

        String msgalerta            = "";

        switch(idmensajealerta){
            case 1: //Nuevo servicio pendiente
                msgalerta = "Nuevo servicio\npendiente";
                butMostarListReserv.setVisibility(View.VISIBLE);
                break;
            case 2: //Servicio modificado
                msgalerta = "Datos servicio\nmodififcado";
                break;
            case 3: //Servicio pendiente anulado
                msgalerta = "Servicio\npendiente anulado";
                break;
            case 4: //Servicio en proceso anulado
                msgalerta = "Servicio en\nproceso anulado";
                break;
            case 5: //Servicio finalizado
                msgalerta = "Servicio finalizado";
                break;
            case 6: //Servicio finalizado por el operador
                msgalerta = "Servicio finalizado\npor el operador";
                break;
            case 10:
                msgalerta = "Actualizacion\nde pantalla";
                break;
            case 12:
                msgalerta = "Asistencia habilitada";
                break;
            case 13:
                msgalerta = "Fin de turno";
                break;
            case 14: //Usuario contactado por base
                msgalerta = "Usuario contactado\npor base";
                break;
            case 15:
                msgalerta = "Nuevo servicio\ndisponible";
                break;
            default:
                // Any code not listed, such as 0, 7 or 11, gets a generic update message and the
                // list button.
                msgalerta = "Actualizacion\nde datos";
                butMostarListReserv.setVisibility(View.VISIBLE);
                break;
        }

        System.out.println("Cod alerta: " + idmensajealerta + "----------------->" + msgalerta);

        // Code 5 sets no text and starts no alarm loop, so nothing closes the activity by itself.
        if(idmensajealerta != 5) {
            txtDescMensaje.setText(msgalerta);

            // Same guard as the group alert: a second loop never starts while one is running.
            if (timeServMan == null || timeServMan.getStatus() == AsyncTask.Status.FINISHED) {
                this.timeServMan = new timerProgresSermMan();
                this.timeServMan.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Activar brillo maximo pantalla
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        this.getWindow().setAttributes(params);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // These flags let the notice appear over the lock screen, dismiss a non-secure keyguard
        // and wake the screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {

        // Stops the loop and releases the player before the activity goes.
        if(timeServMan != null)
            timeServMan.finalizar();
        // Released after finalizar because Cerrar still queries the player.
        if(SongAlerReserv != null)
            SongAlerReserv.release();

        super.onDestroy();
    }

    private View.OnClickListener mClicked = new View.OnClickListener() {
        public void onClick(View v) {

            switch(v.getId()){
                case R.id.butCerrarAlertReserv:

                    // finalizar pauses the sound and, through Cerrar, also calls finish.
                    if(timeServMan != null)
                        timeServMan.finalizar();

                    finish();
                    break;
                case R.id.butMostarListReserv:

                    if(timeServMan != null)
                        timeServMan.finalizar();

                    // Opens the service list before this notice closes.
                    Intent listaReservas = new Intent(AlertServicioMan.this, ListaServicios.class);
                    startActivity(listaReservas);

                    finish();
                    break;
            }
        }
    };

    /**
     * Works like the group alert's loop, but with a fixed limit and a Cerrar that closes the
     * activity on every path, finalizar included.
     */
    private class timerProgresSermMan extends AsyncTask<String, Integer, Boolean> {

        private boolean esfin           = false;
        private int contador            = 0;
        /**
         * With the inclusive bound this gives 121 one-second passes, about two minutes.
         */
        private int MAXTime             = 120;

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

            // Ends at the limit or once finalizar sets esfin.
            while (contador <= MAXTime && !esfin) {

                System.out.println("Contador: " + contador);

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
                    // check ends the loop.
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
            // Reached only when the loop ran out; after cancel(true), AsyncTask calls onCancelled
            // instead.
            Cerrar();
        }

        public void finalizar() {
            System.out.println("AlertServicio: Fin timeprogress");
            esfin = true;
            Cerrar();
            cancel(true);
        }

        private void Cerrar(){
            System.out.println("Apagando sonido");
            if(SongAlerReserv != null && SongAlerReserv.isPlaying())
                SongAlerReserv.pause();

            System.out.println("Cerrando alerta auto");
            // No esfin check here, so both the timeout and finalizar close the activity.
            finish();
        }
    }
}
