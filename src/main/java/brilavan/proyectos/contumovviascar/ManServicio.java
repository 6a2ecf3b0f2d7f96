/*
 * Shows one transport service's details, fetched from a remote source, and lets the driver open
 * editing screens for the voucher, the payment document and each destination's extra charges, then
 * finalize the service. A load runs only while the "cargarservicio" preference flag is true:
 * MostrarDatos starts ClaseCargarDatos, whose background step calls SolicitarDatosServ to fill
 * ArrayDatoServ and listadestinos, and whose UI step calls LlenarLista and cargarestbotones.
 * Finalizing goes from mClicked through EjecutarOrden(3) and a confirmation dialog to
 * ClaseProcServicio, which calls ProcesarServicio(2) off the UI thread and closes the activity on
 * success. Driver, vehicle, device and service state are shared through the static
 * MenuPrincipal.claseVariables.
 */
package brilavan.proyectos.contumovviascar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;
import brilavan.proyectos.contumovviascar.Funciones.TextoParpadeante;

public class ManServicio extends AppCompatActivity {
	private SharedPreferences mPrefs;
    public final String TAG = "MyPreferences";
    private boolean inicializado = false;
    private TextView textCodSep;
    private TextView textFechHora;
    private TextView textCliente;
    private TextView textUsuario;
    private TextView textGrupo;
    private TextView textObservacion;
    private TextView textTotCont;
    private TextView textTotCred;
    private TextView textTotAdel;
    private TextView textSubTotCred;
    /**
     * Holds the 38 pipe-separated fields of the service reply, read by fixed index: 0 code, 1-2
     * date and time, 8-10 cash, credit and advance totals, 17 voucher number, 18 destination
     * count, 19-21 and 35 display and required flags, 22 service state, 23-26 kilometres, 27-30
     * tank codes, 31 payment-document mode, 32-34 document type, series and number, 36 group, 37
     * finalize type.
     */
    private String[] ArrayDatoServ = new String[38];
    /**
     * Parsed from listadestinos in LlenarLista; row 0 is the origin, column 0 the point id, 1 the
     * address, and 3 to 6 the toll, parking, air-conditioning and waiting values.
     */
    private String[][] ArrayDestinos = null;
    private ClaseMensaje classmessage = new ClaseMensaje(this);
    private Funciones functions = new Funciones();
    private FuncBaseDatos funcBaseDatos = new FuncBaseDatos(this);
    
    private String listadestinos = "";
    /**
     * Remembers the state given to EjecutarOrden so the confirmation listener can pass it to
     * ClaseProcServicio after the dialog closes.
     */
    private int estadoejecutar = 0;
    private String idServicio = "";
    private int idEstServicio = 0;
    private int numMultDest = 0;
    private boolean esingMult = false;
    private String NumVale = "";
    private int chkMostObservData = 0;
    private int chkMostAdelData = 0;
    private int ckhOblgNumVale = 0;
    private int chkOblgNumDocum = 0;
    private int esIngKilomet = 0;
    /**
     * Starts at 2 so EjecutarOrden checks only the voucher rule until a load replaces it with
     * field 31.
     */
    private int idMostDocumPagoData = 2;
    private int idTipFinalizServDataCli = 0;
    private String modo = "0";
	private MenuItem refreshItem = null;
	private View mContentView;
	private View mLoadingView;
	private ProgressDialog pd = null;
	  
