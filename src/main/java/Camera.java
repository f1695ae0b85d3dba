/*
 * Keeps a camera pose (eye position plus pitch and yaw in fixed-point degrees) and uses it to
 * project world points, cull spheres, turn screen pixels into world points and draw lines clipped
 * at the near and far distances. Setters only mark dirty flags. updateMatrices rebuilds the view
 * matrix, its inverse rotation and the projection scale on demand. update() also pushes the
 * perspective to Game.camera3D and rebuilds the frustum planes while the static projectionDirty
 * flag is set. isSphereVisible and drawClippedLine read the stored matrix as is, so update or
 * projectPoint has to run after a pose change.
 */
import javax.microedition.lcdui.Graphics;

public final class Camera
{
    // --- Constants ---
    public static final int ONE = FixedMath.fromFloat(1.0F);
    public static final int DEFAULT_FAR = FixedMath.fromInt(65);
    /**
     * Half vertical field of view in fixed-point degrees; the unit follows from lookAt adding
     * fromInt(180) for a half turn.
     */
    public static final int DEFAULT_HALF_FOV = FixedMath.fromInt(22);
    public static final int CAM_HEIGHT = FixedMath.fromInt(18);

    // --- State ---
    public static boolean projectionDirty = true;
    /**
     * Shared scratch written by projectPoint and screenToWorld; its contents hold only until the
     * next such call.
     */
    public static FixedMath tempOffset = new FixedMath();

    /** Eye position. */
    public FixedMath eyePos = new FixedMath();
    /** Camera rotation angles. */
    public FixedMath angles = new FixedMath();
    /** Half field-of-view angle. */
    public int halfFov;

    // --- Configuration ---
    private float fovY;
    /**
     * Clip distances are measured along the view direction, as -z in view space, which is how
     * isSphereVisible and drawClippedLine compare them.
     */
    public int nearDist;
    public int farDist;
    /**
     * Set by every change to pose, half FOV or clip planes; updateMatrices rebuilds only while it
     * is true.
     */
    private boolean viewDirty;

    // --- Matrices ---
    public int[] viewMatrix = new int[12];
    /**
     * Holds rotation only, no translation: screenToWorld adds eyePos itself after applying it.
     */
    private int[] invViewMatrix = new int[12];
    /**
     * Focal length in fixed-point pixels, (viewHeight/2)/tan(halfFov); e.g. viewHeight 200 and
     * halfFov 22 give 100/0.404 ≈ 247.
     */
    public int projectionScale;

    /**
     * Four planes through the eye, three ints each: entries 0–2 and 3–5 bound y, 6–8 and 9–11
     * bound x, and each normal points out of the frustum.
     */
    private int[] frustumPlanes = new int[12];
    public static FixedMath tmpPoint = new FixedMath();

    // --- Space conversion ---
    public FixedMath eyeWorld = new FixedMath();
    public FixedMath worldAngles = new FixedMath();
    /**
     * drawClippedLine points clipVerts at screenVerts[2] and [3] and writes projected ends into
     * screenVerts[0] and [1], so every call overwrites those four entries.
     */
    public static FixedMath[] clipVerts = new FixedMath[2];
    public FixedMath[] screenVerts = new FixedMath[32];

    /**
     * Starts with near 1, far 65, half FOV 22, eye at (0, 8, 20) and x angle -37; the dirty flags
     * leave the matrices for the first update.
     */
    public Camera()
    {
        this.nearDist = ONE;
        this.farDist = DEFAULT_FAR;
        this.halfFov = DEFAULT_HALF_FOV;
        // fovY is the full angle as a float, the form setPerspective takes.
        this.fovY = FixedMath.toFloat(this.halfFov << 1);
        this.viewDirty = true;
        eyePos.set(0, FixedMath.fromInt(8), FixedMath.fromInt(20));
        angles.set(
                -FixedMath.fromInt(37), 0, 0);
        FixedMath.setIdentity(viewMatrix);
        FixedMath.setIdentity(invViewMatrix);

        for (int i = 0; i < 32; i++)
        {
            screenVerts[i] = new FixedMath();
        }
    }

