/*
 * Lists the stops fetched from the server and lets the driver register at one of them. Creating
 * the menu starts ClaseCargarDatos, which reads the raw list into Datos in the background.
 * cargartabla then parses it into ArrayDatosParad and builds one clickable view per stop, two per
 * row in landscape and one per row otherwise. Each view's id is 5000 plus its row index;
 * mClickedListServ turns that back into an index, stores the stop code in idParadSelec and asks
 * for confirmation. Accepting runs ClaseAcepParadero, which sends the registration under a
 * progress dialog and closes the screen on success.
 */
package brilavan.proyectos.contumovviascar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class ListaParaderos extends AppCompatActivity {
    public final String TAG = "MyPreferences";
    private SharedPreferences mPrefs;

    private ProgressDialog pd = null;

    private View mContentView;
    private View mLoadingView;

    private ClaseMensaje classmessage = new ClaseMensaje(this);
    private Funciones functions= new Funciones();
    private FuncBaseDatos funcBaseDatos= new FuncBaseDatos(this);

    /**
     * Written by the load task in the background and parsed on the UI thread by cargartabla; an
     * empty string leaves the table empty.
     */
    private String Datos= "";
    /**
     * One row per stop: code in column 0, name in column 1 and vehicle count in column 2. It is
     * null until the first load and replaced on each reload.
     */
    private String[][] ArrayDatosParad= null;
    /**
     * Code of the stop most recently tapped; AceptarParadero sends it to the server.
     */
    private String idParadSelec= "";

    private MenuItem refreshItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        setContentView(R.layout.listaparaderos);

        mContentView = findViewById(R.id.ViewList);
        mLoadingView = findViewById(R.id.loading_giro);
        inicializar();
    }

    /**
     * Built on the UI thread by the dialog listener, so the constructor can show the blocking
     * progress dialog first. If the registration fails the screen stays open so another stop can
     * be chosen; on success it closes.
     */
    private class ClaseAcepParadero extends AsyncTask<String, Integer, String> {
        boolean Efectuado = false;
        private ClaseAcepParadero() {
            try {
                //Abre mensaje de espera
                pd = new ProgressDialog(ListaParaderos.this);
                pd.setTitle("Procesando...");
                pd.setMessage("Espere por favor...");
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }catch(Exception e) {
                System.out.println("ListaParaderos: Error ClaseAcepParadero -> "+e.getMessage());
            }
        }
        @Override
        protected String doInBackground(String... arg0) {
            Efectuado= AceptarParadero();
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (pd!=null && pd.isShowing()){
                pd.dismiss();
            }
            if(Efectuado){
                finish();
            }
        }
    }

    final private View.OnClickListener mClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                default:
            }
        }
    };

    /**
     * Used for both Accept and Cancel. Only BUTTON_POSITIVE starts the task, so Cancel just lets
     * the dialog close.
     */
    DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    ClaseAcepParadero HiloAcepParedero= new ClaseAcepParadero();
                    HiloAcepParedero.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        }
    };

    final private View.OnClickListener mClickedListServ= new View.OnClickListener() {
        public void onClick(View v) {
            // Los ids de las vistas del listado empiezan en 5000
            int seleccion = v.getId()-5000;
            // The guard drops any id below 5000. Example: tapping the view with id 5002 selects
            // ArrayDatosParad[2], storing its code and showing its name in the question.
            if(seleccion>=0) {
                idParadSelec = ArrayDatosParad[seleccion][0];
                AlertDialog.Builder butalert= new AlertDialog.Builder(ListaParaderos.this, R.style.DialogMsg);
                butalert.setMessage("Desea registrarse en el paradero?\n" + ArrayDatosParad[seleccion][1])
                        .setPositiveButton("Aceptar", dialogClickYes)
                        .setNeutralButton("Cancelar", dialogClickYes)
                        .show();
            }
        }
    };

    @Override
    protected void onResume(){
        super.onResume();
    }

    protected void MostrarDatos() {
        ClaseCargarDatos HiloCargarDatos= new ClaseCargarDatos();
        HiloCargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The constructor starts the spinner on the UI thread. onPostExecute rebuilds the table and
     * then stops the spinner, even when the reply was empty.
     */
    private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {
        private ClaseCargarDatos() {
            activarAnimacion();
        }
        @Override
        protected String doInBackground(String... params) {
            Datos= funcBaseDatos.DevDatosBusqueda(3);
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            cargartabla();
            detenerAnimacion();
        }
    }

    /**
     * The old views are removed first, so a reload never stacks a second copy. Listing stops at
     * the first row whose code is empty or that throws, so rows after such a row are never shown.
     * Any other exception is only logged, leaving whatever views were already added.
     */
    private void cargartabla() {
        int cantdatos;
        try {
            TableLayout layoutListParaderos;
            layoutListParaderos = (TableLayout) findViewById(R.id.tablalistparadero);
            layoutListParaderos.removeAllViews();

            if (Datos.compareTo("") == 0)
                return;

            // Parsed with the backslash and "|" separators and sizes 30 and 3. Because the array
            // is replaced on each call, the ids set below always index the current data.
            ArrayDatosParad = functions.dblSplitString(Datos,30,3,"\\","|");

            cantdatos= ArrayDatosParad.length;
            ViewGroup newView;
            LinearLayout newLayout = null;
            // Landscape packs two stops per row; any other orientation adds each stop straight to
            // the table.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int cantColum= 2;
                int numdato= 0;
                while (numdato < cantdatos) {
                    // Opens a new horizontal row at every even index.
                    if (numdato % cantColum == 0) {
                        newLayout = new LinearLayout(this);
                        newLayout.setOrientation(LinearLayout.HORIZONTAL);
                        newLayout.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
                        layoutListParaderos.addView(newLayout);
                    }
                    try{
                        if(ArrayDatosParad[numdato][0].compareTo("")!=0) {
                            newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.baselistparadero, newLayout, false);
                            // Weight 1 lets the two cells of a row share its width equally.
                            newView.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                            ((TextView) newView.findViewById(R.id.labelCodParadero)).setText(ArrayDatosParad[numdato][0]);
                            ((TextView) newView.findViewById(R.id.labelParadero)).setText(ArrayDatosParad[numdato][1]);
                            newView.findViewById(R.id.layoutUnidades).setVisibility(View.VISIBLE);
                            ((TextView) newView.findViewById(R.id.NumVehic)).setText((ArrayDatosParad[numdato][2].compareTo("0") == 0) ? "" : ArrayDatosParad[numdato][2]);
                            // The id encodes the index for mClickedListServ. numdato rises only
                            // after a stop is added, because the loop breaks at the first one it
                            // skips.
                            newView.setId(5000+numdato);
                            newView.setOnClickListener(mClickedListServ);
                            newLayout.addView(newView);
                        }else
                            break;
                    }catch(Exception e){
                        // Any error, such as a missing row, ends the loop; the stops already added
                        // stay.
                        break;
                    }
                    numdato++;
                }
                // Completa la ultima fila con espacios vacios
                if ((numdato % cantColum) > 0) {
                    for (int t = (numdato % cantColum); t < cantColum; t++) {
                        LinearLayout LayoutBlank = new LinearLayout(this);
                        LayoutBlank.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                        newLayout.addView(LayoutBlank);
                    }
                }
                newLayout = null;
            } else {
                int numVuelta= 0;
                try {
                    // In this orientation a failure also just ends the loop without logging, and
                    // the stops already added stay.
                    while (numVuelta < cantdatos) {
                        if(ArrayDatosParad[numVuelta][0].compareTo("")!=0) {
                            newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.baselistparadero, layoutListParaderos, false);
                            ((TextView) newView.findViewById(R.id.labelCodParadero)).setText(ArrayDatosParad[numVuelta][0]);
                            ((TextView) newView.findViewById(R.id.labelParadero)).setText(ArrayDatosParad[numVuelta][1]);
                            newView.findViewById(R.id.layoutUnidades).setVisibility(View.VISIBLE);
                            ((TextView) newView.findViewById(R.id.NumVehic)).setText((ArrayDatosParad[numVuelta][2].compareTo("0") == 0) ? "" : ArrayDatosParad[numVuelta][2]);
                            newView.setId(5000+numVuelta);
                            newView.setOnClickListener(mClickedListServ);
                            layoutListParaderos.addView(newView);
                        }else
                            break;
                        numVuelta++;
                    }
                }catch(Exception e) {

                }
            }
        }catch(Exception e) {
            System.out.println("ListaParaderos: Error cargartabla -> "+e.getMessage());
        }
    }

    private void inicializar() {
    }

    /**
     * Sends the registration for idParadSelec with the driver and vehicle ids from
     * MenuPrincipal.claseVariables. It returns true only when field 0 of the reply parses to 0.
     * Status 1 or 2 displays the server's text from field 1, other statuses a generic write error,
     * and an empty reply a connection error. A non-numeric status is caught and leaves the result
     * false.
     */
    protected boolean AceptarParadero() {
        boolean respuesta= false;
        String codconductor= MenuPrincipal.claseVariables.idConductor;
        String codvehiculo= MenuPrincipal.claseVariables.idVehiculo;
        String buffer= funcBaseDatos.EjecutarComando(3,codconductor,codvehiculo,"","",idParadSelec);
        try {
            System.out.println(buffer);
            if(buffer.compareTo("")!=0) {
                // Raised for any non-empty reply, before the status is known, so a rejected
                // registration also sets "cargarmenu".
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
            System.out.println("ListaParaderos: Error AceptarParadero -> "+e.getMessage());
        }
        return respuesta;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }else if (id == R.id.action_actualizar) {
            // Refresh reloads the list and then falls through to super; only the home case returns
            // true directly.
            MostrarDatos();
        }

        return super.onOptionsItemSelected(item);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Paraderos");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menuactiv1, menu);
        restoreActionBar();
        // Set before the first load so activarAnimacion finds the item and can show the spinner.
        refreshItem= menu.findItem(R.id.action_actualizar);
        MostrarDatos();
        return super.onCreateOptionsMenu(menu);
    }

    public void activarAnimacion() {
        // Without the menu item the whole swap is skipped, so a load that starts earlier shows
        // neither the spinner nor the loading view.
        if(refreshItem != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            ImageView iv = (ImageView) inflater.inflate(R.layout.refresh_loading_view, null);

            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_reload);
            rotation.setRepeatCount(Animation.INFINITE);
            iv.startAnimation(rotation);

            refreshItem.setActionView(iv);

            mLoadingView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
    }

    public void detenerAnimacion() {
        // Uses the same guard as activarAnimacion, so the views are only swapped back when they
        // could have been swapped out.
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
        // A load still running calls this again from onPostExecute when it finishes.
        detenerAnimacion();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog window is not left attached to a destroyed activity.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }
}
