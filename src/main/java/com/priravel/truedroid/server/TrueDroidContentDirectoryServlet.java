/*
 * Serves media bytes and album-art thumbnails over HTTP for paths under "/res/" and "/thumb/",
 * with GET and HEAD sharing one handler. doHandleRequest takes the resource id from the path,
 * loads it into a DLNAResource and opens a stream. It then answers with a full 200, a 416, a
 * single-range 206 or a multipart 206, using Jetty's byte-range helpers. writeHeaders sets type,
 * length and Last-Modified on either a Jetty Response or a plain servlet response. The finally
 * block releases the resource and closes the stream, and any Throwable is logged and turned into a
 * 500.
 */
package com.priravel.truedroid.server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.priravel.truedroid.app.TrueDroidAppImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.server.InclusiveByteRange;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.MultiPartOutputStream;

public class TrueDroidContentDirectoryServlet extends TrueDroidServlet {			
	private static final String TAG = "TrueDroidContentDirectoryServlet";
	private static final boolean DBG = false;
	private static final long serialVersionUID = 6585591372911173354L;
		
	public TrueDroidContentDirectoryServlet(Context context) {
		super(context);
	}
	
	/**
	 * True only when at least one Range header is present; the caller turns an empty enumeration
	 * into null, so later code needs only a null check.
	 */
	private boolean hasDefinedRange (Enumeration<String> reqRanges) {
		return reqRanges != null && reqRanges.hasMoreElements();
	}
	
	/**
	 * A length of -1 leaves Content-Length unset and a negative time skips Last-Modified. With
	 * Jetty's Response the long length is set directly. Otherwise a length at or above
	 * Integer.MAX_VALUE, such as 3,000,000,000, is written as a header string because
	 * setContentLength takes an int.
	 */
	@SuppressWarnings("deprecation")
	private void writeHeaders (HttpServletResponse response,String mime, long length,long last) throws IOException{
	    if (mime!=null)
	        response.setContentType(mime);
	    if (response instanceof Response) {
	        Response r=(Response)response;
	        HttpFields fields=r.getHttpFields();
	        if (last>= 0)
	            fields.putDateField(HttpHeaders.LAST_MODIFIED_BUFFER,last);
	        if (length!= -1)
	            r.setLongContentLength(length);
	        writeOptionHeaders(fields);
	    } else {
	        if (last>=0)
	            response.setDateHeader("Last-Modified",last);
	        if (length!=-1){
	            if (length< Integer.MAX_VALUE)
	                response.setContentLength((int)length);
	            else
	                response.setHeader("Content-Length",Long.toString(length));
	        }
	        writeOptionHeaders(response);
	    }
	}
	
