/*
 * Helpers for data handling. They cover a fixed index-to-code table, extracting and joining one
 * column of a two-dimensional string table, splitting delimited text character by character into
 * one- and two-level arrays, array resizing, and updating a count badge on a layered icon.
 * splitString is the core of the splitting. The dblSplitString variants split the outer blocks
 * with it and then split each block again. When no size is given, splitString uses resize to grow
 * its result.
 */
package brilavan.proyectos.contumovviascar.Funciones;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import brilavan.proyectos.contumovviascar.Clases.BadgeDrawable;
import brilavan.proyectos.contumovviascar.R;

public class Funciones {
	/**
	 * Maps a selection index from 0 to 7 through a fixed table, so Seleccion 2 returns 7. Any
	 * other index returns 0.
	 */
	public int RetCodEstUidad(int Seleccion)
	{
		int codEstUnidad = 0;
				
		switch (Seleccion){
			case 0:codEstUnidad = 4;break;
			case 1:codEstUnidad = 10;break;
			case 2:codEstUnidad = 7;break;
			case 3:codEstUnidad = 9;break;
			case 4:codEstUnidad = 3;break;
			case 5:codEstUnidad = 6;break;
			case 6:codEstUnidad = 11;break;
			case 7:codEstUnidad = 8;break;
			default:;break;
		}
		return codEstUnidad;
	}
	/**
	 * Every row must be non-null and have more than columna entries. Null cells come back as empty
	 * strings.
	 */
	public String[] DevolColArray(String[][] ArregloBi, int columna){
		int numfilas = ArregloBi.length;
		String[] auxArray = new String[numfilas];
		for (int i = 0; i < numfilas; i++) {
			if(ArregloBi[i][columna]!=null){
				auxArray[i] = ArregloBi[i][columna];
			}else {
				auxArray[i] = "";
			}
		}
		return auxArray;
	}
	
	/**
	 * Null cells add no text but keep their comma, so column values a, null, c with numfilas 3
	 * give "a,,c". numfilas 0 gives an empty string.
	 */
	public String DevolColArrayToString(String[][] ArregloBi, int columna,int numfilas)
	{
    	String auxArray = "";
		for (int i = 0; i < numfilas; i++) {
			if(ArregloBi[i][columna]!=null){auxArray=auxArray+ArregloBi[i][columna];}
			if (i<(numfilas-1)) {auxArray=auxArray+",";}
		}
		return auxArray;
    }
	// Métodos útiles para conversiones de datos
    public String[][] dblSplitString(String cadena,int dimen1, int dimen2, String firstcar, String secondcar) 
    { 
        // Define la variable auxiliar que devolverá el método
        String[][] bufferRet = new String[dimen1][dimen2];
 
        // Si la cadena a separar es vacía se devuelve
        // el arreglo sin llenar.
        if (cadena.length() > 0) 
        {
        	// Separamos en primer lugar los diferentes bloques
            String[] Lista = splitString(cadena, dimen1 , firstcar);
            // Recorremos el bucle por cada bloque para separarlo más
            for (int t = 0; t < Lista.length; t++) 
            {
            	// Cada bloque se separa en sus subbloques
                bufferRet[t] = splitString(Lista[t] , dimen2 , secondcar);
            }
        }
     
        // Rows past the last block stay as arrays of nulls, and an empty input returns the whole
        // dimen1 by dimen2 table of nulls. A null input throws on length().
        return bufferRet;
    }
    /**
     * Returns null for empty input. Each row is replaced by its own split, so rows can differ in
     * length even though the first block sets the initial width. For example, "a,b;c" split on ";"
     * and then "," gives [[a,b],[c]].
     */
    public String[][] dblSplitString(String cadena,String firstcar, String secondcar) 
    { 
        // Define la variable auxiliar que devolverá el método
    	String[] Lista2;
        String[][] bufferRet = null;
        
        // Si la cadena a separar es vacía se devuelve null.
        if (cadena.length() > 0) 
        {
        	// Separamos en primer lugar los diferentes bloques
            String[] Lista = splitString(cadena, 0 , firstcar);
            // Recorremos el bucle por cada bloque para separarlo más
            for (int t = 0; t < Lista.length; t++) 
            {
            	Lista2 = splitString(Lista[t] , 0 , secondcar);
            	if(bufferRet==null)
            	{
                    bufferRet = new String[Lista.length][Lista2.length];
            	}
                bufferRet[t] = Lista2;
            }
        }
     
        return bufferRet;
    }
    
