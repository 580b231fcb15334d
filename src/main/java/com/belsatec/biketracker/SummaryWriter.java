/*
 * Writes one ride summary as a small XML file in sumFolder, deleting any old file of that name
 * first. The file holds the start time in milliseconds, tweak, distance, elapsed time, moving
 * time, one accuracy element for each entry in data, and the start time again as comma-separated
 * fields. The whole text is built in memory and written in one append.
 */
package com.belsatec.biketracker;

import app.base.core.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SummaryWriter
{
	private String fileName = "";
	private boolean writing = false;
	
	public void writeSummary(String filename, long startDate, float tweak, int[] data, float distance, long time, long moving)
	{
		this.fileName = filename;
		File file = new File(MainActivity.getInstance().sumFolder + this.fileName);
		file.delete();
		this.writing = true;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\"?>\r\n");
		sb.append("<data>\r\n");
		
		String line = Util.format("\t<date>%0</date>\r\n", startDate);
		sb.append(line);

		line = Util.format("\t<tweak>%0</tweak>\r\n", tweak);
		sb.append(line);

		line = Util.format("\t<distance>%0</distance>\r\n", distance);
		sb.append(line);

		line = Util.format("\t<time>%0</time>\r\n", time);
		sb.append(line);

		line = Util.format("\t<moving>%0</moving>\r\n", moving);
		sb.append(line);

		// Elements are numbered from 1: data {5, 3} gives accuracy1 of 5 and accuracy2 of 3. An
		// empty array writes none.
		for (int i=0; i<data.length; ++i)
		{
			line = Util.format("\t<accuracy%0>%1</accuracy%0>\r\n", i+1, data[i]);
			sb.append(line);
		}
		
		GregorianCalendar gc = new GregorianCalendar(Locale.US);
		gc.setTime(new Date(startDate));
		// Fields are year, month, day, hour, minute and second, taken in the device's default time
		// zone. Locale.US keeps the digits ASCII.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss", Locale.US);
		
		String rawDate = dateFormat.format(gc.getTime());
		line = Util.format("\t<rawdate>%0</rawdate>\r\n", rawDate);
		sb.append(line);
		sb.append("</data>\r\n");

		String text = sb.toString();
		
		// writing was set true above, so this branch always runs.
		if (this.writing)
		{
			try (FileOutputStream fos = new FileOutputStream(MainActivity.getInstance().sumFolder + this.fileName, true))
			{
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
				Util.log("Write SUM Error: %0", e.getMessage());
			}
		}
	}
	
}
