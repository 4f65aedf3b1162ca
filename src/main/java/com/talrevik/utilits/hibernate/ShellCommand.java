/*
 * Runs shell commands through a new sh process and returns the combined error and normal output as
 * text. Force-stop requests and the daemon check go through files under /data/local/tmp: a package
 * name written to one file, and a process id read from another then looked up with ps. Queued
 * force-stop requests share a single background thread, so they run one at a time in the order
 * submitted.
 */
package com.talrevik.utilits.hibernate;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShellCommand {
	
	/**
	 * One worker thread, so queued force-stop writes never overlap.
	 */
	private static ExecutorService executor=Executors.newSingleThreadExecutor();
	
	public static String cmdForceStop(final String target) {
		// The result is the shell output, normally empty for a redirected echo unless the shell
		// reports an error.
		return cmdForResult("echo \""+target+"\" > /data/local/tmp/wuh_pkg.txt");
	}
	
	/**
	 * Returns at once; the shell output is only logged when the queued task finishes.
	 */
	public static void cmdForceStopPending(final String target) {
		try {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					Log.i("HIB", "done:"+cmdForceStop(target));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean cmdCheckDaemon() {
		// The daemon counts as alive when ps output for the recorded pid contains that pid; an
		// empty pid file means no daemon.
		String pid=cmdForResult("cat /data/local/tmp/wuh_pid.txt");
		// Trimming drops the trailing newline from cat, so a blank pid file yields an empty
		// string.
		pid=pid.trim();
		if (pid.isEmpty()) return false;
		String ps=cmdForResult("ps "+pid);
		return ps.contains(pid);
	}

	public static String cmdForResult(String... commands) {
	   String res="";
	   DataOutputStream outputStream = null;
	   InputStream response = null;
	   InputStream errorResponse = null;
	   try{
		  // Builds a log line per command, prefixed with "$> "; the text is then cleared so it
		  // never reaches the result.
		  for (String s:commands)
			  res=res+"$> "+s+"\n";
		  Log.i("HIB", res);
		  res="";
		  Process su=Runtime.getRuntime().exec("sh");
	      errorResponse=su.getErrorStream();
	      outputStream= new DataOutputStream(su.getOutputStream());
	      response = su.getInputStream();
	      for (String s:commands) {
	    	  outputStream.writeBytes(s+"\n");
		      outputStream.flush();
	      }
	      // Sending exit makes sh terminate, which lets waitFor return.
	      outputStream.writeBytes("exit\n");
	      outputStream.flush();
	      try {
				su.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	      // Both streams are read after the process ends; the result is error text plus a newline,
	      // followed by normal output.
	      String error = readFully(errorResponse);
	      if (!TextUtils.isEmpty(error)) {
	    	  res=res+error+"\n";
	      }
	      res=res+readFully(response);
	   } catch (IOException e){
	    	e.printStackTrace();
	    	Throwable c=e.getCause();
	    	if(c!=null)
	    		res=c.getClass().getSimpleName()+" "+c.getMessage()+"\n";
	    	res = res + e.getClass().getSimpleName()+" "+e.getMessage();
	   } finally{
	      try{
	         if(outputStream!=null){
	    		  outputStream.close();
	        }
	         if(response!=null){
	        	 response.close();
	         }
	         if(errorResponse!=null){
	        	 errorResponse.close();
	         }
	      } catch (IOException e){
		    	e.printStackTrace();
		    	Throwable c=e.getCause();
		    	if(c!=null)
		    		res=c.getClass().getSimpleName()+" "+c.getMessage()+"\n";
		    	res= res + e.getClass().getSimpleName()+" "+e.getMessage();
		    }
	   }
	   return res;
	}
	
	/**
	 * Reads the stream to its end in 1024-byte chunks and decodes the collected bytes as UTF-8.
	 */
	private static String readFully(final InputStream is) throws IOException {
	    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    final byte[] buffer = new byte[1024];

	    for (int length = 0; (length = is.read(buffer)) != -1;) {
	        baos.write(buffer, 0, length);
	    }

	    return baos.toString("UTF-8");
	}
	

}