	/**
	 * Order is parse path, query resource, open stream, then headers and body. Every early return
	 * still passes through finally, which releases the resource and closes the stream.
	 */
	private void doHandleRequest(HttpServletRequest request,HttpServletResponse response){
	    DLNAResource resource=null;
	    InputStream is=null;
	    String resourceId;
	    try{
	        String method=request.getMethod();
	        String pathInfo=request.getPathInfo();
	        boolean only_head=("HEAD".equals(method));
	        boolean isThumbnail=false;
	        long content_length=0;
	        String mimeType=null;
	        long last_modified=0;
	        if (pathInfo.startsWith("/thumb/")) {
	            isThumbnail=true;
	        }
	        // Any path outside the two prefixes gets a 404 before anything is queried.
	        if (!pathInfo.startsWith("/thumb/") && !pathInfo.startsWith("/res/")){
	            response.sendError(HttpServletResponse.SC_NOT_FOUND);
	            return;
	        }
	        
	        Enumeration<String> reqRanges=request.getHeaders("Range");
	        if (!hasDefinedRange(reqRanges))
	            reqRanges=null;
	        
	        // Skips the prefix, which is 7 characters for "/thumb/" and 5 for "/res/", and cuts at
	        // '?' if one is present; "/res/12$ab" gives "12$ab".
	        int off = isThumbnail ? 7 : 5;
	        int qIndex = pathInfo.indexOf("?");
	        if (qIndex == -1)
	            resourceId = pathInfo.substring(off);
	        else
	            resourceId = pathInfo.substring(off, qIndex);
	        /* rejects ids without a '$' separator */
	        resourceId.substring(0, resourceId.indexOf("$"));
	        /** check dlna resource **/
	        resource=new DLNAResource(TrueDroidAppImpl.getInstance(),null);
	        resource.query(resourceId, false, 0, 0);
           
	        if (resource!=null){
                content_length=resource.getLength();
                last_modified=resource.getLastModified();
                mimeType=resource.getMimeType();
	            // A negative length from the resource means there is nothing to serve, so the
	            // client gets a 404.
	            if (content_length<0){
	                response.sendError(HttpServletResponse.SC_NOT_FOUND);
	                return;
	            }
	            
	            // The album id is the text between the last '/' and the first '$' of the path;
	            // "/thumb/34$x" gives pos 6 and end 9, so the id is "34".
	            if (isThumbnail) {
	                int pos = pathInfo.lastIndexOf("/");
	                int end = pathInfo.indexOf("$");
	                String albumId = pathInfo.substring(pos+1, end);
	                is = resource.makeAlbumArt(albumId);
	            } else {
	               is=resource.getInputStream(0, 0,0);
	            }
	            
	            if (is==null){
	                response.sendError(HttpServletResponse.SC_NOT_FOUND);
	                return;
	            }
	            
	            // Thumbnail and isItemSM streams take their length from available() rather than
	            // from the resource, and their type falls back to or is forced to image/jpeg.
	            if (isThumbnail){
	                content_length=is.available();
	                mimeType = resource.getThumbnailMimeType();
	                if(TextUtils.isEmpty(mimeType)){
	                	mimeType = "image/jpeg";
	                }
	            }else if(resource.isItemSM()){
	            	content_length=is.available();
	            	mimeType = "image/jpeg";
	            }
	            
	            OutputStream os=response.getOutputStream();
	            
	            long start;
	            long byteToReturn;
	            // With no usable Range header the whole stream is sent with 200; for HEAD only the
	            // headers go out.
	            if ( reqRanges==null || !reqRanges.hasMoreElements() || content_length<0){
	                writeHeaders(response,mimeType,content_length,last_modified);
	                response.setStatus(HttpServletResponse.SC_OK);
	                if (!only_head){
	                    IO.copy(is,os);
	                }
	            }else {
	                // Jetty keeps only the ranges that fit inside content_length; an empty result
	                // gets 416 with a Content-Range naming the full length.
	                List ranges=InclusiveByteRange.satisfiableRanges(reqRanges,content_length);
	                if (ranges == null || ranges.size() == 0){
	                    writeHeaders(response,mimeType,content_length,last_modified);
	                    response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
	                    response.setHeader(HttpHeaders.CONTENT_RANGE,InclusiveByteRange.to416HeaderRangeString(content_length));
	                    if (!only_head){
	                        IO.copy(is,os);
	                    }
	                }else if (ranges.size() == 1){
	                    // For "bytes=100-199" on a 1000-byte item, start is 100 and size is 100,
	                    // so Content-Range is "bytes 100-199/1000". The stream is skipped to 100
	                    // and 100 bytes are copied.
	                    InclusiveByteRange singleSatisfiableRange=(InclusiveByteRange)ranges.get(0);
	                    start=singleSatisfiableRange.getFirst(content_length);
	                    byteToReturn=singleSatisfiableRange.getSize(content_length);
	                    writeHeaders(response,mimeType,byteToReturn,last_modified);
	                    response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
	                    response.setHeader(HttpHeaders.CONTENT_RANGE,singleSatisfiableRange.toHeaderRangeString(content_length));
	                    if (!only_head){
	                        is.skip(start);
	                        IO.copy(is,os,byteToReturn);
	                    }
	                }else {
	                    // Length -1 keeps Content-Length unset here, because the multipart total
	                    // is computed below and set by hand.
	                    writeHeaders(response,null,-1,last_modified);
	                    MultiPartOutputStream multi=new MultiPartOutputStream(os);
	                    response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
	                    String ctp;
	                    // A "Request-Range" header selects the "multipart/x-byteranges" type;
	                    // otherwise the standard "multipart/byteranges" is used.
	                    if (request.getHeader(HttpHeaders.REQUEST_RANGE)!=null)
	                        ctp="multipart/x-byteranges; boundary=";
	                    else
	                        ctp="multipart/byteranges; boundary=";
	                    response.setContentType(ctp+multi.getBoundary());
	                    long pos=0;
	                    
	                    long length = 0;
	                    String[] header = new String[ranges.size()];
	                    for (int i=0;i<ranges.size();i++){
	                        InclusiveByteRange ibr=(InclusiveByteRange)ranges.get(i);
	                        header[i] = ibr.toHeaderRangeString(content_length);
	                        length += (i > 0 ? 2 : 0) + 2 + multi.getBoundary().length() + 2 + HttpHeaders.CONTENT_TYPE.length() + 2 + mimeType.length() + 2 + HttpHeaders.CONTENT_RANGE.length() + 2 + header[i].length() + 2 + 2 + (ibr.getLast(content_length)-ibr.getFirst(content_length))+1; 
	                    }
	                    length += 2 + 2 + multi.getBoundary().length() + 2 + 2;
	                    response.setHeader(HttpHeaders.CONTENT_LENGTH,Long.toString(length));
	                    
	                    /* If is HEAD Request jump Response stream data transmission */
	                    if (!only_head){
	                        // pos tracks how far the stream has been read. A range starting before
	                        // pos reopens the stream from byte 0; a later one skips forward. For
	                        // ranges 500-599 then 0-99, the first leaves pos at 600, so the second
	                        // reopens the stream and copies bytes 0 to 99.
	                        for (int i=0;i<ranges.size();i++){
	                            InclusiveByteRange ibr=(InclusiveByteRange)ranges.get(i);
	                            multi.startPart(mimeType,new String[] {HttpHeaders.CONTENT_RANGE + ": " + header[i]});
	                            start=ibr.getFirst(content_length);
	                            byteToReturn=ibr.getSize(content_length);
	                            if (is!=null){
	                                if (start<pos){
	                                	is.close();
	                                	is=null;
	                                    if (isThumbnail){
	                                        is=resource.makeAlbumArt(resourceId.substring(0, resourceId.indexOf("$")));
	                                    }else{
	                                        is=resource.getInputStream(0, 0,0);
	                                    }
	                                    pos=0;
	                                }
	                                if (pos<start){
	                                    is.skip(start-pos);
	                                    pos=start;
	                                }
	                                IO.copy(is,multi,byteToReturn);
	                                pos+=byteToReturn;
	                            }
	                        }
	                    }
	                    // Closing the multipart stream writes the final boundary that the length
	                    // sum above already counted.
	                    multi.close();
	                }
	            }
	        }
	    }catch (Throwable t){
	        Log.e(TAG,"",t);
	        try {
	            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	        } catch (IOException e) {
	            Log.e(TAG,"",e);
	        }
	    }finally{
	        if (resource!=null)
	            resource.releaseResource();
	        if (is!=null)
	            try {
	                is.close();
	            } catch (IOException e) {
	                Log.e(TAG,"",e);
	            }
	    }
	}
	
	/**
	 * HEAD shares the GET path; only_head suppresses every body copy but keeps the headers and
	 * status.
	 */
	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doHandleRequest(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doHandleRequest(request, response);
	}

	/**
	 * POST writes nothing and leaves the response as the container builds it.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	}

}
