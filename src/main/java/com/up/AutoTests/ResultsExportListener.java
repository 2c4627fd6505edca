package com.up.AutoTests;

import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the result XML from data storage to /sdcard/ats, then closes the results screen.
 */
final class ResultsExportListener implements View.OnClickListener {
	
	final TestResultsView resultsView;
	
	ResultsExportListener(TestResultsView screen) {
		resultsView = screen;
	}
	
	@Override
	public final void onClick(View v) {
		// create directory /sdcard/ats
		File f= new File("/sdcard/ats");
		// mkdirs also creates missing parent directories.
		if (!f.exists()) {
			f.mkdirs();
		}
		// copy from test_result.xml /sdcard/ats/test_result.xml
		try {
			
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream("/data/misc/up/ats/test_result.xml");
				out = new FileOutputStream("/sdcard/ats/test_result.xml");
				// copy the bits!
				byte[] buf = new byte[8096];
				int len;
				// read returns -1 at end of file, which ends the loop. Each pass copies up to 8096
				// bytes.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}					
				
			}
			
			
			finally {
				// Make sure to close the output stream
				if (out != null)
					out.close();
				// Make sure to close the input stream
				if (in != null)
					in.close();
			}
			Toast.makeText(resultsView.getApplicationContext(),
					R.string.toast,
					Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			// The failure is told in a toast, and the screen still finishes below.
			e.printStackTrace();
			Toast.makeText(resultsView.getApplicationContext(),
					R.string.toast_export_failed,
					Toast.LENGTH_SHORT).show();
		}

		resultsView.finish();
	}

}
