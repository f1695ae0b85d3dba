/*
 * Animates a bone hierarchy from keyframes and skins vertex positions on the CPU before handing
 * them to the M3G renderer. loadSequence or allocateBuffers must run first to size the bone
 * matrices from boneData, which holds 16 ints per bone. frameIndex picks a sequence through
 * frameOffsets, and frameProgress picks a keyframe inside it, moved by advance, setProgress and
 * setFrameReset. renderPart builds each bone's matrix from its parent's, reading or writing
 * outputMatrices according to per-bone flags, then blends every vertex by one or two bones into
 * vertices and uploads them.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

public final class SkinnedMesh extends MeshPart
{
	public short[] vertices;
	public VertexArray vertexArray;

	// per bone: parent index, translation x/y/z, 12-int bind matrix
	public int[] boneData;
	public int boneCount;
	public int[][] boneMatrices;
	public short[] weights;
	public byte[] boneIndices;

	// animation state
	public int[] frameOffsets;
	/**
	 * Shorts per keyframe: one root translation triple plus one rotation triple per bone, so 4
	 * bones give 3*4+3 = 15.
	 */
	public int frameStride;
	public int frameCount;
	public int frameIndex;
	public int frameProgress;
	public boolean looping;
	/**
	 * Bit 1 publishes the bone's final matrix to outputMatrices, bit 2 or bit 4 multiplies in the
	 * stored override; bit 2 wins when both are set.
	 */
	public byte[] flags;
	public short[] keyPositions;

	public int[][] outputMatrices;

	public SkinnedMesh()
	{
		boneMatrices = null;
		vertices = null;
		vertexArray = null;
		positions = null;
		boneData = null;
		frameCount = 0;
		keyPositions = null;
		frameIndex = 0;
		frameProgress = 0;
		looping = true;
		outputMatrices = null;
		flags = null;
	}

	public final int[] getOutputMatrix(int slot)
	{
		// Only slots flagged with bit 1 are returned; flags is allocated together with
		// outputMatrices, so it is non-null here.
		if (outputMatrices != null && slot >= 0 && slot < outputMatrices.length && (flags[slot] & 1) != 0)
			return outputMatrices[slot];

		return null;
	}

	public final void copyFlags(byte[] dst)
	{
		System.arraycopy(flags, 0, dst, 0, flags.length);
	}

	public final void renderPart(Graphics3D g3d, Transform transform)
	{
		Game.renderStartTime = System.currentTimeMillis();

		// no animation
		if (frameCount == 0)
		{
			super.renderPart(g3d, transform);
			return;
		}

		// build matrices

		int[][] bmat = this.boneMatrices;
		int[] t = Game.acquireMatrix();

		short[] kf = this.keyPositions;
		int seqStart = this.frameOffsets[this.frameIndex];
		// k0 is the root translation and k1 the first rotation triple; with seqStart 100, progress
		// 2 and stride 15, k0 = 130 and k1 = 133.
		int k0 = seqStart + this.frameProgress * frameStride + 0;
		int k1 = seqStart + this.frameProgress * frameStride + 3;

		int vs = 3;
		FixedMath.loadRotation(bmat[0], kf, k1, vs);

		// Keyframe translations are scaled by 256 to match the matrices' 8-bit fixed point.
		FixedMath.setTranslation(bmat[0],
				kf[k0 + 0] << 8, kf[k0 + 1] << 8, kf[k0 + 2] << 8);

		if (outputMatrices != null)
		{
			// The override is applied before the copy below, so a published matrix includes it.
			if ((flags[0] & 2) != 0)
				FixedMath.multiply(bmat[0], outputMatrices[0], 0);
			else if ((flags[0] & 4) != 0)
				FixedMath.multiply(bmat[0], outputMatrices[0]);

			if ((flags[0] & 1) != 0)
				System.arraycopy(bmat[0], 0, outputMatrices[0], 0, 12);
		}

		// Starts at the second bone's record; the root was handled above.
		int b0 = 16;
		int b1;
		for (b1 = 1; b1 < boneCount; ++b1)
		{
			int keyOffset = b1 * 3;
			FixedMath.loadRotation(t, kf, k1 + keyOffset, vs);

			// Child bones take their offset from boneData, so only the root's translation is
			// animated.
			FixedMath.setTranslation(t, boneData[b0 + 1], boneData[b0 + 2], boneData[b0 + 3]);

			// The parent's index must be smaller than b1 so its matrix is already rebuilt this
			// frame.
			System.arraycopy(bmat[boneData[b0 + 0]], 0, bmat[b1], 0, 12);
			FixedMath.multiply(bmat[b1], t, 0);

			if (outputMatrices != null)
			{
				if ((flags[b1] & 2) != 0)
					FixedMath.multiply(bmat[b1], outputMatrices[b1], 0);
				else if ((flags[b1] & 4) != 0)
					FixedMath.multiply(bmat[b1], outputMatrices[b1]);

				if ((flags[b1] & 1) != 0)
					System.arraycopy(bmat[b1], 0, outputMatrices[b1], 0, 12);
			}

			b0 += 16; // next bone record
		}

		Game.releaseMatrix(t);

		// skin the vertices
		final short[] m = Game.boneBuffer;
		int offs = 0;

		for (b1 = 0; b1 < boneCount; ++b1)
		{
			// The bind matrix sits at boneOffset(b1) within the record.
			FixedMath.multiply(bmat[b1], boneData, offs + 4);

			int offs2 = b1 * 12;
			// The buffer holds 12 shorts per bone: a 3x3 block at 0..8 and the translation at
			// 9..11.
			for (int i = 0; i < 12; ++i)
				m[offs2++] = (short) (bmat[b1][i] >> 8);

			offs += 16;
		}

		final int vc = this.vertexCount;

		final short[] src = this.positions;
		final short[] dst = this.vertices;

		final byte[] idx = this.boneIndices;
		final short[] wghts = this.weights;
		short sx, sy, sz;

		int j = 0;
		int k = 0;
		int i, m1x, m2x;

		for (i = 0; i < vc; ++i)
		{
			// Each vertex always uses two index/weight entries, even when only one bone applies.
			m1x = idx[k] * 12;

			// Weights are 12-bit fractions, so 0x1000 is 1.0 and blending is skipped.
			if (wghts[k] == 0x1000) // single bone
			{
				sx = src[j + 0];
				sy = src[j + 1];
				sz = src[j + 2];
				dst[j + 0] = (short) (((sx * m[0 + m1x] + sy * m[3 + m1x] + sz * m[6 + m1x]) >> 8)
						+ m[9 + m1x]);
				dst[j + 1] = (short) (((sx * m[1 + m1x] + sy * m[4 + m1x] + sz * m[7 + m1x]) >> 8)
						+ m[10 + m1x]);
				dst[j + 2] = (short) (((sx * m[2 + m1x] + sy * m[5 + m1x] + sz * m[8 + m1x]) >> 8)
						+ m[11 + m1x]);

				k += 2;
			}
			else
			{
				// first wgt
				sx = src[j + 0];
				sy = src[j + 1];
				sz = src[j + 2];

				short wgt = wghts[k++];

				dst[j + 0] = (short) (((((sx * m[0 + m1x] + sy * m[3 + m1x] + sz * m[6 + m1x]) >> 8)
						+ m[9 + m1x]) * wgt) >> 12);
				dst[j + 1] = (short) (((((sx * m[1 + m1x] + sy * m[4 + m1x] + sz * m[7 + m1x]) >> 8)
						+ m[10 + m1x]) * wgt) >> 12);
				dst[j + 2] = (short) (((((sx * m[2 + m1x] + sy * m[5 + m1x] + sz * m[8 + m1x]) >> 8)
						+ m[11 + m1x]) * wgt) >> 12);

				// 2nd wgt
				m2x = idx[k] * 12;

				wgt = wghts[k++];

				// The result is the weighted sum, so a vertex keeps full scale only when its two
				// weights add to 0x1000, such as 0x800 each.
				dst[j + 0] += (short) (((((sx * m[0 + m2x] + sy * m[3 + m2x] + sz * m[6 + m2x]) >> 8)
						+ m[9 + m2x]) * wgt) >> 12);
				dst[j + 1] += (short) (((((sx * m[1 + m2x] + sy * m[4 + m2x] + sz * m[7 + m2x]) >> 8)
						+ m[10 + m2x]) * wgt) >> 12);
				dst[j + 2] += (short) (((((sx * m[2 + m2x] + sy * m[5 + m2x] + sz * m[8 + m2x]) >> 8)
						+ m[11 + m2x]) * wgt) >> 12);
			}

			j += 3;
		}

		vertexArray.set(0, vc, dst);
		// The scale 1/256 turns the stored 8-bit fixed-point positions into model units.
		super.vertices.setPositions(vertexArray, 0.00390625F, null);

		// Taken before g3d.render, so the timed span covers bone building and skinning only.
		Game.renderEndTime = System.currentTimeMillis();

		g3d.render(super.vertices, this.indices, this.appearance, transform);
	}

	public final boolean advance(int frames)
	{
		this.frameProgress += frames;

		// frameOffsets needs frameCount+1 entries; offsets 0 and 150 at stride 15 give 10
		// keyframes, so progress 12 becomes 2 when looping or 9 otherwise.
		int len = (this.frameOffsets[this.frameIndex + 1] - this.frameOffsets[this.frameIndex]) / this.frameStride;
		if (this.frameProgress >= len)
		{
			if (this.looping)
				this.frameProgress %= len;
			else
				this.frameProgress = len - 1;
			return true; // seq ended
		}
		else
		{
			return false;
		}
	}

	public final void setFrame(int i)
	{
		if (i < 0)
			i = 0;
		else if (i >= this.frameCount)
			i = this.frameCount - 1;

		this.frameIndex = i;
	}

	public final void setProgress(int i)
	{
		if (i < 0)
			i = 0;
		else
		{
			int len = (this.frameOffsets[this.frameIndex + 1] - this.frameOffsets[this.frameIndex]) / this.frameStride;
			if (len <= i)
				i = len - 1;
		}

		this.frameProgress = i;
	}

	public final void loadSequence(String bmh, boolean outputs)
	{
		// Bone data is loaded once; later calls only rebuild buffers.
		if (boneData == null)
			boneData = Game.loadBoneData(bmh);

		allocateBuffers(outputs);
	}

	public final void allocateBuffers(boolean outputs)
	{
		// Rebuilding discards earlier outputMatrices and flags, which clears any overrides.
		this.boneCount = boneData.length / 16;
		this.frameStride = boneCount * 3 + 3;

		boneMatrices = new int[boneCount][];
		for (int i = 0; i < boneCount; ++i)
			boneMatrices[i] = new int[12];

		if (outputs)
		{
			outputMatrices = new int[boneCount][];
			for (int i = 0; i < boneCount; ++i)
				outputMatrices[i] = new int[12];

			flags = new byte[boneCount];
		}
		else
		{
			outputMatrices = null;
			flags = null;
		}
	}

	public static int boneOffset(int idx)
	{
		// Skips the parent index and translation to reach the 12-int bind matrix.
		return idx * 16 + 4;
	}

	public final void setOutputFlag(int idx, boolean b)
	{
		if (b)
			flags[idx] |= 1;
		else
			flags[idx] &= ~1;
	}

	public final void setMatrixOverride(int idx, int[] m, boolean useRot)
	{
		int bit = useRot ? 2 : 4;
		// Clearing only drops the flag bit; the last matrix stays in outputMatrices. Setting
		// requires buffers allocated with outputs.
		if (m == null)
			flags[idx] &= ~bit;
		else
		{
			flags[idx] |= bit;
			System.arraycopy(m, 0, outputMatrices[idx], 0, 12);
		}
	}

	public final void setFrameReset(int sequence, int unused)
	{
		// Re-requesting the playing sequence keeps its progress.
		if (frameIndex != sequence)
		{
			frameIndex = sequence;
			this.frameProgress = 0;
		}
	}
}
