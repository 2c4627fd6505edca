/*
 * Shows a fullscreen CustomView and reports back to TPTest. Every key press sets result code 1
 * with "result" false, and only Up or Volume Up closes the screen.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import app.device.CustomView;

public class TPTestActivity
  extends Activity
{
  protected final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // No title bar, and fullscreen, so the CustomView fills the screen.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
 
    setContentView(new CustomView(this));
  }

  public final boolean onKeyDown(int keyCode, KeyEvent event)
  {
    Intent intent = new Intent();
    intent.putExtra("result", false);
    setResult(1, intent);
    // The result is set before the switch, so it is already in place when an Up key finishes.
    // Returning true for every key also swallows Back.
    switch (keyCode)
    {
    case KeyEvent.KEYCODE_DPAD_UP:
      finish();
      break;
    case KeyEvent.KEYCODE_VOLUME_UP:
      finish();
    }

    return true;
  }
}
