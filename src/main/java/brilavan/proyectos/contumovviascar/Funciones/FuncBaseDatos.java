/*
 * Builds the relative query for each server operation and sends it through a new Comunicacion,
 * returning the server's reply text unchanged. Each call creates its own Comunicacion, so the
 * stored host and the retry flag are read again, and a new host may be looked up, before every
 * request. Free-text values such as search strings, document data and voucher numbers are
 * percent-encoded with Uri.encode. Identifiers and codes are appended as given, so they must
 * already be valid in a URL query. An empty string comes back when a request fails or the reply is
 * not 200.
 */
package brilavan.proyectos.contumovviascar.Funciones;

import android.content.Context;
import android.net.Uri;

public class FuncBaseDatos {

	private Funciones funciones = new Funciones();
	private Context context=null;

	/**
	 * The context is handed to every Comunicacion so it can reach its preferences and string
	 * resources.
	 */
	public FuncBaseDatos(Context _context) { context = _context; }

	/**
	 * Sends the given value as the NumCelular parameter and returns the server's reply for that
	 * device.
	 */
	public String DevolverDatosCelular(String IMEI){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="JavaSis/default3g.asp?NumCelular="+IMEI;
		return conexion.EnviarTrama(urlquery);
	}
	public String DevolverHistoricoServicio(String idconductor){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="JavaSis/HistServicio.asp?codconductor="+idconductor;

		return conexion.EnviarTrama(urlquery);
	}
	public String ProcesarEstServicio(String codconductor,String codvehiculo,String idServSel,
			String idEquipoCel, String idEstServ){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="javasis/RegServicio.asp?codconductor="+codconductor+"&codvehiculo="+codvehiculo+"&idServicio="+idServSel
				+"&idequipocel="+idEquipoCel+"&idestServ="+idEstServ;

		return  conexion.EnviarTrama(urlquery);
	}
	/**
	 * modo selects the request. "0" sends the service, driver and vehicle ids, and "1" sends only
	 * the service id. Any other value is sent as modo=2, also with only the service id.
	 */
	public String SolicitDatServicio(String modo,String codconductor,String codvehiculo,String idservsel){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery;
		if (modo.compareTo("0")==0)
			{urlquery="javasis/DetServicio.asp?modo=0&idServicio="+idservsel+"&idConductor="+codconductor
					+"&idVehiculo="+codvehiculo;}
		else if (modo.compareTo("1")==0)
			{urlquery="javasis/DetServicio.asp?modo=1&idServicio="+idservsel;}
		else
			{urlquery="javasis/DetServicio.asp?modo=2&idServicio="+idservsel;}

		return  conexion.EnviarTrama(urlquery);
	}
	/**
	 * Any modo other than "0" is sent as modo=1.
	 */
	public String SolicitDatMultDest(String modo,String idservsel){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery;
		if (modo.compareTo("0")==0)
		{urlquery="javasis/DetMultDest.asp?modo=0&idservicio="+idservsel;}
		else
		{urlquery="javasis/DetMultDest.asp?modo=1&idservicio="+idservsel;}

		return  conexion.EnviarTrama(urlquery);
	}
	/**
	 * tipModifServ is parsed as an integer before any request is made, so non-numeric text throws
	 * NumberFormatException to the caller. Values 1 and 3 pick two endpoints that take the same
	 * parameters, and any other number leaves the query empty. Both free-text values are encoded,
	 * and idEstServ and idPuntDest are appended as decimal numbers.
	 */
	public String RegIngDatoServ(String tipModifServ,String codconductor,String codvehiculo,String idServSel,
			int idEstServ,long idPuntDest,String codIngDato,String ValorAd,String ValorAd2){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="";
		switch (Integer.parseInt(tipModifServ)){
		case 1:
			urlquery="javasis/RegIngDato3G.asp?codconductor="+codconductor+"&codvehiculo="+codvehiculo+
				"&idServicio="+idServSel+"&idestServ="+idEstServ+"&idpuntdest="+idPuntDest+
				"&tipdato="+codIngDato+"&dato="+Uri.encode(ValorAd)+"&dato2="+Uri.encode(ValorAd2);
			break;
		case 3:
			urlquery="javasis/RegIngDatoMSM.asp?codconductor="+codconductor+"&codvehiculo="+codvehiculo+
					"&idServicio="+idServSel+"&idestServ="+idEstServ+"&idpuntdest="+idPuntDest+
					"&tipdato="+codIngDato+"&dato="+Uri.encode(ValorAd)+"&dato2="+Uri.encode(ValorAd2);
			break;
		default:break;
		}
		return  conexion.EnviarTrama(urlquery);
	}
	/**
	 * Unlike RegIngDatoServ, this sends no destination point and carries the document type and
	 * series in their own encoded parameters.
	 */
	public String RegIngNumDocumServ(String codconductor,String codvehiculo,String idServSel,int idEstServ,String codIngDato,
			String tipDocum,String serieDocum,String ValorAd){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="javasis/RegIngDato3G.asp?codconductor="+codconductor+"&codvehiculo="+codvehiculo+
				"&idServicio="+idServSel+"&idestServ="+idEstServ+
				"&tipdato="+codIngDato+"&TipDocum="+Uri.encode(tipDocum)+"&SerieDocum="+Uri.encode(serieDocum)+"&dato="+Uri.encode(ValorAd);
		return  conexion.EnviarTrama(urlquery);
	}
	public String DevTipDocSerieDocServ(String codconductor,String codvehiculo,String idServSel){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="javasis/TipDocSerieDocServ.asp?idservicio="+idServSel+"&codconductor="+codconductor+
				"&codvehiculo="+codvehiculo;
		return  conexion.EnviarTrama(urlquery);
	}

