import static org.junit.Assert.*;

import org.junit.Test;

public class FixedMathTest
{
	/**
	 * 1.0 in 16.16 fixed point.
	 */
	private static final int ONE = 65536;

	@Test
	public void mulAndDivUseLongIntermediates()
	{
		// 300.0 * 200.0 overflows a 32-bit product
		assertEquals(FixedMath.fromInt(60000), FixedMath.mul(FixedMath.fromInt(300), FixedMath.fromInt(200)));
		// 20000.0 / 0.5 overflows a << 16 in int
		assertEquals(FixedMath.fromInt(40000), FixedMath.div(FixedMath.fromInt(20000), ONE / 2));
		// two plain ints give a 16.16 ratio
		assertEquals(ONE / 4, FixedMath.div(1, 4));
	}

	@Test
	public void sinCosAtQuarterTurns()
	{
		// 1024 indexes are a quarter turn and 4096 a full one.
		int[] sin = { 0, ONE, 0, -ONE };
		for (int q = 0; q < 4; q++)
		{
			assertEquals(sin[q], FixedMath.sin(q * 1024));
			// cos at a quarter equals sin at the next one: cos 0 = sin 90 = 1.
			assertEquals(sin[(q + 1) & 3], FixedMath.cos(q * 1024));
		}
		// index wraps, negative included; -90 degrees is index 3072
		assertEquals(-ONE, FixedMath.sin(-1024));
		assertEquals(ONE, FixedMath.sin(1024 + 4096));
		// -90 wraps to 4096 - 1024 = 3072.
		assertEquals(3072, FixedMath.toAngleIndex(FixedMath.fromInt(-90)));
	}

	@Test
	public void asinOfSineRatio()
	{
		assertEquals(FixedMath.fromInt(90), FixedMath.asin(ONE));
		// A delta of 40 is about 0.0006 degree.
		assertEquals(FixedMath.fromInt(-30), FixedMath.asin(-ONE / 2), 40);
		// asinIndexOf gives an index: asin(1 / sqrt 2) = 45 degrees = 512
		assertEquals(512, FixedMath.asinIndexOf(46341, ONE));
	}

	@Test
	public void buildBasisUndoesObjectMatrix()
	{
		FixedMath pos = new FixedMath(FixedMath.fromInt(3), FixedMath.fromInt(1), FixedMath.fromInt(-2));
		FixedMath angles = new FixedMath(FixedMath.fromInt(45), FixedMath.fromInt(90), 0);
		int[] m = new int[12];
		FixedMath.buildMatrix(pos, angles, m);

		// yaw 90 turns the forward axis +z onto +x; pitch 45 tilts it down
		FixedMath p = new FixedMath(0, 0, ONE), w = new FixedMath();
		FixedMath.transformPoint(m, p, w);
		// 46341 is 65536 / sqrt 2, the sin and cos of 45 degrees in 16.16.
		assertEquals(pos.x + 46341, w.x, 8);
		assertEquals(pos.y - 46341, w.y, 8);
		assertEquals(pos.z, w.z, 8);

		// buildBasis inverts the object matrix: mapping w back must give (0, 0, 1) again.
		FixedMath.buildBasis(pos, angles, m);
		FixedMath.transformPoint(m, w, p);
		assertEquals(0, p.x, 8);
		assertEquals(0, p.y, 8);
		assertEquals(ONE, p.z, 8);
	}

	@Test
	public void normalizeAndLength()
	{
		// 20000 units: the squares need 64 bits
		FixedMath v = new FixedMath(FixedMath.fromInt(12000), 0, FixedMath.fromInt(-16000));
		// In 16.16, 12000 is 786432000, and its square of about 6.2e17 only fits in a long.
		assertEquals(FixedMath.fromInt(20000), v.length());
		v.normalize();
		assertEquals(ONE * 3 / 5, v.x, 2);
		assertEquals(-ONE * 4 / 5, v.z, 2);
		FixedMath zero = new FixedMath();
		zero.normalize();
		// A zero vector must stay zero rather than be divided by its zero length.
		assertTrue(zero.isAt(0, 0, 0));
	}
}
