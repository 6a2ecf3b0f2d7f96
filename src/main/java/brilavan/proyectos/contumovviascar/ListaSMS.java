/*
 * Shows the SMS messages returned by ServComunicacion.DevolverMensajesSMS as a list of inflated
 * cards, newest first. Loading starts only from onCreateOptionsMenu and from the refresh menu
 * item, because the spinner in activarAnimacion needs refreshItem, which that callback stores.
 * MostrarDatos fetches on the calling thread, then CargarMensajes rebuilds the table from
 * arreglomensajes, with two cards per row in landscape and one per row in portrait. The shared
 * preference "contmensajenuevo" holds how many of the top cards get the new-message icon, and each
 * rebuild sets it back to zero.
 */
package brilavan.proyectos.contumovviascar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import brilavan.proyectos.contumovviascar.Clases.ClaseArregloSMS;
import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;

public class ListaSMS extends AppCompatActivity {

    public static final String TAG = "MyPreferences";

    /**
     * Preferences file "MyPreferences", read and written here only for the new-message counter.
     */
    private SharedPreferences mPrefs;
    private TableLayout tl = null;

    /**
     * Result of the last successful fetch; a failed fetch leaves the previous list in place, so
     * the rebuild after it shows old data or nothing.
     */
    private ClaseArregloSMS arreglomensajes;
    private ClaseMensaje classmessage = null;

