package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 3D object definition, loaded from object3d.bin and drawn with a perspective projection.
 *
 * Each object holds a list of records (short arrays) whose first entry is an opcode:
 *
 * Opcode 0  - Header: [type, byte, appearance, minY, minX, maxY, maxX, minZ, maxZ, hasVertexList]
 *             The bounds in [3..9] are filled in after loading from the other records.
 * Opcodes 2, 3, 13 - Rectangle: [type, colorA, colorB, x1, y1, x2, y2, (depth, opcode 3 only)]
 *             Opcode 13 draws an outline, the others fill.
 * Opcode 4  - 2D vertex list: [type, a, b, count, x/y pairs...]
 * Opcode 5  - 3D vertex list: [type, a, b, count, x/y/z triples...]
 * Opcodes 6, 7 - Lines: [type, colorA, colorB, count, vertex index pairs...]
 * Opcodes 8, 9 - Filled triangles: [type, colorA, colorB, count, vertex index triples...]
 * Opcodes 10, 11 - Skipped when loading
 * Opcode 12 - Sprite reference: [type, spriteIndex, frame, x, y, scale]
 * Opcode 14 - Frame: [type, colorA, colorB, colorA2, colorB2, x1, y1, x2, y2, borderX, borderY]
 * Opcode 15 - Read and discarded
 */
public final class Model3D extends ObjectHolder {

    // Shared projection buffer reused by all objects: [x0, y0, z0, x1, y1, z1, ...].
    // An x of -21555 marks a vertex that could not be projected.
    private static int[] screenCoords;

    // Per-object flag bits, indexed by object ID.
    public static int[] flags;

    // Cached extents from measureExtent(), indexed by object ID.
    public static int[] extentX;
    public static int[] extentY;

    public Model3D() {
        super(0);
    }

