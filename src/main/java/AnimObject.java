/*
 * Drives a skinned, animated object. reloadAnim binds a mesh from the shared Game.meshes table and
 * its bone data, update steps that animation once and records whether the frame changed, and
 * renderModel draws it. While rotating, renderModel places the object with targetAngle and
 * rootOffset added. After drawing an animating object, renderModel reads the root bone's ground
 * offset and heading, moves localPos by that offset when the new spot is walkable, and sets
 * rotating so the next placement uses them. The static scratch matrices and vectors from
 * GameObject are shared by every instance, so these methods must not overlap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public class AnimObject extends GameObject
{
	/**
	 * Stays null until reloadAnim succeeds; every render and bone method reads it.
	 */
	public SkinnedMesh anim;
	public MeshPart mesh;
	
	/**
	 * Holds targetAngle or 0 while placing, then a per-step turn computed from the new heading and
	 * duration.
	 */
	public int blendOffset;
	/**
	 * Set only by update and kept at least 1.
	 */
	public int duration;

	public int animIndex;
	public int frameIndex;
	public int frameCount;
	
	public boolean looping;
	public boolean boneOutputs;
	
	public boolean rotating;
	public boolean animating;
	public boolean frameChanged;
	
	/**
	 * Yaw that computePlacement applies while rotating; after an animating render it is refreshed
	 * from lastAngle.
	 */
	public int targetAngle;
	/**
	 * Ground-plane offset of the root bone in object space, with its height zeroed.
	 */
	public FixedMath rootOffset = new FixedMath();
	
	public int[] frameTable = null;
	
	public boolean updated;
	
	public AnimObject() 
	{
		anim = null;
		blendOffset = 0;
		frameCount = 1;
		animIndex = 0;
		looping = false;
		rotating = false;
		animating = false;
		boneOutputs = false;
		mesh = null;
		updated = false;
	}

	public void onStart() 
	{
	}

	public void reloadAnim() 
	{
		anim = null;
		mesh = null;

		try
		{
			// Any failure here, including a bad cast or index, leaves anim null and renderModel
			// then does nothing.
			anim = (SkinnedMesh)Game.meshes[type];
			
			// Only type 230 takes the alternate bone table.
			anim.boneData = (type != 230) ? Game.defaultBones : Game.altBones;
			
			// The buffers are sized from boneOutputs, so that field must be set before this call.
			anim.allocateBuffers(boneOutputs);
		}
		catch (Exception ex) 
		{
		}
		
		try
		{
			if (Game.isDogType(type))
			{
				frameTable = Game.frameTableData;
				frameCount = frameTable.length;
			}
		}
		catch (Exception ex) 
		{
		}
	}

	public void update(int d) 
	{
		// A paused object keeps its frame, duration and frameChanged unchanged.
		if (!isPaused())
		{
			// Clamped to at least 1 because renderModel divides by duration.
			duration = d > 0 ? d : 1;
			
			anim.looping = looping;
			frameChanged = false;
			
			// With d of zero, duration still becomes 1 but the animation does not step and
			// frameChanged stays false.
			if (d != 0) 
			{
				// anim comes from the shared mesh table, so its frame and progress are loaded from
				// this object's fields before stepping and the new progress is copied back.
				anim.setFrame(animIndex);
				anim.setProgress(frameIndex);
				
				frameChanged = anim.advance(1);
				frameIndex = anim.frameProgress;
			}
		}
	}

	public final void updateObj(int timeDiff) 
	{
		super.updateObj(timeDiff);
	}

	public void renderAnim(Graphics g) 
	{
		if (!isActive())
			return;
	}

	public void renderModel(int[] matrix) 
	{
		if (!isActive() || anim == null)
			return;
			
		// Skipped when idle and outside the camera view; a rotating or animating object is
		// always processed.
		if (!rotating && !animating && !Game.camera.isSphereVisible(localPos, anim.radius))
			return;
		
		// Pooled vectors are released at the end; every early return comes before they are taken.
		FixedMath newPos = Game.obtainVector("GameAnimObject.java");
		FixedMath rotation = Game.obtainVector("GameAnimObject.java");

		// Must run before blendOffset is overwritten, since computePlacement reads rotating and
		// targetAngle.
		computePlacement(newPos, rotation);
		FixedMath.buildMatrix(newPos, rotation, tmpMatrixA);
		
		if (rotating)
			blendOffset = targetAngle;
		else
			blendOffset = 0;
		
		// keep the object matrix before the caller's transform is applied
		System.arraycopy(tmpMatrixA, 0, tmpMatrixB, 0, 12);

		Graphics3D g3d = Game.graphics3D;

		if (matrix != null)
			FixedMath.multiply(tmpMatrixA, matrix);
		FixedMath.toTransform(tmpMatrixA, transform);

		// The shared mesh is set back to this object's frame before drawing.
		anim.setFrame(animIndex);
		anim.setProgress(frameIndex);
		anim.renderPart(g3d, transform);
		
		if (animating)
		{
			int angle;
			// Puts bone 0's translation in rootOffset and, as a side effect, its heading in
			// lastAngle.
			transformBone(rootOffset, 0);

			angle = blendOffset;
			targetAngle = lastAngle;
			
			// Example: with a previous blendOffset of 0, a new targetAngle of 3000 and a duration
			// of 2, this gives (3000 << 10) / 2 = 1536000.
			blendOffset = ((targetAngle - angle) << 10) / duration;
			rotating = true;
			
			// rotate the root bone offset into object space, ignoring height
			FixedMath.setTranslation(tmpMatrixB, 0, 0, 0);
			
			tmpVecA.set(rootOffset);
			FixedMath.transformPoint(tmpMatrixB, tmpVecA, rootOffset);
			rootOffset.y = 0;

			angles.set(rotation);
			tmpVecA.set(newPos);
			tmpVecA.add(rootOffset);
			
			// The root bone motion is applied to localPos only when the new ground position is
			// walkable.
			if (Game.grid.isWalkable(tmpVecA.x, tmpVecA.z))
				localPos.set(tmpVecA);

			FixedMath.setYaw(angles, targetAngle);
		}
		else
			blendOffset = 0;
		
		Game.releaseVector(newPos);
		Game.releaseVector(rotation);
		
		updated = true;
	}

	public void getShadowPos(FixedMath pos) 
	{
		pos.set(localPos);
		pos.y = 0;
	}

	public final void renderShadow(int[] matrix) 
	{
		// Chase camera mode 11 (fixed view) suppresses this pass entirely.
		if (Game.chaseCam.mode == 11 || !isActive() || mesh == null)
			return;
		
		FixedMath newPos = Game.obtainVector("GameAnimObject.java");
		FixedMath rotation = Game.obtainVector("GameAnimObject.java");
		
		rotation.set(angles);
		getShadowPos(newPos);
		
		if (Game.camera.isSphereVisible(newPos, mesh.radius))
		{
			Graphics3D g3d = Game.graphics3D;
			FixedMath.buildMatrix(newPos, rotation, tmpMatrixA);
			
			if (matrix != null)
				FixedMath.multiply(tmpMatrixA, matrix);
			
			int scale = FixedMath.fromFloat(0.5f);
			FixedMath.setScale(tmpMatrixB, scale, scale, scale);
			FixedMath.multiply(tmpMatrixA, tmpMatrixB, 0);
			
			FixedMath.toTransform(tmpMatrixA, transform);
			
			mesh.renderPart(g3d, transform);
		}
		
		Game.releaseVector(newPos);
		Game.releaseVector(rotation);
	}

	public final boolean checkBounds(FixedMath origin, FixedMath dir) 
	{
		return anim.intersectFaces(Game.rayVertices, anim.vertices, origin, dir);
	}

	public final void applyFrameTables(int offset) 
	{
		anim.keyPositions = Game.keyPositionsTable;
		anim.frameOffsets = Game.frameOffsetsTable;

		anim.frameCount = Game.frameOffsetsTable.length - 1;
	}

	public final void transformBone(FixedMath out, int boneIndex) 
	{
		// Also updates the static lastAngle.
		computeAngle(anim.getOutputMatrix(boneIndex), anim.boneData, SkinnedMesh.boneOffset(boneIndex), out);
	}

	/**
	 * Written by computeAngle only when the projected forward axis has non-zero length, so it
	 * otherwise keeps its previous value.
	 */
	public static int lastAngle = 0;

	public static void computeAngle(int[] boneMatrix, int[] boneData, int offset, FixedMath result) 
	{
		// The result is the raw bone translation, taken before the bone data is multiplied in.
		FixedMath.extractTranslation(boneMatrix, result);
		
		int[] matrix = Game.acquireMatrix();
		FixedMath tempVecA = Game.obtainVector("GameAnimObject.java");
		FixedMath tempVecB = Game.obtainVector("GameAnimObject.java");

		System.arraycopy(boneMatrix, 0, matrix, 0, 12);
		FixedMath.multiply(matrix, boneData, offset);
		
		FixedMath.setTranslation(matrix, 0, 0, 0);
		
		// project the bone's forward axis onto the ground plane
		tempVecA.set(0, 0, 65536);
		FixedMath.transformPoint(matrix, tempVecA, tempVecB);
		tempVecB.y = 0;

		// Zero when the bone's forward axis points straight up or down, leaving lastAngle
		// unchanged.
		int len = tempVecB.length();

		if (len != 0)
		{
			// Example: a forward axis of x = len and z > 0 gives the angle whose sine is 1; with z
			// < 0, the result is subtracted from 180 degrees.
			lastAngle = FixedMath.toDegrees(FixedMath.asinIndexOf(tempVecB.x, len));
			if (tempVecB.z < 0) {
				// asinIndexOf gives the angle from the forward axis; a negative z folds it into the back
				// half.
				lastAngle = FixedMath.fromInt(180) - lastAngle;
			}
		}
		Game.releaseVector(tempVecA);
		Game.releaseVector(tempVecB);

		Game.releaseMatrix(matrix);
	}

	public final boolean getBoneTransform(FixedMath pos, FixedMath dir, int boneIndex) 
	{
		int[] boneMatrix;
		
		// With no output matrix, the bone is flagged for output and false is returned with pos and
		// dir unchanged.
		if ((boneMatrix = anim.getOutputMatrix(boneIndex)) == null)
		{
			anim.setOutputFlag(boneIndex, true);
			return false;
		}
		
		FixedMath.extractTranslation(boneMatrix, tmpVecA);
		
		FixedMath objPos = Game.obtainVector("GameAnimObject.java");
		FixedMath objAngles = Game.obtainVector("GameAnimObject.java");
		
		// Uses the same placement as renderModel, so the bone position matches the drawn model.
		computePlacement(objPos, objAngles);
		FixedMath.buildMatrix(objPos, objAngles, tmpMatrixA);
		
		Game.releaseVector(objPos);
		Game.releaseVector(objAngles);
		
		FixedMath.transformPoint(tmpMatrixA, tmpVecA, pos);
		
		System.arraycopy(boneMatrix, 0, tmpMatrixB, 0, 12);
		FixedMath.multiply(tmpMatrixB, anim.boneData, SkinnedMesh.boneOffset(boneIndex));
		FixedMath.setTranslation(tmpMatrixB, 0, 0, 0);
		
		// bone forward axis, rotated into world space
		tmpVecA.set(0, 0, 65536);
		FixedMath.transformPoint(tmpMatrixB, tmpVecA, tmpVecB);
		
		// The bone's forward axis is then rotated by the object matrix without its translation,
		// giving a world direction.
		FixedMath.setTranslation(tmpMatrixA, 0, 0, 0);
		FixedMath.transformPoint(tmpMatrixA, tmpVecB, tmpVecA);
		
		FixedMath.normalize(tmpVecA, dir);
		
		return true;
	}

	public final void computePlacement(FixedMath pos, FixedMath rotation) 
	{
		pos.set(localPos);
		rotation.set(angles);

		if (rotating)
		{
			FixedMath.setYaw(rotation, targetAngle);
			pos.add(rootOffset);
		}
	}

	public final boolean isLocked() 
	{
		return false;
	}	

	static public int getFrameType(int frame)
	{
		// Frame words pack a type in bits 13 and 14, an index in bits 16 to 23 and flags in bits
		// 24 to 31; 0x05432000 gives type 1, index 0x43 and flags 0x05.
		return (frame >> 13) & 0x3;
	}

	static public int getFrameIndex(int frame)
	{
		return (frame >> 16) & 0xff;
	}

	static public int getFrameFlags(int frame)
	{
		return (frame >> 24) & 0xff;
	}

	static public boolean hasLoopFlag(int flags)
	{
		// Tests bit 15 of flags.
		if (((flags >> 15) & 1) != 0)
			return true;
		
		return false;
	}	
}
