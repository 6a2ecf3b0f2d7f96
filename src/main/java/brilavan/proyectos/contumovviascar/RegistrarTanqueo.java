/*
 * Collects an odometer reading and a fuel level for one stage of the current service, then sends
 * both and moves the service on. onCreate takes the starting reading and level from the Intent
 * extras, and onResume reads the stage (7, 8 or 9) and a label from the preferences file to set
 * the titles and preselect a level. The nine level buttons sit in three radio groups that mClicked
 * makes act as one. Save starts ClaseGuardarDatos, which calls GuardarDato, then ProcesarServicio
 * only if that succeeds, using ids held in MenuPrincipal.claseVariables. A full success sets a
 * preference flag, broadcasts a close action and finishes.
 */
package brilavan.proyectos.contumovviascar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;

public class RegistrarTanqueo extends Activity {

    public final String TAG = "MyPreferences";
    private SharedPreferences mPrefs;
    /**
     * Action of the broadcast sent after a full success; no receiver for it is registered in this
     * class.
     */
    private final String ACTION_CLOSELISTDEST = "brilavan.proyectos.ACTION_CLOSELISTDEST";
    private TextView textTitulo;
    private TextView textTitulo2;
    private Button buttonGuardar;
    private Button buttonCerrar;
    private EditText editIngDato;
    private TextView LabelPuntDest;

    private RadioGroup rdgGrupo0;
    private RadioGroup rdgGrupo1;
    private RadioGroup rdgGrupo2;

    private RadioButton select0;
    private RadioButton select1;
    private RadioButton select2;
    private RadioButton select3;
    private RadioButton select4;
    private RadioButton select5;
    private RadioButton select6;
    private RadioButton select7;
    private RadioButton select8;

    /**
     * Stage code re-read from preferences on every resume. 7, 8 and 9 pick the initial, final and
     * return titles; any other value leaves the layout's titles and makes GuardarDato send an
     * empty data code.
     */
    int colselecmultdest = 0;

    private ClaseMensaje classmessage;
    private Funciones functions;
    private FuncBaseDatos funcBaseDatos;
    /**
     * Created by each ClaseGuardarDatos, dismissed in onPostExecute, or in onDestroy if the
     * Activity goes first.
     */
    private ProgressDialog pd = null;

    /**
     * Prefilled odometer text and fuel level index; levels 0 to 8 map to select0 through select8.
     */
    String kilometraje = "";
    int tanqueo = 0;


    /**
     * Runs before onCreate, so each helper is handed this Activity before the Activity has its
     * content view.
     */
    public RegistrarTanqueo(){
        classmessage = new ClaseMensaje(this);
        functions = new Funciones();
        funcBaseDatos = new FuncBaseDatos(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is used as the preferences file name.
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
        setContentView(R.layout.registrartanqueo);

        // The launching Intent must carry extras, since the bundle is used without a null check.
        Bundle bundle = getIntent().getExtras();
        kilometraje = bundle.getString("kilometraje");
        String strtanqueo = bundle.getString("tanqueo");

        // A missing or empty level counts as 0, while text that is not an integer makes parseInt
        // throw here.
        if(strtanqueo != null && strtanqueo.compareTo("") != 0) {
            tanqueo = Integer.parseInt(strtanqueo);
        }
        else {
            tanqueo = 0;
        }

        inicializar();
    }

    /**
     * Must run after setContentView. One listener, mClicked, serves all nine level buttons and
     * both action buttons, telling them apart by view id.
     */
    protected void inicializar(){
        textTitulo = (TextView) findViewById(R.id.labelIngDato);
        textTitulo2 = (TextView) findViewById(R.id.labelIngTanq);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardarDato);
        buttonCerrar = (Button) findViewById(R.id.buttonCerrar);
        editIngDato = (EditText) findViewById(R.id.editIngDatos);

        rdgGrupo0 = (RadioGroup) findViewById(R.id.rdgGrupo0);
        rdgGrupo1 = (RadioGroup) findViewById(R.id.rdgGrupo1);
        rdgGrupo2 = (RadioGroup) findViewById(R.id.rdgGrupo2);

        select0 = (RadioButton) findViewById(R.id.RadioButton0);
        select1 = (RadioButton) findViewById(R.id.RadioButton1);
        select2 = (RadioButton) findViewById(R.id.RadioButton2);
        select3 = (RadioButton) findViewById(R.id.RadioButton3);
        select4 = (RadioButton) findViewById(R.id.RadioButton4);
        select5 = (RadioButton) findViewById(R.id.RadioButton5);
        select6 = (RadioButton) findViewById(R.id.RadioButton6);
        select7 = (RadioButton) findViewById(R.id.RadioButton7);
        select8 = (RadioButton) findViewById(R.id.RadioButton8);

        LabelPuntDest = (TextView) findViewById(R.id.labelPuntDest);

        select0.setOnClickListener(mClicked);
        select1.setOnClickListener(mClicked);
        select2.setOnClickListener(mClicked);
        select3.setOnClickListener(mClicked);
        select4.setOnClickListener(mClicked);
        select5.setOnClickListener(mClicked);
        select6.setOnClickListener(mClicked);
        select7.setOnClickListener(mClicked);
        select8.setOnClickListener(mClicked);
        buttonGuardar.setOnClickListener(mClicked);
        buttonCerrar.setOnClickListener(mClicked);
    }

