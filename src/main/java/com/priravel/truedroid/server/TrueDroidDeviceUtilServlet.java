/*
 * Reports the free bytes, as decimal text, of the storage holding a folder when called with
 * action=getAvailableSpace. Any exception, such as a missing path, becomes a 404.
 */
package com.priravel.truedroid.server;

import android.content.Context;
import android.os.StatFs;

import com.priravel.truedroid.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TrueDroidDeviceUtilServlet extends TrueDroidServlet {
	private static final long serialVersionUID = 8422479421624837091L;
	private final String ACTION_GET_AVAILABLE_SPACE = "getAvailableSpace";
	private final Context mContext;
	
	public TrueDroidDeviceUtilServlet(Context context) {
		super(context);
		mContext = context;
	}
	
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	try{
        
    		String action = request .getParameter("action");
    		
    		if(ACTION_GET_AVAILABLE_SPACE.equals(action)){
    			long availableSize = 0;
    			String path = request .getParameter("path");
    			DLNAResource res = new DLNAResource(mContext, null);
    			
    			// The requested path is turned into a real folder path before it is matched
    			// against the storage roots.
    			path = res.getRealFolderPath(path);
    			
    			File targetExternal = null;
    			
    			ArrayList<File> externalStorages = StorageUtil.buildAllExternalStorages();
    			
        		// Stops at the first storage root contained in the path; if none matches,
        		// targetExternal is left at the last entry, and it stays null only for an empty
        		// list.
        		for(File external:externalStorages){
    				targetExternal = external;
        			
    				if(path.contains(targetExternal.getAbsolutePath())){
    					break;
    				}
        		}
        		
        		if(targetExternal != null && targetExternal.exists()){
    				// Free space is block size times available blocks, as a long; 4096 × 1,000,000
    				// gives 4,096,000,000, which would overflow an int.
    				StatFs stat = new StatFs(path);
    				long nBlockSize = stat.getBlockSize();
    				long nAvailableBlocks = stat.getAvailableBlocks();
    				
    				availableSize= nBlockSize * nAvailableBlocks;
        		}
    			
    			response.getOutputStream().write((availableSize+"").getBytes());
    			response.getOutputStream().flush();
    		}
    	}catch (Exception e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

}
