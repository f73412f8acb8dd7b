/*
 * Checks which of the three background parts LAppAnimation.updateParam makes opaque at a given
 * local weekday and hour, on a model loaded from an empty stream. Each case string holds a
 * weekday, an hour and the expected opacities of the three parts as 0 or 1 digits, compared in
 * that part order.
 */
package jp.evvetix.shizuku.live2d;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.evvetix.shizuku.live2d.motion.LAppAnimation;
import jp.live2d.android.Live2DModelAndroid;

@RunWith(RobolectricTestRunner.class)
public class Live2DRulesTest {
	/**
	 * updateParam's background parts (day, night, night PLUS) by the hour and weekday of Calendar.getInstance().
	 * The clock Calendar reads can't be moved here, so the default time zone is set to put "now" on the wanted local time.
	 */
	@Test
	public void backgroundByHourAndWeekend() throws Exception {
		LAppAnimation.mainMotionMgr.stopAllMotions(); // static: an earlier test's motions ran on another clock
		LAppAnimation anim = new LAppAnimation(new LAppLive2DManager(RuntimeEnvironment.getApplication()));
		Live2DModelAndroid m = Live2DModelAndroid.loadModel(new ByteArrayInputStream(new byte[0]));
		TimeZone tz = TimeZone.getDefault();
		try {
			for (String c : new String[] { "MONDAY 7 010", "MONDAY 8 100", "FRIDAY 17 100", "FRIDAY 18 010",
					"SATURDAY 7 010", "SATURDAY 8 011", "SUNDAY 17 011", "SUNDAY 18 010" }) {
				String[] f = c.split(" ");
				// Finds the next or same such weekday in UTC at hour:30; for example, "MONDAY 7
				// 010" becomes the coming Monday at 07:30 UTC.
				long at = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.nextOrSame(DayOfWeek.valueOf(f[0])))
						.atTime(Integer.parseInt(f[1]), 30).toInstant(ZoneOffset.UTC).toEpochMilli();
				// Local time equals UTC now plus the zone offset, so an offset of that instant
				// minus now makes local time read as the target. The int cast holds because the
				// gap is at most about eight days.
				TimeZone.setDefault(new SimpleTimeZone((int) (at - System.currentTimeMillis()), "T"));
				anim.updateParam(m);
				assertEquals(c, f[2], "" + (int) m.getPartsOpacity("PARTS_01_BACKGROUND_02")
						+ (int) m.getPartsOpacity("PARTS_01_BACKGROUND_03") + (int) m.getPartsOpacity("PARTS_01_BACKGROUND_03_PLUS"));
			}
		} finally {
			// Restores the zone so that later tests run on the real local time.
			TimeZone.setDefault(tz);
		}
	}
}
