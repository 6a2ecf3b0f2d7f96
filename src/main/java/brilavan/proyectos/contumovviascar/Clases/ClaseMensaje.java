/*
 * Shows short toast messages through a Handler created on the constructing thread, so Displayar
 * can be called from any thread and the toast runs on that thread's looper.
 */
package brilavan.proyectos.contumovviascar.Clases;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ClaseMensaje extends Handler {

    private String MENSAJE = "";
    private Context contexto = null;
    final Handler mHandler = new Handler();

    //Creates our Runnable, used to display our message
    final Runnable ProcMensaje = new Runnable()
    {
        public void run()
        {
            Toast.makeText(contexto, MENSAJE, Toast.LENGTH_SHORT).show();
        }
    };

    public ClaseMensaje(Context _contexto) {
        contexto  = _contexto;
    }

    public void Displayar(String mensaje)
    {
        // MENSAJE is read only when the runnable runs, so two quick calls both show the later
        // text.
        MENSAJE = mensaje;
        mHandler.post(ProcMensaje);
    }
}
