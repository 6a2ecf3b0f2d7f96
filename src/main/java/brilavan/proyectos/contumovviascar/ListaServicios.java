/*
 * Shows the pending services for the current driver and vehicle, and lets the driver accept the
 * first one listed. Loading happens off the UI thread. ClaseCargarDatos calls cargardatos in the
 * background, then cargartabla builds one row per record while a spinning refresh icon replaces
 * the list. Tapping the first row opens a confirmation dialog, but only when the "idservicio"
 * preference is 0. Choosing Aceptar runs ClaseAceptarServicio, which calls AceptarServicio in the
 * background and, on success, updates ServPosicionGPS, sets the "cargarmenu" preference and closes
 * the screen.
 */
package brilavan.proyectos.contumovviascar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class ListaServicios extends AppCompatActivity {

    /**
     * Helpers built with this activity as their context, used for user messages, string splitting
     * and server calls.
     */
    private ClaseMensaje classmessage = new ClaseMensaje(this);
    private Funciones functions = new Funciones();
    private FuncBaseDatos funcBaseDatos = new FuncBaseDatos(this);

    /**
     * Grid parsed from the last non-empty server reply. Column 0 is the service id, columns 1 and
     * 2 are date and time, and columns 3 and 4 are client and address; the row click listener
     * reads it.
     */
    private String[][] ArrayDatosServ = null;
    /**
     * Written on the UI thread when row 0 is tapped, then read by AceptarServicio on a background
     * thread and by onPostExecute.
     */
    private String idServSelec = "";

    /**
     * Assigned in onCreateOptionsMenu; activarAnimacion uses it without a null check, so a load
     * must not start before the menu exists.
     */
    private MenuItem refreshItem = null;

    private View mLoadingView;
    private View mContentView;

    private ProgressDialog pd = null;

    /**
     * Preferences file read for the keys "idservicio" and "esnegRechServ", and written for
     * "cargarmenu".
     */
    private SharedPreferences mPrefs;
    public final String TAG = "MyPreferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listaservicios);
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);

        mContentView = findViewById(R.id.ViewList);
        mLoadingView = findViewById(R.id.loading_giro);
        inicializar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void inicializar(){

    }

    /**
     * The task's constructor runs here on the UI thread, so the spinner starts before the
     * background fetch begins.
     */
    private void MostrarDatos(){
        ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
        HiloCargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Runs on the background thread and takes the driver and vehicle ids from the static
     * MenuPrincipal.claseVariables.
     */
    private String cargardatos(){
        String idconductor = MenuPrincipal.claseVariables.idConductor;
        String idvehiculo = MenuPrincipal.claseVariables.idVehiculo;
        return funcBaseDatos.DevServPendientes(idconductor, idvehiculo);
    }
    private void cargartabla(String Datos){
        ViewGroup newView;
        TableLayout layoutListServ = (TableLayout) findViewById(R.id.tablalistservicios);
        TextView labelFechaHora;
        TextView labelCliente;
        TextView labelDireccion;

        // Clearing first keeps a refresh from stacking new rows under old ones; an empty reply
        // therefore leaves the table empty.
        layoutListServ.removeAllViews();
        if (Datos.compareTo("")!=0) {

            // The two separators passed are a single backslash character and a pipe; the result
            // replaces the grid the click listener reads.
            ArrayDatosServ = functions.dblSplitString(Datos, "\\", "|");
            int cantdatos = ArrayDatosServ.length;
            // A row with fewer than five columns throws an index exception that ends the loop, and
            // rows added before it stay shown.
            try {
                // La lista termina en el primer registro sin identificador
                for (int i=0; i<cantdatos && ArrayDatosServ[i][0].compareTo("")!=0; i++)  {

                    newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.baselistservdisp, layoutListServ, false);
                    labelFechaHora = (TextView) newView.findViewById(R.id.labelFechaHora);
                    labelCliente = (TextView) newView.findViewById(R.id.labelUsuario);
                    labelDireccion = (TextView) newView.findViewById(R.id.labelDireccion);

                    labelFechaHora.setText(ArrayDatosServ[i][1] + " " + ArrayDatosServ[i][2]);
                    labelCliente.setText(ArrayDatosServ[i][3]);
                    labelDireccion.setText(ArrayDatosServ[i][4]);
                    // The id encodes the row index so the listener can recover it: row 0 gets
                    // 5000, and 5000 - 5000 gives selection 0.
                    newView.setId(5000 + i);

                    // Only the first listed service gets a click listener and highlight colours,
                    // so it is the only one that can be picked.
                    if (i==0) {
                        newView.setOnClickListener(mClickedListServ);
                        labelFechaHora.setTextColor(Color.YELLOW);
                        labelCliente.setTextColor(Color.CYAN);
                    }

                    layoutListServ.addView(newView);
                }
            } catch (Exception e) {

            }

        }

    }
    private final View.OnClickListener mClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    private final View.OnClickListener mClickedListServ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int seleccion = v.getId()-5000;
            // A non-zero stored id means a service is already in progress, and the listener then
            // shows a message instead of offering a new one.
            long idServicio = mPrefs.getLong("idservicio", 0);

            if (seleccion == 0) {

                if (idServicio == 0) {
                    idServSelec = ArrayDatosServ[0][0];
                    SelecServicio();
                } else {

                    AlertDialog.Builder butalert = new AlertDialog.Builder(ListaServicios.this, R.style.DialogMsg);
                    butalert.setMessage("Tiene un servicio en proceso. Finalice el servicio")
                            .setNeutralButton("Cerrar", null)
                            .show();
                    butalert.create();
                }
            }

        }
    };

    /**
     * Shared by every button of both selection dialogs. Only the positive button starts work;
     * other buttons match no case and the dialog simply closes.
     */
    DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ClaseAceptarServicio HiloAcepServicio = new ClaseAceptarServicio();
                    HiloAcepServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        }
    };
    /**
     * Its constructor runs on the UI thread and shows a non-cancelable progress dialog stored in
     * pd, which onPostExecute dismisses.
     */
    private class ClaseAceptarServicio extends AsyncTask<String,Integer,String> {
        boolean Efectuado = false;
        private ClaseAceptarServicio(){
            try {
                pd = new ProgressDialog(ListaServicios.this);
                pd.setTitle("Procesando...");
                pd.setMessage("Espere por favor...");
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            } catch (Exception e) {
                System.out.println("ListaServicios: Error ClaseAceptarServicio -> " + e.getMessage());
            }
        }
        @Override
        protected String doInBackground(String... params) {
            // AsyncTask makes this field written in the background visible to onPostExecute on the
            // UI thread.
            Efectuado = AceptarServicio();

            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (pd!=null && pd.isShowing()){
                pd.dismiss();
            }
            if (Efectuado) {
                // The string codes are passed through as given. The preference is committed
                // synchronously before finish() closes the screen.
                ServPosicionGPS.setidServicio(idServSelec, "8");
                ServPosicionGPS.setidEstUnidad("2");

                mPrefs.edit().putBoolean("cargarmenu", true).commit();
                finish();
            }
        }
    }

    /**
     * When "esnegRechServ" is 0 the dialog offers Aceptar, Rechazar and Cancelar; any other value
     * drops Rechazar.
     */
    protected void SelecServicio(){
        final int esnegRechServ = mPrefs.getInt("esnegRechServ", 0);

        if (esnegRechServ == 0) {

            new AlertDialog.Builder(this, R.style.DialogMsg)
                    .setMessage("Desea aceptar o rechazar el servicio?")
                    .setPositiveButton("Aceptar", dialogClickYes)
                    .setNegativeButton("Rechazar", dialogClickYes)
                    .setNeutralButton("Cancelar", dialogClickYes)
                    .show();
        } else {

            new AlertDialog.Builder(this, R.style.DialogMsg)
                    .setMessage("Desea aceptar el servicio?")
                    .setPositiveButton("Aceptar", dialogClickYes)
                    .setNeutralButton("Cancelar", dialogClickYes)
                    .show();
        }
    }
    /**
     * Runs on the background thread and sends status code "7" for the selected service. The
     * reply's first field decides the result: "0|..." returns true, and "1|texto" or "2|texto"
     * returns false and shows texto. Any other number shows a database error. An empty reply or
     * empty split shows a connection message, and a non-numeric first field is caught and logged;
     * all of these return false.
     */
    protected boolean AceptarServicio(){

        boolean respuesta = false;
        String[] ArrayDatos;
        String codconductor = MenuPrincipal.claseVariables.idConductor;
        String codvehiculo = MenuPrincipal.claseVariables.idVehiculo;
        long idequipocel = MenuPrincipal.claseVariables.idEquipoCel;

        String buffer = funcBaseDatos.ProcesarEstServicio( codconductor, codvehiculo,
                idServSelec, String.valueOf(idequipocel), "7" );

        try {
            System.out.println(buffer);
            if (buffer.compareTo("")!=0) {
                ArrayDatos = functions.splitString(buffer, 2, "|");

                if (ArrayDatos.length>0) {
                    switch(Integer.parseInt(ArrayDatos[0])) {
                        case 0:
                            respuesta = true;
                            break;
                        case 1: case 2:
                            respuesta = false;
                            classmessage.Displayar(ArrayDatos[1]);
                            break;
                        default:
                            classmessage.Displayar("No se puede escribir en la base de datos");
                            break;
                    }
                } else {
                    classmessage.Displayar("No se obtuvo respuesta del servidor");
                }
            } else {
                classmessage.Displayar("No se puede conectar con el servidor");
            }

        } catch (Exception e) {
            System.out.println("ListaServicios: Error AceptarServicio -> " + e.getMessage());
        }

        return respuesta;
    }

    /**
     * The constructor starts the spinner, doInBackground stores the reply in Datos, and
     * onPostExecute builds the table before stopping the spinner.
     */
    private class ClaseCargarDatos extends AsyncTask<String,Integer,String> {
        String Datos = "";
        private ClaseCargarDatos(){
            activarAnimacion();
        }
        @Override
        protected String doInBackground(String... params) {
            Datos = cargardatos();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            cargartabla(Datos);
            detenerAnimacion();
        }
    }
    /**
     * Home closes the screen. Refresh reloads the list and still passes the item to the
     * superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else {
            if (id == R.id.action_actualizar) {
                MostrarDatos();
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Servicios pendientes");
    }
    /**
     * The first load starts here, after refreshItem is assigned, rather than in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuactiv1, menu);
        restoreActionBar();

        refreshItem = menu.findItem(R.id.action_actualizar);
        MostrarDatos();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh item's icon with an endlessly rotating image and swaps the loading view
     * in for the list.
     */
    public void activarAnimacion() {
        ImageView iv = (ImageView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.refresh_loading_view, null);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_reload);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        refreshItem.setActionView(iv);
        mLoadingView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
    }

    /**
     * Does nothing until the menu exists. Otherwise it restores the normal refresh icon and shows
     * the list again; calling it twice just sets the same state again.
     */
    public void detenerAnimacion() {
        if (refreshItem != null) {
            try {
                if (refreshItem.getActionView() != null) {
                    refreshItem.getActionView().clearAnimation();
                }
            } catch (Exception e) {
                System.out.println("paso error " + e.getMessage().toString());
            }
            refreshItem.setActionView(null);
            mLoadingView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A running load task is not cancelled here; its onPostExecute still fills the table and
        // calls detenerAnimacion again.
        detenerAnimacion();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
