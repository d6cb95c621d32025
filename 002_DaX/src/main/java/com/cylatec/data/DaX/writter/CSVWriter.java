package com.cylatec.data.DaX.writter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CSVWriter {
	private BufferedWriter writer;
	private StringBuilder vBuilder;

	public CSVWriter(String filename) {
		try {
			this.writer = new BufferedWriter(new FileWriter(new File(filename)));
			this.vBuilder = new StringBuilder();
			try {
				writer.write("\uFEFF");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void write(String text) {
		try {
			if (vBuilder.length() > 0)
				vBuilder.append(",");
			if(text!=null)
				vBuilder.append(text.replaceAll("\"", "\"\""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void endRecord() {
		vBuilder.append("\n");
		try {
			writer.write(vBuilder.toString());
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		vBuilder = new StringBuilder();
	}

	public void close() {
		try {
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
