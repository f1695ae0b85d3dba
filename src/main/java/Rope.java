/*
 * Simulates a ten-point rope hanging from its root (localPos) to its tip (segments[9]) and draws
 * it as a triangle strip that faces the camera. update dispatches on Game.gameState. In states 7
 * and 8, updateRope lays the points out lazily, then either smooths the chain with midpoint steps
 * and gravity when the tip is within reach, or pulls it into a straight line. simulateRope(int)
 * picks a variant from the ATTACHED and STRETCHED bits: relaxSegments lets the chain sag from one
 * end, and flipSegments reverses it so the same routine can work from the other end. reloadAnim
 * builds the mesh and buffers, which renderModel refills every frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Rope extends Hero
{
    // --- Constants ---

    private static final int ROPE_SEGMENTS = 10;

    // State bits
    private static final int STATE_ATTACHED = 0x01;
    /**
     * updateRope sets both bits every frame; simulateRope(int) reads them to choose its variant.
     */
    private static final int STATE_STRETCHED = 0x02;

    // --- Fields ---

    public FixedMath[] segments;       // rope simulation points
    public int segmentLength;
    public int maxStretch;
    /**
     * Largest root-to-tip gap, per axis and overall, at which the chain is simulated rather than
     * pulled straight.
     */
    public int reachThreshold;
    public boolean initialized;
    public int flags;

    // Rendering
    public short[] stripVerts;
    public VertexArray stripVA;

    /**
     * Points are allocated here but positioned by initSegments on the first update; the mesh and
     * strip buffers come only from reloadAnim.
     */
    public Rope()
    {
        type = 239;
        segments = new FixedMath[ROPE_SEGMENTS];
        initialized = false;
        flags = 0;

        for (int i = 0; i < ROPE_SEGMENTS; i++)
        {
            segments[i] = new FixedMath();
        }
    }

    public void setLimits(int threshold, int stretch)
    {
        reachThreshold = threshold;
        maxStretch = stretch;
    }

    public void dispose()
    {
        super.dispose();
        stripVA = null;
        stripVerts = null;
    }

    public boolean isSolid()
    {
        return false;
    }

    public boolean isInteractive()
    {
        return isActive();
    }

    private boolean isAttached()
    {
        return (flags & STATE_ATTACHED) != 0;
    }

    private boolean isStretched()
    {
        return (flags & STATE_STRETCHED) != 0;
    }

    public void setAttached(boolean v)
    {
        if (v)
        {
            flags |= STATE_ATTACHED;
        }
        else
        {
            flags &= ~STATE_ATTACHED;
        }
    }

    public void setStretched(boolean v)
    {
        if (v)
        {
            flags |= STATE_STRETCHED;
        }
        else
        {
            flags &= ~STATE_STRETCHED;
        }
    }

    public void setTip(FixedMath point)
    {
        segments[ROPE_SEGMENTS - 1].set(point);
    }

    public void setRootPosition(FixedMath pos)
    {
        setLocalPos(pos);
    }

    /**
     * Returns the stored tip point itself, so writing to it moves the tip.
     */
    public FixedMath getTip()
    {
        return segments[ROPE_SEGMENTS - 1];
    }

    /**
     * Writes the midpoint of root and tip; each >>= 1 rounds toward negative infinity. E.g. root x
     * 2.0 and tip x 4.0 give 3.0.
     */
    public void adjustPosition(FixedMath out)
    {
        out.set(localPos);
        out.add(getTip());
        out.x >>= 1;
        out.y >>= 1;
        out.z >>= 1;
    }

    public void onStart()
    {
        // The next updateRope then lays the points out again.
        initialized = false;
    }

    private static int min(int a, int b)
    {
        return a < b ? a : b;
    }

    public void initSegments()
    {
        // Both values are fixed point, so plain division counts the whole segments that fit below
        // the root; e.g. root y 1.1 with length 0.25 gives 4.
        int segsToPlace = localPos.y < 0 ? 0 : localPos.y / segmentLength;
        int i, height;

        // Those points hang straight down, e.g. at 0.85, 0.6, 0.35 and 0.1 for root y 1.1.
        for (i = 0; i < min(segsToPlace, ROPE_SEGMENTS); i++)
        {
            segments[i].set(localPos);
            segments[i].y = localPos.y - segmentLength * (i + 1);
        }

        // place remaining at ground level
        FixedMath last = segsToPlace == 0 ? localPos : segments[i - 1];

        for (int j = segsToPlace; j < ROPE_SEGMENTS; j++)
        {
            height = last.y;
            int reach = segmentLength;

            // From a raised point, the next one goes to ground level at horizontal distance
            // sqrt(L² - h²), keeping length L; e.g. h 0.1 gives sqrt(0.0625 - 0.01) ≈ 0.229. From
            // a grounded point, the step is a full L.
            if (height != 0)
            {
                reach = FixedMath.mul(segmentLength, segmentLength);
                reach = FixedMath.sqrt(reach - FixedMath.mul(height, height));
            }

            segments[j].y = 0;
            // Each grounded point takes a random heading, so the slack lies as a random zig-zag.
            int seed = Game.randomRange(0, 4096);
            int cosVal = FixedMath.cos(seed);
            int sinVal = FixedMath.sin(seed);
            segments[j].x = last.x + FixedMath.mul(reach, sinVal);
            segments[j].z = last.z + FixedMath.mul(reach, cosVal);
            last = segments[j];
        }

        initialized = true;
    }

    /**
     * Moves the root and every point to height y, flattening the rope at that level.
     */
    public void setY(int y)
    {
        localPos.y = y;
        setLocalPos(localPos);

        for (int i = 0; i < ROPE_SEGMENTS; i++)
        {
            segments[i].y = y;
        }
    }

    // --- Simulation ---

    private void updateRope(int dt)
    {
        if (!initialized)
        {
            initialized = true;
            initSegments();
        }

        // Every call forces both bits, so states 7 and 8 always run the root-and-tip simulation
        // below.
        setActive(true);
        setAttached(true);
        setStretched(true);

        // In state 8 the rope is pinned between the minigame ball and the origin it is tied to.
        if (Game.gameState == 8)
        {
            setTip(Game.minigame.ball.localPos);
            setLocalPos(Game.minigame.origin);
        }

        // diff is root minus tip; the per-axis tests short-circuit before length() is computed.
        FixedMath diff = Game.obtainVector("GameObj_Rope.java");
        diff.set(localPos);
        diff.sub(getTip());

        if (FixedMath.abs(diff.x) < reachThreshold &&
                FixedMath.abs(diff.y) < reachThreshold &&
                FixedMath.abs(diff.z) < reachThreshold &&
                diff.length() < reachThreshold)
        {

            // Four smoothing passes per frame here, against one in simulateRope(int).
            simulateRope();
            simulateRope();
            simulateRope();
            simulateRope();
        }
        else
        {
            // Out of reach, the chain is rebuilt straight from tip to root, segments[i] = tip + (9
            // - i)·diff/10; e.g. a 6-unit gap in x puts segment 8 at 0.6 and segment 0 at 5.4 from
            // the tip.
            diff.x /= 10;
            diff.y /= 10;
            diff.z /= 10;

            for (int i = 8; i >= 0; i--)
            {
                segments[i].set(segments[i + 1]);
                segments[i].add(diff);
            }
        }

        Game.releaseVector(diff);
    }

    /**
     * One pass from root to tip. Each point moves to the midpoint of its neighbours, drops 0.2 if
     * it was above ground, and is clamped at y 0. prevJoint is recomputed after each move, so
     * later points see updated neighbours.
     */
    private void simulateRope()
    {
        FixedMath prevJoint = Game.obtainVector("GameObj_Rope.java");
        FixedMath nextJoint = Game.obtainVector("GameObj_Rope.java");
        FixedMath force = Game.obtainVector("GameObj_Rope.java");
        FixedMath scratch = Game.obtainVector("GameObj_Rope.java");

        if (isAttached())
        {
            prevJoint.set(localPos);
            prevJoint.sub(segments[0]);

            // With STRETCHED set, the loop stops before the tip, so segments[9] stays pinned.
            // Without it, the step at i == 10 moves the tip as well.
            int end = isStretched() ? ROPE_SEGMENTS : ROPE_SEGMENTS + 1;

            for (int i = 1; i < end; i++)
            {
                // For the free tip (i == 10), no successor term is subtracted, so the full vector
                // to segment 8 carries it onto that point before gravity.
                force.set(prevJoint);

                // ((prev - p) - (p - next)) / 2 is the step to the midpoint; e.g. root y 2, point
                // 1.8 and next 1.0 give -0.3, then gravity -0.2, ending at 1.3.
                if (i != ROPE_SEGMENTS)
                {
                    nextJoint.set(segments[i - 1]);
                    nextJoint.sub(segments[i]);
                    force.sub(nextJoint);
                    force.scale(FixedMath.fromFloat(0.5F));
                }

                if (segments[i - 1].y > 0)
                {
                    // Points above ground get a constant downward pull. The check below clamps
                    // them at ground level.
                    force.y -= FixedMath.fromFloat(0.2F);
                }

                scratch.set(force);

                segments[i - 1].x += scratch.x;
                segments[i - 1].y += scratch.y;
                segments[i - 1].z += scratch.z;

                if (segments[i - 1].y <= 0)
                {
                    segments[i - 1].y = 0;
                }

                // The last iteration has no further point to pull, so prevJoint is not refreshed.
                if (i != end - 1)
                {
                    prevJoint.set(segments[i - 1]);
                    prevJoint.sub(segments[i]);
                }
            }

            Game.releaseVector(prevJoint);
            Game.releaseVector(nextJoint);
            Game.releaseVector(force);
            Game.releaseVector(scratch);
        }
    }

    /**
     * Walks from the root, swinging each point a tenth closer to hanging straight below its anchor
     * while keeping it segmentLength away. Once a point reaches the ground, the rest are laid flat
     * at full length along their current horizontal heading.
     */
    private void relaxSegments()
    {
        FixedMath anchor = localPos;
        FixedMath delta = Game.obtainVector("GameObj_Rope.java");
        int i;

        for (i = 0; i < ROPE_SEGMENTS; i++)
        {
            if (anchor.y <= 0)
            {
                break;
            }

            // A point already straight below its anchor has no heading to keep, so it stays put
            // and becomes the next anchor.
            if (anchor.x == segments[i].x && anchor.z == segments[i].z)
            {
                anchor = segments[i];
                continue;
            }

            delta.set(segments[i]);
            delta.sub(anchor);

            int horizontalSq = FixedMath.mul(delta.x, delta.x) +
                    FixedMath.mul(delta.z, delta.z);
            int horizontal = FixedMath.sqrt(horizontalSq);
            int total = FixedMath.sqrt(
                    horizontalSq +
                            FixedMath.mul(delta.y, delta.y));
            // The angle is measured from vertical, asin(horizontal / total); a zero-length gap
            // gives 0.
            int angle = total == 0 ? 0 : FixedMath.asin(
                    FixedMath.div(horizontal, total));
            // E.g. 40 becomes 36 degrees; newHorizontal = L·cos36 ≈ 0.202 for L 0.25, and
            // placeDist below is sqrt(0.0625 - 0.041) ≈ 0.147.
            int relaxed = angle - angle / 10;
            int newHorizontal = FixedMath.mul(segmentLength,
                    FixedMath.cos(FixedMath.toAngleIndex(relaxed)));
            // The drop is capped at the anchor's height, so the point never goes below ground.
            int vertical = newHorizontal > anchor.y ?
                    anchor.y : newHorizontal;
            segments[i].y = anchor.y - vertical;
            int placeDist = FixedMath.sqrt(
                    FixedMath.mul(segmentLength, segmentLength) -
                            FixedMath.mul(vertical, vertical));
            // Only the horizontal heading of the old offset is kept.
            delta.y = 0;
            delta.normalize();
            segments[i].x = anchor.x + FixedMath.mul(placeDist, delta.x);
            segments[i].z = anchor.z + FixedMath.mul(placeDist, delta.z);
            anchor = segments[i];

            if (segments[i].y <= 0)
            {
                break;
            }
        }

        for (; i < ROPE_SEGMENTS; i++)
        {
            delta.set(segments[i]);
            delta.sub(anchor);
            delta.y = 0;
            delta.normalize();
            int placeDist = segmentLength;
            segments[i].x = anchor.x + FixedMath.mul(placeDist, delta.x);
            segments[i].y = 0;
            segments[i].z = anchor.z + FixedMath.mul(placeDist, delta.z);
            anchor = segments[i];
        }

        Game.releaseVector(delta);
    }

    /**
     * Reverses the chain in place: root and tip swap and segments 0–8 are mirrored, so a second
     * call restores the original order.
     */
    private void flipSegments()
    {
        FixedMath temp = Game.obtainVector("GameObj_Rope.java");
        temp.set(segments[ROPE_SEGMENTS - 1]);
        segments[ROPE_SEGMENTS - 1].set(localPos);
        setLocalPos(temp);

        FixedMath frontElement;
        int lastIdx = ROPE_SEGMENTS - 2;
        for (int i = 0; lastIdx > i; i++, lastIdx--)
        {
            frontElement = segments[i];
            FixedMath backElement = segments[lastIdx];
            temp.set(frontElement);
            frontElement.set(backElement);
            backElement.set(temp);
        }

        Game.releaseVector(temp);
    }

    // --- Update ---

    public void simulateRope(int dt)
    {
        // Both bits set runs the reach test with a single smoothing pass. ATTACHED alone relaxes
        // from the root, STRETCHED alone relaxes from the tip by flipping the chain around
        // relaxSegments, and neither bit does nothing.
        if (isAttached() && isStretched())
        {
            FixedMath diff = Game.obtainVector("GameObj_Rope.java");
            diff.set(localPos);
            diff.sub(getTip());

            if (FixedMath.abs(diff.x) < reachThreshold &&
                    FixedMath.abs(diff.y) < reachThreshold &&
                    FixedMath.abs(diff.z) < reachThreshold &&
                    diff.length() < reachThreshold)
            {

                simulateRope();
            }
            else
            {
                diff.x /= 10;
                diff.y /= 10;
                diff.z /= 10;

                for (int i = 8; i >= 0; i--)
                {
                    segments[i].set(segments[i + 1]);
                    segments[i].add(diff);
                }
            }

            Game.releaseVector(diff);
            return;
        }

        if (isAttached())
        {
            relaxSegments();
            return;
        }

        if (isStretched())
        {
            flipSegments();
            relaxSegments();
            flipSegments();
        }
    }

    public void update(int dt)
    {
        // State 0 leaves the rope as it is, 7 and 8 simulate it, and 9 returns unchanged. Any
        // other state deactivates it, which also stops renderModel from drawing.
        switch (Game.gameState)
        {
        case 0:
            break;
        case 7:
        case 8:
            updateRope(dt);
            break;
        case 9:
            return;
        default:
            setActive(false);
            return;
        }
    }

    public void activate()
    {
        // Interaction switches to state 9, in which update leaves the rope untouched.
        Game.changeGameState(9);
    }

    // --- Render ---

    public void renderAnim(Graphics g)
    {
        // Rope segment rendering is driven by renderModel
    }

    public void renderModel(int[] parentMatrix)
    {
        // Drawing waits until the rope is active and laid out.
        if (!isActive())
        {
            return;
        }

        if (!initialized)
        {
            return;
        }

        updateVertices();
        // Vertices are relative to the root, so the model matrix is a translation to localPos,
        // combined with parentMatrix when one is given.
        FixedMath.translate(GameObject.tmpMatrixA, localPos.x, localPos.y, localPos.z);

        if (parentMatrix != null)
        {
            FixedMath.multiply(GameObject.tmpMatrixA, parentMatrix);
        }

        FixedMath.toTransform(GameObject.tmpMatrixA, GameObject.transform);
        mesh.renderPart(Game.graphics3D, GameObject.transform);
    }

    /**
     * Half the strip width in fixed point; reloadAnim sets 0.05.
     */
    public int halfWidth;

    /**
     * For each point, side = (eye - point) × (direction toward the previous point), normalised and
     * scaled by halfWidth, and two vertices are written at point ∓ side. Segment 0 reuses the root
     * direction, because dir is recomputed only from i 1.
     */
    private void updateVertices()
    {
        FixedMath eye = Game.camera.eyePos;
        FixedMath perp = Game.obtainVector("GameObj_Rope.java");
        perp.set(eye);
        perp.sub(localPos);
        FixedMath dir = Game.obtainVector("GameObj_Rope.java");
        dir.set(localPos);
        dir.sub(segments[0]);

        perp.reduce();
        dir.reduce();

        FixedMath side = Game.obtainVector("GameObj_Rope.java");
        side.set(perp);
        side.cross(dir);
        side.normalize();

        // The side offset is scaled to the halfWidth value, which sets half the rope's visible
        // width.
        side.x = FixedMath.mul(side.x, halfWidth);
        side.y = FixedMath.mul(side.y, halfWidth);
        side.z = FixedMath.mul(side.z, halfWidth);
        int vi = 0;
        // The first pair sits at the root, the local origin; minus-side then plus-side matches the
        // u of 0 and 1 set in reloadAnim.
        perp.set(-side.x, -side.y, -side.z);

        // >> 8 turns 16.16 into 8.8, which the 1/256 scale in setPositions undoes; a short then
        // spans about ±128 units from the root.
        stripVerts[vi++] = (short) (perp.x >> 8);
        stripVerts[vi++] = (short) (perp.y >> 8);
        stripVerts[vi++] = (short) (perp.z >> 8);

        // Positive perpendicular
        perp.set(side.x, side.y, side.z);
        stripVerts[vi++] = (short) (perp.x >> 8);
        stripVerts[vi++] = (short) (perp.y >> 8);
        stripVerts[vi++] = (short) (perp.z >> 8);

        for (int i = 0; i < ROPE_SEGMENTS; i++)
        {
            perp.set(eye);
            perp.sub(segments[i]);
            perp.reduce();

            if (i != 0)
            {
                dir.set(segments[i - 1]);
                dir.sub(segments[i]);
                dir.reduce();
            }

            side.set(perp);
            side.cross(dir);
            side.normalize();

            side.x = FixedMath.mul(side.x, halfWidth);
            side.y = FixedMath.mul(side.y, halfWidth);
            side.z = FixedMath.mul(side.z, halfWidth);
            perp.set(segments[i]);
            perp.sub(side);
            perp.sub(localPos);
            stripVerts[vi++] = (short) (perp.x >> 8);
            stripVerts[vi++] = (short) (perp.y >> 8);
            stripVerts[vi++] = (short) (perp.z >> 8);

            perp.set(segments[i]);
            perp.add(side);
            perp.sub(localPos);
            stripVerts[vi++] = (short) (perp.x >> 8);
            stripVerts[vi++] = (short) (perp.y >> 8);
            stripVerts[vi++] = (short) (perp.z >> 8);
        }

        stripVA.set(0, stripVerts.length / 3, stripVerts);
        mesh.vertices.setPositions(stripVA, 1.0F / 256.0F, null);

        Game.releaseVector(perp);
        Game.releaseVector(dir);
        Game.releaseVector(side);
    }

    public void reloadAnim()
    {
        // Creates one strip of 22 vertices, a root pair plus one pair per point, with u 0 or 1
        // across and v equal to the pair index.
        halfWidth = FixedMath.fromFloat(0.05F);
        segmentLength = FixedMath.fromFloat(0.25F);
        // The full rope is 2.5 units, so reachThreshold is 5 and maxStretch 7.5; * binds before
        // <<, so the shift doubles the length.
        setLimits(segmentLength * (ROPE_SEGMENTS) << 1,
                segmentLength * (ROPE_SEGMENTS) * 3);
        hitRange = ROPE_SEGMENTS;
        mesh = new MeshPart();
        int[] stripLengths = new int[1];
        stripLengths[0] = (ROPE_SEGMENTS + 1) * 2;
        mesh.indices = new TriangleStripArray(0, stripLengths);
        mesh.vertices = new VertexBuffer();
        byte[] texCoords = new byte[stripLengths[0] * 2];
        int v = 0;

        for (int i = 0; i <= ROPE_SEGMENTS; i++)
        {
            texCoords[v++] = 0;
            texCoords[v++] = (byte)i;
            texCoords[v++] = 1;
            texCoords[v++] = (byte)i;
        }

        VertexArray texCoordArray = new VertexArray(stripLengths[0],
                2, 1);
        texCoordArray.set(0, stripLengths[0], texCoords);
        mesh.vertices.setTexCoords(0,
                texCoordArray, 1.0F, null);
        stripVerts = new short[stripLengths[0] * 3];
        // Two bytes per component for the shorts that updateVertices writes, sized for all 22
        // vertices.
        stripVA = new VertexArray(stripLengths[0], 3, 2);
        mesh.materialIndex = 54;
        mesh.appearance = Game.appearances[54];

        // Falls back to appearance 11 when slot 54 is empty.
        if (mesh.appearance == null)
        {
            mesh.materialIndex = 11;
            mesh.appearance =
                    Game.appearances[11];
        }
    }
}
