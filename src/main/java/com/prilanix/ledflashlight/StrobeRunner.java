/*
 * Plays an on/off timing pattern in a loop on whatever thread runs it, telling a Callback when to
 * switch on and off and when each pass and the whole run start and stop. getInstance hands out one
 * shared instance, swapping in the new callback and pattern and flagging any current run to stop.
 * Even pattern indices switch on and odd ones switch off, and each step sleeps for its value
 * scaled by speed. requestStop sets the flag and interrupts the runner thread so a sleeping run
 * ends promptly; run then resets the flag so the instance can run again.
 */
package com.prilanix.ledflashlight;

public class StrobeRunner implements Runnable {
	private static StrobeRunner instance=null;
	private static long FAST_SPEED=10;
	private static long NORMAL_SPEED=5;
	private static long [] DEFAULT_DELAY_ON_OFF_PATTERN=TextToMorseConverter.classic_strobe_pattern();
	private long speed = NORMAL_SPEED;	
	private volatile boolean requestStop = false;
	private volatile boolean isRunning = false;
	private volatile Callback controller;
	private volatile long [] delayOnOffPattern;
	private volatile Thread runnerThread;
	
	public interface Callback {
		void startDoingStuff(long delayTime);
		void stopDoingStuff();
		void oneLoopStarted();
		void oneLoopDone();
		void justStarted();
		void justStopped();
	}
	
	private StrobeRunner(Callback c, long [] d) {
		controller=c;
		delayOnOffPattern=d;
	}
	
	public static StrobeRunner getInstance(Callback c) {
		if (instance!=null) {
			instance.controller=c;
			// Flags any current run to end at its next check; the next run() call clears the flag
			// again.
			instance.requestStop=true;
		}
		if (instance==null) {
			instance=new StrobeRunner(c,DEFAULT_DELAY_ON_OFF_PATTERN);
		}
		return instance;
	}
	
	public static StrobeRunner getInstance(Callback c, long [] d) {
		long [] delayOnOffPattern=d;
		// A null pattern falls back to the classic strobe pattern.
		if (d==null) {
			delayOnOffPattern=DEFAULT_DELAY_ON_OFF_PATTERN;
		}		
		if (instance!=null) {
			instance.controller=c;
			instance.requestStop=true;
			instance.delayOnOffPattern=delayOnOffPattern;
		}
		if (instance==null) {
			instance=new StrobeRunner(c,delayOnOffPattern);
		}
		return instance;
	}
	
	@Override    
	protected final void finalize() { 
		requestStop();
		controller=null;
	    try {
	        super.finalize();
	    } catch (Throwable t) {
	    }
	}   
	
	protected void setSpeed(long s) {
		speed=s;
	}
	
	protected long getSpeed() {
		return speed;
	}
	
	protected void setController(Callback c) {
		controller=c;
	}
	
	protected boolean isRunning() {
		return isRunning;
	}
	
	protected void setDelayOnOffPattern(long [] d) {
		delayOnOffPattern=d;
	}
	
	
	protected long [] getDelayOnOffPattern() {
		return delayOnOffPattern;
	}
	
	protected void requestStop() {
		requestStop=true;
		// Wakes the runner's own thread from its sleep, not the thread that asks.
		if (runnerThread!=null) {
			runnerThread.interrupt();
		}
		controller.stopDoingStuff();
	}
	
	protected void requestRestart() {
		requestStop=false;
	}
	
	@Override
	public void run() {
		// A run() call made while isRunning is true returns at once.
		if (!isRunning) {
			requestStop=false;
			isRunning = true;
			runnerThread=Thread.currentThread();
			controller.justStarted();
			long sleepInterval=0;
			boolean lastWasOn=false;
			while (!Thread.interrupted() && !requestStop) {
				try {
					if (speed>0) {
						controller.oneLoopStarted();
						for (int i=0;i<delayOnOffPattern.length && !requestStop;i++) {
							// Each step lasts value × 10 / speed. At NORMAL_SPEED 5, a value of 50
							// sleeps 100 ms; at FAST_SPEED 10, it sleeps 50 ms.
							sleepInterval=delayOnOffPattern[i]*FAST_SPEED;
							if (speed>0) {
								sleepInterval/=speed;
							}							
							if ((i%2)==0) {							
								controller.startDoingStuff(delayOnOffPattern[i]);
								lastWasOn=true;
							} else {
								controller.stopDoingStuff();
								lastWasOn=false;
							}
							Thread.sleep(sleepInterval);
						}
						controller.oneLoopDone();
					}	
					// When the stop flag ends a pass right after an on step, this switches off so
					// the light is not left on.
					if (lastWasOn && requestStop) {
						controller.stopDoingStuff();
					}
				} catch (InterruptedException e) {
					// The interrupt from requestStop lands here. The flag ends both loops, and
					// setting the interrupt status again keeps it visible to the while test.
					requestStop=true;
					Thread.currentThread().interrupt();
				}
			}
			isRunning = false;	
			controller.justStopped();
			requestStop=false;			
		}
	}
}
