/*
 * Holds one zone's data: centroid text, group number, vertex array and map objects, which
 * ClaseVariables fills from server rows and searches by idZona.
 */
package brilavan.proyectos.contumovviascar.Clases;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

public class TipoZona 
{
	public String idZona		= "";
	public String Zona			= null;
	/**
	 * Kept as text; DevCGPoligonolByidZona parses both centroid fields when it builds a LatLng.
	 */
	public String CGLat			= null;
	public String CGLng			= null;
	public int idGrupEmp		= 0;
	/**
	 * One row per vertex with two coordinates, set by guardarIndexZona; stays null when no polygon
	 * rows match this zone.
	 */
	public double[][] PoligonalLatLng = null;
	public Polygon Poligono		= null;
	public Marker Marcador		= null;
	public int CantMoviles		= 0;
	public int CantServicios	= 0;
	public String ListaMoviles	= null;
	public String ListaServicios	= null;
	
	public TipoZona()
	{
		
	}
	
	
	public TipoZona(String _idZona, double[][] _PoligonalLatLng)
	{
		idZona	= _idZona;
		PoligonalLatLng	= _PoligonalLatLng;
	}
}
