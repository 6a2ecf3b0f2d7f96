/*
 * Runs a background Android service that keeps one TCP socket open to a host and port read from
 * shared preferences, and turns the pipe-delimited text the server sends into preference writes,
 * broadcasts, notifications and activity launches. Static helpers send action intents to the
 * service, and onStart dispatches them, running socket writes on the AsyncTask thread pool.
 * start() registers a connectivity receiver and launches a ConnectionThread; that thread connects,
 * schedules keep-alive alarms, requests device data and then loops reading the stream. When a
 * connection ends without abort, the thread clears the shared mConnection and, if a network is up,
 * schedules a reconnect alarm with backoff.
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
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

import brilavan.proyectos.contumovviascar.Clases.ClaseArregloSMS;
import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class ServComunicacion extends Service {
	//transporte
	private static String HOST = "";
	private static int PORT = 0;
	
	/**
	 * Used both as the log tag and as the name of the shared preferences file read in onCreate.
	 */
	public final static String TAG = "MyPreferences";       
    private SharedPreferences mPrefs;
    /**
     * In-memory copy of the persisted "isStartedCommunic" flag; setStarted keeps the two in step.
     */
    private boolean mStarted;
    /**
     * Static and shared between the service and its worker threads; start, stop, reconnect and the
     * thread's finally block replace or clear it while holding the service lock.
     */
    private static ConnectionThread mConnection;
    
	/**
	 * Action strings carried by startService intents and alarm PendingIntents, and matched in
	 * onStart.
	 */
	private static final String ACTION_STOP = "ACTION_STOP";
    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_KEEPALIVE = "ACTION_KEEPALIVE_SERVCOM";
    private static final String ACTION_RECONNECT = "ACTION_RECONNECT";    
    private static final String ACTION_SENDSOLDATCEL = "ACTION_SENDSOLDATCEL";
    private static final String ACTION_ACEPSERV = "ACTION_ACEPSERV";
    
    private final String ACTION_FIN_ERROR = "brilavan.proyectos.FINERROR";
	private final String ALERT_REC_SMS = "brilavan.proyectos.ALERT_REC_SMS";
	
	/**
	 * Created in start() and set to null in stop(), so DevolverMensajesSMS returns null while the
	 * service is not started.
	 */
	private static ClaseArregloSMS ListaSMS = null;//arreglo de mensajes SMS
	
    /**
     * 6 * 1000 * 60 = 360000 ms, so a keep-alive line is written every six minutes.
     */
    private static final long KEEP_ALIVE_INTERVAL = (6 * 1000 * 60);
    /**
     * show and hide use the same id, so cancel removes exactly the connected notification.
     */
    private static final int NOTIF_CONNECTED = 0;  
    
    private ConnectivityManager mConnMan = null;
    private NotificationManager mNotifMan;    
    
    private Funciones functions = new Funciones();   
    
    private ClaseMensaje classmessage = null;
    /**
     * Tap target for the connected notification; set from outside by AsigIntentMain or built on
     * first use by DevMainIntent.
     */
    private static Intent MainIntent=null;
       
    /**
     * Lower and upper bounds in milliseconds of the reconnect backoff computed in
     * scheduleReconnect.
     */
    private static final long INITIAL_RETRY_INTERVAL = 10 * 1000; //tiempo de espera a intentar conectar
    private static final long MAXIMUM_RETRY_INTERVAL = 20 * 1000; //tiempo maximo de espera en milisegundos
	     
	public static void actionStart(Context ctx) {
		System.out.println("SERVCOM: Intent -> ACTION_START");
    	Intent i = new Intent(ctx, ServComunicacion.class);
        i.setAction(ACTION_START);                
        ctx.startService(i);        
    }
	
	/**
	 * To take effect, must be called before the first showNotification; otherwise DevMainIntent
	 * builds and caches a default launcher intent.
	 */
	public static void AsigIntentMain(Intent _MainIntent){
		MainIntent = _MainIntent;		
    }
	
	public static ClaseArregloSMS DevolverMensajesSMS(Context ctx){
        return ListaSMS;
    }

    public static void actionStop(Context ctx) {
    	Intent i = new Intent(ctx, ServComunicacion.class);
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }
    
    public static void AceptarServicio(Context ctx) {
    	Intent i = new Intent(ctx, ServComunicacion.class);
        i.setAction(ACTION_ACEPSERV);
        ctx.startService(i);
    }
    
    /**
     * When a connection is open, this ends with "M|1|<device id>" being written to the server.
     */
    public static void ProcesarSolicitudDatCel(Context ctx) {
    	Intent i = new Intent(ctx, ServComunicacion.class);
        i.setAction(ACTION_SENDSOLDATCEL);
        ctx.startService(i);
    }
   
    @Override
    public void onCreate() {        
    	super.onCreate();
		// mPrefs must be loaded before handleCrashedService, because wasStarted reads it.
		classmessage = new ClaseMensaje(this);
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);         
        mConnMan = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);  
        mNotifMan = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        handleCrashedService();
    }
    
    /**
     * If the persisted flag is still true, the process was recreated while the service counted as
     * started; leftover notification and alarms are cleared and the connection restarted. mStarted
     * is false in the new instance, so start() does not return early.
     */
    private void handleCrashedService() {
        if (wasStarted() == true) {
        	System.out.println("SERVCOM: Crash service");
            hideNotification();        	
            stopKeepAlives();            
           start();
        }
    }
    
    @Override
    public void onDestroy() {        
        log("SERVCOM: Service destroyed (started=" + mStarted + ")");
        // Only stops when started, because stop() unregisters the receiver, and unregistering one
        // that was never registered throws.
        if (mStarted == true) {
            stop();
        }
    } 
    
    private void log(String message) {
        Log.v(TAG, message);
    } 
    
    private boolean wasStarted() {
        return mPrefs.getBoolean("isStartedCommunic", false);
    }    
    
    private void setStarted(boolean started) {
        // commit writes synchronously, so the flag is already on disk if the process dies right
        // after.
        mPrefs.edit().putBoolean("isStartedCommunic", started).commit();
        mStarted = started;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        log("SERVCOM: Service communic started with intent=" + intent);
        super.onStart(intent, startId);
        
        // The intent can be null when the system restarts the service; in that case nothing is
        // dispatched.
        if(intent != null){
	        if (intent.getAction() != null) {        	
	            if(intent.getAction().equals(ACTION_STOP) == true) {
	                // stop() runs before stopSelf, so when onDestroy follows, mStarted is already
	                // false and stop is not repeated.
	                stop();
	                stopSelf();
	            } else if(intent.getAction().equals(ACTION_START) == true) {
	                start();
	            } else if(intent.getAction().equals(ACTION_KEEPALIVE) == true) {
	            	// Socket writes run off the main thread, where start intents are delivered.
	                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() { public void run() { keepAlive(); } });
	            } else if(intent.getAction().equals(ACTION_RECONNECT) == true) {
	                // Runs on the main thread; it only creates and launches a task, without
	                // blocking socket I/O.
	                reconnectIfNecessary();
	            } else if(intent.getAction().equals(ACTION_SENDSOLDATCEL) == true) {
	            	AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() { public void run() { sendSolicitudDatosCel(); } });
	            } else if(intent.getAction().equals(ACTION_ACEPSERV) == true) {
	                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() { public void run() { keepAcepServ(); } });
	            }
	        }
        } else {        	
        	System.out.println("SERVCOM: onStart -> Intent=null");
        }
    }    
    
	@Override
	
    public IBinder onBind(Intent intent) {
        log("SERVCOM: onBind");
        return null;
    }
    
    /**
     * Socket.isConnected reports whether the socket was ever connected, so this stays true after
     * close until mConnection is replaced or set to null.
     */
    public static boolean isConcected(){
    	return mConnection != null ? mConnection.isConnected() : false;
    }
    
    public Intent DevMainIntent(){
    	if(MainIntent == null){
        	MainIntent = new Intent(getApplicationContext(), Main.class);   	
            MainIntent.setAction("android.intent.action.MAIN");
            MainIntent.addCategory("android.intent.category.LAUNCHER");
            MainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    	return MainIntent;    	
    }

    /**
     * A second start while started does not reconnect; it only resends the device data request.
     * Otherwise it creates a new SMS list, loads the endpoint, marks the service started,
     * registers for connectivity changes and launches a new connection thread.
     */
    private synchronized void start() {    	
    	System.out.println("SERVCOM: start");
        if (mStarted == true) {
            log("SERVCOM: Attempt to start connection that is already active");
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() { public void run() { sendSolicitudDatosCel(); } });
            return;
        }
        ListaSMS = new ClaseArregloSMS(this);
                
        HOST=mPrefs.getString("host", "");
	    PORT=mPrefs.getInt("port", 7120);
        // Set before the thread launches, so reconnectIfNecessary and the keep-alive senders see
        // the service as started.
        setStarted(true);        
		registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		         
		log("SERVCOM: Connecting...");	
		// A thread left from an earlier run is aborted first, so only one socket reads at a time.
		if(mConnection != null){
			mConnection.abort();
			mConnection = null;			
		}
		mConnection = new ConnectionThread(HOST, PORT);
		// The read loop blocks for the whole connection, so it runs on the thread pool instead of
		// the default serial executor, where it would hold up other AsyncTasks.
		mConnection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Order matters: clearing the flag, unregistering the receiver and cancelling the reconnect
     * alarm stop new connections from being made, then abort sets mAbort so the thread's finally
     * block neither clears mConnection nor schedules a reconnect.
     */
    private synchronized void stop() {
        if (mStarted == false) {
            Log.w(TAG, "Attempt to stop connection not active.");
            return;
        }	
        if(ListaSMS != null){
        	ListaSMS = null;
        }
        setStarted(false);
        unregisterReceiver(mConnectivityChanged);
        cancelReconnect();
   
        if (mConnection != null) {
        	mConnection.abort();
            mConnection = null;
        }              
    }
    
    /**
     * Synchronized on the service, so it cannot run at the same time as start, stop or a
     * reconnect; IOExceptions from the write are swallowed here.
     */
    private synchronized void sendSolicitudDatosCel(){
    	try{
	    	if (mStarted == true && mConnection != null) {
	    		log("SERVCOM: solicitud externa de datos de celular");
	        	mConnection.sendSolicitDatosCel();
	        }
	    	else{
	    		classmessage.Displayar("no existe conexion a la red");
	    	}
    	}
        catch(IOException ioe){
        }
    }
    
    private synchronized void keepAlive() {
    	try{
	    	if (mStarted == true && mConnection != null) {
	        	mConnection.sendKeepAlive();
	        }
	    	else{
	    		System.out.println("SERVCOM: No existe hilo de conexion a la red");
	    	}
    	}
        catch(IOException ioe){
        }
    }
    
    private synchronized void keepAcepServ(){
    	try{
	    	if (mStarted == true && mConnection != null) {
	        	mConnection.sendAcepServ();
	        }
	    	else{
	    		classmessage.Displayar("No existe conexion a la red");	    		
	    	}
    	}
        catch(IOException ioe){
        }
    }
    
    /**
     * The first alarm fires one interval from now and then repeats every interval. PendingIntents
     * match on class, action and request code 0, so stopKeepAlives can cancel this by rebuilding
     * the same intent.
     */
    private void startKeepAlives() {
    	System.out.println("SERVCOM: Intent -> KEEPALIVE");
        Intent i = new Intent();
        i.setClass(this, ServComunicacion.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL,  KEEP_ALIVE_INTERVAL, pi);
    }
    
    private void stopKeepAlives() {
    	System.out.println("SERVCOM: Intent -> STOP KEEPALIVE");
        Intent i = new Intent();
        i.setClass(this, ServComunicacion.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }	
	
    /**
     * Backoff: if the connection lasted less than the stored interval, the interval grows
     * fourfold, capped at 20000; otherwise it resets to 10000. Example: stored 10000, failure 3 s
     * after start gives min(40000, 20000) = 20000; a later failure after 30 s gives 10000. The
     * result is persisted for the next call.
     */
    public void scheduleReconnect(long startTime) {
        long interval = mPrefs.getLong("retryInterval", INITIAL_RETRY_INTERVAL);
        long now = System.currentTimeMillis();
        long elapsed = now - startTime;
        
        if (elapsed < interval) {
            interval = Math.min(interval * 4, MAXIMUM_RETRY_INTERVAL);
        } else {
            interval = INITIAL_RETRY_INTERVAL;
        }
        
        log("SERVCOM: Rescheduling connection in " + interval + "ms.");
        
        mPrefs.edit().putLong("retryInterval", interval).commit();
        
        Intent i = new Intent();
        i.setClass(this, ServComunicacion.class);
        i.setAction(ACTION_RECONNECT);        
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        // A one-shot alarm; reusing the same PendingIntent replaces any reconnect that is still
        // pending.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
    }    

    public void cancelReconnect() {
        Intent i = new Intent();
        i.setClass(this, ServComunicacion.class);
        i.setAction(ACTION_RECONNECT);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }
    
    /**
     * Only builds a new thread when the service is started and no thread exists, so connectivity
     * broadcasts arriving while connected do nothing.
     */
    private synchronized void reconnectIfNecessary() {
        if (mStarted == true && mConnection == null) {
        	HOST=mPrefs.getString("host", "");
    	    PORT=mPrefs.getInt("port", 5120);                    
            log("SERVCOM: Reconnecting servocmunic...");            
            mConnection = new ConnectionThread(HOST, PORT);
            mConnection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    } 
    
    private synchronized void reconnectIfNecessaryXXX() {
        if (mStarted == true) {      	
            log("SERVCOM: Reconnecting servocmunic...");            
            if (mConnection != null) {            	
                mConnection.abort();
                mConnection = null;                
            }    
            mConnection = new ConnectionThread(HOST, PORT);
            mConnection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    /**
     * Only reacts to a network becoming connected; losing the network does not abort the thread,
     * whose read fails on its own and triggers the finally logic.
     */
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	NetworkInfo info = (NetworkInfo)intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
        	boolean hasConnectivity = (info != null && info.isConnected()) ? true : false;            
            
            log("SERVCOM: Connecting changed: connected=" + hasConnectivity);
            if (hasConnectivity) {
            	reconnectIfNecessary();
            }  
        }
    };
    
    /**
     * The notification is ongoing and does not auto-cancel, so only hideNotification removes it.
     * FLAG_UPDATE_CURRENT refreshes extras on a PendingIntent that already exists.
     */
    private void showNotification() {    	
    	 String app_title = getString(R.string.app_title);
    	 
    	 final NotificationCompat.Builder n;		 
		 n = new NotificationCompat.Builder(this); 
    	    
    	 PendingIntent pi = PendingIntent.getActivity(this, 0, DevMainIntent(), PendingIntent.FLAG_UPDATE_CURRENT);  
    		        
		 n.setAutoCancel(false)   	         	          
	      .setOngoing(true)
	      .setDefaults(32)	      
	      .setWhen(System.currentTimeMillis())
	      .setSmallIcon(R.drawable.connected_icon)
	      
	      .setTicker(app_title + " mensajeria ...")	     
	      .setContentTitle(app_title + " conectado")
	      .setContentText("Conectado al servidor")	      
	      .setContentIntent(pi)
	      .setContentInfo("Empresa Ejemplo");		         
	      
		 mNotifMan.notify(NOTIF_CONNECTED, n.build());
    }
    
    private void hideNotification() { 
    	System.out.println("SERVCOM: hidenotif");
        mNotifMan.cancel(NOTIF_CONNECTED);
    }

    
	/**
	 * One instance per connection attempt. The socket is created unconnected in the constructor
	 * and is never reused after the thread ends.
	 */
	private class ConnectionThread extends AsyncTask {
		private final Socket mSocket;
        private final String mHost;
        private final int mPort;       
        /**
         * Volatile because abort() sets it from another thread while doInBackground reads it after
         * the blocking read returns.
         */
        private volatile boolean mAbort = false;
        private BufferedReader mIn;        
        private OutputStream out = null;
        /**
         * Activity intents built on first use and kept for this thread's lifetime; each alert
         * overwrites their extras.
         */
        private Intent FormAlertaMan = null;
        private Intent FormAlertaGrup = null;   
        private Intent DetServicio = null; 
        
        public ConnectionThread(String host, int port) {           
            mHost = host;
            mPort = port;           
            mSocket = new Socket();
        }
		
        public boolean isConnected(){        	
        	return mSocket.isConnected();
        }
        
        private boolean isNetworkAvailable() {
        	 NetworkInfo info = mConnMan.getActiveNetworkInfo();
        	 
        	return info != null && info.isConnected() ? true : false;        	 
        }
		       
        private static final int BUFFER_SIZE = 100;
        
        /**
         * With an active network and the port reachable, it picks a message by network type; with
         * a network but a failed connection, it shows the port error; with no active network, it
         * shows the loss message.
         */
        private void envConnectMessage(boolean PuertoOn){
        	 NetworkInfo info = mConnMan.getActiveNetworkInfo();
        	 
        	 String mensaje="Error de conexión al servidor. Verifique que el puerto de conexión esta habilitado";        	 
        	 
         	 if (info != null) {         		 
         		if(PuertoOn==true){
	           		 switch (info.getType()){           		 
	           			case ConnectivityManager.TYPE_MOBILE: mensaje="Conexión movil iniciada";
	           				break;
	           			case ConnectivityManager.TYPE_WIFI: mensaje="Conexión wifi iniciada";
	           				break;
	           			case ConnectivityManager.TYPE_WIMAX: mensaje="Conexión wimax iniciada";
	           				break;
	           			default: mensaje="Conexión de datos iniciada";
	           				break;           			
	           		 }
	           		 if(mensaje.compareTo("")!= 0){
	           			log("SERVCOM: " + mensaje);
	           			classmessage.Displayar(mensaje);
	           		 } 
         		}
         		else
         		{         			 
        			log("SERVCOM: Error de conexión de puerto");
        			classmessage.Displayar(mensaje);
         		}         		 
           	 }
           	 else{
     			log("SERVCOM: Conexión perdida. Debe de activar algun servicio de datos");
     			classmessage.Displayar("Conexión perdida.Debe de activar algun servicio de datos");
           	 }
         }

		@Override
		protected Object doInBackground(Object... params) {
            Socket s = mSocket;
            long startTime = System.currentTimeMillis();

            try {
            	//establecemos la conexion con el servidor
            	System.out.println("SERVCOM: DoInBack");
                // Blocks up to 20000 ms; a timeout or refusal throws IOException and goes straight
                // to the error message and finally block.
                s.connect(new InetSocketAddress(mHost, mPort), 20000);                               
                log("SERVCOM: Connection established to " + s.getInetAddress() + ":"+mPort);
				//keep-alive                
                startKeepAlives();
                //notificacion
                showNotification();               
                envConnectMessage(true);
                //conectado                          
                InputStream in = s.getInputStream();
                // Until out is set, sendSolicitDatosCel and sendAcepServ show the no-connection
                // message instead of writing.
                out = s.getOutputStream();
                  classmessage.Displayar("conexion establecida");
                log("SERVCOM: Cargando datos desde servcomunicacion");
                sendSolicitDatosCel();                
                
                byte[] buffer = new byte[4096];
                int n=0;
                String message="";                
                // read returns -1 when the server closes the stream, which ends the loop. Each
                // chunk returned by one read is parsed as one whole message; no framing joins or
                // splits chunks.
                while ((n=in.read(buffer)) >= 0) { 
                	message=""; 
                	message+= new String(buffer, 0, n);
                	if(message.compareTo("")!=0){
                		try{
                			// Malformed input is logged and skipped, so one bad message does not
                			// close the connection.
                			AnalizarMensaje(message);
                		}
                		catch(NumberFormatException nfe){
                			log("SERVCOM: Mensaje con formato invalido: " + nfe.getMessage());
                		}
                		catch(ArrayIndexOutOfBoundsException aioobe){
                			log("SERVCOM: Mensaje incompleto: " + aioobe.getMessage());
                		}
                	}
                	System.out.println("SERVCOM: en espera....");
                }

                // Reaching here without abort means the server ended the stream.
                if (mAbort == false) {
                    log("SERVCOM: Server closed connection unexpectedly.");
                }
            } catch (IOException e) {
                log("SERVCOM: Unexpected I/O error: " + e.getMessage());
                envConnectMessage(false);
            }finally {

                // Alarms and notification are cleared on every exit. After an abort, mConnection
                // may already point to a newer thread, so this branch leaves it alone and skips
                // the reconnect.
                stopKeepAlives();
                hideNotification();

                if (mAbort == true) {
                    log("SERVCOM: Connection aborted, shutting down.");

                } else {                	
                    try {
                        s.close();
                    } catch (IOException e) {
                    	System.out.println("SERVCOM: Error de cearrar socket: "+e.getMessage());
                    }
                    // Same lock as the service's synchronized methods, so clearing mConnection
                    // cannot interleave with start or reconnectIfNecessary.
                    synchronized (ServComunicacion.this) {                        
                        mConnection = null;
                    } 
                    if(isNetworkAvailable() == true){
                    	System.out.println("SERVCOM: Reconectando....");
                    	scheduleReconnect(startTime);
                    }
                }               
            }
			return null;
		}
		
    	/**
    	 * The first field is the numeric message type and the second its payload. Types 0, 1, 2,
    	 * 3, 5 and 999 act; 777, 888 and unmatched types do nothing.
    	 */
    	private void AnalizarMensaje(String buffer){
    		System.out.println("SERVCOM: "+buffer);    
    		String[] ArrayDatos = functions.splitString(buffer, 2, "|");
    		
    		if(ArrayDatos[0].compareTo("") != 0){
    		
				// A non-numeric type throws NumberFormatException and a missing field throws
				// ArrayIndexOutOfBoundsException; the read loop catches both.
				switch(Integer.parseInt(ArrayDatos[0])){
					case 0: String datos = ArrayDatos[1];
							    String[] ArrayDatos2 = functions.splitString(datos, 15, "|"); 
							    
							    switch(Integer.parseInt(ArrayDatos2[0])){
							    	case 0:
							    		log("SERVCOM: registrando datos celular socket");
							    		log("SERVCOM: fin de registro de datos celular socket");
							    		break;
							    	case 1: 
							    	case 2: 
							    	// Sub-codes 1 to 3 all store the server's text under
							    	// "errorini" and broadcast the FINERROR action.
							    	case 3: mPrefs.edit().putString("errorini", ArrayDatos2[1]).commit();
										    Intent cerrartodo = new Intent(ACTION_FIN_ERROR);
										    sendBroadcast(cerrartodo);
										    log("SERVCOM: activacion rechazada");
										    break;
							    }
							 	break;
					// An empty payload stores 4. The broadcast then reads the value back from
					// preferences, which commit has already written.
					case 1: mPrefs.edit().putInt("estunidad", ((ArrayDatos[1].compareTo("")==0)?4:Integer.parseInt(ArrayDatos[1])) ).commit();
							Intent sendestunidad = new Intent("brilavan.proyectos.ASIGNESTUNID");
							sendestunidad.putExtra("estunidad", mPrefs.getInt("estunidad", 4));
							sendBroadcast(sendestunidad);							
						    break;							
					case 2: String mensaje=ArrayDatos[1].toString();
							Calendar myCalendar = Calendar.getInstance();
							Date fechaSys = new Date(System.currentTimeMillis());
							myCalendar.setTime(fechaSys);
							
							String anio = String.valueOf(myCalendar.get(java.util.Calendar.YEAR));
							String mes = String.valueOf(myCalendar.get(java.util.Calendar.MONTH)+1);
							String dia = String.valueOf(myCalendar.get(java.util.Calendar.DAY_OF_MONTH));
				            
							String hora = String.valueOf(myCalendar.get(java.util.Calendar.HOUR_OF_DAY));		            
				            String minuto = String.valueOf(myCalendar.get(java.util.Calendar.MINUTE));
				            String segundo = String.valueOf(myCalendar.get(java.util.Calendar.SECOND));
				            
							// Format is day/month/year hour:minute:second without zero padding, so
							// nine minutes past the hour shows as ":9:" and not ":09:".
							String fechaSysStr = ""+dia+"/"+mes+"/"+anio+" "+hora+":"+minuto+":"+segundo;
							
							// ListaSMS is non-null here because start() creates it before
							// launching this thread.
							ListaSMS.Insert(fechaSysStr, mensaje);
							
							int contMsm = mPrefs.getInt("contmensajenuevo", 0);
							// The new-message counter wraps from 255 to 1, so after the first
							// message it stays between 1 and 255; for example 254 becomes 255 and
							// 255 becomes 1.
							if(contMsm >= 255){
								contMsm = 1;
							}							
							else{
								contMsm ++;
							}							
							mPrefs.edit().putInt("contmensajenuevo", contMsm).commit();
							
							classmessage.Displayar(mensaje);
							
							try{
								// The player releases itself when playback ends; a failure here is
								// ignored, so the broadcast below still goes out.
								MediaPlayer sonido = MediaPlayer.create(ServComunicacion.this, R.raw.sms);
								sonido.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) { mp.release(); }
								});
								sonido.start();
							}
							catch(Exception ex){
							}				            
				   	     
							Intent mensajes = new Intent(ALERT_REC_SMS);			            
							sendBroadcast(mensajes);				   	     							
				   	     break;
					case 3: int idalerta=Integer.parseInt(ArrayDatos[1]);				           
							mPrefs.edit().putBoolean("cargarmenu", true).commit();
							System.out.println("Mostrando form alerta manual! Alerta: "+idalerta);
				            if(FormAlertaMan == null){
				            	FormAlertaMan = new Intent(ServComunicacion.this, AlertServicioMan.class);
				            	// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
				            	// from a Service context rather than an Activity.
				            	FormAlertaMan.setFlags(Intent.FLAG_FROM_BACKGROUND);
					            FormAlertaMan.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								FormAlertaMan.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
				     
				     	    FormAlertaMan.putExtra("idmensajealerta", idalerta);
				     	    ServComunicacion.this.startActivity(FormAlertaMan);
				     	    break;
					case 5: long idServicioAlert=Long.parseLong(ArrayDatos[1]);				           
							System.out.println("Mostrando from alerta grupal!"+idServicioAlert);
				            if(FormAlertaGrup == null){
				            	FormAlertaGrup = new Intent(ServComunicacion.this, AlertServicioGrupo.class);
				            	FormAlertaGrup.setFlags(Intent.FLAG_FROM_BACKGROUND);
					            FormAlertaGrup.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								FormAlertaGrup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
				     
				     	    FormAlertaGrup.putExtra("idservicioalert", idServicioAlert);
				     	    ServComunicacion.this.startActivity(FormAlertaGrup);
				     	    break;
					case 999: classmessage.Displayar(ArrayDatos[1]);	
							  mPrefs.edit().putString("menserror", ArrayDatos[1]).commit();	
							  Intent actmanserv = new Intent("brilavan.proyectos.MSJERROR");
							  sendBroadcast(actmanserv);
							  break;
					case 888:
					case 777: break;							    
				}
    		}
		}

        /**
         * Writes through the socket's own output stream, so it throws once the socket is closed;
         * the caller swallows that.
         */
        public void sendKeepAlive() throws IOException {
        	 Socket s = mSocket;        	 
        	 Date d = new Date();        	
             s.getOutputStream().write(("SERVCOM: alive "+ d.toString() +"\n").getBytes());
             log("SERVCOM: Keep-alive sent.");			
        }
        
        /**
         * The request is "M|1|" followed by the device id, with no line terminator. It is only
         * written once out is set and getDeviceId returns a non-empty value.
         */
        public void sendSolicitDatosCel() throws IOException {
        	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        	String IMEI = telephonyManager.getDeviceId();        	        	
        	log("SERVCOM: Solicitando datos celular: "+IMEI);
        	
        	if(out != null && IMEI != null && IMEI.compareTo("")!=0){ 
        		String MsjSolicitud = "M|1|"+IMEI;
        		log("SERVCOM: enviando -> "+MsjSolicitud);
        		out.write(MsjSolicitud.getBytes());        		
        	}
        	else{
        		classmessage.Displayar("no existe conexion a la red");
            }
        }
        
        /**
         * The "confirmserv" flag is committed only after the write returns, so a failed write
         * leaves it unchanged.
         */
        public void sendAcepServ() throws IOException{
        	if(out != null){        		
        		out.write("M|2|8".getBytes());
        		mPrefs.edit().putInt("confirmserv", 1).commit();
        	}
        	else{
        		classmessage.Displayar("no existe conexion a la red");
            }
        }
        
        /**
         * mAbort is set before the socket is shut down, so the finally block in doInBackground
         * sees it when the blocked read fails. Each shutdown step ignores its own IOException so
         * the next one still runs, and cancel(true) marks the task cancelled.
         */
        public void abort() {
            ServComunicacion.this.log("SERVCOM: Hilo abortando.");
            mAbort = true;
            try {
                mSocket.shutdownOutput();
            } catch (IOException e) {}
            try {
                mSocket.shutdownInput();
            } catch (IOException e) {}
            try {
                mSocket.close();
            } catch (IOException e) {}
            cancel(true);
        }
        
        @Override
        protected void onCancelled () {  
        	super.onCancelled();
        	System.out.println("SERVCOM: Hilo serv comunicacion cerrado");
        }
	}	
}
