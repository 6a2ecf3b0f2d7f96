package brilavan.proyectos.contumovviascar.Clases;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import brilavan.proyectos.contumovviascar.Funciones.Funciones;
import brilavan.proyectos.contumovviascar.ServPosicionGPS;

/**
 * Holds the device, driver and zone state loaded from server replies; zones must be loaded before
 * their polygons.
 */
public final class ClaseVariables
{
	public static final String TAG = "MyPreferences";		// Para shared values
	Context context = null;									// Contexto de Objeto publico
	private Funciones functions = new Funciones ();			// Devuelve las funciones comunes
	private ClaseMensaje classmessage = null;				// Clase general de mensajes
	private SharedPreferences mPrefs; 						// Para shared values
	public String idConductor  		= "";					// Id Conductor del equipo
	public String idVehiculo 		= "";					// Id Vehículo del equipo
	public int idAlerta				= 0;					// Id Alerta global
	public int NumServPend			= 0;					// Cantidad de servicios pendientes
	public long idEquipoCel			= 0;					// Código de equipo celular
	public long idServicio 			= 0;					// Último id de servicio atendido
	public int idEstUnidad			= 0;					// Id estado de la unidad
	public int idEstServ			= 0;					// Id estado del servicio
	public int esIngKilomet			= 0;					// Si es necesario el kilometraje final
	public String NumeroCelular 	= "";					// Número del equipo de celular
	public int esNegRechServ 		= 0;					// Si se esta usando el rechazo de servicios
	public int confAcepServAuto 	= 0;					// Forma de configuración de acepatación
	public int confAcepServGrupo 	= 1;					// Si es en grupo o un ciclo por conductor
	public int maxTimeLectAuto 		= 20;					// Máximo tiempo para considerar automático
	public int maxTimeLectGrupo		= 20;					// Tiempo máximo para grupo
	public String tituloEmpresa		= "";					// Titulo de la empresa
	public String idParadero;								// Abreviatura del paradero
	public String ubicParadero		= "";					// Ubicación del paradero en el que se esta
	public int idCargaZona 			= 0;					// Id de zona qie se esta realizando ciclo
	public String errorIni			= "";					// Error inicial
	public TipoZona[] ArregloGenZonas	= null;				// Carga de Zonas con poligonal

	/**
	 * Constructor
	 * 
	 */
	public ClaseVariables()
	{
		
	}
	
