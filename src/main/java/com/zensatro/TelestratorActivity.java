/*
 * Lets the user draw over an optional background image passed as the intent's data URI, then
 * returns the drawing as a JPEG file. onCreate loads the bitmap and records its EXIF orientation.
 * saveDrawing copies the view's drawing cache into a timestamp-named file in the app-private
 * "markup" directory, writes that orientation into the file, and finishes with the file URI as the
 * result. The three drawing handlers take a View, the signature that layout-declared click
 * handlers need. Flurry session calls bracket the visible lifetime, and an event is logged on each
 * resume.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TelestratorActivity extends Activity {

	private TelestratorView telestratorView;
	private Uri imgUri;
	/**
	 * Stays 0, ExifInterface's undefined orientation, when no image was loaded or its EXIF could
	 * not be read; that 0 is then written on save.
	 */
	private int exifOrientation;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.telestrator_layout);
		telestratorView = (TelestratorView) findViewById(R.id.telestrator_view);

		// Load the background image passed in the intent, if any.
		imgUri = getIntent().getData();
		if (imgUri != null) {
			loadBackgroundImage(imgUri);
		}
	}
    
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getApplicationContext(), "S9WR3N5V8Z6Y2NS2DSSZ");
    }
    
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.logEvent("Telestrator");
    }
	
	public void clearDrawing(View v) {
		telestratorView.clear();
	}
	
	public void cancelDrawing(View v) {
		finish();
	}
	
	public void saveDrawing(View v) {
		// If the view returns no cache bitmap, the tap does nothing and the activity stays open.
		Bitmap b = telestratorView.getDrawingCache();
		if (b != null) {
			// copy the drawing cache
			b = Bitmap.createBitmap(b);
			
			// write it out
			try {
				File outputDir = getDir("markup", Context.MODE_PRIVATE);
				// Successive saves get distinct names unless two happen within the same
				// millisecond.
				File outputFile = new File(outputDir, Long.toString(System.currentTimeMillis()) + ".jpg");
				Log.d(getClass().getName(), "Saving markup file to " + outputFile);
				outputFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(outputFile);
				b.compress(Bitmap.CompressFormat.JPEG, 100, fos); 
				fos.close();
				
				// carry over the EXIF orientation of the background image
				ExifInterface exif = new ExifInterface(outputFile.getPath());
				// This runs on the already closed JPEG, because saveAttributes rewrites the file
				// on disk. For example, a background orientation of 6 ends up as 6 in the markup
				// file.
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exifOrientation);
				exif.saveAttributes();
				
				// return the URI of the new markup file
				Intent intent = new Intent();
				intent.setData(Uri.fromFile(outputFile));
				setResult(RESULT_OK, intent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Unable to save", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	protected void loadBackgroundImage(Uri imgUri) {
        Bitmap bitmap = null;
		try {
			// If this throws, bitmap stays null and setBackground below receives null.
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
            // read through the resolver, which opens content: Uris as well as file: ones
            InputStream in = getContentResolver().openInputStream(imgUri);
            // If the bitmap loaded but reading EXIF failed, the background is still shown while
            // exifOrientation keeps its previous value.
            exifOrientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		telestratorView.setBackground(bitmap);	
	}

}
