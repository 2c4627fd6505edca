/*
 * Checks whether SIM cards are present and shows their details, then returns a result on the next
 * up press. onCreate shows the intro layout and the IMEI, sends a message with what 300 to a new
 * SimStateHandler and binds the text views. The first up press switches layouts and, for each
 * slot, fills in the state, serial number and operator and network names, or an EID line when
 * findUiccCard reports an eSIM. resultCode becomes 3 only when every checked slot has a card. The
 * next up press finishes with step 2, and back before the check finishes with step 1.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceInfo;
import app.device.SimCardTextHelper;

import java.util.List;

public class SimCardTest extends Activity
{
  TelephonyManager telephonyManager;
  /**
   * True until the first up press runs the check; after that, up finishes the screen. onRestart
   * sets it back to true.
   */
  private boolean awaitingFirstStep = true;
  /*-start-SUPPORT_MULTISIM_TEST-*/
  private boolean sim1Ok = false;
  /**
   * Per-slot results of the last check. resultCode becomes 3 when both are set on a device with
   * more than one SIM slot, or when sim1Ok alone is set otherwise. onRestart does not reset them.
   */
  private boolean sim2Ok = false;
  /*-end-SUPPORT_MULTISIM_TEST-*/
  private int resultCode = 4;
  /**
   * Set in onCreate; back and down presses within 1000 ms of it only log.
   */
  private long startTime = 0;
  private PowerManager.WakeLock wakeLock = null;

  /**
   * The state lines are not among the views showNoSimView hides, so they stay visible to show the
   * no-SIM text.
   */
  TextView sim1StateText = null;
  TextView phoneTypeText = null;
  TextView imeiText = null;
  TextView sim1IdText = null;
  TextView sim1OperatorText = null;
  TextView networkOperatorText = null;
  /*-start-SUPPORT_MULTISIM_TEST-*/
  TextView sim2StateText = null;
  TextView sim2IdText = null;
  TextView sim2OperatorText = null;
  TextView network2OperatorText = null;
  /*-end-SUPPORT_MULTISIM_TEST-*/
  
  private UiccCardInfo findUiccCard(int slotId) {
    // Scans the cards the telephony service reports, logging each one, and returns the first whose
    // slot index equals slotId. It returns null when none match, and callers then take the
    // physical-SIM path.
    List<UiccCardInfo> uiccCardInfos = telephonyManager.getUiccCardsInfo();
    Log.d("SimCardTest", "uiccCardInfos.size() : "+uiccCardInfos.size()+" slot: "+slotId);
    for (UiccCardInfo uiccCardInfo : uiccCardInfos) {
      Log.d("SimCardTest", "isRemovable() : "+uiccCardInfo.isRemovable());
      Log.d("SimCardTest", "getSlotIndex() : "+uiccCardInfo.getSlotIndex());
      Log.d("SimCardTest", "getCardId() : "+uiccCardInfo.getCardId());
      Log.d("SimCardTest", "getEid() : "+uiccCardInfo.getEid());
      Log.d("SimCardTest", "getIccId() : "+uiccCardInfo.getIccId());
      Log.d("SimCardTest", "isEuicc() : "+uiccCardInfo.isEuicc());
      if (uiccCardInfo.getSlotIndex() == slotId) {
        return uiccCardInfo;
      }
    }
    return null;
  }

  /**
   * Shows the failure text and hides the detail views of both slots. They stay hidden even if a
   * later slot branch fills them, until onRestart shows them again.
   */
  private void showNoSimView() {
    ((TextView)findViewById(R.id.simcardtestfailed)).setVisibility(View.VISIBLE);

    phoneTypeText.setVisibility(View.GONE);
    imeiText.setVisibility(View.GONE);
    sim1IdText.setVisibility(View.GONE);
    sim1OperatorText.setVisibility(View.GONE);
    networkOperatorText.setVisibility(View.GONE);
    /*-start-SUPPORT_MULTISIM_TEST-*/
    sim2IdText.setVisibility(View.GONE);
    sim2OperatorText.setVisibility(View.GONE);
    network2OperatorText.setVisibility(View.GONE);
    /*-end-SUPPORT_MULTISIM_TEST-*/
  }


  // finish this testcase.
  public void finishWithStep(int step) {

    // Packs the class name and step into the extras and returns resultCode: step 1 from back, step
    // 2 from the up press after the check.
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("AutoTestCase", getClass().getName());
    bundle.putInt("AutoTestStep", step);
    intent.putExtras(bundle);
    setResult(resultCode, intent);
    finish();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // layout1 is the intro screen; layout2 holds the details the check fills in.
    setContentView(R.layout.simcardtest);
    ((LinearLayout)findViewById(R.id.layout1)).setVisibility(View.VISIBLE); 
    ((LinearLayout)findViewById(R.id.layout2)).setVisibility(View.GONE);
    startTime = System.currentTimeMillis();
    telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    ((TextView)findViewById(R.id.header)).setText(this.getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));

    // The message is sent before the text-view fields below are assigned.
    Message m = Message.obtain();
    m.what = 300;
    new SimStateHandler(this).sendMessage(m);

    // Each view bound here is used by the key handling, showNoSimView and onRestart.
    phoneTypeText = (TextView)findViewById(R.id.phonetype);
    imeiText = (TextView)findViewById(R.id.imei);
    sim1StateText = (TextView)findViewById(R.id.simcardstate);
    sim1IdText = (TextView)findViewById(R.id.simid);
    sim1OperatorText = (TextView)findViewById(R.id.simoperator);
    networkOperatorText = (TextView)findViewById(R.id.networkoperator);
    /*-start-SUPPORT_MULTISIM_TEST-*/
    sim2StateText = (TextView)findViewById(R.id.sim2cardstate);
    sim2IdText = (TextView)findViewById(R.id.sim2id);
    sim2OperatorText = (TextView)findViewById(R.id.sim2operator);
    network2OperatorText = (TextView)findViewById(R.id.network2operator);
    /*-end-SUPPORT_MULTISIM_TEST-*/
  }

  public boolean onKeyDown(int key, KeyEvent keyEvent)
  {
    if ((key == KeyEvent.KEYCODE_DPAD_UP) || (key == KeyEvent.KEYCODE_VOLUME_UP))
    {
        if (this.awaitingFirstStep) {
          this.awaitingFirstStep = false;
          ((LinearLayout)findViewById(R.id.layout1)).setVisibility(View.GONE);
          ((LinearLayout)findViewById(R.id.layout2)).setVisibility(View.VISIBLE);
          // With no card at all, the no-SIM text is shown and resultCode stays 4.
          if (this.telephonyManager.hasIccCard()) {

            Log.d("SimCardTest", telephonyManager.getPhoneType() + " " + telephonyManager.getCurrentPhoneType());

            Log.d("SimCardTest", "simCount: " + this.telephonyManager.getSimCount());            

            // With more than one SIM slot, slots 0 and 1 are each checked; otherwise only slot 0
            // is checked.
            if (this.telephonyManager.getSimCount() > 1) {

              /*-start-SUPPORT_MULTISIM_TEST-*/
              if (this.telephonyManager.hasIccCard(0)) {
         	Log.d("SimCardTest", "sim1................");
		
        	    UiccCardInfo uiccCardInfo = findUiccCard(0);
                StringBuilder stateLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.simstate, stateLabel, " : ");
                // The state is shown as the raw integer from getSimState.
                this.sim1StateText.setText(stateLabel.append(this.telephonyManager.getSimState(0)).toString());

                // For an eSIM the EID line is always shown. The serial number and the operator and
                // network names are added only when getSimState(0) returns 5; otherwise the two
                // operator lines are hidden.
                if (uiccCardInfo != null && uiccCardInfo.isEuicc()) {
                    String data = "SIM1 is ESIM,\n"+"EID : "+uiccCardInfo.getEid();

                    if (this.telephonyManager.getSimState(0) == 5) {
                        // getSubId returns the subscription ids for the slot, and only the first
                        // one is used.
                        int[] subId = SubscriptionManager.getSubId(0);
                        data = "SIM1 is ESIM,\n"+"EID : "+uiccCardInfo.getEid()+"\n"+"" 
                                +getResources().getText(R.string.simid).toString()+ " : " +this.telephonyManager.getSimSerialNumber(subId[0]);
                        StringBuilder operatorLabel = new StringBuilder();
                        SimCardTextHelper.appendLabel(this, R.string.simoperator, operatorLabel, " : ");
                        this.sim1OperatorText.setText(operatorLabel.append(this.telephonyManager.getSimOperatorName(subId[0])).toString());
                        StringBuilder networkLabel = new StringBuilder();
                        SimCardTextHelper.appendLabel(this, R.string.networkoperator, networkLabel, " : ");
                        this.networkOperatorText.setText(networkLabel.append(this.telephonyManager.getNetworkOperatorName(subId[0])).toString());
                        StringBuilder idLabel = new StringBuilder();
                        SimCardTextHelper.appendLabel(this, R.string.simid, idLabel, " : ");
                        this.sim1IdText.setText(idLabel.append(this.telephonyManager.getSimSerialNumber(subId[0])).toString());
                    }  else {
                        this.sim1OperatorText.setVisibility(View.GONE);
                        this.networkOperatorText.setVisibility(View.GONE);
                    }
                    // Replaces the labelled serial number written just above with the combined EID
                    // text, so the id line takes the eSIM form.
                    this.sim1IdText.setText(data);
                } else {
        		// Physical card in slot 0: state, operator, network and serial number are shown,
        		// whatever the state value.
        		int[] subId = SubscriptionManager.getSubId(0);
        		String sim1SerailNumber = this.telephonyManager.getSimSerialNumber(subId[0]);
                        Log.d("SimCardTest", "sim1SerailNumber :" + sim1SerailNumber+",subId[0]="+subId[0]);

                StringBuilder simStateLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.simstate, simStateLabel, " : ");
              	this.sim1StateText.setText(simStateLabel.append(this.telephonyManager.getSimState(0)).toString());
                StringBuilder operatorLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.simoperator, operatorLabel, " : ");
                this.sim1OperatorText.setText(operatorLabel.append(this.telephonyManager.getSimOperatorName(subId[0])).toString());
                StringBuilder networkLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.networkoperator, networkLabel, " : ");
                this.networkOperatorText.setText(networkLabel.append(this.telephonyManager.getNetworkOperatorName(subId[0])).toString());
                StringBuilder idLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.simid, idLabel, " : ");
                this.sim1IdText.setText(idLabel.append(this.telephonyManager.getSimSerialNumber(subId[0])).toString());
                }

                        // sim1Ok depends only on hasIccCard(0), not on the SIM state.
                        this.sim1Ok = true;
                    } else {
                        // With slot 0 empty, its state line shows the nosim1 text and the failure
                        // view replaces the details.
                        this.sim1Ok = false;
            	this.sim1StateText.setText(getResources().getText(R.string.simstate).toString() 
            			+ " : " + getResources().getText(R.string.nosim1).toString());
            	showNoSimView();
                    }

              // Slot 1 follows the same steps as slot 0, with the sim2 labels and views.
              if (this.telephonyManager.hasIccCard(1)) {
               Log.d("SimCardTest", "sim2................");
		
        	    UiccCardInfo uiccCardInfo = findUiccCard(1);
               StringBuilder stateLabel = new StringBuilder();
               SimCardTextHelper.appendLabel(this, R.string.sim2state, stateLabel, " : ");
               this.sim2StateText.setText(stateLabel.append(this.telephonyManager.getSimState(1)).toString());


         	   if (uiccCardInfo != null && uiccCardInfo.isEuicc()) {
         		String data = "SIM2 is ESIM,\n"+"EID : "+uiccCardInfo.getEid();
            	if (this.telephonyManager.getSimState(1) == 5) {
            		int[] subId = SubscriptionManager.getSubId(1);
            		data = "SIM2 is ESIM,\n"+"EID : "+uiccCardInfo.getEid()+"\n"+""+getResources().getText(R.string.simid).toString()
                            + " : " + this.telephonyManager.getSimSerialNumber(subId[0]) ;
            		StringBuilder operatorLabel = new StringBuilder();
            		SimCardTextHelper.appendLabel(this, R.string.simoperator, operatorLabel, " : ");
            		this.sim2OperatorText.setText(operatorLabel.append(this.telephonyManager.getSimOperatorName(subId[0])).toString());
            		StringBuilder networkLabel = new StringBuilder();
            		SimCardTextHelper.appendLabel(this, R.string.networkoperator, networkLabel, " : ");
            		this.network2OperatorText.setText(networkLabel.append(this.telephonyManager.getNetworkOperatorName(subId[0])).toString());
                    StringBuilder idLabel = new StringBuilder();
                    SimCardTextHelper.appendLabel(this, R.string.simid, idLabel, " : ");
                    this.sim2IdText.setText(idLabel.append(this.telephonyManager.getSimSerialNumber(subId[0])).toString());
                } else {
                    this.sim2OperatorText.setVisibility(View.GONE);
                    this.network2OperatorText.setVisibility(View.GONE);
                }
                    // As for slot 0, the EID text overwrites the labelled serial number set in the
                    // branch above.
                    this.sim2IdText.setText(data);
                } else {
        		// A physical card in slot 1 uses the sim2id label; the operator lines share slot
        		// 0's labels.
        		int[] subId = SubscriptionManager.getSubId(1);
                StringBuilder idLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.sim2id, idLabel, " : ");
                this.sim2IdText.setText(idLabel.append(this.telephonyManager.getSimSerialNumber(subId[0])).toString());
               StringBuilder simStateLabel = new StringBuilder();
               SimCardTextHelper.appendLabel(this, R.string.sim2state, simStateLabel, " : ");
               this.sim2StateText.setText(simStateLabel.append(this.telephonyManager.getSimState(1)).toString());
                StringBuilder operatorLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.simoperator, operatorLabel, " : ");
                this.sim2OperatorText.setText(operatorLabel.append(this.telephonyManager.getSimOperatorName(subId[0])).toString());
                StringBuilder networkLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.networkoperator, networkLabel, " : ");
                this.network2OperatorText.setText(networkLabel.append(this.telephonyManager.getNetworkOperatorName(subId[0])).toString());
                }
                 this.sim2Ok = true;
              } else {
                 this.sim2Ok = false;
                 // This label uses the shared simstate string with the nosim2 text, not the
                 // sim2state label used above.
                 this.sim2StateText.setText(getResources().getText(R.string.simstate).toString() 
              			+ " : " + getResources().getText(R.string.nosim2).toString());
            	 showNoSimView();
              }


            /*-end-SUPPORT_MULTISIM_TEST-*/

            if (this.sim1Ok && this.sim2Ok) {
                        // Passes only when both slots hold a card; otherwise resultCode stays 4
                        // and neither the finished nor the continue text appears.
                        this.resultCode = 3;
                        ((TextView)findViewById(R.id.simcardtestfinished)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.continueTest)).setVisibility(View.VISIBLE);
              }
            } else {
                Log.d("SimCardTest", "else................");

                // Single-slot device: only slot 0 is read, and the nosim text is used when it is
                // empty.
                if (telephonyManager.hasIccCard(0)) {
                   UiccCardInfo uiccCardInfo = findUiccCard(0);
        	         // The subscription id is read even for an eSIM, because the operator lines
        	         // below use it either way.
        	         int[] subId = SubscriptionManager.getSubId(0);
        		String simSerailNumber = this.telephonyManager.getSimSerialNumber(subId[0]);
          		Log.d("SimCardTest", "simSerailNumber :" + simSerailNumber+",subId[0]="+subId[0]);

                // A single eSIM shows only its EID on the id line, with no serial number; the
                // state, operator and network lines below are filled either way.
                if (uiccCardInfo != null && uiccCardInfo.isEuicc()) {
                    this.sim1IdText.setText("SIM is ESIM,\n"+"EID : "+uiccCardInfo.getEid());
                } else {
                StringBuilder idLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.simid, idLabel, " : ");
                this.sim1IdText.setText(idLabel.append(this.telephonyManager.getSimSerialNumber(subId[0])).toString());
                }
                StringBuilder stateLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.simstate, stateLabel, " : ");
                this.sim1StateText.setText(stateLabel.append(this.telephonyManager.getSimState(0)).toString());
                StringBuilder operatorLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.simoperator, operatorLabel, " : ");
                this.sim1OperatorText.setText(operatorLabel.append(this.telephonyManager.getSimOperatorName(subId[0])).toString());
                StringBuilder networkLabel = new StringBuilder();
                SimCardTextHelper.appendLabel(this, R.string.networkoperator, networkLabel, " : ");
                this.networkOperatorText.setText(networkLabel.append(this.telephonyManager.getNetworkOperatorName(subId[0])).toString());

                    // As in the two-slot path, card presence alone sets sim1Ok.
                    this.sim1Ok = true;
                } else {
                        this.sim1Ok = false;
                this.sim1StateText.setText(getResources().getText(R.string.simstate).toString()
                + " : " + getResources().getText(R.string.nosim).toString());
                        showNoSimView();
                }

                    if (this.sim1Ok) {
                        // On a single-slot device a card in slot 0 is enough to pass.
                        this.resultCode = 3;
                        ((TextView)findViewById(R.id.simcardtestfinished)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.continueTest)).setVisibility(View.VISIBLE);
                    }
          }

          } else {
            // Same result as an empty slot: the failure view, with no change to resultCode.
            this.sim1StateText.setText(getResources().getText(R.string.simstate).toString() 
            		+ " : " + getResources().getText(R.string.nosim).toString());
            showNoSimView();

          }         
        } else {
          // resultCode is 3 after a passing check of this visit. onRestart sets it back to 4.
          this.finishWithStep(2);
        }
    } else if (key == KeyEvent.KEYCODE_DPAD_DOWN || (key == KeyEvent.KEYCODE_VOLUME_DOWN))
    {
      // Down only logs inside the first second; it never changes state and is always consumed.
      if ((System.currentTimeMillis() - this.startTime) < 1000) {
        Log.i("onKeyDown", "Debouce!");
      }
    } else if (key == KeyEvent.KEYCODE_BACK) {
      // In the first second after onCreate, back returns false, which marks it as not handled
      // here.
      if ((System.currentTimeMillis() - this.startTime) < 1000) {
        Log.i("onKeyDown", "Debouce!");
        return false;
      }
      // After the check has run, back is consumed and ignored; only up returns the result.
      if (this.awaitingFirstStep) {
        this.finishWithStep(1);
      }
    }
    else {
      // Other keys are left unhandled.
      return false;
    }
    return true;
  }

  public void onPause()
  {
    // Stops the listener registered in onResume, so no callbacks arrive while the screen is
    // paused.
    this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
    super.onPause();
  }

  public void onRestart()
  {
    super.onRestart();
    // Restores the intro layout, the views a check hides or shows, and resultCode 4 so the next
    // up press runs the check again. The SIM flags are kept.
    this.awaitingFirstStep = true;
    this.resultCode = 4;
    // Covers each view showNoSimView hides, including the slot 2 views on single-slot devices.
    for (View detail : new View[] {phoneTypeText, imeiText, sim1IdText, sim1OperatorText, networkOperatorText,
        sim2IdText, sim2OperatorText, network2OperatorText})
      detail.setVisibility(View.VISIBLE);
    findViewById(R.id.simcardtestfailed).setVisibility(View.GONE);
    findViewById(R.id.simcardtestfinished).setVisibility(View.GONE);
    findViewById(R.id.continueTest).setVisibility(View.GONE);
    ((LinearLayout)findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
    ((LinearLayout)findViewById(R.id.layout2)).setVisibility(View.GONE);
  }

  public void onResume()
  {
    // Registers for data connection state changes; onPause removes the registration.
    this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    super.onResume();
  }

  public void onStart() 
  {
    super.onStart();
    PowerManager powerManager = (PowerManager)this.getApplicationContext().getSystemService(POWER_SERVICE);
    // A new full wake lock is made on each start and acquired only if not already held; onStop
    // releases it.
    this.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
    if ((this.wakeLock != null) && (!this.wakeLock.isHeld()))
      this.wakeLock.acquire();
  }
  
  public void onStop()
  {
    super.onStop();
    // Releases the lock from onStart so the screen can turn off once the test is stopped.
    if (this.wakeLock.isHeld())
      this.wakeLock.release();
  }

  /**
   * Assigned when the activity is constructed, before onCreate, so onResume and onPause always
   * have a listener to pass.
   */
  private PhoneStateListener phoneStateListener = new SimStateListener();
}
