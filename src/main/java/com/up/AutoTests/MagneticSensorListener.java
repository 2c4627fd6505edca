/*
 * Runs a compass check from two sensor streams for a MagneticSensorTest activity, writing the
 * activity's fields and views directly. Magnetic-field samples update the calibration state, the
 * x/y/z readings, a sample counter and owner.geomagnetic. Once the counter reaches 50 while
 * calibrated, allowEnd lets accelerometer samples count. Each accepted accelerometer sample stores
 * owner.gravity, calls owner.updateOrientation, then reads owner.compassDegrees to track the
 * heading range and mark which quadrants were seen. The test passes when all four quadrants have
 * been seen.
 */
package com.up.AutoTests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Keeps no state of its own besides owner; every flag, counter and view it changes lives on the
 * activity.
 */
final class MagneticSensorListener implements SensorEventListener {
    final MagneticSensorTest owner;

    MagneticSensorListener(MagneticSensorTest owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {  
    	
    	Log.d("MagneticSensorTest", " accuracy: " + accuracy);	
		// Accuracy below SENSOR_STATUS_ACCURACY_HIGH clears calibrated; high accuracy sets it
		// and hides the finished text.
		if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) 
		{
			owner.calibrated = false;
			
		}else
		{
			Log.d("MagneticSensorTest", " cal done accuracy: " + accuracy);					
			TextView tv = (TextView) owner.findViewById(R.id.magneticsensorfinished);
			tv.setVisibility(View.GONE);
			owner.calibrated = true;
			MagneticSensorTest.markCalibrated(owner);	
		}
    }
    
	@Override
	public final void onSensorChanged(SensorEvent sensorevent) {
		if (sensorevent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {	
			// Every low-accuracy sample clears calibrated and shows the calibration prompt, so
			// the prompt returns whenever accuracy drops.
			if (sensorevent.accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) 
			{
				Log.d("MagneticSensorTest", " onSensorChanged accuracy: " + sensorevent.accuracy);	
				owner.calibrated = false;
				
				TextView tv = (TextView) owner.findViewById(R.id.magneticsensorfinished);
				tv.setVisibility(View.VISIBLE);
				tv.setText(R.string.MSensor_need_cal);
				
			}else
			{
				Log.d("MagneticSensorTest", " cal done accuracy: " + sensorevent.accuracy);					
			}			
		
			// This runs before the increment and needs the counter at exactly 50. If calibrated
			// is false on that sample, it does not fire on later ones.
			if(owner.sampleCounter == 50 && owner.calibrated == true){
				MagneticSensorTest.allowEnd(owner);
				
				TextView tv = (TextView) owner.findViewById(R.id.magneticsensorfinished);
				tv.setVisibility(View.VISIBLE);
				tv.setText(R.string.MSensor_prompt_info);
			}
			// For TYPE_MAGNETIC_FIELD, Android reports the field along the device's x, y and z
			// axes in microtesla; each value is appended to its label unrounded.
			float xvalue = sensorevent.values[0];
			float yvalue = sensorevent.values[1];
			float zvalue = sensorevent.values[2];
			
			owner.magneticDataX.setText(owner.getResources().getText(R.string.magneticsensordatax).toString() + xvalue);
			owner.magneticDataY.setText(owner.getResources().getText(R.string.magneticsensordatay).toString() + yvalue);
			owner.magneticDataZ.setText(owner.getResources().getText(R.string.magneticsensordataz).toString() + zvalue);
			  
			   owner.sampleCounter++;

			   // The magnetic sample goes to owner.geomagnetic, while the accelerometer branch
			   // below stores owner.gravity before calling updateOrientation, so the heading is
			   // read only on accelerometer events.
			   owner.geomagnetic = sensorevent.values;
	 	
		}
		
		// Accelerometer samples are only used once owner.endAllowed is true.
		if (sensorevent.sensor.getType() == Sensor.TYPE_ACCELEROMETER && owner.endAllowed) {
			Log.d("MagneticSensorTest","this is TYPE_ACCELEROMETER");
			// Orientation testing
			owner.gravity= sensorevent.values;
	        	    
			// The code below reads owner.compassDegrees straight after this call, so the call has
			// to come first.
			owner.updateOrientation();
			
			// While initial is set, both are seeded with the current heading. After that,
			// highestDegrees tracks the highest heading and lowestDegrees the lowest.
			if (owner.initial) {
				owner.lowestDegrees = owner.compassDegrees;
				owner.highestDegrees = owner.compassDegrees;
				MagneticSensorTest.markSeeded(owner);
			}			
			
	        if (owner.compassDegrees > owner.highestDegrees) {
	        	owner.highestDegrees = owner.compassDegrees;
	        }
	        if (owner.compassDegrees < owner.lowestDegrees) {
	        	owner.lowestDegrees = owner.compassDegrees;
	        }
	        
	        //Update orientation.
	        int d = (int) owner.compassDegrees;
	        
	        if(d != 0){
	        	if(d != 90){
	        		if(d != 180){
	        			if(d != 270){
	        				d = (int) owner.compassDegrees;
	        		    	
	            	        if (d > 0 && d < 90) {
	            	        	owner.orientText.setText(owner.getString(R.string.MSensor_north_east) + d);
	            	            MagneticSensorTest.markNorthEastSeen(owner);
	            	        }
	            	        if (d > 90 && d < 180) {
	            	        	d = 180 - d;
	            	        	owner.orientText.setText(owner.getString(R.string.MSensor_south_east) + d);
	                	        MagneticSensorTest.markSouthEastSeen(owner);
	            	        }
	            	        if (d > 180 && d < 270) {
	            	        	d = d - 180;
	            	        	owner.orientText.setText(owner.getString(R.string.MSensor_south_west) + d);
	                	        MagneticSensorTest.markSouthWestSeen(owner);
	            	        }	
	            	        if (d > 270 && d < 360) {
	            	        	d = 360 - d;
	            	        	owner.orientText.setText(owner.getString(R.string.MSensor_north_west)  + d);
	                	        MagneticSensorTest.markNorthWestSeen(owner);
	            	        }  
	        			}else{
	        				owner.orientText.setText(R.string.MSensor_West);
	        			}
	        		}else{
	        			owner.orientText.setText(R.string.MSensor_South);
	        		}
	        	}else{
	        		owner.orientText.setText(R.string.MSensor_East);
	        	}
	        }else{
	        	owner.orientText.setText(R.string.MSensor_North);
	        }
	               
	        // Passing needs a heading inside each of the four open quadrants; exact cardinal
	        // headings mark none. Nothing here clears the flags, so once they are set, every later
	        // accelerometer sample shows the finished text and the continue prompt again.
	        if(owner.northEastSeen && owner.southEastSeen && owner.southWestSeen && owner.northWestSeen && owner.endAllowed){
				Log.d("MagneticSensorTest","Test PASS!");	
				MagneticSensorTest.markPassed(owner);
				TextView tv1 = (TextView) owner.findViewById(R.id.magneticsensorfinished);
				tv1.setText(R.string.magneticsensorfinished);
				tv1 = (TextView) owner.findViewById(R.id.ContinueTest);
				tv1.setVisibility(View.VISIBLE);
			}   
		}
	 }
}
