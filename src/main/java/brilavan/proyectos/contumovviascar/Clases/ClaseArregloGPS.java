/*
 * Keeps a bounded first-in, first-out list of GPS fixes, each stored as a row of string fields.
 * Insert appends a row, ActTiempoEspera changes the newest row, Pop takes the oldest row, and
 * NumRegistros reports the count. These methods are synchronized on the instance and also wait on
 * the cuentaBuferOcupado flag; each one that sets the flag clears it and notifies a waiter before
 * returning. When the list already holds MaxConsultas rows, Insert drops the oldest row to make
 * room.
 */
package brilavan.proyectos.contumovviascar.Clases;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ClaseArregloGPS{

    final Handler mHandler = new Handler();
    private String MENSAJE = "",Config = "1";
    private Context context;
    /**
     * The list has MaxConsultas rows of NumCampos fields; rows are shifted toward the front rather
     * than used as a ring.
     */
    private int cuentaBuferOcupado = 0, MaxConsultas = 100;
    private byte NumCampos = 18;
    private int numreg = 0;
    private String [][] ListaGPS;

    //Creates our Runnable, used to display our message
    final Runnable ProcMensaje = new Runnable()
    {
        public void run()
        {
            // Shows whatever text Displayar last stored in MENSAJE.
            Toast.makeText(context, MENSAJE, Toast.LENGTH_SHORT).show();
        }
    };

    public ClaseArregloGPS(Context _context)
    {
        context  = _context;
        numreg=0;
        ListaGPS = new String[MaxConsultas][NumCampos];
    }

    public synchronized void Insert(String fechaSysStr,String TipoSolicitud,String Latitud,String Longitud,String Altitud,float VelocidProm,String NumSatelites,double PresLatLong,String OrientGrad,String strDifHoras,
                                    String idServicio, String idEstServ, String idEstUnidad)
    {
        while (cuentaBuferOcupado == 1)
        {
            try {wait();
            }catch (InterruptedException e){}
        }

        cuentaBuferOcupado = 1;

        // At capacity the oldest row is discarded: with 100 rows, rotarlista leaves 99, and the
        // new fix goes into slot 99.
        if (numreg >= MaxConsultas){
            rotarlista();
        }

        // Field indexes 7, 8, 11 and 12 are not written here, so they keep whatever the row
        // already held.
        ListaGPS[numreg][0] = TipoSolicitud;
        ListaGPS[numreg][1] = Latitud;
        ListaGPS[numreg][2] = Longitud;
        ListaGPS[numreg][3] = Altitud;
        ListaGPS[numreg][4] = String.valueOf(VelocidProm);
        ListaGPS[numreg][5] = NumSatelites;
        ListaGPS[numreg][6] = String.valueOf(PresLatLong);
        ListaGPS[numreg][9] = fechaSysStr;
        ListaGPS[numreg][10] = OrientGrad;
        ListaGPS[numreg][13] = strDifHoras;
        ListaGPS[numreg][14] = "";
        ListaGPS[numreg][15] = idServicio;
        ListaGPS[numreg][16] = idEstServ;
        ListaGPS[numreg][17] = idEstUnidad;

        numreg = numreg + 1;
        cuentaBuferOcupado = 0;

        System.out.println("CLASSARRGPS: Insertando posicion: " + numreg + "> "+ Latitud + ", " + Longitud);
        Displayar("Insertando: " + numreg + "> "+ Latitud + ", " + Longitud);

        notify();
    }

    public synchronized boolean ActTiempoEspera(String TiempoEspera)
    {
        boolean respuesta=false;

        while (cuentaBuferOcupado == 1)
        {
            try {wait();
            }catch (InterruptedException e){}
        }

        cuentaBuferOcupado = 1;

        if (numreg > 0) {
            // Only the newest row, at numreg - 1, gets the waiting time in field 13, which
            // replaces the strDifHoras value that Insert stored there.
            ListaGPS[numreg - 1][13] = TiempoEspera;
            respuesta=true;
            System.out.println("CLASSARRGPS: Actualizando tiempo espera: " + numreg + "> "+ TiempoEspera);
            Displayar("Insertando tiempo espera: " + numreg + "> "+ TiempoEspera);
        }else{
            System.out.println("CLASSARRGPS: No hay posgps guardadas" + numreg + "> "+ TiempoEspera);
        }

        cuentaBuferOcupado = 0;

        notify();

        return respuesta;
    }


    public synchronized String[] Pop() {
        while (cuentaBuferOcupado == 1) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        cuentaBuferOcupado = 1;

        String[] spare = new String[NumCampos];

        // The row array itself is returned, and after the shift no slot refers to it, so the
        // caller holds it alone. This needs at least one stored row.
        String[] resultado = ListaGPS[0];

        rotarlista();

        cuentaBuferOcupado = 0;
        notify();

        return resultado;
    }

    private void rotarlista()
    {
        // Moves each row reference one slot toward the front, then puts a fresh empty row in the
        // freed last slot. For example, with numreg 3, rows 1 and 2 move to slots 0 and 1, slot 2
        // gets a new array, and numreg becomes 2.
        for(int t =0;t<numreg-1;t++){
            ListaGPS[t]=ListaGPS[t+1];
        }
        ListaGPS[numreg-1] = new String[NumCampos];
        numreg = numreg - 1;

    }

    public synchronized int NumRegistros()
    {
        while (cuentaBuferOcupado == 1)
        {
            try {wait();
            }catch (InterruptedException e){}
        }
        return numreg;
    }

    private void Displayar(String mensaje)
    {
        // The text is stored only when Config is not "0"; this method does not show it.
        if(Config.compareTo("0")!=0){
            MENSAJE = mensaje;
        }
    }
}
