import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public class AnimObject extends GameObject
{
	public SkinnedMesh anim;
	public MeshPart mesh;
	
	public int blendOffset;
	public int duration;

	public int animIndex;
	public int frameIndex;
	public int frameCount;
	
	public boolean looping;
	public boolean visible;
	
	public boolean rotating;
	public boolean animating;
	public boolean frameChanged;
	
	public int targetAngle;
	public FixedMath tempVec = new FixedMath();
	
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
		visible = false;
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
			// Any failure here, including a bad cast or index, leaves anim null and updateAnim
			// then does nothing.
			anim = (SkinnedMesh)Game.meshes[meshIndex];
			
			// Mesh 230 takes the alternate bone data; every other mesh shares the default set.
			anim.boneData = (meshIndex != 230) ? Game.defaultBones : Game.altBones;
			
			anim.setVisible(visible);
		}
		catch (Exception ex) 
		{
		}
		
		try
		{
			if (Game.isSpecial(meshIndex))
			{
				frameTable = Game.frameTableData;
				frameCount = frameTable.length;
			}
		}
		catch (Exception ex) 
		{
		}
	}

	public void setDuration(int d) 
	{
		if (!isPaused())
		{
			// Clamped to at least 1 because updateAnim divides by duration.
			duration = d > 0 ? d : 1;
			
			anim.looping = looping;
			frameChanged = false;
			
			// Uses d, not the clamped duration, so a zero request stores 1 but skips advancing the
			// frame.
			if (d != 0) 
			{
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

	public void updateAnim(int[] matrix) 
	{
		if (!isActive() || anim == null)
			return;
			
		// Skipped when idle and outside the pointer radius; a rotating or animating object is
		// always processed.
		if (!rotating && !animating && !Game.pointer.checkRadius(localPos, anim.boundRadius))
			return;
		
		FixedMath newPos = Game.allocVec("GameAnimObject.java");
		FixedMath posTemp = Game.allocVec("GameAnimObject.java");

		// Must run before blendOffset is overwritten, since computeMatrices reads rotating and
		// targetAngle.
		computeMatrices(newPos, posTemp);
		FixedMath.multiply(newPos, posTemp, tmpMatrixA);
		
		if (rotating)
			blendOffset = targetAngle;
		else
			blendOffset = 0;
		
		// keep the object matrix before the caller's transform is applied
		System.arraycopy(tmpMatrixA, 0, tmpMatrixB, 0, 12);

		Graphics3D g3d = Game.graphics3D;

		if (matrix != null)
			FixedMath.multiplyRows(tmpMatrixA, matrix);
		FixedMath.toTransform(tmpMatrixA, transform);

		anim.setFrame(animIndex);
		anim.setProgress(frameIndex);
		anim.renderPart(g3d, transform);
		
		if (animating)
		{
			int angle;
			transformBone(tempVec, 0);

			angle = blendOffset;
			targetAngle = lastAngle;
			
			// Angle delta in degrees shifted left by 10 and spread over duration; a delta of 90
			// over 1024 gives 90.
			blendOffset = ((targetAngle - angle) << 10) / duration;
			rotating = true;
			
			// rotate the root bone offset into object space, ignoring height
			FixedMath.setTranslation(tmpMatrixB, 0, 0, 0);
			
			tmpVecA.set(tempVec);
			FixedMath.transformVec(tmpMatrixB, tmpVecA, tempVec);
			tempVec.y = 0;

			targetPos.set(posTemp);
			tmpVecA.set(newPos);
			tmpVecA.move(tempVec);
			
			// The root bone motion is applied to localPos only when the camera can see the new
			// ground position.
			if (Game.camera.isVisibleAt(tmpVecA.x, tmpVecA.z))
				localPos.set(tmpVecA);

			FixedMath.reset(targetPos, targetAngle);
		}
		else
			blendOffset = 0;
		
		Game.freeVec(newPos);
		Game.freeVec(posTemp);
		
		updated = true;
	}

	public void resetVec(FixedMath pos) 
	{
		pos.set(localPos);
		pos.y = 0;
	}

	public final void renderMesh(int[] matrix) 
	{
		// Camera state 11 suppresses this pass entirely.
		if (Game.camera.state == 11 || !isActive() || mesh == null)
			return;
		
		FixedMath newPos = Game.allocVec("GameAnimObject.java");
		FixedMath posTemp = Game.allocVec("GameAnimObject.java");
		
		posTemp.set(targetPos);
		resetVec(newPos);
		
		if (Game.pointer.checkRadius(newPos, mesh.radius))
		{
			Graphics3D g3d = Game.graphics3D;
			FixedMath.multiply(newPos, posTemp, tmpMatrixA);
			
			if (matrix != null)
				FixedMath.multiplyRows(tmpMatrixA, matrix);
			
			// The mesh is drawn at half scale.
			int scale = FixedMath.fromFloat(0.5f);
			FixedMath.setScale(tmpMatrixB, scale, scale, scale);
			FixedMath.multiply(tmpMatrixA, tmpMatrixB, 0);
			
			FixedMath.toTransform(tmpMatrixA, transform);
			
			mesh.renderPart(g3d, transform);
		}
		
		Game.freeVec(newPos);
		Game.freeVec(posTemp);
	}

	public final boolean checkBounds(FixedMath p1, FixedMath p2) 
	{
		return anim.intersect(Game.worldTransform, anim.vertices, p1, p2);
	}

	public final void applyFrameTables(int offset) 
	{
		anim.keyPositions = Game.keyPositionsTable;
		anim.frameOffsets = Game.frameOffsetsTable;

		// The last entry of the offsets table closes the final frame, so frames equal length minus
		// one.
		anim.frameCount = Game.frameOffsetsTable.length - 1;
	}

	public final void transformBone(FixedMath out, int boneIndex) 
	{
		computeAngle(anim.getMatrix(boneIndex), anim.boneData, SkinnedMesh.boneOffset(boneIndex), out);
	}

	public static int lastAngle = 0;

	/**
	 * Leaves the bone translation in result and the heading in the static lastAngle; lastAngle
	 * keeps its old value when the forward axis is vertical.
	 */
	public static void computeAngle(int[] m1, int[] m2, int mOffset, FixedMath result) 
	{
		FixedMath.extractTranslation(m1, result);
		
		int[] matrix = Game.allocMatrix();
		FixedMath tempVecA = Game.allocVec("GameAnimObject.java");
		FixedMath tempVecB = Game.allocVec("GameAnimObject.java");

		System.arraycopy(m1, 0, matrix, 0, 12);
		FixedMath.multiply(matrix, m2, mOffset);
		
		FixedMath.setTranslation(matrix, 0, 0, 0);
		
		// project the bone's forward axis onto the ground plane
		tempVecA.set(0, 0, 65536);
		FixedMath.transformVec(matrix, tempVecA, tempVecB);
		tempVecB.y = 0;

		int len = tempVecB.length();

		if (len != 0)
		{
			lastAngle = FixedMath.toDegrees(FixedMath.atan2(tempVecB.x, len));
			if (tempVecB.z < 0) {
				// atan2 gives the angle from the forward axis; a negative z folds it into the back
				// half.
				lastAngle = FixedMath.toFixed(180) - lastAngle;
			}
		}
		Game.freeVec(tempVecA);
		Game.freeVec(tempVecB);

		Game.freeMatrix(matrix);
	}

	public final boolean getBoneTransform(FixedMath pos, FixedMath dir, int boneIndex) 
	{
		int[] boneMatrix;
		
		// A missing bone matrix enables that bone so a later call can succeed; the caller gets
		// false this time.
		if ((boneMatrix = anim.getMatrix(boneIndex)) == null)
		{
			anim.setBoneEnabled(boneIndex, true);
			return false;
		}
		
		FixedMath.extractTranslation(boneMatrix, tmpVecA);
		
		FixedMath objPos = Game.allocVec("GameAnimObject.java");
		FixedMath objDir = Game.allocVec("GameAnimObject.java");
		
		computeMatrices(objPos, objDir);
		FixedMath.multiply(objPos, objDir, tmpMatrixA);
		
		Game.freeVec(objPos);
		Game.freeVec(objDir);
		
		FixedMath.transformVec(tmpMatrixA, tmpVecA, pos);
		
		System.arraycopy(boneMatrix, 0, tmpMatrixB, 0, 12);
		FixedMath.multiply(tmpMatrixB, anim.boneData, SkinnedMesh.boneOffset(boneIndex));
		FixedMath.setTranslation(tmpMatrixB, 0, 0, 0);
		
		// bone forward axis, rotated into world space
		tmpVecA.set(0, 0, 65536);
		FixedMath.transformVec(tmpMatrixB, tmpVecA, tmpVecB);
		
		// Translation is cleared so the direction is only rotated, not moved.
		FixedMath.setTranslation(tmpMatrixA, 0, 0, 0);
		FixedMath.transformVec(tmpMatrixA, tmpVecB, tmpVecA);
		
		FixedMath.normalize(tmpVecA, dir);
		
		return true;
	}

	public final void computeMatrices(FixedMath oldPos, FixedMath posTemp) 
	{
		oldPos.set(localPos);
		posTemp.set(targetPos);

		if (rotating)
		{
			FixedMath.setValue(posTemp, targetAngle);
			oldPos.offset(tempVec);
		}
	}

	public final boolean isLocked() 
	{
		return false;
	}	

	static public int getFrameType(int frame)
	{
		// Frame word layout: bits 13-14 type, 16-23 index, 24-31 flags.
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
		if (((flags >> 15) & 1) != 0)
			return true;
		
		return false;
	}	
}
