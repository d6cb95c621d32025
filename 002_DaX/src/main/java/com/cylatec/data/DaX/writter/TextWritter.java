/*
 * Wraps a buffered file writer using the platform default charset, appending a delimiter after
 * each cell and a line separator after each record.
 */
package com.cylatec.data.DaX.writter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

class TextWritter {
	private String filename;
	private String delim;
	private FileOutputStream fileOutputStream;
	private BufferedWriter bufferedWriter;

	public TextWritter(String filename, String delim) throws IOException{
		this.filename=filename;
		this.delim=delim;
		fileOutputStream = new FileOutputStream(new File(filename));
		if(fileOutputStream != null) {
			bufferedWriter=new BufferedWriter(new OutputStreamWriter(fileOutputStream));
		} 
	}

	/**
	 * The delimiter follows every cell, so each record ends with one trailing delimiter.
	 */
	public void write(String oneCell) throws IOException {
		bufferedWriter.write(oneCell+delim);
	}
	public void endRecord() throws IOException {
		bufferedWriter.newLine();
	}
	
	public String getFilename() {
		return this.filename;
	}
	
	/**
	 * The file stream is closed even when closing the buffered writer fails; only the buffered
	 * writer's failure propagates.
	 */
	public  void close() throws IOException {
		try {bufferedWriter.close();}
		finally {try {fileOutputStream.close();} catch(Exception ex) {}}
	}

}