    /**
     * Load all 3D object definitions from object3d.bin.
     * Populates TrackScene.objectDefs and computes bounds and flags for each object.
     */
    public static int[] loadModels(TrackScene scene) {
        // Indexed by a record's short index (opcode 1) or sprite index (opcode 12). An index of 8
        // or more throws, which ends loading for the current object.
        int[] renderParams = new int[8];

        DataInputStream in = null;
        try {
            in = ResourceLoader.openStream("/object3d.bin");

            // The first 12 object IDs are reserved
            int dataOffset = 12;
            int count = in.readShort();
            // Each object lives at file position plus 12, so IDs 0 to 11 stay null in objectDefs.
            // Example: the first object read gets ID 12.
            TrackScene.objectDefs = new Model3D[count + dataOffset];

            flags = new int[count + dataOffset];
            extentX = new int[count + dataOffset];
            extentY = new int[count + dataOffset];

            for (int id = 0; id < count; id++) {
                Model3D obj = new Model3D();
                int objectId = id + dataOffset;
                // typeSeen is indexed by the shifted ID, so it must hold at least count + 12
                // entries or this throws and ends all loading.
                boolean isStandard = scene.typeSeen[objectId];

                try
                {
                    in.readShort();
                    byte elemCount = in.readByte();
                    // Slots keep the record order of the file. Render relies on this, because a
                    // vertex list has to come before the line and triangle records that index into
                    // it.
                    obj.slots = new Object[elemCount];

                    for (int i = 0; i < elemCount; i++)
                    {
                        byte opcode = in.readByte();

                        // Every opcode must consume exactly its own bytes. If one reads a wrong
                        // amount, every later record of this object and every later object is
                        // misaligned.
                        switch (opcode) {
                        default:
                            break;

                        case 0:
                        {
                            // Header; bounds are filled in after all records are read
                            short[] header = new short[10];
                            header[0] = opcode;
                            header[1] = in.readByte();
                            header[2] = in.readShort();  // appearance selector
                            obj.slots[i] = header;
                            break;
                        }

                        case 1:
                        {
                            short index = in.readShort();
                            // The shift by 5 scales file units to render units (multiply by 32).
                            // Example: 3 becomes 96.
                            int processType = in.readShort() << 5;
                            if (isStandard)
                                renderParams[index] = processType;
                            break;
                        }

                        case 2:
                        case 3:
                        case 13:
                        {
                            // Opcode 3 carries one extra value, the depth offset, so its record is
                            // one entry longer.
                            short[] d = (opcode == 3) ? new short[8] : new short[7];
                            d[0] = opcode;
                            d[1] = in.readShort();  // color, high part
                            d[2] = in.readShort();  // color, low part
                            d[3] = in.readShort();  // x1
                            d[4] = in.readShort();  // y1
                            d[5] = in.readShort();  // x2
                            d[6] = in.readShort();  // y2
                            if (opcode == 3) {
                                d[7] = in.readShort();  // depth offset
                            }
                            obj.slots[i] = d;

                            break;
                        }

                        case 4:
                        {
                            short sa = in.readShort();
                            short sb = in.readShort();
                            short vertexCount = in.readShort(); // vertex count

                            // The record has four header entries plus two values per vertex.
                            // Example: 5 vertices give 4 + 10 = 14 entries.
                            int recordLength = 4 + (vertexCount << 1);
                            short[] d = new short[recordLength];
                            d[0] = opcode;
                            d[1] = sa;
                            d[2] = sb;
                            d[3] = vertexCount;
                            for (int j = 0; j < d.length - 4; j++)
                                d[4 + j] = in.readShort();
                            obj.slots[i] = d;

                            break;
                        }

                        case 5:
                        {
                            short sa = in.readShort();
                            short sb = in.readShort();
                            short vertexCount = in.readShort();

                            // The record has four header entries plus three values per vertex.
                            // Example: 4 vertices give 4 + 12 = 16 entries.
                            short[] d = new short[4 + 3 * vertexCount];
                            d[0] = opcode;
                            d[1] = sa;
                            d[2] = sb;
                            d[3] = vertexCount;
                            for (int j = 0; j < 3 * vertexCount; j++)
                                d[4 + j] = in.readShort();
                            obj.slots[i] = d;

                            break;
                        }

                        case 6:
                        case 7:
                        {
                            short colorHigh = in.readShort();  // color, high part
                            short colorLow = in.readShort();   // color, low part
                            short lineCount = in.readShort();  // line count
                            // Each line is a pair of vertex indices. Example: 3 lines give 4 + 6 =
                            // 10 entries.
                            int recordLength = 4 + (lineCount << 1);
                            short[] d = new short[recordLength];
                            d[0] = opcode;
                            d[1] = colorHigh;
                            d[2] = colorLow;
                            d[3] = lineCount;
                            for (int j = 0; j < (recordLength - 4); j += 1)
                                d[j + 4] = in.readShort();
                            obj.slots[i] = d;

                            break;
                        }

                        case 8:
                        case 9:
                        {
                            short colorHigh = in.readShort(); // color, high part
                            short colorLow = in.readShort(); // color, low part
                            short triangleCount = in.readShort(); // triangle count

                            // Each triangle is three vertex indices. Example: 2 triangles give 4 +
                            // 6 = 10 entries.
                            int recordLength = 4 + 3 * triangleCount;
                            short[] d = new short[recordLength];
                            d[0] = opcode;
                            d[1] = colorHigh;
                            d[2] = colorLow;
                            d[3] = triangleCount;
                            for (int j = 0; j < d.length - 4; j++)
                                d[4 + j] = in.readShort();
                            obj.slots[i] = d;

                            break;
                        }

                        case 10:
                        case 11:
                        {
                            // Not used; skip the record's six values
                            in.readShort();
                            in.readShort();
                            in.readShort();
                            in.readShort();
                            in.readShort();
                            in.readShort();

                            break;
                        }

                        case 12:
                        {
                            short[] d = new short[6];
                            d[0] = opcode;
                            d[1] = in.readShort(); // sprite index
                            d[2] = in.readShort(); // frame or animation sequence
                            d[3] = in.readShort(); // x
                            d[4] = in.readShort(); // y
                            // The file scale is in 1/256 units and gets converted to 1/4096 units.
                            // Example: 128 (half size) becomes 2048. The result is cast to short,
                            // so a file value of 2048 or more wraps.
                            d[5] = (short) (4096 * in.readShort() / 256); // scale
                            if (isStandard)
                            {
                                renderParams[d[1]] = d[5];
                            }
                            obj.slots[i] = d;
                            // A scale of zero is replaced by 4096 (1.0), so that a sprite is never
                            // drawn at size zero.
                            if (isStandard && renderParams[d[1]] == 0)
                                renderParams[d[1]] = 4096;
                            break;
                        }

                        case 14:
                        {
                            short[] d = new short[11];
                            d[0] = opcode;
                            d[1] = in.readShort(); // side color, high part
                            d[2] = in.readShort(); // side color, low part
                            d[3] = in.readShort(); // top/bottom color, high part
                            d[4] = in.readShort(); // top/bottom color, low part
                            d[5] = in.readShort(); // x1
                            d[6] = in.readShort(); // y1
                            d[7] = in.readShort(); // x2
                            d[8] = in.readShort(); // y2
                            d[9] = in.readShort();  // border width
                            d[10] = in.readShort(); // border height
                            obj.slots[i] = d;

                            break;
                        }

                        case 15:
                        {
                            // Read but not stored
                            short vertices = in.readShort();
                            // The values are read only so that the stream stays aligned. The slot
                            // stays null, and render and the bounds pass skip it.
                            short[] d = new short[vertices * 9 + 4];
                            d[0] = opcode;
                            d[1] = vertices;
                            d[2] = in.readShort();
                            d[3] = in.readShort();

                            for (int j = 0; j < vertices; j++)
                            {
                                int base = 4 + j * 9;
                                d[base + 0] = in.readShort();
                                d[base + 1] = in.readShort();
                                d[base + 2] = in.readShort();
                                d[base + 3] = in.readShort();
                                d[base + 4] = in.readShort();
                                d[base + 5] = in.readShort();
                                d[base + 6] = in.readShort();
                                d[base + 7] = in.readShort();
                                d[base + 8] = in.readShort();
                            }

                            break;
                        }
                        }

                    }
                } catch (Exception e) {
                    // Corrupted record data; keep what was read so far
                }

                TrackScene.objectDefs[objectId] = obj;

                // Flags and extents that do not depend on the bounds
                obj.computeFlags(objectId, true);
                boolean detailed = isRootObject(objectId);

                short[] header = null;

                int minX = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxY = Integer.MIN_VALUE;
                int minZ = Integer.MAX_VALUE;
                int maxZ = Integer.MIN_VALUE;
                boolean hasComplexGeom = false;

                for (int j = 0; j < obj.slots.length; j++)
                {
                    short[] rec = (short[]) obj.slots[j];
                    if (rec == null)
                        continue;

                    switch (rec[0])
                    {
                    case 0:
                        header = rec;
                        break;
                    case 2:
                    case 3:
                    case 13:
                        // Rectangle x values go into the Y bounds and rectangle y values into the
                        // Z bounds. The header stores bounds in this swapped axis naming.
                        minY = Math.min(minY, rec[3]);
                        maxY = Math.max(maxY, rec[3]);
                        minY = Math.min(minY, rec[5]);
                        maxY = Math.max(maxY, rec[5]);
                        minZ = Math.min(minZ, rec[4]);
                        maxZ = Math.max(maxZ, rec[4]);
                        minZ = Math.min(minZ, rec[6]);
                        maxZ = Math.max(maxZ, rec[6]);
                        break;
                    case 5:
                        hasComplexGeom = true;
                        // Bounds use the order x to Y, z to X and y to Z. This matches the header
                        // slot layout.
                        for (int k = 4, v = 0, n = rec[3] * 3; v < n; v += 3, k += 3)
                        {
                            minY = Math.min(minY, rec[k]);
                            maxY = Math.max(maxY, rec[k]);
                            minX = Math.min(minX, rec[k + 2]);
                            maxX = Math.max(maxX, rec[k + 2]);
                            minZ = Math.min(minZ, rec[k + 1]);
                            maxZ = Math.max(maxZ, rec[k + 1]);
                        }
                        break;
                    case 4:
                        if (detailed)
                        {
                            // Only the first four vertices
                            for (int k = 4, v = 0; v < 4; v++, k += 2)
                            {
                                minX = Math.min(minX, rec[k]);
                                maxX = Math.max(maxX, rec[k]);
                                minZ = Math.min(minZ, rec[k + 1]);
                                maxZ = Math.max(maxZ, rec[k + 1]);
                            }
                        }
                        else
                        {
                            // v advances by 3 up to count*3 while k advances by 2, so the loop
                            // covers every vertex exactly once.
                            for (int k = 4, v = 0, n = rec[3] * 3; v < n; v += 3, k += 2)
                            {
                                minY = Math.min(minY, rec[k]);
                                maxY = Math.max(maxY, rec[k]);
                                minZ = Math.min(minZ, rec[k + 1]);
                                maxZ = Math.max(maxZ, rec[k + 1]);
                            }
                        }
                        break;
                    case 14:
                    {
                        // Include the border around the frame
                        minY = Math.min(minY, rec[5] - rec[9]);
                        maxY = Math.max(maxY, rec[5] - rec[9]);
                        minY = Math.min(minY, rec[7] + rec[9]);
                        maxY = Math.max(maxY, rec[7] + rec[9]);
                        minZ = Math.min(minZ, rec[6] - rec[10]);
                        maxZ = Math.max(maxZ, rec[6] - rec[10]);
                        minZ = Math.min(minZ, rec[8] + rec[10]);
                        maxZ = Math.max(maxZ, rec[8] + rec[10]);
                    }
                    break;
                    default:
                        break;
                    }

                }

                // Axes without any geometry get zero bounds
                if (minX == Integer.MAX_VALUE)
                    minX = 0;
                if (maxX == Integer.MIN_VALUE)
                    maxX = 0;
                if (minY == Integer.MAX_VALUE)
                    minY = 0;
                if (maxY == Integer.MIN_VALUE)
                    maxY = 0;

                // An object without a header record, or one whose reading
                // stopped before its header, throws here and ends loading for all remaining
                // objects.
                header[3] = (short) minY;
                header[4] = (short) minX;
                header[5] = (short) maxY;
                header[6] = (short) maxX;

                // Bit 3 is read back from this value in computeFlags.
                header[9] = (short) (hasComplexGeom ? 1 : 0);

                if (minZ == Integer.MAX_VALUE)
                    minZ = 0;
                if (maxZ == Integer.MIN_VALUE)
                    maxZ = 0;

                header[7] = (short) minZ;
                header[8] = (short) maxZ;
                // This second pass needs the bounds that were just written into the header.
                obj.computeFlags(objectId, false);
            }

            // Size of the shared projection buffer in vertices
            short totalMaxElements = in.readShort();

            // There are three ints per vertex: x, y and depth. The largest vertex list of any
            // object must fit within totalMaxElements vertices.
            screenCoords = new int[totalMaxElements * 3];

        } catch (Exception e) {
            // Handle I/O errors - objectDefs may be incomplete
        } finally {
            if (in != null)
                try { in.close(); } catch (Exception ignored) {}
        }
        // Entries never set stay 0. The array is returned even if loading failed partway.
        return renderParams;
    }

