/*
 * Sends GET requests to a server whose address is built once per instance from shared preferences,
 * and returns the response body as a string. The constructor reads the stored host and application
 * path. When the host is not marked fixed, it may first fetch a replacement host from a registry
 * service and save it. EnviarTrama then appends a relative query to that base and reads the reply.
 * Any exception during a request sets a preference flag, so the next instance asks for a new host
 * before connecting.
 */
package brilavan.proyectos.contumovviascar.Funciones;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import brilavan.proyectos.contumovviascar.R;

public class Comunicacion {

	private String url				= ""; 
	public final String TAG 		= "MyPreferences"; 
	/**
	 * Preference store that the constructor reads and that EnviarDatos writes after a failed
	 * request; it stays null when the constructor receives a null context.
	 */
	private SharedPreferences		mPrefs; 
	
	private String tramarespuesta	= "";
	
	private Context context;

	public Comunicacion(Context ctx) {		
		   super(); 
			context = ctx;
			if (context==null) return;
			mPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE); 
			Boolean esipfijo=mPrefs.getBoolean("esipfijo",true); 
			url=mPrefs.getString("urlaplicativo", null);
			String IP=mPrefs.getString("host", "");
					
			// Si la IP no es fija, se pide una nueva cuando hubo error o no hay ninguna guardada
			if (esipfijo==false){ 
				// The flag is stored as text, so it must hold an integer string. Any value above
				// zero, or an empty saved host, triggers a lookup.
				int essolicitarnuevaip=Integer.parseInt(mPrefs.getString("essolicitarnuevaip", "0"));
				if(essolicitarnuevaip>0 | IP.compareTo("")==0)
				{
					String nuevaIp=devolverNewIP();
					// Only a non-empty answer that differs from the saved host replaces it and
					// clears the flag. Otherwise the old host is kept and the flag stays as it
					// was.
					if (nuevaIp.compareTo("")!=0 && nuevaIp.compareTo(IP)!=0)
						{											
							mPrefs.edit().putString("host", nuevaIp).commit();
							mPrefs.edit().putString("essolicitarnuevaip", "0").commit();	
							IP=nuevaIp;
						}
			    }
				}							
			url="http://"+IP+url;
						
	} 
	
	public String EnviarTrama(String urldatos)
	{
		tramarespuesta=EnviarDatos(urldatos);
		return tramarespuesta;
	}
	
	public boolean isFinishing()
	{
		return false;
	}
	
	private String EnviarDatos(String urlquery)
	{
		StringBuffer b = new StringBuffer();
		String buffer="";
		InputStream is =null;
		HttpURLConnection c = null;
		boolean isErrorEscritura=false;
		try 
		{
			URL link ;
			// The base is empty only when the constructor returned early on a null context; the
			// query is then used as the whole URL.
			if (url.compareTo("")!=0)
			{link = new URL(url+urlquery);}
			else 
			{link = new URL(urlquery);}
			System.out.println("Comunicacion: Datos envio -> "+url+urlquery);
			
			c = (HttpURLConnection) link.openConnection();
			c.setConnectTimeout(20000);
			c.setReadTimeout(20000); 
			c.setAllowUserInteraction(false);
			c.setInstanceFollowRedirects(true);
			c.setRequestMethod("GET");		
			c.connect();
			int status = c.getResponseCode();
			switch (status) 
			{
				// Only a 200 reply is read, one byte per char. Any other status returns an empty
				// string without marking an error.
				case HttpURLConnection.HTTP_OK:
					is = new BufferedInputStream(c.getInputStream());
					int data;
					while((data = is.read()) != -1)
					{							
						b.append((char) data);
					}
					buffer=b.toString(); 	
					break;
			}	
		}
		catch (MalformedURLException ex) {
			isErrorEscritura=true;
		 System.out.println("Comunicacion: Error MalformedURLException "+ex.getMessage());
		 }
		 catch (IOException ex) {
			 isErrorEscritura=true;
			 System.out.println("Comunicacion: Error IOException "+ex.getMessage());
		 }
		 catch (Exception ex) {
			 isErrorEscritura=true;
			 System.out.println("Comunicacion: Error Exception "+ex.getMessage());
		 }
		 finally
		 {
				
			try {
				if (is!=null){is.close();}
				if (c!=null) {	c.disconnect();}
			} catch (Exception ex) {}
		 }
		 
		// Tras un error se marca que hay que pedir una nueva IP
		if(isErrorEscritura)
		{
			// Only exceptions set this flag, not non-200 statuses. The next constructor sees a
			// value above zero and requests a new host.
			mPrefs.edit().putString("essolicitarnuevaip", "1").commit();
		}
		return buffer;
	}

	
	public String getUrl() 
	{
		return url;
	}

	/**
	 * Asks the registry service for this client's current host, using the client id from a string
	 * resource. Returns the raw reply body, or an empty string on a non-200 status or an I/O
	 * error.
	 */
	private String devolverNewIP() {
		StringBuffer b = new StringBuffer();
		String idcliente = context.getString(R.string.idregistrocli);
		String apiRequest= "http://www.ip-registry.example/registcontumov/" +
								"solicitardevip.php?idcliente="+idcliente; 
		String respuesta="";
		try{
			URL link = new URL(apiRequest);
			HttpURLConnection c = (HttpURLConnection) link.openConnection();
			c.connect();
			int status = c.getResponseCode();
			switch (status)
			{  
			     case HttpURLConnection.HTTP_OK:
			    	 InputStream is = new BufferedInputStream(c.getInputStream());
			    	 int data;
			    	 while((data = is.read()) != -1)
			    	 {							
			    		 b.append((char) data);
			    	 }
			    	 is.close();
					 respuesta=b.toString();
			}
			c.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	 
		 return respuesta;
	}
	
}
