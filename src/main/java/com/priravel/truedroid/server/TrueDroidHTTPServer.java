/*
 * Runs a background accept loop that hands each incoming connection to a
 * TrueDroidHTTPRequestHandler on its own thread. start() launches the loop once. stop() sets the
 * stop flag, closes the server socket so a blocked accept() fails, and interrupts the thread.
 * getPort() reports the port actually bound.
 */
package com.priravel.truedroid.server;

import android.util.Log;

import com.priravel.truedroid.app.TrueDroidAppConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ClosedByInterruptException;

public class TrueDroidHTTPServer implements Runnable{
	
	private static final boolean DBG 				= false;
	static final String TAG 						= "TrueDroidHTTPServer";
	
	/**
	 * Static and volatile: shared by every instance, and read both by the server thread and by
	 * callers of stop().
	 */
	private static volatile ServerSocket sServerSocket = null;
	
	private int mPort								= TrueDroidAppConfig.CONTENT_HTTP_SERVER_DEFAULT_PORT;
	private volatile boolean mStop 					= false;
	private Thread mThread						= null;
	
	public void start() {
		mStop = false;
		if(mThread == null) {
			mThread = new Thread(this);
			mThread.start();
		}
	}
	
	public void stop() {
		mStop = true;
		if ( sServerSocket != null )
		{
			try{
				sServerSocket.close();
				sServerSocket = null;
			}catch(IOException e)
			{e.printStackTrace();}
			finally
			{
				sServerSocket = null;			
			}
		}
		if(mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}
	
	@Override
	public void run() {
		try {
			// Waits in 5-second steps while a server socket is still open, so the new loop binds
			// only after the previous one has released it.
			while(!mStop && sServerSocket != null) {
				Thread.sleep(5000);
			}
		}
		catch(InterruptedException e) {
			e.printStackTrace();
			return;
		}
		try {
			// Tries the configured port first; if binding fails, port 0 lets the system pick any
			// free port, which is then stored in mPort.
			sServerSocket = new ServerSocket(mPort, 0, null);
		}
		catch(IOException e) {
			try {
				//send argument 0 to assign a random free port
				sServerSocket = new ServerSocket(0, 0, null);
				mPort = sServerSocket.getLocalPort();
			} catch (IOException ex) {
				ex.printStackTrace();
				Log.e(TAG,Thread.currentThread().getName() + " run()=> http server can't be started"
						+ "becasue failure to create ServerSocket for http server");
				sServerSocket = null;
				return;
			}
		}
		// stop() may null the shared socket at any time, so each round works on its own reference.
		ServerSocket server;
		while(!mStop && (server = sServerSocket) != null) {			
			try {	
				Socket socket = server.accept();
				TrueDroidHTTPRequestHandler handler = new TrueDroidHTTPRequestHandler(socket);
				Thread thread = new Thread(handler);
				thread.start();
			}
			catch(ClosedByInterruptException e) {
				e.printStackTrace();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			catch(OutOfMemoryError e) {
				e.printStackTrace();
			}
			finally {
				// After a stop request, closes the socket used in this round and clears the shared
				// field, so the loop condition fails.
				if(mStop && sServerSocket != null) {
					try{
						server.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						sServerSocket = null;
					}
					Log.e(TAG,Thread.currentThread().getName() + " run()=> http server has been closed "
							+ "becasue the user interrupt this http server thread");
				}
			}
		}
		if(sServerSocket != null){
			try{
				sServerSocket.close();
				sServerSocket = null;
			}catch(IOException e)
			{e.printStackTrace();}
			finally
			{
				sServerSocket = null;			
			}
		}
	}

	public int getPort () {
		return mPort;
	}
}
