/*
 * Writes a KML file under kmlFolder as appended text. startFile deletes any old file, sets
 * writing, and writes the document opening: one line style, a style map that points to it, and a
 * Placemark that opens a gx:Track. endFile appends the matching closing tags. Other text reaches
 * the file through appendText, which does nothing while writing is false.
 */
package com.belsatec.biketracker;

import android.annotation.SuppressLint;

import app.base.core.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Writes a KML gx:Track by appending to one file under kmlFolder; nothing is written while writing
 * is false.
 */
public class KmlWriter
{
	private String fileName = "";
	private boolean writing = false;
	private SimpleDateFormat dateFormat = null;

	@SuppressLint("SimpleDateFormat")
	public KmlWriter()
	{
		// Uses GMT, so the literal 'Z' in the pattern matches.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		dateFormat.setTimeZone(gmt);		
	}
	
	public void endFile()
	{
		if (writing)
		{
			// These close, in reverse order, the gx:Track, Placemark, Document and kml elements
			// opened by startFile.
			String text = "</gx:Track></Placemark></Document></kml>";
			appendText(text);
		}
	}
	
	public void startFile(String filename)
	{
		this.fileName = filename;
		File file = new File(MainActivity.getInstance().kmlFolder+this.fileName);
		// The old file is deleted because appendText always appends; writing is then set so the
		// header is kept.
		file.delete();
		this.writing = true;

		StringBuilder sb = new StringBuilder();
		sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
		sb.append("<Document>");
		sb.append("<visibility>1</visibility>");
		sb.append("<Style id=\"multiTrack_n\">");
		sb.append("<IconStyle>");
		sb.append("<Icon>");
		sb.append("<href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href>");
		sb.append("</Icon>");
		sb.append("</IconStyle>");
		sb.append("<LineStyle>");
		sb.append("<color>ffffac59</color>");
		sb.append("<width>6</width>");
		sb.append("</LineStyle>");
		sb.append("</Style>");
		// The map's normal key points at the multiTrack_n style defined above, and the Placemark
		// uses that map by its id.
		sb.append("<StyleMap id=\"multiTrack\">");
		sb.append("<Pair>");
		sb.append("<key>normal</key>");
		sb.append("<styleUrl>#multiTrack_n</styleUrl>");
		sb.append("</Pair>");
		sb.append("</StyleMap>");
		sb.append("<Placemark>");
		sb.append("<styleUrl>#multiTrack</styleUrl>");
		sb.append("<gx:Track>");

		String text = sb.toString();
		appendText(text);
	}

	public void appendText(String text)
	{
		if (this.writing)
		{
			try (FileOutputStream fos = new FileOutputStream(MainActivity.getInstance().kmlFolder+this.fileName, true))
			{
				// Opens in append mode on each call; kmlFolder is joined to fileName with no
				// separator. Errors are logged and dropped.
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				OutputStreamWriter osw = new OutputStreamWriter(bos); 
				BufferedWriter writer = new BufferedWriter(osw);
				writer.write(text);
				writer.flush();
				writer.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Util.log("Write KML Error: %0", e.getMessage());
			}
		}
	}
	
}
