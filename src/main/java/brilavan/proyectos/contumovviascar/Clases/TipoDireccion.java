package brilavan.proyectos.contumovviascar.Clases;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A found location paired with its zone, map marker and address text.
 */
public class TipoDireccion 
{
	/**
	 * Starts as an empty zone, not null.
	 */
	public TipoZona tipZona		= new TipoZona();
	public LatLng latlng		= null;			// Latitud y longitud encontrado
	public Marker Marcador		= null;			// Marcador de la zona
	public String Direccion		= "";			// Dirección obtenido para la ubicación
	
	public TipoDireccion()
	{
		
	}
}
