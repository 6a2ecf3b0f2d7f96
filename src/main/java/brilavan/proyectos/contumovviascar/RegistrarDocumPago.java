/*
 * Screen that records a payment document (type, series and number) for the current service. Each
 * resume refreshes the title from shared preferences and starts ClaseCargarDatos, which fetches
 * type and series rows on a pool thread and fills two linked spinners, preselecting the type and
 * series passed in the intent. After that, changing the type rebuilds the series list from the
 * cached ArrayDatos. Saving runs ClaseGuardarDatos, which calls GuardarDato off the UI thread and,
 * on success, broadcasts ACTION_CLOSELISTDEST and finishes. Both tasks share the pd progress
 * dialog, which onDestroy dismisses.
 */
package brilavan.proyectos.contumovviascar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class RegistrarDocumPago extends Activity {
	/*---------------- Variables privadas ---------------------*/
	private TextView textTitulo, LabelPuntDest;
	private EditText textNumDocum;
	private Button buttonGuardar, buttonCerrar;
	private Spinner idCombTipDocum, idCombNumSerie;
	private SharedPreferences mPrefs;
	public final String TAG = "MyPreferences";
	private final String ACTION_CLOSELISTDEST = "brilavan.proyectos.ACTION_CLOSELISTDEST";
	/**
	 * Selection code read from preferences in cargarTitAddDatos; 13 picks both the screen title
	 * and the data code "12" sent on save.
	 */
	int colselecmultdest = 0;
	private ClaseMensaje classmessage = new ClaseMensaje(this);
	private Funciones functions = new Funciones();
	private FuncBaseDatos funcBaseDatos = new FuncBaseDatos(this);
	/**
	 * Single dialog reference shared by both tasks; each task start replaces it, so later dismiss
	 * calls act on the most recently created dialog.
	 */
	private ProgressDialog pd = null;
	/**
	 * Rows from the last successful load, where column 0 is a document type and column 1 a series;
	 * kept so a type change can rebuild the series list without another request.
	 */
	private String[][] ArrayDatos;
	/**
	 * Values from the launching intent: the first two are preselected after each load, and the
	 * third is written back into the number box on every resume, replacing any edit.
	 */
	private String TipDocum = "", NumSerie = "", NumDocum = "";
	/**
	 * Set by each load that rebuilds the type list, and true until the next onItemSelected. That
	 * call comes from the load and is consumed so the series preselected from the intent is not
	 * rebuilt away.
	 */
	private boolean esCargaDatos = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
        setContentView(R.layout.registrardocumpago);
        
        Bundle bundle =getIntent().getExtras();
		TipDocum = bundle.getString("tipdocum");
		NumSerie = bundle.getString("numserie");
		NumDocum = bundle.getString("numdocum");
		
		inicializar();
    }   
    
	protected void inicializar(){
		textTitulo = (TextView) findViewById(R.id.labelIngDato);
		buttonGuardar = (Button) findViewById(R.id.buttonGuardarDato);
		buttonCerrar = (Button) findViewById(R.id.buttonCerrar);
		
		LabelPuntDest = (TextView) findViewById(R.id.labelPuntDest);
		idCombTipDocum = (Spinner) findViewById(R.id.idCombTipDocum);
		idCombNumSerie = (Spinner) findViewById(R.id.idCombNumSerie);
		textNumDocum = (EditText) findViewById(R.id.textNumDocum);
		
		buttonGuardar.setOnClickListener(mClicked);
		buttonCerrar.setOnClickListener(mClicked);
	}	
	
    private final View.OnClickListener mClicked = new View.OnClickListener(){
    	public void onClick(View v){
    		switch(v.getId()){
    		case R.id.buttonGuardarDato:
    			// getSelectedItem() is null on an empty or missing adapter, as when the load got no
    			// reply, so there is nothing to save.
    			if (idCombTipDocum.getSelectedItem() == null || idCombNumSerie.getSelectedItem() == null){
    				classmessage.Displayar("No se obtuvo respuesta del servidor");
    				break;
    			}
    			String tipdocum = idCombTipDocum.getSelectedItem().toString();
    			String numserie = idCombNumSerie.getSelectedItem().toString();
    			String valor = textNumDocum.getText().toString();
    			// The task constructor shows the progress dialog, so it has to be built on the UI
    			// thread.
    			ClaseGuardarDatos HiloGuardarDatos = new ClaseGuardarDatos(colselecmultdest, tipdocum, numserie, valor);
    			HiloGuardarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			break;
    		case R.id.buttonCerrar:
    			finish();
    			break;
    		}  			
    	}     	
    };
    
    /**
     * Runs on the save task's pool thread and blocks on RegIngNumDocumServ, with driver, vehicle,
     * service and its state taken from the static MenuPrincipal.claseVariables. The reply's first
     * field is a status: 0 sets the "cargarservicio" preference, 1 or 2 show the second field as
     * the message, and anything else shows a generic write error; an empty reply means no
     * connection. Returns true only for status 0.
     */
    protected boolean GuardarDato(int colselec, String tipDocum, String serieDocum, String ValorAd){
    	boolean respuesta = false;
		String buffer;
		String codIngDato = "";
		int idEstServ;
		String codconductor = MenuPrincipal.claseVariables.idConductor;
		String codvehiculo = MenuPrincipal.claseVariables.idVehiculo;
		long idServSel = MenuPrincipal.claseVariables.idServicio;
		idEstServ = MenuPrincipal.claseVariables.idEstServ;
		
		// Only colselec 13 maps to a data code; for any other value codIngDato stays empty and is
		// sent that way.
		switch (colselec){
		case 13:
			codIngDato = "12";
			break;
		}
				
		buffer = funcBaseDatos.RegIngNumDocumServ(codconductor, codvehiculo, String.valueOf(idServSel), idEstServ, codIngDato, tipDocum, serieDocum, ValorAd);
		try{
			System.out.println(buffer);
			if (buffer.compareTo("")!=0){
				String[] ArrayDatos = functions.splitString(buffer, 2, "|");						
				if (ArrayDatos.length>0){			
					switch(Integer.parseInt(ArrayDatos[0])){
					case 0:
						// commit() writes before returning, so the flag is stored before the
						// task's onPostExecute can finish the activity.
						mPrefs.edit().putBoolean("cargarservicio", true).commit();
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
				}else{
					classmessage.Displayar("No se obtuvo respuesta del servidor");
				}
			}else{
				classmessage.Displayar("No se puede conectar con el servidor");
			}			
		}catch(Exception e){
			System.out.println("RegistrarSeleccion: Error GuardarDato -> "+e.getMessage());
		}
		return respuesta;
    }
	
    @Override
    protected void onResume() {
        super.onResume();
        // The title is refreshed before the reload, and the reload runs on the thread pool rather
        // than queueing behind other AsyncTasks.
        cargarTitAddDatos();
        ClaseCargarDatos cargarDatos = new ClaseCargarDatos();
        cargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Runs while the load is still pending; only the spinners wait for its result.
        textNumDocum.setText(NumDocum);
    }
    
    private class ClaseCargarDatos extends AsyncTask<String, Integer, String>{
    	/**
    	 * Written in doInBackground and read in onPostExecute; it stays empty if the request
    	 * returns nothing, which leaves the spinners as they were.
    	 */
    	String buffer = "";
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try{
				pd = new ProgressDialog(RegistrarDocumPago.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}catch(Exception e){
			}    			
		}
    	
		@Override
		protected String doInBackground(String... arg0) {
			String codconductor = MenuPrincipal.claseVariables.idConductor;
			String codvehiculo = MenuPrincipal.claseVariables.idVehiculo;
			long idServSel = MenuPrincipal.claseVariables.idServicio;
			
			buffer = funcBaseDatos.DevTipDocSerieDocServ(codconductor, codvehiculo, String.valueOf(idServSel));
			return null;
		}
		
		@Override
    	protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (buffer.compareTo("")!=0){				
		    	ArrayDatos = functions.dblSplitString(buffer, "\\", "|");
				if(ArrayDatos.length>0){
					// A later load finds the listener attached, so it is detached while both lists are
					// rebuilt and preselected.
					idCombTipDocum.setOnItemSelectedListener(null);
					esCargaDatos = true;
					AsignarTipDocum();
					// Linear search by text; if TipDocum matches no item, the spinner keeps the
					// position the new adapter gave it.
					int t=0;
					for (t=0; t<idCombTipDocum.getAdapter().getCount(); t++){
						if (idCombTipDocum.getAdapter().getItem(t).toString().compareTo(TipDocum.toString())==0){
							idCombTipDocum.setSelection(t);
							break;
						}
					}
					// Must run after the type preselection, because it filters rows by the
					// currently selected type.
					AsignarNumSerie();
					for (t=0; t<idCombNumSerie.getAdapter().getCount(); t++){
						System.out.println(idCombNumSerie.getAdapter().getItem(t).toString());
						if (idCombNumSerie.getAdapter().getItem(t).toString().compareTo(NumSerie.toString())==0){
							System.out.println(t);
							idCombNumSerie.setSelection(t);
							break;
						}
					}
				}
			}
			// Dismissed whether or not the reply held rows, so an empty reply still releases the
			// screen.
			if (pd!=null){
	            if (pd.isShowing()) {
	                pd.dismiss();
	            }
			}			
			// Attached only after both preselections, so the first callback after each load comes
			// from that load and is skipped via esCargaDatos.
			idCombTipDocum.setOnItemSelectedListener(mItemClicked);
		}	    		
    }
    
    private final AdapterView.OnItemSelectedListener mItemClicked = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
			// La primera selección viene de la carga inicial y conserva la serie ya elegida
			if (esCargaDatos){
				esCargaDatos = false;
			}else{
				AsignarNumSerie();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
    
    /**
     * Collapses only consecutive repeats of column 0, so rows for one type must be adjacent: rows
     * (F,001),(F,002),(B,001) give F,B, while (F,…),(B,…),(F,…) would list F twice. The local list
     * shadows the TipDocum field, so the intent value stays intact.
     */
    public void AsignarTipDocum(){
    	List<String> TipDocum = new ArrayList<String>();
    	String detTipDocum = "";
    	if (ArrayDatos!= null){
	    	for(int t=0;t<ArrayDatos.length;t++){
	    		if(ArrayDatos[t][0].compareTo(detTipDocum)!=0){
	    			TipDocum.add(ArrayDatos[t][0]);
	    			detTipDocum = ArrayDatos[t][0];
	    		}
	    	}
	    	ArrayAdapter<String> dataAdapterTipDocum = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, TipDocum);
	    	dataAdapterTipDocum.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	idCombTipDocum.setAdapter(dataAdapterTipDocum);
    	}
    }
    
    /**
     * Lists column 1 of every row whose type equals the selected type, in row order; with the rows
     * above and F selected it yields 001,002. Setting the new adapter discards the previous series
     * selection.
     */
    public void AsignarNumSerie(){
    	List<String> NumSerie = new ArrayList<String>();    	
    	if (ArrayDatos!= null){
    		for(int t=0;t<ArrayDatos.length;t++){
    			if(ArrayDatos[t][0].compareTo(idCombTipDocum.getSelectedItem().toString())==0){
    				NumSerie.add(ArrayDatos[t][1]);
    			}
    		}
    		ArrayAdapter<String> dataAdapterNumSerie = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, NumSerie);
    		dataAdapterNumSerie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		idCombNumSerie.setAdapter(dataAdapterNumSerie);
    	}
    }
	
    public void cargarTitAddDatos(){
    	// Both keys are read on every resume; with nothing saved, the code is 0 and the label is
    	// blank.
    	colselecmultdest = mPrefs.getInt("colselecmultdest", 0);
    	LabelPuntDest.setText(mPrefs.getString("textoselmuldest", ""));
		// Only code 13 sets a title; any other code keeps the layout's text.
		switch(colselecmultdest){
			case 13:
				textTitulo.setText("Documento de pago:");
				break;
		}
    }
	
	/**
	 * Copies the form values in its constructor so the pool thread never reads the views; the
	 * outcome travels in Efectuado to onPostExecute, which runs on the UI thread and closes the
	 * screen on success.
	 */
	private class ClaseGuardarDatos extends AsyncTask<String, Integer, String>{
		int colselecmultdest = 0;
		String valor = "", tipdocum="", seriedocum="";
		boolean Efectuado=false;
		
		private ClaseGuardarDatos(int _colselecmultdest, String _tipdocum, String _seriedocum, String _valor){
			colselecmultdest = _colselecmultdest; 
			tipdocum = _tipdocum;
			seriedocum = _seriedocum;
			valor = _valor;
			try{
				pd = new ProgressDialog(RegistrarDocumPago.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}catch(Exception e){
				System.out.println("ListaServicios: Error ClaseAceptarServicio -> "+e.getMessage());
			}
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			Efectuado = GuardarDato(colselecmultdest, tipdocum, seriedocum, valor);
			return null;
		}
		
    	@Override
    	protected void onPostExecute(String result){
    		super.onPostExecute(result);
			if (pd!=null){
	            if (pd.isShowing()) {
	                pd.dismiss();
	            }
			}
			// On failure the screen stays open with the form as entered, so the user can try
			// again.
			if (Efectuado){
				Intent closelistdest = new Intent(ACTION_CLOSELISTDEST);
				sendBroadcast(closelistdest);
				finish();
			}
    	}		
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed before teardown, since pd may belong to a task that
        // has not finished.
        if (pd!=null){
            if (pd.isShowing()) {
                pd.dismiss();
            }    	
        }    	
    	super.onDestroy();
    }    
}
