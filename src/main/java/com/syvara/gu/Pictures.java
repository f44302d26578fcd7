/*
 * Moves pictures between native code and Android. It writes encoded image bytes to a file to share
 * or save them, compresses a Bitmap to JPEG or PNG bytes, and delivers a camera capture to native
 * code. onActivityPictureResult records where camera.jpg lives and marks a capture as pending.
 * passTheCameraTempFile then decodes that file, rotates it as its EXIF orientation says, and
 * queues passBitmap on the GL thread. The share and save methods need mainActivity to be set
 * first.
 */
package com.syvara.gu;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Pictures
{
    /**
     * Set only on API 26 and up, where the capture is decoded straight from this path.
     */
    public static String cameraTempFileAbsolutePath;

    /**
     * Serves as the context for the share and save methods, and must be set before they are
     * called.
     */
    public static Activity mainActivity;

    static
    {
        System.loadLibrary("glndkwrapper");
    }

    public static void sharePictureFileData(final byte[] picFileData, boolean isPng)
    {
        File outputFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
	outputFile = new File(Pictures.mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) , (isPng?"shared.png":"shared.jpg"));
        } 
        else 
        {
            outputFile = new File(Pictures.mainActivity.getExternalCacheDir(), (isPng?"shared.png":"shared.jpg"));      
        }
        try 
        {
	// A write failure is printed, and no chooser opens, since the file would not hold the picture.
	outputFile.createNewFile();
	//write the bytes in file
	FileOutputStream fos = new FileOutputStream(outputFile);
	try
	{
		fos.write(picFileData);
	}
	finally
	{
		fos.close();
	}
        } catch (IOException e) 
        {
	e.printStackTrace();
	return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                mainActivity,
                mainActivity.getApplicationContext().getPackageName() + ".fileprovider",
                outputFile));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }
        else
        {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
        }
        
        if(!isPng) shareIntent.setType("image/jpeg");
        else shareIntent.setType("image/png");

        Pictures.mainActivity.startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }
    

    /**
     * Returns a message for the user in every case. Without write permission it only requests it
     * and returns, so the caller has to call again once permission is granted.
     */
    public static String savePictureFileData(final byte[] picfileData, boolean isPng)
    {
        if ( ContextCompat.checkSelfPermission( Pictures.mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            ActivityCompat.requestPermissions( Pictures.mainActivity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 55245235);
            return "Please grant the app permission to write to your storage, then try again.";
        }

        Log.d("glsupport", "picfile len: " + Integer.toString(picfileData.length));

	String thestorepath = Environment.getExternalStoragePublicDirectory(
		Environment.DIRECTORY_PICTURES).toString()
		+ File.separator + AppInfo.AppName;

        File thestoredir = new File(thestorepath);

	// The name is exact to the second, so two saves within the same second write to the same file
	// and the second replaces the first.
	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	String thestoredate = dateFormatter.format(new Date());

	String savefilename = thestorepath + "/save" + thestoredate + (isPng?".png":".jpg");

        // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream throws
        // and the catch returns the error text.
        thestoredir.mkdirs();

        File outputfile = new File(savefilename);

        try
        {
            FileOutputStream fstream = new FileOutputStream(outputfile);

            try
            {
                fstream.write(picfileData);
            }
            finally
            {
                fstream.close();
            }

            // Tell the media scanner about the new file so that it is immediately available to the user.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(outputfile);
            mediaScanIntent.setData(contentUri);
            Pictures.mainActivity.sendBroadcast(mediaScanIntent);

            return "The picture has been saved.";
        }
        catch(Exception e)
        {
            return e.getLocalizedMessage();
        }
    }

    /**
     * compression 3 gives PNG, where the quality setting has no effect. compression 2 gives JPEG
     * at quality 20, and any other value, such as 1, gives JPEG at quality 97.
     */
    public static byte[] compressPicture(Bitmap originalBMP, int compression)
    {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        if(compression==3) compressFormat = Bitmap.CompressFormat.PNG;
        int quality = 97;
        if(compression==2) quality = 20;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
        originalBMP.compress(compressFormat, quality, outputStream);

        return outputStream.toByteArray();
    }

    /**
     * contentResolver and cameraTempFileURI are set by onActivityPictureResult and read by
     * passTheCameraTempFile.
     */
    public static ContentResolver contentResolver;

    public static Uri cameraTempFileURI;


    /**
     * These values are the only types getOutputMediaFile accepts.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

	/** Null when getOutputMediaFile gives no file. */
	public static Uri getOutputMediaFileUri(int type){
		  File mediaFile = getOutputMediaFile(type);
		  return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	/** Create a File for saving an image or video */
	public static File getOutputMediaFile(int type){
	    // To be safe, you should check that the SDCard is mounted
	    // using Environment.getExternalStorageState() before doing this.

	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "MyCameraApp");
	    // This location works best if you want the created images to be shared
	    // between applications and persist after your app has been uninstalled.

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        // Returns null when the folder cannot be created, and getOutputMediaFileUri passes
	        // that null on.
	        if (! mediaStorageDir.mkdirs()){
	            Log.d("MyCameraApp", "failed to create directory");
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile;
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "IMG_"+ timeStamp + ".jpg");
	    } else if(type == MEDIA_TYPE_VIDEO) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "VID_"+ timeStamp + ".mp4");
	    } else {
	        // Any type other than MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO gives null.
	        return null;
	    }

	    return mediaFile;
	}


    /**
     * Passed unchanged as packList to passBitmap.
     */
    public static String cameraPackList = "";

    /**
     * passTheCameraTempFile is called only when canPassBitmap(1) returns 1; type 1 is the camera
     * type used throughout this class.
     */
    public static native int canPassBitmap(int type);
    public static native int passBitmap(Bitmap bm, int type, String packList);

    /**
     * Set by onActivityPictureResult, and cleared only after a rotated bitmap is built and queued.
     */
    public static boolean hasUnpassedCameraBitmap = false;
    public static boolean hasUnpassedGalleryBitmap = false;

    /**
     * Does nothing unless a capture is pending. If it fails, the flag stays set, so a later call
     * can try again.
     */
    public static void passTheCameraTempFile()
    {
        if(!hasUnpassedCameraBitmap) return;

        Bitmap bitmap;
        final Bitmap passedBmp;

        try
        {
            // Below API 26 the file is read through the content resolver; on API 26 and up it is
            // decoded from the absolute path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 
            {
                contentResolver.notifyChange(cameraTempFileURI, null);

                bitmap = MediaStore.Images.Media.getBitmap(contentResolver, cameraTempFileURI);
            }
            else
            {
                bitmap = BitmapFactory.decodeFile(cameraTempFileAbsolutePath);
            }

            ExifInterface ei = new ExifInterface(cameraTempFileURI.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int rotationangle = 0;
            // Only pure rotations are handled; other orientation values leave the angle at 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationangle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationangle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationangle = 270;

            if(bitmap == null) Log.d("glsupport","bitmap is null");
            else Log.d("glsupport","bitmap sizes " + Integer.toString(bitmap.getWidth()) + " " + Integer.toString(bitmap.getHeight()) + " " + Integer.toString(rotationangle));

            Matrix matrix = new Matrix();
            if(rotationangle != 0) matrix.preRotate(rotationangle);

            // A null bitmap makes getWidth throw, and the catch then returns with the flag still
            // set.
            passedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e)
        {
            return;
        }

        if (passedBmp != null)
        {
            // The bitmap is handed to native code on the GL thread, not on the caller's thread.
            GUSurfaceView.theThread.queueGLEvent(new Runnable()
            {
                public void run()
                {
                    Pictures.passBitmap(passedBmp, 1, Pictures.cameraPackList);
                }
            });
        }

        hasUnpassedCameraBitmap = false;
    }
    
    /**
     * Builds the camera.jpg location for the API level in the same way as the other methods here.
     * When passAsCaptureResult is false, it only records the paths.
     */
    public static void onActivityPictureResult(Intent intent, Context context, boolean passAsCaptureResult){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 
        {
            cameraTempFileURI = Uri.fromFile( new File(context.getExternalCacheDir(),  "camera.jpg") );
        }
        else
        {
            File outputFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) , "camera.jpg");
            cameraTempFileURI = Uri.fromFile(outputFile);
            cameraTempFileAbsolutePath = outputFile.getAbsolutePath();
        }

        contentResolver = context.getContentResolver();

        if (passAsCaptureResult)
        {
            hasUnpassedCameraBitmap = true;
            // If native code cannot take the bitmap yet, the pending flag stays set for a later
            // passTheCameraTempFile call.
            if (canPassBitmap(1) == 1) passTheCameraTempFile();
        }
    }
}
