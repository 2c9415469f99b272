/*
 * Serves one accepted HTTP connection. The handler reads the request line and then the header
 * lines byte by byte, and builds a TrueDroidHTTPRequest from the request line. It copies
 * recognised headers onto that request: byte ranges, DLNA flags, UPnP event-subscription fields,
 * upload names and client type. The empty line after the headers ends parsing, and the request
 * then writes its own reply to the socket's output stream, reading any body from the same buffered
 * input. When run ends, the socket is closed and the request's resources are released.
 */
package com.priravel.truedroid.server;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

public class TrueDroidHTTPRequestHandler implements Runnable {
	
	private static final boolean DBG						= false;
	static final String  TAG							 	= "TrueDroidHTTPRequestHandler";
	public static final int SOCKET_BUF_SIZE 			 		= 32768;
	private Socket mSocket 									= null;
	private OutputStream mOutput 				 			= null;
	private BufferedInputStream mBufReader 					= null;
	private String thread 									= null;
	/**
	 * Reused by every readLine call and reset at the start of each one, so lines must be read from
	 * a single thread; 1024 is only the starting capacity and the buffer grows for longer lines.
	 */
	ByteArrayOutputStream lineBuf							= new ByteArrayOutputStream(1024);
	
	/**
	 * Takes the socket's streams once, up front. Wrapping the input in a BufferedInputStream makes
	 * readLine's one-byte reads cheap, and the same stream is later handed to answer().
	 */
	public TrueDroidHTTPRequestHandler(Socket socket) throws IOException {		
		mSocket = socket;
		mOutput = socket.getOutputStream();
		mBufReader = new BufferedInputStream(socket.getInputStream());
	}
	
