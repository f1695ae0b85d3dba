import javax.microedition.m3g.Transform;

/**
 * 16.16 fixed-point 3-vector (1.0 = 65536) with static math helpers.
 * Angles are 16.16 degrees: x = pitch, y = yaw, z = roll; an object's forward axis is +z.
 * sin/cos take an angle index, 4096 per turn.
 * Matrices are int[12]: columns m0..2 X axis, m3..5 Y axis, m6..8 Z axis, m9..11 translation;
 * x' = m0*x + m3*y + m6*z + m9 (likewise y', z').
 */
public final class FixedMath
{
	private static final int ONE = 65536;
	// 90 and 360 degrees in 16.16; one angle index is 5760 (360 << 16 / 4096)
	private static final int DEG90 = 90 << 16;
	private static final int DEG360 = 360 << 16;
	private static final int DEG_PER_INDEX = 5760;

	// sin of 0..90 degrees, 1024 steps, 16.16
	private static final int[] SIN = new int[1025];

	// scratch for products and rotations (single-threaded use)
	private static final int[] PROD = new int[12];
	private static final int[] MAT = new int[12];
	private static final float[] FLOATS = new float[16];

	// results of hitTriangle: distance along the ray, weights of vertices 0 and 1 (16.16)
	public static int hitDist, hitU, hitV;

	static
	{
		// The table covers one quadrant, i/1024 of 90 degrees, and sin() mirrors and negates it
		// for the rest. Adding 0.5 rounds, so SIN[1024] is exactly 65536.
		for (int i = 0; i <= 1024; i++)
			SIN[i] = (int) (Math.sin(i * Math.PI / 2048) * ONE + 0.5);
	}

	public int x, y, z;

	public FixedMath()
	{
	}

