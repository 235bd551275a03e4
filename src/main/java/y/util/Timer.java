package y.util;

/**
 * Measures elapsed wall-clock time in milliseconds, over one or more runs.
 */
public class Timer {
	private long elapsed;
	private long startTime;
	private boolean running;

	/** Creates a running timer. */
	public Timer() {
		start();
	}

	public void start() {
		if ( !running ) {
			startTime = System.currentTimeMillis();
			running = true;
		}
	}

	public void stop() {
		if ( running ) {
			elapsed += System.currentTimeMillis() - startTime;
			running = false;
		}
	}

	/** Stops the timer and sets the elapsed time to zero. */
	public void reset() {
		running = false;
		elapsed = 0;
	}

	/** Resets and starts the timer. */
	public void restart() {
		reset();
		start();
	}

	/** The elapsed time in milliseconds. */
	public long getElapsedTime() {
		return running ? elapsed + System.currentTimeMillis() - startTime : elapsed;
	}

	public String toString() {
		return getElapsedTime() + " ms";
	}
}
