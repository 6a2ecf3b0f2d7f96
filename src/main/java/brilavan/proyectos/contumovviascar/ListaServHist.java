/*
 * Shows the current driver's service history, fetched through
 * FuncBaseDatos.DevolverHistoricoServicio, as clickable cards that open ManServicio for the chosen
 * service. onCreateOptionsMenu stores refreshItem and starts the first load, and the refresh item
 * starts later ones. Each load is a ClaseCargarDatos task: its constructor starts the spinner on
 * the calling thread, doInBackground fetches the delimited text, and onPostExecute parses it into
 * ArrayDatos and rebuilds the table on the UI thread. Each view id is its row index plus 5000, and
 * the click listener turns it back into an index into ArrayDatos.
 */
package brilavan.proyectos.contumovviascar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class ListaServHist extends  AppCompatActivity  {

    public final String TAG = "MyPreferences";
    private SharedPreferences mPrefs;
    private ClaseMensaje classmessage = new ClaseMensaje(this);
    private FuncBaseDatos funcBaseDatos = new FuncBaseDatos(this);
    private Funciones functions = new Funciones();

    /**
     * Parsed rows of the last load; row k backs the card with id k + 5000, and column 0 holds the
     * service id passed to ManServicio.
     */
    String[][] ArrayDatos = null;

    private MenuItem refreshItem = null;
    private View mContentView;
    private View mLoadingView;
    private ImageButton butactualizdat,butretroceder,butubicgpsmovil;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listaservhist);
        mPrefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        mContentView = findViewById(R.id.ViewList);
        mLoadingView = findViewById(R.id.loading_giro);
        inicializar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each call starts a new task on the shared thread pool, so two quick refreshes can run at the
     * same time, and each rebuilds the table when it finishes.
     */
    protected void MostrarDatos(){
        ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
        HiloCargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ClaseCargarDatos extends AsyncTask<String,Integer,String> {

        /**
         * Written on the worker thread and read in onPostExecute; the task returns null and
         * carries its result in this field instead.
         */
        String Datos = "";

        /**
         * Runs on the thread that creates the task, so the spinner starts before the background
         * work; refreshItem must already be set.
         */
        private ClaseCargarDatos(){
            activarAnimacion();
        }

        @Override
        protected String doInBackground(String... params){
            Datos = cargardatos();
            return null;
        }

        @Override
        protected void onPostExecute(String result){
            // Runs on the UI thread, where the views may be changed.
            super.onPostExecute(result);
            cargartabla(Datos);
            detenerAnimacion();
        }

    }

    private void inicializar(){

    }


    private String cargardatos(){
        // Uses the driver id held in the static MenuPrincipal.claseVariables, so the history shown
        // follows whatever that field holds at load time.
        String idconductor = MenuPrincipal.claseVariables.idConductor;
        return funcBaseDatos.DevolverHistoricoServicio(idconductor);
    }

    private void cargartabla(String Datos){
        int current, t;
        LinearLayout newLayout = null;
        ViewGroup newView;
        int cantColum = 2;
        TableLayout layoutListServ = (TableLayout) findViewById(R.id.tablahistservicio);
        layoutListServ.removeAllViews();
        // An empty result leaves the table cleared and ArrayDatos unchanged.
        if(Datos.compareTo("")!=0){
            // Splits the text into a two-dimensional array indexed by row and then by field;
            // columns 1 to 5 fill the labels, with 2 and 3 joined by a space.
            ArrayDatos = functions.dblSplitString(Datos,"\\","|");
            int cantdatos = ArrayDatos.length;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                for (current = 0; current < cantdatos; current++) {
                    // Rows are started by array index, in the order the data arrived, two cards
                    // per row.
                    if(current%cantColum==0) {
                        newLayout = new LinearLayout(this);
                        newLayout.setOrientation(LinearLayout.HORIZONTAL);
                        newLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                        layoutListServ.addView(newLayout);
                    }
                    try {
                        // A row with an empty first field ends the list, as does any exception
                        // while building a card.
                        if (ArrayDatos[current][0].compareTo("") != 0) {
                            newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.baselistservhist, newLayout, false);
                            newView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1f));
                            ((TextView) newView.findViewById(R.id.labelCodSep)).setText(ArrayDatos[current][1]);
                            ((TextView) newView.findViewById(R.id.labelFechaHora)).setText(ArrayDatos[current][2] + " " + ArrayDatos[current][3]);
                            ((TextView) newView.findViewById(R.id.labelUsuario)).setText(ArrayDatos[current][4]);
                            ((TextView) newView.findViewById(R.id.labelDireccion)).setText(ArrayDatos[current][5]);
                            newView.setId(current + 5000);
                            // All cards share one listener, which finds the row from the view id.
                            newView.setOnClickListener(mClickedListServ);
                            newLayout.addView(newView);
                        } else {
                            break;
                        }
                    } catch (Exception ex) {
                        break;
                    }
                }
                // After the loop current counts the cards added, since indices start at 0: 3 cards
                // leave 3 % 2 = 1, so one blank weighted view keeps the last card at half width.
                if(current%cantColum>0){

                    for(t=current%cantColum;t<cantColum;t++){
                        LinearLayout LayoutBlank = new LinearLayout(this);
                        LayoutBlank.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1f));
                        newLayout.addView(LayoutBlank);
                    }
                }
            }
            else{
                // The whole portrait loop sits in one try, so an exception stops at the failing
                // row and is dropped, keeping the cards built before it.
                try {
                    for (current = 0; current < cantdatos; current++) {
                        if (ArrayDatos[current][0].compareTo("") != 0) {
                            newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.baselistservhist, layoutListServ, false);
                            ((TextView) newView.findViewById(R.id.labelCodSep)).setText(ArrayDatos[current][1]);
                            ((TextView) newView.findViewById(R.id.labelFechaHora)).setText(ArrayDatos[current][2] + " " + ArrayDatos[current][3]);
                            ((TextView) newView.findViewById(R.id.labelUsuario)).setText(ArrayDatos[current][4]);
                            ((TextView) newView.findViewById(R.id.labelDireccion)).setText(ArrayDatos[current][5]);
                            // Only portrait cards get alternating backgrounds, chosen by row
                            // index.
                            if (current % 2 == 0) {
                                newView.setBackgroundResource(R.drawable.layout_row_historico1);
                            } else {
                                newView.setBackgroundResource(R.drawable.layout_row_historico2);
                            }
                            newView.setId(current + 5000);
                            newView.setOnClickListener(mClickedListServ);
                            layoutListServ.addView(newView);
                        } else {
                            break;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    //Evento de Lista
    private final View.OnClickListener mClickedListServ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent ManHistServ = null;
            // Removes the offset, so id 5003 selects row 3; ids below 5000 are ignored.
            int seleccion = v.getId()-5000;
            String idServSelec = "";
            if(seleccion>=0){
                idServSelec = ArrayDatos[seleccion][0];
                ManHistServ = new Intent(ListaServHist.this, ManServicio.class);
                // Mode "2" and the service id are the extras ManServicio receives for this history
                // entry.
                ManHistServ.putExtra("modo","2");
                ManHistServ.putExtra("idServicio",idServSelec);
                startActivity(ManHistServ);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation closes the activity; refresh reloads and then still passes the item to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }else{
            if (id == R.id.action_actualizar) {
                MostrarDatos();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Historial");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuactiv1, menu);
        restoreActionBar();
        // Must be set before MostrarDatos, whose task constructor puts the spinner on this item.
        refreshItem = menu.findItem(R.id.action_actualizar);
        MostrarDatos();
        return super.onCreateOptionsMenu(menu);
    }

    public void activarAnimacion(){
        ImageView iv = (ImageView) ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.refresh_loading_view, null);
        Animation rotation = AnimationUtils.loadAnimation(ListaServHist.this, R.anim.clockwise_reload);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        refreshItem.setActionView(iv);
        mLoadingView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
    }

    public void detenerAnimacion(){
        // onPause may call this before the menu exists.
        if (refreshItem != null) {
            try {
                if (refreshItem.getActionView() != null) {
                    refreshItem.getActionView().clearAnimation();
                }
            }catch(Exception e){
                System.out.println("paso error "+e.getMessage().toString());
            }
            refreshItem.setActionView(null);
            mLoadingView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the loading view, but a task still running rebuilds the table when it completes.
        detenerAnimacion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