    /**
     * Sets the half field-of-view angle.
     * @param halfFov new angle
     */
    public final void setHalfFov(int halfFov)
    {
        // Only a real change marks state dirty. viewDirty is needed too, because updateMatrices
        // derives projectionScale from halfFov.
        if (this.halfFov != halfFov)
        {
            this.halfFov = halfFov;
            this.fovY = FixedMath.toFloat(this.halfFov << 1);
            this.viewDirty = true;
            projectionDirty = true;
        }
    }

    /**
     * Sets eye and looks at a target.
     * @param eye camera position
     * @param target target position
     */
    public final void lookAt(FixedMath eye, FixedMath target)
    {
        // Yaw comes from asin(dx / sqrt(dx² + dz²)) and pitch from asin(dy / |delta|); e.g. delta
        // (0, 0, -5) gives yaw 0 and pitch 0, facing straight down -z.
        FixedMath delta;
        (delta = Game.obtainVector("GL3DCamera.java")).set(target);
        delta.sub(eye);
        int zSq = FixedMath.mul(delta.z, delta.z);
        int horizontalSq = FixedMath.mul(delta.x, delta.x) + zSq;
        int angle = FixedMath.sqrt(horizontalSq);
        angle = FixedMath.div(delta.x, angle);
        FixedMath vec;
        (vec = Game.obtainVector("GL3DCamera.java")).z = 0;
        vec.y = FixedMath.asin(angle);
        int dist = FixedMath.sqrt(
                FixedMath.mul(delta.y, delta.y) + horizontalSq);
        vec.x = FixedMath.asin(FixedMath.div(delta.y, dist));

        // The arcsine only covers ±90 degrees, so a positive z adds 180 degrees to
        // reach the back half.
        if (delta.z > 0)
        {
            vec.y += FixedMath.fromInt(180);
        }
        else
        {
            vec.y *= -1;
        }

        Game.releaseVector(delta);
        setEyeAndAngles(eye, vec);
        // vec is released only after setEyeAndAngles has read it.
        Game.releaseVector(vec);
    }

    public final void update()
    {
        updateMatrices();

        // Compute view dimensions for culling / picking
        if (projectionDirty)
        {
            int fovAngle = FixedMath.toAngleIndex(halfFov);
            int tanHalfFov = FixedMath.div(FixedMath.sin(fovAngle), FixedMath.cos(fovAngle));
            // tan(halfFov) · near is half the height of the near plane; e.g. tan 22° ≈ 0.404 with
            // near 1 gives 0.404.
            int hFovAdjusted = FixedMath.mul(tanHalfFov, nearDist);
            Game.camera3D.setPerspective(fovY,
                    (float) Game.viewWidth / Game.viewHeight,
                    FixedMath.toFloat(nearDist), FixedMath.toFloat(farDist));
            // Both arguments get the vertical half-height; computeFrustumPlanes widens the
            // horizontal one by the aspect ratio itself.
            computeFrustumPlanes(hFovAdjusted, hFovAdjusted, nearDist);
            projectionDirty = false;
        }

        // The copies are refreshed on every update, whether or not anything was rebuilt.
        eyeWorld.set(eyePos);
        worldAngles.set(angles);
    }

    /**
     * Writes fixed-point screen coordinates. When the point is projected, out.z keeps its
     * view-space depth; otherwise out.z is set to 0, so callers test z for visibility.
     */
    public final void projectPoint(FixedMath in, FixedMath out)
    {
        updateMatrices();
        FixedMath.transformPoint(viewMatrix, in, out);

        // Only points more than one unit in front (view space looks down -z) are projected, which
        // also keeps the divisor away from zero.
        if (out.z < FixedMath.fromInt(-1))
        {
            // d is negative, so centerX - x·d puts +x right and y·d + centerY puts +y up; e.g.
            // scale 247 and point (1, 0, -10) give d ≈ -24.7, landing 24.7 pixels right of centre.
            int d = FixedMath.div(projectionScale, out.z);
            tempOffset.set(
                    FixedMath.mul(out.x, d),
                    FixedMath.mul(out.y, d),
                    out.z);
            out.set(FixedMath.fromInt(Game.centerX)
                            - tempOffset.x,
                    tempOffset.y + FixedMath.fromInt(Game.centerY),
                    tempOffset.z);
        }
        else
        {
            out.z = 0;
        }
    }

