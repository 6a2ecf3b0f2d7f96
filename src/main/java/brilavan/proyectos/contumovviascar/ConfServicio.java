/*
 * Shows the details of one service, whose id comes in the "idServicio" intent extra, and lets the
 * driver confirm closing it. Creating the menu starts ClaseCargarDatos, which fetches the fields
 * in the background into ArrayDatoServ. LlenarLista then copies them into the text views, while
 * the refresh item spins and a loading view hides the content. The close button starts
 * ClaseConfServicio, which sends the confirmation under a blocking progress dialog and, on status
 * 0, clears the current service and finishes the screen. An alert sound plays on opening and is
 * released on destroy.
 */
package brilavan.proyectos.contumovviascar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class ConfServicio extends AppCompatActivity {
    public final String TAG = "MyPreferences";

    private boolean inicializado = false;
    private MediaPlayer SongAlerta = null;

    private ProgressDialog pd = null;

    private View mContentView;
    private View mLoadingView;
    private SharedPreferences mPrefs;

    private String idServicio = "";
    /**
     * Fields in the order the server sends them. LlenarLista reads indices 0 to 6 and 8 to 13, and
     * SolicitarDatosServ passes the length 14 to splitString as the field count.
     */
    private String[] ArrayDatoServ = new String[14];

    private TextView textCodSeparacion, textFechHoraIni, textFechHoraFin;
    private TextView textTotContado, textTotCredito, textSubTotal, textPeaje;
    private TextView textEstac, textAireAC, textTiempoEsp, textCotsEspera;

    private Button butcerrarconf;

    private ClaseMensaje classmessage = new ClaseMensaje(this);
    private Funciones functions= new Funciones();
    private FuncBaseDatos funcBaseDatos= new FuncBaseDatos(this);

    private MenuItem refreshItem = null;

    DialogInterface.OnClickListener dialogClickNeutral = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        setContentView(R.layout.confservicio);

        // getExtras() must not be null, so this screen has to be started with the "idServicio"
        // extra; the same id is sent both when loading and when confirming.
        idServicio= getIntent().getExtras().getString("idServicio");

        mContentView = findViewById(R.id.ViewList);
        mLoadingView = findViewById(R.id.loading_giro);
        inicializar();

        //Reproduce la alerta al cargar la pantalla
        SongAlerta = MediaPlayer.create(this, R.raw.alarma2);
        // The player is kept in SongAlerta so onDestroy can release it.
        SongAlerta.start();
    }

    /**
     * Built on the UI thread by the click listener, so the constructor can show the progress
     * dialog before doInBackground runs the request off the UI thread.
     */
    private class ClaseConfServicio extends AsyncTask<String, Integer, String> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the UI thread.
         */
        boolean Efectuado = false;
        private ClaseConfServicio() {
            try {
                //Abre mensaje de espera
                pd = new ProgressDialog(ConfServicio.this);
                pd.setTitle("Procesando...");
                pd.setMessage("Espere por favor...");
                // Non-cancelable, so the close button can't be tapped again while the request
                // runs; onPostExecute or onDestroy dismisses it.
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }catch(Exception e) {
                System.out.println("ManServicio: Error ClaseProcServicio -> "+e.getMessage());
            }
        }
        @Override
        protected String doInBackground(String... arg0) {
            Efectuado= ConfirmarServicio();
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (pd!=null && pd.isShowing()){
                pd.dismiss();
            }
            if(Efectuado){
                // On success the service is cleared in MenuPrincipal's shared variables and in
                // ServPosicionGPS, and the unit state is set, all before the screen closes; on
                // failure the screen stays open for another try.
                MenuPrincipal.claseVariables.idServicio= 0;
                ServPosicionGPS.setidServicio("", "");
                ServPosicionGPS.setidEstUnidad("4");
                finish();
            }
        }
    }

    /**
     * Sends the close confirmation for idServicio with the driver, vehicle and device ids from
     * MenuPrincipal.claseVariables. It returns true only when field 0 of the reply parses to 0.
     * Status 1 or 2 displays the server's text from field 1, any other status shows a generic
     * write error, and an empty reply a connection error. A non-numeric status throws
     * NumberFormatException, which is caught, leaving false. Example: "0|x" returns true; "2|text"
     * displays text and returns false.
     */
    protected boolean ConfirmarServicio() {
        boolean respuesta= false;
        String codconductor= MenuPrincipal.claseVariables.idConductor;
        String codvehiculo= MenuPrincipal.claseVariables.idVehiculo;
        long idequipocel= MenuPrincipal.claseVariables.idEquipoCel;
        String buffer= funcBaseDatos.ProcesarEstServicio(codconductor,codvehiculo,String.valueOf(idServicio),String.valueOf(idequipocel),"13");

        try {
            System.out.println(buffer);
            if(buffer.compareTo("")!=0) {
                // Raised for any non-empty reply, before its status is checked, so "cargarmenu" is
                // set even when the confirmation is rejected.
                mPrefs.edit().putBoolean("cargarmenu", true).commit();
                String[] ArrayDatos= functions.splitString(buffer,2,"|");
                if(ArrayDatos.length > 0) {
                    switch(Integer.parseInt(ArrayDatos[0])) {
                        case 0:
                            respuesta = true;
                            break;
                        case 1:
                        case 2:
                            respuesta = false;
                            classmessage.Displayar(ArrayDatos[1]);
                            break;
                        default:
                            classmessage.Displayar("No se puede escribir en la base de datos");
                    }
                }else{
                    classmessage.Displayar("No se obtuvo respuesta del servidor");
                }
            }else
                classmessage.Displayar("No se puede conectar con el servidor");
        }catch(Exception e) {
            System.out.println("ConfServicio: Error ConfirmarServicio -> "+e.getMessage());
        }
        return respuesta;
    }

    final private View.OnClickListener mClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.butCerrarConf:
                    ClaseConfServicio HiloConfServicio= new ClaseConfServicio();
                    HiloConfServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                default:
            }
        }
    };

    /**
     * Skipped while field 0 is still null, that is until a load has filled the array. Start and
     * end each join two fields with a space: start uses fields 1 and 3, end uses 2 and 4, so "a"
     * and "b" give "a b".
     */
    public void LlenarLista() {
        if(ArrayDatoServ[0]!=null) {
            System.out.println("Asignacion 1");
            textCodSeparacion.setText(ArrayDatoServ[0]);
            textFechHoraIni.setText(ArrayDatoServ[1] + " " + ArrayDatoServ[3]);
            textFechHoraFin.setText(ArrayDatoServ[2] + " " + ArrayDatoServ[4]);

            textTotContado.setText(ArrayDatoServ[5]);
            textTotCredito.setText(ArrayDatoServ[6]);
            textSubTotal.setText(ArrayDatoServ[8]);

            textPeaje.setText(ArrayDatoServ[9]);
            textEstac.setText(ArrayDatoServ[10]);
            textAireAC.setText(ArrayDatoServ[11]);
            textTiempoEsp.setText(ArrayDatoServ[12]);
            textCotsEspera.setText(ArrayDatoServ[13]);
        }
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; it also
     * attaches mClicked to the close button.
     */
    protected void inicializar() {
        System.out.println("Paso 1");
        textCodSeparacion= (TextView) findViewById(R.id.textCodSeparacion);
        textFechHoraIni= (TextView) findViewById(R.id.textFechHoraIni);
        textFechHoraFin= (TextView) findViewById(R.id.textFechHoraFin);

        textTotContado= (TextView) findViewById(R.id.textTotContado);
        textTotCredito= (TextView) findViewById(R.id.textTotCredito);
        textSubTotal= (TextView) findViewById(R.id.textSubTotCred);

        textPeaje= (TextView) findViewById(R.id.textPeaje);
        textEstac= (TextView) findViewById(R.id.textEstac);
        textAireAC= (TextView) findViewById(R.id.textAireAC);
        textTiempoEsp= (TextView) findViewById(R.id.textTiempoEsp);
        textCotsEspera= (TextView) findViewById(R.id.textCostEspera);

        butcerrarconf= (Button) findViewById(R.id.butCerrarConf);
        butcerrarconf.setOnClickListener(mClicked);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * The constructor runs on the UI thread and starts the spinner. onPostExecute stops it whether
     * or not data arrived, and fills the views only for a non-empty reply.
     */
    private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {
        String Datos= "";
        private ClaseCargarDatos() {
            activarAnimacion();
        }
        @Override
        protected String doInBackground(String... params) {
            Datos= SolicitarDatosServ(idServicio);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(Datos.compareTo("")!=0)
                LlenarLista();
            detenerAnimacion();
        }
    }

    private void MostrarDatos() {
        ClaseCargarDatos HiloCargarDatos= new ClaseCargarDatos();
        HiloCargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On a non-empty reply, ArrayDatoServ is replaced by splitting it on "|" with the array's
     * current length, 14. An empty reply calls finish() and leaves the array as it was. The raw
     * reply is returned in both cases for the caller's emptiness check.
     */
    private String SolicitarDatosServ(String idServReq) {
        String codconductor= MenuPrincipal.claseVariables.idConductor;
        String codvehiculo= MenuPrincipal.claseVariables.idVehiculo;
        String buffer= funcBaseDatos.SolicitDatServicio("1",codconductor,codvehiculo,idServReq);
        System.out.println("ConfServicio: Datos obtenidos "+buffer);

        if(buffer.compareTo("")!=0) {
            ArrayDatoServ= functions.splitString(buffer, ArrayDatoServ.length,"|");
        }else
            finish();

        return buffer;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }else if (id == R.id.action_actualizar) {
            // Raises the "cargarservicio" flag before reloading, then falls through to super,
            // unlike the home case, which returns true.
            mPrefs.edit().putBoolean("cargarservicio",true).commit();
            MostrarDatos();
        }

        return super.onOptionsItemSelected(item);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Servicio");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menuactiv1, menu);
        restoreActionBar();
        // Assigned before MostrarDatos, because activarAnimacion installs the spinner on this
        // item; this is why the first load starts here rather than in onCreate.
        refreshItem= menu.findItem(R.id.action_actualizar);

        MostrarDatos();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Puts an endlessly rotating image in place of the refresh icon and swaps the content for the
     * loading view; detenerAnimacion reverses both.
     */
    public void activarAnimacion() {
        LayoutInflater inflater= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ImageView iv= (ImageView) inflater.inflate(R.layout.refresh_loading_view, null);

        Animation rotation= AnimationUtils.loadAnimation(this, R.anim.clockwise_reload);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);

        refreshItem.setActionView(iv);

        mLoadingView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
    }

    public void detenerAnimacion() {
        // Skipped entirely until the menu exists, so an onPause before onCreateOptionsMenu leaves
        // the views as they are.
        if (refreshItem != null) {
            try {
                if (refreshItem.getActionView() != null)
                    refreshItem.getActionView().clearAnimation();
            }catch(Exception e){
                System.out.println("paso error "+e.getMessage().toString());
            }
            refreshItem.setActionView(null);

            mLoadingView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        detenerAnimacion();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog window is not left attached to a destroyed activity.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        if (SongAlerta != null) {
            SongAlerta.release();
        }
        super.onDestroy();
    }
}