    /**
     * Render all records of this 3D object into the MIDP Graphics context.
     * Vertex list records (opcodes 4 and 5) project into the shared buffer,
     * which the line and triangle records that follow them draw from.
     */
    public final void render(Graphics g,
            TrackScene scene, int posX, int posY, int zOrder, AnimatedSprite[] sprites,
            int pitchCos, int width, int height, int depth, int elementCount,
            int alt, int scy, int yOffset, int cameraOffsetX, boolean useAltSize) {
        // +1 normal, -1 mirrored along x
        int frontFace = 1;
        int slotCount = slots.length;

        int centerX = Camera.projectX(pitchCos, zOrder);
        int centerY = Camera.projectY(0, zOrder);

        // x0 and y0 turn the camera-relative projections into screen positions anchored at posX
        // and posY.
        int x0 = posX - centerX;
        int y0 = posY - centerY;

        for (int i = 0; i < slotCount; i++)
        {
            short[] rec = (short[]) slots[i];
            if (rec == null)
                continue;

            switch (rec[0])
            {
            case 0:
            {
                // A header byte whose sign is opposite to pitchCos mirrors every later x through
                // frontFace. Only records after the header are affected.
                if (rec[1] * pitchCos < 0)
                    frontFace = -1;
                break;
            }
            case 2:
            case 3:
            case 13:
            {
                int zv = zOrder;
                if (rec[0] == 3)
                {
                    zv = zOrder + (rec[7] << 5);
                }
                // Rectangles whose depth is under 4096 are skipped. This keeps them from getting
                // near or behind the projection plane.
                if (zv < 4096)
                    break;
                applyColor(g, elementCount, rec[1], rec[2]);

                int screenX = x0 + Camera.projectX(frontFace * (rec[3] << 5) + pitchCos, zv);
                int screenX2 = x0 + Camera.projectX(frontFace * (rec[5] << 5) + pitchCos, zv);
                int screenTop = y0 + Camera.projectY(rec[4] << 5, zv);
                int screenBot = y0 + Camera.projectY(rec[6] << 5, zv);

                // The two branches order the x values so that the width is never negative, even
                // when the rectangle is mirrored.
                if (screenX2 > screenX)
                {
                    if (rec[0] == 13)
                        g.drawRect(screenX, screenBot, screenX2 - screenX, screenTop - screenBot);
                    else
                        g.fillRect(screenX, screenBot, screenX2 - screenX, screenTop - screenBot);
                }
                else
                {
                    if (rec[0] == 13)
                        g.drawRect(screenX2, screenBot, screenX - screenX2, screenTop - screenBot);
                    else
                        g.fillRect(screenX2, screenBot, screenX - screenX2, screenTop - screenBot);
                }
                break;
            }
            case 4:
            {
                // A width of -21555 is the marker for "no offset". Any other value switches this
                // record to offset mode.
                if (width != -21555)
                {
                    // Offset mode: corners come from vertices 2 and 3, the others are interpolated
                    int corner2X = x0 + Camera.projectX((rec[8] << 5) + pitchCos, zOrder);
                    int corner2Y = y0 + Camera.projectY(rec[9] << 5, zOrder);
                    int corner3X = x0 + Camera.projectX((rec[10] << 5) + pitchCos, zOrder);
                    int corner3Y = y0 + Camera.projectY(rec[11] << 5, zOrder);

                    // This fills buffer vertices 2 and 3 directly (index times 3). Vertices 0 and
                    // 1 are offsets from vertex 2 by width, height and depth.
                    screenCoords[6] = corner2X;
                    screenCoords[7] = corner2Y;
                    screenCoords[9] = corner3X;
                    screenCoords[10] = corner3Y;

                    screenCoords[0] = corner2X + width;
                    screenCoords[1] = corner2Y + height;

                    screenCoords[3] = corner2X + width;
                    screenCoords[4] = corner2Y + depth;

                    // Vertices from 4 onward are placed by interpolating between the anchor
                    // corners. Their screen depth entry is left untouched.
                    for (int l = 4; l < rec[3]; l++)
                    {
                        int xres = 4 + (l << 1);
                        screenCoords[l * 3] = corner2X
                                + RandomUtil.lerp(0, width, rec[8] << 5, rec[xres] << 5, rec[4] << 5);

                        int dy1 = RandomUtil.lerp(0, corner3Y - corner2Y, rec[9] << 5, rec[xres + 1] << 5, rec[11] << 5);
                        int dy2 = RandomUtil.lerp(height, depth, rec[5] << 5, rec[xres + 1] << 5, rec[7] << 5);
                        screenCoords[l * 3 + 1] = corner2Y
                                + RandomUtil.lerp(dy1, dy2, rec[8] << 5, rec[xres] << 5, rec[4] << 5);
                    }
                    break;
                }
                // Despite its name, n is count*3. j indexes the buffer in steps of 3 while k walks
                // the stored x/y pairs.
                for (int k = 4, j = 0, n = rec[3] * 3; j < n; j += 3, k += 2)
                {
                    int x2 = x0 + Camera.projectX(frontFace * (rec[k] << 5) + pitchCos, zOrder);
                    int y2 = y0 + Camera.projectY(rec[k + 1] << 5, zOrder);

                    screenCoords[j] = x2;
                    screenCoords[j + 1] = y2;
                }
                break;
            }
            case 5:
            {
                int baseX = 0;
                int baseY = 0;
                int baseZ = 0;
                int refDepth = 0;
                if (width != -21555)
                {
                    baseX = width;
                    baseY = height;
                    baseZ = depth;
                    // This is the z of vertex 0 in render units. It serves as the reference depth
                    // for scaling the offsets.
                    refDepth = rec[6] << 5;
                }
                for (int k = 4, j = 0, n = rec[3] * 3; j < n; j += 3, k += 3)
                {
                    int zCoord = (rec[k + 2] << 5) + zOrder;
                    int vz = rec[k + 2] << 5;
                    int vx = (rec[k] << 5) * frontFace;
                    int vy = rec[k + 1] << 5;
                    // Only vertices in front of the camera (depth above 0) get a normal
                    // projection.
                    if (zCoord > 0)
                    {
                        if (width != -21555)
                        {
                            if (baseZ != 0)
                            {
                                vx += RandomUtil.lerpLong(0, baseX, 0, vz, refDepth);
                                vy += RandomUtil.lerpLong(0, baseY, 0, vz, refDepth);
                                vz = RandomUtil.lerpLong(0, baseZ, 0, vz, refDepth);
                            }
                            // The offset can move a vertex behind the camera, so its depth is
                            // tested again.
                            if (vz + zOrder > 0)
                            {
                                int screenX = Camera.projectX(alt + vx, vz + zOrder);
                                int screenY = Camera.projectY(scy + vy, vz + zOrder);
                                screenCoords[j] = screenX + yOffset;
                                screenCoords[j + 1] = screenY + cameraOffsetX;
                                screenCoords[j + 2] = zCoord;
                            }
                            else if (useAltSize)
                            {
                                projectVertex(j, yOffset, cameraOffsetX, alt + vx, scy + vy, vz + zOrder);
                            }
                            else
                            {
                                // The -21555 marker makes line and triangle records skip any
                                // primitive that uses this vertex.
                                screenCoords[j] = -21555;
                                screenCoords[j + 1] = -21555;
                                screenCoords[j + 2] = 0;
                            }
                        }
                        else
                        {
                            screenCoords[j] = x0 + Camera.projectX(vx + pitchCos, zCoord);
                            screenCoords[j + 1] = y0 + Camera.projectY(vy, zCoord);
                            screenCoords[j + 2] = zCoord;
                        }
                    }
                    else if (useAltSize)
                    {
                        projectVertex(j, yOffset, cameraOffsetX, alt + vx, scy + vy, vz + zOrder);
                    }
                    else
                    {
                        // Behind the camera
                        screenCoords[j] = -21555;
                        screenCoords[j + 1] = -21555;
                        screenCoords[j + 2] = 0;
                    }
                }
                break;
            }
            case 6:
            case 7:
            {
                applyColor(g, elementCount, rec[1], rec[2]);
                for (int k = 4, j = 0; j < rec[3]; j++, k += 2)
                {
                    int a = rec[k] * 3;
                    int b = rec[k + 1] * 3;
                    // Only the x slot is checked for the marker. Both marker writes set x to
                    // -21555.
                    if (screenCoords[a] != -21555 && screenCoords[b] != -21555)
                        g.drawLine(screenCoords[a], screenCoords[a + 1], screenCoords[b], screenCoords[b + 1]);
                }
                break;
            }
            case 8:
            case 9:
            {
                applyColor(g, elementCount, rec[1], rec[2]);
                short triangleCount = rec[3];
                for (int k = 4, j = 0; j < triangleCount; j++, k += 3)
                {
                    int a = rec[k] * 3;
                    int b = rec[k + 1] * 3;
                    int c = rec[k + 2] * 3;
                    if (screenCoords[a] != -21555 && screenCoords[b] != -21555
                            && screenCoords[c] != -21555)
                        GraphicsHelper.drawTriangle(g,
                                screenCoords[a], screenCoords[a + 1],
                                screenCoords[b], screenCoords[b + 1],
                                screenCoords[c], screenCoords[c + 1]);
                }
                break;
            }
            case 12:
            {
                short spriteIndex = rec[1];
                // Negative frame values and anything nearer than 4096 are not drawn. sprites has
                // to cover index spriteIndex.
                if (sprites[spriteIndex] != null && rec[2] >= 0 && zOrder >= 4096)
                {
                    int sx = x0 + Camera.projectX(frontFace * (rec[3] << 5) + pitchCos, zOrder);
                    int sy = y0 + Camera.projectY(rec[4] << 5, zOrder);
                    short frameIdx = rec[2];

                    // Bit 14 of the frame value selects an animation sequence instead of a single
                    // frame.
                    if ((frameIdx & 0x4000) != 0)
                    {
                        // Animated: pick the sequence frame that matches the scene's frame counter
                        int sequence = frameIdx & ~0x4000;
                        AnimatedSprite sprite = sprites[spriteIndex];
                        int scale = rec[5] & 0xffff;
                        int frameCounter = scene.elapsedTime;
                        short[] anim = sprite.getFrameData();
                        int entry = TileMap.getDataOffset(anim) + (sequence << 1);
                        short frameCount = anim[entry + 1];
                        short frameStart = anim[entry];
                        int totalTime = 0;
                        for (int f = 0; f < frameCount; f++)
                        {
                            totalTime += anim[frameStart + (f << 1) + 1];
                        }
                        // The result wraps the counter into one loop of the sequence. totalTime
                        // must not be zero, or the modulo throws.
                        int time = frameCounter % totalTime;
                        int elapsed = 0;
                        for (int f = 0; f < frameCount; f++)
                        {
                            int frameEntry = frameStart + (f << 1);
                            short duration = anim[frameEntry + 1];
                            // A frame runs from its start tick up to, not including, the next
                            // frame's start.
                            if (elapsed <= time && time < elapsed + duration)
                            {
                                sprite.draw(g, anim[frameEntry], sx, sy, zOrder, scale);
                                break;
                            }
                            elapsed += duration;
                        }
                    }
                    else
                    {
                        sprites[spriteIndex].drawFrame(g, frameIdx, sx, sy, zOrder, rec[5] & 0xffff, 255, false, false);
                    }
                }
            }
                break;
            case 14:
            {
                int x1 = x0 + Camera.projectX(frontFace * (rec[5] << 5) + pitchCos, zOrder);
                int x2 = x0 + Camera.projectX(frontFace * (rec[7] << 5) + pitchCos, zOrder);

                int y1 = y0 + Camera.projectY(rec[6] << 5, zOrder);
                int y2 = y0 + Camera.projectY(rec[8] << 5, zOrder);

                // hW and hH are the projected border sizes, measured relative to the projected
                // center.
                int hW = Camera.projectX((rec[9] << 5) + pitchCos, zOrder) - centerX;
                int hH = Math.abs(Camera.projectY(rec[10] << 5, zOrder) - centerY);

                // Left and right vertical edge bars
                applyColor(g, elementCount, rec[1], rec[2]);
                g.fillRect(x1 - hW, y2, hW, y1 - y2);
                g.fillRect(x2, y2, hW, y1 - y2);

                // Top and bottom edges
                applyColor(g, elementCount, rec[3], rec[4]);
                g.fillRect(x1 - hW, y2 - hH, x2 - x1 + (hW << 1), hH);
                g.fillRect(x1 - hW, y1, x2 - x1 + (hW << 1), hH);

                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Project a vertex that lies at or behind the camera plane with a fixed
     * reference distance and store it in the shared projection buffer.
     */
    private static void projectVertex(int idx, int sx, int sy, int vx, int vy, int vz) {
        // 8192 is the reference distance. The mulDiv steps scale x and y by 24576 over (24576 -
        // vzRel).
        int vzRel = vz - 8192;

        int sumX = Camera.centerX;
        int sumY = Camera.centerY;

        int xRel = FixedMath.mulDiv(vx - sumX, 24576, 24576 - vzRel);
        int yRel = FixedMath.mulDiv(vy - sumY, 24576, 24576 - vzRel);
        int half = Camera.viewHeight / 2;
        // This maps to pixels, where 8192 units correspond to half the view width.
        int xRel2 = (int) ((long) half * xRel / 8192);
        int yRel2 = (int) ((long) half * yRel / 8192);
        int anchorX = (int) ((long) xRel2 * (24576 - vzRel) / 24576) + half;
        int anchorY = half - (int) ((long) yRel2 * (24576 - vzRel) / 24576);

        int outX = anchorX + sx;
        int outY = anchorY + sy;

        screenCoords[idx] = outX;
        screenCoords[idx + 1] = outY;
        screenCoords[idx + 2] = vz;
    }

    /**
     * Blend the record's color with the scene color and set it on the graphics context.
     */
    private static final void applyColor(Graphics g,
                                          int alpha,
                                          int colorA, int colorB) {
        // colorA gives the upper 16 bits and colorB the lower 16 bits. Example: 0x00FF and 0x8000
        // give 0xFF8000.
        int color = (colorA << 16) | (colorB & 0xFFFF);
        // The blend runs from the record color toward the scene color by alpha, on a 4096 scale.
        color = RandomUtil.blendColor(color, TrackScene.renderParams[24], 0, alpha, 4096);
        g.setColor(color);
    }

    /**
     * Measure the extent of this object from its first vertex list record.
     * Opcode 5: distance between the z of the first and third vertex (0 when complexAxis is set).
     * Opcode 4: distance between two vertices along y (complexAxis) or x.
     */
    private int measureExtent(boolean complexAxis)
    {
        int slotCount = slots.length;
        for (int i = 0; i < slotCount; i++) {
            short[] rec = (short[]) slots[i];
            if (rec == null) continue;
            if (rec[0] == 5)
            {
                if (complexAxis) return 0;
                // This is the z of vertex 0 minus the z of vertex 2, at 32x scale. It assumes at
                // least three vertices.
                return Math.abs((rec[6] << 5) - (rec[12] << 5));
            }
            if (rec[0] == 4)
            {
                if (complexAxis)
                {
                    // This is the y distance between vertices 0 and 1 of a 2D list.
                    return Math.abs((rec[5] << 5) - (rec[7] << 5));
                }
                else
                {
                    // This is the x distance between vertices 0 and 2 of a 2D list.
                    return Math.abs((rec[4] << 5) - (rec[8] << 5));
                }
            }
        }
        return 0;
    }

    /** Get the cached extent, or measure it when no cache exists. */
    public static final int getWidth(int objectId)   { return extentX != null ? extentX[objectId] : TrackScene.objectDefs[objectId].measureExtent(false); }
    public static final int getHeight(int objectId)  { return extentY != null ? extentY[objectId] : TrackScene.objectDefs[objectId].measureExtent(true); }

    /**
     * Get the appearance selector for an object, or -1 if there is no such object.
     */
    static final int getAppearance(int objectId) {
        if (objectId >= 0 && objectId < TrackScene.objectDefs.length && TrackScene.objectDefs[objectId] != null) {
            Model3D def = TrackScene.objectDefs[objectId];
            // This reads slot 0 as a short array, so the header must be the first record. The low
            // 12 bits are the selector.
            return ((short[]) def.slots[0])[2] & 0x0FFF;
        }
        return -1;
    }

    /**
     * Compute the flag bits for this object. With saveSmall set, computes the
     * root flag and caches the extents; otherwise evaluates the header bounds.
     */
    private void computeFlags(int objectId, boolean saveSmall) {
        if(saveSmall) {
            int appearance = getAppearance(objectId);
            // Bit 2 marks an object whose appearance selector plus the 12 reserved IDs points at
            // itself. Example: selector 3 at ID 15.
            if (appearance > 0 && appearance + 12 == objectId)
                flags[objectId] |= 1 << 2;
            extentX[objectId] = measureExtent(false);
            extentY[objectId] = measureExtent(true);
            return;
        }
        int slotCount = slots.length;
        for (int i = 0; i < slotCount; i++)
        {
            short[] rec = (short[]) slots[i];
            if (rec == null || rec[0] != 0)
                continue;

            // bit 1: deep along z
            if ((rec[8] << 5) - (rec[7] << 5) > 65536)
                flags[objectId] |= 2;

            // bit 4: large in both x and y
            if ((rec[6] << 5) - (rec[4] << 5) > 61440 && (rec[5] << 5) - (rec[3] << 5) > 40960)
                flags[objectId] |= 1 << 4;
            // bit 5: much wider in y than in x
            if ((rec[5] << 5) - (rec[3] << 5) > 8 * ((rec[6] << 5) - (rec[4] << 5)))
                flags[objectId] |= 1 << 5;
        }
        // bit 3: the object contains a 3D vertex list
        if (((short[]) slots[0])[9] != 0) flags[objectId] |= 1 << 3;
    }

    /** Check if the object is deep along z (bit 1). */
    public static final boolean isWide(int objectId) { return (flags[objectId] & 2) != 0; }

    /** Check if the object is much wider in y than in x (bit 5). */
    public static final boolean isSkewed(int objectId) { return (flags[objectId] & (1 << 5)) != 0; }

    /** Check if the appearance selector points at this object itself (bit 2). */
    public static final boolean isRootObject(int objectId) { return (flags[objectId] & (1 << 2)) != 0; }

    /** Check if the object contains a 3D vertex list (bit 3). */
    public static final boolean hasAnimation(int objectId) { return (flags[objectId] & (1 << 3)) != 0; }
}