    /**
     * Sets eye position and rotation.
     * @param eye eye position
     * @param rotation rotation angles
     */
    public final void setEyeAndAngles(FixedMath eye, FixedMath rotation)
    {
        eyePos.set(eye);
        angles.set(rotation);
        viewDirty = true;
        // eyeWorld and worldAngles follow at once, so readers see the new pose before the next
        // update.
        eyeWorld.set(eyePos);
        worldAngles.set(angles);
    }

    /**
     * Same as setEyeAndAngles, but takes raw fixed-point components.
     */
    public final void setCamera(
            int eyeX, int eyeY, int eyeZ,
            int angleX, int angleY, int angleZ)
    {
        eyePos.set(eyeX, eyeY, eyeZ);
        angles.set(angleX, angleY, angleZ);
        viewDirty = true;
        eyeWorld.set(eyePos);
        worldAngles.set(angles);
    }

    private void updateMatrices()
    {
        if (viewDirty)
        {
            // Roll is forced to zero, overwriting any z angle given by the setters, so the rotateZ
            // calls below have no effect.
            angles.z = 0;

            FixedMath.setIdentity(viewMatrix);
            // The view rotation applies the negated angles in Z, X, Y order. invViewMatrix below
            // applies the positive angles in reverse order, undoing it.
            FixedMath.rotateZ(viewMatrix, -angles.z);
            FixedMath.rotateX(viewMatrix, -angles.x);
            FixedMath.rotateY(viewMatrix, -angles.y);

            FixedMath rotatedEye = Game.obtainVector("GL3DCamera.java");
            // The eye is rotated by the same matrix and its negation used as the translation, so
            // the eye ends up at the view-space origin.
            FixedMath.transformPoint(viewMatrix, eyePos, rotatedEye);
            FixedMath.translateMatrix(viewMatrix,
                    -rotatedEye.x, -rotatedEye.y, -rotatedEye.z);
            Game.releaseVector(rotatedEye);

            FixedMath.setIdentity(invViewMatrix);
            FixedMath.rotateY(invViewMatrix, angles.y);
            FixedMath.rotateX(invViewMatrix, angles.x);
            FixedMath.rotateZ(invViewMatrix, angles.z);

            int lookAngle = FixedMath.toAngleIndex(halfFov);
            // cos/sin is 1/tan, giving half the view height divided by tan(halfFov).
            projectionScale = FixedMath.div(
                    FixedMath.cos(lookAngle) * Game.viewHeight / 2,
                    FixedMath.sin(lookAngle));
            viewDirty = false;
        }
    }

    private void computeFrustumPlanes(int hCull, int vCull, int near)
    {
        // The horizontal half-extent is vCull times viewWidth/viewHeight. Each side normal is
        // (near, halfExtent) normalised; e.g. near 1 and 0.5 give (0.894, 0.447).
        int hCullAdjusted = FixedMath.mul(vCull,
                FixedMath.div(Game.viewWidth, Game.viewHeight));
        FixedMath normal;
        (normal = Game.obtainVector("GL3DCamera.java")).set(near, hCullAdjusted, 0);
        normal.normalize();
        // Left plane (-n.x, 0, n.y) and right plane (n.x, 0, n.y): a point straight ahead such as
        // (0, 0, -near) gives a negative dot with both, so negative means inside.
        frustumPlanes[6] = -normal.x;
        frustumPlanes[7] = 0;
        frustumPlanes[8] = normal.y;
        frustumPlanes[9] = normal.x;
        frustumPlanes[10] = 0;
        frustumPlanes[11] = normal.y;
        normal.x = near;
        normal.y = vCull;
        normal.normalize();
        // The bottom and top planes use the unscaled vertical half-extent in the y–z plane.
        frustumPlanes[0] = 0;
        frustumPlanes[1] = -normal.x;
        frustumPlanes[2] = normal.y;
        frustumPlanes[3] = 0;
        frustumPlanes[4] = normal.x;
        frustumPlanes[5] = normal.y;
        Game.releaseVector(normal);
    }