	/**
	 * Recuperamos los datos de la clase
	 */
	public boolean AsignarDatos(String buffer)
	{
		String[] ArrayDatos 		= null;					// Arreglo de carga de datos
		String retorno  			= "";					// Retorno de recepciones de servidor
		boolean respuesta			= false;				// Para verificación de grabado de datos
		int estUnidadDefault 		= 4;					// Id estado unidad default
		int cargaZonaDefault 		= 0;					// Id zona de carga default

		try
		{
			System.out.println ("Main: Datos Menu -> " + buffer);
			
			if (buffer.compareTo("") != 0)
			{
				// The reply is split into 25 fields; field 0 is the result code, and some fields,
				// such as 11 and 13 to 16, are not read here.
				ArrayDatos = functions.splitString(buffer, 25, "|");
				
				if (ArrayDatos.length > 0)
				{
					retorno = ArrayDatos[0];
					
					// Any code other than 0 still counts as a reply, so it returns true with the
					// server text in errorIni.
					switch (Integer.parseInt(retorno))
					{
						case 0: // Todo esta bien
							System.out.println ("Main: registrando datos celular");
							
							NumeroCelular 	= ArrayDatos[2];
							idEquipoCel 	= (ArrayDatos[1].compareTo("") == 0 ? 0 : Long.parseLong(ArrayDatos[1]));
							tituloEmpresa 	= (ArrayDatos[3].compareTo("") == 0 ? "" : ArrayDatos[3]);
							idVehiculo 		= (ArrayDatos[4].compareTo("") == 0 ? "" : ArrayDatos[4]);
							idConductor		= (ArrayDatos[5].compareTo("") == 0 ? "" : ArrayDatos[5]);
							idServicio 		= (ArrayDatos[6].compareTo("") == 0 ? 0 : Long.parseLong(ArrayDatos[6]));
							idEstServ 		= (ArrayDatos[7].compareTo("") == 0 ? 0 : Integer.parseInt(ArrayDatos[7]));
							idAlerta		= (ArrayDatos[8].compareTo("") == 0 ? 0 : Integer.parseInt(ArrayDatos[8]));
							// An empty unit state falls back to 4, not 0.
							idEstUnidad		= (ArrayDatos[9].compareTo("") == 0 ? estUnidadDefault : Integer.parseInt(ArrayDatos[9]));
							NumServPend		= (ArrayDatos[10].compareTo("") == 0 ? 0 : Integer.parseInt(ArrayDatos[10]));
							// Unlike its neighbours, this field has no empty default and must be
							// numeric.
							esNegRechServ 	= Integer.parseInt(ArrayDatos[12]);
							confAcepServAuto = (ArrayDatos[17].compareTo("") == 0 ? 0 : Integer.parseInt(ArrayDatos[17]));
							maxTimeLectAuto  = (ArrayDatos[18].compareTo("") == 0 ? 0 : Integer.parseInt(ArrayDatos[18]));
							esIngKilomet	 = (ArrayDatos[19].compareTo("") == 0 ? 0 : Integer.parseInt(ArrayDatos[19]));
							idParadero		 = (ArrayDatos[22].compareTo("") == 0 ? "" : ArrayDatos[22]);
							ubicParadero	 = (ArrayDatos[23].compareTo("") == 0 ? "" : ArrayDatos[23]);
							idCargaZona		= (ArrayDatos[24].compareTo("") == 0 ? cargaZonaDefault : Integer.parseInt(ArrayDatos[24]));

							if (NumeroCelular.compareTo("") == 0)
								errorIni = "No esta aprovisionado el número del equipo de celular o tablet";
							else
								errorIni = "";
							
		     				// The GPS service gets the new service and unit ids as text only after
		     				// every field has parsed.
		     				ServPosicionGPS.setidServicio(String.valueOf(idServicio), String.valueOf(idEstServ));
		     				ServPosicionGPS.setidEstUnidad(String.valueOf(idEstUnidad));

		     				respuesta = true;
							break;
						default:
							errorIni = ArrayDatos[1] == null ? "Error de conexion a la base de datos" : ArrayDatos[1];
							respuesta = true;
							break;
					}
					
				}
				else
				{
					classmessage.Displayar("No se obtuvo respuesta del servidor");
				}
			}
			else
			{
				classmessage.Displayar("No se puede conectar con el servidor");
			}
		}
		catch (Exception e)
		{
			// A parse failure leaves the fields read before it already changed and returns false.
			System.out.println("Main: Error cargadatos -> " + e.getMessage());
		}
		
		return respuesta;
	}
	
	/**
	 * Procesar información de las Zonas
	 */
	public void procesarZonas(String buffer)
	{
		TipoZona[] ArrayZonas			= null;						// Array de Todas la Zonas
		String[][] ArregloZonas 		= null;						// Arreglo de tipo matricial
		
		// Rows are split on "\" and fields on "|"; each row needs at least five fields, with field
		// 4 an integer.
		ArregloZonas = functions.dblSplitString (buffer, "\\", "|");
    	
    	if (ArregloZonas != null)
    	{
    		ArrayZonas = new TipoZona[ArregloZonas.length];
    		
        	for (int t=0; t < ArregloZonas.length; t++)
        	{
        		ArrayZonas[t] = new TipoZona();
        		
        		ArrayZonas[t].idZona = ArregloZonas[t][0];
        		ArrayZonas[t].Zona	 = ArregloZonas[t][1];
        		ArrayZonas[t].CGLat  = ArregloZonas[t][2];
        		ArrayZonas[t].CGLng  = ArregloZonas[t][3];
        		ArrayZonas[t].idGrupEmp = Integer.parseInt(ArregloZonas[t][4]);
        	}
        	
        	// This replaces the whole zone list, so any polygons loaded earlier are lost and
        	// procesarPoligonoZonas must run again.
        	ArregloGenZonas =  ArrayZonas;
    	}
	}
	
