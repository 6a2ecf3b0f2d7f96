/*
 * Runs a start-only Android service that keeps one background task sending queued GPS positions to
 * a server. actionStart and actionStop send intents that onStart dispatches to start and stop.
 * start persists a started flag, registers a connectivity receiver and launches DemonioDatos. That
 * task loops through Arbitro and ProcesarDatos, sending the positions in the static list and
 * adjusting its send interval from each reply. When the task ends without an abort it clears
 * mDemonio and, if a network is up, sets a backoff alarm whose ACTION_RECONNECT intent, like a
 * regained connection, calls reconnectIfNecessary to launch a fresh task; the persisted flag lets
 * onCreate resume the work after the process is recreated.
 */
package brilavan.proyectos.contumovviascar;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.sql.Date;

import brilavan.proyectos.contumovviascar.Clases.ClaseArregloGPS;
import brilavan.proyectos.contumovviascar.Funciones.Comunicacion;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class ServDemonioDatos extends Service{
	
	 public static final String TAG = "MyPreferences";
	 
	 private static final String ACTION_STOP = "ACTION_STOP"; 
	 private static final String ACTION_START = "ACTION_START";
	 private static final String ACTION_KEEPALIVE = "ACTION_KEEPALIVE_SERVCOM";
	 private static final String ACTION_RECONNECT = "ACTION_RECONNECT"; 
	 
	 /**
	  * SharedPreferences key for the started flag; it is committed synchronously so it outlives
	  * the process and handleCrashedService can read it on the next onCreate.
	  */
	 private static final String PREF_STARTED = "isStartedDemDatos"; 
	 
	 /**
	  * Keep-alive alarm period: 1000*60*5 = 300000 ms, used both as the first delay and as the
	  * repeat interval.
	  */
	 private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 5;
	 /**
	  * Reconnect backoff bounds in ms: first delay 10000, cap 20000; see scheduleReconnect.
	  */
	 private static final long INITIAL_RETRY_INTERVAL = 1000 * 10; 
	 private static final long MAXIMUM_RETRY_INTERVAL = 1000 * 20;
	 
	 private static final int NOTIF_CONNECTED = 0; 

	 private NotificationManager mNotifMan;     
	 
	 final Handler mHandler = new Handler();
	 
	 /**
	  * Static handle to the running task; null when none runs, which is what reconnectIfNecessary
	  * tests before launching another.
	  */
	 private static DemonioDatos mDemonio; 
	 private SharedPreferences mPrefs; 
	 private boolean mStarted; 
	 
	 /**
	  * Holds the first "/"-separated part of the last string given to asignarArrConfig; Displayar
	  * shows toasts only when it is "2".
	  */
	 private static String Config="0";
	 
	 private String IMEI="";
	 private String MENSAJE=""; 
	 
	 /**
	  * Loop condition of doInBackground, read on the background thread and cleared by abort from
	  * another thread, hence volatile.
	  */
	 private volatile boolean online=true;
	 
	 /**
	  * Static position queue; it must be assigned through asignarListaGPS before a round runs,
	  * otherwise ProcesarDatos ends in its catch and only logs.
	  */
	 private static ClaseArregloGPS ListaPosiciones = null;
	 private int numregistros=0;
	 /**
	  * Seconds between send rounds, replaced by part 3 of a successful server reply;
	  * doInBackground passes it to Arbitro as milliseconds.
	  */
	 private int NumSegEnvio= 10;
	 /**
	  * Replaced by part 2 of a successful reply and stored under "segLectGPS" in the preferences.
	  */
	 private int SegLectGPS = 8; 
	 
	 /**
	  * Time the current round started; Arbitro measures its wait from this mark.
	  */
	 private Date FechaIniLectura=null;
	 
	 private ConnectivityManager mConnMan=null;
	 
	 private Funciones functions = new Funciones();
     
	@Override
	public IBinder onBind(Intent intent) {
		  	  log("onBind"); 
		  	  return null;
	}
	
	public static void actionStart(Context ctx) { 
		  	System.out.println("SERVDATOS: Intent -> ACTION_START");
		  	Intent i = new Intent(ctx, ServDemonioDatos.class); 
		  	i.setAction(ACTION_START); 
		  	ctx.startService(i); 
	}
	
	public static void asignarListaGPS(ClaseArregloGPS _ListaPosiciones)
	{
		ListaPosiciones = _ListaPosiciones;		
	}
	
    public static void asignarArrConfig(String _ArrConfig)
    {   	
    	// Keeps only the text before the first "/", e.g. "2/5/x" gives "2"; a string without "/"
    	// is kept whole.
    	Config= _ArrConfig.split("/")[0];
    	
    }
	 
	/**
	 * Stop also goes through startService, so onStart in the service runs stop and then stopSelf.
	 */
	public static void actionStop(Context ctx) { 
		  	System.out.println("SERVDATOS: Intent -> ACTION_STOP");
		  	Intent i = new Intent(ctx, ServDemonioDatos.class); 
		  	i.setAction(ACTION_STOP); 
		  	ctx.startService(i); 
	}
	
	@Override 
	public void onCreate() { 
		  	super.onCreate(); 
          	
		  	mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
		  
		  	mConnMan = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); 
		  	mNotifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
		  	
		  
		  	// A set persisted flag means the work was running when the process died; the stale
		  	// keep-alive alarm is cancelled and the work restarted. start checks only the
		  	// in-memory mStarted, which is false in a new process, so it proceeds.
		  	handleCrashedService(); 
	}
	
	private void handleCrashedService() { 
		 if (wasStarted() == true) { 
		    	System.out.println("SERVDATOS: Crash service");
  
		     // Service crashed or process is restarted
		 // if the flag is set. 
		  	 stopKeepAlives();
             start();
		 } 
	}
	
	@Override 
	 public void onDestroy() { 
		 log("SERVDATOS: Service destroyed (started demdatos=" + mStarted + ")"); 
		        
		 // Stops only when this instance started the work, so unregisterReceiver is not called for
		 // a receiver that was never registered.
		 if (mStarted == true) { 
		 stop(); 
		 } 
	 }
	
	private void log(String message) { 
		  Log.v(TAG, message); 
	}  
	
	private boolean wasStarted() { 
		  return mPrefs.getBoolean(PREF_STARTED, false); 
	}
	
	private void setStarted(boolean started) { 
		  // commit writes synchronously, so the flag is stored before returning; mStarted mirrors
		  // it for this instance.
		  mPrefs.edit().putBoolean(PREF_STARTED, started).commit(); 
		  mStarted = started; 
	}
	
	 @Override 
	 public void onStart(Intent intent, int startId) { 
	 super.onStart(intent, startId); 
     
	 log("SERVDATOS: Service demonio datos started with intent=" + intent); 
	 // A null intent is only logged, and an unknown action is ignored.
	 if(intent!=null){
	 if (intent.getAction() != null){ 
		   if (intent.getAction().equals(ACTION_STOP) == true) { 
		    stop(); 
		    // Stop the service altogether 
		    stopSelf(); 
		    } 
		   else if (intent.getAction().equals(ACTION_START) == true) {
			   start(); 
		    }
		   else if (intent.getAction().equals(ACTION_KEEPALIVE) == true) {
			   keepAlive(); 
		    } 

		   else if (intent.getAction().equals(ACTION_RECONNECT) == true) { 
		     reconnectIfNecessary(); 
		   } 	  
		 } 
	  }
	  else System.out.println("SERVDATOS: onStart Intent=null");
	 } 
	
	
	 private synchronized  void start() { 
		   System.out.println("SERVDATOS: start"); 
		   
		   // A repeated ACTION_START while running is ignored, so the receiver is registered once
		   // and only one task is launched.
		   if (mStarted == true) { 
		  	 log("SERVDATOS: Demonio datos ya esta activo");
		  	 return; 
		  	} 
	       
		   setStarted(true); 
		   
	       registerReceiver(mConnectivityChanged,new IntentFilter(ConnectivityManager. CONNECTIVITY_ACTION));
	      
		   System.out.println("SERVDATOS: Inicando demonio de datos...");
		   
		   mDemonio=new DemonioDatos();
		   // The thread pool executor lets this endless loop run in parallel instead of holding
		   // the serial AsyncTask executor.
		   mDemonio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	 } 
	
	 private synchronized void stop() { 
		   if (mStarted == false) { 
		  	 Log.w(TAG, "Tratando de deterner demonio no activo.");
		     return; 
		   } 

		   // The flag is cleared first, then the receiver is unregistered and the reconnect alarm
		   // cancelled, so neither can relaunch the task; only then is the task aborted.
		   setStarted(false); 
		   unregisterReceiver(mConnectivityChanged); 
		
		   cancelReconnect(); 
	  
		   if (mDemonio != null) { 
		   mDemonio.abort(); 
		   mDemonio=null; 
		     }
	}
	 
	 private synchronized void keepAlive() { 
		  try{    
		   // Forwarded only while started with a live task; any exception is swallowed so a firing
		   // alarm cannot crash the service.
		   if (mStarted == true && mDemonio != null){
		   mDemonio.sendKeepAlive(); 
		   } 
		   else{
		   System.out.println("SERVDATOS: No existe hilo servicio datos");
		      }
		   }  
		  catch (Exception e) {
		  }		
	 }
	
	 private void startKeepAlives() { 
		 System.out.println("SERVDATOS: Intent -> KEEPALIVE");

		 Intent i = new Intent(this, ServDemonioDatos.class); 
		 i.setAction(ACTION_KEEPALIVE); 
		 // Request code 0 and an identical intent make this PendingIntent match the one in
		 // stopKeepAlives, which is how cancel finds the alarm.
		 PendingIntent pi = PendingIntent.getService(this, 0, i, 0); 
		 AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE); 
		 // RTC_WAKEUP wakes the device; the first firing is five minutes from now, then every five
		 // minutes.
		 alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi); 
	} 
	
	private void stopKeepAlives() { 
		System.out.println("SERVDATOS: Intent -> STOP KEEPALIVE"); 
		Intent i = new Intent(this, ServDemonioDatos.class); 
		i.setAction(ACTION_KEEPALIVE); 
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0); 
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE); 
		alarmMgr.cancel(pi); 
	} 
	
	 public void scheduleReconnect(long startTime) { 
		  // The last interval is persisted, so the backoff carries across task runs.
		  long interval = mPrefs.getLong("retryInterval", INITIAL_RETRY_INTERVAL); 

		   long now = System.currentTimeMillis(); 
		   long elapsed = now - startTime; 

		   // A run shorter than the previous interval multiplies it by 4 up to the cap; a longer
		   // run resets it. Example: interval 10000 and the task died after 3000 ms gives
		   // min(40000, 20000) = 20000; a run of 60000 ms resets it to 10000.
		   if (elapsed < interval) { 
		     interval = Math.min(interval * 4, MAXIMUM_RETRY_INTERVAL); 
		    } 
		  else {
		    interval = INITIAL_RETRY_INTERVAL; 
		    } 

		    log("SERVDATOS: Rescheduling connection in " + interval + "ms."); 

		    mPrefs.edit().putLong("retryInterval", interval).commit(); 
		  
		    Intent i = new Intent(this, ServDemonioDatos.class); 
		    i.setAction(ACTION_RECONNECT); 
		    
		    PendingIntent pi = PendingIntent.getService(this, 0, i, 0); 
		    
		    AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE); 
		    // One-shot alarm; setting it again with the same PendingIntent replaces a pending one.
		    alarmMgr.set(AlarmManager.RTC_WAKEUP, now + interval, pi); 
	}
	 
	public void cancelReconnect() { 
		  Intent i = new Intent(this, ServDemonioDatos.class); 
		  i.setAction(ACTION_RECONNECT); 
		  
		  PendingIntent pi = PendingIntent.getService(this, 0, i, 0); 
		  AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE); 
		  // Matches the PendingIntent built in scheduleReconnect by action and request code.
		  alarmMgr.cancel(pi); 
	}
	 
	private synchronized void reconnectIfNecessary() {
			// Launches a task only when the work is started and no task exists, so connectivity
			// broadcasts and the reconnect alarm cannot add a second one; it shares the service
			// lock with start and stop.
			if (mStarted == true && mDemonio == null) {
			log("SERVDATOS: Reconnecting serv demdatos..."); 
		    mDemonio = new DemonioDatos();
		    mDemonio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		  	}
	}
	
	
	 private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		  @Override
		    public void onReceive(Context context, Intent intent) {
		  
	             NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO); 
	             // Missing network info counts as disconnected; losing the connection does nothing
	             // here and the running task continues.
	             boolean hasConnectivity = (info != null && info.isConnected()) ? true : false; 
              
	             log("SERVDATOS: Connecting changed: connected=" + hasConnectivity);

	              if (hasConnectivity)
	              { 
	    	            reconnectIfNecessary(); 
	                } 
		    }
     };
	     	  
	     	    ///////////////////////////////////////////////////////////////////////////////// 
	     	   /// HILO PARA ENVIO DE DATOS POR GPRS //////////////////////////////////////////
	     	   //////////////////////////////////////////////////////////////////////////////
	  
	     	  public class DemonioDatos extends AsyncTask{ 
	     	  
	     		/**
	     		 * Set by abort before cancelling, so the finally block of doInBackground can tell
	     		 * a requested stop from an unexpected end.
	     		 */
	     		private volatile boolean mAbort=false;
	     		
	     		  public DemonioDatos(){
	     			  System.out.println("SERVDATOS: instanciado");		  
	     		  }
	     		  
	     		  /**
	     		   * Checks the active network; used only to decide whether to schedule a
	     		   * reconnect.
	     		   */
	     		  private boolean isNetworkAvailable() {
		     			NetworkInfo info = mConnMan.getActiveNetworkInfo();
		     			
		     			if (info == null) { 
		     			return false; 
		     			} 
		     			return info.isConnected(); 
		     		}
		     	
		     		 public void sendKeepAlive() { 
		     		 	} 
		     		 
		     		  // Waits until tsleep ms have passed since the last read, then sends the pending positions
		     		  private void Arbitro(int tsleep)
		     		   {
		     			    
		     			   try {
		     			    	         
		     			        Date fechaSys= new Date(System.currentTimeMillis());
		     			        // Milliseconds since the round start; e.g. tsleep 10000 and 3000
		     			        // elapsed gives a 7000 ms sleep, while a round that already took
		     			        // longer than tsleep runs the next at once.
		     			        double difHoras= fechaSys.getTime()-FechaIniLectura.getTime();
		     			      
		     			        if (difHoras < tsleep)
		     			         {
		     			           Thread.sleep(tsleep-(int)difHoras);
		     			         }
		     			        
		     			        // The mark is reset before sending, so the time ProcesarDatos
		     			        // takes counts toward the next wait and rounds start about every
		     			        // tsleep ms.
		     			        FechaIniLectura=new Date(System.currentTimeMillis());	
		     			        ProcesarDatos();	     		    
		     			       } catch (Exception e) 
		     			       {
		     			    	  // An interruption from abort's cancel(true) lands here and is
		     			    	  // only printed; the loop then sees online false and exits.
		     			    	  System.out.println("SERVDATOS: " + e.getMessage());
		     			       }
		     			  
		     			   }
		     		  
		     		  private void ProcesarDatos() {
	                      
		     			 String [] Datos;
		     			 String [] data;
		     			 String buffer="";
		     			
		     			 Comunicacion conexion= new Comunicacion(ServDemonioDatos.this);
		     			 
		     			 try{
	                      
		     				// The count is read once, so exactly that many Pop calls are made this
		     				// round and anything added meanwhile waits for the next round.
		     				numregistros=ListaPosiciones.NumRegistros();
		     				System.out.println("SERVDATOS: Num registros: "+ numregistros);
		     				
		     			if(numregistros>0){
		     				for(int t=0;t<numregistros; t++){ 
		     				   Datos= ListaPosiciones.Pop(); 
		     				
		     			        // Each record is a String array needing at least 18 entries;
		     			        // indexes 7, 8, 11 and 12 are not sent. The device ID goes in
		     			        // NumeroCelular and ModoData is fixed at 1.
		     			        String urlquery="RegistroGPS/RegistrarPosGPS.asp?NumeroCelular="+IMEI+
		     			    					"&TipSolicit="+Datos[0]+
		     		                           	"&Latitud="+Datos[1]+
		     		                           	"&Longitud="+Datos[2]+
		     		                           	"&Altitud="+Datos[3]+
		     		                           	"&Velocidad="+Datos[4]+
		     		                           	"&numsatelit="+Datos[5]+
		     		                           	"&exactitud="+Datos[6]+
		     		                           	"&HoraSist="+Datos[9]+
		     		                           	"&VectDirec="+Datos[10]+
		     		                             "&TimeDet="+Datos[13]+
		     		                            "&indExceso="+Datos[14]+
                                                "&idServicio="+Datos[15]+
                                                "&idEstServ="+Datos[16]+
                                                "&idEstUnidad="+Datos[17]+
                                                "&ModoData=1";
		     			
                         buffer=conexion.EnviarTrama(urlquery);
                         
                         // An empty reply skips the settings update but is still printed and
                         // passed to Displayar.
                         if (buffer.compareTo("")!=0)
                          { 
		     				   data = functions.splitString (buffer, 5,"|");
		     				  
			     				  // Part 0 equal to "0" marks success; then part 2 sets SegLectGPS
			     				  // and part 3 sets NumSegEnvio, which takes effect at the next
			     				  // Arbitro call. A non-numeric value throws NumberFormatException
			     				  // and ends the round in the catch below.
			     				  if (data[0].compareTo("0")==0)
			     				   {
			     				    if (data[2]!=null)
			     				      {
			     				    	SegLectGPS=Integer.parseInt(data[2]);
			     				    	mPrefs.edit().putInt("segLectGPS", SegLectGPS).commit();
			     				      }
			     				    if (data[3]!=null)
			     				          NumSegEnvio=Integer.parseInt(data[3]);
			     				   }
			     				 }
                             System.out.println("SERVDATOS: "+urlquery);
		     				 
		     			     System.out.println("SERVDATOS: "+buffer);
		     			     Displayar(buffer);
		     				
		     			     }
		     			   }
		     			else
		     				Displayar("Listado de posiciones vacio");
		     			    
		     			     
		     			 }catch (Exception e) {
		     				 
		     				 System.out.println("SERVDATOS: Error ProcesarDatos -> Num: "+numregistros+" "+e.getMessage() );
						}}
		     		
		     		private void Displayar(String mensaje)
		     		 {
		     		  // Toasts are shown only when Config is "2"; otherwise the message is
		     		  // dropped.
		     		  if (Config.compareTo("2")==0)
		     		   {
		 			   // A toast must be shown on the main thread, so the text is stored in
		 			   // MENSAJE and ProcMensaje is posted to mHandler, created together with the
		 			   // service.
		 			   MENSAJE=mensaje;
		     		   mHandler.post(ProcMensaje);
		     		   }
		     		 }
		     		  
		     		  
		     		final Runnable ProcMensaje = new Runnable() {
	     		  	    	        	    
	     	    	    public void run() {
	     	    	    	System.out.println("SERVDATOS: Toast MENSAJE");
	     	    	    	Toast.makeText(ServDemonioDatos.this, MENSAJE, Toast.LENGTH_SHORT).show();
	     	    	    	
	     	    	    }
	     	    	 };
	     	  		
		     		@Override
		     		protected void onPostExecute(Object result) {
		     		super.onPostExecute(result);
		     		}

		     		@Override
		     		protected void onPreExecute() {
		     		super.onPreExecute();
		     		}

		     		@Override
		     		protected void onProgressUpdate(Object... values) {
		     		super.onProgressUpdate(values);
		     		}

		     		@Override
		     		protected Object doInBackground(Object... arg0) {				
		     			 
		     			  long startTime = System.currentTimeMillis();
		     			  
		     			 System.out.println("SERVDATOS: DoInBack");
		  		
		     			  TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
		                  // A null or empty ID is retried inside the loop once a second before any
		                  // round runs.
		                  IMEI=telephonyManager.getDeviceId();
		                  
		                  FechaIniLectura=new Date(System.currentTimeMillis());
		                  
		                    try { 
		                	      // The keep-alive alarm lasts for the life of this loop and is
		                	      // cancelled in finally.
		                	      startKeepAlives();
      
				  		          while(online)
				  		          {
				  		          
				  		           if(IMEI != null && IMEI.compareTo("")!=0) 
				  		           {
				  		    	   int tsleep=NumSegEnvio*1000;
		  		  		           Arbitro(tsleep);
				  		           }
				  		           else
				  		           {
		  		                    Thread.sleep(1000); 
		  		                    IMEI=telephonyManager.getDeviceId();
				  		           }
				  		          } 
				  		          // Reaching here without mAbort means the loop ended without
				  		          // abort being called.
				  		          if (!mAbort)
				  		            log("SERVDATOS: Servicio HiloDemDatos closed unexpectedly.");
				  		           }  
				  		          catch (InterruptedException e) {
				  		                log("SERVDATOS: Error interrupexcep hilo dem datos"+e.getMessage());
				  		            } 
				  		          catch (Exception e) {
				  		            log("SERVDATOS: Error except hilo dem datos: " +e.getMessage());
				  	            	} 
				  		          finally { 
				  		              // Shuts down the keep-alive sequence last initiated with startKeepAlives(). 
				  		              stopKeepAlives();
				  		          
				  		              if (mAbort) { 
				  		                log("SERVDATOS: DemonioDatos detenido manualmente, cerrando demonio.");
	    				  		      } 
				  		              else {
					  		          // Cleared under the service lock used by start, stop and
					  		          // reconnectIfNecessary, so a later reconnect sees no task
					  		          // and launches a new one.
					  		          synchronized(ServDemonioDatos.this) { 
					  		            mDemonio = null; 
					  		          } 
		  		                 
				  		                 // A reconnect is scheduled only when a network is active;
				  		                 // otherwise the connectivity receiver relaunches the task
				  		                 // once a connection returns.
				  		                 if (isNetworkAvailable()) 
				  		                   { 
				  		                     System.out.println("SERVDATOS: Reconectando....");     
				  		                      // startTime marks when this run began, so
				  		                      // scheduleReconnect can tell a short-lived run from
				  		                      // a long one.
				  		                      scheduleReconnect(startTime); 
				  		                    } 
				  		                }

		  		          		         	
		  		              }
		     			
		     			 return null ;
		     			
		      }  
	     		  /**
	     		   * online=false ends the loop, and cancel(true) interrupts a pending sleep so the
	     		   * thread does not wait out up to NumSegEnvio seconds.
	     		   */
	     		  public void abort() { 
	    		      log("SERVDATOS: Hilo abortando."); 
	    		      mAbort = true; 
	    		      online=false;
	    		      this.cancel(true);
	    	}
	     	
	     		 @Override
	     		    protected void onCancelled() {
	     		        super.onCancelled();	     		        
	     		        System.out.println("SERVDATOS: Hilo demonio datos cerrado");   		       	
	     		    }
		      } 
	
}