    /**
     * Called from the background task. It sends the reading and the level as text, with stage 7, 8
     * or 9 mapped to data code "6", "7" or "8", and returns true only when the reply's status
     * field is 0.
     */
    protected boolean GuardarDato(int colselec, String ValorAd, int ValorAd2){
        boolean respuesta = false;
        String buffer = "";
        String[] ArrayDatos;
        String codconductor = MenuPrincipal.claseVariables.idConductor;
        String codvehiculo = MenuPrincipal.claseVariables.idVehiculo;
        long idServSel = MenuPrincipal.claseVariables.idServicio;
        int idEstServ = MenuPrincipal.claseVariables.idEstServ;
        String codIngDato = "";
        switch (colselec){
            case 7:  codIngDato = "6";
                break;
            case 8:  codIngDato = "7";
                break;
            case 9:  codIngDato = "8";
                break;
        }
        buffer = funcBaseDatos.RegIngDatoServ("1", codconductor, codvehiculo, String.valueOf(idServSel), idEstServ, 0L, codIngDato, ValorAd, String.valueOf(ValorAd2));
        try {
            System.out.println(buffer);
            // An empty reply means no connection. Otherwise the first field, read as an integer,
            // is the status: 1 or 2 shows the second field as the message, and any other non-zero
            // code shows a generic write error.
            if(buffer.compareTo("") != 0){
                ArrayDatos = functions.splitString(buffer,2,"|");
                if(ArrayDatos.length>0) {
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
                }
                else
                    classmessage.Displayar("No se obtuvo respuesta del servidor");
            }
            else
                classmessage.Displayar("No se puede conectar con el servidor");
        } catch (Exception e) {
            // A first field that is not a number, or a status of 1 or 2 with no second field,
            // lands here and shows the generic write error.
            System.out.println("RegistrarSeleccion: Error GuardarDato -> " + e.getMessage());
            classmessage.Displayar("No se puede escribir en la base de datos");
        }
        return respuesta;
    }

    /**
     * Same reply rules as GuardarDato, but it sends the requested service state with the device id
     * instead of a data value.
     */
    protected boolean ProcesarServicio(int idEstServ){
        boolean respuesta = false;
        String buffer = "";
        String[] ArrayDatos;
        String codconductor = MenuPrincipal.claseVariables.idConductor;
        String codvehiculo = MenuPrincipal.claseVariables.idVehiculo;
        long idequipocel = MenuPrincipal.claseVariables.idEquipoCel;
        long idServSel = MenuPrincipal.claseVariables.idServicio;

        buffer = funcBaseDatos.ProcesarEstServicio(codconductor, codvehiculo, String.valueOf(idServSel), String.valueOf(idequipocel), String.valueOf(idEstServ));
        try {
            System.out.println(buffer);
            if(buffer.compareTo("") != 0){
                ArrayDatos = functions.splitString(buffer,2,"|");
                if(ArrayDatos.length>0) {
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
                }
                else
                    classmessage.Displayar("No se obtuvo respuesta del servidor");
            }
            else
                classmessage.Displayar("No se puede conectar con el servidor");
        } catch (Exception e) {
            System.out.println("ManServicio: Error ProcesarServicio -> " + e.getMessage());
            classmessage.Displayar("No se puede escribir en la base de datos");
        }
        return respuesta;
    }

    @Override
    protected void onResume() {
        super.onResume();
        cargarTitAddDatos();
    }

