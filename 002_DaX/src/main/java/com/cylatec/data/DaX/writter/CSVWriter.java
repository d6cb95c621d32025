/*
 * Writes comma-separated text through a buffered file writer, starting the file with a U+FEFF
 * byte-order mark. Callers add fields with write, which builds up a pending line and quotes fields
 * where needed. endRecord then emits and flushes that line, and close releases the file.
 */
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
			throw new RuntimeException("无法打开文件: " + filename, e);
		}
	}

	public void write(String text) {
		try {
			if (vBuilder.length() > 0)
				vBuilder.append(",");
			// A field holding a comma, quote, CR or LF is wrapped in quotes with inner quotes
			// doubled, so say "hi" becomes "say ""hi""". A null field adds only the separator,
			// which leaves an empty column.
			if(text!=null && (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0))
				vBuilder.append('"').append(text.replace("\"", "\"\"")).append('"');
			else if(text!=null)
				vBuilder.append(text);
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
			throw new RuntimeException("写入文件失败", e);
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
