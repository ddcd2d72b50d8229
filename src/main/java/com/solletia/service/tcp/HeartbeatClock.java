/*
 * Runs its own thread that adds one tick per second and, when the count reaches
 * ServiceSMAP.keepAliveInterval, zeroes it and calls the callback on that thread. The constructor
 * starts the thread, and terminate ends the loop.
 */
package com.solletia.service.tcp;

import com.solletia.mmessanger.ServiceSMAP;

/**
 * Heartbeat clock class that runs periodically and triggers control (keepalive/heartbeat) connections
 */
public class HeartbeatClock implements Runnable{
	
	private volatile boolean done;
	private long ticks=0;
	private IHeartbeatClockClockCallback callback;

	public interface IHeartbeatClockClockCallback {
        void executeClockCallback();
    }
	
	public HeartbeatClock(IHeartbeatClockClockCallback callback) {
        this.callback = callback;
        new Thread(this, "TCP HeartBeat Clock").start();
    }
 
	/**
	 * Performs an action based on time, every second
	 */
	@Override
    public void run() {

        while (! done) {
            tick();
            try {
                Thread.sleep(1000);
            } catch (Exception e) {}
        }
    }
    
	private void tick() {
		// If the interval is 30, the first callback comes on tick 31 and later ones every 29
		// ticks, because the increment below still runs after the reset.
		if(ticks>=ServiceSMAP.keepAliveInterval){
			reset();		
			callback.executeClockCallback();
		}
		synchronized(this) {
			ticks += 1;
		}
	}
	
	public synchronized void reset() {
		ticks=0;
	}

	public boolean isDone() {
		return done;
	}
	public void terminate() {
		done=true;
	}
	public synchronized int getSeconds() {
		return (int) (ticks % 60);
	}
	public synchronized int getMinutes() {
		return (int) ((ticks / 60) % 60);
	}
	/**
	 * Hours wrap at 24.
	 */
	public synchronized int getHours() {
		return (int) ((ticks / 60 / 60) % 24);
	}
}
