/*
 * Lets the user pick a photo from the gallery or take one with the camera, then resizes or
 * square-crops it and compresses it into an in-memory buffer. startPick records the target size
 * and output format, then either shows a chooser dialog or starts the one allowed source, passing
 * this object as the result handler. onActivityResult decodes the bitmap, resizes it, compresses
 * it into outputStream and sends IMAGE_PICKER_DONE or IMAGE_PICKER_CANCELED through GameEvent.
 * getImageData should be read after the done event. targetSize and outputFormat are shared between
 * the two calls, so a second startPick before a result arrives changes how the first result is
 * processed.
 */
package com.pelsaro.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lianqu.kingofcasino.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.cocos2dx.javascript.AppActivity;

@SuppressLint("FloatMath")
public class ImagePicker implements AppActivity.IntentRequestHandler {

    /**
     * Starting capacity of the compression buffer; it doubles each time compression overflows, and
     * the larger size is kept for later picks.
     */
    private int curBufferSize = 65536;
    private ByteArrayOutputStream outputStream = new ByteArrayOutputStream(curBufferSize);
	/**
	 * Overwritten by every startPick call from its isJpeg flag.
	 */
	private Bitmap.CompressFormat outputFormat = CompressFormat.PNG;
	
    /**
     * Request codes passed to requestIntent; onActivityResult tells a library result from a camera
     * result by them.
     */
    public static final int IntentRequestPhotoLibrary = 1;
    public static final int IntentRequestCapureImage  = 2;
    
    public static final int IntentRequestChinaTelcomPay  = 3;
    /**
     * Edge length in pixels for the result, or -1 to keep the picked image at its own size; 8 to
     * 192 gives an exact square, above 192 a proportional fit.
     */
    private int targetSize;
    
