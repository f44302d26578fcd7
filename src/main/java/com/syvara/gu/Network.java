/*
 * Runs HTTP requests on background threads and hands each response body and status code to native
 * code through passDownloadedResult, tagged with a caller-chosen id. startDownload sends a plain
 * request. For a POST, fields and file paths are first staged per id with setPostValue and
 * setPostFile, then startPost takes them out and gives them to a new DownloadThread. With fields
 * only, the body is URL-encoded; with any file, it is multipart. After the body is read, the
 * render thread GUSurfaceView.theThread is woken with notifyAll.
 */
package com.syvara.gu;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Network
{
    /**
     * Carries out one request per instance; urlStr, dlid and the two maps must be set before
     * start(), since run() reads them only once.
     */
    private static class DownloadThread extends Thread
    {
        /**
         * The request URL, and the id passed back with the result so native code can match it to
         * its request.
         */
        public String urlStr;
        public int dlid;

        /**
         * Form field name to value; null or empty means no plain fields.
         */
        public Map<String, String> postParams;
        /**
         * Form field name to local file path; a non-empty map makes the request multipart.
         */
        public Map<String, String> postFiles;

        static final String twoHyphens = "--";
        static final String crlf = "\r\n";

        /**
         * The last body read, or an empty array after a failure.
         */
        byte[] downloadedData;

        public void run()
        {
            HttpURLConnection connection = null;
            try
            {
                // The prefix is followed by the current time in hex, so a clock value of 255 ms
                // would add "ff".
                String boundary = "xxfvibfsklndvh" + Long.toHexString(System.currentTimeMillis());

                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                // Either map being non-empty makes this a POST; otherwise the connection keeps its
                // default GET.
                boolean doPost = false;
                if(postParams!=null && postParams.size()>0) doPost = true;
                boolean postContainsFiles = false;
                if(postFiles!=null && postFiles.size()>0) postContainsFiles = true;
                if(postContainsFiles) doPost = true;
                
                connection.setUseCaches(false);
                if(doPost)
                {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                }
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                if(doPost)
                {
                    if(!postContainsFiles)
                    {	
		// Builds "k=v&k=v" in keySet order, with both sides URL-encoded, so {"a b": "1"} becomes
		// "a+b=1".
		String paramstring = "";
		for(String k : postParams.keySet())
		{
			if(paramstring.length()>0) paramstring += "&";
			paramstring += URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(postParams.get(k), "UTF-8");
		}
		// Headers have to be set before getOutputStream is called, because the request is sent
		// once writing starts.
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	
		OutputStream pstream = connection.getOutputStream();
		pstream.write(paramstring.getBytes("UTF-8"));
                    }
                    else
                    {
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                        // postParams is null when only files were staged, so it is checked here.
                        if(postParams != null)
                        {
                            for (String k : postParams.keySet())
                            {
                                // Each field part is the boundary line, its headers, a blank line,
                                // the value, then CRLF.
                                request.writeBytes(twoHyphens + boundary + crlf);
                                request.writeBytes("Content-Disposition: form-data; name=\"" + k + "\"" + crlf);
                                request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
                                request.writeBytes(crlf);
                                // The value's UTF-8 bytes, as the part header declares.
                                request.write(postParams.get(k).getBytes("UTF-8"));
                                request.writeBytes(crlf);
                            }
                            request.flush();
                        }

                        for (String k : postFiles.keySet())
                        {
                            // A missing or unreadable path makes FileInputStream throw, which ends
                            // the whole request with status 399.
                            File file = new File(postFiles.get(k));
                            if(file!=null)
                            {
			request.writeBytes(twoHyphens + boundary + crlf);
			// The part's filename is the field key, not the name of the file on disk.
			request.writeBytes("Content-Disposition: form-data; name=\"" + k + "\";filename=\"" + k + "\"" + crlf);
			request.writeBytes("Content-Type: application/octet-stream" + crlf);
			request.writeBytes("Content-Transfer-Encoding: binary" + crlf);
			request.writeBytes(crlf);

			FileInputStream fileInputStream = new FileInputStream(file);

			int bytesRead;
			byte[] data = new byte[4096];
			try
			{
				// The file is copied in chunks of up to 4096 bytes until read reports the end.
				while ((bytesRead = fileInputStream.read(data)) > 0)
				{
					request.write(data, 0, bytesRead);
				}
			}
			finally
			{
				fileInputStream.close();
			}

			request.flush();

			// The CRLF after the file content ends this part, so the next boundary starts on its
			// own line.
			request.writeBytes(crlf);
                            }
                        }

                        // The closing delimiter is the boundary with "--" on both sides, which
                        // ends the multipart body.
                        request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

                    }
                }

                InputStream in;
                int responseCode;
                // Sends the request if it has not been sent yet, and blocks until the status line
                // arrives.
                responseCode = connection.getResponseCode();
                // An error status has no input stream, and its body is not passed on.
                in = responseCode < 400 ? connection.getInputStream() : new ByteArrayInputStream(new byte[0]);
                // On a non-200 status, native code receives an empty result and the status, and no
                // other report for the id.
                if(responseCode!=200)
                {
                    downloadedData = new byte[0];
                    passDownloadedResult(downloadedData, dlid, responseCode);
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, len);
                }

                downloadedData = out.toByteArray();

                // Only a 200 status passes the body it read, so a 2xx or 3xx status other than 200
                // reports an empty result.
                if(responseCode==200)
                    passDownloadedResult(downloadedData, dlid, 200);

                // notifyAll needs the monitor of theThread, which is why it is called inside the
                // synchronized block.
                if(GUSurfaceView.theThread!=null)
                {
                    synchronized (GUSurfaceView.theThread)
                    {
                        GUSurfaceView.theThread.notifyAll();
                    }
                }
            } catch (Exception e)
            {
                // Any failure, from a bad URL to a stream error, is reported as status 399 with an
                // empty result.
                downloadedData = new byte[0];
                passDownloadedResult(downloadedData, dlid, 399);

                Log.d("glsupport","bgdownload exception : " + e.getLocalizedMessage());
            }
            finally
            {
                // Closes the response stream and lets the connection go.
                if(connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * Implemented in the glndkwrapper library, which is loaded in the static block.
     */
    static native void passDownloadedResult(byte[] result, int id, int statusCode);
    
    /**
     * Does the same request work as DownloadThread inside an AsyncTask, but wakes the render
     * thread before it passes a 200 result.
     */
    private static class DownloadTask extends AsyncTask<String, Integer, String>
    {
        public String urlStr;
        public int dlid;

        public Map<String, String> postParams;
        public Map<String, String> postFiles;

        static final String twoHyphens = "--";
        static final String crlf = "\r\n";

        byte[] downloadedData;

        /**
         * Reads the URL from urlStr rather than from sUrl, and always returns an empty string.
         */
        @Override
        protected String doInBackground(String... sUrl)
        {
            HttpURLConnection connection = null;
            try
            {
                String boundary = "xxfvibfsklndvh" + Long.toHexString(System.currentTimeMillis());
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                boolean doPost = false;
                if(postParams!=null && postParams.size()>0) doPost = true;
                boolean postContainsFiles = false;
                if(postFiles!=null && postFiles.size()>0) postContainsFiles = true;
                if(postContainsFiles) doPost = true;


                
                connection.setUseCaches(false);
                if(doPost)
                {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                }
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                if(doPost)
                {	
                    if(!postContainsFiles)
                    {
		String paramstring = "";
		for(String k : postParams.keySet())
		{
			if(paramstring.length()>0) paramstring += "&";
			paramstring += URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(postParams.get(k), "UTF-8");
		}
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	
		OutputStream pstream = connection.getOutputStream();
		pstream.write(paramstring.getBytes("UTF-8"));
                    }
                    else
                    {
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                        // Unlike DownloadThread, this loop does not check postParams for null.
                        for (String k : postParams.keySet())
                        {
                            request.writeBytes(twoHyphens + boundary + crlf);
                            request.writeBytes("Content-Disposition: form-data; name=\"" + k + "\"" + crlf);
                            request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
                            request.writeBytes(crlf);
                            request.write(postParams.get(k).getBytes("UTF-8"));
                            request.writeBytes(crlf);
                        }
                        request.flush();

                        for (String k : postFiles.keySet())
                        {
                            File file = new File(postFiles.get(k));
                            if(file!=null)
                            {
                                request.writeBytes(twoHyphens + boundary + crlf);
                                request.writeBytes("Content-Disposition: form-data; name=\"" + k + "\";filename=\"" + k + "\"" + crlf);
                                request.writeBytes("Content-Type: application/octet-stream" + crlf);
                                request.writeBytes("Content-Transfer-Encoding: binary" + crlf);
                                request.writeBytes(crlf);

                                FileInputStream fileInputStream = new FileInputStream(file);

                                int bytesRead;
                                byte[] data = new byte[4096];
                                try
                                {
                                    while ((bytesRead = fileInputStream.read(data)) > 0)
                                    {
                                        request.write(data, 0, bytesRead);
                                    }
                                }
                                finally
                                {
                                    fileInputStream.close();
                                }

                                request.flush();

                                request.writeBytes(crlf);
                            }
                        }

                        request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

                    }
                }

                InputStream in;
                int responseCode;
                responseCode = connection.getResponseCode();
                in = responseCode < 400 ? connection.getInputStream() : new ByteArrayInputStream(new byte[0]);
                if(responseCode!=200)
                {
                    downloadedData = new byte[0];
                    passDownloadedResult(downloadedData, dlid, responseCode);
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, len);
                }

                downloadedData = out.toByteArray();

                // The render thread is woken before passDownloadedResult here, which is the
                // reverse of the order DownloadThread uses.
                if(GUSurfaceView.theThread!=null)
                {
                    synchronized (GUSurfaceView.theThread)
                    {
                        GUSurfaceView.theThread.notifyAll();
                    }
                }

                if(responseCode==200)
                    passDownloadedResult(downloadedData, dlid, 200);
            } catch (Exception e)
            {
                downloadedData = new byte[0];
                passDownloadedResult(downloadedData, dlid, 399);

                Log.d("glsupport","bgdownload exception : " + e.getLocalizedMessage());
            }
            finally
            {
                if(connection != null)
                    connection.disconnect();
            }

            return "";
        }
    }

    /**
     * Pending POST fields and file paths, keyed by callback id. They are filled by setPostValue
     * and setPostFile before startPost, which takes the id's entries out.
     */
    static Map<Integer, Map<String, String> > postValues;
    static Map<Integer, Map<String, String> > filePaths;

    /**
     * The native methods can only be called once this library is loaded.
     */
    static
    {
        System.loadLibrary("glndkwrapper");
    }

    /**
     * No POST maps are set, so the request is a GET; each call starts its own thread.
     */
    public static void startDownload(String urlStr, int callbackID)
    {
        DownloadThread dt = new DownloadThread();
        dt.urlStr = urlStr;
        dt.dlid = callbackID;

        dt.start();
    }

    /**
     * Creates the outer and per-id maps on first use; setting the same key again for an id
     * replaces its value.
     */
    static void setPostValue(String key, String value, int id)
    {
        if(postValues==null)
            postValues = new HashMap<Integer, Map<String, String> >();
        if(!postValues.containsKey(id))
            postValues.put(id,new HashMap<String,String>());
        postValues.get(id).put(key, value);
    }

    /**
     * value is a local file path, and its content is read only when startPost's thread runs.
     */
    static void setPostFile(String key, String value, int id)
    {
        if(filePaths==null)
            filePaths = new HashMap<Integer, Map<String, String> >();
        if(!filePaths.containsKey(id))
            filePaths.put(id,new HashMap<String,String>());
        filePaths.get(id).put(key, value);
    }

    /**
     * For example, setPostValue("name","x",7) followed by startPost(url,7) sends the URL-encoded
     * body "name=x", and the result comes back under id 7.
     */
    static void startPost(String urlStr, int callbackID)
    {
        DownloadThread dt = new DownloadThread();
        dt.urlStr = urlStr;
        dt.dlid = callbackID;

        // remove() makes the staged entries single-use; if nothing was staged for the id, both
        // maps are null and the request is a GET.
        if(postValues!=null)
            dt.postParams = postValues.remove(callbackID);
        if(filePaths!=null)
            dt.postFiles = filePaths.remove(callbackID);

        dt.start();
    }


}
