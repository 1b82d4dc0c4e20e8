/*
 * The distance between two clustering points, measured by the caller's IClusterable.
 */
package es.ua.dlsi.im.patternmatching.clustering;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PointTest {

	/** A caller's object: a melody reduced to its mean pitch */
	static class MeanPitch implements IClusterable {
		final double pitch;

		MeanPitch(double pitch) {
			this.pitch = pitch;
		}

		public double distance(IClusterable other) {
			return Math.abs(pitch - ((MeanPitch) other).pitch);
		}
	}

	@Test
	public void measuresWithTheCallersDistance() throws Exception {
		Point a = new Point("a", new MeanPitch(60)), b = new Point("b", new MeanPitch(67.5));
		assertEquals(7.5, a.distance(b), 0);
		assertEquals(7.5, b.distance(a.clone()), 0);
		assertEquals(0, a.distance(a), 0);
	}
}