    public boolean startPick (boolean allowLibrary, boolean allowCamera, int targetSize, boolean autocut, boolean isJpeg)
    {
    	this.targetSize = targetSize;
    	// Sizes below 8 are rejected except the -1 sentinel, so 0 or -5 return false before any
    	// dialog or event.
    	if (this.targetSize < 8 && this.targetSize != -1) {
    		Log.w("ImagePicker", "Too small image size " + this.targetSize + ", can't pick!");
    		return false;
    	}
    	    	
    	// A device without a camera falls back to library only, so a camera-only request there
    	// ends in the false return below.
    	if (allowCamera && !checkCameraHardware(AppActivity.context))
    	{
    		Log.w("ImagePicker", "No camera in this device!");
    		allowCamera = false; 
    	}
    	
    	if (isJpeg) {
    		outputFormat = CompressFormat.JPEG;
    	} else {
    		outputFormat = CompressFormat.PNG;
    	}
    	
    	// The dialog appears only when both sources are still allowed; a single source is started
    	// as if chosen in it. Item positions 0, 1 and 2 must match the switch cases below.
    	final DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	switch(which)
	    	    	{
	    	    	case 0: // photo library
	    	    		{
                            Intent intent = new Intent(
                            		Intent.ACTION_PICK, 
                            		android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            		);
                            if (intent != null) 
                            {
                            	// Passes this object as the handler together with the library
                            	// request code, which onActivityResult checks.
                            	AppActivity.activity.requestIntent(intent, IntentRequestPhotoLibrary, ImagePicker.this);
                            }	    	    		
	    	    		}
	    	    		break;
	    	    	case 1: // camera
	    	    		{
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Above 192, or at -1 (keep as picked), the camera app writes the full
                            // image to the shared capture path. Otherwise no output file is given,
                            // so the result comes back as the small "data" bitmap in the extras.
                            if (capturesToFile()) { // if target image size is large than thumbnail image size
                            	// The path comes from getCapureImageFilePath, which caches it in
                            	// pathtmpPic, so onActivityResult later decodes the same file.
                            	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCapureImageFilePath())));
                            }
                            if (intent != null) 
                            {
                            	AppActivity.activity.requestIntent(intent, IntentRequestCapureImage, ImagePicker.this);
                            }	    	    		
	    	    		}
	    	    		break;
	    	    	case 2: // cancel
	    	    		// A cancel row and a failed pick both send the same cancel event.
	    	    		GameEvent.send(GameEvent.IMAGE_PICKER_CANCELED);
	    	    		break;
	    	    	}
	    	    }
    	};
    	
    	if (allowLibrary && allowCamera) // if has library and camera, show choose dialog
    	{
	    	String[] items = {
	    			AppActivity.context.getResources().getString(R.string.photo), 
	    			AppActivity.context.getResources().getString(R.string.camera),
	    			AppActivity.context.getResources().getString(R.string.cancel)};
	    	
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.activity)
	    	.setTitle(R.string.choose)
	    	.setItems(items, choice);
	    	// Without cancel-on-back, the user must tap one of the three rows, and the cancel row
	    	// still sends an event.
	    	builder.setCancelable(false);
	    	
	    	// Dialogs must be shown on the UI thread; runOnUiThread posts it there whichever
	    	// thread startPick runs on.
	    	AppActivity.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					builder.show();
				}
	    	});
	    	
    	} 
    	else if (!allowLibrary && !allowCamera)
    	{
    		// Neither source allowed: nothing is launched and no event will be sent.
    		return false;
    	}
    	else
    	{
    		// Exactly one source remains here; it is mapped to its dialog position and run on the
    		// UI thread with a null dialog, which the listener never reads.
    		final int source = allowLibrary ? 0 : 1;
	    	AppActivity.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					choice.onClick(null, source);
				}
	    	});
    	}
    	// true only means a dialog or request was started; the result arrives later as an event.
    	return true;
    }
    
    public byte[] getImageData()
    {
    	// Returns the bytes of the last successful compression; before any pick it is empty, and
    	// after a cancel it still holds the previous image.
    	return outputStream.toByteArray();
    }
    
    private boolean checkCameraHardware(Context context) 
    {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Static and never reset here, so every capture after the first reuses the same file name.
     */
    public static String pathtmpPic = null;
    

    private String getCapureImageFilePath()
    {
    	String path = null;
    	// With external storage mounted the file goes in an Images folder there; otherwise a fixed
    	// temp.jpg in the app cache is used and pathtmpPic stays unset.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {  
      	   File sdDir = new File(Environment.getExternalStorageDirectory()+"/"+"Images");   
      	   if(!sdDir.exists()){  
    		    sdDir.mkdir();  
      	   }  
      	   if (pathtmpPic == null) {
      	   		// The name is made unique by the current time in milliseconds, but only once.
      	   		pathtmpPic = Environment.getExternalStorageDirectory()+"/"+"Images/cameraImg" + String.valueOf(System.currentTimeMillis())+ ".jpg";
      	   }
      	   
      	  Log.w("getCapureImageFilePath", pathtmpPic);
      	  path = pathtmpPic;
       } else {  
    	   path = AppActivity.context.getCacheDir().getAbsolutePath() + "/temp.jpg"; 
       } 
    	
    	return path;
    }
    
    // Above 192, or at -1, the camera is asked for the full image in the capture file.
    private boolean capturesToFile()
    {
    	// For example 256 or -1 give true, while 128 gives false and the camera returns only its
    	// thumbnail.
    	return targetSize > 192 || targetSize == -1;
    }
    
    private Bitmap loadFromFile(String filePath)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With -1 the file is decoded at full size; otherwise only the bounds are read first to
        // choose a sampling factor.
        if (targetSize != -1) {
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(filePath, options);
	        
	        // Example: a 4000x3000 image at target 500 gives sh = ceil(3000/500) = 6 and sw =
	        // ceil(4000/500) = 8.
	        int sh= (int) Math.ceil(options.outHeight/(float)targetSize);
	        int sw= (int) Math.ceil(options.outWidth/(float)targetSize);
	        // Sampling happens only when both sides exceed the target; a 1000x400 image at 500
	        // gives sh 1 and sw 2, so it is decoded at full size.
	        if (sh > 1 && sw > 1)
	        {
		        // The larger factor wins, 8 in the example above, so both decoded sides end up
		        // near or below targetSize.
		        if (sh>sw)
		            options.inSampleSize = sh;
		        else
		            options.inSampleSize = sw;
	        }
        }
        
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        
        return BitmapFactory.decodeFile(filePath, options);    	
    }
    
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Any result other than OK, including the user backing out, is reported as a cancel.
		if (resultCode != Activity.RESULT_OK)
		{
			GameEvent.send(GameEvent.IMAGE_PICKER_CANCELED);
			return;
		}

		Bitmap bitmap = null;
		if (IntentRequestCapureImage == requestCode)
		{
			if (intent != null && intent.getExtras() != null) {
		          // A thumbnail in the extras takes precedence; the capture file is decoded only
		          // when there is none and the camera was asked to write it.
		          bitmap = (Bitmap) intent.getExtras().get("data");
			}
	        
	        if (null == bitmap && capturesToFile()) {
	        	bitmap = loadFromFile(getCapureImageFilePath());
	        }
		} 
		else if (IntentRequestPhotoLibrary == requestCode && intent != null && intent.getData() != null)
		{
			try 
			{
	            Uri selectedImageUri = intent.getData();

	            // Asks the media provider only for the file path column of the chosen item; that
	            // path is then decoded with the same sampling as camera files.
	            Cursor cursor = AppActivity.activity.getContentResolver().query(selectedImageUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
	            if(cursor != null)
	            {
	                String filepath;
	                try {
	                    cursor.moveToFirst(); 
	                    // The only column of the query result is the image file path.
	                    filepath = cursor.getString(0);//图片文件路径  
	                } finally {
	                    cursor.close();
	                }
	                
	                bitmap = loadFromFile(filepath);
	            }
	        } 
			catch (Exception e)
			{
	            // Any failure in the lookup or decoding leaves bitmap null, which the next check
	            // reports as a cancel.
	            e.printStackTrace();
	        }
		}

		// Null here covers a camera result with neither a thumbnail nor a file to read, an
		// unreadable file, or an unknown request code.
		if (null == bitmap)
		{
			GameEvent.send(GameEvent.IMAGE_PICKER_CANCELED);
			return;
		}

		if (targetSize != -1)
		{
        	if (targetSize > 192) { // thumbnail size
        		int w = 0;
        		int h = 0;
        		// The longer side is fitted to targetSize with integer math: 1600x1200 at 800
        		// gives 800x600; images already within the target keep their size.
        		if (bitmap.getWidth() > bitmap.getHeight()) {
        			if (bitmap.getWidth() > targetSize) {
        				w = targetSize;
        				h = bitmap.getHeight() * w / bitmap.getWidth();
        			} else {
        				w = bitmap.getWidth();
        				h = bitmap.getHeight();
        			}
        		} else {
        			if (bitmap.getHeight() > targetSize) {
        				h = targetSize;
        				w = bitmap.getWidth() * h / bitmap.getHeight();
        			} else {
        				w = bitmap.getWidth();
        				h = bitmap.getHeight();
        			}
        		}
        		
        		
        		// Called even when w and h equal the bitmap's own size.
        		bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        	} else { // avatar or resource icon size
        		
	        	// A non-square image is center-cropped first: 300x200 gives dx = 50, s = 200, a
	        	// 200x200 crop starting at x = 50.
	        	if (bitmap.getWidth() != bitmap.getHeight()) {
	        		int dx = 0;
	        		int dy = 0;
	        		int s = 0;
	        		if (bitmap.getWidth() > bitmap.getHeight()) {
	        			dx = (bitmap.getWidth() - bitmap.getHeight()) / 2;
	        			s = bitmap.getHeight();
	        		} else {
	        			dy = (bitmap.getHeight() - bitmap.getWidth()) / 2;
	        			s = bitmap.getWidth();
	        		}
	        		bitmap = Bitmap.createBitmap(bitmap, dx, dy, s, s);
	        	}
    	
        		// Always scaled to exactly targetSize square, which also enlarges images smaller
        		// than the target.
        		bitmap = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, true);
        	}
		}

		// grow the buffer until the compressed image fits
		while (true) {
			try {
				// Resetting before each attempt keeps a retry from appending to bytes left by a
				// failed one.
				this.outputStream.reset();
				bitmap.compress(outputFormat, 100, this.outputStream);
			} catch (IndexOutOfBoundsException e) {
				// Capacity doubles, for example from 65536 to 131072, and the loop retries with a
				// fresh stream.
				curBufferSize *= 2;
                Log.w("ImagePicker", "Buffer is not enough, resize to " + curBufferSize);
				
				this.outputStream = new ByteArrayOutputStream(curBufferSize);
				continue;
			}
			break;
		}
		
		// Sent only after compression finishes, so getImageData then returns the new image.
		GameEvent.send(GameEvent.IMAGE_PICKER_DONE);
	}
	
	
}
