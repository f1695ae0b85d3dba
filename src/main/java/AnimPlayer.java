/*
 * Plays a sequence of timed frames from an AnimSequence and draws the current one. advance adds
 * elapsed time and finds the frame by summing frame durations, each multiplied by 100. The
 * playFlags bits mean: 1 stopped, 2 loops counts whole cycles rather than time, 4 the last frame
 * stays drawn after finishing, 8 enabled, and 16 loops is never counted down. A player counts as
 * finished once loops is zero or less, so init with zero loops starts finished.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimPlayer
{
	public AnimSequence sequence = null;
	
	public int seqIndex;
	public int frame;
	public int loops;
	public int elapsed;
	
	public int playFlags;

	public AnimPlayer()
	{
		this.seqIndex = 0;
		this.frame = 0;
		this.elapsed = 0;
		this.loops = 0;

		// Starts enabled and running, with time-based counting.
		playFlags = 8;
	}

	public final void advance(int delta)
	{
		if (sequence == null || !hasFlag(8) || hasFlag(1) || isFinished())
			return;

		if (!hasFlag(2))
		{
			// loops counts down time
			if (!hasFlag(16))
				loops -= delta;

			elapsed += delta;

			int t = 0;
			// The frame is found again from zero on every call. Example: durations 2 and 3 give
			// bounds of 200 and 500; elapsed 250 gives frame 1, and elapsed 520 wraps to frame 0
			// with 20 left.
			frame = 0;

			for (int numFrames = sequence.frameCounts[seqIndex] & 0xFF; frame < numFrames; frame++)
			{
				t += sequence.getFrameDuration(seqIndex, frame) * 100;

				if (frame == numFrames - 1 && elapsed >= t)
				{
					frame = 0;
					elapsed -= t;
					break;
				}

				if (elapsed < t)
					break;
			}
		}
		else
		{
			// loops counts down full cycles
			elapsed += delta;

			int t = 0, numFrames = 0;

			// If frameCounts is null, numFrames stays 0 and no frame is stepped.
			try
			{
				numFrames = sequence.frameCounts[seqIndex] & 0xFF;
			}
			catch (NullPointerException ex)
			{
			}

			for (frame = 0; frame < numFrames; frame++)
			{
				t += sequence.getFrameDuration(seqIndex, frame) * 100;

				if (frame == numFrames - 1 && elapsed >= t)
				{
					frame = 0;
					elapsed -= t;

					if (!hasFlag(16))
						loops--;
					break;
				}

				if (elapsed < t)
					break;
			}
		}

		if (isFinished())
		{
			// A finished player rests on the sequence's last frame.
			frame = (sequence.frameCounts[seqIndex] & 0xFF) - 1;
		}
	}

	public final boolean isSeq(int seqIndex)
	{
		if (seqIndex == this.seqIndex)
			return true;

		return false;
	}

	public final void init(int seqIndex, int loops, boolean running, boolean countCycles, boolean holdLast, boolean enabled, boolean loop)
	{
		this.seqIndex = seqIndex;
		this.loops = loops;

		this.frame = 0;
		this.elapsed = 0;

		if (running)
			clearFlag(1);
		else
			setFlag(1);

		if (countCycles)
			setFlag(2);
		else
			clearFlag(2);

		if (holdLast)
			setFlag(4);
		else
			clearFlag(4);

		if (enabled)
			setFlag(8);
		else
			clearFlag(8);

		if (loop)
			setFlag(16);
		else
			clearFlag(16);
	}

	public final void enable()
	{
		setFlag(8);
	}

	public final void disable()
	{
		clearFlag(8);
	}

	public final boolean isEnabledFlag()
	{
		return hasFlag(8);
	}
	
	public final void setFlag(int flag)
	{
		playFlags |= flag;
	}

	public final void clearFlag(int flag)
	{
		playFlags &= ~flag;
	}

	public final boolean hasFlag(int flag)
	{
		if ((playFlags & flag) != 0)
			return true;

		return false;
	}

	public final boolean isFinished()
	{
		if (loops <= 0)
			return true;
		return false;
	}

	public final void draw(Graphics graphics, int x, int y)
	{
		// Skipped when disabled, or when finished without flag 4.
		if (!hasFlag(8) || isFinished() && !hasFlag(4))
			return;

		sequence.drawGlyph(graphics, seqIndex, frame, x, y, 0, 0, 0);
	}
}