    /**
     * Runs on every resume, so the edit box and level buttons go back to the values from onCreate.
     * Any change typed or checked before a pause is lost.
     */
    public void cargarTitAddDatos(){
        colselecmultdest = mPrefs.getInt("colselecmultdest", 0);
        LabelPuntDest.setText(mPrefs.getString("textoselmuldest", ""));
        switch (colselecmultdest){
            case 7:
                textTitulo.setText("Kilometraje Incial:");
                textTitulo2.setText("Tanqueo Inicial");
                break;
            case 8:
                textTitulo.setText("Kilometraje Final:");
                textTitulo2.setText("Tanqueo Final");
                break;
            case 9:
                textTitulo.setText("Kilometraje Retorno");
                textTitulo2.setText("Tanqueo Retorno");
                break;
        }

        // Numeric input type, so the keyboard offers digits for the reading.
        editIngDato.setInputType(InputType.TYPE_CLASS_NUMBER);
        editIngDato.setText(kilometraje);

        // The three groups act as one, so a level checked in another group before the pause is
        // cleared first. A level outside 0 to 8 leaves every button unchecked.
        rdgGrupo0.clearCheck();
        rdgGrupo1.clearCheck();
        rdgGrupo2.clearCheck();
        switch (tanqueo){
            case 0:
                select0.setChecked(true);
                break;
            case 1:
                select1.setChecked(true);
                break;
            case 2:
                select2.setChecked(true);
                break;
            case 3:
                select3.setChecked(true);
                break;
            case 4:
                select4.setChecked(true);
                break;
            case 5:
                select5.setChecked(true);
                break;
            case 6:
                select6.setChecked(true);
                break;
            case 7:
                select7.setChecked(true);
                break;
            case 8:
                select8.setChecked(true);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing so it does not outlive the Activity window.
        if(pd!=null) { if (pd.isShowing()) { pd.dismiss(); } }
        super.onDestroy();
    }

    /**
     * The constructor runs on the UI thread from the click handler and shows a non-cancelable
     * progress dialog. doInBackground runs the two server calls in order, and onPostExecute acts
     * on Efectuado back on the UI thread. Efectuado stays false if GuardarDato fails or the stage
     * is not 7 to 9.
     */
    private class ClaseGuardarDatos extends AsyncTask<String,Integer,String>{
        int colselecmultdest = 0;
        String valor = "";
        int valor2 = 0;
        boolean Efectuado = false;
        private ClaseGuardarDatos(int _colselecmultdest, String _valor, int _valor2) {
            super();
                colselecmultdest = _colselecmultdest;
                valor = _valor;
                valor2 = _valor2;
            try{
                // The task owns the dialog through the shared pd field, so a newer task replaces
                // the reference.
                pd = new ProgressDialog(RegistrarTanqueo.this);
                pd.setTitle("Procesando...");
                pd.setMessage("Espere por favor...");
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }
            catch (Exception e ){System.out.println("ListaServicios: Error ClaseAceptarServicio -> "+ e.getMessage());}
        }
        @Override
        protected String doInBackground(String... arg0) {
            // Stage 7 requests state 8, stage 8 requests -2, and stage 9 requests 25. For example,
            // saving at stage 8 records data code "7" first, then requests state -2.
            if(GuardarDato(colselecmultdest, valor, valor2) == true){
                switch (colselecmultdest){
                    case 7:
                        Efectuado = ProcesarServicio(8);
                        break;
                    case 8:
                        Efectuado = ProcesarServicio(-2);
                        break;
                    case 9:
                        Efectuado = ProcesarServicio(25);
                        // Set for stage 9 whatever ProcesarServicio returns, once the data itself
                        // was saved. commit writes synchronously, which is acceptable on this
                        // background thread.
                        mPrefs.edit().putBoolean("cargarmenu", true).commit();
                        break;
                }
            }

            return null;
        }
        @Override
        protected void onPostExecute( String s){
            super.onPostExecute(s);
            if (pd!=null){
                if (pd.isShowing()){
                    pd.dismiss();
                }
            }
            // On failure the screen stays open with the helper's message shown, so the user can
            // correct the entry and press save again.
            if( Efectuado == true ) {
                mPrefs.edit().putBoolean("cargarservicio", true).commit();
                Intent closelistdest = new Intent(ACTION_CLOSELISTDEST);
                sendBroadcast(closelistdest);
                finish();
            }
        }
    }

    private final View.OnClickListener mClicked = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // The three radio groups behave as one: checking a button clears the other groups.
                case R.id.RadioButton0:
                case R.id.RadioButton1:
                case R.id.RadioButton2:
                    {
                        rdgGrupo1.clearCheck();
                        rdgGrupo2.clearCheck();
                        break;
                    }
                case R.id.RadioButton3:
                case R.id.RadioButton4:
                case R.id.RadioButton5:
                {
                    rdgGrupo0.clearCheck();
                    rdgGrupo2.clearCheck();
                    break;
                }
                case R.id.RadioButton6:
                case R.id.RadioButton7:
                case R.id.RadioButton8:
                    {
                        rdgGrupo0.clearCheck();
                        rdgGrupo1.clearCheck();
                        break;
                    }
                case R.id.buttonGuardarDato:
                    {
                        int Valor2 = 0;
                        String Valor = editIngDato.getText().toString();
                        // The first checked button wins. With none checked, as after a level
                        // outside 0 to 8, the value sent is 0, the same as level 0.
                        if(select0.isChecked()){ Valor2 = 0;}
                        else if(select1.isChecked()){ Valor2 = 1;}
                        else if(select2.isChecked()){ Valor2 = 2;}
                        else if(select3.isChecked()){ Valor2 = 3;}
                        else if(select4.isChecked()){ Valor2 = 4;}
                        else if(select5.isChecked()){ Valor2 = 5;}
                        else if(select6.isChecked()){ Valor2 = 6;}
                        else if(select7.isChecked()){ Valor2 = 7;}
                        else if(select8.isChecked()){ Valor2 = 8;}
                        // The stage passed is the one read at the last resume, not re-read from
                        // preferences at click time.
                        ClaseGuardarDatos HiloGuardarDatos = new ClaseGuardarDatos(colselecmultdest, Valor, Valor2);
                        HiloGuardarDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    }
                case R.id.buttonCerrar:
                    {
                        // Closes without saving, writing no preference and sending no broadcast.
                        finish();
                        break;
                    }
            }
        }
    };


}
