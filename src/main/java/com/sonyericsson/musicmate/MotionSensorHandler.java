/*
 * Turns accelerometer samples into discrete up, down, left and right gestures by setting flags on
 * the shared InputState, and only while the canvas is in screen state 8. start or
 * startWithDiagnostics opens the first acceleration sensor and registers the single instance as
 * its listener; stop unregisters it and clears calibration. Each sample first runs the gesture
 * state machine and then the stillness test, where enough still samples near a fixed magnitude
 * record rest values and set calibrated. A tilt past a threshold from rest on X or Z arms a
 * direction and a cooldown, and a sharp swing between consecutive samples against the tilt fires
 * it.
 */
package com.sonyericsson.musicmate;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

import unnamed.MainCanvas;
import unnamed.InputState;

/**
 * Handler for sensor events
 */


public class MotionSensorHandler implements DataListener{
	
	/**
	 * Single instance: getInstance builds it once, and later calls return it with the state and
	 * canvas passed first, ignoring new arguments.
	 */
	private static MotionSensorHandler _this;
	/**
	 * Flipped on every callback, whatever the screen state, and reset to false by stop.
	 */
	public boolean toggle = false;
	private MainCanvas canvas;

	/**
	 * Countdown in samples: set to gestureFrames when a gesture is armed, held there until the
	 * swing fires or the axis returns near rest, then decremented once per sample to 0. Arming
	 * needs both cooldowns at 0, so at most one is non-zero.
	 */
	private int horizontalCooldown = 0;
	private int verticalCooldown = 0;
	/**
	 * Used both against the offset from rest, to arm, and against the change between two
	 * consecutive samples, to fire.
	 */
	public int horizontalThreshold = 1100;
	public int verticalThreshold = 1100;
	private int gestureFrames = 5;
	private InputState state;
	
	/**
	 * X, Y, Z from the latest still sample once more than three have been seen; offsets are
	 * measured from here.
	 */
	private int[]restValues = new int[]{0,0,0};
	
	private SensorConnection sensorConn = null;
	/**
	 * Reset only when a gesture is armed, so the still samples it counts need not be consecutive.
	 */
	private int stillCount = 0;
	
	private int currentX = 0;
	private int currentY = 0;
	private int currentZ = 0;
	
	private int previousX;
	private int previousY;
	private int previousZ;
	private int deltaX = 0;
	private int deltaZ = 0;
	
	/**
	 * After arming, at most one flag of each pair is 1, naming the swing that may fire.
	 */
	private int rightPending = 0;
	private int leftPending = 0;
	private int downPending = 0;
	private int upPending = 0;
	
	public static MotionSensorHandler getInstance(InputState state, MainCanvas canvas){
		if(_this == null){
			_this = new MotionSensorHandler(state, canvas);
		}
		return _this;
	}
		
	private MotionSensorHandler(InputState state, MainCanvas canvas){
		this.state = state;
		this.canvas = canvas;
	}

