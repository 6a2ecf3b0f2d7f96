/*
 * Keeps up to MaxConsultas text messages both in memory and in the MensajesSMS table of the app's
 * private SQLite database, so stored messages are loaded again by the next instance. The
 * constructor creates the table if needed and loads the stored rows into the array. Insert writes
 * to the table and then copies the row into memory. Pop returns the oldest row, and rotarlista
 * deletes that row from the table. Each row holds the table id, the timestamp string and the
 * message text, and closeDB releases the database connection.
 */
package brilavan.proyectos.contumovviascar.Clases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class ClaseArregloSMS
{
    private Context context;
    private String MENSAJE = "",Config = "1";
    private int cuentaBuferOcupado = 0, MaxConsultas = 50;
    private byte NumCampos = 3;
    private int numreg = 0;
    private String [][] ListaMensajes;
    private SQLiteDatabase db = null;

    public ClaseArregloSMS(Context _context)
    {
        context  = _context;
        numreg=0;
        ListaMensajes = new String[MaxConsultas][NumCampos];

        System.out.println("cargar bd");
        try{
            if (db != null)
                db.close();
            db = context.openOrCreateDatabase("contumov_bd.db", Context.MODE_PRIVATE, null);

            // The table is created only when it is missing; SQLite assigns idMensaje as rows are
            // added.
            String Query = "create table if not exists MensajesSMS (idMensaje integer primary key autoincrement, FechaHora varchar, Mensaje varchar)";

            db.execSQL(Query);
        } catch(SQLiteException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        System.out.println("cargar tabla");
        try
        {
            Cursor c = db.rawQuery("SELECT idMensaje, FechaHora, Mensaje FROM MensajesSMS", null);

            // At most MaxConsultas rows are loaded, in the order the query returns them: with 70
            // stored rows, numreg becomes 50 and only the first 50 are copied.
            if (c.getCount() > 0) {
                if(c.getCount()  <= MaxConsultas) {
                    numreg = c.getCount();
                } else {
                    numreg = MaxConsultas;
                }

                System.out.println("num lista sms:" + numreg  +"/"+ c.getCount());

                c.moveToFirst();
                for (int t = 0; t < numreg; t++) {
                    // The id is kept as a string so rotarlista can put it back into its DELETE
                    // statement.
                    ListaMensajes[t][0] = String.valueOf(c.getInt(0));
                    ListaMensajes[t][1] = c.getString(1);
                    ListaMensajes[t][2] = c.getString(2);

                    System.out.println(ListaMensajes[t][0] + " " +
                                       ListaMensajes[t][1] + " " +
                                       ListaMensajes[t][2]);

                    c.moveToNext();
                }
            }

            c.close();

        } catch (SQLiteException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void closeDB()
    {
        try{
            Log.w("MyPreferences","cerrando base de datos...");
            if (db != null)
                db.close();
        } catch (SQLiteException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        } finally {
            Log.i("MyPreferences","Base de datos cerrada");
        }
    }

    public synchronized void Insert(String fechaSysStr,String mensaje)
    {
        while (cuentaBuferOcupado == 1)
        {
            try {wait();
            }catch (InterruptedException e){}
        }

        // At capacity the oldest message is removed from both the array and the table before the
        // new one is added.
        if (numreg >= MaxConsultas){
            rotarlista();
        }

        cuentaBuferOcupado = 1;

        try
        {
            // Bound parameters carry the timestamp and the text, so quotes in the message cannot
            // change the statement.
            db.execSQL("INSERT INTO MensajesSMS (FechaHora, Mensaje) VALUES(?, ?)",
                    new Object[]{fechaSysStr, mensaje});

            // The new row's id is read from the last row of a query over the whole table.
            Cursor c = db.rawQuery("SELECT idMensaje, FechaHora, Mensaje FROM MensajesSMS", null);

            if (c.getCount() > 0) {
                c.moveToLast();
                ListaMensajes[numreg][0] = String.valueOf(c.getInt(0));
            }

            c.close();

            ListaMensajes[numreg][1] = fechaSysStr;
            ListaMensajes[numreg][2] = mensaje;

            // numreg advances only if every database step succeeds; on an exception the message is
            // not added to memory.
            numreg = numreg + 1;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        cuentaBuferOcupado = 0;

        System.out.println("Insertando mensaje: " + mensaje);

        notify();
    }

    /**
     * Returns the stored row array directly, so pos must be between 0 and NumRegistros() - 1.
     */
    public String[] getMensaje(int pos)
    {
        return ListaMensajes[pos];
    }
    public synchronized String[] Pop()
    {
        while (cuentaBuferOcupado == 1)
        {
            try {wait();
            }catch (InterruptedException e){}
        }

        cuentaBuferOcupado = 1;

        String[] spare = new String[NumCampos];

        // The head row is returned, and rotarlista also deletes it from the table by its id.
        String[] resultado = ListaMensajes[0];

        rotarlista();

        cuentaBuferOcupado = 0;
        notify();

        return resultado;
    }

    private void rotarlista()
    {
        try
        {
            // The id string is joined into the statement text, and any failure is ignored so the
            // in-memory shift still happens.
            db.execSQL("DELETE FROM MensajesSMS WHERE idMensaje = " + ListaMensajes[0][0]);
        }catch (Exception e){
            ;
        }

        for(int t =0;t<numreg-1;t++){
            ListaMensajes[t]=ListaMensajes[t+1];
        }

        ListaMensajes[numreg-1] = new String[NumCampos];

        numreg = numreg - 1;

    }

    /**
     * Reads the count without the wait loop that the other methods use.
     */
    public int NumRegistros()
    {
        return numreg;
    }
}
