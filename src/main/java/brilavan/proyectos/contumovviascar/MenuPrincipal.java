/*
 * Main driver screen. It hosts a navigation drawer whose first entry shows the UbicGpsMovil
 * location fragment, and an options menu for refreshing, pending services, messages, stops and
 * workshop services. Server work runs in AsyncTask subclasses on the thread pool, which call
 * FuncBaseDatos, write results into the static ClaseVariables instance, then update menu icons and
 * the fragment on the UI thread. The "cargarmenu" preference decides whether resuming reloads
 * everything: refreshes and state changes set it true, and a load that reports no startup error
 * sets it false. Two broadcasts trigger a unit-state change or a message-badge update.
 */
package brilavan.proyectos.contumovviascar;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Clases.ClaseVariables;
import brilavan.proyectos.contumovviascar.Funciones.Comunicacion;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class MenuPrincipal extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks{

		/**
		 * Broadcast actions this activity listens for; senders must use exactly these strings for
		 * onReceive to match them.
		 */
		private final String ALERT_ASIGNESTUNID    = "brilavan.proyectos.ASIGNESTUNID";
		private final String ALERT_REC_SMS         = "brilavan.proyectos.ALERT_REC_SMS";
		/**
		 * Used both as the SharedPreferences file name and as the log tag in CerrarTodo.
		 */
		public static final String TAG             = "MyPreferences";

		/**
		 * Single shared holder of driver, vehicle, phone, service and unit state. Background tasks
		 * write it (cargardatos, ClaseProcServicio) and the UI thread reads it, so values can
		 * change between a task's creation and its completion.
		 */
		public static final ClaseVariables claseVariables = new ClaseVariables();
		private NavigationDrawerFragment mNavigationDrawerFragment;
		private SharedPreferences mPrefs;

		private Funciones functions                 = new Funciones();
		private FuncBaseDatos funcBaseDatos         = new FuncBaseDatos(this);
		private ClaseMensaje classmessage           = new ClaseMensaje(this);

		private CharSequence mTitle;
		private ProgressDialog pd = null;

		/**
		 * Stay null until onCreateOptionsMenu inflates the menu, so every method that touches them
		 * checks for null first.
		 */
		private MenuItem item_refresh  = null;
		private MenuItem item_servpend = null;
		private MenuItem item_smsrec   = null;
		/**
		 * Set only when drawer position 0 is chosen; touch forwarding, data refresh and stop
		 * loading are skipped while it is null.
		 */
		private UbicGpsMovil ubicacionMovil = null;

		/**
		 * "Si" on the exit confirmation starts ClaseProcesarSalida, which reports the exit to the
		 * server and closes the app only if the server accepts.
		 */
		DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						ClaseProcesarSalida procesoSalida = new ClaseProcesarSalida();
						procesoSalida.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						break;

					default:
						break;
				}
			}
		};

		/**
		 * Only button of the non-cancellable startup-error dialog, so that error always ends the
		 * app.
		 */
		DialogInterface.OnClickListener dialogClickFinAplicacion = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_NEUTRAL:
						CerrarTodo();
						break;

					default:
						break;
				}
			}
		};

		private BroadcastReceiver mensajeriaMenu = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				// Bundle.getInt returns 0 when "estunidad" is absent, so a bare broadcast would
				// request unit state 0.
				if (intent.getAction().equals(ALERT_ASIGNESTUNID)) {
					int estunidad = bundle.getInt("estunidad");
					funcionAsigEstUnidad(estunidad);
				}

				if (intent.getAction().equals(ALERT_REC_SMS)) {
					actualizarMSMico();
				}
			}
		};

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.menuprincipal);

			// Holds the keys cargarmenu, IMEI, contmensajenuevo and datosserv read and written
			// below.
			mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);

			mNavigationDrawerFragment = (NavigationDrawerFragment)
					getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

			// Set up the drawer.
			mNavigationDrawerFragment.setUp(
					R.id.navigation_drawer,
					(DrawerLayout) findViewById(R.id.drawer_layout));
			mTitle = getTitle();

			// The same receiver is registered under two filters; the single unregisterReceiver
			// call in onDestroy removes both registrations.
			registerReceiver(mensajeriaMenu, new IntentFilter(ALERT_ASIGNESTUNID));
			registerReceiver(mensajeriaMenu, new IntentFilter(ALERT_REC_SMS));
		}

		@Override
		public void onNavigationDrawerItemSelected(int position) {
			// update the main content by replacing fragments
			FragmentManager fragmentManager = getSupportFragmentManager();

			Fragment fragment = null;

			switch (position){
				case 0:
					// Keeps a typed reference so the activity can push refreshes, touches and
					// activity results to the fragment.
					fragment = UbicGpsMovil.newInstance(this);
					ubicacionMovil = (UbicGpsMovil) fragment;
					break;

				case 1:
					Intent listaServHist = new Intent(this, ListaServHist.class);
					startActivity(listaServHist);
					break;

				case 2:
					SalirAplicacion();
					break;

				default:
					break;
			}

			// Only position 0 produces a fragment; positions 1 and 2 open another screen or a
			// dialog and leave the container unchanged.
			if (fragment != null){
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(R.id.container, fragment);
				ft.commit();
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			// Runs on every return to the foreground, but ActualizarDatos only does a full server
			// reload while cargarmenu is true.
			ActualizarDatos();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			System.out.println("onActivityResult ------> " + requestCode + " " + resultCode + " " + data);
			// Every activity result is passed to the location fragment before the default
			// handling.
			ubicacionMovil.onActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}

		protected void SalirAplicacion() {
			AlertDialog.Builder butalert = null;
			System.out.println("MenuPrincipal: Salir aplicacion");

			// A positive idServicio means a service is in progress, and exit is refused until it
			// is finished.
			if (claseVariables.idServicio > 0){
				butalert = new AlertDialog.Builder(this, R.style.DialogMsg);
				butalert.setMessage("Tiene un servicio en proceso. Finalice el servicio")
						.setNeutralButton("Cerrar", null)
						.show();
				butalert.create();
			} else {
				new AlertDialog.Builder(this, R.style.DialogMsg)
						.setMessage("En realidad desea salir?")
						.setPositiveButton("Si", dialogClickYes)
						.setNegativeButton("No", null)
						.show();
			}
		}

		public void funcionAsigEstUnidad(int estunidad) {
			ClaseAsigEstUnidad HiloAsigEstUnidad = new ClaseAsigEstUnidad(estunidad);
			HiloAsigEstUnidad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		public void funcionAsigEstServ(int estservicio) {
			ClaseProcServicio HiloProcServicio = new ClaseProcServicio(estservicio);
			HiloProcServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		public void funcionServAnulBase() {
			ClaseProcAnulado HiloProcAnulado = new ClaseProcAnulado();
			HiloProcAnulado.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		/**
		 * Marks the current service with state code "4" on the server. It returns true only when
		 * the reply's first field is 0; codes 1 and 2 show the server's text, and other codes show
		 * a generic error.
		 */
		private boolean ProcesarLecturaAnulado(){
			boolean respuesta = false;
			String codconductor   = claseVariables.idConductor;
			String codvehiculo    = claseVariables.idVehiculo;
			long idequipocel      = claseVariables.idEquipoCel;
			long idServSel        = claseVariables.idServicio;
			String buffer         = null;

			buffer = funcBaseDatos.ProcesarEstServicio(codconductor, codvehiculo,String.valueOf(idServSel), String.valueOf(idequipocel),"4");

			try {
				System.out.println(buffer);
				// An empty reply means no connection. A null reply makes compareTo throw, which
				// the catch turns into a false result.
				if (buffer.compareTo("") != 0){
					String[] ArrayDatos = functions.splitString(buffer, 2, "|");
					if (ArrayDatos.length > 0){
						// For example, if the first field is "0" the result is true; if it is "2",
						// the second field is shown and the result stays false. A first field that
						// is not a number throws NumberFormatException, which is caught and yields
						// false.
						switch (Integer.parseInt(ArrayDatos[0])){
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
								break;
						}
					} else {
						classmessage.Displayar("No se obtuvo respuesta del servidor");
					}
				} else {
					classmessage.Displayar("No se puede conectar con el servidor");
				}
			} catch (Exception e) {
				System.out.println("Main: Error ProcesarLecturaAnulado -> " + e.getMessage());
			}

			return respuesta;
		}

		/**
		 * Sends the server state code idEstServ for the current service using the same reply
		 * protocol as above. Unlike the other two methods, its catch also shows an error to the
		 * user.
		 */
		protected boolean ProcesarServicio(int idEstServ){
			boolean respuesta = false;
			String codconductor   = claseVariables.idConductor;
			String codvehiculo    = claseVariables.idVehiculo;
			long idequipocel      = claseVariables.idEquipoCel;
			long idServSel        = claseVariables.idServicio;

			String buffer = funcBaseDatos.ProcesarEstServicio(codconductor, codvehiculo,String.valueOf(idServSel), String.valueOf(idequipocel),String.valueOf(idEstServ));

			try {
				System.out.println(buffer);
				if (buffer.compareTo("") != 0){
					String[] ArrayDatosProc = functions.splitString(buffer, 2,"|");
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
								classmessage.Displayar("No se puede escribir en la base de datos");
								break;
						}
					} else {
						classmessage.Displayar("No se obtuvo respuesta del servidor");
					}
				} else {
					classmessage.Displayar("No se puede conectar con el servidor");
				}
			} catch (Exception e) {
				System.out.println("ManServicio: Error ProcesarServicio -> " + e.getMessage());
				classmessage.Displayar("No se puede escribir en la base de datos");
			}

			return respuesta;
		}

		/**
		 * Sends command 1 with the new unit state. It returns true only on status 0, and the
		 * caller then propagates the state locally.
		 */
		private boolean ProcesarEstUnid(int NuevESt){
			boolean respuesta = false;
			String codconductor = claseVariables.idConductor;
			String codvehiculo  = claseVariables.idVehiculo;
			long idequipocel    = claseVariables.idEquipoCel;

			String buffer = funcBaseDatos.EjecutarComando(1, codconductor, codvehiculo, String.valueOf(idequipocel), String.valueOf(NuevESt), "");

			try {
				System.out.println(buffer);
				if (buffer.compareTo("") != 0){
					String[] ArrayDatos = functions.splitString(buffer, 2, "|");
					if (ArrayDatos.length > 0){
						switch (Integer.parseInt(ArrayDatos[0])) {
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
								break;
						}
					} else {
						classmessage.Displayar("No se obtuvo respuesta del servidor");
					}
				} else {
					classmessage.Displayar("No se puede conectar con el servidor");
				}
			} catch (Exception e) {
				System.out.println("AsigEstUnidad: Error ProcesarEstUnidad -> " + e.getMessage());
			}

			return respuesta;
		}

		/**
		 * The default of true makes a first launch with no stored flag perform a full load;
		 * otherwise only the message badge is refreshed.
		 */
		public void ActualizarDatos() {
			boolean cargamenu = mPrefs.getBoolean("cargarmenu",true);
			if(cargamenu)
			{
				ClaseCargarDatos HiloCargarDatos = new ClaseCargarDatos();
				HiloCargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				actualizarMSMico();
			}
		}

		/**
		 * Runs on a pool thread. The stored IMEI, or "" if none, identifies the phone, and
		 * AsignarDatos fills the shared variables, including errorIni, from the reply.
		 */
		private void cargardatos(){
			String buffer = funcBaseDatos.DevolverDatosCelular(mPrefs.getString("IMEI",""));
			claseVariables.AsignarDatos(buffer);
		}

		private void RevFinalizar(){
			String ErrorIni = claseVariables.errorIni;
			AlertDialog.Builder butalert = null;
			// A non-empty errorIni blocks the app behind a dialog that can only close it.
			// Otherwise clearing cargarmenu stops later onResume calls from reloading until
			// something sets it again.
			if (ErrorIni.compareTo("") != 0){
				butalert = new AlertDialog.Builder(this, R.style.DialogMsg);
				butalert.setTitle("Informacion").setCancelable(false);
				butalert.setMessage(ErrorIni)
						.setNeutralButton("Cerrar", dialogClickFinAplicacion)
						.show();
				butalert.create();
			} else {
				mPrefs.edit().putBoolean("cargarmenu", false).commit();
				ProcesarCarga();
			}
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			if (ubicacionMovil != null){
				ubicacionMovil.setTouchEvent();
			}

			return super.dispatchTouchEvent(event);
		}

		/**
		 * Applies the loaded data to the UI. It is called after a load and again when the menu is
		 * created, so icons stay correct whichever of the two happens first.
		 */
		public void ProcesarCarga(){
			actualizarMSMico();

			if (item_servpend != null){
				// The icon reflects the pending count: 0 shows the lock icon, 1 shows the single
				// icon, and 2 or more (and any negative value) show the many icon. The item is
				// enabled in every case.
				switch (claseVariables.NumServPend){
					case 0:
						item_servpend.setIcon(R.drawable.listservicioslock);
						item_servpend.setEnabled(true);
						break;

					case 1:
						item_servpend.setIcon(R.drawable.listservicios1);
						item_servpend.setEnabled(true);
						break;

					default:
						item_servpend.setIcon(R.drawable.listserviciosn);
						item_servpend.setEnabled(true);
						break;
				}
			}

			if (ubicacionMovil != null){
				ubicacionMovil.ActualizarDatos();
				// Old stop markers are removed before reloading, so a unit that is no longer in
				// state 1 ends up showing none.
				ubicacionMovil.BorrarMovilesParadero();

				if (claseVariables.idEstUnidad == 1) {
					ClasseCargarMovilParadero cargarMovilParadero = new ClasseCargarMovilParadero();
					cargarMovilParadero.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

		private void actualizarMSMico(){
			int numcont_sms = 0;

			if (item_smsrec != null){
				numcont_sms = mPrefs.getInt("contmensajenuevo", 0);
				System.out.println("Mensaje de alerta " + numcont_sms);
				// The cast requires the message item's icon to be a LayerDrawable; the count comes
				// from "contmensajenuevo", which defaults to 0.
				Funciones.setBadgeCount(this, (LayerDrawable)  item_smsrec.getIcon(), numcont_sms);
			}
		}

		/**
		 * Reports the driver's exit with command 11. Only status 0 returns true; status 1 shows
		 * the server text, and any other code, including 2, shows the generic write error.
		 */
		boolean procesarSalida(){
			Comunicacion oComunicacion = new Comunicacion(this);
			boolean respuesta = false;

			String coddriver    = claseVariables.idConductor;
			String codvehiculo  = claseVariables.idVehiculo;
			String idequipocel  = String.valueOf(claseVariables.idEquipoCel);
			String buffer       = funcBaseDatos.EjecutarComando(11, coddriver, codvehiculo, idequipocel, "", "");

			try {
				System.out.println(buffer);

				if (buffer.compareTo("") != 0){
					String[] ArrayDatos = functions.splitString(buffer, 2, "|");
					if (ArrayDatos.length > 0){
						switch (Integer.parseInt(ArrayDatos[0])){
							case 0:
								respuesta = true;
								break;

							case 1:
								respuesta = false;
								classmessage.Displayar(ArrayDatos[1]);
								break;

							default:
								classmessage.Displayar("No se puede escribir en la base de datos");
								break;
						}
					} else {
						classmessage.Displayar("No se obtuvo respuesta del servidor");
					}
				} else {
					classmessage.Displayar("No se puede conectar con el servidor");
				}
			} catch (Exception e) {
				System.out.println("Main: Error procesarSalida -> " + e.getMessage());
			}

			return respuesta;
		}

		protected void CerrarTodo(){
			System.out.println("Main: cerrando main principal");
			try {
				// Stops the three background services before finishing. If any of these steps
				// throws, the activity stays open and the error is shown.
				ServPosicionGPS.actionStop(this);
				ServComunicacion.actionStop(this);
				ServDemonioDatos.actionStop(this);

				this.finish();
			} catch (Exception e){
				Log.i(TAG, "Main: No se pudo finalizar: " + e.getMessage());
				classmessage.Displayar("Error broadcast main: " + e.getMessage());
			}
		}

		/**
		 * Exit task. Its constructor shows the shared progress dialog, or reuses one already
		 * showing, on the thread that creates the task; onPostExecute dismisses it and closes the
		 * app only on server success.
		 */
		private class ClaseProcesarSalida extends AsyncTask<String, Integer, String> {
			boolean respuesta = false;

			private ClaseProcesarSalida() {
				try {
					if (pd == null || !pd.isShowing()) {
						pd =  new  ProgressDialog(MenuPrincipal.this);
						pd.setTitle("Procesando...");
						pd.setMessage("Espere por favor...");
						pd.setCancelable(false);
						pd.setIndeterminate(true);
						pd.show();
					}
				} catch (Exception e) {
					System.out.println("Main: Error ClaseProcesarSalida -> "+ e.getMessage());
				}
			}

			@Override
			protected String doInBackground(String... params) {
				System.out.println("MenuPrincipal: ClaseProcesarsalida doInBackground");
				respuesta = procesarSalida();
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				System.out.println("MenuPrincipal: on post");

				if (pd != null){
					if (pd.isShowing()){
						pd.dismiss();
					}
				}

				if (respuesta) {
					CerrarTodo();
				}
			}
		}

		/**
		 * Loads the vehicles at the current stop (claseVariables.idParadero). An empty reply
		 * leaves the map without stop markers, because ProcesarCarga already cleared them.
		 */
		public class ClasseCargarMovilParadero extends AsyncTask<String, Integer, String> {
			private  String buffer = "";

			private ClasseCargarMovilParadero() {
				activarAnimacion();
			}

			@Override
			protected String doInBackground(String... arg0){
				buffer = funcBaseDatos.DevMovilParaderoLatLng(claseVariables.idParadero);
				return null;
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				detenerAnimacion();

				if (buffer.compareTo("") != 0){
					if (ubicacionMovil != null){
						ubicacionMovil.MostarMovilParadero(buffer);
					}
				}
			}
		}

		/**
		 * Full reload task: the constructor starts the refresh spinner, cargardatos runs in the
		 * background, then RevFinalizar decides between the error dialog and updating the UI.
		 */
		public  class ClaseCargarDatos extends AsyncTask<String, Integer, String> {
			private ClaseCargarDatos(){
				activarAnimacion();
			}

			@Override
			protected String doInBackground(String... arg0){
				cargardatos();
				return null;
			}

			@Override
			protected void onPostExecute(String s){
				super.onPostExecute(s);
				detenerAnimacion();
				RevFinalizar();
			}
		}
		
		/**
		 * On server success, the new unit state is given to the GPS service and a full reload is
		 * forced, so menu and fragment reflect the change.
		 */
		public class ClaseAsigEstUnidad extends AsyncTask<String, Integer, String> {
			boolean Efectuado = false;
			int estunidad = 0;

			private ClaseAsigEstUnidad(int _estunidad){
				estunidad = _estunidad;
				activarAnimacion();
			}

			@Override
			protected String doInBackground(String... arg0){
				Efectuado = ProcesarEstUnid(estunidad);
				return null;
			}

			@Override
			protected void onPostExecute(String s){
				super.onPostExecute(s);
				detenerAnimacion();

				if (Efectuado){
					ServPosicionGPS.setidEstUnidad(String.valueOf(estunidad));
					mPrefs.edit().putBoolean("cargarmenu", true).commit();
					ActualizarDatos();
				}
			}
		}
		
		private class ClaseProcServicio extends AsyncTask<String, Integer, String> {
			int idEstServicio 	  = 0;
			/**
			 * Captured when the task is built and used only for the GPS service notification; the
			 * server call itself reads claseVariables.idServicio when it runs.
			 */
			long idServicio       = claseVariables.idServicio;
			boolean Efectuado     = false;

			private ClaseProcServicio(int _idEstServicio){
				idEstServicio = _idEstServicio;
				activarAnimacion();
			}

			@Override
			protected String doInBackground(String... arg0){
				// Maps the requested UI state to a server code, a local state and a GPS state: 2
				// sends 15 and sets local 2 and GPS "2"; 3 sends 2 and sets 10 and "10"; 15 sends
				// 8 and sets 15 and "15"; 25 sends -2 and sets 25 and GPS "2". States 9 and 4
				// never contact the server and leave Efectuado false.
				switch(idEstServicio){
					case 2:  // Unidad en proceso de solicitar
						System.out.println("solicitar unidad en proceso");
						Efectuado = ProcesarServicio(15);
						if (Efectuado){
							claseVariables.idEstServ = 2;
							ServPosicionGPS.setidServicio(String.valueOf(idServicio), "2");
						}

						break;

					case 9: // Rechazar servicio solicitado
						System.out.println("solicitar rechazo de servicio");
						mPrefs.edit().putBoolean("cargarmenu", true).commit();
						claseVariables.idEstServ = 9;
						break;

					case 3: // Finalizar todo el servicio
						System.out.println("solicitar finalizar unidad");
						Efectuado = ProcesarServicio(2);
						if (Efectuado){
							claseVariables.idEstServ = 10;
							ServPosicionGPS.setidServicio(String.valueOf(idServicio), "10");
						}

						break;

					case 4: // Negativo
						System.out.println("solicitar servicio negativo");
						mPrefs.edit().putBoolean("cargarmenu", true).commit();
						claseVariables.idEstServ = 10;
						break;

					case 15: // Reportando unid en el punto
						System.out.println("reportando unid en el punto");
						Efectuado = ProcesarServicio(8);
						if (Efectuado){
							claseVariables.idEstServ = 15;
							ServPosicionGPS.setidServicio(String.valueOf(idServicio), "15");
						}
						break;

					case 25: // Culminar todo el servicio
						System.out.println("solicitar culminar unidad");
						Efectuado = ProcesarServicio(-2);
						if (Efectuado){
							claseVariables.idEstServ = 25;
							ServPosicionGPS.setidServicio(String.valueOf(idServicio), "2");
						}
						break;
						
					default:
						break;
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);
				detenerAnimacion();

				// The fragment refreshes its service view only after a server-confirmed change, so
				// states 9 and 4 never refresh it.
				if (Efectuado && ubicacionMovil != null){
					ubicacionMovil.ActualizarEstServicio();
				}
			}
		}

		private class ClaseProcAnulado extends AsyncTask<String, Integer, String> {
			boolean Efectuado = false;

			private ClaseProcAnulado() {
				activarAnimacion();
			}

			@Override
			protected String doInBackground(String... params) {
				Efectuado = ProcesarLecturaAnulado();
				return null;
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				detenerAnimacion();

				// After a confirmed cancellation the service is fully cleared: local state 14, id
				// 0, stored service data removed, the GPS service's service ids emptied and its
				// unit state set to "4", followed by a forced reload.
				if (Efectuado) {
					mPrefs.edit().putBoolean("cargarmenu", true).commit();
					claseVariables.idEstServ = 14;
					claseVariables.idServicio = 0;
					mPrefs.edit().putString("datosserv",null).commit();
					ServPosicionGPS.setidServicio("", "");
					ServPosicionGPS.setidEstUnidad("4");
					ActualizarDatos();
				}
			}
		}


        /**
         * Numbers 1 to 3 pick a section title; any other number keeps the current title.
         */
        public void onSectionAttached(int number) {
			switch (number) {
				case 1:
					mTitle = getString(R.string.title_section1);
					break;

				case 2:
					mTitle = getString(R.string.title_section2);
					break;

				case 3:
					mTitle = getString(R.string.title_section3);
					break;

				default:
					break;
			}
        }

        public void restoreActionBar() {
			ActionBar actionBar = getSupportActionBar();
       		actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(mTitle);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
			// While the drawer is open the menu is not inflated, and the item fields keep whatever
			// they referenced before. ProcesarCarga runs right after the items are found, so data
			// loaded before the menu existed is applied now.
			if (!mNavigationDrawerFragment.isDrawerOpen()) {
				getMenuInflater().inflate(R.menu.main, menu);
				restoreActionBar();

				item_refresh  = menu.findItem(R.id.action_actualizar);
				item_servpend = menu.findItem(R.id.action_servpend);
				item_smsrec   = menu.findItem(R.id.action_listsms);

				ProcesarCarga();
				return true;
			}
			return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
			boolean valor = true;

			// Refresh sets cargarmenu before calling ActualizarDatos, so it always does a full
			// server reload rather than only a badge update.
			switch (item.getItemId()) {
				case R.id.action_listsms:
					Intent listaSMS = new Intent(this, ListaSMS.class);
					startActivity(listaSMS);
					break;

				case R.id.action_actualizar:
					mPrefs.edit().putBoolean("cargarmenu",true).commit();
					ActualizarDatos();
					break;

				case R.id.action_servpend:
					Intent listaServicios = new Intent(this, ListaServicios.class);
					startActivity(listaServicios);
					break;

				case R.id.action_paraderos:
					Intent listaParaderos = new Intent(this, ListaParaderos.class);
					startActivity(listaParaderos);
					break;

				case R.id.action_servtaller:
					Intent manServTaller = new Intent(this, ManServTaller.class);
					startActivity(manServTaller);
					break;

				default:
					valor = super.onOptionsItemSelected(item);
			}

			return valor;
        }
 
        /**
         * Replaces the refresh item with an infinitely rotating image until detenerAnimacion runs.
         * Tasks call this from their constructors, so it runs on the thread that creates them, and
         * it does nothing before the menu exists.
         */
        public void activarAnimacion(){
			if (item_refresh != null) {
				ImageView iv = (ImageView)  ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.refresh_loading_view, null);
				Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_reload);
				rotation.setRepeatCount(Animation.INFINITE);
				iv.startAnimation(rotation);
				item_refresh.setActionView(iv);
			}
		}
		
		/**
		 * Removes the rotating view and restores the normal item. When tasks overlap, the first
		 * one to finish stops the spinner while the others are still running.
		 */
		public void detenerAnimacion(){
			if (item_refresh != null){
				try {
					if (item_refresh.getActionView() != null) {
						item_refresh.getActionView().clearAnimation();
					}
				} catch (Exception e) {
					System.out.println("paso error " + e.getMessage().toString());
				}

				item_refresh.setActionView(null);
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean respuesta = true;

			// Back sends the whole task to the background instead of finishing, so the app only
			// really ends through the drawer's exit or the startup-error dialog.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				moveTaskToBack(true);
			} else {
				respuesta = super.onKeyDown(keyCode, event);
			}

			return respuesta;
		}

		@Override 
		public void onPause() { 
			super.onPause();
			// Stops the spinner when the screen leaves the foreground; tasks that finish later
			// call detenerAnimacion again, and their null checks make that call harmless.
			detenerAnimacion();
		}

		@Override
		public void onDestroy() {
			unregisterReceiver(mensajeriaMenu);
			// Dismisses a progress dialog still showing from an unfinished exit task, since it
			// belongs to this activity's window.
			if (pd != null){
				if (pd.isShowing()){
					pd.dismiss();
				}
			}

			super.onDestroy();
		}
}