    private static boolean isInsidePlane(int nx, int ny,
            int px, int pz, int offset)
    {
        // Computes n·p - offset·|n|² in 64 bits. With unit normals that is the signed distance
        // minus offset, and the result stays at double fixed-point scale because only its sign
        // matters. E.g. normal (1, 0), px 0.5 and offset 1 give -0.5: inside.
        long dist = (long) nx * ((long) (px - FixedMath.mul(nx, offset)))
                + (long) ny * ((long) (pz - FixedMath.mul(ny, offset)));
        return dist < 0L;
    }

    public final boolean isSphereVisible(FixedMath center, int radius)
    {
        // Near/far plane checks
        FixedMath.transformPoint(viewMatrix, center, tmpPoint);

        // A sphere is dropped only when it lies wholly beyond far or wholly nearer than near; one
        // straddling either plane passes.
        if (-tmpPoint.z - radius > farDist) return false;
        if (-tmpPoint.z + radius < nearDist) return false;

        // Frustum plane checks: X against the left and right planes, Y against bottom and top
        if (!isInsidePlane(
                frustumPlanes[6], frustumPlanes[8],
                tmpPoint.x, tmpPoint.z, radius)) return false;
        if (!isInsidePlane(
                frustumPlanes[9], frustumPlanes[11],
                tmpPoint.x, tmpPoint.z, radius)) return false;
        if (!isInsidePlane(
                frustumPlanes[1], frustumPlanes[2],
                tmpPoint.y, tmpPoint.z, radius)) return false;
        if (!isInsidePlane(
                frustumPlanes[4], frustumPlanes[5],
                tmpPoint.y, tmpPoint.z, radius)) return false;

        return true;
    }

    public final void setClipPlanes(int nearPlane, int farPlane)
    {
        // New distances reach setPerspective and the planes on the next update.
        if (this.nearDist != nearPlane || this.farDist != farPlane)
        {
            this.nearDist = nearPlane;
            this.farDist = farPlane;
            this.viewDirty = true;
            projectionDirty = true;
        }
    }

    public final boolean screenToWorld(FixedMath screen, FixedMath out)
    {
        // A screen pixel is taken relative to the view centre and placed on the image plane at
        // depth projectionScale, then rotated back into world space.
        tempOffset.set(
                screen.x
                        - FixedMath.fromInt(Game.viewLeft + Game.screenWidth / 2),
                FixedMath.fromInt(Game.viewTop + Game.viewHeight / 2)
                        - screen.y,
                -projectionScale);
        // Because invViewMatrix is rotation only, eyePos is added afterwards. out minus eyePos is
        // the pick-ray direction; the view centre gives a point projectionScale units straight
        // ahead. The method returns true in every case.
        updateMatrices();
        FixedMath.transformPoint(invViewMatrix, tempOffset, out);
        out.add(eyePos);
        return true;
    }

