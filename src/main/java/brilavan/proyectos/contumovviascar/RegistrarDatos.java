/*
 * Lets the driver enter one extra value (toll, parking, waiting minutes or voucher number) for the
 * selected destination point of the current service. onResume reads the field selector and label
 * from the shared preferences and sets the title to match. Guardar starts ClaseGuardarDatos, whose
 * GuardarDato sends the value through FuncBaseDatos.RegIngDatoServ, using the driver, vehicle and
 * service held in MenuPrincipal.claseVariables. When the save succeeds, ACTION_CLOSELISTDEST is
 * broadcast and the screen closes.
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
import android.widget.EditText;
import android.widget.TextView;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class RegistrarDatos extends Activity   {
    public final String TAG = "MyPreferences";
    private SharedPreferences mPrefs ;
	/**
	 * Broadcast only after GuardarDato reports success.
	 */
	private final String ACTION_CLOSELISTDEST="brilavan.proyectos.ACTION_CLOSELISTDEST";
	private Button buttonGuardar;
	private Button buttonCerrar;
	private EditText editIngDato;
	/**
	 * Loaded from the preferences in onResume. It selects both the title and the code sent to the
	 * server.
	 */
	int colselecmultdest=0;
    private TextView LabelPuntDest;
    private TextView textTitulo;
    /**
     * Keeps "1" when the intent has no extras, because the resulting exception is swallowed. A
     * bundle without the key sets it to null.
     */
    String tipModifServ="1";

    
	private ClaseMensaje classmessage = new ClaseMensaje(this);
    private Funciones functions= new Funciones();
    private FuncBaseDatos funcBaseDatos=new FuncBaseDatos(this);
	private ProgressDialog pd = null;
	
	@Override
   	 protected void onCreate(Bundle savedInstanceState) {
   	 super.onCreate(savedInstanceState);
   	mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);

   	 setContentView(R.layout.registrardatos);
   	 Bundle extras = this.getIntent().getExtras();
   	 try {
   		tipModifServ=extras.getString("tipModifServ");
   	} catch(Exception e) {}
   	 
   	inicializar();
   	 }

	protected void inicializar(){
		textTitulo=(TextView) findViewById(R.id.labelIngDato);
		buttonGuardar=(Button) findViewById(R.id.buttonGuardarDato);
		buttonCerrar=(Button) findViewById(R.id.buttonCerrar);
		editIngDato=(EditText)findViewById(R.id.editIngDatos);
		LabelPuntDest=(TextView)findViewById(R.id.labelPuntDest);
		
		buttonGuardar.setOnClickListener(mClicked);
		buttonCerrar.setOnClickListener(mClicked);
	}
	
	private final View.OnClickListener mClicked=new View.OnClickListener()
	{

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		 case R.id.buttonGuardarDato:
			 	String valor=editIngDato.getText().toString();
			 	// The selector and text are captured at click time and passed to the task.
			 	ClaseGuardarDatos HiloGuardarDatos= new ClaseGuardarDatos(colselecmultdest, valor);
				HiloGuardarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			 	break;
		 case R.id.buttonCerrar:
			 finish();
		 	break;
		 default:
             break;
		}
	  }
	};
	
	/**
	 * The constructor runs on the clicking thread and shows a non-cancelable progress dialog. It
	 * is kept in the outer pd field so that onDestroy can dismiss it.
	 */
	private class ClaseGuardarDatos extends AsyncTask<String, Integer, String> {
        int colselecmultdest=0;
        String valor="";

        private ClaseGuardarDatos(int _colselecmultdest, String _valor) {
            this.colselecmultdest=_colselecmultdest;
            this.valor=_valor;
            try {
                pd = new ProgressDialog(RegistrarDatos.this);
                pd.setTitle("Procesando...");
                pd.setMessage("Espere por favor...");
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            } catch(Exception e) {
                System.out.println("ListaServicios: Error ClaseAceptarServicio -> "+e.getMessage());
            }
        }
        @Override
        protected String doInBackground(String... arg0) {
        	boolean Efectuado = GuardarDato(colselecmultdest,valor); 

			if (pd!=null && pd.isShowing()) pd.dismiss();
			if (Efectuado)
			{
				Intent closelistdest = new Intent(ACTION_CLOSELISTDEST);
		        sendBroadcast(closelistdest);
		        finish();
			}
			return null;
        }
    }

    /**
     * Maps selector 3, 4, 6 or 99 to code "1", "2", "4" or "5", and any other selector sends an
     * empty code. In the reply, result code 0 sets "cargarservicio" and returns true. Codes 1 and
     * 2 show the server's text, and anything else shows a generic write error.
     */
    protected boolean GuardarDato(int colselec, String ValorAd)	{
       	String codIngDato="";
       	boolean respuesta=false;
       	String codconductor=MenuPrincipal.claseVariables.idConductor ;
	    long idServSel=MenuPrincipal.claseVariables.idServicio;
	    String codvehiculo=MenuPrincipal.claseVariables.idVehiculo;
		int idEstServ=MenuPrincipal.claseVariables.idEstServ;
		// The destination point chosen earlier, or 0 when none has been saved.
		long idPuntDest=mPrefs.getLong("idPuntDestMultDest", 0);
		switch (colselec) {
		  case 3:
			  codIngDato="1" ;
		      break;
		  case 4:
			  codIngDato="2" ;
		      break;
		  case 6:
			  codIngDato="4" ;
		      break;
		  case 99:
			  codIngDato="5" ;
		      break;
		  default:
		      break; 
		}
		String buffer="";
		buffer=funcBaseDatos.RegIngDatoServ(tipModifServ,codconductor,codvehiculo,String.valueOf(idServSel),idEstServ,idPuntDest,codIngDato,ValorAd,"");
		
		try{
			System.out.println(buffer);
			if (buffer.compareTo("")!=0)
			{
				// The reply is split on '|' and its first field is read as the result code. For
				// example, "0|OK" counts as a success.
				String[] ArrayDatos =functions.splitString(buffer, 2, "|");
				if (ArrayDatos.length>0) 	
		        {
					// A non-numeric first field throws, and the catch below turns that into a
					// false result.
					switch (Integer.parseInt(ArrayDatos[0])) {
	 				  case 0:
	 					    mPrefs.edit().putBoolean("cargarservicio", true).commit();
	 					    respuesta=true;
	 				      break;
	 				  case 1:
	 				  case 2:
	 					  respuesta=false;
	 					  classmessage.Displayar(ArrayDatos[1]);
	 				      break;
	 				  default:
	 					  classmessage.Displayar("No se puede escribir en la base de datos");
	 				      break; 
	 				}
		        }
		        else	
		        {
		        	classmessage.Displayar("No se obtuvo respuesta del servidor");
		        }
			}
			else
			{
				classmessage.Displayar("No se puede conectar con el servidor");
			}
		} catch(Exception e) {
        	System.out.println("RegistrarDatos: Error GuardarDatos -> "+e.getMessage());							   
		}
		return respuesta;	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		cargarTitAddDatos();
	}
	
	/**
	 * Selector 99 pre-fills the saved voucher number, and the other known selectors clear the
	 * field. An unknown selector leaves both the title and the field unchanged.
	 */
	public void cargarTitAddDatos()	{
		colselecmultdest=mPrefs.getInt("colselecmultdest", 0);
		LabelPuntDest.setText(mPrefs.getString("textoselmuldest", ""));
		switch (colselecmultdest) {
		  case 3:
			  editIngDato.setText("");
			  textTitulo.setText("Peaje:");
		      break;
		  case 4:
			  editIngDato.setText("");
			  textTitulo.setText("Estacionamiento:");
		      break;
		  case 6:
			  editIngDato.setText("");
			  textTitulo.setText("Tiemp espera(min):");
		      break;
		  case 99:
			  editIngDato.setText(mPrefs.getString("numvale",""));
			  textTitulo.setText("Número de vale:");
		      break;

		  default:
		      break; 
		}
	}
	  @Override
	  protected void onPause() {
		  super.onPause();
	  }
	  @Override
	  protected void onDestroy() {
		  // Dismisses a progress dialog that is still showing so it does not outlive the activity.
		  if(pd!=null && pd.isShowing()) pd.dismiss();
		  super.onDestroy();
	  }
}