	@Override
	public void run() {
		String strDataLine = "";
		TrueDroidHTTPRequest request = null;
		
		try {
			// The first line is expected to be the request line, for example "GET /a.mp3
			// HTTP/1.1"; it creates the request that later header lines write into.
			strDataLine = mSocket == null ? null : readLine(mBufReader, lineBuf);
			
			// read header lines until the empty line that ends the header block
			while(mSocket != null && strDataLine != null && strDataLine.length() > 0) {
				// This client-type check runs outside the inner try, and the same line still falls
				// through to the tokenised parsing below. PlayStation maps to renderer 1, Xbox or
				// Xenon to 2.
				if(strDataLine != null && strDataLine.toUpperCase().startsWith("USER-AGENT:")) {
					if (strDataLine.toUpperCase().contains("PLAYSTATION")) {
						request.setMediaRenderer(1);
					}
					else if (strDataLine.toUpperCase().contains("XBOX") || strDataLine.toUpperCase().contains("XENON")) {
						request.setMediaRenderer(2);
					}
				}
				else if(strDataLine != null && strDataLine.toUpperCase().startsWith("X-AV-CLIENT-INFO")) {
		            if (strDataLine.toUpperCase().contains("PLAYSTATION")) {
		                request.setMediaRenderer(1);
		            }
				}
				
			try {
				StringTokenizer s = new StringTokenizer(strDataLine);
				String firstToken = s.nextToken();
				// Only a request line starts with one of these methods, or with any token ending
				// in _POST. Every other line is treated as a header and matched by substring in
				// the order below, so the first matching branch wins.
				if(!(	   firstToken.equals("GET")
						|| firstToken.equals("POST")
						|| firstToken.equals("HEAD")
						|| firstToken.equals("SUBSCRIBE")
						|| firstToken.equals("UNSUBSCRIBE")
						|| firstToken.equals("MY-GET")
						|| firstToken.endsWith("_POST"))) {
					
						if (request != null && firstToken.toUpperCase().equals("SOAPACTION:")) {
							request.setSoapaction(s.nextToken());
						}
						
						else if(strDataLine.toUpperCase().contains("CONTENT-LENGTH:")) {
							// Takes everything after "CONTENT-LENGTH: " (16 characters), so
							// "Content-Length: 1234" gives 1234; a malformed number throws and the
							// catch below skips the line.
							int filelength = Integer.parseInt(
									strDataLine.substring(strDataLine.toUpperCase().indexOf("CONTENT-LENGTH: ") + 16)
							);
							request.setFileLength(filelength);
						}
						else if(strDataLine.toUpperCase().indexOf("RANGE: BYTES=") > -1) {
							// "Range: bytes=500-999" gives low 500 and high 999. "bytes=500-"
							// gives high -1, meaning open-ended, and "bytes=-200" gives low 0 and
							// high 200.
							String rangeSpec = strDataLine.substring(strDataLine.toUpperCase().indexOf("RANGE: BYTES=") + 13).trim();
							if(rangeSpec != null && !rangeSpec.equals("")) {
								String rangePart = rangeSpec.substring(0, rangeSpec.indexOf("-"));
								if(rangePart != null && !rangePart.equals("")) {
									long lowRange = Long.parseLong(rangePart);
									request.setLowRange(lowRange);
								}
								else {
									request.setLowRange(0);
								}
								
								rangePart = rangeSpec.substring(rangeSpec.indexOf("-") + 1);
								if(rangePart != null && !rangePart.equals("")) {
									long highRange = Long.parseLong(rangePart);
									request.setHighRange(highRange);
								}
								else {
									request.setHighRange(-1);
								}
							}
						}
						else if(strDataLine.toUpperCase().indexOf("TRANSFERMODE.DLNA.ORG:") > -1) {
							request.setTransferMode(strDataLine);
						}
						else if(strDataLine.toUpperCase().indexOf("GETCONTENTFEATURES.DLNA.ORG:") > -1) {
							// "getcontentFeatures.dlna.org: 1" stores 1, and any other integer
							// stores -1.
							int val = Integer.parseInt(
									strDataLine.substring(strDataLine.toUpperCase().indexOf("GETCONTENTFEATURES.DLNA.ORG: ") + 29)
							);
							request.setContentFeatures((val == 1) ? 1 : -1);
						}
						else if(strDataLine.toUpperCase().indexOf("HOST:") > -1 && request != null) {
							String strHost = strDataLine.substring(strDataLine.toUpperCase().indexOf("HOST: ") + 6);
							request.setHost(strHost);
						}
						
						else if(strDataLine.toUpperCase().indexOf("REALTIMEINFO.DLNA.ORG: DLNA.ORG_TLAG=") > -1) {
							request.setRealTime(true);
						}
						
						else if(strDataLine.toUpperCase().indexOf("PLAYSPEED.DLNA.ORG: SPEED=") > -1) {
							request.setPlaySpeed(true);
						}
						
						else if(strDataLine.toUpperCase().indexOf("TIMESEEKRANGE.DLNA.ORG: NPT=") > -1) {
							request.setTimeseek(true);
						}
						else if(strDataLine.toUpperCase().indexOf("TIMESEEKRANGE.DLNA.ORG : NPT=") > -1) {
							request.setTimeseek(true);
						}
						
						// subscribe
							
	                    else if (strDataLine.toUpperCase().contains("CALLBACK:")) {
	                        // Keeps the URL text between the first '<' and the first '>' of the
	                        // line.
	                        String callback = strDataLine.substring(strDataLine.indexOf("<") + 1, strDataLine.indexOf(">"));
	                        request.setCallback(callback);
	                    }							
							
	                    else if (strDataLine.toUpperCase().contains("TIMEOUT:")) {
	                        // "Timeout: Second-1800" gives 1800 and "Second-infinite" gives -1;
	                        // the value is whatever follows "SECOND-".
	                        String timeout = strDataLine.substring(strDataLine.toUpperCase().indexOf("SECOND-") + 7);
	                        if (timeout.toUpperCase().equals("INFINITE")) {
	                            request.setTimeout(-1);
	                        } else {
	                            request.setTimeout(Integer.parseInt(timeout));
	                        }
	                    }
	                    
	                    else if ((strDataLine.toUpperCase().contains("SID: ")) && (strDataLine.toUpperCase().indexOf("SID: ") == 0)) {
	                        String sid = strDataLine.substring(strDataLine.indexOf("SID: uuid:") + 10);
	                        request.setSID(sid);
	                    }
	                    
	                    else if (request != null && strDataLine.toUpperCase().contains("EXPECT: ")) {
	                        // indexOf("") is 0, so this drops the first 8 characters, "Expect: ",
	                        // turning "Expect: 100-continue" into "100-continue".
	                        String expect = strDataLine.substring(strDataLine.indexOf("") + 8);
	                        request.setExpect(expect);
	                    }
	                    
						else if(strDataLine.toUpperCase().contains("ACCEPT-LANGUAGE:")) {
							request.setLang(true);
						}
	                    else if(strDataLine.toUpperCase().contains("CONNECTION: KEEP-ALIVE")) {
	                        request.setKeepAlive(true);
	                    }	                    
	                    else if (strDataLine.toUpperCase().startsWith("NT:")) {
	                        String nt = strDataLine.substring(strDataLine.toUpperCase().indexOf("NT: ") + 4);
	                        request.setNT(nt);
	                    }
                        
						// UPLOAD Handle
	                    else if (strDataLine.toUpperCase().contains("CONTENT-DISPOSITION")) {

                            // Needs exactly three ';' parts: for form-data; parent="dir";
                            // filename="a.mp3" the third part yields a.mp3 and the second yields
                            // dir, each cut at its last quote.
                            String[] paths = strDataLine.split(";");
                            if (paths != null && paths.length == 3) {
                                String fileName = paths[2].substring(paths[2].toUpperCase().indexOf("FILENAME=\"") + 10);
                                fileName = fileName.substring(0, fileName.lastIndexOf("\""));
                                String parentName = paths[1].substring(paths[1].toUpperCase().indexOf("PARENT=\"") + 8);
                                parentName = parentName.substring(0, parentName.lastIndexOf("\""));
                                
                                request.setUploadFileName(fileName);
                                request.setUploadParent(parentName);                                
                            }
	                        
	                    }                    
						
				}
				else {
						// "GET /a.mp3 HTTP/1.0" creates a request for "a.mp3", dropping the path's
						// leading character, and marks it HTTP/1.0; MY-GET requests are created
						// but given status 405.
						request = new TrueDroidHTTPRequest(firstToken, s.nextToken().substring(1));
						if(firstToken.equals("MY-GET")) {
							request.setErrorCode(405);
						}
						if(s.hasMoreTokens() && s.nextToken().equals("HTTP/1.0")) {
							request.setHttp10(true);
						}
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				// readLine returns "" at end of stream, never null, so a closed connection ends
				// the loop just like the blank line after the headers.
				strDataLine = readLine(mBufReader, lineBuf);
				Log.d(TAG,strDataLine);
			}			
			
			if(request != null) {
				// Passes the same buffered input so that reading a body, such as an upload of the
				// given Content-Length, continues from where header reading stopped.
				request.answer(mOutput, mBufReader);
			}
		}
		catch(IOException e) {
			// On an I/O failure while reading or answering, closes the request's input stream and
			// the socket; the finally block still runs afterwards.
			if (request != null) {
				if (request.getInputStream() != null) {
					try {
						request.getInputStream().close();
					}
					catch(IOException ex) {
						
					}
				}
			}
			if (mSocket != null) {
				try {
					mSocket.close();
					
				}
				catch(IOException ex) {
					
				}
				mSocket = null;
			}
			return;
		}
		catch(NullPointerException e){
			e.printStackTrace();
			return;
		}
		catch(StringIndexOutOfBoundsException e){
			e.printStackTrace();
			return;
		}
		catch(IllegalStateException e){
			e.printStackTrace();
			return;
		}
		catch(OutOfMemoryError e) {
			e.printStackTrace();
			return;
		}
		catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			return;
		}
		finally {
			// Closes the socket and clears the field; the wait below loops only while a socket
			// reference remains open, polling every 50 ms before the request frees its resources.
			try{
				if(mSocket != null){
					mSocket.close();
					mSocket = null;
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
			
			if (request != null) {
				
				while( mSocket != null && !mSocket.isClosed() ) {
					try {
						Thread.sleep(50);
					}
					catch (InterruptedException e) {
					}
				}
				request.releaseResource();
			}
		}
	}
	
	/**
	 * Reads one byte at a time until '\n' or end of stream and drops every '\r', so CRLF and bare
	 * LF endings give the same line without a terminator. At end of stream, whatever was collected
	 * is returned, possibly "". Bytes become a String using the platform default charset.
	 */
	private String readLine(BufferedInputStream in, ByteArrayOutputStream lineBuf) throws IOException {
		int len = 0;
		byte[] readBuf = new byte[1];
		
		try {
			lineBuf.reset();
			len = in.read(readBuf);
			while (len > 0 && readBuf[0] != '\n') {
				if (readBuf[0] != '\r')
					lineBuf.write(readBuf[0]);
				
				len = in.read(readBuf);
			}
		}
		catch (InterruptedIOException ex) {
			throw ex;
		}
		catch (IOException ex){
			throw ex;
		}
		return lineBuf.toString();
	}
	
}
