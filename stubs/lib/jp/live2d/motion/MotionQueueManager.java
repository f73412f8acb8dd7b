/*
 * Plain stand-in for the Live2D SDK (not the real library), written from the app's calls.
 */
package jp.live2d.motion;

import java.util.ArrayList;
import java.util.Iterator;

import jp.live2d.ALive2DModel;
import jp.live2d.util.UtSystem;

/**
 * Motions started here play side by side; each ends once its length has passed on UtSystem's clock.
 * A number that is not (or no longer) in the queue counts as finished.
 */
public class MotionQueueManager {
	private static class Entry {
		int no;
		Live2DMotion motion;
		long start;
	}

	private ArrayList<Entry> queue = new ArrayList<Entry>();
	private int lastNo = 0;

	public synchronized int startMotion(Live2DMotion motion, boolean autoDelete) {
		Entry e = new Entry();
		e.no = ++lastNo;
		e.motion = motion;
		e.start = UtSystem.getUserTimeMSec();
		queue.add(e);
		return e.no;
	}

	private static boolean finished(Entry e, long now) {
		return now - e.start >= e.motion.getDurationMSec();
	}

	public synchronized boolean isFinished() {
		long now = UtSystem.getUserTimeMSec();
		for (Entry e : queue) {
			if (!finished(e, now)) return false;
		}
		return true;
	}

	public synchronized boolean isFinished(int no) {
		long now = UtSystem.getUserTimeMSec();
		for (Entry e : queue) {
			if (e.no == no) return finished(e, now);
		}
		return true;
	}

	/** sets the running motions' current values (later ones over earlier); true if any ran */
	public synchronized boolean updateParam(ALive2DModel model) {
		long now = UtSystem.getUserTimeMSec();
		boolean updated = false;
		for (Iterator<Entry> it = queue.iterator(); it.hasNext();) {
			Entry e = it.next();
			if (finished(e, now)) {
				it.remove();
			} else {
				e.motion.updateParam(model, now - e.start);
				updated = true;
			}
		}
		return updated;
	}

	public synchronized void stopAllMotions() {
		queue.clear();
	}
}