    private MenuItem refreshItem = null;
    private View mContentView;
    private View mLoadingView;
    private ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classmessage = new ClaseMensaje(this);
        setContentView(R.layout.listasms);
        mPrefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        mContentView = findViewById(R.id.ViewList);
        mLoadingView = findViewById(R.id.loading_giro);
        inicializar();
    }

    private void inicializar()
    {
        tl = (TableLayout) findViewById(R.id.tablalistasms);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs entirely on the calling thread: spinner on, fetch, rebuild, spinner off. refreshItem
     * must already be set, since activarAnimacion uses it without a null check.
     */
    private void MostrarDatos(){
        activarAnimacion();
        try {
            // The first call only prints its result and the second call's value is the one kept,
            // so each refresh queries the service twice.
            System.out.println(ServComunicacion.DevolverMensajesSMS(ListaSMS.this));
            arreglomensajes = ServComunicacion.DevolverMensajesSMS(ListaSMS.this);
        }
        catch(Exception ex) {
            classmessage.Displayar("CargarMensajes: "+ex.getMessage());
        }
        CargarMensajes();
        detenerAnimacion();
    }

    public void CargarMensajes(){
        int current, t;
        LinearLayout newLayout = null;
        ViewGroup newView;
        int cantColum = 2;
        // The first that many cards drawn get the new icon, each one lowering the count by one.
        // The stored value is zeroed before the null or empty check, so even a rebuild with no
        // messages clears the marks, and a later refresh shows no icons.
        int numcont_sms = mPrefs.getInt("contmensajenuevo", 0);
        mPrefs.edit().putInt("contmensajenuevo", 0).commit();
        TableLayout layoutListServ = (TableLayout) findViewById(R.id.tablalistasms);
        // Cleared first so that each call rebuilds the whole list rather than appending to it.
        layoutListServ.removeAllViews();
        if (arreglomensajes!=null&&arreglomensajes.NumRegistros()>0){
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                for (current = arreglomensajes.NumRegistros()-1; current >=0; current--) {
                    // rows are started by the count of messages already shown, newest first
                    if((arreglomensajes.NumRegistros()-1-current)%cantColum==0) {
                        newLayout = new LinearLayout(this);
                        newLayout.setOrientation(LinearLayout.HORIZONTAL);
                        newLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                        layoutListServ.addView(newLayout);
                    }
                    try {
                        newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.baselistsms, newLayout, false);
                        // Weight 1 splits the row width evenly between its two cards.
                        newView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                        ((TextView) newView.findViewById(R.id.labelFechaHora)).setText(arreglomensajes.getMensaje(current)[1]);
                        ((TextView) newView.findViewById(R.id.labelMensaje)).setText(arreglomensajes.getMensaje(current)[2]);
                        if(numcont_sms>0) {
                            ((ImageView) newView.findViewById(R.id.iconImagen)).setImageResource(R.drawable.butnewsms);
                            numcont_sms--;
                        }
                        // The background alternates on the message index, not on the display
                        // position.
                        if (current % 2 == 0) {
                            newView.setBackgroundResource(R.drawable.layout_row_historico1);
                        } else {
                            newView.setBackgroundResource(R.drawable.layout_row_historico2);
                        }
                        // The view id is the message index offset by 5000.
                        newView.setId(current+5000);
                        newLayout.addView(newView);
                    } catch (Exception ex) {
                        // A failed card stops the loop; current then marks the first message not
                        // shown, which the filler count below relies on.
                        break;
                    }
                }
                // Number of cards actually added: with 5 messages the loop ends at current = -1,
                // giving 5 - 1 - (-1) = 5; after a break at current = 2 it gives 2.
                int mostrados = arreglomensajes.NumRegistros()-1-current;
                // A half-filled last row gets blank weighted views so its card keeps half the
                // width: 5 cards leave 5 % 2 = 1, so one blank view is added.
                if(mostrados%cantColum>0){

                    for(t=mostrados%cantColum;t<cantColum;t++){
                        LinearLayout LayoutBlank = new LinearLayout(this);
                        LayoutBlank.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1f));
                        newLayout.addView(LayoutBlank);
                    }
                }
            }
            else{
                for (current = arreglomensajes.NumRegistros()-1; current >=0; current--) {
                    try {
                        newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.baselistsms, layoutListServ, false);
                        ((TextView) newView.findViewById(R.id.labelFechaHora)).setText(arreglomensajes.getMensaje(current)[1]);
                        ((TextView) newView.findViewById(R.id.labelMensaje)).setText(arreglomensajes.getMensaje(current)[2]);
                        if(numcont_sms>0) {
                            ((ImageView) newView.findViewById(R.id.iconImagen)).setImageResource(R.drawable.butnewsms);
                            numcont_sms--;
                        }
                        if (current % 2 == 0) {
                            newView.setBackgroundResource(R.drawable.layout_row_historico1);
                        } else {
                            newView.setBackgroundResource(R.drawable.layout_row_historico2);
                        }
                        newView.setId(current + 5000);
                        layoutListServ.addView(newView);
                    } catch (Exception e) {
                        // In portrait a failing card ends the whole rebuild and keeps the cards
                        // added so far.
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation closes the activity; refresh reloads and then still passes the item to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }else{
            if (id == R.id.action_actualizar) {
                MostrarDatos();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Mensajes");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuactiv1, menu);
        restoreActionBar();
        // Stored before MostrarDatos because activarAnimacion needs this item to host the spinner;
        // the first load happens here rather than in onCreate or onResume.
        refreshItem = menu.findItem(R.id.action_actualizar);
        MostrarDatos();
        return super.onCreateOptionsMenu(menu);
    }

    private final View.OnClickListener mClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Replaces the refresh icon with an endlessly rotating image and shows the loading view in
     * place of the list.
     */
    public void activarAnimacion(){
        ImageView iv = (ImageView) ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.refresh_loading_view, null);
        Animation rotation = AnimationUtils.loadAnimation(ListaSMS.this, R.anim.clockwise_reload);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        refreshItem.setActionView(iv);
        mLoadingView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
    }

    public void detenerAnimacion(){
        // The null check lets onPause call this before the menu, and so refreshItem, exists.
        if (refreshItem != null) {
            try {
                if (refreshItem.getActionView() != null) {
                    refreshItem.getActionView().clearAnimation();
                }
            }catch(Exception e){
                System.out.println("paso error "+e.getMessage().toString());
            }
            // Removing the action view brings back the normal refresh icon.
            refreshItem.setActionView(null);
            mLoadingView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the spinner and shows the list whenever the activity leaves the foreground.
        detenerAnimacion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
