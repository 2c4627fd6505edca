/*
 * Builds a list of test marks, pairing each label in mark_list with the number at the same index
 * in mark_bits. Each entry's detail is the byte stored in the sign file at offset bit minus one,
 * or empty when there is none. The list is shown through MarkAdapter, and the screen is kept on
 * while the activity is resumed.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ListView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class TestMarkActivity extends Activity
{
	ArrayList items ;
	ListView listView;
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		items=new ArrayList();
		setContentView(R.layout.activity_test_mark);
		listView=findViewById(R.id.marks);
		String[] marks=getResources().getStringArray(R.array.mark_list);
		int[] bits=getResources().getIntArray(R.array.mark_bits);
		// If the two arrays differ in length, no entries are built but the adapter is still
		// attached, so the list is empty.
		if (marks.length!=bits.length) {
			Log.e("TestMarkActivity","mark item and mark bit length must be same!");
		} else {
			for (int i = 0; i < marks.length; i++) {
				TestEntry item = new TestEntry();
				item.code = bits[i];
				item.label = marks[i];
				String result;
				// Opening with "rw" creates the file if it is absent. Reading past its end returns
				// -1, which gives an empty detail.
				try(RandomAccessFile signFile=new RandomAccessFile("/mnt/vendor/persist/test.sign","rw")) {
					// Bit numbers are 1-based: bit 1 reads offset 0. Bit 0 seeks to -1, which
					// throws IOException and also gives an empty detail.
					signFile.seek(bits[i] - 1);
					int resultInt=signFile.read();
					result =(resultInt == -1? "" : String.valueOf((char)resultInt));
				} catch (IOException e) {
					e.printStackTrace();
					result = "";
				}
				item.detail=result;
				Log.i("TestMarkActivity","mark item  item.mTestBit "+item.code+" item.mTestResult="+item.detail );
				items.add( item);
			}
		}
		MarkAdapter adapter=new MarkAdapter(TestMarkActivity.this);
		listView.setAdapter( adapter);
	}
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		// The flag added in onResume is removed only here, so the screen stays on for the whole
		// life of the activity after its first resume.
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
