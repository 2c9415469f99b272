/*
 * Lets HTTP clients download an installed app's APK or icon, and upload an APK to be installed on
 * the device. GET looks up the package named by package_name and, depending on type, streams its
 * APK file or renders its icon to PNG; an unknown package answers 404, an IOException 403 and any
 * other type 400. POST saves the request body into a MetroLink folder, named from a Base64-encoded
 * CONTENT-DISPOSITION header. It then checks that the saved file parses as a package archive and
 * asks the system to install it, falling back to a view intent. The PackageManager is fetched once
 * in the constructor and shared by every request.
 */
package com.priravel.truedroid.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TrueDroidPhoneAppServlet extends TrueDroidServlet
{

	private static final long serialVersionUID = -2111743357747708771L;

	/**
	 * Taken from mApplication, which the superclass sets from the constructor's context, so it is
	 * ready before any request is handled.
	 */
	private PackageManager mPM = null;

	public TrueDroidPhoneAppServlet(Context context)
	{
		super(context);
		this.mPM = this.mApplication.getPackageManager();
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1; the finally block closes both streams
	 * whether copying finishes or throws.
	 */
	protected void transferStreams(InputStream is, OutputStream os) throws IOException
	{
		try
		{
			byte[] buf = new byte[4096];
			while (true)
			{
				int bytesRead = is.read(buf);
				if (bytesRead == -1)
				{
					break;
				}
				os.write(buf, 0, bytesRead);
			}
		}
		finally
		{
			is.close();
			os.close();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		try
		{
			String packageName = request.getParameter("package_name");// 获取app包名
			String type = request.getParameter("type");// 获取请求的类型（apk/icon）

			// A NameNotFoundException here lands in the 404 branch below; the label is loaded
			// before type is checked, so a bad package name gives 404 even when type is invalid.
			PackageInfo pi = this.mPM.getPackageInfo(packageName, 0);

			String name = pi.applicationInfo.loadLabel(this.mPM).toString(); // 获取app名称

			if (type.equalsIgnoreCase("apk"))
			{

				File f = new File(pi.applicationInfo.sourceDir); // 获取app的apk文件

				// The header value is the app label followed by ".apk".
				response.setHeader("CONTENT-DISPOSITION", name + ".apk"); // 添加CONTENT-DISPOSITION头

				response.setContentType("application/vnd.android.package-archive"); // 设置内容类型

				response.setStatus(HttpServletResponse.SC_OK); // 设置返回状态

				// File.length() is a long and is cast to int for the Content-Length.
				response.setContentLength((int) f.length()); // 设置内容长度

				transferStreams(new FileInputStream(f), response.getOutputStream()); // 返回apk内容

				response.getOutputStream().flush();

			}
			else if (type.equalsIgnoreCase("icon"))
			{

				Drawable d = pi.applicationInfo.loadIcon(this.mPM); // 获取应用程序的图标

				Bitmap icon;
				// A BitmapDrawable already holds a bitmap; any other drawable has none, so it is
				// drawn onto a new ARGB_8888 bitmap of its intrinsic size, with bounds set to fill
				// that bitmap.
				if (d instanceof BitmapDrawable)
				{
					icon = ((BitmapDrawable) d).getBitmap();
				}
				else
				{ // 自适应或矢量图标先画到位图上
					icon = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					d.setBounds(0, 0, icon.getWidth(), icon.getHeight());
					d.draw(new Canvas(icon));
				}

				// The PNG is built in memory first so the exact Content-Length is known before the
				// body is written.
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				// PNG is lossless, so the quality value 70 is ignored by the encoder.
				icon.compress(Bitmap.CompressFormat.PNG, 70, os); // 将图标转为png文件

				response.setContentType("image/png"); // 设置返回的内容类型

				response.setStatus(HttpServletResponse.SC_OK); // 设置返回状态

				response.setContentLength(os.size()); // 设置内容长度

				response.getOutputStream().write(os.toByteArray()); // 返回图标内容

				response.getOutputStream().flush();

			}
			else
			{ // 如果类型为其他则返回400

				response.sendError(HttpServletResponse.SC_BAD_REQUEST);

			}

		}
		catch (PackageManager.NameNotFoundException e)
		{

			response.sendError(HttpServletResponse.SC_NOT_FOUND); // 找不到程序，则返回404

		}
		catch (IOException e)
		{

			// This catches IOExceptions from the APK branch too, including failures while
			// streaming the file.
			response.sendError(HttpServletResponse.SC_FORBIDDEN); // 如果IO错误，则返回403

		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String fileName = download(request);
		// Returns null when the saved file does not parse as a package archive, which is answered
		// with 406 and no install attempt.
		PackageInfo info = this.mPM.getPackageArchiveInfo(fileName, PackageManager.GET_META_DATA);
		if (info == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE); // apk文件无效
			return;
		}
		install(response, fileName);
	}

	/**
	 * Example: the header decodes to form-data; filename="app.apk" and splits on ';' into exactly
	 * two parts; the text after FILENAME=" (10 characters) is app.apk", which is cut at its last
	 * quote, reduced to its last path element and joined to the folder. Any other part count
	 * returns "" without reading the body.
	 */
	private String download(HttpServletRequest request) throws IOException
	{
		int totalBytesWritten = 0;
		int BUFFER_SIZE = 4096;
		int uploadSize = 0;
		BufferedInputStream input = null;
		FileOutputStream out = null;
		byte[] readBuffer = new byte[BUFFER_SIZE];
		uploadSize = request.getContentLength();
		String disposition = request.getHeader("CONTENT-DISPOSITION");// 获取CONTENT-DISPOSITION头
		String decodedDisposition = new String(Base64.decode(disposition, Base64.DEFAULT));
		String fileName = "";

		if (decodedDisposition != null)
		{
			String[] paths = decodedDisposition.split(";");
			if (paths != null && paths.length == 2)
			{
				try
				{
					// Only the search runs on the upper-cased copy, so the match ignores case
					// while the name keeps its own case.
					fileName = paths[1].substring(paths[1].toUpperCase().indexOf("FILENAME=\"") + 10);// 获取文件名开始位置
					String fileFolder = getFilePosition();// 获取存放文件目录
					if (fileFolder == null)
					{
						return "";
					}
					// 只保留文件名部分，防止写到目录之外
					fileName = fileFolder + File.separator + new File(fileName.substring(0, fileName.lastIndexOf("\""))).getName();// 获取文件存放地址

					input = new BufferedInputStream(request.getInputStream());
					out = new FileOutputStream(fileName);
					// Stops at end of stream or once the bytes written reach Content-Length; when
					// the length is unknown (-1) it reads until end of stream.
					do
					{
						int bytesRead = input.read(readBuffer);

						if (-1 == bytesRead)
						{
							// EOF
							break;
						}

						// sum up bytes written
						totalBytesWritten += bytesRead;

						if (bytesRead > 0)
						{

							// writing of buffer (bytesRead) to
							// file:
							out.write(readBuffer, 0, bytesRead);
						}

						// reset buffer
						Arrays.fill(readBuffer, (byte) 0);

					}
					while (uploadSize < 0 || totalBytesWritten < uploadSize); // 长度未知时读到流结束
				}
				finally
				{
					if (out != null)
					{
						out.close();
					}
					if (input != null)
					{
						input.close();
					}
				}
			}
		}
		return fileName;
	}

	/**
	 * Starts the system installer on the saved file; FLAG_ACTIVITY_NEW_TASK is required when
	 * starting an activity from a non-activity context. Any exception falls through to
	 * installAgain. The empty return value is not used by doPost.
	 */
	private String install(HttpServletResponse response, String apkPath) throws IOException
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");

			mApplication.startActivity(intent);
		}
		catch (Exception e)
		{
			installAgain(response, apkPath);
		}
		return "";
	}

	/**
	 * Second attempt with ACTION_VIEW and the same APK MIME type; if that also throws, the client
	 * gets 406.
	 */
	private String installAgain(HttpServletResponse response, String apkPath) throws IOException
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
			mApplication.startActivity(intent);
		}
		catch (Exception e)
		{
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE); // apk文件无效
		}
		return "";
	}

	/**
	 * 获取MetroLink文件夹路径
	 */
	private String getFilePosition()
	{
		File file = null;
		// Uses MetroLink under external storage when it is mounted, else MetroLink under the app's
		// cache directory; the result of mkdirs is not checked, and the absolute path is returned
		// in both cases.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			file = new File(Environment.getExternalStorageDirectory() + File.separator + "MetroLink");
			if (file != null && !file.exists())
			{
				file.mkdirs();
			}

			return file.getAbsolutePath();
		}
		else
		{
			file = new File(mApplication.getCacheDir() + File.separator + "MetroLink");
			if (file != null && !file.exists())
			{
				file.mkdirs();
			}
			return file.getAbsolutePath();
		}
	}

}
