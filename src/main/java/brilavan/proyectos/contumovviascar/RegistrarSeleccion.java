/*
 * Screen that records a yes-or-blank answer for the current service and stop. onResume reads the
 * selection code and the stop label from preferences. Save turns the radio state into "Yes" or an
 * empty value and runs ClaseGuardarDatos, which shows the shared pd dialog and calls GuardarDato
 * on a pool thread; when GuardarDato reports success, it broadcasts ACTION_CLOSELISTDEST and
 * finishes. GuardarDato sends phase "1" with the stop id from preferences and interprets the
 * status field of the reply.
 */
package brilavan.proyectos.contumovviascar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class RegistrarSeleccion extends Activity {
	/*---------------- Variables privadas ---------------------*/
	private TextView textTitulo, LabelPuntDest;
	private Button buttonGuardar, buttonCerrar;
	private RadioButton selectYes;
	private SharedPreferences mPrefs;
	public final String TAG = "MyPreferences";
	private final String ACTION_CLOSELISTDEST = "brilavan.proyectos.ACTION_CLOSELISTDEST";
	int colselecmultdest = 0;
	private ClaseMensaje classmessage = new ClaseMensaje(this);
	private Funciones functions = new Funciones();
	private FuncBaseDatos funcBaseDatos = new FuncBaseDatos(this);
	private ProgressDialog pd = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
        setContentView(R.layout.registrarseleccion);
        inicializar();
    }   
    
	protected void inicializar(){
		textTitulo = (TextView) findViewById(R.id.labelIngDato);
		buttonGuardar = (Button) findViewById(R.id.buttonGuardarDato);
		buttonCerrar = (Button) findViewById(R.id.buttonCerrar);
		selectYes = (RadioButton) findViewById(R.id.radiobuttonYes);
		LabelPuntDest = (TextView) findViewById(R.id.labelPuntDest);
		
		buttonGuardar.setOnClickListener(mClicked);
		buttonCerrar.setOnClickListener(mClicked);
	}	
	
    private final View.OnClickListener mClicked = new View.OnClickListener(){
    	public void onClick(View v){
    		switch(v.getId()){
    		case R.id.buttonGuardarDato:
    			String Valor;
    			// Only the yes button matters: any other state, including nothing checked, sends
    			// an empty value.
    			if(selectYes.isChecked()){
    				Valor = "Yes";
    			}else{
    				Valor = "";
    			}
    			ClaseGuardarDatos HiloGuardarDatos = new ClaseGuardarDatos(colselecmultdest, Valor);
    			HiloGuardarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			break;
    		case R.id.buttonCerrar:
    			finish();
    			break;
    		}  			
    	}     	
    };
    
    /**
     * Runs on the save task's pool thread. The stop id comes from the "idPuntDestMultDest"
     * preference (0 if absent), and the rest of the service identity comes from
     * MenuPrincipal.claseVariables; the last argument to RegIngDatoServ is always empty here.
     * Status 0 sets "cargarservicio" and returns true, while 1 or 2 show the server's text. Any
     * other status, an empty reply or a parse failure shows a fixed error and returns false.
     */
    protected boolean GuardarDato(int colselec, String ValorAd){
    	boolean respuesta = false;
		String buffer;
		String codIngDato = "", faseServ = "1";
		int idEstServ;
		String codconductor = MenuPrincipal.claseVariables.idConductor;
		String codvehiculo = MenuPrincipal.claseVariables.idVehiculo;
		long idServSel = MenuPrincipal.claseVariables.idServicio;
		idEstServ = MenuPrincipal.claseVariables.idEstServ;
		long idPuntDest = mPrefs.getLong("idPuntDestMultDest", 0);
		
		// Every colselec value maps to data code "3".
		switch (colselec){
		default:
			codIngDato = "3";
			break;
		}
				
		buffer = funcBaseDatos.RegIngDatoServ(faseServ, codconductor, codvehiculo, String.valueOf(idServSel), idEstServ, idPuntDest,  codIngDato, ValorAd, "");
		try{
			System.out.println(buffer);
			if (buffer.compareTo("")!=0){
				String[] ArrayDatos = functions.splitString(buffer, 2, "|");						
				if (ArrayDatos.length>0){			
					switch(Integer.parseInt(ArrayDatos[0])){
					case 0:
						// commit() writes before returning, so the flag is stored before the
						// screen closes.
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
			classmessage.Displayar("No se puede escribir en la base de datos");
		}
		return respuesta;
    }
	
    @Override
    protected void onResume() {
        super.onResume();
        // Only refreshes the labels; this screen loads nothing from the server.
        cargarTitAddDatos();
    }
    
    public void cargarTitAddDatos(){
    	colselecmultdest = mPrefs.getInt("colselecmultdest", 0);
    	LabelPuntDest.setText(mPrefs.getString("textoselmuldest", ""));
		// Only code 5 sets a title; any other code keeps the layout's text.
		switch(colselecmultdest){
		case 5:
			textTitulo.setText("Aire acondicionado:");
			break;
		}
    }
	
	/**
	 * Copies the code and the value at construction, on the UI thread, so the pool thread never
	 * reads the radio button.
	 */
	private class ClaseGuardarDatos extends AsyncTask<String, Integer, String>{
		int colselecmultdest = 0;
		String valor = "";
		
		private ClaseGuardarDatos(int _colselecmultdest, String _valor){
			colselecmultdest = _colselecmultdest; 
			valor = _valor;
			try{
				pd = new ProgressDialog(RegistrarSeleccion.this);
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
			// The save result decides whether the broadcast is sent and the screen closes; on
			// failure the screen stays open for another try.
			boolean Efectuado = GuardarDato(colselecmultdest, valor);
			if (pd!=null){
	            if (pd.isShowing()) {
	                pd.dismiss();
	            }
			}
			if (Efectuado){
				Intent closelistdest = new Intent(ACTION_CLOSELISTDEST);
				sendBroadcast(closelistdest);
				finish();
			}
			return null;
		}
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed before teardown, since pd may belong to a save that
        // has not finished.
        if (pd!=null){
            if (pd.isShowing()) {
                pd.dismiss();
            }    	
        }    	
    	super.onDestroy();
    }    
}