	/**
	 * The three DevDatosBusqueda overloads each add one parameter in turn: first the encoded query
	 * text, then the client id, which is sent under the name idempresa.
	 */
	public String DevDatosBusqueda(int comando){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery= "javasis/QueryBusqueda.asp?comando="+comando;
		return conexion.EnviarTrama(urlquery);
	}
	public String DevDatosBusqueda(int comando,String consulta){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery= "javasis/QueryBusqueda.asp?comando="+comando+"&consulta="+Uri.encode(consulta);
		return conexion.EnviarTrama(urlquery);
	}
	public String DevDatosBusqueda(int comando,String consulta,String idcliente){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery= "javasis/QueryBusqueda.asp?comando="+comando+"&consulta="+Uri.encode(consulta)+"&idempresa="+idcliente;
		return conexion.EnviarTrama(urlquery);
	}
	/**
	 * idParadSelec is sent under the name codParadero, and the numeric command as its decimal
	 * text.
	 */
	public String EjecutarComando(int comando,String codconductor,String codvehiculo,String idEquipoCel,String codestUnidad,
			String idParadSelec){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="javasis/EjecCommand.asp?comando="+comando+"&codconductor="+codconductor+"&codvehiculo="+codvehiculo+
				"&idequipocel="+idEquipoCel+
				"&codestUnidad="+codestUnidad+"&codParadero="+idParadSelec;
		return conexion.EnviarTrama(urlquery);
	}
	//*******************************************************************************************
	//*** metodos varios
	//*******************************************************************************************
	public String Comando(int comando, String dato)
	{
		// dato is appended without encoding, so text containing characters such as & or spaces
		// must be encoded by the caller.
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="javasis/command.asp?comando="+comando+"&dato="+dato;
		return conexion.EnviarTrama(urlquery);
	}
	//-------------------------------------------------------------------------------------------
	//funciones para servicios de taller
	//-------------------------------------------------------------------------------------------
	public String RegServicioTaller(String idCliente, String idUsuario, String codconductor,String codvehiculo,
			String idZonaOrig,String idZonaDest, String textNumVale, String EsCredito){
		// Only the voucher number is encoded. EsCredito and the client, user, zone, driver and
		// vehicle ids go through as given.
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="javasis/RegServTaller.asp?idcliente="+idCliente+"&idusuario="+idUsuario+
				"&codvehiculo="+codvehiculo+
				"&codconductor="+codconductor+"&idzonaorig="+idZonaOrig+"&idzonadest="+idZonaDest+
				"&NumVale="+Uri.encode(textNumVale)+"&escredito="+EsCredito;
		return conexion.EnviarTrama(urlquery);
	}
	/**
	 * Returns the pending-services reply for one driver and vehicle pair.
	 */
	public String DevServPendientes(String idconductor,String idvehiculo){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="JavaSis/ServPend.asp?codconductor="+idconductor+"&codvehiculo="+idvehiculo;

		return conexion.EnviarTrama(urlquery);
	}
	
	public String DevMovilParaderoLatLng(String idparadero){
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="JavaSis/DevMovilParaderoLatLng.asp?idParadero="+idparadero;
		return conexion.EnviarTrama(urlquery);
	}
	
	/**
	 * DevolverZonasLatLng and DevolverPoligZonas use the same listing endpoint and differ only in
	 * the modo value, 3 or 4.
	 */
	public String DevolverZonasLatLng()
	{
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="JavaSis/DevListado.asp?modo=3";
		
		return conexion.EnviarTrama(urlquery);
	}
	
	public String DevolverPoligZonas()
	{
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="JavaSis/DevListado.asp?modo=4";
		
		return conexion.EnviarTrama(urlquery);
	}
	
	public String DevDispServMovil()
	{
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="JavaSis/ServDispZonaServRes.asp";
		
		return conexion.EnviarTrama(urlquery);
	}
	
	/**
	 * The numeric service id is concatenated as its decimal text.
	 */
	public String cargarGpsServicio(long idServicio)
	{
		Comunicacion conexion= new Comunicacion(context);
		String urlquery="JavaSis/DevPuntGpsServicio.asp?idServicio="+idServicio;
		
		return conexion.EnviarTrama(urlquery);
	}
	
	
}