	public void dataReceived(SensorConnection sensor, Data[] data, boolean lost) {
		toggle = !toggle;
		
		// Takes the first value of data[0], data[1] and data[2] as X, Y and Z; on any other screen
		// the callback only flips toggle.
		if(canvas.screenState == 8){
			previousX = currentX;
			previousY = currentY;
			previousZ = currentZ;
			currentX = data[0].getIntValues()[0];
			currentY = data[1].getIntValues()[0];
			currentZ = data[2].getIntValues()[0];
			
			if(state.calibrated){
				deltaX = currentX - restValues[0];
				deltaZ = currentZ - restValues[2];
				
				// Horizontal is served first. E.g. threshold 1100 and rest X 0: a sample of 1200
				// arms left, a next sample of 0 gives a change of -1200 < -1100, so left fires,
				// the cooldown drops to 4 and reaches 0 four samples later.
				if(horizontalCooldown != 0){
					if(horizontalCooldown == gestureFrames){
						if(rightPending != 0 && currentX-previousX > horizontalThreshold){
							System.out.println("right");
							state.right = true;
							rightPending = 0;
							horizontalCooldown--;
						}else if(leftPending != 0 && currentX-previousX < -horizontalThreshold){
							System.out.println("left");
							state.left = true;
							leftPending = 0;
							horizontalCooldown--;
						}else if(Math.abs(deltaX) <= horizontalThreshold){
							// back at rest with no swing back: the gesture is dropped
							horizontalCooldown--;
						}
					}else{
						horizontalCooldown--;
					}
				}else if(verticalCooldown != 0){
					// Same scheme on Z: a positive offset arms up and fires on a sharp drop, a
					// negative offset arms down and fires on a sharp rise.
					if(verticalCooldown == gestureFrames){
						if(downPending != 0 && currentZ-previousZ > verticalThreshold){
							System.out.println("down");
							state.down = true;
							downPending = 0;
							verticalCooldown--;
						}else if(upPending != 0 && currentZ-previousZ < -verticalThreshold){
							System.out.println("up");
							state.up = true;
							upPending = 0;
							verticalCooldown--;
						}else if(Math.abs(deltaZ) <= verticalThreshold){
							verticalCooldown--;
						}
					}else{
						verticalCooldown--;
					}
				}
			}
				
			// Still means each axis moved under 100 since the last sample and x²+y²+z² lies within
			// 300000 of 1000000, a magnitude of about 837 to 1140. This runs after the gesture
			// step, so new rest values affect the next sample.
			if(Math.abs(currentX-previousX) < 100 &&	
			Math.abs(currentY-previousY) < 100 &&
			Math.abs(currentZ-previousZ) < 100 &&
			Math.abs(currentX*currentX + currentY*currentY + currentZ*currentZ - 1000*1000) < 300*1000){
				stillCount++;
				// Every further still sample overwrites the rest values, so a tilt held steady
				// becomes the new rest.
				if(stillCount > 3){
					state.calibrated = true;
					restValues[0] = currentX;
					restValues[1] = currentY;
					restValues[2] = currentZ;
				}
			}else if(state.calibrated && (Math.abs(deltaZ)>verticalThreshold || Math.abs(deltaX)>horizontalThreshold) && verticalCooldown == 0 && horizontalCooldown == 0){
				stillCount = 0;
				// The larger offset picks the axis; on a tie horizontal is armed.
				if(Math.abs(deltaZ) > Math.abs(deltaX)){
					if(verticalCooldown == 0){
						if(deltaZ > 0){
							upPending = 1;
							downPending = 0;
						}else{
							downPending = 1;
							upPending = 0;
						}
						verticalCooldown = gestureFrames;
					}
				}else{
					if(horizontalCooldown == 0){
						if(deltaX > 0){
							leftPending = 1;
							rightPending = 0;
						}else{
							leftPending = 0;
							rightPending = 1;
						}
						horizontalCooldown = gestureFrames;
					}
				}
			}
		}
	}
	
	
	
	
	/**
	 * Registers with buffer size 1, so each callback carries one value per channel; the null check
	 * makes repeated calls no-ops. If no sensor is found, indexing the empty array throws, the
	 * catch prints it and sensorConn stays null, so a later call tries again.
	 */
	public final void start(){
		try{
			if( sensorConn == null ){
					
					//find your sensor (ie. list1[0]) and start listening this sensor
 					SensorInfo list1[] = null;
	 				list1 = SensorManager.findSensors("acceleration", "user");
					String url = list1[0].getUrl();
					sensorConn = (SensorConnection)Connector.open(url);
					
					sensorConn.setDataListener(this, 1);
					
					//find all sensors
					list1 = SensorManager.findSensors(null, null);
					// Lists every sensor URL for logging only.
					for(int i=0; i<list1.length; i++){
						System.out.println("Sensor: " + list1[i].getUrl());
					}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public final void startWithDiagnostics(){
		try{
			if( sensorConn == null ){
				// Clears calibration so rest values are learned again from the next still samples.
				state.calibrated=false;
					//find your sensor (ie. list1[0]) and start listening this sensor
 					SensorInfo list1[] = null;
	 				list1 = SensorManager.findSensors("acceleration", "user");
					String url = list1[0].getUrl();
					sensorConn = (SensorConnection)Connector.open(url);
					
					sensorConn.setDataListener(this, 1);
					
					//find all sensors!
					list1 = SensorManager.findSensors(null, null);
					System.out.println("Found " + list1.length + " sensors...");
					for(int i=0; i<list1.length; i++){

						System.out.println(list1[i].getDescription());
						
						ChannelInfo[] ci = list1[i].getChannelInfos();
						for(int j=0; j< ci.length; j++){
							System.out.println(ci[j].getName());
							System.out.println(ci[j].getDataType());
							System.out.println(ci[j].toString());

						}
						
					}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public final void stop(){
		try{
			if( sensorConn != null ){
				// The listener is removed before the connection closes, and sensorConn is nulled
				// so start can open it again.
				sensorConn.removeDataListener();
				sensorConn.close();
				sensorConn = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Reset even when closing threw, so the next start recalibrates.
		toggle = false;
		state.calibrated=false;
	}
}