	/**
	 * Procesar información de la poligonal de las Zonas
	 */
	public void procesarPoligonoZonas(String buffer)
	{
		int cantRegistros 				= 0;						// Cantidad de registros encontrados
		int PosIni						= 0;						// Posicion inicial a carga de array
		String[][] ArregloPoligonoZonas	= null;						// Arreglo de tipo matricial
		String idZonaAux				= "";						// Id de zona auxliar
		
		ArregloPoligonoZonas = functions.dblSplitString (buffer, "\\", "|");
    	
    	if (ArregloPoligonoZonas != null)
    	{
    		// Polygon rows must be grouped by zone id. For ids A,A,A,B,B this saves A from row 0
    		// with 3 points, then B from row 3 with 2. A zone split into two groups keeps only the
    		// later one.
    		for (int t=0; t < ArregloPoligonoZonas.length; t++)
    		{
    			if (ArregloPoligonoZonas [t][0].compareTo (idZonaAux) != 0)
    			{
    				// The first row only opens a group, since there is nothing before it to save.
    				if (t > 0) // Para saber si se proceso por arriba o no
    				{
    					guardarIndexZona (idZonaAux, PosIni, cantRegistros, ArregloPoligonoZonas);
    					PosIni = t;
    					idZonaAux = ArregloPoligonoZonas [t][0];
    					cantRegistros = 1;
    				}
    				else
    				{
    					idZonaAux = ArregloPoligonoZonas [0][0];
    					cantRegistros = 1;
    				}
    			}
    			else
    			{
    				cantRegistros++;
    			}
    		}
    	}
    	
    	// The last group has no following id change, so it is saved here.
    	if (cantRegistros > 0)
    	{
    		guardarIndexZona (idZonaAux, PosIni, cantRegistros, ArregloPoligonoZonas);
    	}
	}
	
	/**
	 * Devuelve la poligonal de la zona consultado
	 */
	public double[][] DevPoligonalByidZona(String idZona)
	{
		double[][] respuesta	= null;							// Respuesta de la data de zonas
		
		if (ArregloGenZonas != null)
		{
			for (int t=0; t < ArregloGenZonas.length; t++)
			{
				// Every lookup returns the first zone with a matching id.
				if (ArregloGenZonas[t].idZona.compareTo(idZona) == 0)
				{
					respuesta = ArregloGenZonas[t].PoligonalLatLng;
					break;
				}
			}
		}
		
		return respuesta;
	}
	
	/**
	 * Devuelve el tipo de zonas consultada
	 */
	public TipoZona DevTipoZonasByidZona(String idZona)
	{
		// Returns an empty zone instead of null when the id is not found. A found zone is the
		// stored instance, so changes made by the caller affect the list.
		TipoZona respuesta	= new TipoZona();							// Respuesta de la data de zonas
		
		if (ArregloGenZonas != null)
		{
			for (int t=0; t < ArregloGenZonas.length; t++)
			{
				if (ArregloGenZonas[t].idZona.compareTo(idZona) == 0)
				{
					respuesta = ArregloGenZonas[t];
					break;
				}
			}
		}
		
		return respuesta;
	}
	
	/**
	 * Devuelve la Centro Geografico de poligonal según el id de la zona
	 */
	public LatLng DevCGPoligonolByidZona(String idZona)
	{
		LatLng respuesta	= null;							// Respuesta de la data de zonas
		
		if (ArregloGenZonas != null)
		{
			for (int t=0; t < ArregloGenZonas.length; t++)
			{
				if (ArregloGenZonas[t].idZona.compareTo(idZona) == 0)
				{
					// The centre is parsed from text on each call; null means the zone was not
					// found.
					respuesta = new LatLng(Double.parseDouble(ArregloGenZonas[t].CGLat), Double.parseDouble(ArregloGenZonas[t].CGLng));
					break;
				}
			}
		}
		
		return respuesta;
	}
	
	/**
	 * Grabar lote de información de poligonal en arreglo
	 */
	private void guardarIndexZona (String idZona, int PosIni, int Cantidad, String[][] ArrayPoligonos)
	{
		double[][] Arreglo				= null;						// Arreglo temporal general
    			
		if (ArregloGenZonas != null)
		{
			for (int t=0; t < ArregloGenZonas.length; t++)
			{
				// Points for an id that is not in the loaded zones are dropped.
				if (ArregloGenZonas[t].idZona.compareTo(idZona) == 0)
				{
					Arreglo = new double[Cantidad][2];
					
					for (int r=0; r < Cantidad; r++)
					{
						// Columns 2 and 3 hold latitude and longitude; a comma decimal such as
						// "-12,05" becomes "-12.05" before parsing.
						Arreglo[r][0] = Double.parseDouble(ArrayPoligonos[PosIni + r][2].replace(",", "."));
						Arreglo[r][1] = Double.parseDouble(ArrayPoligonos[PosIni + r][3].replace(",", "."));
					}
					
					ArregloGenZonas [t].PoligonalLatLng = Arreglo;
					break;
				}
			}
		}
	}
}