	public FixedMath(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// ---- scalars ----

	public static int fromInt(int i)
	{
		return i << 16;
	}

	public static int fromFloat(float f)
	{
		// Truncates toward zero. A float beyond the int range saturates at the int limits, by
		// Java's cast rule.
		return (int) (f * ONE);
	}

	public static int toInt(int a)
	{
		// The shift floors, so toInt(-32768), which is -0.5, gives -1, not 0.
		return a >> 16;
	}

	public static float toFloat(int a)
	{
		return a / 65536f;
	}

	public static int mul(int a, int b)
	{
		// The long product holds 32.32 before the shift: 1.5 * 2.0 is 98304 * 131072 >> 16 =
		// 196608, which is 3.0. Results past about 32767.99 wrap on the int cast.
		return (int) (((long) a * b) >> 16);
	}

	// a divide by zero saturates instead of throwing
	public static int div(int a, int b)
	{
		if (b == 0)
			return a == 0 ? 0 : (a > 0 ? Integer.MAX_VALUE : -Integer.MAX_VALUE);
		// The quotient truncates toward zero, and one outside the int range wraps.
		return (int) (((long) a << 16) / b);
	}

	public static int abs(int a)
	{
		// Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
		return a < 0 ? -a : a;
	}

	public static int sqrt(int a)
	{
		// a is scaled by 2^16 so the integer root comes out in 16.16: sqrt(4.0) is isqrt(262144 <<
		// 16) = isqrt(2^34) = 131072, which is 2.0.
		return a <= 0 ? 0 : (int) isqrt((long) a << 16);
	}

	/**
	 * Floor of the square root, one bit of the root per step. b walks down the even powers of two.
	 */
	private static long isqrt(long n)
	{
		long r = 0, b = 1L << 62;
		if (n <= 0)
			return 0;
		// Start from the highest power of four not above n.
		while (b > n)
			b >>= 2;
		while (b != 0)
		{
			if (n >= r + b)
			{
				n -= r + b;
				r = (r >> 1) + b;
			}
			else
				r >>= 1;
			b >>= 2;
		}
		return r;
	}

	// 16.16 length of (x, y, z) without overflow
	private static int hypot(int x, int y, int z)
	{
		// All three are halved together until each is below 2^30, so the sum of squares (under 3 *
		// 2^60) fits a long. The root is scaled back by 2^s, losing up to s low bits.
		long ax = abs(x), ay = abs(y), az = abs(z);
		int s = 0;
		while ((ax | ay | az) >= 0x40000000L)
		{
			ax >>= 1;
			ay >>= 1;
			az >>= 1;
			s++;
		}
		return (int) (isqrt(ax * ax + ay * ay + az * az) << s);
	}

	/**
	 * Rounds toward negative infinity, unlike /: floorDiv(-1, 4) is -1 where -1 / 4 is 0. b must
	 * not be zero.
	 */
	private static int floorDiv(int a, int b)
	{
		int q = a / b;
		return (a % b != 0 && a < 0) ? q - 1 : q;
	}

	// ---- angles ----

	public static int sin(int index)
	{
		// The mask also wraps negatives, so -1 becomes 4095.
		index &= 4095;
		int r = index & 1023;
		// Quadrant 0 reads the table forward, 1 mirrored, and 2 and 3 negate those.
		switch (index >> 10)
		{
		case 0: return SIN[r];
		case 1: return SIN[1024 - r];
		case 2: return -SIN[r];
		default: return -SIN[1024 - r];
		}
	}

	public static int cos(int index)
	{
		// Cosine leads sine by a quarter turn, 1024 indexes.
		return sin(index + 1024);
	}

	// fixed degrees -> nearest index, wrapped to 0..4095
	public static int toAngleIndex(int deg)
	{
		// Half a step is added to round to the nearest index: 90 degrees is 5898240, and (5898240
		// + 2880) / 5760 floors to 1024.
		return floorDiv(deg + DEG_PER_INDEX / 2, DEG_PER_INDEX) & 4095;
	}

	public static int toDegrees(int index)
	{
		return index * DEG_PER_INDEX;
	}

	// arcsine of a 16.16 ratio as a 16.16 index (-1024..1024), from the table
	private static int asinIndex(int ratio)
	{
		boolean neg = ratio < 0;
		if (neg)
			ratio = -ratio;
		// Ratios at or beyond 1.0 clamp to a quarter turn instead of searching past the table.
		if (ratio >= ONE)
			return neg ? -(1024 << 16) : 1024 << 16;
		// Binary search for SIN[lo] <= ratio < SIN[hi], then linear interpolation between the two
		// entries, which keeps 16 fraction bits of index.
		int lo = 0, hi = 1024;
		while (hi - lo > 1)
		{
			int mid = (lo + hi) >> 1;
			if (SIN[mid] <= ratio)
				lo = mid;
			else
				hi = mid;
		}
		int step = SIN[hi] - SIN[lo];
		int i = (lo << 16) + (step == 0 ? 0 : (int) (((long) (ratio - SIN[lo]) << 16) / step));
		return neg ? -i : i;
	}

	// arcsine of a 16.16 sine ratio, in fixed degrees (-90..90)
	public static int asin(int ratio)
	{
		// Index times degrees per index, shifted back: 1024 << 16 gives 5898240, which is 90 <<
		// 16.
		return (int) (((long) asinIndex(ratio) * DEG_PER_INDEX) >> 16);
	}

	// arcsine of a/b as an angle index (-1024..1024), as asin above
	public static int asinIndexOf(int a, int b)
	{
		int i = asinIndex(div(a, b));
		// Rounds the 16.16 index half away from zero to a whole index.
		return i < 0 ? -((-i + 32768) >> 16) : (i + 32768) >> 16;
	}

	// nearest of 0, 90, 180, 270 degrees
	public static int snapAngle(int deg)
	{
		// & 3 wraps the quarter count, so 350 degrees snaps to 0 and -100 snaps to 270.
		return (floorDiv(deg + DEG90 / 2, DEG90) & 3) * DEG90;
	}

	// a plus a multiple of 360 degrees, within 180 degrees of ref
	public static int unwrapAngle(int ref, int a)
	{
		int d = a - ref;
		// d is brought into -180..180, upper end excluded: ref 350 with a 10 gives 370.
		return ref + d - floorDiv(d + DEG360 / 2, DEG360) * DEG360;
	}

	public static void yawToVector(int yaw, FixedMath out)
	{
		int i = toAngleIndex(yaw);
		// y is always 0. Yaw 0 faces +z and yaw 90 faces +x.
		out.set(sin(i), 0, cos(i));
	}

	// yaw of the xz direction, the inverse of yawToVector
	public static int yawOf(FixedMath v)
	{
		int h = hypot(v.x, 0, v.z);
		if (h == 0)
			return 0;
		// asin gives -90..90 from the x share alone.
		int a = asin(div(v.x, h));
		// A vector toward -z takes the mirrored angle 180 - a, so results run from -90 to 270.
		return v.z < 0 ? (180 << 16) - a : a;
	}

	// angles that turn the forward axis (+z) onto v; roll 0
	public static void toAngles(FixedMath v, FixedMath out)
	{
		int len = v.length();
		// Positive pitch turns +z toward -y (see rotateX), so an upward v gets a negative pitch.
		out.x = len == 0 ? 0 : asin(div(-v.y, len));
		out.y = yawOf(v);
		out.z = 0;
	}

	public static void setYaw(FixedMath angles, int yaw)
	{
		angles.y = yaw;
	}

	// ---- matrices ----

	public static void setIdentity(int[] m)
	{
		setScale(m, ONE, ONE, ONE);
	}

	public static void setScale(int[] m, int sx, int sy, int sz)
	{
		for (int i = 0; i < 12; i++)
			m[i] = 0;
		m[0] = sx;
		m[4] = sy;
		m[8] = sz;
	}

	// identity plus translation
	public static void translate(int[] m, int x, int y, int z)
	{
		setIdentity(m);
		setTranslation(m, x, y, z);
	}

	// keeps the 3x3
	public static void setTranslation(int[] m, int x, int y, int z)
	{
		m[9] = x;
		m[10] = y;
		m[11] = z;
	}

	// moves the result: the translation is applied after the matrix
	public static void translateMatrix(int[] m, int x, int y, int z)
	{
		m[9] += x;
		m[10] += y;
		m[11] += z;
	}

	public static void extractTranslation(int[] m, FixedMath out)
	{
		out.set(m[9], m[10], m[11]);
	}

	// m = m * R; R turns about X (y towards z), Y (z towards x) or Z (x towards y)
	public static void rotateX(int[] m, int deg)
	{
		turn(m, deg, 3, 6);
	}

	public static void rotateY(int[] m, int deg)
	{
		turn(m, deg, 6, 0);
	}

	public static void rotateZ(int[] m, int deg)
	{
		turn(m, deg, 0, 3);
	}

	/**
	 * Rotates columns a and b of the 3x3 within their plane. The old values u and v are held so
	 * that both updates use them, and the translation m9..11 is never touched.
	 */
	private static void turn(int[] m, int deg, int a, int b)
	{
		int i = toAngleIndex(deg);
		int s = sin(i), c = cos(i);
		for (int k = 0; k < 3; k++)
		{
			int u = m[a + k], v = m[b + k];
			m[a + k] = (int) (((long) u * c + (long) v * s) >> 16);
			m[b + k] = (int) (((long) v * c - (long) u * s) >> 16);
		}
	}

	// m = rotation about Y by yaw
	public static void setRotationY(int[] m, int yaw)
	{
		setIdentity(m);
		rotateY(m, yaw);
	}

	// m = rotation about X by pitch
	public static void setRotationX(int[] m, int pitch)
	{
		setIdentity(m);
		rotateX(m, pitch);
	}

	// object matrix T(pos) * Ry(yaw) * Rx(pitch) * Rz(roll)
	public static void buildMatrix(FixedMath pos, FixedMath angles, int[] m)
	{
		// Each rotate post-multiplies, so yaw acts last on points and roll first.
		setIdentity(m);
		rotateY(m, angles.y);
		rotateX(m, angles.x);
		rotateZ(m, angles.z);
		// Set last; the rotations above leave m9..11 alone.
		setTranslation(m, pos.x, pos.y, pos.z);
	}

	// world -> object: the inverse of buildMatrix(pos, angles, m)
	public static void buildBasis(FixedMath pos, FixedMath angles, int[] m)
	{
		buildMatrix(pos, angles, m);
		// invert transposes the 3x3, which inverts it only because buildMatrix makes a pure
		// rotation.
		invert(m);
	}

	// Ray frame: maps the ray start to the origin. dir is the unit vector pointing back along the
	// ray (its only caller, the hand's pick, passes the view ray negated), so the ray runs along +z.
	public static void buildRayMatrix(FixedMath origin, FixedMath dir, int[] m)
	{
		int dx = -dir.x, dy = -dir.y, dz = -dir.z;
		// x axis = up x ray, with up = +y unless the ray is nearly vertical
		int ax, ay, az;
		// 60000 is about 0.92 of 1.0. Beyond it the ray is too close to vertical for a cross
		// product with +y, so +x is used instead: +x cross ray = (0, -dz, dy).
		if (abs(dy) < 60000)
		{
			ax = dz;
			ay = 0;
			az = -dx;
		}
		else
		{
			ax = 0;
			ay = -dz;
			az = dy;
		}
		int len = hypot(ax, ay, az);
		m[0] = div(ax, len);
		m[1] = div(ay, len);
		m[2] = div(az, len);
		m[6] = dx;
		m[7] = dy;
		m[8] = dz;
		// y axis = ray x (x axis)
		m[3] = mul(m[7], m[2]) - mul(m[8], m[1]);
		m[4] = mul(m[8], m[0]) - mul(m[6], m[2]);
		m[5] = mul(m[6], m[1]) - mul(m[7], m[0]);
		// Built as ray-to-world, then inverted to world-to-ray.
		setTranslation(m, origin.x, origin.y, origin.z);
		invert(m);
	}

	// inverse of a rotation plus translation
	private static void invert(int[] m)
	{
		// Swapping across the diagonal transposes the rotation, which is its inverse.
		int t;
		t = m[1]; m[1] = m[3]; m[3] = t;
		t = m[2]; m[2] = m[6]; m[6] = t;
		t = m[5]; m[5] = m[7]; m[7] = t;
		// The new translation is -R^T * t, taken with the already transposed columns.
		int x = m[9], y = m[10], z = m[11];
		for (int r = 0; r < 3; r++)
			m[9 + r] = (int) (-((long) m[r] * x + (long) m[3 + r] * y + (long) m[6 + r] * z) >> 16);
	}

	// c = A * B, A = a[ao..], B = b[bo..]
	private static void product(int[] a, int ao, int[] b, int bo, int[] c)
	{
		// B is read column by column. Its implicit fourth row is 0 0 0 1, so only the translation
		// column picks up A's own translation.
		for (int col = 0; col < 12; col += 3)
		{
			for (int r = 0; r < 3; r++)
			{
				long s = (long) a[ao + r] * b[bo + col] + (long) a[ao + 3 + r] * b[bo + col + 1]
						+ (long) a[ao + 6 + r] * b[bo + col + 2];
				c[col + r] = (int) (s >> 16) + (col == 9 ? a[ao + 9 + r] : 0);
			}
		}
	}

	// a = a * B, B = b[off..off+11]: B acts on points first
	public static void multiply(int[] a, int[] b, int off)
	{
		// The result goes through PROD, so a may also be the other operand. PROD is shared, so a
		// nested call would overwrite it.
		product(a, 0, b, off, PROD);
		System.arraycopy(PROD, 0, a, 0, 12);
	}

	// a = b * a: applies the parent transform b after a
	public static void multiply(int[] a, int[] b)
	{
		product(b, 0, a, 0, PROD);
		System.arraycopy(PROD, 0, a, 0, 12);
	}

	// row-major 4x4 floats
	public static void toTransform(int[] m, Transform t)
	{
		float[] f = FLOATS;
		for (int r = 0; r < 3; r++)
		{
			// M3G's Transform takes a row-major 4x4, so row r gathers element r of each column.
			f[r * 4] = m[r] / 65536f;
			f[r * 4 + 1] = m[3 + r] / 65536f;
			f[r * 4 + 2] = m[6 + r] / 65536f;
			f[r * 4 + 3] = m[9 + r] / 65536f;
		}
		// The bottom row is 0 0 0 1: an affine matrix.
		f[12] = f[13] = f[14] = 0f;
		f[15] = 1f;
		t.set(f);
	}

	// out = M * in, with the translation
	public static void transformPoint(int[] m, FixedMath in, FixedMath out)
	{
		// Long operands keep each 16.16 product from overflowing before the shift.
		long x = in.x, y = in.y, z = in.z;
		out.set((int) ((m[0] * x + m[3] * y + m[6] * z) >> 16) + m[9],
				(int) ((m[1] * x + m[4] * y + m[7] * z) >> 16) + m[10],
				(int) ((m[2] * x + m[5] * y + m[8] * z) >> 16) + m[11]);
	}

	// out = pos + R(angles) * local
	public static void transform(FixedMath pos, FixedMath angles, FixedMath local, FixedMath out)
	{
		buildMatrix(pos, angles, MAT);
		transformPoint(MAT, local, out);
	}

	// 8.8 xyz triples: dst = M * src in the same units
	public static void transformVerts(int[] m, short[] src, short[] dst)
	{
		for (int i = 0; i + 2 < src.length; i += 3)
		{
			long x = src[i], y = src[i + 1], z = src[i + 2];
			// The vertices are 8.8 and the translation is 16.16, so the translation is shifted
			// down 8 to match. Results outside the short range wrap.
			for (int r = 0; r < 3; r++)
				dst[i + r] = (short) (((m[r] * x + m[3 + r] * y + m[6 + r] * z) >> 16) + (m[9 + r] >> 8));
		}
	}

	// Rotation keys are quaternions x, y, z in 1.15; with count 3 the w is implied (w >= 0).
	// Only m0..8 are written.
	public static void loadRotation(int[] m, short[] src, int off, int count)
	{
		long x = src[off], y = src[off + 1], z = src[off + 2];
		// 1L << 30 is 1.0 squared in 1.15 (32768^2), so w is what remains of a unit quaternion. A
		// negative remainder from rounding gives w 0.
		long w = count > 3 ? src[off + 3] : isqrt((1L << 30) - x * x - y * y - z * z);
		quatMatrix(x, y, z, w, m);
	}

	// rotation matrix of a quaternion of any scale (divided by its squared length)
	private static void quatMatrix(long x, long y, long z, long w, int[] m)
	{
		// Dividing by n, the squared length, lets any scale work. A zero quaternion becomes the
		// identity: x, y and z are zeroed and n is set to 1.
		long n = x * x + y * y + z * z + w * w;
		if (n == 0)
		{
			n = 1;
			x = y = z = 0;
		}
		// << 17 is the formula's factor 2 times 1.0 in 16.16.
		m[0] = ONE - (int) (((y * y + z * z) << 17) / n);
		m[1] = (int) (((x * y + w * z) << 17) / n);
		m[2] = (int) (((x * z - w * y) << 17) / n);
		m[3] = (int) (((x * y - w * z) << 17) / n);
		m[4] = ONE - (int) (((x * x + z * z) << 17) / n);
		m[5] = (int) (((y * z + w * x) << 17) / n);
		m[6] = (int) (((x * z + w * y) << 17) / n);
		m[7] = (int) (((y * z - w * x) << 17) / n);
		m[8] = ONE - (int) (((x * x + y * y) << 17) / n);
	}

	// plain copy; rotate does not depend on the scale
	public static void copyShorts(int[] dst, short[] src, int off, int n)
	{
		for (int i = 0; i < n; i++)
			dst[i] = src[off + i];
	}

	// out = q * in * q^-1, q = (x, y, z, w) of any scale
	public static void rotate(int[] q, FixedMath in, FixedMath out)
	{
		// MAT is shared with transform().
		quatMatrix(q[0], q[1], q[2], q[3], MAT);
		// quatMatrix writes only m0..8, so MAT could still hold an old translation.
		setTranslation(MAT, 0, 0, 0);
		transformPoint(MAT, in, out);
	}

	// ---- vectors, rays ----

	public static void normalize(FixedMath in, FixedMath out)
	{
		out.set(in);
		out.normalize();
	}

	// b = a / 2: a holds the sum of two points, b gets their midpoint
	public static void halve(FixedMath a, FixedMath b)
	{
		// The shift floors, so an odd negative sum rounds down.
		b.set(a.x >> 1, a.y >> 1, a.z >> 1);
	}

	// where origin + t * dir (t >= 0) meets the plane y = h
	public static boolean rayToPlane(FixedMath origin, FixedMath dir, FixedMath out, int h)
	{
		long dh = h - origin.y;
		// No hit for a ray parallel to the plane or one heading away from it. dh 0 means the
		// origin lies on the plane, which is a hit.
		if (dir.y == 0 || (dh != 0 && (dh < 0) != (dir.y < 0)))
			return false;
		// The ray parameter is dh / dir.y. dh is a long, so the products do not overflow.
		out.set(origin.x + (int) (dir.x * dh / dir.y), h, origin.z + (int) (dir.z * dh / dir.y));
		return true;
	}

	// Ray through (x, y) along z (towards +z when dir > 0) against the triangle of three xyz
	// triples in t. On a hit sets hitDist (16.16, > 0 in front) and hitU/hitV.
	public static boolean hitTriangle(short[] t, int x, int y, int dir)
	{
		// d is twice the signed area of the triangle in xy. a0 and a1 are the sub-areas opposite
		// vertices 0 and 1, so a0/d and a1/d are barycentric weights.
		long d = (long) (t[3] - t[0]) * (t[7] - t[1]) - (long) (t[6] - t[0]) * (t[4] - t[1]);
		long a0 = (long) (t[3] - x) * (t[7] - y) - (long) (t[6] - x) * (t[4] - y);
		long a1 = (long) (x - t[0]) * (t[7] - t[1]) - (long) (y - t[1]) * (t[6] - t[0]);
		if (d == 0)
			return false;
		// Flipping all three signs makes either winding hit.
		if (d < 0)
		{
			d = -d;
			a0 = -a0;
			a1 = -a1;
		}
		long a2 = d - a0 - a1;
		// A negative weight means the point lies outside; a point on an edge counts as a hit.
		if (a0 < 0 || a1 < 0 || a2 < 0)
			return false;
		hitU = (int) ((a0 << 16) / d);
		hitV = (int) ((a1 << 16) / d);
		// Depth is z blended by the weights. z is 8.8, so << 8 makes it 16.16.
		hitDist = (int) (((a0 * t[2] + a1 * t[5] + a2 * t[8]) << 8) / d);
		// Looking toward -z, smaller z lies in front, hence the sign flip.
		if (dir < 0)
			hitDist = -hitDist;
		return true;
	}

	// ---- instance ----

	public void set(FixedMath v)
	{
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public void set(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void add(FixedMath v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void sub(FixedMath v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	public void translate(int dx, int dy, int dz)
	{
		x += dx;
		y += dy;
		z += dz;
	}

	// ground-plane difference; y is set to the argument
	public void subPlanar(FixedMath v, int y)
	{
		x -= v.x;
		z -= v.z;
		this.y = y;
	}

	public void addPlanar(FixedMath v, int y)
	{
		x += v.x;
		z += v.z;
		this.y = y;
	}

	public void scale(int s)
	{
		set(mul(x, s), mul(y, s), mul(z, s));
	}

	public void divide(int s)
	{
		set(div(x, s), div(y, s), div(z, s));
	}

	public int length()
	{
		return hypot(x, y, z);
	}

	// a zero vector stays zero
	public void normalize()
	{
		int len = length();
		if (len != 0)
			set(div(x, len), div(y, len), div(z, len));
	}

	public void negate()
	{
		set(-x, -y, -z);
	}

	public void cross(FixedMath v)
	{
		set(mul(y, v.z) - mul(z, v.y), mul(z, v.x) - mul(x, v.z), mul(x, v.y) - mul(y, v.x));
	}

	// halves the vector until no component exceeds 1.0, so a cross product stays in range
	public void reduce()
	{
		// Halving keeps the direction. A cross of two reduced vectors stays within 2.0 per
		// component.
		while (abs(x) > ONE || abs(y) > ONE || abs(z) > ONE)
			set(x >> 1, y >> 1, z >> 1);
	}

	public boolean isAt(int x, int y, int z)
	{
		return this.x == x && this.y == y && this.z == z;
	}

	public void store(int[] a, int off)
	{
		a[off] = x;
		a[off + 1] = y;
		a[off + 2] = z;
	}

	public void load(int[] a, int off)
	{
		set(a[off], a[off + 1], a[off + 2]);
	}

	public void subtractArray(int[] a, int off)
	{
		x -= a[off];
		y -= a[off + 1];
		z -= a[off + 2];
	}

	// 8.8 shorts, as the animation keys
	public void loadShorts(short[] s, int off)
	{
		set(s[off] << 8, s[off + 1] << 8, s[off + 2] << 8);
	}
}
