/*
 * Shows the driver's position on a Google map and runs the on-screen controls for the driver's
 * unit state and current service. A GoogleApiClient delivers fused location fixes to
 * onLocationChanged. That stores the point and passes it to ProcesarUbicacion, which moves the
 * driver marker and camera through UbicarCamara and outlines the zone the point falls in.
 * ActualizarDatos reads the unit and service state codes held in MenuPrincipal.claseVariables and
 * updates labels and buttons. For an active service it starts a background load, and
 * ProcesarCargServicio turns the result into origin and destination markers or zone polygons kept
 * in ArrayOrigDestServicio. State changes the driver picks are not applied here but passed to
 * MenuPrincipal through funcionAsigEstUnidad and funcionAsigEstServ.
 */
package brilavan.proyectos.contumovviascar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.heatmaps.Gradient;
import com.google.maps.android.heatmaps.HeatmapTileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import brilavan.proyectos.contumovviascar.Clases.BadgeCircleDrawable;
import brilavan.proyectos.contumovviascar.Clases.ClaseFuncGPS;
import brilavan.proyectos.contumovviascar.Clases.ClaseMensaje;
import brilavan.proyectos.contumovviascar.Clases.ClasePoligZonas;
import brilavan.proyectos.contumovviascar.Clases.TipoDireccion;
import brilavan.proyectos.contumovviascar.Clases.TipoZona;
import brilavan.proyectos.contumovviascar.Funciones.FuncBaseDatos;
import brilavan.proyectos.contumovviascar.Funciones.Funciones;
import brilavan.proyectos.contumovviascar.Funciones.TextoParpadeante;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment registers itself as the map-ready callback, the my-location button handler, the
 * marker click handler, the API client connection and failure callbacks, and the fused location
 * listener, so all of these callbacks land on this single instance.
 */
public class UbicGpsMovil extends Fragment implements OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,GoogleMap.OnMarkerClickListener {

    /**
     * Name of the SharedPreferences file that newInstance opens in private mode.
     */
    public static final String TAG = "MyPreferences";
    /**
     * Static, so every instance shares the context from the latest newInstance call. The info
     * window views, dialogs, intents and the API client builder all use it, so newInstance must
     * run before the fragment is shown.
     */
    private static Context context;
    private static SharedPreferences mPrefs;
    private View rootView = null;
    private SupportMapFragment mapFragment = null;
    private GoogleMap mapa;
    /**
     * Last fix received in onLocationChanged. The zoom button recenters on it; it stays null until
     * the first update arrives, and UbicarCamara given null only clears the route.
     */
    private LatLng ultimaPosicion = null;
    /**
     * Zoom used when no service is active. It starts at 15, is overwritten on every camera change,
     * and is forced to 11 by the zoom button.
     */
    private float ZoomActual = 15.0f;
    /**
     * Together with esClikMap, this decides whether UbicarCamara may move the camera. It is set
     * only when the camera moves after a map tap, and auto-follow stops only once both flags are
     * true.
     */
    private boolean esCameraChange = false;
    /**
     * Set by a map tap or setTouchEvent. It is cleared by the my-location button, the zoom button
     * and each action of the service button, which lets the camera follow the driver again.
     */
    private boolean esClikMap = false;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Driver marker, created on the first non-null position and then only moved, so there is never
     * more than one.
     */
    private Marker MarkMovil = null;
    /**
     * UPDATE_INTERVAL is computed once when the class loads, so changing this public field later
     * does not change the requested interval.
     */
    public static int UPDATE_INTERVAL_IN_SECONDS = 10;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * 1000 ms times 10 s gives 10000 ms between regular location updates.
     */
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    private LocationRequest mLocationRequest;
    /**
     * Updates arriving from other sources are accepted at most once every 1000 ms.
     */
    private static final long FASTEST_INTERVAL = 1000;
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    /**
     * Heatmap overlay and its tile provider. MostrarDemandaConductor creates them on its first
     * call and afterwards only swaps the provider data.
     */
    private TileOverlay mOverlayConductores;
    private HeatmapTileProvider providerDemServ;
    /**
     * Zone that currently contains the driver's GPS position. An empty idZona means none, and
     * Poligono is the black outline drawn for it.
     */
    private TipoZona PoligonZonaPosGPS = new TipoZona();
    private List<TipoZona> ArrayPoligServVSCond = new ArrayList<TipoZona>();
    /**
     * Stops of the loaded service: index 0 is the origin and the last index is the final
     * destination. Each entry holds either an exact point with its marker or a zone with its
     * polygon and centre marker.
     */
    private List<TipoDireccion> ArrayOrigDestServicio = new ArrayList<TipoDireccion>();
    /**
     * One slot per parsed row in MostarMovilParadero. Rows that are skipped leave null slots,
     * which BorrarMovilesParadero tolerates.
     */
    private Marker[] MarkMovilesParad = null;

    private boolean esMostrarDemMovServ = false;

    private ImageButton iconestunidad;
    private ImageButton buttonZoom;
    private LinearLayout layoutEstUnidad = null;
    private LinearLayout layoutEstServ1 = null;
    private LinearLayout layoutEstServ2 = null;
    private LinearLayout layoutDemMovilServ = null;
    private LinearLayout layoutNavegButs = null;
    private ImageButton buttonTelefono;
    private ImageView butnavgoogle, butnavwazee;

    private ImageButton butManServicio = null;
    private Button butAsigEstServ = null;

    private TextView labCliente = null;
    private TextView labUsuario = null;
    private TextView labOrigenSolicit = null;
    private TextView labDestinoSolicit = null;
    private TextView MovilCond = null;
    private TextView labestunidad = null;
    private TextView labestservicio = null;

    /**
     * JSON text read by MostrarDemandaConductorJson, which uses the lat and lng strings in the
     * latlng array of the first element of results.
     */
    private String ArrayDemConduct = "{'results' : [{'latlng' : [{'lat' : '-37.1886', 'lng' : '145.708' } ,{'lat' : '-37.8361', 'lng' : '144.845' } ,{'lat' : '-38.4034', 'lng' : '144.192' } ,{'lat' : '-38.7597', 'lng' : '143.67' } ,{'lat' : '-36.9672', 'lng' : '141.083' }]}], 'status':'OK'}";
    private Funciones functions = new Funciones();
    private ClaseFuncGPS funcionGps = null;
    private ClasePoligZonas clasePoligonos = new ClasePoligZonas();
    private ClaseMensaje classmessage = null;
    private FuncBaseDatos funcBaseDatos = null;

    /**
     * Order code remembered by EjecutarOrden so that dialogClickYes can send it when the user
     * confirms. The most recent call wins.
     */
    private int estadoejecutar = 0;
    private String idZonaActual = "";

    /**
     * Stores the context and preferences in static fields before the fragment is created. The
     * fragment itself carries no arguments.
     */
    public static UbicGpsMovil newInstance(Context _context) {
        context = _context;
        mPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        UbicGpsMovil fragment = new UbicGpsMovil();
        return fragment;
    }

