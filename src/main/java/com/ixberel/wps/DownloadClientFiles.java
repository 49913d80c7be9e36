/*
 * Serves files from the local "web" directory at the request URL's path, for both GET and POST.
 * Three paths are built on their first request if missing: msjavx86.exe is copied from
 * engine4.sti, msjavx86.zip wraps that exe (creating it first if needed), and mcpclient.zip wraps
 * mcpclient.exe. Later requests reuse the stored files. Each response is then streamed from disk
 * unchanged.
 */
package com.ixberel.wps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class DownloadClientFiles extends HttpServlet {

	/**
	 * Overwrites dest with the bytes of src. read returns -1 at the end of the file, which ends
	 * the loop.
	 */
	public void copy(File src, File dest) throws IOException {

		FileInputStream fis = new FileInputStream(src);

		FileOutputStream fos = new FileOutputStream(dest);

		byte[] buf = new byte[1024];

		int i = 0;

		while ((i = fis.read(buf)) > 0) {

			fos.write(buf, 0, i);

		}

		// Close the streams

		fis.close();

		fos.close();

	}

  /**
   * Each file is read from path and stored under its bare name. On an IOException the streams are
   * closed, the partial archive is deleted and the exception is thrown on.
   */
  public void zipfile(String path, String[] fname, String zipName) throws IOException{   

    byte buffer[] = new byte[1024];   
    ZipOutputStream out = null;
    FileInputStream in = null;

    try {   

      // Declare a output stream to put the compressed data   

      out = new ZipOutputStream(new FileOutputStream(zipName));   

       

      // loop through for all the file to be compressed   

      for (int i = 0 ; i < fname.length ; i++)   

      {   

        // This is used to open the Input file which you need to compress   

        in = new FileInputStream(new File(path, fname[i]));   

        out.putNextEntry(new ZipEntry(fname[i]));   

       

        // Copy the file into the entry block by block   

        int len;   

        while((len = in.read(buffer)) > 0)   

        {   

          out.write(buffer, 0, len);   

        }   

        out.closeEntry();   

        in.close();   

      }   

      // Closing the ZipOutputStream writes the archive's central directory, and without it the
      // file cannot be opened as a zip.
      out.close();   

    } catch (IOException e) {   
      try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException ex) { }
      new File(zipName).delete();
      throw e;
    } 

 } 

	public void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// Rebuilds the URL from scheme, host, port and request URI. getPath then drops any query
		// string, so "/wp/files/a.zip?x=1" maps to "web/wp/files/a.zip".
		URL serverURL = new URL(HttpUtils.getRequestURL(request).toString());

		String path = serverURL.getPath();
		String fullPath = "web" + path;
		// A request whose canonical path leaves the web directory, such as "/wp/../../x", gets a
		// 404 before any file is touched.
		if (!isInsideBase(new File("web"), new File(fullPath))) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if(path.equals("/wp/files/msjavx86.exe")){
			response.setContentType("application/octet-stream");
			File dest = new File(fullPath);
			if(!dest.exists()){
				File src=new File("web/wp/files/engine4.sti");
				copy(src,dest);
			}
			fullPath="web/wp/files/msjavx86.exe";
		}else if(path.equals("/wp/files/msjavx86.zip")){
			response.setContentType("application/octet-stream");
			File exefile = new File("web/wp/files/msjavx86.exe");
			if(!exefile.exists()){
				File src=new File("web/wp/files/engine4.sti");
				copy(src,exefile);
			}
			
			File dest = new File(fullPath);
			if(!dest.exists()){
				String[] exefiles={"msjavx86.exe"};
				zipfile("web/wp/files/",exefiles,fullPath); 
			}			
		}else if(path.equals("/wp/files/mcpclient.zip")){
			response.setContentType("application/octet-stream");
			File dest = new File(fullPath);
			// If mcpclient.exe is absent, zipfile throws FileNotFoundException and deletes the
			// partial zip, so the request fails.
			if(!dest.exists()){
				String[] exefiles={"mcpclient.exe"};
				zipfile("web/wp/files/",exefiles,fullPath); 
			}			
		}
        
		// Only the three known paths get a content type, and other files are sent without one. A
		// missing file makes the FileInputStream below throw FileNotFoundException.
		OutputStream out = response.getOutputStream();

	    FileInputStream is = new FileInputStream(fullPath);
		byte[] buf=new byte[8092];
		int p = 0;
		while ((p = is.read(buf)) != -1) {
			if (p > 0) {
				out.write(buf, 0, p);
            }
        }
        is.close();
        out.close();
        
      }   
        

	/**
	 * The separator is appended so that a sibling such as "webx" cannot pass the prefix test
	 * against "web". The web directory itself fails too, since its canonical path lacks the
	 * trailing separator.
	 */
	private static boolean isInsideBase(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	public String getServletInfo() {
		return "Short description";
	}
}
