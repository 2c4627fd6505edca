/*
 * Shows a numbered list of test cases, records the result each test activity returns, and opens a
 * results screen from a button. onCreate builds one row per case id in testIndices that has a name
 * and allocates empty result slots. onActivityResult takes the returned class name and result
 * code, stores them in a slot of resultMaps, and adds them to the static caseCodes and caseResults
 * maps under the key that TestClassRegistry.testMapping gives for that class name. Two digit keys
 * pressed in quick succession move the list selection through delayHandler and selectItem. Back
 * clears both static maps before finishing.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SingleTest
  extends Activity
  implements View.OnClickListener
{
	//测试项对应的结果码
  public static Map caseCodes = new HashMap();
//测试项对应的结果记录（结果码+时间）
  public static Map caseResults = new HashMap();

  /**
   * Set in onCreate from the number of listed case ids, which is at least the number of rows. It
   * bounds the scan of resultMaps in onActivityResult.
   */
  private static int testCount;
//存储测试结果结构体
  public static HashMap[] resultMaps;
//测试项
  private ArrayAdapter itemAdapter;
  /**
   * Index of the next empty resultMaps slot, used when a class name is not found in any slot. It
   * grows by one for each new name and is never reset in this instance.
   */
  protected int itemCount = 0;
  private ListView itemList;
  private Button resultButton;

  /**
   * Case ids in list order, 31 in all. With the barometer feature every id gets a row. Without it,
   * id 28 is dropped, which leaves 30 rows.
   */
  public static final int[] testIndices = { 0, 1, 3, 4, 5, 6, 7, 8, 9,
    10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,25,26, 28, 30, 32, 33,34,36 };

  /**
   * First digit of a two-digit row number typed on the keypad, or -1 when no digit is pending.
   */
  int pendingSelection = -1;

  /**
   * Case id of each row shown, by row position. Rows after a hidden id keep their own case.
   */
  final int[] rowCases = new int[testIndices.length];
    //选中指定位置的测试项
  final void selectItem(int position)
  {
	//判断是否满足元素下标规范，且不同于当前的所选下标
    if ((position >= 0) && (position < this.itemList.getCount()) &&
      (position != this.itemList.getSelectedItemPosition()))
    {
      // The selection moves only for a position inside the list that differs from the current
      // selection.
      this.itemList.setSelection(position);
      //若result图标是否已获得焦点，则替换为预移动的item
      if (this.resultButton.hasFocus())
      {
        // If focus is on the result button, it moves to the newly selected row so that keys act on
        // that row.
        this.resultButton.clearFocus();
        this.itemList.getSelectedView().requestFocus();
      }
    }

    // Reset on every call, whether or not the position was valid, so the next digit starts a new
    // number.
    this.pendingSelection = -1;
  }

  /**
   * Bound to this activity. onKeyUp queues message 166 on it, and onDestroy drops whatever is
   * still queued.
   */
  private Handler delayHandler = new SingleTestHandler(this);

  //接受动态测试项返回的值，若有测试结果传出则打印记录测试结果。
  protected final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("SingleTest", "----resultCode = " + resultCode);
    Log.d("SingleTest", "----requestCode = " + requestCode);
    int i = 0;
	//接受返回的Activity的名字
    String testClassName = null;
	//结果初始化为Fail
    String result = "Failed";

	//判断是否有测试结果返回
    if ((data != null) && (data.getExtras() != null) && (data.getExtras().getString("AutoTestCase") != null))
    {
    	//获取结果
      testClassName = data.getExtras().getString("AutoTestCase");
      Log.d("SingleTest", "lnTestName = " + testClassName);
      // Code 2 means Skip and 3 means Pass. Any other code keeps "Failed", for example TPTest's
      // starting code 4.
      switch (resultCode)
      {
		//结果赋值,
       case 2:
        result = "Skip";
        break;
      case 3:
        result = "Pass";
        break;
      default:
      }
      // The class name is then cut after its last dot, so "com.up.AutoTests.TPTest" gives
      // "TPTest". lastIndexOf returns -1 when there is no dot, and substring(0) then keeps the
      // whole string. testClassName is non-null at this point, so the null arm of the ternary is
      // not taken.
      Log.d("SingleTest", "result = " + result);
	  //获取测试类名
      int lastdot = (testClassName == null) ? 0 : testClassName.lastIndexOf(".");
	  //将截取的测试类名赋给className
      String className = testClassName.substring(lastdot + 1);
	  //打印测试类的名字以及最后一个"."的位置
      Log.d("SingleTest", "ClassName = " + className + "--lastdot = " + lastdot);

	  //如果resultCode不为-1，则判断testCase是否已经存在于测试结构体中，
	  //若存在则更新，否则直接插入。
      if (resultCode != -1)
      {
        // Only codes other than -1 (Activity.RESULT_OK) get here. TPTest's Back path and every
        // TSCalibration finish return -1, so they leave no record.
        Log.d("SingleTest", "enter InitHashMapData testCase = " + className + "testResult=" + result);
        Log.d("SingleTest", "enter InitHashMapData itemCount=" + this.itemCount);

		
        // The scan covers all testCount slots and does not stop at a match, so when several slots
        // hold the name, the last one wins. containsValue checks both stored values, test_case and
        // test_result.
        boolean caseExists = false;
        int caseSlot = 0;
        for (i = 0; i < testCount; i++)
        {							  
		//判断是否存在相同类名的测试项
          if ((!resultMaps[i].isEmpty()) && (resultMaps[i].containsValue(className)))
          {
            caseExists = true;
            caseSlot = i;

            Log.d("SingleTest", "testCase is exit");
          }
        }
        // Only logs the registry map's size, or NULL when the map is absent.
        if (TestClassRegistry.testMapping != null)
          Log.e("SingleTest", "Size:" + TestClassRegistry.testMapping.size());
        else
          Log.e("SingleTest", "NULL");

        // Shifts the code down by two: Skip 2 becomes 0, Pass 3 becomes 1, and 4 becomes 2. The
        // shifted value is what caseCodes and the history entries store. The log lines above show
        // the raw code.
        resultCode -= 2;


		//获取当前系统时间
        String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        // The 14-digit timestamp has the form yyyyMMddHHmmss.
        Log.v("SingleTest", "date=" + date);
        // The shifted code comes first, then the timestamp, then a ';'. A pass gives "1" + 14
        // digits + ";".
        String entry = resultCode + date + ";";

        if (caseExists)
        {
          // The slot is cleared and refilled, so it holds only the latest name and result.
          resultMaps[caseSlot].clear();
		  //结构体中用test_case和test_result标记/分别存储测试项名字及测试结果，
          resultMaps[caseSlot].put("test_case", className);
          resultMaps[caseSlot].put("test_result", result);


          // caseCodes keeps only the latest shifted code for the key.
          caseCodes.put(TestClassRegistry.testMapping.get(className), Integer.valueOf(resultCode));


          // Existing history is extended. Every ';' becomes ',' and the new entry is appended, so
          // "0<t1>;" followed by a pass becomes "0<t1>,1<t2>;". Only the last entry ends in ';'.
          if (caseResults.get(TestClassRegistry.testMapping.get(className)) != null)
          {
            String history = (String)caseResults.get(TestClassRegistry.testMapping.get(className));
            history = history.replace(';', ',');
            history = history + entry;
            caseResults.put(TestClassRegistry.testMapping.get(className), history);
          } else
          {
            caseResults.put(TestClassRegistry.testMapping.get(className), entry);
          }
        }
        else
        {
          // A name not yet seen takes the slot at itemCount, and itemCount then advances.
          resultMaps[this.itemCount].clear();
          resultMaps[this.itemCount].put("test_case", className);
          resultMaps[this.itemCount].put("test_result", result);


          caseCodes.put(TestClassRegistry.testMapping.get(className), Integer.valueOf(resultCode));


          // The key gets a single entry here. Any history already stored under it is replaced, for
          // example history from before onCreate allocated new resultMaps while the static maps
          // kept their contents.
          caseResults.put(TestClassRegistry.testMapping.get(className), entry);

          this.itemCount += 1;
        }
        Log.d("SingleTest", "exit InitHashMapData itemCount=" + this.itemCount);
      }
    }
  }

  //result图标点击处理函数，记录点击测试结果时返回时所需的标志。
  public final void onClick(View view)
  {
    // Only the bt_result button reacts; clicks on any other view do nothing.
    switch (view.getId())
    {
    case R.id.bt_result:
    {
      // Opens TestResultsView with the extra "mmiTest" set to "signalresult".
      Intent resultsIntent = new Intent(this, TestResultsView.class);
      resultsIntent.putExtra("mmiTest", "signalresult");

      startActivity(resultsIntent);
      return;
    }
    default:
    }
  }
	/*当SingleTest的界面被创建时初始化单项测试，添加列表项到测试列表*/
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.singletest);
    //获取测试项类的数量
    testCount = testIndices.length;
    // Allocated fresh on each create, so earlier slots are dropped while the static caseCodes and
    // caseResults keep their entries.
    resultMaps = new HashMap[testCount];
    int i = 0;

    Log.d("SingleTest", "enter InitHashMapData");
    // Each slot gets its own empty map, so the scan in onActivityResult can call isEmpty without a
    // null check.
    for (i = 0; i < testCount; i++)
      resultMaps[i] = new HashMap();

    this.resultButton = findViewById(R.id.bt_result);
    this.resultButton.setOnClickListener(this);
	//初始化测试项
    this.itemList = findViewById(R.id.id_test_item_list);
    this.itemAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
    this.itemList.setAdapter(this.itemAdapter);


    // Counts only the rows shown, so row labels and rowCases stay contiguous when an id is
    // skipped.
    int order = 0;
	//将预定义的测试项的名称以及 对应顺序显示在屏幕上
    for (i = 0; i < testIndices.length; i++)
    {
      int caseId = testIndices[i];
      //case 34 保留此默认名称
      String testName = "Fingerprint test";

      // The feature is checked once per id. The two switches differ only in case 28, which gets a
      // name only when the barometer feature is present.
      if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER))
      {
        switch (caseId)
        {
        case 0:
          testName = getString(R.string.rtctest);
          break;
        case 1:
          testName = getString(R.string.keytest);
          break;
        case 2:
          testName = getString(R.string.ledtest);
          break;
        case 3:
          testName = getString(R.string.tptest);
          break;
        case 4:
          testName = getString(R.string.lcdtest);
          break;
        case 5:
          testName = getString(R.string.backlighttest);
          break;
        case 6:
          testName = getString(R.string.batterytest);
          break;
        case 7:
          testName = getString(R.string.audiosptest);
          break;
        case 8:
          testName = getString(R.string.receivertest);
          break;
        case 9:
          testName = getString(R.string.mictest2);
          break;
        case 10:
          testName = getString(R.string.audiohptest);
          break;
        case 11:
          testName = getString(R.string.phonemictest);
          break;
        case 12:
          testName = getString(R.string.fmtest);
          break;
        case 13:
          testName = getString(R.string.gsensortest);
          break;
        case 14:
          testName = getString(R.string.psensortest);
          break;
        case 15:
          testName = getString(R.string.lightsensortest);
          break;
        case 16:
          testName = getString(R.string.gyroscopesensortest);
          break;
        case 17:
          testName = getString(R.string.magneticsensortest);
          break;
        case 18:
          testName = getString(R.string.gpstest);
          break;
        case 19:
          testName = getString(R.string.vibratortest);
          break;
        case 20:
          testName = getString(R.string.wifitest);
          break;
        case 21:
          testName = getString(R.string.bluetoothtest);
          break;
        case 22:
          testName = getString(R.string.cameratest);
          break;
        case 23:
          testName = getString(R.string.frontcameratest);
          break;
        case 24:
          testName = getString(R.string.flashlighttest);
          break;
        case 25:
          testName = getString(R.string.microsdcardtest);
          break;
        case 26:
          testName = getString(R.string.simcardtest);
          break;
        case 27:
          testName = getString(R.string.hall_cover_test);
          break;
        case 28:
          testName = getString(R.string.barometersensortest);
          break;
        case 29:
          testName = "Smart PA test";
          break;
        case 30:
          testName = getString(R.string.secmictest2);
          break;
        case 31:
          testName = getString(R.string.key_light_test);
          break;
        case 32:
          testName = "Memory test";
          break;
        case 33:
          testName = "NFC test";
          break;
        case 34:
          break;
		case 36:
			testName = "Read Token Test";
			break; 
        // An id with no case here gets a null name and therefore no row.
        default:
          testName = null;
        }
      }
      else
      {
        //无气压传感器时不显示气压测试项
        switch (caseId)
        {
        case 0:
          testName = getString(R.string.rtctest);
          break;
        case 1:
          testName = getString(R.string.keytest);
          break;
        case 2:
          testName = getString(R.string.ledtest);
          break;
        case 3:
          testName = getString(R.string.tptest);
          break;
        case 4:
          testName = getString(R.string.lcdtest);
          break;
        case 5:
          testName = getString(R.string.backlighttest);
          break;
        case 6:
          testName = getString(R.string.batterytest);
          break;
        case 7:
          testName = getString(R.string.audiosptest);
          break;
        case 8:
          testName = getString(R.string.receivertest);
          break;
        case 9:
          testName = getString(R.string.mictest2);
          break;
        case 10:
          testName = getString(R.string.audiohptest);
          break;
        case 11:
          testName = getString(R.string.phonemictest);
          break;
        case 12:
          testName = getString(R.string.fmtest);
          break;
        case 13:
          testName = getString(R.string.gsensortest);
          break;
        case 14:
          testName = getString(R.string.psensortest);
          break;
        case 15:
          testName = getString(R.string.lightsensortest);
          break;
        case 16:
          testName = getString(R.string.gyroscopesensortest);
          break;
        case 17:
          testName = getString(R.string.magneticsensortest);
          break;
        case 18:
          testName = getString(R.string.gpstest);
          break;
        case 19:
          testName = getString(R.string.vibratortest);
          break;
        case 20:
          testName = getString(R.string.wifitest);
          break;
        case 21:
          testName = getString(R.string.bluetoothtest);
          break;
        case 22:
          testName = getString(R.string.cameratest);
          break;
        case 23:
          testName = getString(R.string.frontcameratest);
          break;
        case 24:
          testName = getString(R.string.flashlighttest);
          break;
        case 25:
          testName = getString(R.string.microsdcardtest);
          break;
        case 26:
          testName = getString(R.string.simcardtest);
          break;
        case 27:
          testName = getString(R.string.hall_cover_test);
          break;
        case 29:
          testName = "Smart PA test";
          break;
        case 30:
          testName = getString(R.string.secmictest2);
          break;
        case 31:
          testName = getString(R.string.key_light_test);
          break;
        case 32:
          testName = "Memory test";
          break;
        case 33:
          testName = "NFC test";
          break;
        case 34:
          break;
        case 36:
          testName = "Read Token Test";
          break;
        // Without the barometer feature, id 28 also ends up here. The rows after it move up by
        // one, so id 30 becomes row 26 instead of 27.
        default:
          testName = null;
        }
      }

	  //添加测试项
      if (testName != null)
      {
        // The row label is the 1-based order plus the name, for example "1. " followed by the
        // first test's name. rowCases records the case id at index order - 1.
        order++;
        this.rowCases[order - 1] = caseId;
        this.itemAdapter.add(order + ". " + testName);
      }
    }
  }

  protected final void onDestroy()
  {
    super.onDestroy();
    // Drops any queued digit message so that it cannot be handled after the activity is destroyed.
    if (this.delayHandler != null)
      this.delayHandler.removeCallbacksAndMessages(null);
  }

  public final boolean onKeyDown(int keyCode, KeyEvent event)
  {
    switch (keyCode)
    {
    case KeyEvent.KEYCODE_BACK:
      // Both static maps are emptied, so a new session starts with no results. The key is
      // consumed.
      caseCodes.clear();
      caseResults.clear();
      finish();
      return true;
    }
    // Any other key is reported as not handled, and super is not called.
    return false;
  }

  public final boolean onKeyUp(int keyCode, KeyEvent event)
  {
    Log.e("SingleTest", "SingleTest keyCode : " + event.getKeyCode());
    int digit;
    switch (event.getKeyCode())
    {
    case KeyEvent.KEYCODE_0:
    case KeyEvent.KEYCODE_1:
    case KeyEvent.KEYCODE_2:
    case KeyEvent.KEYCODE_3:
    case KeyEvent.KEYCODE_4:
    case KeyEvent.KEYCODE_5:
    case KeyEvent.KEYCODE_6:
    case KeyEvent.KEYCODE_7:
    case KeyEvent.KEYCODE_8:
    case KeyEvent.KEYCODE_9:
      // Subtracting KEYCODE_0 gives the digit value, because the digit key codes are consecutive
      // from KEYCODE_0 to KEYCODE_9.
      digit = event.getKeyCode() - KeyEvent.KEYCODE_0;
      // A first digit is taken only when none is pending and the key is 1–9. It queues message 166
      // to arrive 360 ms later.
      if ((this.pendingSelection == -1) && (event.getKeyCode() != KeyEvent.KEYCODE_0))
      {
        this.pendingSelection = digit;
        this.delayHandler.sendEmptyMessageDelayed(166, 360L);
      }
      else if (this.delayHandler.hasMessages(166))
      {
        // A digit that arrives while message 166 is still queued completes the number. For
        // example, 1 then 2 selects position 1*10+2-1 = 11, the row labelled "12.". A leading 0
        // with nothing queued falls through and does nothing.
        this.delayHandler.removeMessages(166);
        selectItem(this.pendingSelection * 10 + digit - 1);
        return true;
      }
      break;
    }

    // All other keys, and digits not consumed above, go to the default handling.
    return super.onKeyUp(keyCode, event);
  }

  protected final void onResume()
  {
    super.onResume();
	//测试项单击传递消息处理函数
    this.itemList.setOnItemClickListener(new ItemClickListener(this));
  }

  public final void onStop()
  {
    super.onStop();
  }
}