    /**
     * Draws a line in world space, clipping to the view frustum and
     * projecting endpoints onto the screen.
     * @param g graphics context
     * @param start start point (world)
     * @param end end point (world)
     */
    public final void drawClippedLine(
            Graphics g, FixedMath start, FixedMath end)
    {

        // View-space ends are kept in the instance's own scratch vectors, so no vector is
        // allocated per line.
        clipVerts[0] = screenVerts[2];
        clipVerts[1] = screenVerts[3];

        // Transform to view space
        FixedMath.transformPoint(viewMatrix, start, clipVerts[0]);
        FixedMath.transformPoint(viewMatrix, end, clipVerts[1]);

        // Compute outcodes
        int code0 = 0;
        if (-clipVerts[0].z > farDist)
        {
            code0 = 32;
        }
        else if (-clipVerts[0].z < nearDist)
        {
            code0 = 16;
        }

        int code1 = 0;
        if (-clipVerts[1].z > farDist)
        {
            code1 = 32;
        }
        else if (-clipVerts[1].z < nearDist)
        {
            code1 = 16;
        }

        // A shared bit means both ends lie past the same plane and nothing is drawn; otherwise
        // each outside end is moved onto the plane it crossed.
        if ((code0 & code1) == 0)
        {
            // Clip first endpoint
            int t;
            if (code0 == 32)
            {
                // t is the fraction from end 1 toward end 0 where z reaches -far; e.g. z0 -80, z1
                // -20 and far 65 give t = -45 / -60 = 0.75, which lands on z = -65.
                t = FixedMath.div(-farDist - clipVerts[1].z,
                        clipVerts[0].z - clipVerts[1].z);
                clipVerts[0].z = -farDist;

                // Equal coordinates need no interpolation, so the multiply is skipped.
                if (clipVerts[0].x != clipVerts[1].x)
                {
                    clipVerts[0].x = clipVerts[1].x
                            + FixedMath.mul(t, clipVerts[0].x - clipVerts[1].x);
                }
                if (clipVerts[0].y != clipVerts[1].y)
                {
                    clipVerts[0].y = clipVerts[1].y
                            + FixedMath.mul(t, clipVerts[0].y - clipVerts[1].y);
                }
            }
            else if (code0 == 16)
            {
                t = FixedMath.div(-nearDist - clipVerts[1].z,
                        clipVerts[0].z - clipVerts[1].z);
                clipVerts[0].z = -nearDist;

                if (clipVerts[0].x != clipVerts[1].x)
                {
                    clipVerts[0].x = clipVerts[1].x
                            + FixedMath.mul(t, clipVerts[0].x - clipVerts[1].x);
                }
                if (clipVerts[0].y != clipVerts[1].y)
                {
                    clipVerts[0].y = clipVerts[1].y
                            + FixedMath.mul(t, clipVerts[0].y - clipVerts[1].y);
                }
            }

            // Clip second endpoint
            if (code1 == 32)
            {
                // Interpolates from the first end as already clipped; both ends stay on the
                // original line.
                t = FixedMath.div(-farDist - clipVerts[0].z,
                        clipVerts[1].z - clipVerts[0].z);
                clipVerts[1].z = -farDist;

                if (clipVerts[0].x != clipVerts[1].x)
                {
                    clipVerts[1].x = clipVerts[0].x
                            + FixedMath.mul(t, clipVerts[1].x - clipVerts[0].x);
                }
                if (clipVerts[0].y != clipVerts[1].y)
                {
                    clipVerts[1].y = clipVerts[0].y
                            + FixedMath.mul(t, clipVerts[1].y - clipVerts[0].y);
                }
            }
            else if (code1 == 16)
            {
                t = FixedMath.div(-nearDist - clipVerts[0].z,
                        clipVerts[1].z - clipVerts[0].z);
                clipVerts[1].z = -nearDist;

                if (clipVerts[0].x != clipVerts[1].x)
                {
                    clipVerts[1].x = clipVerts[0].x
                            + FixedMath.mul(t, clipVerts[1].x - clipVerts[0].x);
                }
                if (clipVerts[0].y != clipVerts[1].y)
                {
                    clipVerts[1].y = clipVerts[0].y
                            + FixedMath.mul(t, clipVerts[1].y - clipVerts[0].y);
                }
            }

            // Project to screen
            int s0 = FixedMath.div(projectionScale, clipVerts[0].z);
            screenVerts[0].x = (int) ((long) clipVerts[0].x * s0 >> 32);
            screenVerts[0].y = (int) ((long) clipVerts[0].y * s0 >> 32);

            int s1 = FixedMath.div(projectionScale, clipVerts[1].z);
            screenVerts[1].x = (int) ((long) clipVerts[1].x * s1 >> 32);
            screenVerts[1].y = (int) ((long) clipVerts[1].y * s1 >> 32);

            g.setClip(Game.viewLeft, Game.viewTop,
                    Game.viewWidth, Game.viewHeight);

            int p0y = (Game.centerY + screenVerts[0].y);
            int p1y = (Game.centerY + screenVerts[1].y);

            // Align Y to even rows on some devices
            if (Game.deviceModel.startsWith("sxg75")
                    || Game.deviceModel.startsWith("benq-ef81"))
            {
                // &= -2 clears the low bit, rounding each non-negative row down to an even value.
                p0y &= -2;
                p1y &= -2;
            }

            // Subtracting from centerX matches projectPoint's sign convention, since s0 and s1 are
            // negative.
            g.drawLine(
                    Game.centerX - screenVerts[0].x,
                    p0y,
                    Game.centerX - screenVerts[1].x,
                    p1y);
        }
    }
}
