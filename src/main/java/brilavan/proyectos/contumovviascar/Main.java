/*
 * Acts as the start-up screen: it saves a city's latitude and longitude from resources and shows
 * an animated GIF. On API 23 and up it asks for the phone-state and fine-location permissions, and
 * it only continues once they are granted. It then reads the device ID and stores host, port and
 * URL settings, after which two background tasks run in sequence. The first task loads the
 * device's data into the static MenuPrincipal.claseVariables, and the second loads zones and
 * polygons, starts three services and opens MenuPrincipal. Both tasks share state through the
 * "MyPreferences" SharedPreferences file.
 */
package brilavan.proyectos.contumovviascar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Clases.GifDecoderView;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class Main extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{

    private final String ACTION_FIN_ERROR="brilavan.proyectos.FINERROR";
    private final String ACTION_MSGERROR="brilavan.proyectos.MSJERROR";
    private final String ACTION_MENSAJE_SMS="brilavan.proyectos.MENSAJESERV";
    private final String ACTION_ACTDATOS="brilavan.proyectos.ACTDATOS";
    private final String ACTION_NOGPS ="brilavan.proyectos.ACTION_NOGPS";
    public static final String TAG = "MyPreferences";

    /**
     * Passed unchanged to ServDemonioDatos and ServPosicionGPS once loading finishes; it is only
     * assigned here.
     */
    private String ArrConfig="1/1";
    private TextView labelEmpresa;
    private TextView labVersionName;
    private SharedPreferences mPrefs ;
    private String  NumeroCelular="";
    private String Imei="";
	/**
	 * Static, and replaced in seguirCarga by the value of the puerto_contumas resource before
	 * being saved under "port".
	 */
	private static int Port=5120;
	/**
	 * Read from a JVM system property with a fallback. An empty value selects the dynamic-host
	 * branch in seguirCarga.
	 */
	private final String Host=System.getProperty("viascar.host","203.0.113.24");

	/**
	 * Matches the permission request in onCreate with its callback in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE = 1; //permisos
	
     /**
      * Saved under "urlaplicativo" in seguirCarga.
      */
     private String url ="/viascar/";
	
	private Intent openStartingPoint=null;
    private Funciones functions= new Funciones();
    private ClaseMensaje classmessage = new ClaseMensaje(this);
    private FuncBaseDatos funcBaseDatos=new FuncBaseDatos(this);
    /**
     * Stays null if the GIF setup fails, which is why every lifecycle method checks it before use.
     */
    GifDecoderView viewGif=null;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
       	mPrefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);



        // Each entry holds "lat|lng", and pos_region_peru picks one by index. That resource must
        // parse as an int within the array's bounds.
        String[] Array_latlong_ciudades= getResources().getStringArray(R.array.latlong_ciudades_array);
        Integer pos_region_peru=Integer.parseInt(getString(R.string.pos_region_peru));
        System.out.println("latlong seleccionado: "+Array_latlong_ciudades[pos_region_peru]);
        // split takes a regex, so the pipe is escaped. "-12.04|-77.03" gives "-12.04" and
        // "-77.03"; an entry with no pipe would make latlng[1] throw.
        String[] latlng= Array_latlong_ciudades[pos_region_peru].split("\\|");
        System.out.println("latlong seleccionado: "+latlng[0]+" --- "+latlng[1]);
        mPrefs.edit().putString("latitudoriginal",latlng[0]).commit();
        mPrefs.edit().putString("longitudoriginal",latlng[1]).commit();



        //MOSTRANDO GIF ANIMADO
        try {
            // GIF setup failures are only printed, so the start-up continues without the
            // animation.
            InputStream gifInputStream = getResources().openRawResource(R.drawable.main_carga);
            viewGif= (GifDecoderView) findViewById(R.id.loading_animation);
            viewGif.setImpuntStream(gifInputStream);
            viewGif.playGif();
            // The decoder view is drawn in a software layer on HONEYCOMB and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                viewGif.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		// Must run before the next lines, which use labVersionName.
		inicializar();
		String versionName=getAppVersionName(this);
		labVersionName.setText("v "+versionName);
		// Clears both keys on every launch so that values from an earlier run are not reused. IMEI
		// is written again in seguirCarga once it has been read.
		mPrefs.edit().putString("NumeroCelular", "").commit();
		mPrefs.edit().putString("IMEI", "").commit();
        //Permisos
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the permissions not yet granted are requested. When none are missing, or below
            // API 23 where they are granted at install, loading continues right away.
            String[] permissions = {
                    "android.permission.READ_PHONE_STATE",
                    "android.permission.ACCESS_FINE_LOCATION"
            };
            List<String> permissionNeed = new ArrayList<>();
            for(int t= 0;t<permissions.length; t++){
                if(ContextCompat.checkSelfPermission(this,permissions[t]) != PackageManager.PERMISSION_GRANTED){
                    permissionNeed.add(permissions[t]);
                }
            }
            if(permissionNeed.size()>0){
                requestPermissions(permissionNeed.toArray(new String[permissionNeed.size()]), REQUEST_CODE);
            }else{
                seguirCarga();
            }

        }else{
            seguirCarga();
        }
    }

    /**
     * If reading the device ID throws, it shows a non-cancelable dialog whose Cerrar button runs
     * CerrarTodo, and then returns without loading anything. Otherwise it saves the connection
     * settings and starts ActualizarDatos.
     */
    private void seguirCarga() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try{
            Imei=telephonyManager.getDeviceId();
        }catch (Exception e){
            // Imei is still "" here because the assignment in the try did not complete.
            if (Imei.compareTo("")==0)
            {
                AlertDialog.Builder butalert=new AlertDialog.Builder(this,R.style.DialogMsg);
                butalert.setTitle("Informacion").setCancelable(false);
                butalert.setMessage("No esta aprovisionado el Imei del equipo de celular o tablet")
                        .setNeutralButton("Cerrar", dialogClickFinAplicacion)
                        .show();
                butalert.create();
            }
            return;
        }

        mPrefs.edit().putString("IMEI", Imei).commit();
        String ipguardado= mPrefs.getString("host","");
        // If Host is empty, the previously saved host is kept, marked as not fixed, and
        // "essolicitarnuevaip" is set to "1". Otherwise Host overwrites it and is marked fixed.
        if ("".compareTo(Host)==0)
        {
            mPrefs.edit().putString("host",ipguardado).commit();
            mPrefs.edit().putBoolean("esipfijo",false).commit();
            mPrefs.edit().putString("essolicitarnuevaip","1").commit();
        }else{
            mPrefs.edit().putString("host",Host).commit();
            mPrefs.edit().putBoolean("esipfijo",true).commit();
        }
        mPrefs.edit().putString("urlaplicativo",url).commit();
        // A non-numeric resource value throws NumberFormatException here.
        Port=Integer.parseInt(getString(R.string.puerto_contumas));
        mPrefs.edit().putInt("port",Port).commit();

        ActualizarDatos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean pedirPermiso=false;
        if(requestCode==REQUEST_CODE){
            if(grantResults.length>0){
                for(int t=0;t<grantResults.length;t++){
                    if(grantResults[t]!=PackageManager.PERMISSION_GRANTED){
                        pedirPermiso=true;
                    }
                }
            }else{
                pedirPermiso=true;
            }
            if(pedirPermiso){
                classmessage.Displayar("Debe aceptar la solicitud de los permisos");
                finish();
            }else{
                seguirCarga();
            }

        }
    }

    protected void inicializar(){
		labVersionName=(TextView) findViewById(R.id.labversionname);
	}

	/**
	 * THREAD_POOL_EXECUTOR lets the task run in parallel rather than on AsyncTask's default serial
	 * executor.
	 */
	protected void ActualizarDatos() {
		ClaseCargarDatos HiloCargarDatos= new ClaseCargarDatos();
		HiloCargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Compares the default display's width and height. For example, 720x1280 gives PORTRAIT,
	 * 1280x720 gives LANDSCAPE, and equal sides give SQUARE.
	 */
	public int getScreenOrientation()
    {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if(getOrient.getWidth()==getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else {
                 orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

	/**
	 * Runs on the worker thread. It fetches the data buffer for the stored IMEI and returns
	 * whether claseVariables could parse it.
	 */
	private boolean cargardatos()
	{
		String buffer=funcBaseDatos.DevolverDatosCelular(mPrefs.getString("IMEI", ""));
		return MenuPrincipal.claseVariables.AsignarDatos(buffer);
	}

    public class ClaseCargarDatos extends AsyncTask<String, Integer, String> {
        /**
         * Written in doInBackground and read in onPostExecute on the UI thread, after the
         * background work has finished.
         */
        boolean respuesta=false;
        @Override
        protected String doInBackground(String... arg0) {
        	respuesta=cargardatos();
        	return null;
        }

		@Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
   			// On success the flow goes on to RevFinalizar. If the data could not be loaded, a
   			// message is shown and the activity closes.
   			if (respuesta) RevFinalizar();
        	else
        	{
        		classmessage.Displayar("No se puede conectar con el servidor");
        		finish();
        	}
		}
    }
    
    /**
     * A non-empty errorIni from the loaded data stops the GIF and shows a blocking dialog that
     * closes everything. An empty one starts the zone load.
     */
    private void RevFinalizar() {
    	String ErrorIni=MenuPrincipal.claseVariables.errorIni;
    	if (ErrorIni.compareTo("")!=0)
    	{
            if (viewGif!=null){viewGif.stopRendering();}
            AlertDialog.Builder butalert=new AlertDialog.Builder(this,R.style.DialogMsg);
            butalert.setTitle("Informacion").setCancelable(false);
            butalert.setMessage(ErrorIni)
                    .setNeutralButton("Cerrar", dialogClickFinAplicacion)
                    .show();
            butalert.create();
    	}
    	else
    	{
    			ClaseCargarAdicionales cargarAdicionales= new ClaseCargarAdicionales();
    			cargarAdicionales.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
	}
    
	 //Eventos de clic
    DialogInterface.OnClickListener dialogClickFinAplicacion = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	// Only the neutral (Cerrar) button triggers the shutdown.
        	switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                CerrarTodo();
                break;
        	}	
        }
    };
    
    public class ClaseCargarAdicionales extends AsyncTask<String, Integer, String> {
    	/**
    	 * Zones are refetched when no idCargaZona is cached or it differs from the server's.
    	 * Otherwise the cached buffers are reused.
    	 */
    	boolean esCargaZona=false;
        String bufferZonas ="";
        String bufferPoligonos ="";
    	@Override
        protected String doInBackground(String... arg0) {
            if (mPrefs.getString("idCargaZona","").compareTo("")==0){
                    esCargaZona=true;
            } else {
                // For example, a cached "7" against a server value of 8 forces a reload. A
                // non-numeric cached value throws NumberFormatException.
                if (Integer.parseInt(mPrefs.getString("idCargaZona","")) != MenuPrincipal.claseVariables.idCargaZona ){
                    esCargaZona=true;
                }
            }
            if (esCargaZona) {
                bufferZonas  = funcBaseDatos.DevolverZonasLatLng();
                bufferPoligonos  = funcBaseDatos.DevolverPoligZonas();
            }

            // The cache key and both buffers are saved together, so the cached id always matches
            // the buffers stored with it.
            if (esCargaZona) {
                mPrefs.edit().putString("idCargaZona",String.valueOf(MenuPrincipal.claseVariables.idCargaZona)).commit();
                mPrefs.edit().putString("bufferZonas",bufferZonas).commit();
                mPrefs.edit().putString("bufferPoligZonas",bufferPoligonos).commit();
            }

            // Parsing always reads from the preferences, so fresh and cached zones follow the same
            // path.
            MenuPrincipal.claseVariables.procesarZonas(mPrefs.getString("bufferZonas",""));
            MenuPrincipal.claseVariables.procesarPoligonoZonas(mPrefs.getString("bufferPoligZonas",""));

            System.out.println("Main: MENU PRINCIPAL");
            System.out.println("Main: cargando servicios....");
            // The services are started from the worker thread through static helpers, and the
            // launching intent is handed to ServComunicacion.
            ServComunicacion.actionStart(Main.this);
            ServDemonioDatos.actionStart(Main.this);
            ServPosicionGPS.actionStart(Main.this);
            ServComunicacion.AsigIntentMain(getIntent());
            System.out.println("Main: Reasignando lista arrconfig");
            ServDemonioDatos.asignarArrConfig(ArrConfig);
            ServPosicionGPS.asignarArrConfig(ArrConfig);
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	// Runs on the UI thread once the services have been started.
        	CargarMenuPrincipal();
    	}
    }
    protected void CargarMenuPrincipal() {
    	Intent menprincipal=new Intent(this, MenuPrincipal.class);
    	startActivity(menprincipal);
    	// Finishing here keeps Main off the back stack behind the menu.
    	finish();
	}
    
	/**
	 * Stops all three services, then finishes. If any step throws, the error is logged and shown,
	 * and the activity stays open.
	 */
	protected void CerrarTodo()
	{
		System.out.println("Main: cerrando main principal");
		try{
			ServPosicionGPS.actionStop(this);
			ServComunicacion.actionStop(this);
			ServDemonioDatos.actionStop(this);
			finish();
		}catch(Exception e){
			Log.i(TAG, "Main: No se pudo finalizar: "+e.getMessage());
			classmessage.Displayar("Error broadcast main: " + e.getMessage());
		}
	}

	@Override
    protected void onRestart() {
        super.onRestart();
    }
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Configurar opens the system location-source settings, and Cancelar just dismisses the
	 * dialog.
	 */
	public void showSettingsAlert(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this,R.style.DialogMsg);
		// Setting Dialog Title
		alertDialog.setTitle("GPS configuración");
		// Setting Dialog Message
		alertDialog.setMessage("GPS deactivado. Debe ingresar a configuración y activarlo");
		// On pressing Settings button
		alertDialog.setPositiveButton("Configurar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		// on pressing cancel button
		alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * A missing package becomes an unchecked RuntimeException instead of returning an empty name.
	 */
	private String getAppVersionName(Context context) {
	    String versionName="";
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        versionName = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }

	    return versionName;
	}
	
	/**
	 * Returns getLine1Number as is, which can be null or empty when the SIM does not expose a
	 * number.
	 */
	private String getPhoneNumber(){
        TelephonyManager mTelephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        String SimNumber="";
        SimNumber=mTelephonyManager.getLine1Number();
        return SimNumber;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Rendering stops while the screen is hidden, and onResume restarts it only if it is not
        // already playing.
        if (viewGif!=null){viewGif.stopRendering();}
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(viewGif!=null && !viewGif.isPlaying()){
            viewGif.playGif();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean result=true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        if (viewGif!=null) {viewGif.stopRendering();}
        super.onDestroy();
    }
}