    private TextView labelManServicio;
    private TextView textKmAnt;
    private TextView textKmIni;
    private TextView textKmFin;
    private TextView textKmRet;
    private TextView textTanqAnt;
    private TextView textTanqIni;
    private TextView textTanqFin;
    private TextView textTanqRet;
    private Button buttonNumVale;
    private TextView textTipDocum;
    private TextView textNumSerie;
    private Button buttonNumDocum;
    private String[] ArrayDatosProc;
    private TextView textPeaje;
    private TextView textEstac;
    private TextView textAireAC;
    private TextView textTEsp;
    private TextView textoEspera;
    private Button butFinalizar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
        // Clearing the flag keeps the first onResume from starting a load before the menu exists;
        // onCreateOptionsMenu sets it again and starts the load.
        mPrefs.edit().putBoolean("cargarservicio", false).commit();
        esIngKilomet = MenuPrincipal.claseVariables.esIngKilomet;
        setContentView(R.layout.manservicio);
        Bundle LLparam = getIntent().getExtras(); 
        modo = LLparam.getString("modo");
        idServicio = LLparam.getString("idServicio");
        System.out.println("Datos por valor:" + modo + " " +idServicio);
        mContentView = findViewById(R.id.ViewList);
        mLoadingView = findViewById(R.id.loading_giro);
        inicializar();
    }
    
    /**
     * Sends the new state for the globally selected service and reads the reply's first '|' field
     * as a numeric code: "0|..." gives true, 1 or 2 shows the second field as the message, any
     * other code shows a generic write error. An empty reply shows a connection message. If
     * parsing throws, the error is printed and the method returns false.
     */
    protected boolean ProcesarServicio (int idEstServ){
		boolean respuesta = false;
		String codconductor = MenuPrincipal.claseVariables.idConductor;
		String codvehiculo = MenuPrincipal.claseVariables.idVehiculo;
    	long idequipocel = MenuPrincipal.claseVariables.idEquipoCel;
    	long idServSel = MenuPrincipal.claseVariables.idServicio;
		String buffer = funcBaseDatos.ProcesarEstServicio(codconductor,codvehiculo,String.valueOf(idServSel),String.valueOf(idequipocel),String.valueOf(idEstServ));
		try{
			System.out.println(buffer);
			if (buffer.compareTo("") != 0)	{
				ArrayDatosProc = functions.splitString(buffer,2,"|");
				if (ArrayDatosProc.length > 0){
					switch (Integer.parseInt(ArrayDatosProc[0])){
					case 0:
						respuesta = true;
						break;
					case 1:
					case 2:	
						respuesta = false;
						classmessage.Displayar(ArrayDatosProc[1]);
						break;
					default:
						respuesta = false;
						classmessage.Displayar("No se puede escribir en la base de datos");
						break;
					}
				}	else	{
				respuesta = false;
				classmessage.Displayar("No se obtuvo respuesta del servidor");
				}
			}	else	{
			respuesta = false;
			classmessage.Displayar("No se puede conectar con el servidor");
			}
		}	catch(Exception e)	{System.out.println("ManServicio: Error ProcesarServicio"+" -> "+e.getMessage());}    	
    	    	
		return respuesta;
	}
    
    /**
     * Only state 3 (finalize) is handled. Example: with mode 1, cash total 25.00, chkOblgNumDocum
     * 1 and an empty document button, a warning is shown; with cash total 0, ckhOblgNumVale 1 and
     * NumVale "", the voucher warning is shown instead. Otherwise the confirmation dialog opens.
     */
    protected void EjecutarOrden(int estado){
		estadoejecutar = estado;
		AlertDialog.Builder butalert = new AlertDialog.Builder(this,R.style.DialogMsg);
		switch (estado){    		
			case 3:
				boolean esFinalizar = false;
				if (idMostDocumPagoData > 0){
					// Expects the cash total text set by LlenarLista to be parseable by
					// Double.parseDouble.
					if(Double.parseDouble(textTotCont.getText().toString()) > 0){
						if (chkOblgNumDocum > 0 && buttonNumDocum.getText().toString().compareTo("") == 0){
			    			butalert.setMessage("Debe ingresar el documento de pago!")
			       			.setNegativeButton("Cerrar", null).show();
			    		}	else{
			    			esFinalizar = true;
			    		}
					}	else  if (ckhOblgNumVale == 1 && NumVale.compareTo("") == 0){
			    		butalert.setMessage("Debe ingresar el número de vale!")
			       		.setNegativeButton("Cerrar", null).show();
			    	} else {
			    		esFinalizar = true;
			    	}
				} else if (ckhOblgNumVale == 1 && NumVale.compareTo("") == 0){
		    		butalert.setMessage("Debe ingresar el número de vale!")
		       		.setNegativeButton("Cerrar", null).show();
		    	}	else {
		    		esFinalizar = true;
		    	}
				// A warning and the confirmation never both appear, because esFinalizar stays
				// false once a warning is shown.
				if (esFinalizar) {
					butalert.setMessage("Desea finalizar el servicio?")
					.setPositiveButton("Si",dialogClickYes)
					.setNegativeButton("No",null).show();
				}
				break;
    		}
    	}
    
    DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener()	{
		public void onClick(DialogInterface dialog, int which)	{
	    // Only the "Si" button carries this listener; the state to run comes from estadoejecutar,
	    // not from the dialog.
	    switch(which)	{
	    	case DialogInterface.BUTTON_POSITIVE:
				ClaseProcServicio HiloProcServicio = new ClaseProcServicio(estadoejecutar);
				HiloProcServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    		break;            		            		      
	    	}
		}
    };
    
    /**
     * Stores the chosen column in "colselecmultdest" before launching, so the opened screen can
     * tell which value to edit. Columns 13, 9 and 99 ignore seleccion; column 9 passes the return
     * kilometres (field 26) and the raw return tank code (field 30).
     */
    private void SelRegDatos(int colSelec, int seleccion){
    	Intent regdatsev;
		mPrefs.edit().putInt("colselecmultdest",colSelec).commit();
		switch (colSelec){
		case 13:
	    	regdatsev = new Intent(this,RegistrarDocumPago.class);
	    	regdatsev.putExtra("tipdocum",textTipDocum.getText().toString());
	    	regdatsev.putExtra("numserie", textNumSerie.getText().toString());
    		regdatsev.putExtra("numdocum", buttonNumDocum.getText().toString());
			startActivity(regdatsev);
			break;
		case 9:
			mPrefs.edit().putString("textoselmuldest", "").commit();
			regdatsev = new Intent(this,RegistrarTanqueo.class);
			regdatsev.putExtra("kilometraje", ArrayDatoServ[26]);
			regdatsev.putExtra("tanqueo", ArrayDatoServ[30]);
			startActivity(regdatsev);
			break;
		case 99:
			mPrefs.edit().putString("textoselmuldest", "").commit();
	    	mPrefs.edit().putString("numvale", NumVale).commit();
	    	regdatsev = new Intent(this,RegistrarDatos.class);
			regdatsev.putExtra("tipModifServ", "1");
			startActivity(regdatsev);
			break;
		default:
			mPrefs.edit().putString("textoselmuldest", "").commit();
			// Every path except 9, 13 and 99 needs ArrayDestinos loaded and a numeric id in column 0
			// of the chosen row.
			mPrefs.edit().putLong("idPuntDestMultDest", Long.parseLong(ArrayDestinos[seleccion][0])).commit();
	    	// Column 5 (air conditioning) opens a selection screen; columns 3, 4 and 6 open the
	    	// generic data screen with the point id stored just above.
	    	switch(colSelec){
	    	case 5:
				regdatsev = new Intent(this,RegistrarSeleccion.class);
				regdatsev.putExtra("tipModifServ", "1");
				startActivity(regdatsev);
	    		break;
	    	default:
				regdatsev = new Intent(this,RegistrarDatos.class);
				regdatsev.putExtra("tipModifServ", "1");
				startActivity(regdatsev);
				break;
	    	}
	    	
			break;
		}
    }
    
    /**
     * Maps tank codes 0 to 8 to eighths of a tank, e.g. "4" gives "1/2"; an empty, non-numeric or
     * out-of-range code returns "".
     */
    private String DevTanqueoText(String idTanqueo){
    	String Dato = "";
	    	try{
	    		if (idTanqueo.compareTo("") != 0){
	    			switch (Integer.parseInt(idTanqueo)){
		    			case 0:	Dato = "Vacio";	break;
		    			case 1:	Dato = "1/8"; break;
		    			case 2:	Dato = "1/4";	break;
		    			case 3:	Dato = "3/8";	break;
		    			case 4:	Dato = "1/2";	break;
		    			case 5:	Dato = "5/8";	break;
		    			case 6:	Dato = "3/4";	break;
		    			case 7:	Dato = "7/8";	break;
		    			case 8:	Dato = "Lleno";	break;	    			
	    			}
	    		}
	    	}catch(Exception e){
	    	}
    	return Dato;
    }
    
    protected void inicializar(){
    	textCodSep = (TextView) findViewById(R.id.textidServ);
    	textFechHora = (TextView) findViewById(R.id.textFechHora);
    	textCliente = (TextView) findViewById(R.id.textCliente);
    	textUsuario = (TextView) findViewById(R.id.textUsuario);
    	textGrupo = (TextView) findViewById(R.id.textGrupo);
    	textObservacion = (TextView) findViewById(R.id.textObservServ);
    	textTotCont = (TextView) findViewById(R.id.textTotContado);
    	textTotCred = (TextView) findViewById(R.id.textTotCredito);
    	textTotAdel = (TextView) findViewById(R.id.textTotAdelant);
    	textSubTotCred = (TextView) findViewById(R.id.textSubTotCred);
        textKmAnt = (TextView)findViewById(R.id.textKmAnt);
        textKmIni = (TextView)findViewById(R.id.textKmIni);
        textKmFin = (TextView)findViewById(R.id.textKmFin);
        textKmRet = (TextView)findViewById(R.id.textKmRet);
        textTanqAnt = (TextView)findViewById(R.id.textTanqAnt);
        textTanqIni = (TextView)findViewById(R.id.textTanqIni);
        textTanqFin = (TextView)findViewById(R.id.textTanqFin);
        textTanqRet = (TextView)findViewById(R.id.textTanqRet);
        textPeaje = (TextView)findViewById(R.id.textPeaje);
        textEstac = (TextView)findViewById(R.id.textEstac);
        textAireAC = (TextView)findViewById(R.id.textAireAC);
        textTEsp = (TextView)findViewById(R.id.textTEsp);
        textoEspera = (TextView)findViewById(R.id.textEspera);
    	buttonNumVale = (Button)findViewById(R.id.buttonNumVale);
    	textTipDocum = (TextView)findViewById(R.id.idTipDocum);
    	textNumSerie = (TextView)findViewById(R.id.idTextSerie);
    	buttonNumDocum = (Button)findViewById(R.id.buttonNumDocum);
    	butFinalizar = (Button)findViewById(R.id.buttonFinalizar);
    	labelManServicio = (TextView)findViewById(R.id.labelManServicio);
    	buttonNumVale.setOnClickListener(mClicked);
    	buttonNumDocum.setOnClickListener(mClicked);
    	butFinalizar.setOnClickListener(mClicked);
    	LinearLayout layoutKilmetraje = (LinearLayout)findViewById(R.id.layoutkilometraje);
    	// esIngKilomet is copied from the global in onCreate before this runs, so the kilometre
    	// block follows that setting.
    	if (esIngKilomet == 1){
    		layoutKilmetraje.setVisibility(View.VISIBLE);
    	} else {
    		layoutKilmetraje.setVisibility(View.GONE);
    	}
    }
    	
    /**
     * The fixed buttons pass row 0, which SelRegDatos does not read for columns 99, 13 and 9.
     */
    private final View.OnClickListener mClicked= new View.OnClickListener()	{
	    public void onClick(View v)	{
	    	switch(v.getId())	{
	    		case R.id.buttonNumVale:
	    			esingMult = false;
	    			SelRegDatos(99,0);
	    			break;
	    		case R.id.buttonNumDocum:
	    			esingMult = false;
	    			SelRegDatos(13,0);
	    			break;
	    		case R.id.buttonFinalizar:
	    			// With mileage entry on, finalizing first opens the return mileage and tank screen
	    			// (column 9) instead of asking for confirmation here.
	    			if (esIngKilomet == 1){	    			
	    				esingMult = false;
	    				SelRegDatos(9,0);
	    			} else {
	    				EjecutarOrden(3);
	    			}
	    			break;
	    	}
	    }
    };
    
    /**
     * In live mode ("0") the finalize button is shown only for state 2, read from the global that
     * SolicitarDatosServ updates. State 10 makes the label blink and disables the voucher and
     * document buttons. States not listed leave the label text unchanged. Any other mode shows a
     * saved finished service with both buttons disabled.
     */
    private void cargarestbotones(){
    	int estserv = MenuPrincipal.claseVariables.idEstServ;
    	butFinalizar.setVisibility(View.GONE);
    	if (modo.compareTo("0") == 0){
	    	switch(estserv){
		    	case 2:
		    		labelManServicio.setText("Servicio en proceso");
		    		butFinalizar.setVisibility(View.VISIBLE);
		    		break;
		    	case 8:
		    		labelManServicio.setText("Servicio Aceptado");
		    		break;
		    	case 10: // espera confirmacion
		    		labelManServicio.setText("**Espera de confirmación**");
		    		new TextoParpadeante(getBaseContext(),labelManServicio);
		    		buttonNumVale.setClickable(false);
		    		buttonNumDocum.setClickable(false);
		    		break;
		    	case 15:
		    		labelManServicio.setText("Unidad en el punto");
		    		break;
		    	case 25: // servicio comenzado
		    		labelManServicio.setText("Servicio en proceso");
		    		break;
	    	}
	    	} else {
	    		labelManServicio.setText("Servicio finalizado guardado");
	    		buttonNumVale.setClickable(false);
	    		buttonNumDocum.setClickable(false);
	    	}
    }
       
      
    @Override
    protected void onResume() {
        super.onResume();  
        // Reloads only if the flag was set true again since the last successful load, for example
        // by the refresh action.
        MostrarDatos();
    }

    private void MostrarDatos(){
    	// A missing key counts as true, so a load runs when the flag was never written.
    	boolean cargarservicio = mPrefs.getBoolean("cargarservicio", true);
    	if (cargarservicio){
        	ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
        	HiloCargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    }

    /**
     * Runs on the background thread of ClaseCargarDatos. Returns the raw reply, and
     * ClaseCargarDatos fills the screen only when it is non-empty. An empty, unparsable or
     * unsplittable reply closes the activity, and so do states 4 and 13. An empty id clears
     * "datosservicio" and returns "".
     */
    private String SolicitarDatosServ(String idServReq){
    	String buffer = "";
		String codconductor = MenuPrincipal.claseVariables.idConductor;
		String codvehiculo = MenuPrincipal.claseVariables.idVehiculo;
		if (idServReq.compareTo("") != 0){
    		System.out.println("solicitando datos servicio guardado");
    		buffer = funcBaseDatos.SolicitDatServicio(modo,codconductor,codvehiculo,idServReq);	    		
    		try{
    			if (buffer.compareTo("") != 0){
					ArrayDatoServ = functions.splitString(buffer,ArrayDatoServ.length,"|");
    				if(ArrayDatoServ.length>0){
    					numMultDest = Integer.parseInt(ArrayDatoServ[18]);
    					idEstServicio = Integer.parseInt(ArrayDatoServ[22]);
    					// Only live mode writes the global state, so viewing a saved service
    					// leaves the current service's state unchanged.
    					if(modo.compareTo("0") == 0){
    						MenuPrincipal.claseVariables.idEstServ = idEstServicio;
    					}
    					SolicitarDatosMultDest(idServReq);
						switch(idEstServicio){
						case 4: case 13:
							this.finish();
							break;
						default:
							break;
						}    					
    					// Clearing the flag after a good load stops later onResume calls from
    					// fetching again on return from an editing screen.
    					mPrefs.edit().putBoolean("cargarservicio", false).commit();
    				} else {
    					this.finish();
    				}
    			} else {
    				this.finish();
    			}
    		}	catch(Exception e)	{
    			this.finish();
    		}
    		System.out.println("ManServicio: Datos del servicio: "+buffer);
    	}	else	{
    		mPrefs.edit().putString("datosservicio", null).commit();
    		System.out.println("Sin servicio guardado");
    	}
		return buffer;
    }
    

    /**
     * Keeps the raw destination string; it is split on the UI thread in LlenarLista.
     */
    private void SolicitarDatosMultDest(String idServReq){
    	listadestinos = funcBaseDatos.SolicitDatMultDest(modo,idServReq);    	 
    }
    
    
    public void LlenarLista(){
		// Field 0 is null until a reply has been split, so nothing is filled before the first
		// load.
		if (ArrayDatoServ[0] != null){
			textCodSep.setText(ArrayDatoServ[0]);
			textFechHora.setText(ArrayDatoServ[1]+" "+ArrayDatoServ[2]);
			textCliente.setText(ArrayDatoServ[3]);
			textUsuario.setText(ArrayDatoServ[4]);
			textGrupo.setText(ArrayDatoServ[36]);
			textObservacion.setText(ArrayDatoServ[7]);
			textTotCont.setText(ArrayDatoServ[8]);
	        textTotCred.setText(ArrayDatoServ[9]);
	        textTotAdel.setText(ArrayDatoServ[10]);
	        // Positive totals are shown in cyan; a total that does not parse is left in the
	        // default colour.
	        try{
	        	if (Double.parseDouble(ArrayDatoServ[8])>0)	        	
	        		textTotCont.setTextColor(Color.CYAN);
	        	if (Double.parseDouble(ArrayDatoServ[9])>0)	        	
	        		textTotCred.setTextColor(Color.CYAN);
	        	if (Double.parseDouble(ArrayDatoServ[10])>0)
	        		textTotAdel.setTextColor(Color.CYAN);
	        } catch(Exception e){}
	        textSubTotCred.setText(ArrayDatoServ[11]);
	        textPeaje.setText(ArrayDatoServ[12]);
	        textEstac.setText(ArrayDatoServ[13]);
	        textAireAC.setText(ArrayDatoServ[14]);
	        textTEsp.setText(ArrayDatoServ[15]+" min.");
	        textoEspera.setText(ArrayDatoServ[16]);
	        buttonNumVale.setText(ArrayDatoServ[17]);
			NumVale = ArrayDatoServ[17];
			// The display and required flags are read only in live mode; in saved mode they keep
			// their previous values, which start at 0.
			if(modo.compareTo("0") == 0){
				chkMostObservData = Integer.parseInt(ArrayDatoServ[19]);
				chkMostAdelData = Integer.parseInt(ArrayDatoServ[20]);
				ckhOblgNumVale = Integer.parseInt(ArrayDatoServ[21]);
				if (chkMostObservData == 0)
					textObservacion.setVisibility(View.GONE);
				if (chkMostAdelData == 0)
					textTotAdel.setVisibility(View.GONE);
	
				chkOblgNumDocum = Integer.parseInt(ArrayDatoServ[35]);
			}
			
			textKmAnt.setText(ArrayDatoServ[23]);
			textKmIni.setText(ArrayDatoServ[24]);
			textKmFin.setText(ArrayDatoServ[25]);
			textKmRet.setText(ArrayDatoServ[26]);
			textTanqAnt.setText(DevTanqueoText(ArrayDatoServ[27]));
			textTanqIni.setText(DevTanqueoText(ArrayDatoServ[28]));
			textTanqFin.setText(DevTanqueoText(ArrayDatoServ[29]));
			textTanqRet.setText(DevTanqueoText(ArrayDatoServ[30]));
			
			idMostDocumPagoData = Integer.parseInt(ArrayDatoServ[31]);
			textTipDocum.setText(ArrayDatoServ[32]);
			textNumSerie.setText(ArrayDatoServ[33]);
			buttonNumDocum.setText(ArrayDatoServ[34]);
			idTipFinalizServDataCli = (ArrayDatoServ[37].compareTo("")==0 ? 0 : Integer.parseInt(ArrayDatoServ[37]));
			
			LinearLayout layoutDocumPago = (LinearLayout)findViewById(R.id.layoutDocPago);
			LinearLayout layoutNumVale = (LinearLayout)findViewById(R.id.layoutNumVale);
			
			// Chooses which of the payment-document and voucher blocks to show. Example in mode 1:
			// cash "12.50" shows the document and hides the voucher, while "0.00" does the
			// reverse. Values outside 0 to 3 leave both blocks as they were.
			switch (idMostDocumPagoData){
			case 0:
				layoutDocumPago.setVisibility(View.GONE);
				layoutNumVale.setVisibility(View.GONE);
				break;
			case 1: //total mayor a cero y tipo de pago efectivo
				if (Double.parseDouble(textTotCont.getText().toString())>0){
					layoutDocumPago.setVisibility(View.VISIBLE);
					layoutNumVale.setVisibility(View.GONE);
				} else {
					layoutDocumPago.setVisibility(View.GONE);
					layoutNumVale.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				layoutDocumPago.setVisibility(View.GONE);
				layoutNumVale.setVisibility(View.VISIBLE);
				break;
			case 3:
				layoutDocumPago.setVisibility(View.VISIBLE);
				layoutNumVale.setVisibility(View.VISIBLE);
				break;
			}
			
			
			//ADICION DE DESTINOS
			LinearLayout layoutDestinos = (LinearLayout)findViewById(R.id.layoutListDest);
			// Removing the old rows keeps a reload from adding the destination list twice.
			layoutDestinos.removeAllViews();

			if (listadestinos.compareTo("") != 0){
				// Rows are split on a single backslash and fields on '|'.
				ArrayDestinos = functions.dblSplitString(listadestinos, "\\", "|");
				for (int t = 0;t<ArrayDestinos.length;t++){
					ViewGroup newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.basepuntdestino, layoutDestinos, false);
					TextView LabelDestino = (TextView) newView.findViewById(R.id.labelDestino);
					TextView LabelDireccion = (TextView) newView.findViewById(R.id.labelDireccion);
					Button buttPeaje = (Button) newView.findViewById(R.id.buttPeaje);
					Button buttEstac = (Button) newView.findViewById(R.id.buttEstac);
					Button buttAireAc = (Button) newView.findViewById(R.id.buttAireAc);
					Button buttTEspera = (Button) newView.findViewById(R.id.buttTEspera);
					// The origin row gets no charge buttons, so only destinations 1 and up can be
					// edited.
					if (t==0){ 
						LabelDestino.setText("Origen");
					}	else {
						LabelDestino.setText("Destino "+t);
					}
					LabelDireccion.setText(ArrayDestinos[t][1]);
					
					if (t==0){
						LinearLayout layCredAdicional = (LinearLayout) newView.findViewById(R.id.layoutCredAdicional);
						layCredAdicional.setVisibility(View.GONE);
					}	else	{
						// el id de cada boton lleva el indice del destino mas un desplazamiento por tipo
						buttPeaje.setText(ArrayDestinos[t][3]);
						buttPeaje.setId(t+6000);
	
						buttEstac.setText(ArrayDestinos[t][4]);
						buttEstac.setId(t+7000);
						
						buttAireAc.setText(ArrayDestinos[t][5]);
						buttAireAc.setId(t+8000);
						
						buttTEspera.setText(ArrayDestinos[t][6]+" min");
						buttTEspera.setId(t+9000);
						
						// Only live mode attaches listeners; in saved mode the charge buttons only
						// display their values.
						if (modo.compareTo("0") == 0){
							buttPeaje.setOnClickListener(mClickedButPeaje);
							buttEstac.setOnClickListener(mClickedButEstac);
							buttAireAc.setOnClickListener(mClickedButAireAc);
							buttTEspera.setOnClickListener(mClickedButTEspera);
						}
					}
					layoutDestinos.addView(newView);
				}
			}
		}
    }
    

    /**
     * Subtracting the offset recovers the destination row, e.g. id 6002 gives row 2. Taps are
     * ignored while the service waits for confirmation (state 10).
     */
    private View.OnClickListener mClickedButPeaje= new View.OnClickListener()	{
	    public void onClick(View v)	{	    	
	        int seleccion = v.getId()-6000;
    		if (idEstServicio != 10){
    			SelRegDatos(3,seleccion);
    		}
	    }
    };
    
    /**
     * Same scheme as the toll buttons with offset 7000, opening column 4.
     */
    private View.OnClickListener mClickedButEstac= new View.OnClickListener()	{
	    public void onClick(View v)	{
	        int seleccion = v.getId() - 7000;
	        if (idEstServicio != 10){
	        	SelRegDatos(4,seleccion);
	        }
	    }
    };
    
    /**
     * Offset 8000, opening column 5, which goes to the selection screen.
     */
    private View.OnClickListener mClickedButAireAc= new View.OnClickListener()	{
	    public void onClick(View v)	{
	        int seleccion = v.getId() - 8000;
	        if (idEstServicio != 10){
	        	SelRegDatos(5,seleccion);
	        }
	    }
    };
    
    /**
     * Offset 9000, opening column 6.
     */
    private View.OnClickListener mClickedButTEspera= new View.OnClickListener()	{
	    public void onClick(View v)	{
	        int seleccion = v.getId() - 9000;
	        if (idEstServicio != 10){
	        	SelRegDatos(6,seleccion);
	        }
	    }
    };

	@Override
	public boolean onOptionsItemSelected(MenuItem item)	{
		boolean retorno = true;
		
		int id = item.getItemId();
		// The home arrow closes the screen; refresh forces a load by setting the flag first.
		if (id==android.R.id.home){
			finish();
		}	else	{
			if (id == R.id.action_actualizar){
				mPrefs.edit().putBoolean("cargarservicio", true).commit();
				MostrarDatos();
			}
			retorno = super.onOptionsItemSelected(item);
		}
		return retorno;
		}
  
    public void restoreActionBar(){    	
    	ActionBar actionBar = getSupportActionBar();
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	actionBar.setDisplayShowTitleEnabled(true);	       
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setTitle("Servicio");
    }
	
	/**
	 * activarAnimacion uses refreshItem, so a load starts only here, after refreshItem is set; the
	 * flag is forced true so every menu creation reloads.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)	{
        getMenuInflater().inflate(R.menu.menuactiv1, menu);
        restoreActionBar();
        refreshItem = menu.findItem(R.id.action_actualizar);
        mPrefs.edit().putBoolean("cargarservicio", true).commit();
        MostrarDatos();
		return super.onCreateOptionsMenu(menu);
    }
	
	
    /**
     * Called from the ClaseCargarDatos constructor on the UI thread: a spinning icon replaces the
     * refresh action and the loading view covers the content.
     */
    public void activarAnimacion(){ 
    	ImageView iv = (ImageView) ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.refresh_loading_view, null);					        
    	Animation rotation = AnimationUtils.loadAnimation(this,R.anim.clockwise_reload);
		rotation.setRepeatCount(Animation.INFINITE);
		iv.startAnimation(rotation);
		refreshItem.setActionView(iv);
		mLoadingView.setVisibility(View.VISIBLE);
		mContentView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Does nothing before the menu exists; it is also called from onPause so the spinner does not
     * keep running while the screen is hidden.
     */
    public void detenerAnimacion(){   
    	if (refreshItem != null){
    		try{
    			if (refreshItem.getActionView() != null)
    				refreshItem.getActionView().clearAnimation();
    		} catch(Exception e) {System.out.println("paso error "+e.getMessage().toString());}
    		refreshItem.setActionView(null);
    		mLoadingView.setVisibility(View.INVISIBLE);
    		mContentView.setVisibility(View.VISIBLE);
    	}
    }

	@Override
	protected void onPause() {
		super.onPause();
		detenerAnimacion();
	}
	
	
	@Override
    protected void onDestroy(){
		// Dismissing the progress dialog here stops it from outliving the activity's window.
		if(pd != null && pd.isShowing())
			pd.dismiss();
		super.onDestroy();
	}
    
    /**
     * Created from the confirmation listener on the UI thread, so the constructor can show the
     * progress dialog; a dialog already showing is reused.
     */
    private class ClaseProcServicio extends AsyncTask<String, Integer, String> {
		/**
		 * Shadows the activity field of the same name and holds the requested action (3), not the
		 * service state.
		 */
		int idEstServicio = 0;
		boolean Efectuado = false;
    	private ClaseProcServicio(int _idEstServicio) {
    		super();
    		idEstServicio = _idEstServicio;
    		try{
    			if (pd == null || !pd.isShowing()){
    				pd = new ProgressDialog(ManServicio.this);
    				pd.setTitle("Procesando...");
    				pd.setMessage("Espere por favor...");
    				pd.setCancelable(false);
    				pd.setIndeterminate(true);
    				pd.show();
    			}
    		}catch(Exception e)	{
    			System.out.println("ManServicio: Error ClaseProcServicio"+" -> "+e.getMessage());
    		}
    	}
		    		
			@Override
		    protected String doInBackground(String... arg0){
				switch(idEstServicio){
				case 3:
					System.out.println("solicitar finalizar unidad");
					// On success the "cargarmenu" flag is set, the global state becomes 10 and the
					// position service is told the new state.
					Efectuado = ProcesarServicio(2); //FINALIZAR UNIDAD
					if (Efectuado){ 
						mPrefs.edit().putBoolean("cargarmenu", true).commit();
						MenuPrincipal.claseVariables.idEstServ = 10;
						ServPosicionGPS.setidServicio(idServicio,"10");
					}
					break;
				}
				return null;
		    }
		    @Override
		    protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A successful finalize closes the activity; the dialog is dismissed whether or
				// not the call succeeded.
				if (Efectuado){ // si se efectuo la tarea
					if (idEstServicio == 3){ //finalizar
						finish();
					}  else {
						cargarestbotones();
					}
			    }
				if (pd != null && pd.isShowing())
					pd.dismiss();
				
		    }
    }
    
    /**
     * The constructor starts the spinner before the background fetch; onPostExecute fills the
     * screen only for a non-empty reply and always stops the spinner.
     */
    private class ClaseCargarDatos extends AsyncTask<String, Integer, String> {
		    String Datos = "";
			private ClaseCargarDatos() {
    			super();
				activarAnimacion();
			}
		    		
			@Override
		    protected String doInBackground(String... params){			
				Datos = SolicitarDatosServ(idServicio);
			    return null;
		    }
		    @Override
		    protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (Datos.compareTo("") != 0){
					LlenarLista();	
					cargarestbotones();
				}
				detenerAnimacion();
		    }
    }
}
