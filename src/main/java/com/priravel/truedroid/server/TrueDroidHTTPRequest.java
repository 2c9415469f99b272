/*
 * Holds the parsed headers of one HTTP request for a DLNA media server and writes the response to
 * a caller-supplied stream. The constructor stores the method and path, and the setters fill in
 * header values. answer() then chooses a status line and, for GET or HEAD on a path containing
 * "$", resolves a resource id through a lazily created DLNAResource, checks the range and transfer
 * mode, writes the headers and streams the body through sendBytes, which closes the output. POST
 * requests are handed to HttpUploadManager and answered with no body. releaseResource() frees the
 * DLNAResource when the request is done.
 */
package com.priravel.truedroid.server;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.upload.HttpUploadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This represents a HTTP request.
 * 
 * Allows to answer it.
 */

public class TrueDroidHTTPRequest {

	private static final String TAG = "TrueDroidHTTPRequest";

	// Where the output will be sent.
	private OutputStream mOutput = null;

	/**
	 * Size of a POST upload, passed to HttpUploadManager before the upload starts.
	 */
	private long mFileLength;

	// Arguments and variables.
	private String mMethod = null;
	private String mArgument = null;

	private static SimpleDateFormat mSdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);

	private int READ_PERIOD = 1000;
	/**
	 * Basic answer string.
	 */
	private static final String HTTP_200_OK = "HTTP/1.1 200 OK";
	private static final String HTTP_200_OK_10 = "HTTP/1.0 200 OK";
	private static final String HTTP_206_OK = "HTTP/1.1 206 Partial Content";
	private static final String HTTP_206_OK_10 = "HTTP/1.0 206 Partial Content";
	private static final String HTTP_207_OK = "HTTP/1.1 207 KeepAliveFailure";
	private static final String HTTP_400_ERROR = "HTTP/1.1 400 Incompatible header fields";
	private static final String HTTP_404_ERROR = "HTTP/1.1 404 File or Directory not found";
	private static final String HTTP_412_ERROR = "HTTP/1.1 412 Precondition Failed";
	private static final String HTTP_416_ERROR = "HTTP/1.1 416 Requested Range Not Satisfiable";
	private static final String HTTP_405_ERROR = "HTTP/1.1 405 Method not allowed";
	private static final String HTTP_500_ERROR = "HTTP/1.1 500 Internal Server Error";
	private static final String HTTP_708_ERROR = "HTTP/1.1 708 Unsuppoted";
	private static final String HTTP_720_ERROR = "HTTP/1.1 720 Cannot process the request";
	private static final String HTTP_406_ERROR = "HTTP/1.1 406 Not Acceptable";
	
	private static final String CONTENT_TYPE = "Content-Type: text/xml";
	private static final String CONTENT_TYPE_UTF8 = "CONTENT-TYPE: text/xml; charset=\"utf-8\"";
	private static final String CRLF = "\r\n";

	private DLNAResource mResource = null;

	private String mSoapAction = null;
	private String mContent = null;
	
	private String mObjectID = null;
	private int mStartingIndex = 0;
	private int mRequestCount = 0;
	private String mBrowseFlag = null;
	private String mFilter = null;
	
	private String mContainerID = null;
	private String mSearchCriteria = null;
	private String mSortCriteria = null;
	/**
	 * Byte range bounds; a high bound of -1 means an open end, which answer() later replaces with
	 * the resource length.
	 */
	private long mLowRange = 0;
	private long mHighRange = 0;
	private InputStream mInputStream = null;
	private int mMediaRenderer = 0;
	private String mCallback = "";
	private int mTimeout = 0;
	private String mSid = "";
	private boolean mSendLang = false;
	private String mHost = null;
	private boolean mHttp10 = false;
	private boolean mTimeseek = false;
	private boolean mPlaySpeed = false;
	private boolean mRealTime = false;
	private String mTransferMode = null;
	private int mContentFeatures = 0;
	/**
	 * Upload target: a file name relative to mUploadParent, which holds an already mapped folder
	 * path.
	 */
	private String mUploadFileName = null;
	private String mUploadParent = null;
	private String thread = null;
	private String mExpect = "";
	private int mErrorCode = 0;
	private boolean mKeepAlive = false;
	private String mNT = null;
	
	public String getSID() {
		return mSid;
	}
	public void setSID(String sid) {
		if(sid != null) {
			mSid = sid;
		}
	}
	public String getExpect(){
		return mExpect;
	}
	public void setExpect(String expect){
		if(expect != null){
			mExpect = expect;
		}
	}
	public void setLang(boolean send) {
		mSendLang = send;
	}
	public void setErrorCode(int code) {
		mErrorCode = code;
	}
	public void setKeepAlive(boolean keep) {
		mKeepAlive = keep;
	}
	
	public boolean getKeepAlive() {
		return mKeepAlive;
	}
	
	public String getCallback() {
		return mCallback;
	}
	public void setCallback(String callback) {
		if(callback != null) {
			mCallback = callback;
		}
	}
	
	public void setNT(String nt) {
		mNT = nt;
	}
	
	public String getNT() {
		return mNT;
	}
	
	public int getTimeout() {
		return mTimeout;
	}
	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}
	public int getMediaRenderer() {
		return mMediaRenderer;
	}
	public void setMediaRenderer(int mediaRenderer){
		mMediaRenderer = mediaRenderer;
	}
	public InputStream getInputStream() {
		return mInputStream;
	}
	public long getLowRange() {
		return mLowRange;
	}
	public void setLowRange(long lowRange) {
		mLowRange = lowRange;
	}
	public String getTransferMode() {
		return mTransferMode;
	}
	public void setTransferMode(String transferMode) {
		if(transferMode != null) {
			mTransferMode = transferMode;
		}
	}
	public String getHost() {
		return mHost;
	}
	public void setHost(String host) {
		mHost = host;
	}
	public int getContentFeatures() {
		return mContentFeatures;
	}
	public void setContentFeatures(int val) {
		mContentFeatures = val;
	}
	public String getUploadFileName() {
		return mUploadFileName;
	}
	public void setUploadFileName(String fileName){
		mUploadFileName = fileName;
	}
	public String getUploadParent() {
		return mUploadParent;
	}
	/**
	 * The folder passes through getResource().getRealFolderPath, so calling this setter creates
	 * the DLNAResource if it does not yet exist.
	 */
	public void setUploadParent(String val) {
		mUploadParent = getResource().getRealFolderPath(val);
	}
	public long getFileLength() {
		return mFileLength;
	}
	public void setFileLength(long val) {
		mFileLength = val;
	}
	public boolean getTimeseek() {
		return mTimeseek;
	}
	public void setTimeseek(boolean timeseek) {
		mTimeseek = timeseek;
	}
	public boolean getPlaySpeed() {
		return mPlaySpeed;
	}
	public void setPlaySpeed(boolean PlaySpeed) {
		mPlaySpeed = PlaySpeed;
	}
	public boolean getRealTime() {
		return mRealTime;
	}
	public void setRealTime(boolean RealTime) {
		mRealTime = RealTime;
	}
	public long getHighRange() {
		return mHighRange;
	}
	public void setHighRange(long highRange) {
		mHighRange = highRange;
	}
	public boolean isHttp10() {
		return mHttp10;
	}
	public void setHttp10(boolean http10) {
		mHttp10 = http10;
	}
	/**
	 * get soapaction
	 * 
	 */
	public String getSoapaction(){
		return mSoapAction;
	}
	/**
	 * set soapaction
	 * 
	 * @param soapAction
	 */
	public void setSoapaction(String soapAction) {
		if(soapAction != null) {
			mSoapAction = soapAction;
		}
	}
	/**
	 * get mContent
	 * 
	 */
	public String getTextContent(){
		return mContent;
	}
	/**
	 * set mContent
	 * 
	 * @param content
	 */
	public void setTextContent(String content) {
		if(content != null) {
			mContent = content;
		}
	}
	/**
	 * getMethod
	 * 
	 * @return String
	 */
	public String getMethod() {
		return mMethod;
	}

	/**
	 * getArgument
	 * 
	 * @return String
	 */
	public String getArgument() {
		return mArgument;
	}



	/**
	 * answer
	 * 
	 * @param output
	 * @param input
	 * @throws IOException 
	 */
	public void answer(OutputStream output, BufferedInputStream input) throws IOException {
		if(output == null)
			return;

		mOutput = output;
		boolean errorFlag = false;
		boolean isCameraPicture = false;
		String retCode;

		// Any range (low > 0, high > 0, or an open end of -1) yields 206, so low 0 with high -1 is
		// still 206. Without a range, only the exact string "100-Continue" yields 100; otherwise
		// the answer is 200.
		if(mLowRange > 0 || mHighRange > 0 || mHighRange == -1) {
			if(mHttp10)
				retCode = HTTP_206_OK_10;
			else
				retCode = HTTP_206_OK;
		}else if(mExpect.equals("100-Continue")) {
			if(mHttp10) {
				retCode ="HTTP/1.0 100 Continue";
			}
			else {
				retCode = "HTTP/1.1 100 Continue";
			}
		} else
			if(mHttp10)
				retCode = HTTP_200_OK_10;
			else
				retCode = HTTP_200_OK;

		StringBuffer response = new StringBuffer();
		
		// Paths containing "$" name a media object; "thumb" anywhere in the path selects the
		// album-art branch.
		if((mMethod.equals("GET") || mMethod.equals("HEAD")) && mArgument.indexOf("$") > -1){
			
			if(mArgument.indexOf("thumb") != -1) {
				// The id starts 7 characters after the start of "/res/", two past its end. For
				// "/x/res/ab123$4?y", "/res/" is at 2, so the start is 9 and the id is "123$4".
				int startIdx = mArgument.indexOf("/res/") + 7;
				int endIdx = mArgument.indexOf("?");
				String id;
				if(endIdx == -1){
					id = mArgument.substring(startIdx);
				}else{
					id = mArgument.substring(startIdx, endIdx);
				}

				String codeValue = id.substring(0, id.indexOf("$"));
				
				// The query must run before getLength and getThumbnailMimeType, which read the
				// loaded resource.
				getResource().query(id, false, 0, 0);
				
				// total size of return
				long totalsize = getResource().getLength();

				// The open end is resolved to the total size before the checks, so low > high
				// compares real numbers.
				if(-1 == mHighRange){
						mHighRange = totalsize;
				}

				// errorcheck
				if((mLowRange > mHighRange && mHighRange != -1) || 
						(mTransferMode != null && mTransferMode.indexOf("Interactive") != -1 && (mTimeseek || mPlaySpeed || mRealTime))) {
					mLowRange = 0;
					mHighRange = 0;
					
					output(mOutput, HTTP_400_ERROR);
					errorFlag = true;
				} else if((mTransferMode != null && mTransferMode.indexOf("Streaming") != -1 && codeValue.indexOf("Images@0") != -1) ||
						(mTransferMode != null && mTransferMode.indexOf("Interactive") != -1 && (codeValue.indexOf("Audio@0") != -1 || codeValue.indexOf("Video@0") != -1))) {
					mLowRange = 0;
					mHighRange = 0;
					
					output(mOutput, HTTP_406_ERROR);
					errorFlag = true;
				} else {
					// With totalsize 1000, a low of 1000 or 1200 gives 416. A low of 0 passes even
					// when totalsize is 0.
					if(mLowRange > totalsize || (mLowRange > 0 && mLowRange == totalsize)) {
						mLowRange = 0;
						mHighRange = 0;

						output(mOutput, HTTP_416_ERROR);
						errorFlag = true;
					} else {
						output(mOutput, retCode);
					}
				}

				int index = mArgument.lastIndexOf("/");
				int index2 = mArgument.indexOf("$");
				
				// The album id is the text between the last "/" and the first "$".
				String albumId = mArgument.substring(index + 1, index2);
				if(!errorFlag) {
					// The stream is opened only on success, so error answers fall through to the
					// final branch and send Content-Length 0.
					mInputStream = getResource().makeAlbumArt(albumId);
				}

				// Content-Type
				String mime = "image/jpeg";
				// image/jpeg stays as the default when the resource reports no thumbnail type.
				String thumbnailMimeType = getResource().getThumbnailMimeType();

				if(thumbnailMimeType != null) {
					mime = thumbnailMimeType;
				}
				
				output(mOutput, "Content-Type: " + mime);
				
				// Content-Range
				if(mLowRange > 0 || mHighRange > 0 || mHighRange == -1) {
					if(mHighRange >= totalsize || mHighRange == -1){
						mHighRange = totalsize - 1;
					}
					if(mHighRange < mLowRange){
						mHighRange = mLowRange;
					}
				}

				output(mOutput, "CONTENT-RANGE: bytes " + mLowRange + "-" + mHighRange + "/" + totalsize);
				
			}else {
				
				// error check by timeseek
				if(mTimeseek) {
					output(mOutput, HTTP_406_ERROR);
					errorFlag = true;
				}else if((mContentFeatures != -1) && (mHost != null)){
				
				// Here the offset is 5, so the id starts right after "/res/".
				int startIdx = mArgument.indexOf("/res/") + 5;
				int endIdx = mArgument.indexOf("?");
				String id;
				if(endIdx == -1){
					id = mArgument.substring(startIdx);
				}
				else {
					id = mArgument.substring(startIdx, endIdx);
				}
				
				String codeValue = id.substring(0, id.indexOf("$"));
				
				getResource().query(id, false, 0, 0);

				// total size of return
				long totalsize = getResource().getLength();

				if(-1 == mHighRange){
						mHighRange = totalsize;
				}

				// errorcheck
				if((mLowRange > mHighRange && mHighRange != -1) || 
						(mTransferMode != null && mTransferMode.indexOf("Interactive") != -1 && (mTimeseek || mPlaySpeed || mRealTime))) {
					mLowRange = 0;
					mHighRange = 0;
					
					output(mOutput, HTTP_400_ERROR);
					errorFlag = true;
				} else if((mTransferMode != null && mTransferMode.indexOf("Streaming") != -1 && codeValue.indexOf("Images@0") != -1) ||
						(mTransferMode != null && mTransferMode.indexOf("Interactive") != -1 && (codeValue.indexOf("Audio@0") != -1 || codeValue.indexOf("Video@0") != -1))) {
					mLowRange = 0;
					mHighRange = 0;
					
					output(mOutput, HTTP_406_ERROR);
					errorFlag = true;
				} else {
					if(mLowRange > totalsize || (mLowRange > 0 && mLowRange == totalsize)) {
						mLowRange = 0;
						mHighRange = 0;

						output(mOutput, HTTP_416_ERROR);
						errorFlag = true;
					} else {
						output(mOutput, retCode);
					}
				}

				// Content-Type
				String mime = getResource().getMimeType();
				
				output(mOutput, "Content-Type: " + mime);
				
				// Content-Range
				if(mLowRange > 0 || mHighRange > 0 || mHighRange == -1) {
					if(mHighRange >= totalsize || mHighRange == -1){
						mHighRange = totalsize - 1;
					}
					if(mHighRange < mLowRange){
						mHighRange = mLowRange;
					}
				}

				output(mOutput, "CONTENT-RANGE: bytes " + mLowRange + "-" + mHighRange + "/" + totalsize);

				
				// The contentFeatures header is sent only when the value is exactly 1; a "$SM"
				// path reports the JPEG_SM profile instead of the resource's own.
				if(mContentFeatures == 1){
					if(mArgument.indexOf("$SM") != -1){
						output(mOutput, "ContentFeatures.dlna.org: DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=" + getResource().getFlags());
					}else{
						output(mOutput, "ContentFeatures.dlna.org: DLNA.ORG_PN=" + getResource().getProfileName() + ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=" + getResource().getFlags());
					}
				}

				if(!errorFlag) {
					// The stream receives the clamped inclusive range from above.
					mInputStream = getResource().getInputStream(mLowRange, mHighRange, mMediaRenderer);
				}

			}else {
				output(mOutput, HTTP_400_ERROR);
				errorFlag = true;
			}
			}
			
			// These two headers follow every "$" GET or HEAD, error answers included.
			output(mOutput, "Accept-Ranges: bytes");
			output(mOutput, "Connection: Close");
		}else if(mMethod.equals("POST")){
			// The upload runs only when the target resolves inside the parent folder. A positive
			// byte count gives 200, anything else 400. The early return means POST answers carry
			// no Server header.
			HttpUploadManager uploadManager = new HttpUploadManager(TrueDroidAppImpl.getInstance(), mUploadFileName, mUploadParent);
			uploadManager.setUplaodSize(mFileLength);
			int size = 0;
			if(isInUploadFolder(mUploadParent, mUploadFileName)) {
				size = uploadManager.upload(input);
			}
			
			// answer
			if(size > 0){
				output(mOutput, HTTP_200_OK);
			}
			else {
				output(mOutput, HTTP_400_ERROR);
			}
			
			output(mOutput, "Accept-Ranges: bytes");
			// The answer carries no body.
			output(mOutput, "Content-Length: 0");
			output(mOutput, "Connection: close");
			output(mOutput, "");
			return;
		} else if(mMethod.equals("GET") || mMethod.equals("HEAD")) {
			// GET or HEAD without "$" in the path is 404. Other methods are checked in order: a
			// set 405 error code, a "_POST" suffix, then a dummyControlURL path.
			output(mOutput, HTTP_404_ERROR);
		}else if(405 == mErrorCode) {
			output(mOutput, HTTP_405_ERROR);
		} else if(mMethod.endsWith("_POST")) {
			output(mOutput, "HTTP/1.1 405 Method Not Allowed");
		} else if(mArgument.indexOf("dummyControlURL") != -1) {
			output(mOutput, "HTTP/1.1 401 Argument Error");
		}

		output(mOutput, "Server: Airshare");

		// send
		if (response.length() > 0) {
			// so we have something to give back
			byte[] responseData = response.toString().getBytes("UTF-8");
			output(mOutput, "Content-Length: " + responseData.length);
			
			if(mTransferMode != null){
				output(mOutput, mTransferMode);
			}
			output(mOutput, "");
			if (!mMethod.equals("HEAD")){
				// body
				mOutput.write(responseData);
			}
		} else if(mInputStream != null) {
			
			long length;

			// Without a range, the length is what the stream reports as available, falling back to
			// the resource length when that is 0. With a range it is inclusive, so low 100 and
			// high 199 give 100.
			if(mLowRange <= 0 && mHighRange <= 0){
				length = mInputStream.available();
				if(length == 0){
					length = getResource().getLength();
				}
			} else {
				length = mHighRange - mLowRange + 1;

			}
			
			output(mOutput, "Content-Length: " + length);
			
			if(mTransferMode != null){
				output(mOutput, mTransferMode);
			}
			output(mOutput, "");
			
			// HEAD gets only the headers. sendBytes closes both streams, so nothing may be written
			// after it.
			if((mLowRange != 99999475712L) && (!mMethod.equals("HEAD"))){
				sendBytes(mInputStream);
			}
			// make sure it's all closed
			mInputStream.close();
			mInputStream = null;
			if(!isCameraPicture) {
				getResource().recycleBitmapTmp();
			}
		} else {
			// With no stream, the length equals the range span only when there is no error and
			// both bounds are positive; for example, 10 to 19 gives 10.
			if(!errorFlag &&
					(mLowRange > 0 && mHighRange > 0)){
				output(mOutput, "Content-Length: " + (mHighRange - mLowRange + 1));
			} else {
				output(mOutput, "Content-Length: 0");
			}
			output(mOutput, "");
		}
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The target may equal the base or
	 * lie under the base plus a separator, which keeps "/up" from matching "/upload2". A null name
	 * passes, and a null parent means the current directory.
	 */
	private static boolean isInUploadFolder(String parent, String fileName) throws IOException {
		if(fileName == null) {
			return true;
		}
		File base = new File(parent == null ? "" : parent).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		String basePath = base.getPath();
		String targetPath = target.getPath();
		if(targetPath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * The parameter is ignored; each line goes to mOutput in UTF-8 with CRLF appended, so mOutput
	 * must still be open.
	 */
	private void output(OutputStream output, String line) throws IOException {
		mOutput.write((line + CRLF).getBytes("UTF-8"));
	}
	
	/**
	 * Copies in 32 KiB chunks and returns the byte count. A read or write error ends the copy
	 * quietly. Both streams are closed and mOutput is cleared in every case, so this must be the
	 * last write of the answer.
	 */
	private int sendBytes(InputStream iStream) throws IOException {
		byte[] buff = new byte[32*1024];
		int sendBytes = 0;
		try {
			int bytes;
			while ((bytes = iStream.read(buff)) != -1) {
				
				mOutput.write(buff, 0, bytes);
				sendBytes += bytes;
			}
		} catch (IOException e) {
			// a broken transfer ends the response; the bytes sent so far are returned
		} finally {
			// the connection is closed once the body has been sent
			iStream.close();
			mOutput.close();
			mOutput = null;
		}
		return sendBytes;
	}

	/**
	 * Created on first use and then reused by the constructor, setUploadParent and answer, so all
	 * of them share one resource.
	 */
	public DLNAResource getResource() {
		if(mResource != null) {
			return mResource;
		} else {
			mResource = new DLNAResource(TrueDroidAppImpl.getInstance(), null);
			return mResource;
		}
	}

	/**
	 * After release, the next getResource call builds a fresh resource.
	 */
	public void releaseResource(){
		if(mResource != null){
			mResource.releaseResource();
			mResource = null;
		}
	}
	
	/**
	 * Creates a new HTTP request.
	 * 
	 * @param method
	 *            The HTTP method.
	 * @param argument
	 *            The location of the resource (the URL).
	 */
	public TrueDroidHTTPRequest(String method, String argument) {
		// With a null method or argument, every field stays at its default.
		if(method == null || argument == null){
			return;
		}
		mMethod = method;
		// GET and HEAD create the resource up front and store the URL-decoded path; other methods
		// keep the raw argument.
		if (method != null && (method.equals("HEAD") || method.equals("GET"))) {
			getResource();
			mArgument = DLNAResource.decodeURL(argument);
		}
		else {
			mArgument = argument;
		}
	}
}
