package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import app.device.CustomView;

public class TPTestActivity
  extends Activity
{
  protected final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // No title bar, and fullscreen (1024), so the CustomView fills the screen.
    requestWindowFeature(1);
    getWindow().setFlags(1024, 1024);
 
    setContentView(new CustomView(this));
  }

  public final boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The result (1, result=false) is set before any key is checked. Every key is consumed, and
    // only DPAD up or volume up closes the screen.
    Intent intent = new Intent();
    intent.putExtra("result", false);
    setResult(1, intent);
    switch (keyCode)
    {
    case 19:
      finish();
      break;
    case 24:
      finish();
    }

    return true;
  }
}
