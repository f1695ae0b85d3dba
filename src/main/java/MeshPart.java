/*
 * Holds one piece of M3G geometry for drawing, plus short arrays of positions, UVs and face
 * indices for ray picking on the CPU. setupAppearance sets texture filtering, alpha test and
 * polygon mode from the Game settings. intersectFaces moves the ray into a space where it runs
 * along +z, rejects the mesh by its radius, tests each triangle, and writes the texture
 * coordinates at the nearest hit to the static hitU and hitV.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

public class MeshPart
{
	public VertexBuffer vertices;
	public IndexBuffer indices;
	public Appearance appearance;
	public int materialIndex;
	
	/**
	 * Written only when intersectFaces finds a hit.
	 */
	public static int hitU = 0;
	public static int hitV = 0;

	public short[] faceIndices;
	public short[] positions;
	public short[] uvs;
	public int vertexCount;
	/**
	 * Bounding radius used by the quick reject in intersectFaces.
	 */
	public int radius;

	static
	{
		new FixedMath();
	}

	public MeshPart() 
	{
		vertices = null;
		indices = null;
		appearance = null;
		positions = null;
		uvs = null;
		faceIndices = null;
		vertexCount = 0;
		
		materialIndex = -1;
	}
	
	public void renderPart(Graphics3D g, Transform trans) 
	{
		if (vertices != null)
			g.render(vertices, indices, appearance, trans);
	}

	public final void setDepthFlags(boolean depth, boolean write) 
	{
		if (appearance != null)
		{
			boolean create = false;
			CompositingMode cm;
			
			// A new CompositingMode is attached only when none existed; an existing one is changed
			// in place.
			if ((cm = appearance.getCompositingMode()) == null)
			{
				cm = new CompositingMode();
				create = true;
			}
			
			cm.setDepthTestEnable(depth);
			cm.setDepthWriteEnable(write);

			if (create)
				appearance.setCompositingMode(cm);
		}
	}

	/**
	 * Per-instance scratch for one triangle: three vertices of x, y and z.
	 */
	public short[] triangle = new short[9];

	static public void setupAppearance(Appearance app, int materialIndex)
	{
		app.setMaterial(null);
		app.setFog(null);
		
		Texture2D tex = app.getTexture(0);
		try
		{
			tex.setFiltering(Game.texFilterMin, Game.texFilterMag);
		}
		catch (Exception ex)
		{
			// Falls back to base-level, nearest filtering when the configured values are refused.
			tex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
		}
		
		tex.setBlending(Texture2D.FUNC_REPLACE);
		
		// Bit 2 of a material's flags turns on alpha blending with a 0.7 alpha threshold.
		if (materialIndex >= 0 && (Game.materialFlags[materialIndex] & 2) != 0)
		{
			CompositingMode mode;
			
			if ((mode = app.getCompositingMode()) == null)
			{
				mode = new CompositingMode();
			}
			
			try
			{
				mode.setBlending(CompositingMode.ALPHA);
				mode.setAlphaThreshold(0.7f);
				app.setCompositingMode(mode);
			}
			catch (Exception ex)
			{
			}
		}
		
		PolygonMode poly;
	
		if ((poly = app.getPolygonMode()) == null)
			poly = new PolygonMode();
	
		poly.setShading(PolygonMode.SHADE_FLAT);
		poly.setLocalCameraLightingEnable(false);
		
		boolean perspective = false;
		
		// Mode 2 always corrects perspective, mode 1 decides per material, and any other mode
		// turns it off.
		if (Game.perspectiveMode == 2)
			perspective = true;
		else if (Game.perspectiveMode == 1)
			perspective = Game.usePerspective(materialIndex);
		
		poly.setPerspectiveCorrectionEnable(perspective);
		poly.setTwoSidedLightingEnable(false);
		
		app.setPolygonMode(poly);
	}
	
	public final boolean intersectFaces(short[] rayVertices, short[] vertices, FixedMath origin, FixedMath dir) 
	{
		int index;
		int hitFace = -1;
		int uFinal = 0, vFinal = 0, dist, minDist = 0x7fFFffFF;
		
		int[] tempMatrix = Game.acquireMatrix();

		FixedMath tempVecA = Game.obtainVector("GLTmesh.java");
		FixedMath tempVecB = Game.obtainVector("GLTmesh.java");

		tempVecA.set(origin);
		FixedMath.normalize(dir, tempVecB);
		FixedMath.buildRayMatrix(tempVecA, tempVecB, tempMatrix);
		
		boolean result = false;
		
		Game.releaseVector(tempVecA);
		Game.releaseVector(tempVecB);
		
		tempVecA = Game.obtainVector("GLTmesh.java");
		FixedMath.extractTranslation(tempMatrix, tempVecA);

		// quick reject against the bounding radius
		if (FixedMath.abs(tempVecA.x) <= radius &&
			FixedMath.abs(tempVecA.y) <= radius && (tempVecA.z + radius) > 0)
		{
			tempVecA.z = 0;
			
			// With z cleared, this becomes a circle test around the ray.
			if (tempVecA.length() <= radius)
				result = true;
		}
		else
			result = false;
		
		Game.releaseVector(tempVecA);
		
		if (!result)
		{
			Game.releaseMatrix(tempMatrix);
			return false;
		}
		
		short[] faces = faceIndices;
		
		int i = 0, j = 0, count = faces.length;
		
		// rayVertices is overwritten with ray-space positions and must hold three entries per
		// vertex.
		FixedMath.transformVerts(tempMatrix, vertices, rayVertices);
		
		Game.releaseMatrix(tempMatrix);
		
		// find the nearest triangle hit in front of the ray
		for (; i < count; i += 3)
		{
			j = 0;
			
			for (int k = 0; k < 3; k++)
			{
				// Each vertex takes three entries, so the index is multiplied by 3.
				index = faces[i + k] * 3;
				triangle[j++] = rayVertices[index++];
				triangle[j++] = rayVertices[index++];
				triangle[j++] = rayVertices[index];
			}
			
			// A hit needs a positive distance, which excludes triangles behind the origin, and the
			// nearest hit is kept.
			if (FixedMath.hitTriangle(triangle, 0, 0, 1) && (dist = FixedMath.hitDist) > 0 && dist < minDist)
			{
				minDist = dist;

				hitFace = i;
				
				uFinal = FixedMath.hitU;
				vFinal = FixedMath.hitV;
			}
		}
		
		if (hitFace >= 0)
		{
			int a, b, c;
			
			// interpolate the texture coordinates at the hit point
			a = uvs[(faces[hitFace + 0] << 1) + 0];
            b = uvs[(faces[hitFace + 1] << 1) + 0];
            c = uvs[(faces[hitFace + 2] << 1) + 0];
            
            // uFinal weights the first vertex, vFinal the second and the remainder of 65536 the
            // third; shifting by 8 leaves the result scaled by 256. Example: uFinal 65536 and
            // vFinal 0 give a * 256.
            hitU = (int)((a * (long)uFinal + b * (long)vFinal + c * (long)(65536 - uFinal - vFinal)) >> 8);
            
            a = uvs[(faces[hitFace + 0] << 1) + 1];
            b = uvs[(faces[hitFace + 1] << 1) + 1];
            c = uvs[(faces[hitFace + 2] << 1) + 1];
            
            hitV =	(int)((a * (long)uFinal + b * (long)vFinal + c * (long)(65536 - uFinal - vFinal)) >> 8);
            
			return true;
		}
		
		return false;
	}
}
