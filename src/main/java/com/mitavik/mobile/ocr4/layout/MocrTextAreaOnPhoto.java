/*
 * Holds one detected text region of a photo: a four-vertex quadrangle, the recognized text line,
 * translation segments and an optional grayscale crop image. The getters expose these values, and
 * the setters are private.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collection;

import junit.framework.Assert;

@SuppressWarnings("serial")
public final class MocrTextAreaOnPhoto {
	
	
	private ArrayList<Point> _quadrangle;	// four vertices of the area
	private MocrTextLine _textLine = null;
	private Bitmap _image;	// debug thing
	private ArrayList<MocrTranslationSegment> _translationSegments = new ArrayList<MocrTranslationSegment>();
	
	
	/**
	 * Starts with exactly four vertices at (0,0), so getQuadrangleVertex and toString can index 0
	 * to 3 without running past the list.
	 */
	MocrTextAreaOnPhoto() { _quadrangle = new ArrayList<Point>(); for(int i = 0; i < 4; i++) _quadrangle.add(new Point(0,0)); _image = null; }

	public Point getQuadrangleVertex(int i) { Assert.assertTrue(i >= 0 && i < 4); return _quadrangle.get(i); }
	/**
	 * Mutates the existing Point in place, so a Point returned earlier by getQuadrangleVertex sees
	 * the new coordinates.
	 */
	private void setQuadrangleVertex(int iPoint, int x, int y) { _quadrangle.get(iPoint).x = x; _quadrangle.get(iPoint).y = y; }

	/**
	 * Returns an empty string when no text line is set, so toString and the recognized-text dump
	 * get an empty string rather than null.
	 */
	public String getText() { return _textLine == null ? new String() : _textLine.getText(); }
	private void setText(MocrTextLine value) { _textLine = value; }

	public MocrTextLine getTextLine() { return _textLine; }

	public Collection<MocrTranslationSegment> getTranslationSegments() { return _translationSegments; }
	private void addTranslationSegment(MocrTranslationSegment s) { _translationSegments.add(s); }

	public Bitmap getImage() { return _image; }
	/**
	 * Expands one byte per pixel, read row by row at index y*w+x, into opaque pixels whose red,
	 * green and blue all equal that byte; e.g. in a 3-wide image, byte 0x80 at (1,0) is index 1
	 * and becomes 0xFF808080.
	 */
	private void setImageFromGrayData(int w, int h, byte[] grayData) {
    	Assert.assertTrue(grayData.length == w * h);
        _image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for(int y = 0; y < h; y++) for(int x = 0; x < w; x++) {
        	// Masking with 0xFF reads the signed byte as 0..255; without it, bytes above 127 would
        	// be negative and the shifts would spread sign bits into the alpha channel.
        	int g = grayData[y * w + x] & 0xFF;
        	int a = 0xFF;
        	_image.setPixel(x, y, (a << 24) | (g << 16) | (g << 8) | g );	// ARGB Config
        }
	}

    @Override
    public String toString() {
    	String rez = "'" + getText() + "'\n";
    	rez += "[ ";
    	for(int i = 0; i < 4; i++) { rez += "(" + _quadrangle.get(i).x + " " + _quadrangle.get(i).y + ")"; if(i < 3) rez += ", "; }	
    	rez += "]\n";
    	return rez;
    }
}
