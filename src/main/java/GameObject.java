/*
 * Base type for scene objects: it holds a position, angles, a cached projected screen position and
 * a flags word, and subclasses supply update, rendering and animation. The screen position is
 * projected lazily by getScreenPos through updateScreenPos and marked stale again at each
 * updateObj. checkHit tests a screen point against the object's projected position using hitRange
 * scaled to screen width. The static scratch vectors and matrices are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

public abstract class GameObject
{
	public static Transform transform = new Transform();

	public FixedMath localPos = new FixedMath();
	public FixedMath angles = new FixedMath();

	public FixedMath screenPos = new FixedMath();

	// bit flags: 1 disabled, 2 paused, 4 screen position computed, 8 solid, 16 hidden, 32 no update
	private int flags = 0;
	/**
	 * Example: hitRange 10 and radius 6 on a 240-pixel screen give (16 * 240) / 176 = 21 pixels.
	 */
	public int hitRange = -1;
	public int type = 0;
	
	public void onDispose(){}
	public void activate() {}
	public void dispose() {}
	public abstract void onStart();
	public abstract void reloadAnim();
	public abstract void update(int d);

	public GameObject parent;
	
	public abstract void renderAnim(Graphics graphics);
	public abstract void renderModel(int[] matrix);
	public abstract void renderShadow(int[] matrix);
	
	public FixedMath getScreenPos()
	{
		if (!isScreenPosValid())
			updateScreenPos();
		return screenPos;
	}

	public void updateObj(int timeDiff) 
	{
		// Clearing bit 4 each update makes the next getScreenPos reproject the position.
		this.setFlag(4, false);
	}
	
	public void onUpdate() {}
	
	public final boolean isPaused()
	{
		return this.hasFlag(2);
	}
	
	public boolean isActive()
	{
		return !this.hasFlag(1);
	}
	
	public final void setActive(boolean value)
	{
		// Bit 1 stores the inverse of value; for the focus object, every dirty bit on the dog
		// screen is set.
		this.setFlag(1, value == false);

		if (this == Game.focusObject)
		{
			Game.dogScreen.dirtyFlags = -1;
		}
	}
	
	public final boolean isScreenPosValid()
	{
		return this.hasFlag(4);
	}

	public final void setSolid(boolean value)
	{
		setFlag(8, value);
	}

	public boolean isSolid()
	{
		return this.hasFlag(8);
	}	

	public final void setHidden(boolean value)
	{
		setFlag(16, value);
	}

	public final boolean isHidden()
	{
		return this.hasFlag(16);
	}	

	public final void setNoUpdate(boolean value)
	{
		setFlag(32, value);
	}

	public final boolean isNoUpdate()
	{
		return this.hasFlag(32);
	}	

	public final boolean isAlive()
	{
		// hasFlag needs every bit of the mask, so this is false only when bits 1 and 2 are both
		// set, as setDisabled(true) does.
		return this.hasFlag(3) == false;
	}

	public final void setDisabled(boolean value)
	{
		setFlag(3, value);
	}
	
	public final void setFlag(int flag, boolean value)
	{
		if (value)
			flags |= flag;
		else
			flags &= ~flag;
	}
	
	public final boolean hasFlag(int flag)
	{
		// True only when all bits of flag are set, not just any of them.
		if ((flags & flag) == flag)
			return true;
		
		return false;
	}
	
	/**
	 * Point used for projection and hit tests; subclasses may move it.
	 */
	public void adjustPosition(FixedMath v)
	{
		v.set(localPos);
	}
	
	public final void setLocalPos(int x, int y, int z)
	{
		localPos.set(x, y, z);
	}
	
	public final void setLocalPos(FixedMath v)
	{
		localPos.set(v);
	}
	
	public final void setAngles(FixedMath v)
	{
		angles.set(v);
	}

	public static boolean isStatic() 
	{
		return false;	
	}
	
	public abstract boolean isLocked();
	public boolean isInteractive() { return false; }

	public final void updateScreenPos()
	{
		if (this.hasFlag(4) == false)
		{
			Camera cam = Game.camera;
			FixedMath pos = Game.obtainVector("GameObject.java");
			
			this.adjustPosition(pos);
			cam.projectPoint(pos, screenPos);
			
			this.setFlag(4, true);
			
			Game.releaseVector(pos);
		}
	}

	/**
	 * Set by each checkHit: the screen distance on a hit, -1 otherwise.
	 */
	public static int lastHitDist;

	public static FixedMath tmpVecA = new FixedMath();
	public static FixedMath tmpVecB = new FixedMath();

	public static int[] tmpMatrixA = new int[12];
	public static int[] tmpMatrixB = new int[12];

	public boolean checkHit(int x, int y, int radius) 
	{
		int range, dist;
		
		if (!isInteractive() || !isActive())
		{
			lastHitDist = -1;
			return false;
		}
			
		FixedMath objPos;
		
		objPos = Game.obtainVector("GameObject.java");
		
		this.adjustPosition(objPos);
		// Projects afresh every call rather than using the cached screen position, and leaves bit 4
		// unchanged.
		Game.camera.projectPoint(objPos, screenPos);
		
		Game.releaseVector(objPos);
		
		objPos = Game.obtainVector("GameObject.java");
		
		objPos.x = screenPos.x - x;
		objPos.y = screenPos.y - y;
		objPos.z = 0;		
		
		// hit range is given for a 176 pixel wide screen
		range = FixedMath.fromInt((hitRange + radius) * Game.screenWidth / 176);
		
		// Square test first to avoid the length computation; z 0 marks a point behind the eye.
		if (screenPos.z != 0 && FixedMath.abs(objPos.x) < range && FixedMath.abs(objPos.y) < range)
		{
			// Found only after the square test passes; the stored distance is what a hit reports.
			dist = objPos.length();
			
			if (objPos.length() < range)
			{
				lastHitDist = dist;
				Game.releaseVector(objPos);
				
				return true;
			}
		}
		
		Game.releaseVector(objPos);
		
		lastHitDist = -1;
		return false;
	}
}