    /**
     * The message helper and database helper are bound to the hosting activity. The message helper
     * is used by the location settings callbacks, and the database helper by the background
     * service load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classmessage = new ClaseMensaje(getActivity());
        funcBaseDatos = new FuncBaseDatos(getActivity());
    }

    /**
     * Inflates the layout, binds every view and sends all button clicks to mClicked. The map comes
     * later, through onMapReady. buttonTelefono gets its listener only in ProcesarCargServicio,
     * once a phone number is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ubicgpsmovil, container, false);

        iconestunidad = (ImageButton) rootView.findViewById(R.id.icoEstUnidad);
        buttonZoom = (ImageButton) rootView.findViewById(R.id.buttonZoom);
        buttonTelefono = (ImageButton) rootView.findViewById(R.id.buttonTelefono);
        butnavwazee = (ImageView) rootView.findViewById(R.id.butnavwazee);
        butnavgoogle = (ImageView) rootView.findViewById(R.id.butnavgoogle);

        layoutEstUnidad = (LinearLayout) rootView.findViewById(R.id.layoutEstUnidad);
        layoutEstServ1 = (LinearLayout) rootView.findViewById(R.id.layoutEstServ1);
        layoutEstServ2 = (LinearLayout) rootView.findViewById(R.id.layoutEstServ2);
        layoutDemMovilServ = (LinearLayout) rootView.findViewById(R.id.layoutDemMovilServ);
        layoutNavegButs = (LinearLayout) rootView.findViewById(R.id.layoutNavegButs);
        butManServicio = (ImageButton) rootView.findViewById(R.id.butManServicio);
        butAsigEstServ = (Button) rootView.findViewById(R.id.butAsigEstServ);
        MovilCond = (TextView) rootView.findViewById(R.id.labMovilCond);

        labCliente = (TextView) rootView.findViewById(R.id.labCliente);
        labUsuario = (TextView) rootView.findViewById(R.id.labUsuario);
        labOrigenSolicit = (TextView) rootView.findViewById(R.id.txtOrigenSolicit);
        labDestinoSolicit = (TextView) rootView.findViewById(R.id.txtDestinoSolicit);
        labestunidad = (TextView) rootView.findViewById(R.id.txtEstUnidad);
        labestservicio = (TextView) rootView.findViewById(R.id.txtEstServicio);

        iconestunidad.setOnClickListener(mClicked);
        buttonZoom.setOnClickListener(mClicked);
        butAsigEstServ.setOnClickListener(mClicked);
        butManServicio.setOnClickListener(mClicked);
        butnavgoogle.setOnClickListener(mClicked);
        butnavwazee.setOnClickListener(mClicked);

        // The map fragment is nested inside this fragment's layout, so it is looked up through the
        // child fragment manager, and getMapAsync calls onMapReady once the map can be used.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        return rootView;
    }

    /**
     * Wires map listeners and the info window adapter, sets up the location request and starts the
     * API client. mLocationRequest must exist before the client connects, because onConnected and
     * locationChecker both read it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapa = googleMap;
        mapa.setMyLocationEnabled(true);
        mapa.setOnMyLocationButtonClickListener(this);
        mapa.setOnCameraChangeListener(getCameraChangeListener());
        mapa.setOnMarkerClickListener(this);
        mapa.setOnMapClickListener(getCameraClickListener());
        mapa.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            // Builds a vertical view with the title in bold black and the snippet in grey, adding
            // only the parts the marker has.
            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout info = new LinearLayout(context);
                info.setOrientation(LinearLayout.VERTICAL);

                boolean mostrar = false;

                if (marker.getTitle() != null) {
                    mostrar = true;

                    TextView title = new TextView(context);
                    title.setTextColor(Color.BLACK);
                    title.setGravity(Gravity.CENTER);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(marker.getTitle());
                    info.addView(title);
                }

                if (marker.getSnippet() != null) {
                    mostrar = true;

                    TextView snippet = new TextView(context);
                    snippet.setTextColor(Color.GRAY);
                    snippet.setText(marker.getSnippet());
                    info.addView(snippet);
                }

                // With neither a title nor a snippet, null is returned and the map falls back to
                // its default contents.
                if (mostrar == true) {
                    return info;
                } else {
                    return null;
                }
            }
        });

        // The my-location button stays on because onMyLocationButtonClick uses it to resume camera
        // following, and the map's own zoom controls are hidden.
        UiSettings settings = mapa.getUiSettings();
        settings.setMyLocationButtonEnabled(true);
        settings.setZoomControlsEnabled(false);

        // High-accuracy updates, about every 10 s and at most every 1 s. The same request is
        // reused by onConnected, onResume and locationChecker.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Set the update interval
        mLocationRequest.setInterval(UPDATE_INTERVAL);

        // Set the fastest update interval
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        // connect() in buildGoogleApiClient returns before the connection completes, and updates
        // start later in onConnected. funcionGps, which UbicarCamara uses for routes and camera
        // moves, is created here only when the client reports it is not connected.
        buildGoogleApiClient();
        if (mGoogleApiClient.isConnected() == false) {
            funcionGps = new ClaseFuncGPS(mapa, getActivity());
        }

    }

    /**
     * Keeps ZoomActual equal to the map's zoom after every camera move. A move that follows a map
     * tap marks the camera as moved by the user.
     */
    public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
        return new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                System.out.println("----------------------------------------------------------- onCameraChange");
                if (esClikMap == true) {
                    esCameraChange = true;
                }