    public String[] splitString(String cadena, String caracter) 
    {
    	return splitString(cadena,0,caracter);
    }
    /**
     * Compares one character at a time with caracter, so a separator longer than one character
     * never matches. With dimension 0 the result grows by one per separator and ends with
     * separators plus one entries, so "a,b," gives [a, b, ""]. Null or empty input gives a single
     * empty string.
     */
    public String[] splitString(String cadena, int dimension, String caracter) 
    {
    	int contseccion = 0;
    	String auxcad   = "";
    	String[] bufferRet;
    	if(dimension==0)
    	{
    		bufferRet = new String[0];
    	}
    	else
    	{
    		bufferRet = new String[dimension];
    	}
    	
    	if(cadena!=null)
    	{
    		if (cadena.length() > 0) 
    		{
		    	for (int t = 0; t < cadena.length(); t++) 
		        {
		    		if (cadena.substring(t,t+1).compareTo(caracter) == 0)
		    		{
		    			if(dimension==0)
		    	    	{
		    				bufferRet = resize(bufferRet,contseccion+1);
		    				bufferRet[contseccion] = auxcad;
		    				auxcad = "";
		    				contseccion++;
		    	    	}
		    			else
		    			{
		    				// Once the last slot is reached the loop stops. "a,b,c" with dimension
		    				// 2 gives [a, b], and the text after the second comma is dropped.
		    				if(contseccion>=(dimension-1)){break;}//para que solo avance si hay espacio en el array
		    				bufferRet[contseccion] = auxcad;
		    				auxcad = "";
		    				contseccion++;
		    			}
		    		}
		    		else
			    	{
		    			auxcad = auxcad + cadena.substring(t,t+1);
			    	}
		        }
    		}
    	}
    	if(dimension==0)
    	{
	    	bufferRet = resize(bufferRet,contseccion+1);
		}
    	// The text gathered after the last separator, or before the break, always fills the final
    	// slot, which exists because contseccion never passes dimension-1 or the grown size.
    	bufferRet[contseccion] = auxcad;
    	
    	return bufferRet;
    }
    
    /**
     * Copies the first min(size, array.length) entries and leaves any extra slots null; a negative
     * size throws.
     */
    public String[] resize(String[] array, int size)
    {
    	String[]newArray=new String[size];
		if(array.length>0)
		{
			int sizetrasl=0;
			if(size<array.length){sizetrasl=size;}
			else{sizetrasl=array.length;}		
			for (int i=0;i<sizetrasl;i++)
			{
				newArray[i]=array[i];
			}
		}
		return newArray;
    }
	/**
	 * Resizes each row in place and returns the same outer array.
	 */
	public String[][] resize(String[][] array, int size)
    {
		for (int t=0;t<array.length; t++)
		{
			array[t] = resize(array[t],size);
		}
		return array;
    }
	/**
	 * Same as the String version, except that new slots hold 0.0.
	 */
	public double[] resize(double[] array, int size)
    {
    	double[]newArray=new double[size];
		if(array.length>0)
		{
			int sizetrasl=0;
			if(size<array.length){sizetrasl=size;}
			else{sizetrasl=array.length;}		
			for (int i=0;i<sizetrasl;i++)
			{
				newArray[i]=array[i];
			}
		}
		return newArray;
    }
	public String replaceString(String Cadena,String caracter,String newcaracter)
	{
		return Cadena.replace(caracter, newcaracter); 
	}
    
	/**
	 * Reuses the BadgeDrawable already at the badge layer when there is one, otherwise creates
	 * one. mutate is called before the layer is replaced so the change applies to this icon rather
	 * than to every drawable sharing its state.
	 */
	public static void setBadgeCount(Context context, LayerDrawable icon, int count) {

		BadgeDrawable badge;

		// Reuse drawable if possible
		Drawable reuse = icon.findDrawableByLayerId(R.id.ic_msm_dib);
		if (reuse != null && reuse instanceof BadgeDrawable) {
			badge = (BadgeDrawable) reuse;
		} else {
			badge = new BadgeDrawable(context);
		}

		badge.setCount(count);
		icon.mutate();
		icon.setDrawableByLayerId(R.id.ic_msm_dib, badge);
	}
	
}
