/*
 * Two blocking helpers that open a URL through URL.getContent: one turns the stream into a
 * Drawable, the other reads and discards the whole response. Both print any exception and close
 * the stream in finally; the image loader returns null on failure.
 */
package com.dalbevio.utils;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

public class SRMisc {
	
	public static Drawable LoadImageFromWebOperations(String url) 
	{
	    InputStream is = null;
	    Drawable d=null;
	    try
	    {
	        is = (InputStream) new URL(url).getContent();
	        d = Drawable.createFromStream(is, "src name");
	        return d;
	    }
	    catch (Exception e)
	    {
	    	System.out.println("Exc=" + e);
	        return null;
	    }
	    finally{
	    	if(is!=null){
	    		try{
	    			is.close();
	    		}catch (Exception e){
	    			
	    		}
	    	}
	    }
	       
	}
	
	public static void request(String url) 
	{
	    InputStream is = null;
	    try
	    {
	        is = (InputStream) new URL(url).getContent();
	        byte[] buff = new byte[1024];
	       
	        int len;
	        // read returns -1 at end of stream, which ends the loop; the bytes are dropped.
	        do{
	        	len = is.read(buff);
	        	
	        }while(len>=0);
	    }
	    catch (Exception e)
	    {
	    	System.out.println("Exc=" + e);
	       
	    }
	    finally{
	    	if(is!=null){
	    		try{
	    			is.close();
	    		}catch (Exception e){
	    			
	    		}
	    	}
	    }
	       
	}

}
