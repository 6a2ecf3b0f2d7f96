package brilavan.proyectos.contumovviascar;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;
import java.util.Date;

import brilavan.proyectos.contumovviascar.Clases.ClaseArregloGPS;
import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;

public class ServPosicionGPS extends Service implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	// Constantes del servicio
	private static final String ACTION_START = "ACTION_START";
	private static final String ACTION_STOP = "ACTION_STOP";
	private final String ACTION_FIN_ERROR = "brilavan.proyectos.FINERROR";
	private final String ACTION_NOGPS = "brilavan.proyectos.ACTION_NOGPS";
	public static final String TAG = "MyPreferences";
	private static final String PREF_STARTED = "isStartedServGPS";
	private static String Config = "0";
	private static String Precision = "";
	public static int UPDATE_INTERVAL_IN_SECONDS = 10;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	private static final int MILLISECONDS_PER_SECOND = 1000;
	/**
	 * Evaluated once when the class loads, so 1000 * 10 gives 10000 ms. Later assignments to
	 * UPDATE_INTERVAL_IN_SECONDS do not change it.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND
			* FASTEST_INTERVAL_IN_SECONDS;
	private static int DISPLACEMENT = 10;

	final Handler mHandler = new Handler();
	private NotificationManager mNotifMan;
	private boolean mStarted;
	private SharedPreferences mPrefs;
	private static ClaseArregloGPS ListaPosiciones;
	private static String idServicio = ""; // RUC/placa/año
	private static String idEstServ = ""; // Id estServ
											// RUC/placa/año/mes/dia
	private static String idEstUnidad = "";
	private ClaseMensaje classmessage = null;
	private Date fechaAnt = new Date(System.currentTimeMillis());
	private Location LocatAnterior = null;
	private String LatitAnterior = "";
	private String LongAnterior = "";
	private String idEstServAnterior = "";
	private String idEstUnidadAnterior = "";
	private Calendar myCalendar = Calendar.getInstance();
	private double difHorasAnterior = 0.0;
	private LocationRequest mLocationRequest;
	protected GoogleApiClient mGoogleApiClient;
	boolean isGpsEnabled = false;
	boolean isNetworkEnabled = false;
	private Date FechaIniLectura = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported. The service is driven only through start intents from
		// actionStart and actionStop.
		return null;
	}

	
	public static void actionStart(Context ctx)
	{
		System.out.println("SERVGPS: Intent -> ACTION_START");
		Intent i = new Intent(ctx, ServPosicionGPS.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}
	
	// Entrada separada por "/": Config/Precision
	public static void asignarArrConfig(String _ArrConfig)
	{
		// The input needs at least one "/", otherwise reading index 1 throws. For example, "1/20"
		// gives Config "1" and Precision "20".
		String[] ArrConfig = _ArrConfig.split("/");
		Config = ArrConfig[0];
		Precision = ArrConfig[1];
	}

	public static void actionStop(Context ctx)
	{
		Intent i = new Intent(ctx, ServPosicionGPS.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		classmessage = new ClaseMensaje(ServPosicionGPS.this);

		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
		mNotifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mLocationRequest = new LocationRequest();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
		// This must run before handleCrashedService below, because start() calls connect on this
		// client and would fail if it were still null.
		buildGoogleApiClient();

		// If our process was reaped by the system for any reason we need
		// to restore our state with merely a call to onCreate. We record
		// the last "started" value and restore it here if necessary.
		handleCrashedService();
	}

	@Override
	public void onDestroy() {
		log("SERVGPS: Service gps destroyed (started=" + mStarted + ")");

		// Do not forget to stop the connect with gps
		if (mStarted) {
			stop();
		}
	}

	private void log(String message) {
		Log.v(TAG, message);

	}

	// Did we exit cleanly?
	private boolean wasStarted() {
		return mPrefs.getBoolean(PREF_STARTED, false);
	}

	// We just transitioned into started state
	private void setStarted(boolean started) {
		// commit() writes synchronously, so the flag is on disk before the process can be killed.
		// handleCrashedService reads it back in onCreate.
		mPrefs.edit().putBoolean(PREF_STARTED, started).commit();
		mStarted = started;
	}

	// If our process was reaped by the system for any reason we need
	// to restore our state with merely a call to onCreate. We record
	// the last "started" value and restore it here if necessary.
	private void handleCrashedService() {
		// The flag is still true only if the process died without stop() running, so tracking
		// resumes here.
		if (wasStarted() == true) {
			System.out.println("SERVGPS: Crash service");

			start();
		}
	}

	// Start and stop the service
	@Override
	public void onStart(Intent intent, int startId) {
		log("SERVGPS: Service gps started with intent=" + intent);

		super.onStart(intent, startId);

		if (intent != null)
		{
			if (intent.getAction() != null) 
			{
				if (intent.getAction().equals(ACTION_STOP)) 
				{
					stop();
					stopSelf();
				}
				else if (intent.getAction().equals(ACTION_START)) 
				{
					start();
				}
			}
		}
		else
		{
			// A null intent is only logged. Resuming after the process is recreated happens in
			// onCreate.
			System.out.println("SERVGPS: onStart Intent=null");
		}
	}

	// Perform the start work for the service. It could be called from
	// onStart() or a bit later after some additional book keeping.
	// Mark the service as started and other required work.
	private synchronized void start() 
	{	
		System.out.println("SERVGPS: START");
		
		
		// Repeated ACTION_START intents are ignored while started. This keeps the current list and
		// avoids a second connect.
		if (mStarted) 
		{
			log("SERVGPS: Attempt to start gps that is already active");
		} 
		else
		{
			System.out.println("SERVGPS: Asignando lista de posiciones");
			// Each start creates a fresh list and hands the same instance to ServDemonioDatos.
			// Positions are inserted into it, and stop() drops this service's reference.
			ListaPosiciones = new ClaseArregloGPS(this);
			
			ServDemonioDatos.asignarListaGPS(ListaPosiciones);
			
			// connect() is asynchronous. Location updates are requested only once onConnected
			// runs.
			mGoogleApiClient.connect();
			setStarted(true);
			
		}
	}

	// Perform the stop work for the service. It could be called from
	// onDestroy() or a bit later after some additional book keeping.
	// Mark the service as stopped and other required work.
	private synchronized void stop() 
	{
		log("SERVGPS: STOP");

		if (!mStarted) {
			log("SERVGPS: Attempt to stop connection not active.");
		} else {
			// The persisted flag is cleared first. After an explicit stop, a later onCreate does
			// not restart tracking. The stop() reached from onDestroy after stopSelf then sees
			// mStarted false and only logs.
			setStarted(false);
			log("SERVGPS: Eliminando lista de posiciones");
			if (ListaPosiciones != null)
				ListaPosiciones = null;
			// Updates can be removed only from a connected client. A client still connecting is
			// disconnected too, so its onConnected never registers updates.
			if (mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			}
			mGoogleApiClient.disconnect();
			log("SERVGPS: Hilo detenido");
		}
	}

	private void AnalizarUbicacion(Location loc, int modo) {
		boolean ingresardatos = false;
		try {
			System.out.println("SERVGPS: AnalizarUbic INI");

			Date fechaSys = new Date(System.currentTimeMillis());
			myCalendar.setTime(fechaSys);
			String ano = String.valueOf(myCalendar.get(Calendar.YEAR));
			// Calendar.MONTH is zero-based, so 1 is added. None of the fields are zero-padded, so
			// a day of 7 prints "7".
			String mes = String.valueOf(myCalendar.get(Calendar.MONTH) + 1);
			String dia = String.valueOf(myCalendar.get(Calendar.DATE));
			String hora = String.valueOf(myCalendar.get(Calendar.HOUR_OF_DAY));
			String minuto = String.valueOf(myCalendar.get(Calendar.MINUTE));
			String segundo = String.valueOf(myCalendar.get(Calendar.SECOND));
			String fechaSysStr = dia + "/" + mes + "/" + ano + "*" + hora + ":" + minuto + ":" + segundo;
			
			String TipoSolicitud = "2";
			String Latitud = String.valueOf(loc.getLatitude());
			String Longitud = String.valueOf(loc.getLongitude());
			String Altitud = String.valueOf(loc.getAltitude());
			float VelocidProm = loc.getSpeed();
			String NumSatelites = "";
			// getAccuracy is in metres, so 4.5 m is stored as 4500.0.
			double PresLatLong = (loc.getAccuracy()) * 1000;
			String OrientGrad = String.valueOf(loc.getBearing());
			// The integer division truncates to whole seconds, so 12345 ms gives 12. fechaAnt
			// moves only when the position or ids change, so while parked this counts seconds
			// since the last movement.
			double difHoras = Math.floor((fechaSys.getTime() - fechaAnt.getTime()) / 1000);
			// If the seconds value prints longer than 20 characters, the previous interval is
			// reused.
			if (String.valueOf(difHoras).length() > 20) {
				difHoras = difHorasAnterior;
			}

			// Latitude and longitude are compared as text, so any change in the last printed digit
			// counts as movement. A change of idEstServ or idEstUnidad also counts as a new
			// position even when the coordinates match.
			if (Latitud.compareTo(LatitAnterior) == 0 && Longitud.compareTo(LongAnterior) == 0 && idEstServ.compareTo(idEstServAnterior) == 0
					&& idEstUnidad.compareTo(idEstUnidadAnterior) == 0) 
			{

				//Caso: Estacionando
						
				if (ListaPosiciones.ActTiempoEspera(String.valueOf(difHoras))) 
				{
					// Demora segun parametro
					ingresardatos = false;
				}
				else
				{
					ingresardatos = true;
				}
			}
			else 
			{
				//Caso: Se movio
				LocatAnterior = loc;
				LatitAnterior = Latitud;
				LongAnterior = Longitud;
				idEstServAnterior = idEstServ;
				idEstUnidadAnterior = idEstUnidad;
				fechaAnt = fechaSys;
				ingresardatos = true;
			}

			if (ingresardatos) 
			{
				ListaPosiciones.Insert(fechaSysStr, TipoSolicitud, Latitud,
						Longitud, Altitud, VelocidProm, NumSatelites,
						PresLatLong, OrientGrad, String.valueOf(difHoras),
						idServicio, idEstServ, idEstUnidad);
			}

			System.out.println("SERVGPS: AnalizarUbic FIN");
			// This is updated even when nothing was inserted.
			difHorasAnterior = difHoras;
		}
		catch (Exception e) 
		{
			System.out.println("SERVGPS: AnalizarUbicacion->" + e.getMessage());
			classmessage.Displayar("AnalizarUbicacion: " + e.getMessage());
		}
	}

	public static void setidServicio(String auxidServicio, String auxidEstServ) 
	{
		idServicio = auxidServicio;
		idEstServ = auxidEstServ;
	}

	public static void setidEstUnidad(String auxidEstUnidad) 
	{
		idEstUnidad = auxidEstUnidad;
	}
	
	/**
	 * Only the static field and the stored "segLectGPS" value change. The request built in
	 * onCreate keeps using UPDATE_INTERVAL.
	 */
	public void setTiempoLecGps(int _SegLectGPS)
	{
		UPDATE_INTERVAL_IN_SECONDS = _SegLectGPS;
		mPrefs.edit().putInt("segLectGPS", UPDATE_INTERVAL_IN_SECONDS).commit();

	}
	
	protected synchronized void buildGoogleApiClient() {
		try {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		} catch (Exception e) {
			System.out.println("SERVGPS: Error - " + e.getMessage());
		}
	}

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation)
	{
	   // This is the window in ms: a fix more than 10 s newer always wins, and one more than 10 s
	   // older always loses.
	   int TiempoValidacion = 10000;	

	   boolean isBetter = false;
		
		if (currentBestLocation == null) {
	      // A new location is always better than no location
	      isBetter = true;
	}
	    else
	    {
	   // Check whether the new location fix is newer or older
	      long timeDelta = location.getTime() - currentBestLocation.getTime();
	      boolean isSignificantlyNewer =  false;
	      boolean isSignificantlyOlder =  false;
	      boolean isNewer =  false;
	      
	       if (timeDelta > TiempoValidacion) {
	      // If it's been more than TiempoValidacion since the current location, use the new location
	      // because the user has likely moved
	           isSignificantlyNewer =  true;
	      }
	    if (timeDelta < -TiempoValidacion) {
	    	isSignificantlyOlder = true;
	    }
	    if (timeDelta > 0) {
	    	isNewer = true;
	    }
	   if (isSignificantlyNewer)
		   isBetter = true;
	   else if (isSignificantlyOlder)
		   // If the new location is more than TiempoValidacion older, it must be worse
		   isBetter = false;
	   else
	   {
	      // Check whether the new location fix is more or less accurate
	      int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	      boolean isMoreAccurate =  false;
	      boolean isSignificantlyLessAccurate = false;
	      boolean isLessAccurate =  false;
	      
	  	// Accuracy is a radius, so a positive delta means the new fix is less precise.
	  	if (accuracyDelta > 0) {
	  		isLessAccurate = true;
	  	}
	  	if (accuracyDelta < 0) {
	  		isMoreAccurate = true;
	  	}
	  	// A radius more than 200 m larger rejects a newer fix even from the same provider.
	  	if (accuracyDelta > 200) {
	  		isSignificantlyLessAccurate = true;
	  	}

	      // Check if the old and new location are from the same provider
		 boolean isFromSameProvider = isSameProvider(location.getProvider(),	
				 currentBestLocation.getProvider());

	      // Determine location quality using a combination of timeliness and accuracy
	      if (isMoreAccurate) {
	    	  isBetter = true;
	      } else if (isNewer && !isLessAccurate) {
	    	  isBetter = true;
	      } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	    	  isBetter = true;
	      }
	   }
	  }
	    
	    return isBetter;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	  if (provider1 == null) {
	    return provider2 == null;
	  }
	  return provider1.equals(provider2);
	}

	@Override
	public void onLocationChanged(Location location) {

		try {
			// LocatAnterior is replaced only on movement or in onConnected, so each fix is judged
			// against the last moved fix, not the last received one.
			if (isBetterLocation(location, LocatAnterior)) 
			{
				AnalizarUbicacion(location, 0);
			}
		} catch (Exception e) {
			System.out.println("SERVGPS: " + e.getMessage());
			classmessage.Displayar(e.getMessage());
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Updates are requested first. Then the last known fix is analysed at once, so a point is
		// recorded without waiting a full interval.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		
		try 
		{
			LocatAnterior = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if(LocatAnterior != null)
			{
				Toast.makeText(this, "Gps conectado", Toast.LENGTH_SHORT).show();
				System.out.println("SERVGPS: Gps conectado");
				AnalizarUbicacion(LocatAnterior, 0);
			}
			else
			{
				System.out.println("SERVGPS: null Location");
				// When no last known fix exists, listeners are told through the ACTION_NOGPS
				// broadcast, and updates stay requested.
				Intent mensajes = new Intent(ACTION_NOGPS);
				sendBroadcast(mensajes);
			}
		}
		catch (Exception e) 
		{
			System.out.println("SERVGPS: Error onConnected "+e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Google Play services can resolve some errors it detects.
		// If the error has a resolution, try sending an Intent to
		// start a Google Play services activity that can resolve
		// error.
		System.out.println("SERVGPS: Conexion fallida!");
		
		
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error; a service has no Activity to
				// start it for a result, so the resolution's own intent is sent.
				connectionResult.getResolution().send();
			}
			catch (PendingIntent.CanceledException e) {
				// Log the error
				System.out.println("SERVGPS: Exception while starting resolution activity "+ e.getMessage());
				e.printStackTrace();
			}
		} else {
			// If no resolution is available, log the error code
			switch (connectionResult.getErrorCode()) 
			{
			case ConnectionResult.API_UNAVAILABLE:
				System.out.println("SERVGPS: Error gps - API GPS no instalada");
				break;
			default:
				System.out.println("SERVGPS: Error gps "	+ connectionResult.getErrorCode());
			}

		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		System.out.println("SERVGPS: Gps desconectado");
		Toast.makeText(this, "Gps desconectado. Reconectar....", Toast.LENGTH_SHORT).show();
		// onConnected runs again after reconnecting and requests updates again.
		mGoogleApiClient.connect();
	}

	
}
