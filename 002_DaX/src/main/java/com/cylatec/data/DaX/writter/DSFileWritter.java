/*
 * Writes the info string of each JSONObject datum straight to a file, with no separator between
 * pieces. Any existing file is replaced when the writer is constructed. Document boundaries are
 * ignored, and close releases the stream.
 */
package com.cylatec.data.DaX.writter;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class DSFileWritter implements DSWritter {
	private FileOutputStream mFileOutStream;

	public DSFileWritter(JSONObject config) {
		String fileName = config.getString("filename");
		File file = new File(fileName);
		if (file.exists() && !file.isDirectory()) {
			file.delete();
		}

		try {
			file.createNewFile();
			mFileOutStream = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void writeAtomData(Hashtable<String, Object> keys, Object data, Router router) {
		
		// Null data writes nothing; any other data must be a JSONObject for the cast to succeed.
		if(data !=null) {
			JSONObject object = (JSONObject)data;
			String info = object.getString("info");
			try {
				// getBytes with no arguments encodes with the platform default charset.
				mFileOutStream.write(info.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {

	}

	@Override
	public void onAllComplete() {
	}

	@Override
	public void close() {
		try {
			if (mFileOutStream != null) {
				mFileOutStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initialize() {
		
	}
	
	@Override
    public Object getConnection() {
        return null;
    }

}
