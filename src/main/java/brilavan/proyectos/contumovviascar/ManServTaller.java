/*
 * Registers a workshop service: the user picks a client, optionally one of that client's users, an
 * origin zone and a destination zone, then sends them with a voucher number and a credit flag.
 * Each pick takes two background steps: a list task fetches rows matching the typed text and shows
 * them in a dialog, and tapping a row starts a detail task that writes the name into the field and
 * the id into a field of this class. The id fields are the shared state: a text watcher and a key
 * listener empty them when the field is edited, the send button asks for confirmation only when
 * the required ones are set, and ClaseProcServicio submits them. All tasks share the
 * ProgressDialog in pd. A task shows it from its constructor on the UI thread, and onPostExecute
 * dismisses it.
 */
package brilavan.proyectos.contumovviascar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class ManServTaller extends AppCompatActivity {
	/**
	 * Name of the shared preferences file, not a log tag; ClaseProcServicio writes its completion
	 * flags there.
	 */
	public final String TAG = "MyPreferences";
	private SharedPreferences mPrefs;

	private EditText textCliente,textUsuario,textOrigen,textDestino,textNumVale;
    private TextView labelManServicio;
	private Button butEnvServT;
    private ImageButton butBusqCliente,butBusqUsuario,butBusqOrigen,butBusqDestino;
	private boolean inicializado = false;
	private RadioButton chkSelCredito;
	
	/**
	 * Each name is the text the lookup wrote into its field, kept so DescartarSeleccion can tell
	 * whether the user has since changed it; an empty id means nothing is chosen.
	 */
	private String Cliente = "";
	private String idCliente = "";
	private String Usuario = "";
	private String idUsuario = "";
	
	/**
	 * codZonaOrig and telefono are filled only from the client detail response, at indexes 3 and
	 * 6.
	 */
	private String codZonaOrig = "";
	private String ZonaOrig = "";
	private String idZonaOrig = "";
	private String telefono = "";
	
	private String ZonaDest = "";
	private String codZonaDest = "";
	private String idZonaDest = "";
	private ClaseMensaje classmessage = new ClaseMensaje(this);
    private Funciones functions = new Funciones();
	private FuncBaseDatos funcBaseDatos = new FuncBaseDatos(this);
	/**
	 * Shared by every task; list and detail tasks replace it with a new dialog in their
	 * constructors.
	 */
	private ProgressDialog pd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Acceso la instancia del Key/Value store
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);

		setContentView(R.layout.manservtaller);
		// Starts with the keyboard hidden so it does not cover the form when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		restoreActionBar();
		
		// Must run after setContentView, since findViewById needs the inflated layout.
		inicializar();
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only ids, zone names and codes are saved. Cliente and Usuario are not, so after
		// recreation they are empty, and any later non-empty edit of those fields counts as a
		// change.
		outState.putString("idCliente", idCliente);
		outState.putString("idUsuario", idUsuario);
		outState.putString("codZonaOrig", codZonaOrig);
		outState.putString("ZonaOrig", ZonaOrig);
		outState.putString("idZonaOrig", idZonaOrig);
		outState.putString("telefono", telefono);
		
		outState.putString("ZonaDest", ZonaDest);
		outState.putString("codZonaDest", codZonaDest);
		outState.putString("idZonaDest", idZonaDest);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Assigned after super.onRestoreInstanceState, so watcher calls made while the widgets
		// restore their own state cannot clear these ids.
		idCliente = savedInstanceState.getString("idCliente");
		idUsuario = savedInstanceState.getString("idUsuario");
		codZonaOrig = savedInstanceState.getString("codZonaOrig");
		ZonaOrig = savedInstanceState.getString("ZonaOrig");
		idZonaOrig = savedInstanceState.getString("idZonaOrig");
		telefono = savedInstanceState.getString("telefono");
		
		ZonaDest = savedInstanceState.getString("ZonaDest");
		codZonaDest = savedInstanceState.getString("codZonaDest");
		idZonaDest = savedInstanceState.getString("idZonaDest");
	}
	
	protected void inicializar() {
		textCliente = (EditText) findViewById(R.id.idTextCliente);
		textUsuario = (EditText) findViewById(R.id.idTextUsuario);
		textOrigen = (EditText) findViewById(R.id.idTextOrigen);
		textDestino = (EditText) findViewById(R.id.idTextDestino);
		textNumVale = (EditText) findViewById(R.id.textNumVale);
		
		
		butBusqCliente = (ImageButton) findViewById(R.id.imageButton01);
		butBusqUsuario = (ImageButton) findViewById(R.id.imageButton02);
		butBusqOrigen = (ImageButton) findViewById(R.id.imageButton03);
		butBusqDestino = (ImageButton) findViewById(R.id.imageButton04);
		butEnvServT = (Button) findViewById(R.id.butEnvServT);
		
		chkSelCredito = (RadioButton) findViewById(R.id.chkSelCredito);
		labelManServicio = (TextView) findViewById(R.id.labelManServicio);
		
		butBusqCliente.setOnClickListener(mClicked);
		butBusqUsuario.setOnClickListener(mClicked);
		butBusqOrigen.setOnClickListener(mClicked);
		butBusqDestino.setOnClickListener(mClicked);
		butEnvServT.setOnClickListener(mClicked);
		
		textCliente.setOnEditorActionListener(mEdActListener);
		textUsuario.setOnEditorActionListener(mEdActListener);
		textOrigen.setOnEditorActionListener(mEdActListener);
		textDestino.setOnEditorActionListener(mEdActListener);
		
		textCliente.setOnKeyListener(mOnKey);
		textUsuario.setOnKeyListener(mOnKey);
		textOrigen.setOnKeyListener(mOnKey);
		textDestino.setOnKeyListener(mOnKey);
		
		// Each watcher gets the layout id of its field so one class can serve all four.
		textCliente.addTextChangedListener(new DescartarSeleccion(R.id.idTextCliente));
		textUsuario.addTextChangedListener(new DescartarSeleccion(R.id.idTextUsuario));
		textOrigen.addTextChangedListener(new DescartarSeleccion(R.id.idTextOrigen));
		textDestino.addTextChangedListener(new DescartarSeleccion(R.id.idTextDestino));
	}

	/**
	 * Soft keyboards send no key events, so mOnKey misses their typing. A field whose text no
	 * longer matches the name chosen for it drops its selection here, and a client drops its user.
	 */
	private class DescartarSeleccion implements TextWatcher {
		/**
		 * Layout id of the watched field; selects the branch in afterTextChanged.
		 */
		private final int campo;

		private DescartarSeleccion(int _campo) {
			campo = _campo;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String texto = s.toString();
			switch (campo) {
				case R.id.idTextCliente:
					// Clearing a client also clears the user, because users are searched under
					// idCliente in ClaseCargarListCli. The setText("") below triggers the user
					// watcher, which then empties idUsuario again. Example: Cliente is "ACME" and
					// the user types "ACMEX", so both ids become "" and the user field is emptied.
					if (idCliente.compareTo("")!=0 && !texto.equals(Cliente)) {
						idCliente = "";
						idUsuario = "";
						textUsuario.setText("");
					}
					break;
				case R.id.idTextUsuario:
					// No id guard is needed here, because emptying an id that is already empty
					// changes nothing.
					if (!texto.equals(Usuario)) {
						idUsuario = "";
					}
					break;
				case R.id.idTextOrigen:
					if (!texto.equals(ZonaOrig)) {
						idZonaOrig = "";
					}
					break;
				case R.id.idTextDestino:
					if (!texto.equals(ZonaDest)) {
						idZonaDest = "";
					}
					break;
				default:
					break;
			}
		}
	}

	// al escribir en un campo ya seleccionado se descarta la seleccion previa
	private View.OnKeyListener mOnKey = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			System.out.println(event.getAction() + " " + idCliente);
			// Only key-down acts, so one press clears the field once and not again on key-up. The
			// whole branch runs only while a client is chosen. Before that, the watchers alone
			// reset the selections.
			if (event.getAction()==KeyEvent.ACTION_DOWN) {
				if (idCliente.compareTo("")!=0) {
					switch (v.getId()) {
						case R.id.idTextCliente:
							idCliente = "";
							textCliente.setText("");
							idUsuario = "";
							textUsuario.setText("");
							break;
						case R.id.idTextUsuario:
							idUsuario = "";
							textUsuario.setText("");
							break;
						case R.id.idTextOrigen:
							idZonaOrig = "";
							textOrigen.setText("");
							break;
						case R.id.idTextDestino:
							idZonaDest = "";
							textDestino.setText("");
							break;
						default:
							break;
					}
				}
			}
			// Returning false lets the field still handle the key, so the pressed character lands
			// in the field just emptied.
			return false;
		}
	};
	private TextView.OnEditorActionListener mEdActListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
			// Maps the keyboard search action on each field to the same mode its lookup button
			// uses in SolicitarListaDatos.
			switch (tv.getId()) {
				case R.id.idTextCliente:
					if (actionId==EditorInfo.IME_ACTION_SEARCH) {
						SolicitarListaDatos(1);
					}
					break;
				case R.id.idTextUsuario:
					if (actionId==EditorInfo.IME_ACTION_SEARCH) {
						SolicitarListaDatos(2);
					}
					break;
				case R.id.idTextOrigen:
					if (actionId==EditorInfo.IME_ACTION_SEARCH) {
						SolicitarListaDatos(3);
					}
					break;
				case R.id.idTextDestino:
					if (actionId==EditorInfo.IME_ACTION_SEARCH) {
						SolicitarListaDatos(4);
					}
					break;
				default:
					break;
			}
			// Returns true for every action, so the keyboard's other actions on these fields are
			// consumed as well.
			return true;
		}
		
	};

	/**
	 * Serves as both the Si and No listener; only the positive button starts the submission, so No
	 * just closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					ClaseProcServicio HiloProcServicio = new ClaseProcServicio();
					// THREAD_POOL_EXECUTOR lets the task run alongside other tasks rather than
					// waiting in the default serial queue.
					HiloProcServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				default:
					break;
			}
		}
	};
	
	private View.OnClickListener mClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
				case R.id.imageButton01:
					SolicitarListaDatos(1);
					break;
				case R.id.imageButton02:
					SolicitarListaDatos(2);
					break;
				case R.id.imageButton03:
					SolicitarListaDatos(3);
					break;
				case R.id.imageButton04:
					SolicitarListaDatos(4);
					break;
				case R.id.butEnvServT:
					// Every missing item appends its own line, so several problems are reported in
					// one dialog. Items after the first begin with a newline. Example: if only the
					// voucher is missing, the text starts with "\n". The user id is optional and
					// is not checked.
					String mensaje = "";
					AlertDialog.Builder butalert = new AlertDialog.Builder(ManServTaller.this, R.style.DialogMsg);

					if (idCliente.compareTo("")==0) {
						mensaje = "Debe de seleccionar un cliente válido";
					}
					if (idZonaOrig.compareTo("")==0) {
						mensaje += "\nDebe de seleccionar una zona de origen válido";
					}
					if (idZonaDest.compareTo("")==0) {
						mensaje += "\nDebe de seleccionar una zona de destino válido";
					}
					// The voucher is checked by its text, while the other three are checked by
					// their ids, which only a completed lookup sets.
					if (textNumVale.getText().toString().compareTo("")==0) {
						mensaje += "\nDebe ingresar un número de vale";
					}


					// The confirmation dialog appears only when all four checks pass.
					if (mensaje.compareTo("")==0) {
						butalert.setMessage("Desea registrar el servicio de taller?")
								.setPositiveButton("Si", dialogClickYes)
								.setNegativeButton("No", dialogClickYes).show();
					} else {
						butalert.setMessage(mensaje).setNeutralButton("Cerrar", null).show();
					}
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean Exito;
		// The up arrow in the action bar closes this screen.
		if (item.getItemId() == android.R.id.home) {
            finish();
            Exito = true;
		} else {
			Exito = super.onOptionsItemSelected(item);
		}
		return Exito;
	}

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Ingreso de servicio");
    }

    /**
     * Mode 1 is the client, 2 the user, 3 the origin and 4 the destination. Modes 1 and 2 map to
     * ClaseCargarListCli(0/1), and modes 3 and 4 map to ClaseCargarListZona(0/1). Any other mode
     * does nothing.
     */
    protected void SolicitarListaDatos(int modo) {
        switch (modo) {
            case 1:
                // Spaces are removed before the emptiness test, so a field holding "   " starts no
                // search.
                if(textCliente.getText().toString().replace(" ","").compareTo("")!=0) {
                    ClaseCargarListCli HiloCargarDatos = new ClaseCargarListCli(0);
                    HiloCargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case 2:
                if(textUsuario.getText().toString().replace(" ","").compareTo("")!=0) {
                    ClaseCargarListCli HiloCargarDatos = new ClaseCargarListCli(1);
                    HiloCargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case 3:
                if(textOrigen.getText().toString().replace(" ","").compareTo("")!=0) {
                    ClaseCargarListZona HiloCargarDatos = new ClaseCargarListZona(0);
                    HiloCargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case 4:
                if(textDestino.getText().toString().replace(" ","").compareTo("")!=0) {
                    ClaseCargarListZona HiloCargarDatos = new ClaseCargarListZona(1);
                    HiloCargarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
    }

	/**
	 * Runs on the background thread of ClaseProcServicio. The reply is a status code, then "|",
	 * then a message. Code 0 returns true. Codes 1 and 2 show the server's message, and any other
	 * code shows a generic error. A non-numeric code throws, and the catch below shows the same
	 * generic error.
	 */
	protected boolean ProcesarServicio() {
		boolean respuesta = false;
		// Driver and vehicle ids come from the static variables held by MenuPrincipal, not from
		// this form.
		String codconductor = MenuPrincipal.claseVariables.idConductor;
		String codvehiculo = MenuPrincipal.claseVariables.idVehiculo;
		// The credit radio button is sent as "1" when checked and "0" otherwise.
		String buffer = funcBaseDatos.RegServicioTaller(idCliente,idUsuario,codconductor,codvehiculo,idZonaOrig,idZonaDest,textNumVale.getText().toString(),(chkSelCredito.isChecked()) ? "1" : "0");

		try {
			System.out.println("ManServTaller: " + buffer); 
			if (buffer.compareTo("")!=0) {
				// Element 0 is parsed as the status code and element 1 is the message shown for
				// codes 1 and 2.
				String[] ArrayDatosProc = functions.splitString(buffer,2,"|");
				if (ArrayDatosProc.length > 0) {
					switch (Integer.parseInt(ArrayDatosProc[0])) {
						case 0:
							respuesta = true;
							break;
						case 1:
							respuesta = false;
							classmessage.Displayar(ArrayDatosProc[1]);
							break;
						case 2:
							respuesta = false;
							classmessage.Displayar(ArrayDatosProc[1]);
							break;
						default:
							classmessage.Displayar("No se puede escribir en la base de datos");
							break;
					}
				} else {
					// Covers a split that yields no elements even though the reply was not empty.
					classmessage.Displayar("No se obtuvo respuesta del servidor");
				}
				
			} else {
				classmessage.Displayar("No se puede conectar con el servidor");
			}
		} catch (Exception e) {
			System.out.println("ManServTaller: Error ProcesarServicio -> " + e.getMessage());
			classmessage.Displayar("No se puede escribir en la base de datos");
		}
		
		return respuesta;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
        // liberar el objeto pd si este esta mostrandose
        if (pd != null && pd.isShowing()){
            pd.dismiss();
        }
        super.onDestroy();
    }

	private class ClaseProcServicio extends AsyncTask<String,Integer,String> {
		boolean Efectuado = false;
		private ClaseProcServicio() {
			super();
            try {
                // si el progressdialog aun no fue inicializado o no se esta presentando entonces configurarlo
                if (pd == null || !pd.isShowing()) {
                    pd = new ProgressDialog(ManServTaller.this);
                    pd.setTitle("Procesando...");
                    pd.setMessage("Espere por favor...");
                    pd.setCancelable(false);
                    pd.setIndeterminate(true);
                    pd.show();
                }
            } catch (Exception e) {
                System.out.println("ManServTaller: Error ClaseProcServicio -> " + e.getMessage());
            }

		}
		@Override
		protected String doInBackground(String... params) {
			// Efectuado carries the result from the background thread to onPostExecute, since
			// doInBackground returns null.
			Efectuado = ProcesarServicio();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
            // liberar la ventana de mensaje
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

			// colocar la marca para actualizar los datos al hacer la siguiente visita al menu principal
			if (Efectuado){
				// Each flag is written in its own edit and committed synchronously, before
				// finish() runs.
				mPrefs.edit().putBoolean("cargarmenu",true).commit(); 
				mPrefs.edit().putInt("esMostServ",1).commit();	
				// Only success closes the screen; on failure the form stays filled so the user can
				// retry.
				finish();
			}
		}
	}

	/**
	 * Fetches one chosen zone with Comando(4, id). A status of 0 brings name and id, which go to
	 * the origin or destination depending on modo.
	 */
	private class ClaseDatosZona extends AsyncTask<String,Integer,String> {
		String idZona;
		String buffer = "";
		String[] ArrayDatos;
		int modo = 0;
		
		private ClaseDatosZona(String _idZona, int _modo){
			super();
			
			try {
				idZona = _idZona;
				modo = _modo;
				pd = new ProgressDialog(ManServTaller.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			} catch (Exception e) {
				System.out.println("ManServTaller: Error ClaseCargarDatos -> " + e.getMessage());
			}

		}
		@Override
		protected String doInBackground(String... params) {
			buffer = funcBaseDatos.Comando(4, idZona);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				System.out.println("ManServTaller: " + buffer);
				if	(buffer.compareTo("")!=0) {
					// Three elements are expected: status, zone name and zone id.
					ArrayDatos = functions.splitString(buffer,3,"|");
					if (ArrayDatos.length > 0) {
						switch (Integer.parseInt(ArrayDatos[0])) {
							case 0:
								try {
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

									// modo 0 fills the origin, and any other value fills the
									// destination, matching the modo of the list task that started
									// this one.
									if (modo==0) {
										// The name is stored before setText, so the watcher fired
										// by setText sees matching text and keeps the new id.
										ZonaOrig = ArrayDatos[1];
										idZonaOrig = ArrayDatos[2];

										textOrigen.setText(ZonaOrig);

										imm.hideSoftInputFromWindow(textOrigen.getWindowToken(),0);

									} else {
										ZonaDest = ArrayDatos[1];
										idZonaDest = ArrayDatos[2];

										textDestino.setText(ZonaDest);

										imm.hideSoftInputFromWindow(textDestino.getWindowToken(),0);
									}

								} catch (Exception e) {
									System.out.println("ManServTaller: Error cargartabla -> " + e.getMessage());
								}
								break;
							case 1:
								classmessage.Displayar(ArrayDatos[1]);
								break;
							case 2:
								classmessage.Displayar(ArrayDatos[1]);
								break;
							default:
								classmessage.Displayar("Debe ingresar un cliente valido");
								break;
						}

					} else {
						classmessage.Displayar("No se obtuvo respuesta del servidor");
					}
				} else {
					classmessage.Displayar("No se puede conectar con el servidor");
				}

			} catch (Exception e) {
				System.out.println("ManServTaller: Error GuardarDatos -> " + e.getMessage());
			}
            // liberar la ventana de mensaje
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
		}
	}
	
	/**
	 * Fetches one chosen client or user with Comando(3, id) and fills the matching fields. A
	 * client reply also sets the origin zone and may set the voucher.
	 */
	private class ClaseDatosCliente extends AsyncTask<String,Integer,String> {
		String idClienteConsulta;
		String buffer = "";
		String[] ArrayDatos;
		int modo = 0;
		
		private ClaseDatosCliente(String _idCliente, int _modo){
			super();
			
			try {
				idClienteConsulta = _idCliente;
				modo = _modo;
				pd = new ProgressDialog(ManServTaller.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			} catch (Exception e) {
				System.out.println("ManServTaller: Error ClaseCargarDatos -> " + e.getMessage());
			}

		}
		@Override
		protected String doInBackground(String... params) {
			buffer = funcBaseDatos.Comando(3, idClienteConsulta);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				System.out.println("ManServTaller: " + buffer);
				if	(buffer.compareTo("")!=0) {
					// Eight elements are expected for a client: status, name, id, zone code, zone
					// name, zone id, telephone and voucher. A user reply is read only at indexes 1
					// and 2.
					ArrayDatos = functions.splitString(buffer,8,"|");
					if (ArrayDatos.length > 0) {
						switch (Integer.parseInt(ArrayDatos[0])) {
							case 0:
								try {
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

									if (modo==0) {
										// All names are stored before the setText calls below, so
										// the client and origin watchers see unchanged text and
										// keep idCliente and idZonaOrig.
										Cliente = ArrayDatos[1];
										idCliente = ArrayDatos[2];
										codZonaOrig = ArrayDatos[3];
										ZonaOrig = ArrayDatos[4];
										idZonaOrig = ArrayDatos[5];
										telefono = ArrayDatos[6];
										String SerValCli = ArrayDatos[7];
										
										textCliente.setText(Cliente);
										textOrigen.setText(ZonaOrig);
										// An empty voucher in the reply leaves whatever the user
										// already typed.
										if (SerValCli.compareTo("")!=0) {
											textNumVale.setText(SerValCli);
										}
										
										imm.hideSoftInputFromWindow(textCliente.getWindowToken(),0);

									} else {
										Usuario = ArrayDatos[1];
										idUsuario = ArrayDatos[2];

										textUsuario.setText(Usuario);

										imm.hideSoftInputFromWindow(textUsuario.getWindowToken(),0);
									}

								} catch (Exception e) {
									System.out.println("ManServTaller: Error cargartabla -> " + e.getMessage());
								}
								break;
                            case 1:
                                classmessage.Displayar(ArrayDatos[1]);
                                break;
							case 2:
								classmessage.Displayar(ArrayDatos[1]);
								break;
							default:
								classmessage.Displayar("Debe ingresar un cliente valido");
								break;
						}

					} else {
						classmessage.Displayar("No se obtuvo respuesta del servidor");
					}
				} else {
					classmessage.Displayar("No se puede conectar con el servidor");
				}

			} catch (Exception e) {
				System.out.println("ManServTaller: Error GuardarDatos -> " + e.getMessage());
			}
            // liberar la ventana de mensaje
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
		}
	}
	
	/**
	 * Searches zones matching the origin or destination text and lists them, then hands the tapped
	 * row to ClaseDatosZona.
	 */
	private class ClaseCargarListZona extends AsyncTask<String,Integer,String> {
		int modo = 0;
		String DatosListZona = "";
		String[][] ArrayListaZonas = null;
		private ClaseCargarListZona(int _modo){
			super();
			modo = _modo;
			
			try {
				pd = new ProgressDialog(ManServTaller.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			} catch (Exception e) {
				System.out.println("ManServTaller: Error ClaseCargarDatos -> " + e.getMessage());
			}

		}
		@Override
		protected String doInBackground(String... params) {
			String filtconsulta = "";
			// modo 0 searches with the origin text, and any other value uses the destination text.
			if (modo==0) { 
				filtconsulta	= textOrigen.getText().toString();
			} else {
				filtconsulta	= textDestino.getText().toString();
			}
			DatosListZona = funcBaseDatos.DevDatosBusqueda(2, filtconsulta);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			try {
				// An empty reply shows no list and no message; the progress dialog is simply
				// closed.
				if	(DatosListZona.compareTo("")!=0) {
					// Rows are separated by a backslash and columns by "|". Column 0 is the zone
					// id used on tap, and column 1 is the label shown in the list.
					ArrayListaZonas = functions.dblSplitString(DatosListZona, 10, 2, "\\", "|");
					String[] ListaZonasMsg = functions.DevolColArray(ArrayListaZonas, 1);
					
					//Creamos el Objeto alert para conformar nuestro dialogo
					new AlertDialog.Builder(ManServTaller.this, R.style.DialogMsg).setTitle("Lista de clientes")
							.setItems(ListaZonasMsg, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int item) {
									// The tapped position indexes the same array the labels came
									// from, so row and label stay aligned.
									String idZona = ArrayListaZonas[item][0];
									ClaseDatosZona HiloDatosZona = new ClaseDatosZona(idZona,modo);
									HiloDatosZona.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}).show();
				}
			} catch (Exception e) {
				System.out.println("ManSerTaller: Error cargartabla -> " + e.getMessage());
			}
            // liberar la ventana de mensaje
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
		}
	}
	
	/**
	 * Searches clients (modo 0) or users of the current client (modo 1) and lists them, then hands
	 * the tapped row to ClaseDatosCliente with the same modo.
	 */
	private class ClaseCargarListCli extends AsyncTask<String,Integer,String> {
		int modo;
		String DatosListCliente = "";
		String[][] ArrayListaClientes = null;
		private ClaseCargarListCli(int _modo){
			super();
			modo = _modo;
			
			try {
				pd = new ProgressDialog(ManServTaller.this);
				pd.setTitle("Procesando...");
				pd.setMessage("Espere por favor...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			} catch (Exception e) {
				System.out.println("ManServTaller: Error ClaseCargarDatos -> " + e.getMessage());
			}

		}
		@Override
		protected String doInBackground(String... params) {
			String filtconsulta = "";
			if (modo==0) {
				filtconsulta	= textCliente.getText().toString();
				DatosListCliente = funcBaseDatos.DevDatosBusqueda(1, filtconsulta);
			} else {
				filtconsulta	= textUsuario.getText().toString();
				// The user search sends idCliente as a further filter, so it depends on a client
				// being chosen first; if none is chosen, the empty string is passed.
				DatosListCliente = funcBaseDatos.DevDatosBusqueda(4, filtconsulta, idCliente);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			try {
				if	(DatosListCliente.compareTo("")!=0) {
					// Same row and column layout as the zone list: column 0 holds the id and
					// column 1 the label.
					ArrayListaClientes = functions.dblSplitString(DatosListCliente, 10, 2, "\\", "|");
					String[] LIstaClientesMsg = functions.DevolColArray(ArrayListaClientes, 1);
					
					//Creamos el Objeto alert para conformar nuestro dialogo
					new AlertDialog.Builder(ManServTaller.this, R.style.DialogMsg).setTitle("Lista de clientes")
							.setItems(LIstaClientesMsg, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int item) {
									// This local idCliente shadows the field, which is only
									// changed later when ClaseDatosCliente handles a client reply.
									String idCliente = ArrayListaClientes[item][0];
									ClaseDatosCliente HiloDatosCliente = new ClaseDatosCliente(idCliente,modo);
									HiloDatosCliente.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}).show();
				}
			} catch (Exception e) {
				System.out.println("ManSerTaller: Error cargartabla -> " + e.getMessage());
			}
            // liberar la ventana de mensaje
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
		}
	}
	
}
