/*
 * Collects the text areas found on one photo together with a bitmap and a timers report, and can
 * dump all of it to external storage for debugging. writeAllAreasToDisk asks getLogDirectory for a
 * fresh numbered folder. It then saves the source bitmap, a copy with every area's outline drawn
 * by drawAreas, each area's crop image, the timers report and each area's recognized text. Areas
 * and the report are filled through private methods, and clear resets both.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;

import com.mitavik.mobile.ocr4.NativeObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import junit.framework.Assert;

public class MocrTextAreasOnPhoto extends NativeObject {
	
	private static final long serialVersionUID = 1L;

	//------------
	//  members
	//------------
	private String _debugTimersReport = null;
	private ArrayList<MocrTextAreaOnPhoto> _textAreas;
	private Bitmap _bitmap;
	
	
	MocrTextAreasOnPhoto() { _textAreas = new ArrayList<MocrTextAreaOnPhoto>(); }

	public Collection<MocrTextAreaOnPhoto> getTextAreas() { return _textAreas; }
	private void addTextArea(MocrTextAreaOnPhoto a) { _textAreas.add(a); }
	/**
	 * Resets only the areas and the report; the bitmap is kept.
	 */
	private void clear() { _textAreas.clear(); _debugTimersReport = null; }

	/**
	 * Returns an empty string instead of null, so timers.txt is written with text even when no
	 * report was set.
	 */
	public String getDebugTimersReport() { return _debugTimersReport == null ? new String() : _debugTimersReport; }
	private void setDebugTimersReport(String value) { _debugTimersReport = value; }

	public Bitmap getBitmap() { return _bitmap; }
    private void setBitmap(Bitmap value) { _bitmap = value; }

    @Override
    public String toString() {
    	String rez = _debugTimersReport + "\n";  
    	for(int i = 0; i < _textAreas.size(); i++) rez += _textAreas.get(i).toString();
    	return rez + "\n"; 
    }
    
    
    
    //-----------------------------------------------------------
    // Debug thing: writing photo, areas' images and info to disk
    //-----------------------------------------------------------
    // find next free numbered folder in external storage root
    private static String[] getLogDirectory(String debugFolderName) {
    	// With suffix "night" the folder is findText.night.logs; a null or empty suffix gives
    	// findText.logs.
    	debugFolderName = "findText" + ( debugFolderName != null && !debugFolderName.isEmpty() ? "." + debugFolderName : "" ) + ".logs";
    	// Tries 0, 1, 2 and so on, and returns the first number with no existing directory as
    	// {number, full path}; e.g. if 0 and 1 exist it returns "2". The folder is not created
    	// here; writeAllAreasToDisk does that with mkdirs.
    	for(int i = 0; i < 10000; i++) {
    		String numberedPath = Integer.toString(i);
            String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + debugFolderName + "/" + numberedPath;
            File dir = new File(fullPath);
            if(!dir.exists()) 
            	return new String[] { numberedPath, fullPath };
    	}
    	Assert.assertTrue(false);
    	return new String[] { "", "" };
    }
    
    private static void saveBitmapToFile(String fileName, Bitmap codeBitmap) {
    	try {        
            File file = new File(fileName);
            FileOutputStream fOut = new FileOutputStream(file);
    		// The exception is printed and swallowed, so one failed file does not stop the
    		// remaining files of the dump.
    		codeBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	        fOut.flush();
	        fOut.close();       
    	} catch(Exception e) { e.printStackTrace(); }  
    }
    
    private static void saveTextToFile(String fileName, String text) {
    	try {
    		FileWriter file = new FileWriter(new File(fileName));
    		file.write(text);
    		file.close();
    	} catch(IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    	
    }
    
    
	private Bitmap drawAreas(Bitmap b) {
		// Draws on a mutable ARGB copy, so the caller's bitmap, also saved as source.png, keeps no
		// outlines.
		Bitmap b2 = b.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(b2);    		
		Paint paint = new Paint();
		// Opaque orange, stroke only, so area interiors stay visible.
		paint.setARGB( 0xFF, 0xFF, 0x80, 0x00);
		paint.setStyle(Paint.Style.STROKE);
		for(int iArea = 0; iArea < _textAreas.size(); iArea++) {
			MocrTextAreaOnPhoto a = _textAreas.get(iArea);
			for(int i = 0; i < 4; i++) {
				Point p = a.getQuadrangleVertex(i);
				// (i+1)%4 wraps vertex 3 back to vertex 0, closing each quadrangle with four
				// edges.
				Point pNext = a.getQuadrangleVertex((i + 1) % 4);
				canvas.drawLine(p.x, p.y, pNext.x, pNext.y, paint);
			}
		}
    	return b2;
	}

    public void writeAllAreasToDisk(Bitmap bitmap, String originalFileName, String folderSuffix) {
    	
    	String[] logsDir = getLogDirectory(folderSuffix);
		String logsPath = logsDir[1] + "/";
		// Files are named <folder>/<n>.<name>, e.g. findText.logs/3/3.source.png, so the folder
		// number repeats in each file name.
		String prefix = logsPath + logsDir[0] + ".";
		(new File(logsPath)).mkdirs();
		
		// source image
		saveBitmapToFile(prefix + "source.png", bitmap);
		// copy of image (to see file name)
		if(originalFileName != null && !originalFileName.isEmpty())
			saveBitmapToFile(prefix + originalFileName, bitmap);
		// all found areas on one image 
		saveBitmapToFile(prefix + "sourceWithAreas.png", drawAreas(bitmap));
		
		// individual images' pieces
		for(int i = 0; i < _textAreas.size(); i++) {
			Bitmap b = _textAreas.get(i).getImage();
			// The index i in area_<i>.png matches the numbering in recognized.txt.
			saveBitmapToFile(prefix + "area_" + Integer.toString(i) + ".png", b);
			Log.i("writeAllAreasToDisk", "image#" + Integer.toString(i) + "  w:" + b.getWidth() + "  h:" + b.getHeight());
		}
		
		// separate debug thing: timers report
		saveTextToFile(prefix + "timers.txt", getDebugTimersReport());

		// separate debug thing: OCRed text file
		String str = new String();
		// Writes one line per area as "i):  text"; an area without a text line gives an empty text
		// after the prefix.
		for(int i = 0; i < _textAreas.size(); i++)
			str += Integer.toString(i) + "):  " + _textAreas.get(i).getText() + "\n";
		saveTextToFile(prefix + "recognized.txt", str);
    }
    
    //--------------------
    //  end of debug thing
    //--------------------
    
}