                ZoomActual = mapa.getCameraPosition().zoom;
            }
        };
    }

    /**
     * A tap on the map hides the navigation buttons and starts the first half of the condition
     * that stops the camera following the driver.
     */
    public GoogleMap.OnMapClickListener getCameraClickListener() {
        return new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                layoutNavegButs.setVisibility(View.GONE);
                System.out.println("----------------------------------------------------------- onMapClick");
                esClikMap = true;
            }
        };
    }

    /**
     * Has the same effect on the flags as a tap on the map, without hiding the navigation buttons.
     */
    public void setTouchEvent() {
        System.out.println("----------------------------------------------------------- onMapClick Main");
        esClikMap = true;
    }


    /**
     * Clearing both flags lets UbicarCamara move the camera again on the next fix, and
     * locationChecker asks once more for the location settings the request needs.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        esClikMap = false;
        esCameraChange = false;

        locationChecker(mGoogleApiClient);

        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    /**
     * Returning true consumes the click, so the info window is opened explicitly here. The marker
     * is remembered for the navigation buttons, which are shown only for titles starting with
     * Direccion (exact stops) or Zona (zone stops).
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        markerNavSelected = marker;

        try {
            // A title shorter than nine characters makes substring throw. The empty catch then
            // leaves the navigation panel as it was.
            if (marker.getTitle() != null) {
                if (marker.getTitle().substring(0, 9).compareTo("Direccion") == 0) {
                    layoutNavegButs.setVisibility(View.VISIBLE);
                    butnavwazee.setVisibility(View.VISIBLE);
                    butnavgoogle.setVisibility(View.VISIBLE);
                } else if (marker.getTitle().substring(0, 4).compareTo("Zona") == 0) {
                    layoutNavegButs.setVisibility(View.VISIBLE);
                    butnavwazee.setVisibility(View.VISIBLE);
                    butnavgoogle.setVisibility(View.VISIBLE);

                } else {
                    layoutNavegButs.setVisibility(View.GONE);
                }
            } else {
                layoutNavegButs.setVisibility(View.GONE);
            }
        }catch (Exception e){

        }

        return true;
    }

    /**
     * Single click handler for the buttons bound in onCreateView, chosen by view id.
     */
    private View.OnClickListener mClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.icoEstUnidad:
                    showPopup(v);
                    break;

                case R.id.mapaframe:
                    System.out.println("mapaframe clicked");
                    break;

                // Recenters on the last fix at zoom 11 and resumes auto-follow. ultimaPosicion is
                // null before the first fix, and in that case UbicarCamara only clears the route.
                case R.id.buttonZoom:
                    ZoomActual = 11.00f;
                    esClikMap = false;
                    esCameraChange = false;
                    UbicarCamara(ultimaPosicion);
                    break;

                // The button moves the service one step forward. For example, state 8 (accepted)
                // asks to confirm order 15 (unit at the point), and state 15 asks for order 2 (in
                // process). Any other state, such as 25, does nothing.
                case R.id.butAsigEstServ:
                    int estserv = MenuPrincipal.claseVariables.idEstServ;

                    switch (estserv) {

                        case 2: //En proceso
                            EjecutarOrden(3);//Finalizar
                            esClikMap = false;
                            break;
                        case 8: //Servicio Aceptado
                            EjecutarOrden(15); //Unidad en el punto
                            esClikMap = false;
                            break;
                        case 10: //En trafico esperando servicio
                            EjecutarOrden(10); //Mostrar servicio
                            esClikMap = false;
                            break;
                        case 15: //Unidad en el punto
                            EjecutarOrden(2);//En proceso
                            esClikMap = false;
                            break;
                        default:
                            break;
                    }
                    break;

                // Opens ManServicio in mode "0" for the current service id, sent as a string.
                case R.id.butManServicio:
                    Intent manServicio = new Intent(context, ManServicio.class);
                    manServicio.putExtra("modo", "0");
                    manServicio.putExtra("idServicio", String.valueOf(MenuPrincipal.claseVariables.idServicio));
                    startActivity(manServicio);
                    break;

                // Exact stops start turn-by-turn driving navigation to the marker's coordinates.
                // Zone stops open a geo URI at zoom 10 with the snippet as the search query. Both
                // intents are limited to the Google Maps app package.
                case R.id.butnavgoogle:
                    layoutNavegButs.setVisibility(View.GONE);

                    String url = null;

                    if (markerNavSelected.getTitle().substring(0, 9).compareTo("Direccion") == 0) {
                        url = "google.navigation:q="+markerNavSelected.getPosition().latitude+","+markerNavSelected.getPosition().longitude+"&mode=d";

                        Intent btnirnavegadorGoogleActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        btnirnavegadorGoogleActivity.setPackage("com.google.android.apps.maps");
                        startActivity(btnirnavegadorGoogleActivity);
                    } else {
                        url = "geo:" + markerNavSelected.getPosition().latitude + "," + markerNavSelected.getPosition().longitude + "?z=10&q=" + Uri.encode(markerNavSelected.getSnippet());

                        Intent btnirnavegadorGoogleActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        btnirnavegadorGoogleActivity.setPackage("com.google.android.apps.maps");
                        startActivity(btnirnavegadorGoogleActivity);

                    }
                    break;

                // Exact stops navigate to the coordinates and zone stops search for the snippet
                // text. When no app handles the waze URI, the catch opens the Waze listing in the
                // Play Store instead.
                case R.id.butnavwazee:
                    layoutNavegButs.setVisibility(View.GONE);

                    try {
                        if (markerNavSelected.getTitle().substring(0, 9).compareTo("Direccion") == 0) {
                            String url1 = "waze://?ll=" + markerNavSelected.getPosition().latitude + "," + markerNavSelected.getPosition().longitude + "&navigate=yes";
                            Intent btnirnavegadorwazeActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                            startActivity(btnirnavegadorwazeActivity);
                        } else {
                            String url1 = "waze://?q=" + Uri.encode(markerNavSelected.getSnippet()) + "&navigate=yes";
                            Intent btnirnavegadorwazeActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                            startActivity(btnirnavegadorwazeActivity);

                        }
                    } catch (ActivityNotFoundException ex) {
                        // If Waze is not installed, open it in Google Play:
                        String url1 = "market://details?id=com.waze";
                        Intent btnirnavegadorwazeActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                        startActivity(btnirnavegadorwazeActivity);
                    }

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Marker from the last marker click. The navigation buttons read its title, position and
     * snippet.
     */
    private Marker markerNavSelected=null;

    /**
     * Orders 3 and 10 open ManServicio directly. Orders 2, 4, 9, 15 and 25 show a Yes/No dialog
     * whose Yes goes to dialogClickYes, and any other code does nothing. estadoejecutar is stored
     * first so the confirmation knows which order to send.
     */
    protected void EjecutarOrden(int estado) {
        estadoejecutar = estado;
        AlertDialog.Builder butalert = new AlertDialog.Builder(context, R.style.DialogMsg);


        switch (estado) {
            case 2:
                //Inicio de servicio
                butalert.setMessage("Desea poner en proceso el servicio?")
                        .setPositiveButton("Si", dialogClickYes)
                        .setNegativeButton("No", null)
                        .show();
                break;

            case 3: //Finalizar servicio
            case 10: //En trafico esperando servicio
                Intent manFinalizar = new Intent(context, ManServicio.class);
                manFinalizar.putExtra("modo", "0");
                manFinalizar.putExtra("idServicio", String.valueOf(MenuPrincipal.claseVariables.idServicio));
                startActivity(manFinalizar);

                break;

            case 4:
                //Negativo
                butalert.setMessage("Desea reportar el servicio como negativo?")
                        .setPositiveButton("Si", dialogClickYes)
                        .setNegativeButton("No", null)
                        .show();

                break;

            case 9:
                butalert.setMessage("En realida desea rechazar el servicio?")
                        .setPositiveButton("Si", dialogClickYes)
                        .setNegativeButton("No", null)
                        .show();
                break;

            case 15:
                //Unidad en el punto
                butalert.setMessage("Desea reportar unidad en el punto?")
                        .setPositiveButton("Si", dialogClickYes)
                        .setNegativeButton("No", null)
                        .show();
                break;

            case 25:
                //Hizo el servicio
                butalert.setMessage("Desea culminar el servicio?")
                        .setPositiveButton("Si", dialogClickYes)
                        .setNegativeButton("No", null)
                        .show();
                break;

            default:
                break;
        }
    }


    /**
     * Only the positive button acts: it hands the stored order code to the hosting MenuPrincipal.
     * This assumes the fragment is attached to that activity type.
     */
    DialogInterface.OnClickListener dialogClickYes = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    MenuPrincipal menuPrincipal = (MenuPrincipal) getActivity();
                    menuPrincipal.funcionAsigEstServ(estadoejecutar);

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Start and end of the last route drawn in UbicarCamara. A new fix with the same two points
     * skips redrawing and the camera move.
     */
    LatLng RastreoOrigenAnt = null;
    LatLng RastreoDestinoAnt = null;
    /**
     * Customer phone from the last completed service load, empty when none. The call button dials
     * it and ActualizarEstServicio checks it to enable that button.
     */
    String Telefono= "";


    /**
     * Opens the unit-state menu anchored to the unit icon and maps the chosen item to a unit state
     * code, for example set_refrigerio to 3 or set_trafico to 10, which MenuPrincipal then
     * applies.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        try {
            // Force the popup to show the item icons
            Field mFieldPopup = popup.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popup);
            mPopup.setForceShowIcon(true);
        } catch (Exception e) {
        }
        // Any reflection failure above is swallowed, so the menu still opens, only perhaps without
        // icons.
        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(R.menu.menuestados, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // 0 marks an item with no mapped state, and such an item sends nothing to
                // MenuPrincipal.
                int estunidad = 0;

                switch (item.getItemId()) {
                    case R.id.set_disponible:
                        //Disponible
                        estunidad = 4;
                        break;
                    case R.id.set_ocupado:
                        //Indispuesto
                        estunidad = 7;
                        break;
                    case R.id.set_accidente:
                        //Accidente
                        estunidad = 9;
                        break;
                    case R.id.set_refrigerio:
                        //Almuerzo
                        estunidad = 3;
                        break;
                    case R.id.set_averiatemp:
                        //Averia temporal
                        estunidad = 6;
                        break;
                    case R.id.set_grifo:
                        //Grifo
                        estunidad = 11;
                        break;
                    case R.id.set_trafico:
                        //En trafico
                        estunidad = 10;
                        break;
                    case R.id.set_servcalle:
                        //Servicio calle
                        estunidad = 8;
                        break;


                    default:
                        break;
                }

                if (estunidad > 0) {
                    MenuPrincipal menuPrincipal = (MenuPrincipal) getActivity();
                    menuPrincipal.funcionAsigEstUnidad(estunidad);
                }

                return true;
            }
        });
        popup.show(); //showing popup menu
    }

    /**
     * Refreshes both panels from the current state codes. The service part may start a background
     * load.
     */
    public void ActualizarDatos() {
        ActualizarEstUnidad();
        ActualizarEstServicio();
    }

    /**
     * Replaces the markers of other units at the stop. The input is a list of rows with fields
     * separated by vertical bars; field 0 is the position number, 1 the unit id, and 5 and 6 the
     * latitude and longitude. An empty string clears the markers and leaves the array null.
     */
    public void MostarMovilParadero(String PosMovilesParadero){
        BorrarMovilesParadero();
        MarkMovilesParad = null;

        if (PosMovilesParadero.compareTo("") != 0) {
            String[][] ArregloMoviles = functions.dblSplitString(PosMovilesParadero, "\\", "|");
            System.out.println(PosMovilesParadero);
            MarkMovilesParad = new Marker[ArregloMoviles.length];

            for (int t = 0; t < ArregloMoviles.length; t++) {
                System.out.println(ArregloMoviles[t]);

                // Rows without a latitude are skipped, and so is the driver's own unit. The ids
                // are compared ignoring case, so "ab12" and "AB12" count as the same unit.
                if (ArregloMoviles[t][5].compareTo("") != 0) {
                    System.out.println(ArregloMoviles[t][1].toLowerCase() + " " + MenuPrincipal.claseVariables.idVehiculo.toLowerCase());
                    if (ArregloMoviles[t][1].toLowerCase().compareTo(MenuPrincipal.claseVariables.idVehiculo.toLowerCase()) != 0) {
                        double Latitud = Double.parseDouble(ArregloMoviles[t][5]);
                        double Longitud = Double.parseDouble(ArregloMoviles[t][6]);

                        MarkerOptions MarkPoint = new MarkerOptions();
                        MarkPoint.position(new LatLng(Latitud, Longitud));
                        MarkPoint.title("N° pos: " + ArregloMoviles[t][0]);
                        MarkPoint.snippet("Movil: " + ArregloMoviles[t][1]);
                        MarkPoint.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pos_paradero));
                        MarkMovilesParad[t] = mapa.addMarker(MarkPoint);
                    }
                }
            }
        }
    }

    /**
     * Removes every marker still on the map. Null slots come from rows that MostarMovilParadero
     * skipped.
     */
    public void BorrarMovilesParadero(){
        if(MarkMovilesParad != null) {
            for (int t = 0; t < MarkMovilesParad.length; t++) {
                if (MarkMovilesParad[t] != null) {
                    MarkMovilesParad[t].remove();
                }
            }
        }
    }

    /**
     * Writes "vehicle - driver" and maps the unit state code to an icon and label. Code 1 also
     * shows the stop id and location. Codes without a case, such as 5, leave the previous icon and
     * label as they were. Any exception is only printed.
     */
    private void ActualizarEstUnidad() {
        try {

            String idVehiculo = MenuPrincipal.claseVariables.idVehiculo;
            String idConductor = MenuPrincipal.claseVariables.idConductor;
            int estunidad = MenuPrincipal.claseVariables.idEstUnidad;

            MovilCond.setText(MenuPrincipal.claseVariables.idVehiculo + " - " + MenuPrincipal.claseVariables.idConductor);
            System.out.println("Estado de unidad ---------------------->: " + estunidad);

            switch (estunidad) {
                case 1:
                    //En paradero
                    iconestunidad.setImageResource(R.drawable.est_paradero);
                    labestunidad.setText("En paradero " + MenuPrincipal.claseVariables.idParadero + " (" + MenuPrincipal.claseVariables.ubicParadero+")");
                    break;
                case 2:
                    //En proceso
                    iconestunidad.setImageResource(R.drawable.est_servicio);
                    labestunidad.setText("En proceso");
                    break;
                case 3:
                    //Refrigerio
                    iconestunidad.setImageResource(R.drawable.est_refrigerio);
                    labestunidad.setText("Almuerzo");
                    break;
                case 4:
                    //Disponible
                    iconestunidad.setImageResource(R.drawable.est_dispon);
                    labestunidad.setText("Disponible");
                    break;
                case 6:
                    //Averia temporal
                    iconestunidad.setImageResource(R.drawable.est_averia);
                    labestunidad.setText("Averia temporal");
                    break;
                case 7:
                    //Indispuesto
                    iconestunidad.setImageResource(R.drawable.est_indisp);
                    labestunidad.setText("Indispuesto");
                    break;
                case 8:
                    //Servicio calle
                    iconestunidad.setImageResource(R.drawable.est_servcalle);
                    labestunidad.setText("Servicio calle");
                    break;
                case 9:
                    //Accidente
                    iconestunidad.setImageResource(R.drawable.est_accidente);
                    labestunidad.setText("Accidente");
                    break;
                case 10:
                    //En trafico
                    iconestunidad.setImageResource(R.drawable.est_semaforo);
                    labestunidad.setText("En trafico");
                    break;
                case 11:
                    //Grifo
                    iconestunidad.setImageResource(R.drawable.est_grifo);
                    labestunidad.setText("Grifo");
                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            System.out.println("Main: Error ActEstUnidad -> " + e.getMessage());
          }
        }

    /**
     * Maps the service state code to the status text, the service button and three choices:
     * whether a service panel is shown, whether the route is loaded and whether the phone button
     * may be enabled. Codes without a case hide the service panel and clear every drawn stop.
     */
    public void ActualizarEstServicio() {
        int estserv = MenuPrincipal.claseVariables.idEstServ;
        boolean esServicio = true;
        boolean esMostrarRuta = true;
        boolean esMostButTelef=false;

        // Stops any blinking started for state 10, so the new text does not keep blinking.
        labestservicio.clearAnimation();

        switch (estserv) {
            case 2: //En proceso
                labestservicio.setText("Servicio en proceso");

                butAsigEstServ.setText("Finalizar servicio");
                butAsigEstServ.setBackgroundResource(R.drawable.layout_button_servfinalizado);

                break;

            // The service was cancelled. A dialog that cannot be dismissed shows the service id,
            // and its Close button calls MenuPrincipal.funcionServAnulBase.
            case 4: //Se anulo el servicio
                esMostrarRuta = false;
                esServicio = false;

                AlertDialog.Builder butalert = new AlertDialog.Builder(context, R.style.DialogMsg);
                butalert.setTitle("Informacion")
                        .setCancelable(false)
                        .setMessage("El Servicio fue anulado. CodSeparación: " + String.valueOf(MenuPrincipal.claseVariables.idServicio))
                        .setNeutralButton("Cerrar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MenuPrincipal menuPrincipal = (MenuPrincipal) getActivity();
                                menuPrincipal.funcionServAnulBase();
                            }
                        });
                butalert.create();
                butalert.show();

                break;

            case 8: //Servicio Aceptado
                esMostButTelef=true;

                labestservicio.setText("Servicio Aceptado");
                butAsigEstServ.setText("Unidad en el punto");
                butAsigEstServ.setBackgroundResource(R.drawable.layout_button_servunidpunto);
                break;

            case 10: //En trafico esperando servicio
                esMostrarRuta = false;

                labestservicio.setText("**Espera de confirmación**");
                // State 10 waits for the driver to confirm, and the label blinks until the next
                // call clears its animation.
                new TextoParpadeante(context, labestservicio);

                butAsigEstServ.setText("Mostrar servicio");
                butAsigEstServ.setBackgroundResource(R.drawable.layout_button);

                break;

            // A street service to confirm opens ConfServicio for the current id, and no panel or
            // route is shown here.
            case 13: //Confirmar serv calle
                esMostrarRuta = false;
                esServicio = false;
                Intent seleccion = new Intent(context, ConfServicio.class);
                seleccion.putExtra("idServicio", String.valueOf(MenuPrincipal.claseVariables.idServicio));
                startActivity(seleccion);

                break;

            case 15: //Unidad en el punto
                esMostButTelef=true;

                labestservicio.setText("Unidad en el punto");
                butAsigEstServ.setText("Servicio en proceso");
                butAsigEstServ.setBackgroundResource(R.drawable.layout_button_servenproceso);
                break;

            case 25: //Se hizo el servicio
                labestservicio.setText("Servicio culminado");
                butAsigEstServ.setText("Finalizar servicio");
                butAsigEstServ.setBackgroundResource(R.drawable.layout_button_servenproceso);

                break;

            default:
                esMostrarRuta = false;
                esServicio = false;
                esMostButTelef=false;
                break;
        }

        // Telefono still holds the number from the last completed load, because the task started
        // below refreshes it only after this method has returned.
        if (esMostButTelef == true) {
            if(Telefono.compareTo("") != 0) {
                buttonTelefono.setEnabled(true);
                buttonTelefono.setImageResource(R.drawable.buttelefono);
            }else{
                buttonTelefono.setEnabled(false);
                buttonTelefono.setImageResource(R.drawable.buttelefonolock);
            }
        }else{
            buttonTelefono.setEnabled(false);
            buttonTelefono.setImageResource(R.drawable.buttelefonolock);
        }

        // Each call with a route starts a new background load on the shared thread pool. Its
        // result reconciles the drawn stops, or clears them when the load returns nothing.
        if (esMostrarRuta) {
            ClaseCargarServicio claseCargarServicio=new ClaseCargarServicio();
            claseCargarServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            EliminarDatosServicio();
        }

        // The service panels replace the unit panel. The service edit button is hidden only in
        // state 10.
        if (esServicio) {
            layoutEstUnidad.setVisibility(View.GONE);
            layoutEstServ2.setVisibility(View.VISIBLE);
            layoutEstServ1.setVisibility(View.VISIBLE);
            if (estserv != 10) {
                butManServicio.setVisibility(View.VISIBLE);
            } else {
                butManServicio.setVisibility(View.GONE);
            }

        } else {
            layoutEstUnidad.setVisibility(View.VISIBLE);
            layoutEstServ1.setVisibility(View.GONE);
            layoutEstServ2.setVisibility(View.GONE);
        }
    }

    /**
     * Moves or creates the driver marker, then picks the camera target from the service state.
     * State 2 routes toward the last stop, state 8 routes toward the first stop and state 15 zooms
     * on the driver at 16. Other states zoom on the last stop's exact point, or on the driver.
     * Camera moves happen only while auto-follow is on.
     */
    public void UbicarCamara(LatLng localizacion) {
        long idServicio= MenuPrincipal.claseVariables.idServicio;
        int idEstServ=MenuPrincipal.claseVariables.idEstServ;

        System.out.println("Ubicar camara conductor");
        if (localizacion != null) {
            if (MarkMovil == null) {
                MarkerOptions MarkPoint = new MarkerOptions();
                MarkPoint.position(localizacion);
                MarkPoint.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pos_cond));
                MarkMovil = mapa.addMarker(MarkPoint);
            } else {
                MarkMovil.setPosition(localizacion);
            }
            // ArrayOrigDestServicio is filled by the background load, so right after a service
            // starts it can still be empty, and the no-service branch runs until the load
            // finishes.
            if (idServicio > 0 && ArrayOrigDestServicio.size() > 0) {
                switch (idEstServ) {
                    case 2: //En Proceso
                        LatLng UbicDestino = DevUbicacionDestino();
                        if (UbicDestino != null) {
                            // Row 0 holds the driver's latitude and longitude and row 1 the
                            // target's, both as strings, which is the format MostarRutaServicio
                            // takes.
                            String[][] DatPosRuta = new String[2][2];

                            DatPosRuta[0][0] = String.valueOf(localizacion.latitude);
                            DatPosRuta[0][1] = String.valueOf(localizacion.longitude);

                            DatPosRuta[1][0] = String.valueOf(UbicDestino.latitude);
                            DatPosRuta[1][1] = String.valueOf(UbicDestino.longitude);

                            if (RastreoOrigenAnt != null && RastreoDestinoAnt != null
                                    && (localizacion.latitude == RastreoOrigenAnt.latitude && localizacion.longitude == RastreoOrigenAnt.longitude)
                                    && (UbicDestino.latitude == RastreoDestinoAnt.latitude && UbicDestino.longitude == RastreoDestinoAnt.longitude)) {
                                // Same route as last time: nothing to redraw
                            } else {
                                RastreoOrigenAnt = localizacion;
                                RastreoDestinoAnt = UbicDestino;

                                funcionGps.MostarRutaServicio(DatPosRuta);

                                // The camera is moved unless the user tapped the map and then
                                // moved the camera, because only then are both flags true.
                                if ((esClikMap == false || esCameraChange == false)) {
                                    funcionGps.UbicarCamara2puntos(localizacion, UbicDestino);
                                }
                            }

                        } else {
                            // The target has neither an exact point nor a zone centre, so any old
                            // route is removed and the camera only centres on the driver.
                            funcionGps.BorrarRutaServicio();
                            if (localizacion != null) {
                                if (esClikMap == false || esCameraChange == false) {
                                    funcionGps.UbicarCamaraZoom(localizacion, 16.00f);
                                }

                            }
                        }
                        break;

                    case 8: //Servicio Aceptado
                        LatLng UbicRecojo = DevUbicacionRecojo();
                        if (UbicRecojo != null) {
                            String[][] DatPosRuta = new String[2][2];

                            DatPosRuta[0][0] = String.valueOf(localizacion.latitude);
                            DatPosRuta[0][1] = String.valueOf(localizacion.longitude);

                            DatPosRuta[1][0] = String.valueOf(UbicRecojo.latitude);
                            DatPosRuta[1][1] = String.valueOf(UbicRecojo.longitude);

                            if (RastreoOrigenAnt != null && RastreoDestinoAnt != null
                                    && (localizacion.latitude == RastreoOrigenAnt.latitude && localizacion.longitude == RastreoOrigenAnt.longitude)
                                    && (UbicRecojo.latitude == RastreoDestinoAnt.latitude && UbicRecojo.longitude == RastreoDestinoAnt.longitude)) {
                                // Same route as last time: nothing to redraw
                            } else {
                                RastreoOrigenAnt = localizacion;
                                RastreoDestinoAnt = UbicRecojo;

                                funcionGps.MostarRutaServicio(DatPosRuta);
                                if ((esClikMap == false || esCameraChange == false)) {
                                    funcionGps.UbicarCamara2puntos(localizacion, UbicRecojo);
                                }
                            }

                        } else {
                            funcionGps.BorrarRutaServicio();
                            if (localizacion != null) {
                                if (esClikMap == false || esCameraChange == false) {
                                    funcionGps.UbicarCamaraZoom(localizacion, 16.00f);
                                }

                            }
                        }
                        break;

                    // At the pickup point no route is drawn, and the camera only tracks the
                    // driver.
                    case 15: //Unidad en el punto
                        funcionGps.BorrarRutaServicio();
                        if (localizacion != null) {
                            if (esClikMap == false || esCameraChange == false) {
                                funcionGps.UbicarCamaraZoom(localizacion, 16.00f);
                            }
                        }
                        break;

                    // For other states with a service, such as 25, the camera centres on the final
                    // stop's exact point when it has one, and otherwise on the driver.
                    default:
                        if (ArrayOrigDestServicio.get(ArrayOrigDestServicio.size() - 1).latlng != null) {
                            if (esClikMap == false || esCameraChange == false) {
                                funcionGps.UbicarCamaraZoom(ArrayOrigDestServicio.get(ArrayOrigDestServicio.size() - 1).latlng, 16.00f);
                            }
                        } else {
                            if (esClikMap == false || esCameraChange == false) {
                                funcionGps.UbicarCamaraZoom(localizacion, 16.00f);
                            }
                        }
                        break;
                }
            } else {
                // With no service, or no stops loaded yet, the route is removed and the camera
                // follows the driver at the zoom the user last chose.
                funcionGps.BorrarRutaServicio();
                if (esClikMap == false || esCameraChange == false) {
                    funcionGps.UbicarCamaraZoom(localizacion, ZoomActual);
                }
            }


        } else {
            // Without a position only the route is cleared, and the driver marker stays where it
            // was.
            funcionGps.BorrarRutaServicio();
        }
    }

    /**
     * Pickup point: the first stop's exact point, or else the centre of its zone when the zone id
     * and CGLat are both non-empty. It returns null otherwise and expects a non-empty list.
     */
    private LatLng DevUbicacionRecojo() {
        LatLng UbicRecojo = null;
        if (ArrayOrigDestServicio.get(0).latlng != null) {
            UbicRecojo = ArrayOrigDestServicio.get(0).latlng;
        } else {
            if (ArrayOrigDestServicio.get(0).tipZona.idZona.compareTo("") != 0) {
                if (ArrayOrigDestServicio.get(0).tipZona.CGLat.compareTo("") != 0) {
                    UbicRecojo = new LatLng(Double.parseDouble(ArrayOrigDestServicio.get(0).tipZona.CGLat), Double.parseDouble(ArrayOrigDestServicio.get(0).tipZona.CGLng));
                }
            }
        }
        return UbicRecojo;
    }

    /**
     * Same rule as DevUbicacionRecojo, applied to the last stop. With one stop, pickup and
     * destination are the same point.
     */
    private LatLng DevUbicacionDestino() {
        LatLng UbicDestino = null;
        if (ArrayOrigDestServicio.get(ArrayOrigDestServicio.size() - 1).latlng != null) {
            UbicDestino = ArrayOrigDestServicio.get(ArrayOrigDestServicio.size() - 1).latlng;
        } else {
            if (ArrayOrigDestServicio.get(ArrayOrigDestServicio.size() - 1).tipZona.idZona.compareTo("") != 0) {
                if (ArrayOrigDestServicio.get(ArrayOrigDestServicio.size() - 1).tipZona.CGLat.compareTo("") != 0) {
                    UbicDestino = new LatLng(Double.parseDouble(ArrayOrigDestServicio.get(ArrayOrigDestServicio.size() - 1).tipZona.CGLat), Double.parseDouble(ArrayOrigDestServicio.get(ArrayOrigDestServicio.size() - 1).tipZona.CGLng));
                }
            }
        }
        return UbicDestino;
    }

    /**
     * Builds a client for the location API with this fragment as its connection and failure
     * callbacks. Any exception is only printed and leaves mGoogleApiClient as it was.
     */
    protected synchronized void buildGoogleApiClient() {
        try {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            mGoogleApiClient.connect();
        } catch (Exception ex) {
            System.out.println("SERVGPS: Error - " + ex.getMessage());
        }
    }

    /**
     * Request code passed to startResolutionForResult in callbackgps and matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_LOCATION = 1;

    /**
     * Reports whether the user accepted the dialog asking to enable location, and ignores other
     * request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult()", Integer.toString(resultCode));

        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        classmessage.Displayar("Location enabled by user!");
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        classmessage.Displayar("Location not enabled, user cancelled.");
                        break;
                    default:
                        break;
                }
                break;
        }
    }


    /**
     * Turns a fix into a LatLng, updates the marker and camera, then outlines the zone that
     * contains the point. A null location, as getLastLocation can return in onConnected, throws at
     * getLatitude, and the catch only prints it.
     */
    public void ProcesarUbicacion(Location Localizacion) {
        LatLng posicion = null;

        try {
            posicion = new LatLng(Localizacion.getLatitude(), Localizacion.getLongitude());

            UbicarCamara(posicion);

            // A result above 0 is treated as an index into ArregloGenZonas. 0 or below means no
            // zone: the outline is removed and the zone forgotten, so coming back redraws it.
            int PosZonaResp = clasePoligonos.AnalizarPuntoPoligono(Localizacion.getLatitude(), Localizacion.getLongitude());
            if (PosZonaResp > 0) {
                TipoZona ZonaBusqueda = MenuPrincipal.claseVariables.ArregloGenZonas[PosZonaResp];

                // The outline is rebuilt only when the zone changes, so repeated fixes inside one
                // zone leave the drawn polygon alone.
                if(ZonaBusqueda.idZona.compareTo(PoligonZonaPosGPS.idZona)!=0) {
                    PolygonOptions poliOptions = new PolygonOptions();
                    double[][] PoligonalLatLng = ZonaBusqueda.PoligonalLatLng;
                    for (int t = 0; t < PoligonalLatLng.length; t++) {
                        poliOptions.add(new LatLng(PoligonalLatLng[t][0], PoligonalLatLng[t][1]));
                    }
                    poliOptions.strokeColor(Color.BLACK);
                    poliOptions.strokeWidth(3);

                    // The new id is stored, the old outline removed and the new one added, so only
                    // one outline is ever on the map.
                    PoligonZonaPosGPS.idZona = ZonaBusqueda.idZona;
                    if (PoligonZonaPosGPS.Poligono != null) {
                        PoligonZonaPosGPS.Poligono.remove();
                    }
                    PoligonZonaPosGPS.Poligono = mapa.addPolygon(poliOptions);

                }
            } else {
                if (PoligonZonaPosGPS.Poligono != null) {
                    PoligonZonaPosGPS.Poligono.remove();
                }
                PoligonZonaPosGPS.idZona = "";
            }
        } catch (Exception ex) {
            System.out.println("Error: " + ex.getMessage());
        }
    }

    /**
     * Parses ArrayDemConduct into points and adds a heatmap overlay, with points rising from pale
     * red at 10% intensity to full red and a radius of 35 px. Each call adds a new overlay. A JSON
     * error only prints a stack trace.
     */
    private void MostrarDemandaConductorJson() {
        int[] colors = {
                Color.rgb(255, 186, 186),
                Color.rgb(255, 0, 0) // red
        };
        float[] startPoints = {
                0.1f, 1f
        };
        Gradient gradient = new Gradient(colors, startPoints);

        List<LatLng> listado = new ArrayList<LatLng>();

        try {
            JSONObject jsonObject= new JSONObject(ArrayDemConduct);

            JSONArray pointsJsonArray = jsonObject.getJSONArray("results");

            if(pointsJsonArray.length() > 0) {
                JSONObject obj = pointsJsonArray.getJSONObject(0);

                JSONArray components = obj.getJSONArray("latlng");
                System.out.println("cantidad de campos: " + components.length());
                for (int i = 0; i < components.length(); i++) {
                    JSONObject component = components.getJSONObject(i);
                    System.out.println(component.getString("lat") + " - " + component.getString("lng"));
                    listado.add(new LatLng(Double.parseDouble(component.getString("lat")), Double.parseDouble(component.getString("lng"))));
                }
            }

            providerDemServ =
                    new HeatmapTileProvider.Builder()
                            .data(listado)
                            .gradient(gradient)
                            .radius(35)
                            .build();

            mOverlayConductores = mapa.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(providerDemServ));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * On the first call this creates the provider and overlay. Later calls replace the provider's
     * data and clear the tile cache, so cached tiles are drawn again with the new points.
     */
    private void MostrarDemandaConductor(List<LatLng> listado) {
        int[] colors = {
                Color.rgb(255, 186, 186),
                Color.rgb(255, 0, 0) // red
        };
        float[] startPoints = {
                0.1f, 1f
        };
        Gradient gradient = new Gradient(colors, startPoints);

        try {
            JSONObject jsonObject= new JSONObject();

            if (mOverlayConductores == null) {
                providerDemServ =
                        new HeatmapTileProvider.Builder()
                                .data(listado)
                                .gradient(gradient)
                                .radius(35)
                                .build();

                mOverlayConductores = mapa.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(providerDemServ));
            } else {
                providerDemServ.setData(listado);
                mOverlayConductores.clearTileCache();
            }
        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses a colour scale: the combined scale at the larger of the two counts when both are
     * positive, the vehicle scale when only vehicles are present, and otherwise the service scale.
     * For example, 3 vehicles and 7 services give DevColorMovServDem(7), and 0 and 0 give
     * DevColorServicioDem(0).
     */
    private int DevColorZonaDemMovServ(int CantMoviles, int CantServicios) {
        int colorZona = 0;
        if (CantMoviles > 0 && CantServicios > 0) {
            colorZona = DevColorMovServDem(Math.max(CantMoviles, CantServicios));
        } else {
            if (CantMoviles > 0) {
                colorZona = DevColorMovilDem(CantMoviles);
            } else {
                colorZona = DevColorServicioDem(CantServicios);
            }
        }
        return colorZona;
    }

    /**
     * Draws a circular badge showing the stop index and turns it into a marker icon. Origin zones
     * show 0, and destination zones show their position in the list.
     */
    private BitmapDescriptor DevMarcadorZonaServ(int Posicion) {
        BadgeCircleDrawable badge = new BadgeCircleDrawable(context);
        badge.setCount(Posicion);

        // Mapping the Drawable to the Marker
        Bitmap icon = drawableToBitmap(badge);

        BitmapDescriptor drawableMarker = BitmapDescriptorFactory.fromBitmap(icon);

        return drawableMarker;
    }

    /**
     * Renders a drawable into an ARGB_8888 bitmap at its own size. When the width or height is not
     * positive, it uses the size of the alfaimagen drawable. The bounds are stretched to the whole
     * canvas before drawing.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Drawable reuse = getResources().getDrawable(R.drawable.alfaimagen);
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(reuse.getIntrinsicWidth(), reuse.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Counts 0 to 9 each map to a fixed colour constant, and every other value, 10 and above or
     * negative, gets the default.
     */
    private int DevColorMovilDem(int cant) {
        int colorZona = 0;

        switch (cant) {
            case 0:
                colorZona = 0x000000FF;
                break;

            case 1:
                colorZona = 0x150000FF;
                break;

            case 2:
                colorZona = 0x200000FF;
                break;

            case 3:
                colorZona = 0x250000FF;
                break;

            case 4:
                colorZona = 0x300000FF;
                break;

            case 5:
                colorZona = 0x350000FF;
                break;

            case 6:
                colorZona = 0x400000FF;
                break;

            case 7:
                colorZona = 0x450000FF;
                break;

            case 8:
                colorZona = 0x500000FF;
                break;

            case 9:
                colorZona = 0x550000FF;
                break;

            default:
                colorZona = 0x600000FF;
                break;

        }


        return colorZona;
    }

    /**
     * Same count-to-colour layout as DevColorMovilDem, with its own constants.
     */
    private int DevColorServicioDem(int cant) {
        int colorZona = 0;

        switch (cant) {
            case 0:
                colorZona = 0x00FF0000;
                break;

            case 1:
                colorZona = 0x15FF0000;
                break;

            case 2:
                colorZona = 0x2FF00000;
                break;

            case 3:
                colorZona = 0x25FF0000;
                break;

            case 4:
                colorZona = 0x30FF0000;
                break;

            case 5:
                colorZona = 0x35FF0000;
                break;

            case 6:
                colorZona = 0x40FF0000;
                break;

            case 7:
                colorZona = 0x45FF0000;
                break;

            case 8:
                colorZona = 0x50FF0000;
                break;

            case 9:
                colorZona = 0x55FF0000;
                break;

            default:
                colorZona = 0x60FF0000;
                break;
        }

        return colorZona;
    }

    /**
     * Same count-to-colour layout, used when a zone has both vehicles and services.
     */
    private int DevColorMovServDem(int cant) {
        int colorZona = 0;

        switch (cant) {
            case 0:
                colorZona = 0x00FF00FF;
                break;

            case 1:
                colorZona = 0x15FF00FF;
                break;

            case 2:
                colorZona = 0x2FF000FF;
                break;

            case 3:
                colorZona = 0x25FF00FF;
                break;

            case 4:
                colorZona = 0x30FF00FF;
                break;

            case 5:
                colorZona = 0x35FF00FF;
                break;

            case 6:
                colorZona = 0x40FF00FF;
                break;

            case 7:
                colorZona = 0x45FF00FF;
                break;

            case 8:
                colorZona = 0x50FF00FF;
                break;

            case 9:
                colorZona = 0x55FF00FF;
                break;

            default:
                colorZona = 0x60FF00FF;
                break;

        }

        return colorZona;
    }

    /**
     * Parses a service load. The part before the first separator holds four fields (customer,
     * phone, user, phone), and the next part holds one row per stop: latitude, longitude, zone id
     * and address. It fills the labels, then brings ArrayOrigDestServicio and its map objects into
     * line with the rows, reusing entries by index.
     */
    private void ProcesarCargServicio(String buffer) {
        String Cliente = "";
        String Usuario = "";

        Telefono= "";

        String[] ArrayDatServ = functions.splitString(buffer, "¬");
        if (ArrayDatServ.length != 0) {
            String[] ArrayCliUsu = functions.splitString(ArrayDatServ[0].toString(), 4, "|");
            if (!ArrayCliUsu[0].toString().equals("")) {
                Cliente = ArrayCliUsu[0].toString();
            } else {
                Cliente = "";

            }

            if (!ArrayCliUsu[1].toString().equals("")) {
                Telefono = ArrayCliUsu[1].toString();
            }

            if (!ArrayCliUsu[2].toString().equals("")) {
                Usuario = ArrayCliUsu[2].toString();
            } else {
                Usuario = "";

            }

            // When both phone fields are filled, the fourth one wins because it is read last.
            if (!ArrayCliUsu[3].toString().equals("")) {
                Telefono = ArrayCliUsu[3].toString();
            }

            String[][] ArrayDatos = functions.dblSplitString(ArrayDatServ[1].toString(), "\\", "|");

            labCliente.setText(Cliente);
            labUsuario.setText(Usuario);

            // The call listener is attached only when a number exists and reads Telefono when
            // clicked, so a later load that changes the number is picked up.
            if(Telefono.compareTo("") != 0) {
                buttonTelefono.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + Telefono));
                            startActivity(callIntent);
                        } catch (ActivityNotFoundException activityException) {
                            Log.e("ViewReserva", "Call failed", activityException);
                        }
                    }
                });
            }


            // Surplus stops are removed from the end down to the new row count, with their markers
            // and polygons. For example, 4 stored entries and 2 rows remove indices 3 and then 2.
            if (ArrayOrigDestServicio.size() > ArrayDatos.length) {
                for (int t = ArrayOrigDestServicio.size() - 1; t > ArrayDatos.length - 1; t--) {
                    TipoDireccion tipDirecc = ArrayOrigDestServicio.get(t);
                    if (tipDirecc.tipZona.Poligono != null) {
                        tipDirecc.tipZona.Poligono.remove();
                    }
                    if (tipDirecc.tipZona.Marcador != null) {
                        tipDirecc.tipZona.Marcador.remove();
                    }

                    if (tipDirecc.Marcador != null) {
                        tipDirecc.Marcador.remove();
                    }

                    ArrayOrigDestServicio.remove(t);
                }
            }

            TipoDireccion tipDirecc;

            // Only rows with both coordinates get an exact point. The first row fills the origin
            // label and the last row the destination label, so a single row fills both.
            for (int t = 0; t < ArrayDatos.length; t++) {
                tipDirecc = new TipoDireccion();
                if (ArrayDatos[t][0].compareTo("") != 0 && ArrayDatos[t][1].compareTo("") != 0) {
                    tipDirecc.latlng = new LatLng(Double.parseDouble(ArrayDatos[t][0]), Double.parseDouble(ArrayDatos[t][1]));
                }

                if (ArrayDatos[t][2] != null) {
                    tipDirecc.tipZona = MenuPrincipal.claseVariables.DevTipoZonasByidZona(ArrayDatos[t][2]);
                }

                if (ArrayDatos[t][3] != null) {
                    tipDirecc.Direccion = ArrayDatos[t][3];
                }


                if (t == 0) {
                    labOrigenSolicit.setText(tipDirecc.Direccion);
                }

                if (t == ArrayDatos.length - 1) {
                    labDestinoSolicit.setText(tipDirecc.Direccion);
                }

                // An index the list has not reached yet is a new stop. It is drawn as a point
                // marker, or as a zone when it has no point, and appended, which keeps list
                // indices equal to row indices.
                if (ArrayOrigDestServicio.size() < t + 1) {

                    if (tipDirecc.latlng != null) {
                        DibujarDirecServicio(t, tipDirecc);
                    } else {
                        if (tipDirecc.tipZona.idZona != null) {
                            DibujarZonaServicio(t, tipDirecc);
                        }
                    }
                    ArrayOrigDestServicio.add(tipDirecc);
                } else {
                    if (tipDirecc.latlng != null) {
                        if (ArrayOrigDestServicio.get(t).latlng != null) {
                            if (ArrayOrigDestServicio.get(t).latlng != tipDirecc.latlng) {
                                ArrayOrigDestServicio.get(t).Marcador.setSnippet(tipDirecc.Direccion);
                                ArrayOrigDestServicio.get(t).Marcador.setPosition(tipDirecc.latlng);
                            } else {
                                ArrayOrigDestServicio.get(t).Marcador.setSnippet(tipDirecc.Direccion);
                            }
                        } else {
                            // The stored stop was a zone and the new row has a point, so the zone
                            // polygon and marker are removed and an address marker is drawn in
                            // their place.
                            if (ArrayOrigDestServicio.get(t).tipZona.idZona != null) {
                                if (ArrayOrigDestServicio.get(t).tipZona.Poligono != null) {
                                    ArrayOrigDestServicio.get(t).tipZona.Poligono.remove();
                                }
                                if (ArrayOrigDestServicio.get(t).tipZona.Marcador != null) {
                                    ArrayOrigDestServicio.get(t).tipZona.Marcador.remove();
                                }
                                DibujarDirecServicio(t, tipDirecc);
                                ArrayOrigDestServicio.set(t, tipDirecc);
                            } else {
                                DibujarZonaServicio(t, tipDirecc);
                                ArrayOrigDestServicio.set(t, tipDirecc);
                            }
                        }
                    } else {
                        // The new row has no exact point but refers to a zone.
                        if (tipDirecc.tipZona.idZona != null) {
                            // The stop changes from an exact point to a zone: its marker is
                            // removed and the zone drawn.
                            if (ArrayOrigDestServicio.get(t).latlng != null) {

                                if (ArrayOrigDestServicio.get(t).Marcador != null) {
                                    ArrayOrigDestServicio.get(t).Marcador.remove();
                                }
                                DibujarZonaServicio(t, tipDirecc);
                                ArrayOrigDestServicio.set(t, tipDirecc);
                            } else {
                                if (ArrayOrigDestServicio.get(t).tipZona.idZona != null) {
                                    // The zone is redrawn only when its id differs, so an
                                    // unchanged zone keeps its polygon and marker.
                                    if (ArrayOrigDestServicio.get(t).tipZona.idZona.compareTo(tipDirecc.tipZona.idZona) != 0) {
                                        if (ArrayOrigDestServicio.get(t).tipZona.Poligono != null) {
                                            ArrayOrigDestServicio.get(t).tipZona.Poligono.remove();
                                        }
                                        if (ArrayOrigDestServicio.get(t).tipZona.Marcador != null) {
                                            ArrayOrigDestServicio.get(t).tipZona.Marcador.remove();
                                        }
                                        DibujarZonaServicio(t, tipDirecc);
                                        ArrayOrigDestServicio.set(t, tipDirecc);
                                    }
                                } else {
                                    DibujarZonaServicio(t, tipDirecc);
                                    ArrayOrigDestServicio.set(t, tipDirecc);
                                }

                            }
                            if (tipDirecc.Direccion.compareTo("") != 0) {
                                if (ArrayOrigDestServicio.get(t).tipZona.Marcador != null) {
                                    ArrayOrigDestServicio.get(t).tipZona.Marcador.setSnippet(tipDirecc.Direccion);
                                } else {
                                    if (ArrayOrigDestServicio.get(t).tipZona.Marcador != null) {
                                        ArrayOrigDestServicio.get(t).tipZona.Marcador.setSnippet(tipDirecc.tipZona.Zona);
                                    }
                                }
                            }
                        } else {
                            // The row has neither a point nor a zone. The old drawing is removed,
                            // and the entry stays in the list with its point or zone cleared.
                            if (ArrayOrigDestServicio.get(t).latlng != null) {
                                if (ArrayOrigDestServicio.get(t).Marcador != null) {
                                    ArrayOrigDestServicio.get(t).Marcador.remove();
                                }
                                ArrayOrigDestServicio.get(t).latlng = null;
                            } else {
                                if (ArrayOrigDestServicio.get(t).tipZona.idZona != null) {
                                    if (ArrayOrigDestServicio.get(t).tipZona.Poligono != null) {
                                        ArrayOrigDestServicio.get(t).tipZona.Poligono.remove();
                                    }
                                    if (ArrayOrigDestServicio.get(t).tipZona.Marcador != null) {
                                        ArrayOrigDestServicio.get(t).tipZona.Marcador.remove();
                                    }
                                    ArrayOrigDestServicio.get(t).tipZona = new TipoZona();
                                }
                            }

                        }
                    }

                }
            }
        }
    }

    /**
     * Adds the marker for an exact stop. The title starts with "Direccion: ", for example
     * "Direccion: Origen" or "Direccion: Destino 2", which is the prefix onMarkerClick and the
     * navigation buttons look for.
     */
    protected void DibujarDirecServicio(int t, TipoDireccion tipDirecc) {
        MarkerOptions MarkPoint = new MarkerOptions();

        String detalleDir = "";

        if (t == 0) {
            detalleDir = "Origen";
        } else {
            detalleDir = "Destino " + t;

        }

        MarkPoint.position(tipDirecc.latlng);

        if (t == 0) {
            MarkPoint.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pos_orig));
        } else {
            MarkPoint.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pos_dest));
        }

        MarkPoint.title("Direccion: " + detalleDir);
        MarkPoint.snippet(tipDirecc.Direccion);

        tipDirecc.Marcador = mapa.addMarker(MarkPoint);
    }

    /**
     * Draws a zone stop as a badge marker at the zone centre, titled "Zona: ...", plus its
     * green-bordered polygon. The snippet is the address, or the zone name when the address is
     * empty. Nothing is drawn when CGLat is null.
     */
    protected void DibujarZonaServicio(int t, TipoDireccion tipDirecc) {
        PolygonOptions poliOptions = new PolygonOptions();
        MarkerOptions MarkPoint = new MarkerOptions();

        String detalleDir = "";

        if (t == 0) {
            detalleDir = "Origen";
        } else {
            detalleDir = "Destino " + t;

        }

        if (tipDirecc.tipZona.CGLat != null) {
            MarkPoint.position(new LatLng(Double.parseDouble(tipDirecc.tipZona.CGLat), Double.parseDouble(tipDirecc.tipZona.CGLng)));
            MarkPoint.title("Zona: " + detalleDir);
            if (tipDirecc.Direccion.compareTo("") != 0) {
                MarkPoint.snippet(tipDirecc.Direccion);
            } else {
                MarkPoint.snippet(tipDirecc.tipZona.Zona);
            }

            MarkPoint.anchor(0.5f, 0.5f);
            BitmapDescriptor drawableMarker = DevMarcadorZonaServ(t);
            MarkPoint.icon(drawableMarker);
            tipDirecc.tipZona.Marcador = mapa.addMarker(MarkPoint);

            double[][] PoligonalLatLng = tipDirecc.tipZona.PoligonalLatLng;
            for (int tt = 0; tt < PoligonalLatLng.length; tt++) {
                poliOptions.add(new LatLng(PoligonalLatLng[tt][0], PoligonalLatLng[tt][1]));
            }
            poliOptions.fillColor(context.getResources().getColor(R.color.colorzonaserv));
            poliOptions.strokeColor(Color.GREEN);
            poliOptions.strokeWidth(3);
            tipDirecc.tipZona.Poligono = mapa.addPolygon(poliOptions);
        }
    }

    /**
     * Removes every stop and its map objects, walking backwards so that each removal leaves the
     * indices still to visit unchanged.
     */
    private void EliminarDatosServicio() {
        if (ArrayOrigDestServicio != null) {
            TipoDireccion tipoDireccion;
            for (int t = ArrayOrigDestServicio.size() - 1; t >= 0; t--) {
                tipoDireccion = ArrayOrigDestServicio.get(t);

                if (tipoDireccion.Marcador != null) {
                    tipoDireccion.Marcador.remove();
                }

                if (tipoDireccion.tipZona.Poligono != null) {
                    tipoDireccion.tipZona.Poligono.remove();
                }
                if (tipoDireccion.tipZona.Marcador != null) {
                    tipoDireccion.tipZona.Marcador.remove();
                }

                ArrayOrigDestServicio.remove(t);
            }
        }
    }

        /**
         * Loads the service data off the UI thread and hands it to the UI thread in onPostExecute.
         * buffer stays empty when there is no service id, and an empty buffer clears all drawn
         * stops.
         */
        private class ClaseCargarServicio extends AsyncTask<String, Integer, String> {
        String buffer = "";

        @Override
        protected String doInBackground(String... params) {
            long idServicio = MenuPrincipal.claseVariables.idServicio;

            if (idServicio > 0) {
                buffer = funcBaseDatos.cargarGpsServicio(idServicio);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (buffer.compareTo("") != 0) {
                ProcesarCargServicio(buffer);
            }else{
                EliminarDatosServicio();
            }


        }
    }

    /**
     * Each fix is stored for the zoom button and then processed like the first one in onConnected.
     */
    @Override
    public void onLocationChanged(Location location) {
        ultimaPosicion = new LatLng(location.getLatitude(), location.getLongitude());

        ProcesarUbicacion(location);
    }

    /**
     * Stops updates before disconnecting, and does nothing when the client was never built or is
     * not connected.
     */
    private void DesconectarGps() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * A failed connection is only printed, so no updates arrive and the map keeps only its own
     * my-location layer.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        System.out.println("onConnectionFailed1");

    }

    /**
     * Starts periodic updates, processes the last known fix at once so the marker appears without
     * waiting for an interval, then checks the location settings.
     */
    @Override
    public void onConnected(final Bundle bundle) {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        Location LocalizacionAct = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        ProcesarUbicacion(LocalizacionAct);

        locationChecker(mGoogleApiClient);
    }

    /**
     * Only RESOLUTION_REQUIRED acts: it shows a message and opens the system dialog for enabling
     * location, whose answer arrives with REQUEST_CODE_LOCATION. A failure to send that intent is
     * ignored.
     */
    private ResultCallback<LocationSettingsResult> callbackgps = new ResultCallback<LocationSettingsResult>() {
        @Override
        public void onResult(@NonNull LocationSettingsResult result) {
            final Status status = result.getStatus();

            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    break;

                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    classmessage.Displayar("GPS desactivado!!!!!!");
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        status.startResolutionForResult(getActivity(), REQUEST_CODE_LOCATION);
                    } catch (IntentSender.SendIntentException e) {
                    }
                    break;

                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    break;
            }
        }
    };

    /**
     * Checks whether the device settings meet mLocationRequest and asks for the dialog to be
     * shown, with the answer handled asynchronously by callbackgps.
     */
    public void locationChecker(GoogleApiClient mGoogleApiClient) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(callbackgps);
    }

    /**
     * A suspended connection is ended completely. Nothing shown here reconnects it, so updates
     * stop until a new client is built.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        DesconectarGps();
    }

    /**
     * Resumes updates after onPause while the client is still connected. The first start after
     * connecting happens in onConnected instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }
    }

    /**
     * Stops updates while the fragment is not in the foreground but keeps the client connected for
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
    }

    /**
     * Ends updates and the connection together with the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DesconectarGps();
    }
}
