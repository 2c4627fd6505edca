/*
 * Lists test results and an NV code, chosen by the mmiTest extra. With no extra, rows are rebuilt
 * from saved preferences. With "signalresult" it lists SingleTest.resultMaps, and with
 * "autoresult" it lists AutoTestActivity.resultMaps and saves each result and the code. Before any
 * preference access, onCreate uses reflection to point this context's preferences directory at
 * /data/misc/up/ats. Flag 16 is updated through FlagDao on the no-extra and autoresult paths.
 * Volume or D-pad up and down close the screen, first reopening AutoTests when the launch extra
 * is_press_autotest is true.
 */
package com.up.AutoTests;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.settings.FlagDao;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class TestResultsView extends ListActivity {
	/**
	 * Static, so it outlives the activity. It is replaced only on the no-extra path, with one map
	 * per registry class holding test_case and test_result.
	 */
	public static HashMap[] results;

	/**
	 * Rows gathered in onCreate in the order they are added. resetState empties it.
	 */
	ArrayList resultList;

	private TextView nvResultView;

	private SharedPreferences preferences;

	/**
	 * Read from is_press_autotest, default false. It decides whether leaving by key returns to
	 * AutoTests.
	 */
	private boolean autoTestPressed;

	private FlagDao signFlag;

	/**
	 * Flag 16 becomes 1 only if every test_result is exactly "Pass". An empty value or a row with
	 * no result gives 0, and an empty array gives 1.
	 */
	private void saveAllPassFlag(HashMap[] resultMaps) {
		boolean isAllPass = true;
		// There is no early exit, so each row is logged even after a failing one.
		for (int index = 0; index < resultMaps.length; index++) {
			String item = String.valueOf(resultMaps[index].get("test_case"));
			String result = String.valueOf(resultMaps[index].get("test_result"));
			Log.i("SignFlag","saveFlagWhenAllPass item="+item+",result="+result);
			if(!("Pass".equals(result))){
				isAllPass =false;
			}
		}
		Log.i("SignFlag","TestResultView saveFlagWhenAllPass isAllPass="+isAllPass);
		if (isAllPass) {
			signFlag.writeFlag(16, 1);
		} else {
			signFlag.writeFlag(16, 0);
		}
	}

	/** Empties the rows the screen lists, before it closes. */
	static void resetState(TestResultsView view) {
		if (view.resultList != null) {
			view.resultList.clear();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testresult);
		resultList = new ArrayList();
		// Must be set before either saveAllPassFlag call below.
		signFlag = FlagDao.getInstance();

		Intent intent = getIntent();
		String mmiTestValue = intent.getStringExtra("mmiTest");
		autoTestPressed = intent.getBooleanExtra("is_press_autotest", false);
		Log.i("MMI_TEST", "mmiTest = " + mmiTestValue);
		try {
			// Redirect this context's shared preferences directory
			Class<?> contextImplClass =  Class.forName("android.app.ContextImpl");
			// getImpl is static, hence the null receiver when it is invoked.
			Method getImpl = contextImplClass.getDeclaredMethod("getImpl", Context.class);
       		getImpl.setAccessible(true);
			Object contextImpl =getImpl.invoke(null, this);
			Field mPreferencesDir = contextImplClass.getDeclaredField("mPreferencesDir");
			mPreferencesDir.setAccessible(true);
			File prefsDir = new File("/data/misc/up/ats");
			if(!prefsDir.exists()){
				prefsDir.mkdirs();
			}
			mPreferencesDir.set(contextImpl,prefsDir);
		}catch (Exception e){
			e.printStackTrace();
		}
		// With no mmiTest extra, one row is rebuilt per TestClassRegistry class from saved results, and a
		// case never saved shows "".
		if ((mmiTestValue == null) || mmiTestValue.isEmpty()) {

			// Besides the autoresult loop, this is the only place preferences is assigned. The
			// nv_result read and write below run only on these two paths.
			preferences = getSharedPreferences("test_result", Context.MODE_PRIVATE);
			results = new HashMap[TestClassRegistry.testClasses.length];
			for (int i = 0; i < results.length; i++) {
				results[i] = new HashMap();
				String testCaseName = TestClassRegistry.getTestClass(i).getSimpleName();
				results[i].put("test_case", testCaseName);
				// A class whose simple name is MicTest is read under the key "MicTest".
				results[i].put("test_result", preferences.getString(testCaseName,  ""));
			}
			for (int i = 0; i < results.length; i++) {
				resultList.add(results[i]);
			}
			saveAllPassFlag(results);
		}
		// Rows in this mode are only listed; nothing is saved and no flag is written.
		if ((mmiTestValue != null) && (mmiTestValue.equals("signalresult"))) {
			for (int i = 0; i < SingleTest.resultMaps.length; i++) {
				resultList.add(SingleTest.resultMaps[i]);
			}
		} else if ((mmiTestValue != null) && (mmiTestValue.equals("autoresult"))) {
			for (int j = 0; j < AutoTestActivity.resultMaps.length; j++) {
				// The row is added before the empty check, so a row with no report still appears
				// in the list.
				resultList.add(AutoTestActivity.resultMaps[j]);
				// Each result is saved under the case's simple name, which is the key the no-extra
				// path reads back. A row no test has reported into yet has nothing to save.
				preferences = getSharedPreferences("test_result",Context.MODE_PRIVATE);
				if (AutoTestActivity.resultMaps[j].isEmpty()) {
					continue;
				}
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				preferencesEditor.putString(AutoTestActivity.resultMaps[j].get("test_case").toString(), AutoTestActivity.resultMaps[j].get("test_result").toString());
				// commit writes each entry synchronously before the next row is handled.
				preferencesEditor.commit();

			}
			saveAllPassFlag(AutoTestActivity.resultMaps);
		}
		ListAdapter adapter = new TestResultsAdapter(this);
		setListAdapter(adapter);
		Button backBtn = findViewById(R.id.back);
		// The back button gets the mode so it can act on the path that was taken.
		backBtn.setOnClickListener(new TestResultsClickListener(TestResultsView.this, mmiTestValue));
		ResultsExportListener exportListener = new ResultsExportListener(TestResultsView.this);
		Button exportBtn = findViewById(R.id.export);
		exportBtn.setOnClickListener(exportListener);
		nvResultView = findViewById(R.id.nv_result);

		if ((mmiTestValue == null) || mmiTestValue.isEmpty()) {
			// This shows the code saved by an earlier autoresult run, or nothing if none was
			// saved.
			nvResultView.setText("NV: " + preferences.getString("nv_result", ""));
		}

		if ((mmiTestValue != null) && (mmiTestValue.equals("result"))) {
			String codeString = "";

			// Letters missing from the map get 3, and this changes SingleTest.caseCodes itself.
			// Afterwards all 52 letters are present, so the loops below list them A–Z then a–z.
			for (int i = 65 /*'A'*/; i <= 90 /*'Z'*/; i++) {
				if (!SingleTest.caseCodes.containsKey(Character.valueOf((char)i))) {
					SingleTest.caseCodes.put(Character.valueOf((char)i), Integer.valueOf(3));
				}
			}
			for (int i = 97 /*'a'*/; i <= 122/*'z'*/; i++) {
				if (!SingleTest.caseCodes.containsKey(Character.valueOf((char)i))) {
					SingleTest.caseCodes.put(Character.valueOf((char)i), Integer.valueOf(3));
				}
			}
			// Each letter adds itself and then its code. For example, A with 1 and B with 3 start
			// the string as "A1B3".
			for (int i = 65 /*'A'*/; i <= 90 /*'Z'*/; i++) {
				if (SingleTest.caseCodes.containsKey(Character.valueOf((char)i))) {
					codeString = codeString + (char)i + SingleTest.caseCodes.get(Character.valueOf((char)i));
				}
			}

			for (int i = 97 /*'a'*/; i <= 122 /*'z'*/; i++) {
				if (SingleTest.caseCodes.containsKey(Character.valueOf((char)i))) {
					codeString = codeString + (char)i + SingleTest.caseCodes.get(Character.valueOf((char)i));
				}
			}

			String nvCode;
			// Letters are never digits, so only the codes decide this. Codes of only 1 and 3 give
			// "1", and any code containing 2 or 0, such as 2 or 10, gives "2".
			if (!codeString.contains("2")&&(!codeString.contains("0"))) {
				nvCode = "1";
			} else {
				nvCode = "2";
			}
			nvCode += "0";
			nvCode += "0000";
			// The final form is leading digit, "0", "0000", then the letter codes, for example
			// "100000A1B3…".
			nvCode += codeString;
			nvResultView.setText("NV: " + nvCode);
		} else if ((mmiTestValue != null) && (mmiTestValue.equals("autoresult"))) {
			nvResultView.setText("NV: " + AutoTestActivity.buildCodeString());

			// The shown code is saved as nv_result, which a later launch with no extra displays.
			SharedPreferences.Editor preferencesEditor =preferences.edit();
			preferencesEditor.putString("nv_result", AutoTestActivity.buildCodeString());
			preferencesEditor.commit();
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Up and down keys behave the same. Any other key returns false, so it is reported as
		// unhandled here.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)||(keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
			if (autoTestPressed) {
				Intent intent2autoTest = new Intent(this, AutoTests.class);
				startActivity(intent2autoTest);
			}
			finish();
			return true;
		}else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)||(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
			if (autoTestPressed) {
				Intent intent2autoTest = new Intent(this, AutoTests.class);
				startActivity(intent2autoTest);
			}
			finish();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected final void onListItemClick(ListView listView, View view, int position, long id) {
		// Clicking a row only logs its id and position.
		super.onListItemClick(listView, view, position, id);
		Log.d("TestResultsView", "id----------------" + id);
		Log.d("TestResultsView", "position----------" + position);
	}
}
