/*
 * Builds and draws a pseudo-3D race road from per-tile geometry, where each tile has a length, a
 * signed curve radius, a signed slope radius and surface flags, and from object placements read
 * from a track stream. The call order matters: initRace allocates the draw list and the VectorMath
 * vector stack; loadTrackData opens the stream and reads the tiles and objects; buildTrack keeps
 * reading the same stream, closes it, and sets renderParams, which loadGroundTiles needs for
 * shading. Each frame, updatePosition finds the camera tile, maps every screen row to a road depth
 * and position, and fills a depth-sorted draw list. paintTrack then turns those row arrays and
 * that list into the background, the road bands, the rails, the ground bitmaps and the objects.
 * Vectors are taken from VectorMath (pop, newVector, cloneVec) and handed back with push inside
 * the same method.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public abstract class TrackScene extends GameState {
   /**
    * Added to by updatePosition's delta each frame and set back to 0 by resetPosition.
    */
   public int elapsedTime;
   public static short[] tileIndexTable = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
   /**
    * Start grid built by buildTrack, two ints per car for six cars: the even index holds the
    * lateral start times 8 (mul12 by 32768), the odd index holds the distance from the lap start.
    */
   static int[] gridPositions;
   /**
    * Per-tile arrays are indexed by tile id, which is a value taken from lapTiles, not a lap
    * position. Lengths are read from the stream and scaled by 150/100.
    */
   int[] tileLengths;
   private int[] tileSlopes;
   /**
    * A signed curve radius, where 0 means straight. Its sign picks the turn direction in
    * applyCurve and curveDelta.
    */
   int[] tileCurves;
   /**
    * For each tile, the running sum of length/slope over the tiles before it. Sums inside (-128,
    * 128) are stored as 0.
    */
   private int[] tileOffsets;
   /**
    * Bit flags per tile. Bits 4/16/64/1024/256/4096 describe the left side, and
    * 8/32/128/2048/512/8192 the right side. Bits 1 and 2 mark a hazard lane at the left and right
    * edge. Bits 16384 and 32768 add a rail on the left and right.
    */
   private int[] tileFlags;
   private int backgroundY;
   private int roadWidth;
   /**
    * A position in lapTiles, not a tile id. currentTileType() turns it into the tile id.
    */
   int currentTile;
   /**
    * Distance of the camera target into the tile at currentTile. It can be negative right after
    * resetPosition.
    */
   private int tileProgress;
   /**
    * Distance from the lap start to the start of the current tile, as found by updatePosition's
    * search loop.
    */
   private int tileStart;
   /**
    * Sum of the tile lengths over one lap. initRace sets it to 0 and buildTrack adds to it, so it
    * is only valid after buildTrack.
    */
   int trackLength;
   /**
    * Tile ids in lap order. Its length is the number of lap positions.
    */
   byte[] lapTiles;
   /**
    * The yaw step that applyCurve last computed for a tile whose id equals the current tile's id.
    */
   private int playerOffset;
   /**
    * Sprite sheet whose frames are tiled across the screen as background strips by drawStripes.
    */
   private TileMap roadSprite;
   /**
    * Bottom edge (y plus height) of the back strip frame. It is used to limit how far the horizon
    * fill extends.
    */
   private int hudHeight;
   /**
    * Frame indices in roadSprite for the three background strips. loadCarSprite sets them to 2, 0
    * and 1 for every track group.
    */
   private int backCameraIndex;
   private int sideCameraIndex;
   private int frontCameraIndex;
   /**
    * Horizontal scroll of the background in 12-bit fixed point, which paintTrack shifts right by
    * 12. It is moved on curved tiles, cameraX at half the rate of cameraY.
    */
   private int cameraX;
   private int cameraY;
   private int[] pointsTable;
   /**
    * 26 ints read by buildTrack. Index 24 is the colour everything is blended toward with distance
    * (its top byte also caps shadeFor). Indices 4 to 15 are the verge colours chosen by rowColor,
    * and 20 to 22 are rail colours.
    */
   public static int[] renderParams;
   /**
    * One pre-scaled ground bitmap per screen row from the bottom up to the far-depth horizon.
    * rowLayers chooses which one each row uses.
    */
   private Bitmap[] groundLayers;
   /**
    * Depth that splits object drawing. Objects at or beyond it are drawn before the road surface,
    * and nearer ones after it. It is forced to 368640 when every row computation succeeded.
    */
   private int roadFarZ;
   /**
    * Row arrays are indexed by screen row counted from the bottom, so row 0 is the line at
    * screenBottom. updatePosition fills them for the current frame.
    */
   private int[] rowPositions;
   private int[] rowScales;
   private int[] rowDistances;
   private byte[] rowTiles;
   /**
    * Screen x of the road centre for each row, or -21555 when the road could not be placed on that
    * row.
    */
   private short[] rowOffsetsX;
   /**
    * Index 0 to 3 (4 after paintTrack's adjustment) used as the source y inside the ground bitmap,
    * which produces the moving stripe pattern.
    */
   private short[] rowKinds;
   private short[] rowLayers;
   /**
    * Number of bottom rows that show road this frame. It is at least 1 after updatePosition.
    */
   private int visibleRows;
   /**
    * Highest screen row covered by road or by a placed object. paintTrack fills the background up
    * to it.
    */
   private int topRow;
   /**
    * Scratch triple holding the screen or world offset toward a linked object. It is passed to
    * placeObject and stored in draw-list fields 5 to 7.
    */
   private int[] objOffset = new int[3];
   private short[] objKinds;
   /**
    * Lateral position of each object, computed as (lane << 15) / 15, so lane 15 gives 32768, lane
    * -15 gives -32768 and lane 5 gives 10922.
    */
   int[] objPositions;
   public int[] objDistances;
   /**
    * Index of the object this one is chained to after the sort, or -1. countObjects creates these
    * chains for generated filler objects.
    */
   private short[] objLinks;
   /**
    * The draw-list slot each object got this frame, or -1. Linked objects read their partner's
    * slot to build offsets.
    */
   private short[] objSlots;
   /**
    * Range of object indices whose objSlots were set last frame, so the next frame clears only
    * that range. A dirtyFrom equal to objSlots.length means the range is empty.
    */
   private int dirtyFrom;
   private int dirtyTo;
   /**
    * For each tile id, the first and last index of its objects in the sorted arrays, or -1. The
    * range is contiguous because buildTrack sorts by tile first.
    */
   short[] tileFirstObj;
   short[] tileLastObj;
   /**
    * Trigger points as tile, distance and kind. fillRowsFrom fires Display.engine.onNavigate(kind,
    * index + 1, car) when a car's covered distance includes one.
    */
   private byte[] markTiles;
   private int[] markDistances;
   private byte[] markKinds;
   /**
    * Eight sprite slots indexed by mesh group. loadObjectMeshes fills only groups 3 to 7.
    */
   private AnimatedSprite[] objectMeshes;
   /**
    * Marks each object type present on the loaded track. Types must be below 87.
    */
   public boolean[] typeSeen;
   // 18 ints per entry: screen x, y, z, type, lane, link offsets (5-7), id, footprint z/x (9-12), view angles (13-14), world position (15-17)
   private int[] drawList;
   /**
    * The draw list fills forward from slot 0 (drawCount) and backward from slot 44 (extraCount).
    * The two together may not exceed 45 entries, which is 810 / 18.
    */
   private int drawCount;
   private int extraCount;
   /**
    * Model definitions indexed by object type. drawObjects reads types 12 to 86.
    */
   public static Model3D[] objectDefs;
   /**
    * Last square-root results from the slope and curve helpers. They are reset to -1 around every
    * tile step together with FixedMath.cachedValue.
    */
   private int lastSlope;
   private int lastCurve;
   private int lastOffset;
   private int[] checkpoints;
   /**
    * Hand-off from loadTrackData to buildTrack: raw object data, its count, the lap tile count and
    * the open stream. buildTrack clears the stream and the raw data when it finishes.
    */
   private int objDefCount;
   private int tileCount;
   private int[] rawObjects;
   private DataInputStream reader;
   /**
    * Scratch entry of 18 ints used to swap draw-list entries during the depth sort.
    */
   private int[] swapBuffer = new int[18];
   /**
    * Angle of the current segment start around the curve centre, set by placeObjectScaled.
    * updatePosition subtracts it when turning a row depth into an arc length.
    */
   private int sideAngle;
   /**
    * Per-4096-unit offset table, built on first use, that makes the edges of the flag 1024/2048
    * verge strips wobble. Each entry is multiplied by 3276.
    */
   private short[] stripeShades;
   /**
    * Object types that drawObjects skips. All entries start false.
    */
   private static boolean[] hiddenTypes = new boolean[87];

   /**
    * Prepares per-race state. It must run before updatePosition, which needs drawList and the
    * vector stack.
    */
   public final void initRace() {
      AnimatedSprite.maxBufferArea = 0;
      AnimatedSprite.targetBuffer = null;
      this.resetCamera();
      this.trackLength = 0;
      // 45 entries of 18 ints each, matching placeObject's limit of 45.
      this.drawList = new int[810];
      int initialCount = 15;
      // A pool of 15 three-int vectors with stackTop at the last index. Methods below pop vectors
      // from it and push them back, so nested use must stay within 15.
      VectorMath.stack = new int[15][];

      for (int i = 0; i < initialCount; i++) {
         VectorMath.stack[i] = new int[3];
      }

      VectorMath.stackTop = VectorMath.stack.length - 1;
      this.resetState();
   }

   /**
    * Drops every per-track array, including Model3D's static tables. Until the load methods run
    * again, updatePosition and paintTrack would dereference null arrays.
    */
   protected final void releaseResources() {
      this.lapTiles = null;
      this.tileLengths = null;
      this.tileCurves = null;
      this.tileSlopes = null;
      this.drawList = null;
      this.tileFirstObj = null;
      this.tileLastObj = null;
      this.checkpoints = null;
      this.groundLayers = null;
      this.objDistances = null;
      this.objKinds = null;
      this.objPositions = null;
      Model3D.flags = null;
      Model3D.extentX = null;
      Model3D.extentY = null;
      this.objLinks = null;
      this.objSlots = null;
      this.markTiles = null;
      this.markDistances = null;
      this.markKinds = null;
      this.objectMeshes = null;
      this.rowOffsetsX = null;
      this.rowKinds = null;
      this.rowLayers = null;
      this.rowTiles = null;
      this.rowPositions = null;
      this.rowScales = null;
      this.roadSprite = null;
      this.rowDistances = null;
      this.pointsTable = null;
      this.releaseState();
   }

   /**
    * Maps a depth to a fog amount. The depth is divided by the far limit 368640 in 12-bit fixed
    * point, clamped at 4096 (one), and passed to RandomUtil.lerp together with the top byte of
    * renderParams[24].
    */
   private static int shadeFor(int distance) {
      int shade = FixedMath.div12(distance, 368640);
      if (shade > 4096) {
         shade = 4096;
      }

      return RandomUtil.lerp(0, shade, 0, renderParams[24] >> 24 & 255, 255);
   }

   /**
    * Must run after buildTrack, because shadeFor and the Bitmap constructor read renderParams[24].
    * Track ids are grouped by fives (0 to 4, 5 to 9, ...) to choose the asphalt image. Ids outside
    * 0 to 19 leave the file name null.
    */
   protected final void loadGroundTiles(int trackId) {
      // One layer for each screen row from the bottom up to where depth 368640 projects,
      // inclusive.
      int count = Camera.viewHeight - Camera.projectY(0, 368640) + 1;
      this.groundLayers = new Bitmap[count];
      String asphaltFile = null;
      if (trackId == 0 || trackId == 1 || trackId == 2 || trackId == 3 || trackId == 4) {
         asphaltFile = "?013?";
      } else if (trackId == 5 || trackId == 6 || trackId == 7 || trackId == 8 || trackId == 9) {
         asphaltFile = "/track01asphalt.png";
      } else if (trackId == 10 || trackId == 11 || trackId == 12 || trackId == 13 || trackId == 14) {
         asphaltFile = "/track02asphalt.png";
      } else if (trackId == 15 || trackId == 16 || trackId == 17 || trackId == 18 || trackId == 19) {
         asphaltFile = "/track03asphalt.png";
      }

      byte[] baseData = ResourceLoader.loadBytes(asphaltFile);

      for (int i = 0; i < count; i++) {
         // Each layer gets its own copy of the image bytes, so the layers are built independently
         // from one source.
         byte[] data = new byte[baseData.length];
         System.arraycopy(baseData, 0, data, 0, baseData.length);
         // Depth seen at this row. scale is 16384 divided by that depth (divideSafe) and then
         // doubled by the *32768/16384 step, so nearer rows get larger bitmaps.
         int depth = Camera.unprojectY(Camera.viewHeight - i, 0);
         int scale = Camera.divideSafe(16384, depth);
         scale = scale * 32768 / 16384;
         int shade = shadeFor(depth);
         this.groundLayers[i] = new Bitmap(data, scale, 4096, renderParams[24], shade, true, -1, -1);
         if (i == 0) {
            int width = this.groundLayers[0].image.getWidth();
            // The road width comes from the nearest layer: image width in 12-bit fixed point,
            // doubled, then divided by that layer's scale and by viewHeight. steerDirection later
            // multiplies it by 8 to get the half width.
            this.roadWidth = width << 12;
            this.roadWidth <<= 1;
            this.roadWidth = FixedMath.div12(this.roadWidth, scale);
            this.roadWidth = FixedMath.div12(this.roadWidth, Camera.viewHeight << 12);
         }
      }

      this.rowOffsetsX = new short[Camera.viewHeight];
      this.rowKinds = new short[Camera.viewHeight];
      this.rowLayers = new short[Camera.viewHeight];
      this.rowTiles = new byte[Camera.viewHeight];
      this.rowPositions = new int[Camera.viewHeight];
      this.rowScales = new int[Camera.viewHeight];
      this.rowDistances = new int[Camera.viewHeight];
   }

   /**
    * Loads the background strip sprite sheet (roadSprite) for the track's group of five, and
    * records which frames serve as front, base and back strips.
    */
   protected final void loadCarSprite(int trackId) {
      String asphaltFile = null;
      String trackFile = null;
      if (trackId == 0 || trackId == 1 || trackId == 2 || trackId == 3 || trackId == 4) {
         trackFile = "?41?";
         asphaltFile = "?43?";
         this.backCameraIndex = 2;
         this.sideCameraIndex = 0;
         this.frontCameraIndex = 1;
      } else if (trackId == 5 || trackId == 6 || trackId == 7 || trackId == 8 || trackId == 9) {
         trackFile = "?51?";
         asphaltFile = "?53?";
         this.backCameraIndex = 2;
         this.sideCameraIndex = 0;
         this.frontCameraIndex = 1;
      } else if (trackId == 10 || trackId == 11 || trackId == 12 || trackId == 13 || trackId == 14) {
         trackFile = "?61?";
         asphaltFile = "?63?";
         this.backCameraIndex = 2;
         this.sideCameraIndex = 0;
         this.frontCameraIndex = 1;
      } else if (trackId == 15 || trackId == 16 || trackId == 17 || trackId == 18 || trackId == 19) {
         trackFile = "?71?";
         asphaltFile = "?73?";
         this.backCameraIndex = 2;
         this.sideCameraIndex = 0;
         this.frontCameraIndex = 1;
      }

      this.roadSprite = TileMap.load(trackFile, asphaltFile, -1);
      if (this.backCameraIndex >= 0) {
         // hudHeight becomes y plus height of the back strip frame, as written into frameRect.
         this.roadSprite.getFrameRect(this.backCameraIndex, this.frameRect);
         this.hudHeight = this.frameRect[1] + this.frameRect[3];
      } else {
         this.roadSprite.getFrameRect(0, this.frameRect);
         this.hudHeight = this.frameRect[1] + this.frameRect[3];
      }
   }

   /**
    * counts must have at least 8 entries. A non-zero count loads a mesh only for groups 3 to 7.
    * Groups 0 to 2 stay null whatever their count, and each loaded sprite starts on frame 0.
    */
   public final void loadObjectMeshes(int[] counts) {
      this.objectMeshes = new AnimatedSprite[8];

      for (int i = 0; i < 8; i++) {
         if (counts[i] != 0) {
            String meshes = null;
            String mappings = null;
            if (i == 7) {
               meshes = "?80?";
               mappings = "?81?,?82?,?83?,?84?,?85?,?86?";
            } else if (i == 3) {
               meshes = "?40?";
               mappings = "?42?";
            } else if (i == 4) {
               meshes = "?50?";
               mappings = "?52?";
            } else if (i == 5) {
               meshes = "?60?";
               mappings = "?62?";
            } else if (i == 6) {
               meshes = "?70?";
               mappings = "?72?";
            }

            if (meshes != null) {
               this.objectMeshes[i] = new AnimatedSprite(meshes, mappings, 4096, counts[i], counts[i], 7, -1);
               this.objectMeshes[i].setFrame(0);
            }
         }
      }
   }

   /**
    * Reads the first part of the track stream and leaves the stream open in reader for buildTrack.
    * Any exception is caught and ignored, which leaves the fields as far as they had been set.
    */
   protected final void loadTrackData(int trackId) {
      // Track group 0 to 3 for ids 0 to 19. updatePosition uses group 3 to switch the road stripe
      // period.
      Display.engine.trackGroup = trackId / 5;

      try {
         String file = null;
         if (trackId == 0) {
            file = "?30?";
         } else if (trackId == 1) {
            file = "?31?";
         } else if (trackId == 2) {
            file = "?32?";
         } else if (trackId == 3) {
            file = "?33?";
         } else if (trackId == 4) {
            file = "?34?";
         } else if (trackId == 5) {
            file = "?35?";
         } else if (trackId == 6) {
            file = "?36?";
         } else if (trackId == 7) {
            file = "?37?";
         } else if (trackId == 8) {
            file = "?38?";
         } else if (trackId == 9) {
            file = "?39?";
         } else if (trackId == 10) {
            file = "?310?";
         } else if (trackId == 11) {
            file = "?311?";
         } else if (trackId == 12) {
            file = "?312?";
         } else if (trackId == 13) {
            file = "?313?";
         } else if (trackId == 14) {
            file = "?314?";
         } else if (trackId == 15) {
            file = "?315?";
         } else if (trackId == 16) {
            file = "?316?";
         } else if (trackId == 17) {
            file = "?317?";
         } else if (trackId == 18) {
            file = "?318?";
         } else if (trackId == 19) {
            file = "?319?";
         }

         DataInputStream stream = ResourceLoader.openStream(file);
         // Stream layout: lap tile count byte, then one tile id byte per lap position. The object
         // range arrays get one spare entry beyond that count.
         int tileCountValue = stream.readUnsignedByte();
         this.lapTiles = new byte[tileCountValue];

         for (int i = 0; i < tileCountValue; i++) {
            this.lapTiles[i] = stream.readByte();
         }

         this.tileFirstObj = new short[tileCountValue + 1];
         this.tileLastObj = new short[tileCountValue + 1];

         for (int i = 0; i < tileCountValue + 1; i++) {
            this.tileFirstObj[i] = -1;
            this.tileLastObj[i] = -1;
         }

         // A length-prefixed byte block that is read and kept only locally.
         byte[] cameraData = new byte[stream.readUnsignedByte()];

         for (int i = 0; i < cameraData.length; i++) {
            cameraData[i] = stream.readByte();
         }

         // Per tile: one skipped byte, then flags, curve, slope and length as ints. Length, curve
         // and slope are each scaled by 150/100, so a length of 1000 becomes 1500.
         int chunkCount = stream.readUnsignedByte();
         this.tileLengths = new int[chunkCount];
         this.tileCurves = new int[chunkCount];
         this.tileSlopes = new int[chunkCount];
         this.tileOffsets = new int[chunkCount];
         this.tileFlags = new int[chunkCount];

         for (int i = 0; i < chunkCount; i++) {
            stream.readUnsignedByte();
            this.tileFlags[i] = stream.readInt();
            int curveA = stream.readInt();
            int slopeA = stream.readInt();
            int lengthA = stream.readInt();
            this.tileLengths[i] = lengthA * 150 / 100;
            this.tileCurves[i] = curveA * 150 / 100;
            // A curved tile's length is capped at mul12(|curve|, 19302). For example, a curve of
            // 40960 caps the length at 40960 * 19302 >> 12 = 193020.
            if (curveA != 0) {
               int maxLength = Math.abs(this.tileCurves[i]);
               int limit = FixedMath.mul12(maxLength, 19302);
               if (this.tileLengths[i] > limit) {
                  this.tileLengths[i] = limit;
               }
            }

            this.tileSlopes[i] = slopeA * 150 / 100;
         }

         // offset is stored before tile i adds its own length/slope, so each tile gets the sum
         // over the tiles before it. Small sums are zeroed.
         int offset = 0;

         for (int i = 0; i < chunkCount; i++) {
            if (-128 < offset && offset < 128) {
               this.tileOffsets[i] = 0;
            } else {
               this.tileOffsets[i] = offset;
            }

            if (this.tileSlopes[i] != 0) {
               offset += FixedMath.div12(this.tileLengths[i], this.tileSlopes[i]);
            }
         }

         // Objects are stored column by column: all types, then all lanes (signed), then all tile
         // ids, then all distances. Each object occupies 7 ints: 0 type, 1 lane, 2 distance, 3
         // tile, 4 link, 5 original index, 6 not filled here.
         short objectCount = stream.readShort();
         int[] objects = new int[objectCount * 7];
         this.typeSeen = new boolean[87];

         for (int i = 0; i < objectCount * 7; i += 7) {
            objects[i] = stream.readUnsignedByte();
         }

         for (int i = 0; i < objectCount * 7; i += 7) {
            objects[i + 1] = stream.readByte();
         }

         for (int i = 0; i < objectCount * 7; i += 7) {
            objects[i + 3] = stream.readUnsignedByte();
         }

         for (int i = 0; i < objectCount * 7; i += 7) {
            objects[i + 2] = stream.readShort();
         }

         for (int i = 0; i < objectCount * 7; i += 7) {
            int type = objects[i];
            this.typeSeen[type] = true;
            int tile = objects[i + 3];
            int tileLength = this.tileLengths[tile];
            // Stored distances are fractions of 32768 of the tile length. 16384 on a tile of
            // length 8000 becomes 4000. The long cast keeps the product from overflowing.
            objects[i + 2] = (int)((long)objects[i + 2] * tileLength / 32768L);
            // Types 12 to 15 are counted in markerCount, which buildTrack uses to size the marker
            // arrays.
            if (type == 12 || type == 13 || type == 14 || type == 15) {
               super.markerCount++;
            }
         }

         this.objDefCount = objectCount;
         this.rawObjects = objects;
         this.tileCount = tileCountValue;
         this.reader = stream;
      } catch (Exception e) {
      }
   }

   /**
    * Must follow loadTrackData because it keeps reading the same stream. The stream is closed and
    * the hand-off fields are cleared in the finally block, even on failure. Any exception is
    * swallowed by the outer catch.
    */
   public final void buildTrack() {
      int[] raw = this.rawObjects;
      int rawCount = this.objDefCount;
      int tiles = this.tileCount;
      DataInputStream in = this.reader;

      try {
         try {
            // The first pass only counts the filler objects countObjects would add, so the array
            // can be sized. The second pass writes them after the rawCount originals.
            int total = this.countObjects(raw, rawCount, true);
            int[] sorted = new int[total * 7];
            System.arraycopy(raw, 0, sorted, 0, rawCount * 7);
            System.gc();

            // Every entry starts without a link (-1) and records its pre-sort index in field 5,
            // which the link remapping after the sort relies on.
            for (int i = 0; i < total; i++) {
               sorted[i * 7 + 4] = -1;
               sorted[i * 7 + 5] = i;
            }

            this.objDistances = new int[total];
            this.objKinds = new short[total];
            this.objPositions = new int[total];
            this.objLinks = new short[total];
            this.objSlots = new short[total];
            this.objectCursor = 0;
            this.countObjects(sorted, rawCount, false);
            // Two bytes are skipped here.
            in.readByte();
            in.readByte();
            gridPositions = new int[12];
            int lastTile = this.lapTiles.length - 1;

            // Six start slots in rows of two. car / 2 moves each row back by 20480 from the end of
            // the finish tile: cars 0 and 1 at the full length, 2 and 3 at length - 20480, 4 and 5
            // at length - 40960. Even cars start at x 2720 and odd cars at -2720.
            for (int car = 0; car < 6; car++) {
               int[] start = new int[2];
               int finishTile = (this.lapTiles != null ? this.lapTiles.length : 0) - 1;
               int finishLength = this.tileLengths[finishTile];
               int startZ = finishLength - car / 2 * 20480;
               int startX;
               if (car % 2 == 0) {
                  startX = 2720;
               } else {
                  startX = -2720;
               }

               // On car type three, every car starts level with the finish length and cars 0, 1
               // and 2 take x 0, -2720 and 2720. On car type one, all cars start at x 0.
               if (Display.engine.isCarTypeThree()) {
                  startZ = finishLength;
                  if (car == 0) {
                     startX = 0;
                  } else if (car == 1) {
                     startX = -2720;
                  } else if (car == 2) {
                     startX = 2720;
                  }
               } else if (Display.engine.isCarTypeOne()) {
                  startX = 0;
               }

               start[0] = startZ;
               start[1] = startX;
               // mul12 by 32768 multiplies by 8, so 2720 is stored as 21760.
               gridPositions[car << 1] = FixedMath.mul12(32768, start[1]);
               int lapLength = 0;

               // Adds the lengths of the lap entries before the first entry whose tile id equals
               // lapTiles.length - 1. The odd slot then gets that distance plus the start depth.
               for (int k = 0; this.lapTiles[k] != lastTile; k++) {
                  lapLength += this.tileLengths[this.lapTiles[k]];
               }

               gridPositions[(car << 1) + 1] = lapLength + start[0];
            }

            int[] tmp = new int[7];

            // order objects by tile, then distance, then type
            for (int i = 0; i < total; i++) {
               for (int j = i + 1; j < total; j++) {
                  int jOff = j * 7;
                  int iOff = i * 7;
                  // An exchange sort over whole 7-int records, ordered by tile, then distance,
                  // then type. It is O(n²) in the object count.
                  if (sorted[iOff + 3] > sorted[jOff + 3]
                     || sorted[iOff + 3] == sorted[jOff + 3] && sorted[iOff + 2] > sorted[jOff + 2]
                     || sorted[iOff + 3] == sorted[jOff + 3]
                        && sorted[iOff + 2] == sorted[jOff + 2]
                        && sorted[iOff] > sorted[jOff]) {
                     System.arraycopy(sorted, iOff, tmp, 0, 7);
                     System.arraycopy(sorted, jOff, sorted, iOff, 7);
                     System.arraycopy(tmp, 0, sorted, jOff, 7);
                  }
               }
            }

            // links still hold original indices; map them to the sorted positions
            for (int i = 0; i < total; i++) {
               // Field 5 still holds each record's pre-sort index, so a link is resolved by
               // searching for the record whose field 5 equals it.
               int link = sorted[i * 7 + 4];
               if (link >= 0) {
                  for (int j = 0; j < total; j++) {
                     if (sorted[j * 7 + 5] == link) {
                        sorted[i * 7 + 4] = j;
                        break;
                     }
                  }
               }
            }

            int markCount = 0;
            super.markerObjects = null;
            super.markerTiles = null;
            // markerObjects and markerTiles are sized from the count of types 12 to 15 made in
            // loadTrackData, and filled below in sorted order.
            if (super.markerCount > 0) {
               super.markerObjects = new int[super.markerCount];
               super.markerTiles = new int[super.markerCount];
            }

            for (int i = 0; i < total; i++) {
               int type = sorted[i * 7];
               int lane = sorted[i * 7 + 1];
               int tileAt = sorted[i * 7 + 3];
               int dist = sorted[i * 7 + 2];
               int link = sorted[i * 7 + 4];
               // Distances beyond the tile length are clamped to the length, so every object stays
               // on its own tile.
               int clampedDist = dist;
               int lenA = this.tileLengths[tileAt];
               if (dist > lenA) {
                  clampedDist = lenA;
               }

               int pos = (lane << 15) / 15;
               // The first and last index per tile are valid ranges only because the records are
               // already sorted by tile.
               if (this.tileFirstObj[tileAt] == -1) {
                  this.tileFirstObj[tileAt] = (short)i;
               }

               this.tileLastObj[tileAt] = (short)i;
               this.objDistances[i] = clampedDist;
               this.objKinds[i] = (short)type;
               this.objPositions[i] = pos;
               this.objLinks[i] = (short)link;
               this.objSlots[i] = -1;
               // With car type two, only types 12 to 15 become markers. Otherwise every type that
               // GameState.isCollectible accepts does.
               if (super.markerCount > 0
                  && (
                     !Display.engine.isCarTypeTwo()
                        ? GameState.isCollectible(sorted[i * 7])
                        : sorted[i * 7] == 12 || sorted[i * 7] == 13 || sorted[i * 7] == 14 || sorted[i * 7] == 15
                  )) {
                  super.markerObjects[markCount] = i;
                  super.markerTiles[markCount] = sorted[i * 7 + 3];
                  markCount++;
               }
            }

            // Each mark is a kind byte, a tile byte and a distance short. A tile at or beyond the
            // lap tile count is clamped to the last one with distance 0, and the distance is
            // scaled like object distances.
            short markTotal = in.readShort();
            this.markTiles = new byte[markTotal];
            this.markDistances = new int[markTotal];
            this.markKinds = new byte[markTotal];

            for (int i = 0; i < markTotal; i++) {
               int kind = in.readUnsignedByte();
               int tileV = in.readUnsignedByte();
               short dist = in.readShort();
               if (tileV >= tiles) {
                  tileV = tiles - 1;
                  dist = 0;
               }

               this.markDistances[i] = (int)((long)dist * this.tileLengths[tileV] / 32768L);
               this.markTiles[i] = (byte)tileV;
               this.markKinds[i] = (byte)kind;
            }

            // Sums tile lengths in lap order to get the length of one lap.
            for (int i = 0; i < tiles; i++) {
               int lengthSoFar = this.trackLength;
               byte tile = this.lapTiles[i];
               this.trackLength = lengthSoFar + this.tileLengths[tile];
            }

            this.pointsTable = new int[in.readUnsignedByte()];

            for (int i = 0; i < this.pointsTable.length; i++) {
               this.pointsTable[i] = in.readInt();
            }

            // renderParams is static and holds 26 ints. The loading and drawing code depends on
            // indices 4 to 15 and 20 to 24.
            renderParams = new int[26];

            for (int i = 0; i < renderParams.length; i++) {
               renderParams[i] = in.readInt();
            }

            // A byte, a boolean and a length-prefixed int block are read and not kept.
            in.readUnsignedByte();
            in.readBoolean();
            int[] extra = new int[in.readUnsignedByte()];

            for (int i = 0; i < extra.length; i++) {
               extra[i] = in.readInt();
            }

            this.checkpoints = new int[in.readUnsignedByte()];

            for (int i = 0; i < this.checkpoints.length; i++) {
               this.checkpoints[i] = in.readInt();
            }
         } finally {
            in.close();
            this.rawObjects = null;
            this.reader = null;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Counts, and when countOnly is false also writes, filler objects between pairs of linked
    * originals. It returns n plus the number added. New records go at index n and above, so the
    * scan over the first n records never sees them and both passes make the same decisions.
    * tileLengths and tileCurves must already be loaded.
    */
   private final int countObjects(int[] objects, int n, boolean countOnly) {
      int result = n;

      for (int i = 0; i < n - 1; i++) {
         int type = objects[i * 7];
         int group = Model3D.getAppearance(type);
         // An object whose appearance group is positive has a partner type group + 12. An object
         // that already is type group + 12 starts no fill.
         int link = group > 0 && group + 12 != type ? group + 12 : -1;
         if (link >= 0) {
            int step = Model3D.getWidth(link);
            int endTile = -1;
            int endPos = 0;
            int startTile = objects[i * 7 + 3];
            int startPos = objects[i * 7 + 2];
            int lane = objects[i * 7 + 1];

            for (int j = i + 1; j < n; j++) {
               int off = j * 7;
               // The partner is the next later record of the partner type on the same side of the
               // road, which holds when the product of the two lanes is not negative.
               if (objects[off] == link && objects[off + 1] * lane >= 0) {
                  endTile = objects[off + 3];
                  endPos = objects[off + 2];
                  break;
               }
            }

            // Steps from the start distance by the partner type's width until the partner's tile
            // and distance are reached. A distance past the tile end rolls over into the next tile
            // id.
            if (endTile >= 0) {
               int tileCur = startTile;
               int tileLen = this.tileLengths[tileCur];
               int lastMark = -1;

               // fill the gap between a pair of linked objects with intermediate ones
               for (int pos = startPos; tileCur != endTile || pos < endPos; pos += step) {
                  if (pos > tileLen) {
                     pos -= tileLen;
                     tileCur++;
                     tileLen = this.tileLengths[tileCur];
                  }

                  int curveVal = this.tileCurves[tileCur];
                  int lanePos = (lane << 15) / 15;
                  // A step is kept on straight tiles, or when the lane position is on the near
                  // side of the signed curve value: below it for positive curves, above it for
                  // negative ones.
                  if (curveVal == 0
                     || curveVal < 0 && curveVal - lanePos < 0
                     || curveVal > 0 && curveVal - lanePos > 0) {
                     if (!countOnly) {
                        int idx = result * 7;
                        objects[idx + 2] = pos;
                        objects[idx + 1] = lane;
                        objects[idx + 3] = tileCur;
                        objects[idx] = link;
                        // Each filler links back to the previous filler of the same fill (-1 for
                        // the first). Its index equals the field 5 value that buildTrack gave it,
                        // so the link survives remapping.
                        objects[idx + 4] = lastMark;
                        lastMark = result;
                     }

                     result++;
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Puts the camera at the player's start distance minus 20480 on the first lap position. It also
    * clears all object slots, so it must run after buildTrack has allocated objSlots.
    */
   protected final void resetPosition() {
      this.currentTile = 0;
      this.tileProgress = -20480 + super.carPositions[0][1];
      Camera.startOffset = this.tileProgress;
      this.cameraX = 0 << 12;
      this.cameraY = 0 << 12;
      this.resetState();
      this.elapsedTime = 0;

      for (int i = 0; i < this.objSlots.length; i++) {
         this.objSlots[i] = -1;
      }

      this.dirtyFrom = 0;
      this.dirtyTo = 0;
   }

   /**
    * Writes one 18-int draw-list entry and returns its slot, or -1 when the list already holds 45
    * entries, when type is -1, or when the object is culled. A culled entry's data is written but
    * the counts do not move, so the next placement overwrites it.
    */
   private int placeObject(int id, int x, int y, int z, int type, int lane, boolean fromBack, int linkSlot,
         int offsetX, int offsetY, int offsetZ, int[] world, int[] rotation) {
      if (this.drawCount + this.extraCount >= 45) {
         return -1;
      } else if (type == -1) {
         return -1;
      } else {
         int back = 0;
         int idx;
         // Entries with fromBack fill from slot 44 downward. updatePosition later moves them to
         // follow the front entries.
         if (!fromBack) {
            idx = 18 * this.drawCount;
         } else {
            back = 1;
            idx = 18 * (44 - this.extraCount);
         }

         this.drawList[idx] = x;
         this.drawList[idx + 1] = y;
         this.drawList[idx + 2] = z;
         this.drawList[idx + 3] = type;
         this.drawList[idx + 4] = lane;
         this.drawList[idx + 9] = z;
         if (world != null) {
            this.drawList[idx + 15] = world[0];
            this.drawList[idx + 16] = world[1];
            this.drawList[idx + 17] = world[2];
         }

         this.drawList[idx + 8] = id;
         // An entry with an offset but with depth at or behind zero gets the -21555 sentinel in
         // fields 5 to 7. drawObjects then skips it if it is a wide model.
         if (offsetX != 0 && this.drawList[idx + 2] <= 0) {
            this.drawList[idx + 5] = -21555;
            this.drawList[idx + 6] = -21555;
            this.drawList[idx + 7] = -21555;
         } else {
            this.drawList[idx + 5] = offsetX;
            this.drawList[idx + 6] = offsetY;
            this.drawList[idx + 7] = offsetZ;
         }

         // For model types, fields 9 to 12 hold a footprint as near/far depth and x, which the
         // depth sort uses.
         if (type >= 12) {
            if (!Model3D.isWide(type) || Model3D.hasAnimation(type)) {
               Model3D def = objectDefs[type];
               int baseZ = this.drawList[idx + 17];
               int baseX = this.drawList[idx + 15];
               int laneSide = this.drawList[idx + 4];
               int sign = 1;
               // Takes the first short[] part whose element 0 is 0. Its coordinates are shifted
               // left by 5 and offset from the world position. If no part matches, the footprint
               // collapses to the world point.
               int partCount = def.slots.length;
               int p = 0;

               while (true) {
                  if (p >= partCount) {
                     this.drawList[idx + 11] = baseX;
                     this.drawList[idx + 9] = baseZ;
                     this.drawList[idx + 12] = baseX;
                     this.drawList[idx + 10] = baseZ;
                     break;
                  }

                  short[] part = (short[])def.slots[p];
                  if (part != null && part[0] == 0) {
                     // the first bounding part gives the object's footprint
                     if (part[1] * laneSide < 0) {
                        sign = -1;
                     }

                     this.drawList[idx + 11] = sign * (part[5] << 5) + baseX;
                     this.drawList[idx + 12] = sign * (part[3] << 5) + baseX;
                     this.drawList[idx + 9] = (part[4] << 5) + baseZ;
                     this.drawList[idx + 10] = (part[6] << 5) + baseZ;
                     // For rotated objects, the far corner is turned around the near corner, using
                     // rotation[2] and rotation[0] as the two rotation factors.
                     if (rotation != null) {
                        int ox = this.drawList[idx + 12];
                        int oz = this.drawList[idx + 10];
                        int dx = this.drawList[idx + 11] - ox;
                        int dz = this.drawList[idx + 9] - oz;
                        int cs = rotation[2];
                        int sn = rotation[0];
                        int nz = FixedMath.mul12(dz, cs) - FixedMath.mul12(dx, sn) + oz;
                        this.drawList[idx + 11] = FixedMath.mul12(dx, cs) + FixedMath.mul12(dz, sn) + ox;
                        this.drawList[idx + 9] = nz;
                     }

                     break;
                  }

                  p++;
               }
            } else {
               // Wide, non-animated objects run from their own world point to the linked entry's
               // near corner. Without a link, they run back by the type's width in depth.
               this.drawList[idx + 12] = this.drawList[idx + 15];
               this.drawList[idx + 10] = this.drawList[idx + 17];
               if (linkSlot >= 0) {
                  this.drawList[idx + 11] = this.drawList[linkSlot * 18 + 12];
                  this.drawList[idx + 9] = this.drawList[linkSlot * 18 + 10];
               } else {
                  this.drawList[idx + 11] = this.drawList[idx + 12];
                  this.drawList[idx + 9] = this.drawList[idx + 10] - Model3D.getWidth(type);
               }
            }

            int far = this.drawList[idx + 11];
            int near = this.drawList[idx + 12];
            int mid = this.drawList[idx + 10] + 16384;
            // When both ends of the footprint lie on the same side of x 0, an object whose nearest
            // end is far to the side relative to its depth is dropped. nearest * viewHeight is
            // compared with (depth + 16384) * 240.
            if (id >= 0 && (far >= 0 || near <= 0) && (far <= 0 || near >= 0)) {
               int dA = far - Camera.centerX;
               int dB = near - Camera.centerX;
               int absA = dA < 0 ? -dA : dA;
               int absB = dB < 0 ? -dB : dB;
               int nearest = absA < absB ? absA : absB;
               if (nearest * Camera.viewHeight > mid * 240) {
                  return -1;
               }
            }
         }

         if (back != 0) {
            this.extraCount++;
         } else {
            this.drawCount++;
         }

         return idx / 18;
      }
   }

   /**
    * Tests the ray from the eye (x0, -16384) through (x1, y1) against the line through (x2, y2)
    * and (x3, y3). It returns 1 when the line is at or beyond the point, 0 when the line crosses
    * between the eye and the point, and -1 when the crossing is behind the eye.
    */
   private static int sideOfLine(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
      long dx = x1 - x0;
      long dy = y1 - -16384;
      long ax = x2 - x3;
      long ay = y2 - y3;
      long cx = x2 - x0;
      long cy = y2 - -16384;
      long cross = dx * ay - dy * ax;
      long sc = cx * ay - cy * ax;
      if (cross < 0L) {
         cross = -cross;
         sc = -sc;
      }

      // sc/cross is where the ray meets the line. For eye (0, -16384), point (0, 0) and a line at
      // y 16384 from x -100 to 100: cross = 3276800 and sc = 6553600, so the result is 1 and the
      // point is in front of the line.
      return sc >= cross ? 1 : (sc < 0L ? -1 : 0);
   }

   /**
    * Projects a point at a distance along a tile and a lateral lane offset into screen x, screen y
    * and depth (out), and optionally into world coordinates. The vectors base, right, up and
    * forward are the frame at the tile start. scaled applies factor to the lane, and clamp
    * compresses depth just ahead of the camera.
    */
   private void projectPoint(
      int[] out,
      int[] worldOut,
      int tile,
      int offset,
      int lane,
      int[] base,
      int[] right,
      int[] up,
      int[] forward,
      boolean scaled,
      int factor,
      boolean clamp
   ) {
      // Only on the camera's own tile is the distance measured from the camera's progress. Other
      // tiles measure from their start.
      int pos = tile == this.lapTiles[this.currentTile] ? offset - this.tileProgress : offset;
      long slopeL = this.tileSlopes[tile];
      long slopeL2 = this.tileSlopes[tile];
      long slopeSq = slopeL * slopeL2 >> 12;
      // On curves the point follows a circle: angle = distance / |curve|, and the lane shifts the
      // radius. With scaled set, the lane offset is multiplied by cos(angle) and factor before
      // being subtracted.
      if (this.tileCurves[tile] != 0) {
         int curve = this.tileCurves[tile];
         int angle = FixedMath.div12(pos, Math.abs(curve));
         int radius;
         if (scaled) {
            radius = curve - FixedMath.mulDivShift24(lane, FixedMath.cos12(angle), factor);
         } else {
            radius = curve - lane;
         }

         int sinA = FixedMath.sin12(angle);
         int along = FixedMath.mul12(Math.abs(curve), sinA);
         int alongLane = FixedMath.mul12(Math.abs(radius), sinA);
         int across = curve - FixedMath.mul12(radius, FixedMath.cos12(angle));
         // Past an angle of 6434, the along values stay at their 6434 values and the across offset
         // keeps growing linearly by radius * (angle - 6434).
         if (angle > 6434) {
            along = FixedMath.mul12(Math.abs(curve), FixedMath.sin12(6434));
            alongLane = FixedMath.mul12(Math.abs(radius), FixedMath.sin12(6434));
            int acrossAtLimit = curve - FixedMath.mul12(radius, FixedMath.cos12(6434));
            across = acrossAtLimit + FixedMath.mul12(radius, angle - 6434);
         }

         // Three vectors are popped and all three are pushed back before the branch ends.
         int[] point = VectorMath.pop();
         VectorMath.scale(forward, alongLane, point);
         int[] acrossVec = VectorMath.pop();
         VectorMath.scale(right, across, acrossVec);
         int rise = this.slopeDelta(tile, along, slopeSq);
         int[] riseVec = VectorMath.pop();
         VectorMath.scale(up, rise, riseVec);
         VectorMath.add(point, riseVec, point);
         VectorMath.push(riseVec);
         VectorMath.add(point, acrossVec, point);
         VectorMath.add(point, base, point);
         // World y and screen y both use point y + 16384 - Camera.centerY, which is the height
         // relative to the camera.
         if (worldOut != null) {
            worldOut[0] = point[0];
            worldOut[1] = point[1] + 16384 - Camera.centerY;
            worldOut[2] = point[2];
         }

         out[2] = point[2];
         out[0] = Camera.projectX(point[0], point[2]);
         int yA = point[1] + 16384 - Camera.centerY;
         out[1] = Camera.projectY(yA, point[2]);
         VectorMath.push(acrossVec);
         VectorMath.push(point);
      } else {
         int[] point = VectorMath.pop();
         VectorMath.scale(forward, pos, point);
         int rise = this.slopeDelta(tile, pos, slopeSq);
         int[] riseVec = VectorMath.pop();
         VectorMath.scale(up, rise, riseVec);
         VectorMath.add(point, riseVec, point);
         VectorMath.push(riseVec);
         VectorMath.add(point, base, point);
         if (scaled) {
            lane = FixedMath.mul12(lane, factor);
         }

         // On straight tiles the lane moves the point sideways, perpendicular to forward in the xz
         // plane, using (forward z, -forward x).
         int shiftX = forward[2] * lane >> 12;
         int negX = -forward[0];
         int shiftZ = negX * lane >> 12;
         point[0] += shiftX;
         point[2] += shiftZ;
         if (worldOut != null) {
            worldOut[0] = point[0];
            worldOut[1] = point[1] + 16384 - Camera.centerY;
            worldOut[2] = point[2];
         }

         // A depth between 16384 - carDepth and 16384 is remapped by lerpLong before projection.
         // Only out[0] and out[1] use the remapped value; out[2] keeps the true depth.
         if (clamp && point[2] < 16384 && point[2] > 16384 - super.carDepth) {
            // keep cars just in front of the camera from blowing up in size
            int clampZ = RandomUtil.lerpLong(16384, 16384 - super.carDepth * 58 / 100, 16384, point[2], 16384 - super.carDepth);
            out[0] = Camera.projectX(point[0], clampZ);
            int yB = point[1] + 16384 - Camera.centerY;
            out[1] = Camera.projectY(yB, clampZ);
            out[2] = point[2];
         } else {
            out[0] = Camera.projectX(point[0], point[2]);
            int yB = point[1] + 16384 - Camera.centerY;
            out[1] = Camera.projectY(yB, point[2]);
            out[2] = point[2];
         }

         VectorMath.push(point);
      }
   }

   /**
    * Advances the frame vectors over a tile of the given length. Curves rotate forward and right
    * about Y by length/|curve|, with the sign set by the curve direction. Slopes rotate forward
    * and up about X the same way. It returns only the yaw step, which callers add up to stop after
    * a total of ±9651.
    */
   private int applyCurve(int tile, int[] right, int[] up, int[] forward, int amount) {
      int turn = 0;
      if (this.tileCurves[tile] != 0 && right != null) {
         int curve = this.tileCurves[tile];
         int delta = FixedMath.div12(amount, Math.abs(curve));
         if (curve < 0) {
            delta = -delta;
         }

         turn = delta;
         // The id comparison means any lap position using the current tile's id updates
         // playerOffset.
         if (tile == this.currentTileType()) {
            this.playerOffset = delta;
         }

         int[] tmp = VectorMath.cloneVec(forward);
         VectorMath.rotateY(tmp, delta, forward);
         VectorMath.copyVec(right, tmp);
         VectorMath.rotateY(tmp, delta, right);
         VectorMath.push(tmp);
      }

      if (this.tileSlopes[tile] != 0) {
         int slope = this.tileSlopes[tile];
         int delta = FixedMath.div12(amount, Math.abs(slope));
         if (slope > 0) {
            delta = -delta;
         }

         int[] tmp = VectorMath.cloneVec(forward);
         VectorMath.rotateX(tmp, delta, forward);
         VectorMath.copyVec(up, tmp);
         VectorMath.rotateX(tmp, delta, up);
         VectorMath.push(tmp);
      }

      return turn;
   }

   /**
    * Computes the end point of a tile segment of the given length from base and the frame vectors.
    * For curves it also finds the segment's farthest depth point (far). It returns a fade factor:
    * cos of the arc, or 0 beyond 6434 when fade is set, otherwise 4096.
    */
   private int placeObjectScaled(
      int tile, int[] base, int[] right, int[] up, int[] forward, int[] end, int length, int curveArc, int curveSq,
      int slopeArc, long slopeSq, int[] far, boolean fade
   ) {
      int scale = 4096;
      // along is the forward component from scaledSize, across is the lateral offset from
      // curveDelta, and rise is the vertical offset from slopeDelta. end is base plus the three.
      int along = this.scaledSize(tile, length, curveArc, slopeArc, false);
      int[] alongVec = VectorMath.newVector(0, 0, 0);
      VectorMath.scale(forward, along, alongVec);
      int across = this.curveDelta(tile, along, curveSq);
      int[] acrossVec = VectorMath.newVector(0, 0, 0);
      if (right != null) {
         VectorMath.scale(right, across, acrossVec);
      }

      int rise = this.slopeDelta(tile, along, slopeSq);
      int[] riseVec = VectorMath.newVector(0, 0, 0);
      VectorMath.scale(up, rise, riseVec);
      VectorMath.add(alongVec, acrossVec, end);
      VectorMath.add(end, riseVec, end);
      VectorMath.add(base, end, end);
      VectorMath.push(alongVec);
      VectorMath.push(acrossVec);
      VectorMath.push(riseVec);
      if (far != null && right != null) {
         if (this.tileCurves[tile] != 0) {
            int centerZ = base[2] + FixedMath.mul12(right[2], this.tileCurves[tile]);
            int centerX = base[0] + FixedMath.mul12(right[0], this.tileCurves[tile]);
            int absCurve = Math.abs(this.tileCurves[tile]);
            // Records the start angle around the curve centre. updatePosition subtracts it from
            // each row's arc angle.
            this.sideAngle = FixedMath.arcsin12(FixedMath.div12(base[2] - centerZ, absCurve), false);
            if (fade) {
               int arc;
               if ((arc = FixedMath.mulDiv(length, 25736, curveArc)) > 6434) {
                  scale = 0;
               } else {
                  scale = FixedMath.cos12(arc);
               }
            }

            // When the curve centre's x lies between the start and end x, the arc passes its
            // deepest point inside the segment. far is then set to centre z + |curve|, with its
            // height interpolated over the arc. Otherwise far equals end.
            if ((base[0] >= centerX && centerX >= end[0] || base[0] <= centerX && centerX <= end[0])
               && (base[2] >= centerZ || centerZ <= end[2])) {
               int absDiff = Math.abs(6434 - this.sideAngle);
               int tileArc = FixedMath.div12(this.tileLengths[tile], absCurve);
               far[2] = centerZ + Math.abs(this.tileCurves[tile]);
               far[0] = centerX;
               far[1] = RandomUtil.lerpLong(base[1], end[1], 0, absDiff, tileArc);
               return scale;
            }
         }

         VectorMath.copyVec(end, far);
      }

      return scale;
   }

   /**
    * Converts an arc length into the forward chord component. curveArc is mul12(25736, radius), so
    * arc = dist / radius. With radius 40960 and dist 20480, curveArc = 257360, arc = 2048, and the
    * result is 40960 * sin(2048) in 12-bit fixed point.
    */
   private int scaledSize(int tile, int dist, int curveArc, int slopeArc, boolean extend) {
      int result;
      if (this.tileCurves[tile] != 0) {
         int absCurve = Math.abs(this.tileCurves[tile]);
         int arc;
         // Past 6434 the result is capped at the radius, or extends past it by radius *
         // sin(excess) when extend is set. Arcs under 60 keep the straight distance.
         if ((arc = FixedMath.mulDiv(dist, 25736, curveArc)) > 6434) {
            result = extend ? FixedMath.mul12(absCurve, 4096 + FixedMath.sin12(arc - 6434)) : absCurve;
         } else if (arc >= 60) {
            result = FixedMath.mul12(absCurve, FixedMath.sin12(arc));
         } else {
            result = dist;
         }
      } else {
         result = dist;
      }

      // The slope pass treats the result as a second arc, using slopeArc.
      if (this.tileSlopes[tile] != 0) {
         int absSlope = Math.abs(this.tileSlopes[tile]);
         int arc;
         if ((arc = FixedMath.mulDiv(result, 25736, slopeArc)) >= 60) {
            result = FixedMath.mul12(absSlope, FixedMath.sin12(arc));
         }
      }

      return result;
   }

   /**
    * Lateral offset of a point at forward distance dist on a circle of squared radius radiusSq:
    * |curve| - sqrt(r² - d²), negated for negative curves. With r 40960 and d 0 the offset is 0.
    */
   private int curveDelta(int tile, int dist, int radiusSq) {
      int delta = 0;
      if (this.tileCurves[tile] != 0) {
         int absCurve = Math.abs(this.tileCurves[tile]);
         int rem;
         // When dist exceeds the radius there is no point on the circle. The sentinel -1412584499
         // is returned, and updatePosition checks for it.
         if ((rem = radiusSq - FixedMath.mul12(dist, dist)) < 0) {
            return -1412584499;
         }

         int sq = FixedMath.sqrt12(rem);
         this.lastCurve = sq;
         delta = absCurve - sq;
         if (this.tileCurves[tile] < 0) {
            delta = -delta;
         }
      }

      return delta;
   }

   /**
    * Vertical counterpart of curveDelta, using the slope radius and a long squared radius. There
    * is no sentinel for distances beyond the radius.
    */
   private int slopeDelta(int tile, int dist, long radiusSq) {
      int delta = 0;
      if (this.tileSlopes[tile] != 0) {
         int absSlope = Math.abs(this.tileSlopes[tile]);
         int sq = FixedMath.sqrt64(radiusSq - FixedMath.mul12(dist, dist));
         this.lastOffset = sq;
         delta = absSlope - sq;
         if (this.tileSlopes[tile] < 0) {
            delta = -delta;
         }
      }

      return delta;
   }

   /**
    * Handles race events for one car (car -1 means car 0). It finds where the car's lapStarts
    * distance falls in the lap, fires the finish events, then walks tiles up to the car's current
    * position and fires every mark passed on the way.
    */
   private void fillRowsFrom(int source, int car) {
      if (car == -1) {
         car = 0;
      }

      int markLen = this.markKinds.length;
      int lapLen = this.lapTiles.length;
      // lap counts completed laps. The modulo values are positions within the lap. An end that
      // wrapped past the lap start gets one trackLength added, so it stays after the start.
      int lap = super.lapStarts[car][1] / this.trackLength;
      int posEndMod = this.getCarPosition(car)[1] % this.trackLength;
      int tileStartMod = super.lapStarts[car][1] % this.trackLength;
      if (posEndMod < tileStartMod) {
         posEndMod += this.trackLength;
      }

      int span = this.getCarPosition(car)[1] - super.lapStarts[car][1];
      int cum = 0;
      int lapIdx = 0;
      int i = 0;

      // Finds the lap position whose tile contains the start distance. cum ends as the distance up
      // to that tile's start.
      while (i < lapLen) {
         if ((cum += this.tileLengths[this.lapTiles[i]]) <= tileStartMod) {
            i++;
            continue;
         }

         lapIdx = i;
         cum -= this.tileLengths[this.lapTiles[i]];
         break;
      }

      int rem = tileStartMod - cum;
      byte tile = this.lapTiles[lapIdx];
      int tileLen = this.tileLengths[tile];
      // Event 6 fires when an opponent ranked 0 is on the last lap tile and its covered span
      // reaches the tile length.
      if (car != 0 && super.carRanks[car] == 0 && lapIdx == lapLen - 1 && tileStartMod + span >= tileLen) {
         Display.engine.onNavigate(6, 0, car);
      }

      // Event 7 fires when the player is in last place and an opponent on the last lap tile
      // finishes the final lap (totalLaps).
      if (car != 0
         && super.carRanks[0] == this.getCarCount() - 1
         && lapIdx == lapLen - 1
         && tileStartMod + span >= tileLen
         && lap == RaceScreen.totalLaps) {
         Display.engine.onNavigate(7, car, car);
      }

      while (rem >= tileLen) {
         rem -= tileLen;
         lapIdx = (lapIdx + 1) % lapLen;
         tile = this.lapTiles[lapIdx];
         tileLen = this.tileLengths[tile];
      }

      // remainingSpan is the distance left from the tile start to the car's position. Each tile
      // checks marks whose distance lies in [rem, min(tileLen, span)], and later tiles start at 0.
      int remainingSpan = posEndMod - cum;

      while (lapIdx < lapLen && remainingSpan > 0) {
         int min = Math.min(tileLen, remainingSpan);

         for (int m = 0; m < markLen; m++) {
            int markDist;
            if (this.markTiles[m] == tile && (markDist = this.markDistances[m]) >= rem && markDist <= min) {
               Display.engine.onNavigate(this.markKinds[m], m + 1, car);
            }
         }

         rem = 0;
         remainingSpan -= tileLen;
         lapIdx++;
         if (lapIdx == lapLen) {
            return;
         }

         tile = this.lapTiles[lapIdx];
         tileLen = this.tileLengths[tile];
      }
   }

   /**
    * Per-frame update: fires race events, places the camera, traces the visible road row by row,
    * collects and depth-sorts the draw list, and sets the horizon and background scroll. Callers
    * use the row arrays, drawList and the camera fields afterwards in paintTrack.
    */
   protected final void updatePosition(int delta) {
      this.elapsedTime += delta;
      this.fillRowsFrom(this.getFocusCar(), -1);
      int nav;
      // A second event pass runs for the car that getLapCrossing reports, when it differs from the
      // player's rank.
      if ((nav = this.getLapCrossing(0, false)) != -1 && nav != super.carRanks[0]) {
         this.fillRowsFrom(0, nav);
      }

      // The camera trails the player by zoom. Adding trackLength before the modulo keeps
      // the target non-negative.
      int target = (this.getPlayerPosition()[1] - Camera.zoom + this.trackLength) % this.trackLength;
      // acc is the distance up to each lap position. accOff sums -length/slope over sloped tiles
      // up to the camera, and becomes the pitch used for the horizon.
      int acc = 0;
      int accOff = 0;

      for (int i = 0; i < this.lapTiles.length; i++) {
         // i is a lap position; lapTiles gives the tile id there.
         int tile = this.lapTiles[i];
         int tileLen = this.tileLengths[tile];
         if (acc <= target && target < acc + tileLen) {
            this.currentTile = i;
            this.tileProgress = target - acc;
            if (this.tileSlopes[tile] != 0) {
               accOff -= FixedMath.div12(this.tileProgress, this.tileSlopes[tile]);
            }
            break;
         }

         if (this.tileSlopes[tile] != 0) {
            accOff -= FixedMath.div12(tileLen, this.tileSlopes[tile]);
         }

         acc += tileLen;
      }

      // If the target lies in no tile, acc ends at the full lap length.
      this.tileStart = acc;
      this.pitch = accOff;
      this.updateCamera(delta);
      // The sqrt caches are cleared before each geometry pass.
      this.lastSlope = -1;
      FixedMath.cachedValue = -1;
      this.lastCurve = -1;
      this.lastOffset = -1;
      boolean failed = false;
      this.roadFarZ = 0;
      int turnTotal = 0;
      this.topRow = 0;
      // The frame starts unrotated, with the road base 16384 ahead of the eye.
      int[] right = VectorMath.newVector(4096, 0, 0);
      int[] up = VectorMath.newVector(0, 4096, 0);
      int[] forward = VectorMath.newVector(0, 0, 4096);
      int[] base = VectorMath.pop();
      base[0] = 0;
      base[1] = 0;
      base[2] = 16384;
      int z = 16384;
      int segments = 0;
      int lapPos = this.currentTile;
      int rows;
      // rows counts down from viewHeight, so row = viewHeight - rows starts at the bottom line.
      // savedRows remembers the rows value of the last row written.
      int savedRows = rows = Camera.viewHeight;
      int progress = this.tileProgress;
      int segStart = this.tileStart;
      byte tile = this.lapTiles[lapPos];
      int remaining = this.tileLengths[this.lapTiles[lapPos]] - this.tileProgress;
      boolean wrapped = false;
      boolean stop = false;

      // walk the track tile by tile and find the road depth for every screen row
      while (!stop && z < 368640 && segments < 5 && rows > 0) {
         // The walk stops after 5 tiles, at far depth 368640, when all rows are used, or when the
         // accumulated yaw reaches ±9651.
         int curveRadius = Math.abs(this.tileCurves[tile]);
         int curveArc = FixedMath.mul12(25736, curveRadius);
         int curveSq = FixedMath.mul12(curveRadius, curveRadius);
         int slopeRadius = Math.abs(this.tileSlopes[tile]);
         int slopeArc = FixedMath.mul12(25736, slopeRadius);
         long slopeSq = (long)slopeRadius * slopeRadius >> 12;
         int[] end = VectorMath.newVector(0, 0, 0);
         int[] far = VectorMath.newVector(0, 0, 0);
         // Computes this tile's end point and far depth point. The loop below only accepts row
         // depths between base and far.
         this.placeObjectScaled(tile, base, right, up, forward, end, remaining, curveArc, curveSq, slopeArc, slopeSq, far, false);
         this.lastSlope = -1;
         FixedMath.cachedValue = -1;
         this.lastCurve = -1;
         this.lastOffset = -1;
         boolean firstRow = true;

         for (; !stop && rows > 0; rows--) {
            int row = Camera.viewHeight - rows;
            int prevZ = z;
            int rowZ;
            if (this.tileSlopes[tile] != 0) {
               // intersect the view ray of this row with the slope's circle
               int[] center = VectorMath.pop();
               int radius = this.tileSlopes[tile];
               int[] lift = VectorMath.scale(up, radius, VectorMath.pop());
               int[] pivot = VectorMath.add(base, lift, center);
               int[] eye = VectorMath.newVector(0, Camera.centerY, 0);
               // The view ray for this row at depth 16384. When rows is half of viewHeight the
               // offset is 16384 and the ray is level with the eye; more rows aim lower.
               int[] ray = VectorMath.newVector(0, Camera.centerY + 16384 - (rows << 15) / Camera.viewHeight, 16384);
               int[] eyeRel = VectorMath.subtract(eye, pivot, eye);
               int[] rayRel = VectorMath.subtract(ray, pivot, ray);
               int dz = rayRel[2] - eyeRel[2];
               int dy = rayRel[1] - eyeRel[1];
               int lenSq = FixedMath.mul12(dz, dz) + (dy * dy >> 12);
               int cross = FixedMath.mul12(eyeRel[2], rayRel[1]) - FixedMath.mul12(rayRel[2], eyeRel[1]);
               long radiusSq = (long)radius * radius >> 12;
               long disc = (radiusSq * lenSq >> 12) - ((long)cross * cross >> 12);
               // Line–circle intersection of the eye ray with the slope circle around pivot. No
               // root gives -1, one root gives the tangent point, and with two roots the sign of
               // radius and the ray direction pick the crossing on the road side.
               if (disc < 0L) {
                  rowZ = -1;
               } else if (disc == 0L) {
                  rowZ = pivot[2] + FixedMath.mulDiv(cross, dy, lenSq);
               } else {
                  int sign = 4096;
                  if (dy < 0) {
                     sign = -4096;
                  }

                  int crossDy = FixedMath.mul12(cross, dy);
                  int facing = FixedMath.mul12(sign, dz);
                  int root = FixedMath.sqrt64(disc);
                  this.lastSlope = root;
                  if (facing > 0) {
                     if (radius <= 0) {
                        rowZ = pivot[2] + FixedMath.div12(crossDy - FixedMath.mul12(facing, root), lenSq);
                     } else {
                        rowZ = pivot[2] + FixedMath.div12(crossDy + FixedMath.mul12(facing, root), lenSq);
                     }
                  } else if (radius > 0) {
                     rowZ = pivot[2] + FixedMath.div12(crossDy - FixedMath.mul12(facing, root), lenSq);
                  } else {
                     rowZ = pivot[2] + FixedMath.div12(crossDy + FixedMath.mul12(facing, root), lenSq);
                  }
               }

               VectorMath.push(pivot);
               VectorMath.push(lift);
               VectorMath.push(eyeRel);
               VectorMath.push(rayRel);
               // A depth that drops slightly below the previous row, by less than |radius|/2048,
               // is raised to the previous value, so depths never step backwards by small errors.
               int snap = Math.abs(radius) / 2048;
               if (rowZ < prevZ && prevZ - rowZ < snap) {
                  rowZ = prevZ;
               }
            } else if (base[1] != far[1]) {
               int rayY = Camera.centerY + 16384 - (rows << 15) / Camera.viewHeight;
               int rayDy = rayY - Camera.centerY;
               int eyeTerm = FixedMath.mul12(-16384, Camera.centerY);
               int dy = far[1] - base[1];
               int dz = base[2] - far[2];
               int planeC = FixedMath.mul12(dy, base[2]) + FixedMath.mul12(dz, base[1]);
               long denom = ((long)rayDy * dz >> 12) - ((long)dy * -16384L >> 12);
               if (denom == 0L) {
                  rowZ = -1;
               } else {
                  long numer = ((long)dz * eyeTerm >> 12) - (-16384L * planeC >> 12);
                  rowZ = (int)((numer << 24) / denom >> 12);
               }
            } else {
               // On flat level road the camera's inverse projection gives the depth.
               rowZ = Camera.unprojectY(rows, 0);
            }

            z = rowZ;
            if (rowZ == -1) {
               failed = true;
            }

            // A segment starting behind the near plane is not traced. The walk moves on to the
            // next tile.
            if (base[2] < 16384) {
               break;
            }

            // The first row of a tile cannot lie before the tile's start depth.
            if (firstRow && z < base[2]) {
               z = base[2];
            }

            firstRow = false;
            if (z < 0) {
               stop = true;
               break;
            }

            // On the first row to reach the far limit, the depth is clamped just below it and rows
            // is set back to savedRows, so the previous row is written again at the limit. A
            // second hit ends the tile.
            if (z >= 368640 && !wrapped) {
               wrapped = true;
               z = 368639;
               rows = savedRows;
            }

            // A depth outside [base, far) belongs to another tile, so the row is left for the next
            // segment.
            if (z >= 368640 || z < base[2] || z >= far[2]) {
               break;
            }

            int along;
            // On curves the row depth is turned into an arc length. Depth ratios under 60 use the
            // plain depth difference, ratios above 4096 mean the row is off the circle (the -21555
            // sentinel), and the rest use arcsin minus the start angle.
            if (this.tileCurves[tile] != 0) {
               int absCurve = Math.abs(this.tileCurves[tile]);
               int ratio;
               if ((ratio = FixedMath.div12(z - (base[2] + FixedMath.mul12(right[2], this.tileCurves[tile])), absCurve)) < 60) {
                  along = z - base[2];
               } else if (ratio > 4096) {
                  along = -21555;
               } else {
                  int arc = FixedMath.arcsin12(ratio, true) - this.sideAngle;
                  along = arc * absCurve >> 12;
               }
            } else {
               int dz = z - base[2];
               int span = end[2] - base[2];
               int scaledAlong = 0;
               if (span != 0) {
                  // On straight tiles the depth difference is scaled by remaining/span. For
                  // example, halfway between base and end depth maps to half of the remaining
                  // length.
                  scaledAlong = FixedMath.mulDiv(dz, remaining, span);
               }

               along = scaledAlong;
            }

            // The road cannot be placed on this row, so it is marked -21555 and the walk ends.
            if (along == -21555) {
               stop = true;
               this.rowOffsetsX[row] = -21555;
               break;
            }

            // Distance of this row along the lap, counted from the current tile's start plus the
            // camera's progress.
            int laneDist = progress + along;
            this.rowDistances[row] = z;
            this.rowPositions[row] = segStart + laneDist;
            this.rowTiles[row] = tile;
            this.rowScales[row] = z;
            int rowRender;
            // The road centre x is projected from the arc's chord point, or from the straight
            // forward point. A curveDelta sentinel marks the row as -21555.
            if (this.tileCurves[tile] != 0) {
               int alongArc = this.scaledSize(tile, along, curveArc, slopeArc, true);
               int across;
               if ((across = this.curveDelta(tile, alongArc, curveSq)) == -1412584499) {
                  rowRender = -21555;
               } else {
                  int[] rp = VectorMath.pop();
                  VectorMath.scale(forward, alongArc, rp);
                  int[] rp2 = VectorMath.pop();
                  VectorMath.scale(right, across, rp2);
                  VectorMath.add(rp, rp2, rp);
                  VectorMath.add(rp, base, rp);
                  int screenX = Camera.projectX(rp[0], rp[2]);
                  VectorMath.push(rp);
                  VectorMath.push(rp2);
                  rowRender = screenX;
               }
            } else {
               int[] rp = VectorMath.pop();
               VectorMath.scale(forward, along, rp);
               VectorMath.add(rp, base, rp);
               int screenX = Camera.projectX(rp[0], z);
               VectorMath.push(rp);
               rowRender = screenX;
            }

            this.rowOffsetsX[row] = (short)rowRender;
            if (!failed) {
               this.roadFarZ = Math.max(this.roadFarZ, z);
            }

            this.topRow = Math.max(this.topRow, row);
            int kind;
            // The stripe index comes from lap distance within a repeating period. For group 0 with
            // laneDist 30000, (30000 * 4) / 57344 gives 2. Group 3 uses periods 66662 near and
            // 64512 beyond depth 172032, divided by 86016.
            if (Display.engine.trackGroup == 3) {
               if (z < 172032) {
                  int stripePos = (laneDist % 66662 + 66662) % 66662;
                  kind = (stripePos << 2) / 86016;
               } else {
                  int stripePos = (laneDist % 64512 + 64512) % 64512;
                  kind = (stripePos << 2) / 86016;
               }
            } else {
               int stripePos = (laneDist % 57344 + 57344) % 57344;
               kind = (stripePos << 2) / 57344;
            }

            this.rowKinds[row] = (short)kind;
            int layer;
            // The ground layer is the screen height at which the road plane projects at this
            // depth, clamped at 0.
            if ((layer = Camera.viewHeight - Camera.projectY(Camera.centerY - 16384, z)) < 0) {
               layer = 0;
            }

            this.rowLayers[row] = (short)layer;
            savedRows = rows;
         }

         // Moves the frame to the tile end for the next tile. The returned yaw is added up for the
         // turn limit.
         turnTotal += this.applyCurve(tile, right, up, forward, remaining);
         VectorMath.copyVec(end, base);
         segStart += this.tileLengths[tile];
         lapPos++;
         if (lapPos == this.lapTiles.length) {
            lapPos = 0;
         }

         tile = this.lapTiles[lapPos];
         remaining = this.tileLengths[tile];
         segments++;
         progress = 0;
         VectorMath.push(far);
         VectorMath.push(end);
         if (turnTotal >= 9651 || turnTotal <= -9651) {
            break;
         }
      }

      // Without any failed row, the whole depth range counts as road, so every object is drawn
      // after the road.
      if (!failed) {
         this.roadFarZ = 368640;
      }

      // Rows between the last traced row and the horizon band copy the last row's depth, so
      // paintTrack can shade them.
      this.visibleRows = Camera.viewHeight - rows;
      int min = Math.min(this.backgroundY + this.hudHeight, this.getScreenY() + Camera.viewHeight - this.visibleRows);
      if (this.visibleRows < 1) {
         this.visibleRows = 1;
      }

      for (int row = this.visibleRows; row <= this.screenBottom - min && row < this.rowDistances.length; row++) {
         this.rowDistances[row] = this.rowDistances[this.visibleRows - 1];
      }

      VectorMath.push(base);
      VectorMath.push(right);
      VectorMath.push(up);
      VectorMath.push(forward);
      this.lastSlope = -1;
      FixedMath.cachedValue = -1;
      this.lastCurve = -1;
      this.lastOffset = -1;
      // Clears last frame's slot indices, then starts an empty dirty range.
      if (this.dirtyFrom != this.objSlots.length) {
         for (int obj = this.dirtyFrom; obj <= this.dirtyTo; obj++) {
            this.objSlots[obj] = -1;
         }
      }

      this.dirtyFrom = this.objSlots.length;
      this.dirtyTo = 0;
      this.drawCount = 0;
      this.extraCount = 0;
      int segStart2 = this.tileStart;
      int trackLen = this.trackLength;
      int turn2 = 0;
      int progress2 = this.tileProgress;
      int[] right2 = VectorMath.newVector(4096, 0, 0);
      int[] up2 = VectorMath.newVector(0, 4096, 0);
      int[] forward2 = VectorMath.newVector(0, 0, 4096);
      int[] rotation = VectorMath.newVector(0, 0, 4096);
      int[] base2 = VectorMath.pop();
      base2[0] = 0;
      base2[1] = 0;
      base2[2] = 16384;
      int[] far2 = VectorMath.newVector(0, 0, 0);
      int[] end2 = VectorMath.newVector(0, 0, 0);
      int[] point = VectorMath.newVector(0, 0, 0);
      int[] pos = VectorMath.newVector(0, 0, 0);
      // segAhead is each tile start's distance from the camera, starting at -tileProgress.
      int segAhead = -this.tileProgress;
      // fade multiplies the curve fades of earlier tiles, so objects on later tiles of tight
      // curves are projected with shrunk lane offsets.
      int fade = 4096;
      int nextFade = 4096;

      // collect cars, markers and track objects of the next tiles into the draw list
      for (int seg = 0; seg < 5; seg++) {
         int segPos = (this.currentTile + seg) % this.lapTiles.length;
         byte segTile = this.lapTiles[segPos];
         int segRemaining = this.tileLengths[this.lapTiles[segPos]] - progress2;
         int curveRadius = Math.abs(this.tileCurves[segTile]);
         int curveArc = FixedMath.mul12(25736, curveRadius);
         int curveSq = FixedMath.mul12(curveRadius, curveRadius);
         int slopeRadius = Math.abs(this.tileSlopes[segTile]);
         int slopeArc = FixedMath.mul12(25736, slopeRadius);
         long slopeSq = (long)slopeRadius * slopeRadius >> 12;
         fade = FixedMath.mul12(fade, nextFade);
         nextFade = this.placeObjectScaled(segTile, base2, right2, up2, forward2, end2, segRemaining, curveArc, curveSq, slopeArc, slopeSq, far2, true);
         this.lastSlope = -1;
         FixedMath.cachedValue = -1;
         this.lastCurve = -1;
         this.lastOffset = -1;
         // Cars and objects are placed only while the accumulated turn stays inside ±9651.
         if (turn2 < 9651 && turn2 > -9651) {
            int segLen = this.tileLengths[segTile];
            // The player is looked up only on the first two tiles, at 16384 behind its position,
            // and placed as type 1 with the -21555 offset sentinel.
            if (seg <= 1) {
               int startPos = segStart2 % trackLen;
               int playerPos;
               if ((playerPos = (this.getCarPosition(0)[1] - 16384 + trackLen) % trackLen) >= startPos && playerPos < startPos + segLen) {
                  this.projectPoint(point, pos, segTile, playerPos - startPos, this.getCarPosition(0)[0], base2, right2, up2, forward2, true, fade, false);
                  pos[1] -= 16384 - Camera.centerY;
                  super.carTiles[0] = segPos;
                  VectorMath.copyVec(pos, super.carVectors[0]);
                  this.placeObject(-1, point[0], point[1], point[2], 1, 0, false, -1, -21555, 0, 0, pos, null);
               }
            }

            for (int car = 1; car < this.getCarCount(); car++) {
               int startPos = segStart2 % trackLen;
               int carPos = (this.getCarPosition(car)[1] - 16384 + trackLen) % trackLen;
               if (carPos >= startPos && carPos < startPos + segLen) {
                  int carAlong = carPos - startPos;
                  int carLane = this.getCarPosition(car)[0];
                  int carAhead;
                  // An opponent is placed when it is from 14336 behind the camera to 368640 ahead.
                  // Its type is 3 + car index and its slot id is -(car + 1).
                  if ((carAhead = segAhead + carAlong) >= -14336 && carAhead <= 368640) {
                     if (this.drawCount >= 45) {
                        break;
                     }

                     this.projectPoint(point, pos, segTile, carAlong, carLane, base2, right2, up2, forward2, true, fade, true);
                     super.carTiles[car] = segPos;
                     VectorMath.copyVec(pos, super.carVectors[car]);
                     this.placeObject(-car - 1, point[0], point[1], point[2], 3 + car, carLane, false, -1, -21555, 0, 0, pos, null);
                  }
               }
            }

            int markerX;
            // A getMarkerX of -32768 or more places an arrow entry, type 2, on the first tile at
            // fixed depth 16384.
            if ((markerX = this.getMarkerX()) >= -32768 && seg == 0) {
               int startPos = segStart2 % trackLen;
               this.projectPoint(point, null, segTile, (this.getCarPosition(0)[1] - 16384) % trackLen - startPos, markerX, base2, right2, up2, forward2, true, fade, false);
               int pointX = point[0];
               int markerY = this.getMarkerY();
               this.placeObject(-20, pointX, Camera.projectY(markerY, 20480), 16384, 2, 0, false, -1, -21555, 0, 0, pos, null);
            }

            short firstObj = this.tileFirstObj[segTile];
            short lastObj = this.tileLastObj[segTile];

            // Walks the sorted object range of this tile id. Root objects may be up to 409600
            // ahead, others up to 368640.
            for (int o = firstObj; o <= lastObj && o >= 0; o++) {
               short objKind = this.objKinds[o];
               int lane = this.objPositions[o];
               int objDist = this.objDistances[o];
               int objAhead;
               if ((objAhead = segAhead + objDist) >= 0 && (!Model3D.isRootObject(objKind) || objAhead <= 409600) && (Model3D.isRootObject(objKind) || objAhead <= 368640)) {
                  if (this.drawCount >= 45 || this.drawCount >= 45) {
                     break;
                  }

                  if (objKind >= 0) {
                     // Types with flag 16 receive the rotation vector, and placeObject uses it to
                     // turn their footprint.
                     int[] objRotation = (Model3D.flags[objKind] & 16) != 0 ? rotation : null;
                     this.projectPoint(point, pos, segTile, objDist, lane, base2, right2, up2, forward2, false, 4096, false);
                     int pointX = point[0];
                     int pointY = point[1];
                     int pointZ;
                     // Objects projected nearer than 8192 are skipped.
                     if ((pointZ = point[2]) >= 8192) {
                        // Types 12 to 15 go to the back region. They end up after all sorted
                        // entries, and since drawObjects draws from the end, they are drawn first.
                        boolean fromBack = objKind == 12
                           || objKind == 13
                           || objKind == 14
                           || objKind == 15
                           || objKind == -1
                           || objKind == -1
                           || objKind == -1
                           || objKind == -1
                           || objKind == -1;
                        this.objOffset[0] = -21555;
                        short linkSlot = -1;
                        // A linked object whose partner is already placed takes its offset from
                        // the partner entry: the world delta for animated types, the screen delta
                        // plus the projected height otherwise. Without a placed partner, animated
                        // types use zero, and others project their own point moved back by their
                        // width, limited to 4096.
                        if (this.objLinks[o] >= 0) {
                           if ((linkSlot = this.objSlots[this.objLinks[o]]) >= 0) {
                              // offset towards the linked object that was already placed
                              int[] offset = this.objOffset;
                              offset[0] = -21555;
                              short kind;
                              if (Model3D.isWide(kind = this.objKinds[o])) {
                                 int width = Model3D.getWidth(kind);
                                 int height = Model3D.getHeight(kind);
                                 if (linkSlot != -1) {
                                    int linkIdx = linkSlot * 18;
                                    int linkZ = this.drawList[linkIdx + 2];
                                    if (Model3D.hasAnimation(kind) && pos != null) {
                                       offset[0] = this.drawList[linkIdx + 15] - pos[0];
                                       offset[1] = this.drawList[linkIdx + 16] - pos[1];
                                       offset[2] = this.drawList[linkIdx + 17] - pos[2];
                                    } else {
                                       int linkHeight = Camera.projectY(height, linkZ) - Camera.projectY(0, linkZ);
                                       offset[0] = this.drawList[linkIdx] - pointX;
                                       offset[1] = this.drawList[linkIdx + 1] - pointY;
                                       offset[2] = this.drawList[linkIdx + 1] - pointY + linkHeight;
                                    }
                                 } else if (Model3D.hasAnimation(kind) && pos != null) {
                                    offset[0] = 0;
                                    offset[1] = 0;
                                    offset[2] = 0;
                                 } else {
                                    int roadShift = this.rowOffsetsX[0] - (Camera.viewHeight >> 1);
                                    int worldX = Camera.centerX + this.objPositions[o];
                                    int nearX = roadShift + Camera.projectX(worldX, 16384);
                                    int nearY = Camera.projectY(16384 - Camera.centerY, 16384);
                                    int nearTopY = Camera.projectY(height + 16384 - Camera.centerY, 16384);
                                    int topY = Camera.projectY(height + 16384 - Camera.centerY, pointZ);
                                    int endX = RandomUtil.lerp(pointX, nearX, pointZ, pointZ - width, 16384);
                                    int endY = RandomUtil.lerp(pointY, nearY, pointZ, pointZ - width, 16384);
                                    int endTopY = RandomUtil.lerp(topY, nearTopY, pointZ, pointZ - width, 16384);
                                    offset[0] = endX - pointX;
                                    offset[1] = endY - pointY;
                                    offset[2] = endTopY - pointY;
                                 }
                              }
                           } else if (Model3D.hasAnimation(objKind)) {
                              this.objOffset[0] = 0;
                              this.objOffset[1] = 0;
                              this.objOffset[2] = 0;
                           } else {
                              int depth;
                              if ((depth = pos[2] - Model3D.getWidth(objKind)) < 4096) {
                                 depth = 4096;
                              }

                              this.objOffset[0] = Camera.projectX(pos[0], depth) - pointX;
                              this.objOffset[1] = Camera.projectY(pos[1], depth) - pointY;
                              int height = Model3D.getHeight(objKind);
                              this.objOffset[2] = Camera.projectY(pos[1] + height, depth) - pointY;
                           }
                        }

                        // The slot is stored even when it is -1. Only successful placements widen
                        // the dirty range and raise topRow.
                        int slot = this.placeObject(o + 1, pointX, pointY, pointZ, objKind, lane, fromBack, linkSlot, this.objOffset[0], this.objOffset[1], this.objOffset[2], pos, objRotation);
                        this.objSlots[o] = (short)slot;
                        if (slot >= 0) {
                           if (this.dirtyFrom > o) {
                              this.dirtyFrom = o;
                           }

                           if (this.dirtyTo < o) {
                              this.dirtyTo = o;
                           }
                        }

                        if (slot >= 0) {
                           this.topRow = Math.max(this.topRow, Camera.viewHeight - pointY);
                        }
                     }
                  }
               }
            }
         }

         turn2 += this.applyCurve(segTile, right2, up2, forward2, segRemaining);
         VectorMath.copyVec(end2, base2);
         segStart2 += this.tileLengths[segTile];
         segAhead += this.tileLengths[segTile];
         progress2 = 0;
      }

      VectorMath.push(pos);
      VectorMath.push(point);
      VectorMath.push(end2);
      VectorMath.push(far2);
      VectorMath.push(base2);
      VectorMath.push(rotation);
      VectorMath.push(right2);
      VectorMath.push(up2);
      VectorMath.push(forward2);
      // The back entries sit in slots 45 - extraCount to 44. They are moved to follow the front
      // entries directly.
      if (this.extraCount > 0) {
         int from = 18 * (45 - this.extraCount);

         try {
            System.arraycopy(this.drawList, from, this.drawList, 18 * this.drawCount, this.extraCount * 18);
         } catch (Exception e) {
            e.printStackTrace();
            System.arraycopy(this.drawList, from, this.drawList, 18 * this.drawCount, this.extraCount * 18);
         }

         this.drawCount += this.extraCount;
      }

      // Only the front entries are sorted, and the moved back entries keep their order at the end.
      int sortCount = this.drawCount - this.extraCount;
      int[] sw = this.swapBuffer;
      int eyeX = Camera.centerX;

      for (int n = 0; n < sortCount; n++) {
         int idx = n * 18;
         // Cars have no model footprint, so they get a flat footprint carWidth wide at their world
         // depth.
         if (this.drawList[idx + 3] < 12) {
            this.drawList[idx + 11] = this.drawList[idx + 15] - super.carWidth / 2;
            this.drawList[idx + 12] = this.drawList[idx + 15] + super.carWidth / 2;
            this.drawList[idx + 9] = this.drawList[idx + 17];
            this.drawList[idx + 10] = this.drawList[idx + 17];
         }

         // Fields 13 and 14 hold the view angles of the footprint ends as seen from the eye at
         // (centerX, -16384), used for the overlap test.
         this.drawList[idx + 13] = FixedMath.atan2_12(this.drawList[idx + 11] - eyeX, this.drawList[idx + 9] - -16384);
         this.drawList[idx + 14] = FixedMath.atan2_12(this.drawList[idx + 12] - eyeX, this.drawList[idx + 10] - -16384);
      }

      int[] dl = this.drawList;

      // painter's sort: farther entries go first
      for (int i = 0; i < sortCount - 1; i++) {
         for (int j = i + 1; j < sortCount; j++) {
            int a = i * 18;
            int b = j * 18;
            int aAng1 = dl[a + 13];
            int aAng2 = dl[a + 14];
            int bAng1 = dl[b + 13];
            int bAng2 = dl[b + 14];
            int bLeft = -1;
            int bRight = -1;
            int aLeft = -1;
            int aRight = -1;
            boolean overlap = false;
            int lo;
            int hi;
            // Two entries interact only when an end angle of one lies inside the other's angle
            // range, widened by 64 on each side.
            if (aAng1 < aAng2) {
               lo = aAng1 - 64;
               hi = aAng2 + 64;
            } else {
               lo = aAng2 - 64;
               hi = aAng1 + 64;
            }

            if (lo <= bAng1 && bAng1 <= hi) {
               overlap = true;
               bLeft = sideOfLine(eyeX, -16384, dl[b + 11], dl[b + 9], dl[a + 11], dl[a + 9], dl[a + 12], dl[a + 10]);
            }

            if (lo <= bAng2 && bAng2 <= hi) {
               overlap = true;
               bRight = sideOfLine(eyeX, -16384, dl[b + 12], dl[b + 10], dl[a + 11], dl[a + 9], dl[a + 12], dl[a + 10]);
            }

            int lo2;
            int hi2;
            if (bAng1 < bAng2) {
               lo2 = bAng1 - 64;
               hi2 = bAng2 + 64;
            } else {
               lo2 = bAng2 - 64;
               hi2 = bAng1 + 64;
            }

            if (lo2 <= aAng1 && aAng1 <= hi2) {
               overlap = true;
               aLeft = sideOfLine(eyeX, -16384, dl[a + 11], dl[a + 9], dl[b + 11], dl[b + 9], dl[b + 12], dl[b + 10]);
            }

            if (lo2 <= aAng2 && aAng2 <= hi2) {
               overlap = true;
               aRight = sideOfLine(eyeX, -16384, dl[a + 12], dl[a + 10], dl[b + 11], dl[b + 9], dl[b + 12], dl[b + 10]);
            }

            boolean swap;
            // The end tests are interpreted as follows: 0 means that end is behind the other
            // footprint and 1 means it is in front. Agreeing results decide the swap directly, so
            // a entries behind b swap. Mixed results become a tie.
            decide: {
               behind: {
                  if (overlap) {
                     boolean tie = false;
                     if (aLeft >= 0) {
                        int other = bLeft >= 0 ? bLeft : bRight;
                        if (aRight >= 0) {
                           if (aLeft == 0) {
                              if (aRight == 0) {
                                 swap = true;
                                 break decide;
                              }

                              tie = true;
                           } else {
                              if (aRight != 0) {
                                 break behind;
                              }

                              tie = true;
                           }
                        } else if (other >= 0) {
                           if (aLeft == 0) {
                              if (other != 0) {
                                 swap = true;
                                 break decide;
                              }

                              tie = true;
                           } else {
                              if (other == 0) {
                                 break behind;
                              }

                              tie = true;
                           }
                        }
                     } else if (aRight >= 0) {
                        int other = bLeft >= 0 ? bLeft : bRight;
                        if (aLeft >= 0) {
                           if (aRight == 0) {
                              if (aLeft == 0) {
                                 swap = true;
                                 break decide;
                              }

                              tie = true;
                           } else {
                              if (aLeft != 0) {
                                 break behind;
                              }

                              tie = true;
                           }
                        } else if (other >= 0) {
                           if (aRight == 0) {
                              if (other != 0) {
                                 swap = true;
                                 break decide;
                              }

                              tie = true;
                           } else {
                              if (other == 0) {
                                 break behind;
                              }

                              tie = true;
                           }
                        }
                     } else if (bLeft >= 0) {
                        int other = aLeft >= 0 ? aLeft : aRight;
                        if (bRight >= 0) {
                           if (bLeft == 0) {
                              if (bRight == 0) {
                                 break behind;
                              }

                              tie = true;
                           } else {
                              if (bRight != 0) {
                                 swap = true;
                                 break decide;
                              }

                              tie = true;
                           }
                        } else if (other >= 0) {
                           if (bLeft == 0) {
                              if (other != 0) {
                                 break behind;
                              }

                              tie = true;
                           } else {
                              if (other == 0) {
                                 swap = true;
                                 break decide;
                              }

                              tie = true;
                           }
                        }
                     } else if (bRight >= 0) {
                        int other = aLeft >= 0 ? aLeft : aRight;
                        if (bLeft >= 0) {
                           if (bRight == 0) {
                              if (bLeft == 0) {
                                 break behind;
                              }

                              tie = true;
                           } else {
                              if (bLeft != 0) {
                                 swap = true;
                                 break decide;
                              }

                              tie = true;
                           }
                        } else if (other >= 0) {
                           if (bRight == 0) {
                              if (other != 0) {
                                 break behind;
                              }

                              tie = true;
                           } else {
                              if (other == 0) {
                                 swap = true;
                                 break decide;
                              }

                              tie = true;
                           }
                        }
                     }

                     // Ties between two track objects use the skewed-type test on world points.
                     // Other ties swap when a's squared distance from the eye is larger, which
                     // puts nearer entries first.
                     if (tie) {
                        if (dl[a + 8] >= 0 && dl[b + 8] >= 0) {
                           swap = Model3D.isSkewed(dl[a + 3])
                              ? sideOfLine(eyeX, -16384, dl[a + 15], dl[a + 17], dl[b + 11], dl[b + 9], dl[b + 12], dl[b + 10]) == 0
                              : Model3D.isSkewed(dl[b + 3])
                                 && sideOfLine(eyeX, -16384, dl[b + 15], dl[b + 17], dl[a + 11], dl[a + 9], dl[a + 12], dl[a + 10]) == 1;
                           break decide;
                        }

                        int aDx = dl[a + 15] - eyeX;
                        int bDx = dl[b + 15] - eyeX;
                        int aDz = dl[a + 17] - -16384;
                        int bDz = dl[b + 17] - -16384;
                        swap = (long)aDx * aDx + (long)aDz * aDz > (long)bDx * bDx + (long)bDz * bDz;
                        break decide;
                     }

                     // Overlap without a decision falls back to comparing near depths, field 9.
                     if (dl[a + 9] > dl[b + 9]) {
                        swap = true;
                        break decide;
                     }
                  }
               }

               swap = false;
            }

            if (swap) {
               System.arraycopy(dl, a, sw, 0, 18);
               System.arraycopy(dl, b, dl, a, 18);
               System.arraycopy(sw, 0, dl, b, 18);
            }
         }
      }

      // horizonY = 90 * pitch * (4096 + pitch² * (1300 + 832 * pitch²)) in 12-bit fixed point.
      // Zero pitch puts the background at the projection of height 0 at depth 368640.
      int pitch = this.pitch;
      int pitchSq = FixedMath.mul12(pitch, pitch);
      int inner = FixedMath.mul12(832, pitchSq);
      inner += 1300;
      int factor = FixedMath.mul12(inner, pitchSq);
      factor += 4096;
      int poly = FixedMath.mul12(factor, pitch);
      int horizonY = 90 * poly;
      this.backgroundY = this.getScreenY() + Camera.projectY(horizonY, 368640);
      int scroll;
      // On curves the background scrolls by curveForce * -20, with the front layers at half that
      // rate.
      if (this.tileCurves[this.currentTileType()] != 0 && (scroll = this.curveForce(this.getScrollSpeed()) * -20) != 0) {
         this.cameraX += scroll / 2;
         this.cameraY += scroll;
      }
   }

   /**
    * Tiles one roadSprite frame across the 240-wide screen. For example, offset 50 and width 64
    * give start -14 and draws at -14, 50, 114 and 178.
    */
   private final void drawStripes(Graphics graphics, int frame, int offset, int y, int width) {
      if (width <= 0) {
         return;
      }

      if (width <= 0) {
         return;
      }

      int start = offset;

      while (start > 0) {
         start -= width;
      }

      for (int i = start; i < 240; i += width) {
         if (i + width > 0) {
            this.roadSprite.paintFrame(graphics, frame, -1, i, y);
         }
      }
   }

   /**
    * Picks a verge colour for a row. true selects the left-side flags (4, 16, 64, 1024), where the
    * first match wins. false selects the right-side ones (8, 32, 128, 2048), where later matches
    * override earlier ones. The frame number cycles through four colours, and the colour is
    * blended toward renderParams[24] by depth.
    */
   private final int rowColor(boolean near, int row, int frame) {
      int min = Math.min(row, Camera.viewHeight - 1);
      min = Math.max(min, 0);
      int distance = this.rowDistances[min];
      int scale = FixedMath.mulDiv(distance, 4096, 368640);
      if (scale > 4096) {
         scale = 4096;
      }

      int flags = this.tileFlags[this.rowTiles[min]];
      int idx = 4;
      if (near) {
         if ((flags & 4) != 0) {
            idx = 4;
         } else if ((flags & 16) != 0) {
            idx = 8;
         } else if ((flags & 64) != 0) {
            idx = 12;
         } else if ((flags & 1024) != 0) {
            idx = 12;
         }
      } else {
         if ((flags & 8) != 0) {
            idx = 4;
         }

         if ((flags & 32) != 0) {
            idx = 8;
         }

         if ((flags & 128) != 0) {
            idx = 12;
         } else if ((flags & 2048) != 0) {
            idx = 12;
         }
      }

      int color = renderParams[idx + frame % 4];
      return RandomUtil.blendColor(color, renderParams[24], 0, scale, 4096);
   }

   /**
    * With flag false, draws a one-pixel horizontal line between x1 and x2 at y1. With flag true,
    * draws the quad x1..x4 as two triangles.
    */
   private static void drawEdge(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, boolean flag) {
      if (!flag) {
         if (x1 < x2) {
            graphics.fillRect(x1, y1, x2 - x1, 1);
         } else {
            graphics.fillRect(x2, y1, x1 - x2, 1);
         }
      } else {
         GraphicsHelper.drawTriangle(graphics, x1, y1, x2, y2, x3, y3);
         GraphicsHelper.drawTriangle(graphics, x2, y2, x3, y3, x4, y4);
      }
   }

   /**
    * Draws entries with depth in [minZ, maxZ). The loop runs from the last entry back to the
    * first, so far entries are painted before near ones.
    */
   private final void drawObjects(Graphics graphics, int minZ, int maxZ) {
      this.prepareLayer(graphics, 0, 0, 0, 10);
      int screenX = this.getScreenX();
      int screenY = this.getScreenY();

      for (int i = 18 * (this.drawCount - 1); i >= 0; i -= 18) {
         int type;
         int z;
         if ((type = this.drawList[i + 3]) >= 0 && !hiddenTypes[type] && (z = this.drawList[i + 2]) >= minZ && z < maxZ) {
            int shade = shadeFor(z);
            int x = this.drawList[i] + screenX;
            int y = this.drawList[i + 1] + screenY;
            switch (type) {
               case 1:
                  this.drawPlayerCar(graphics, x, y, z);
                  break;
               case 2: {
                  // arrow pointing at the marker, clamped to the screen edges
                  int arrowX = x - this.getScreenX();
                  int arrowY = y;
                  int sizeX;
                  // The arrow's half size comes from Display.scaleMin(8000).
                  int sizeY = sizeX = Display.scaleMin(8000);
                  graphics.setColor(16777215);
                  // The arrow stays on screen. Off the left or right edge it becomes an edge
                  // triangle pointing outward; otherwise it points down at the marker.
                  if (arrowX < 0) {
                     GraphicsHelper.drawTriangle(graphics, 0 + sizeX, arrowY - sizeY, 0 + sizeX, arrowY + sizeY, 0, arrowY);
                     break;
                  }

                  if (arrowX > 240) {
                     GraphicsHelper.drawTriangle(graphics, 240 - sizeX, arrowY - sizeY, 240 - sizeX, arrowY + sizeY, 240, arrowY);
                     break;
                  }

                  GraphicsHelper.drawTriangle(graphics, arrowX - sizeX, arrowY, arrowX + sizeX, arrowY, arrowX, arrowY + sizeY);
                  break;
               }
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
                  this.drawOpponent(graphics, type - 3, x, y, z);
                  break;
               default:
                  // These types get half the fog.
                  if (type == 35
                     || type == 36
                     || type == 38
                     || type == 39
                     || type == 40
                     || type == 41
                     || type == 42
                     || type == -1) {
                     shade >>= 1;
                  }

                  // Model filters by game mode: type 16 only on car type one, collectibles only
                  // when options[3] is set, types 17 and 18 depending on car type two and
                  // bonusTarget, and type 18 only while the player is within 368640 of its last
                  // position.
                  if (type >= 12 && type < 87 && objectDefs[type] != null
                     && (type != 17 && type != 18 || !Display.engine.isCarTypeTwo() || type == 17 && Display.engine.bonusTarget >= 0)
                     && (type != 16 || Display.engine.isCarTypeOne())
                     && (!GameState.isCollectible(type) || super.options[3] != 0)
                     && (type != 17 || Display.engine.bonusTarget != -1)
                     && (type != 18 || super.carPositions[0][1] - super.lastPositions[0][1] <= 368640)) {
                     boolean useAltSize = type == -1 || type == -1 || type == -1;
                     if (Model3D.isWide(type)) {
                        // Wide models that got the link sentinel are not drawn.
                        if (this.drawList[i + 5] != -21555) {
                           objectDefs[type].render(
                              graphics,
                              this,
                              x,
                              y,
                              z,
                              this.objectMeshes,
                              this.drawList[i + 4],
                              this.drawList[i + 5],
                              this.drawList[i + 6],
                              this.drawList[i + 7],
                              shade,
                              this.drawList[i + 15],
                              this.drawList[i + 16],
                              screenX,
                              screenY,
                              useAltSize
                           );
                        }
                        break;
                     }

                     objectDefs[type].render(
                        graphics,
                        this,
                        x,
                        y,
                        z,
                        this.objectMeshes,
                        this.drawList[i + 4],
                        -21555,
                        0,
                        0,
                        shade,
                        this.drawList[i + 15],
                        this.drawList[i + 16],
                        screenX,
                        screenY,
                        useAltSize
                     );
                  }
                  break;
            }
         }
      }
   }

   /**
    * Paint order: background strips, horizon fill, far objects, road verge bands, rails and verge
    * strips, ground bitmaps, then near objects. It relies on the row arrays and the draw list from
    * the latest updatePosition.
    */
   protected final void paintTrack(Graphics graphics) {
      int[] rect = this.frameRect;
      this.roadSprite.getFrameRect(0, rect);
      if (this.frontCameraIndex >= 0) {
         this.roadSprite.getFrameRect(this.frontCameraIndex, rect);
         graphics.setColor(5730750);
         graphics.fillRect(0, 0, StatsCanvas.screenWidth, StatsCanvas.screenHeight);
         this.drawStripes(graphics, this.frontCameraIndex, this.cameraX >> 12, this.backgroundY, rect[2]);
      }

      this.roadSprite.getFrameRect(0, rect);
      this.drawStripes(graphics, 0, this.cameraX >> 12, this.backgroundY, rect[2]);
      if (this.backCameraIndex >= 0) {
         this.roadSprite.getFrameRect(this.backCameraIndex, rect);
         this.drawStripes(graphics, this.backCameraIndex, this.cameraY >> 12, this.backgroundY, rect[2]);
      }

      int screenBottom = this.screenBottom;
      // The rows from the top of the road up to the horizon band are filled with the far row's
      // colour, fogged by distance. Rows past viewHeight get full fog.
      int min = Math.min(this.backgroundY + this.hudHeight, this.getScreenY() + Camera.viewHeight - this.visibleRows);
      int farRowColor = this.rowColor(true, this.visibleRows - 1, 0);

      for (int row = this.visibleRows; row <= this.screenBottom - min; row++) {
         int shade;
         if (row < Camera.viewHeight) {
            shade = shadeFor(this.rowDistances[row]);
         } else {
            shade = 4096;
         }

         graphics.setColor(RandomUtil.blendColor(farRowColor, renderParams[24], 0, shade, 4096));
         graphics.fillRect(0, this.screenBottom - row, 240, 1);
      }

      for (int row = this.visibleRows; row <= this.topRow; row++) {
         int shade = shadeFor(this.rowDistances[row % this.rowDistances.length]);
         graphics.setColor(RandomUtil.blendColor(farRowColor, renderParams[24], 0, shade, 4096));
         graphics.fillRect(0, this.screenBottom - row, 240, 1);
      }

      // Objects beyond the road trace are drawn before the road, so the road covers them.
      this.drawObjects(graphics, this.roadFarZ, Integer.MAX_VALUE);
      if (this.stripeShades == null) {
         this.stripeShades = new short[]{
            15, 15, 15, 14, 14, 15, 14, 14, 13, 12,
            13, 13, 13, 13, 12, 12, 11, 12, 12, 11,
            11, 11, 10, 10, 10, 10, 10, 9, 9, 9,
            9, 9, 8, 8, 9, 8, 8, 9, 8, 7,
            7, 7, 6, 6, 6, 6, 6, 6, 6, 5,
            5, 5, 5, 5, 4, 4, 4, 3, 3, 3,
            2, 2, 2, 2, 2, 2, 1, 1, 1, 1,
            1, 1, 1, 2, 1, 1, 1, 1, 2, 2,
            2, 2, 2, 2, 2, 3, 2, 2, 2, 2,
            3, 3, 3, 3, 3, 3, 3, 3, 3, 4,
            4, 4, 4, 3, 2, 2, 2, 2, 2, 2,
            2, 3, 2, 2, 1, 1, 1, 1, 1, 1,
            1, 2, 2, 1, 1, 1, 1, 1, 1, 0,
            0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
            1, 1, 2, 2, 2, 2, 2, 2, 2, 3,
            3, 3, 3, 3, 3, 3, 3, 2, 2, 2,
            3, 3, 3, 4, 4, 4, 4, 4, 5, 5,
            5, 5, 5, 5, 5, 6, 5, 5, 5, 6,
            6, 6, 6, 6, 7, 7, 6, 7, 7, 7,
            8, 8, 8, 9, 9, 9, 10, 10, 10, 10,
            10, 11, 11, 11, 12, 11, 11, 12, 12, 12,
            12, 13, 13, 14, 14, 13, 14, 14, 14
         };
      }

      int lastX = 0;
      int section;
      // A band is a run of rows whose lap distance shares one 16384 section (position >> 14). Each
      // new band advances stripe, which cycles the verge colours.
      int stripe = section = this.rowPositions[0] >> 14;
      boolean hasCurb = false;
      boolean hasRail = false;
      int bandStart = 0;

      // road surface, drawn in bands of rows that share a 16384-unit section
      while (bandStart < this.visibleRows) {
         int bandEnd;
         for (bandEnd = bandStart + 1; bandEnd < this.visibleRows; bandEnd++) {
            if (section != this.rowPositions[bandEnd] >> 14) {
               section = this.rowPositions[bandEnd] >> 14;
               break;
            }
         }

         boolean last = false;
         if (bandEnd > this.visibleRows - 1) {
            bandEnd = this.visibleRows - 1;
            last = true;
         }

         int startX = this.getScreenX() + this.rowOffsetsX[bandStart];
         int endX = this.getScreenX() + this.rowOffsetsX[bandEnd];
         // If the band's end row has no road, both edges are pushed to whichever screen edge is
         // nearer the last known road x.
         if (this.rowOffsetsX[bandEnd] != -21555) {
            lastX = endX;
         } else if (240 - lastX < lastX) {
            startX = 240;
            endX = 240;
         } else {
            startX = 0;
            endX = 0;
         }

         int max = Math.min(bandStart, Camera.viewHeight - 1);
         max = Math.max(max, 0);
         // Surface class 7 on a side leaves that verge unpainted. Class 5 (flags 1024/2048) and
         // the rail flags turn on the second pass below.
         int leftSurface = this.surfaceClass(this.rowTiles[max], true);
         int rightSurface = this.surfaceClass(this.rowTiles[max], false);
         if (leftSurface == 5 || rightSurface == 5) {
            hasCurb = true;
         }

         if ((this.tileFlags[this.rowTiles[max]] & 16384) != 0 | (this.tileFlags[this.rowTiles[max]] & 32768) != 0) {
            hasRail = true;
         }

         stripe++;
         int shade = shadeFor(this.rowDistances[max]);
         // The left verge fills from x 0 to the road's right-most edge of the band, and the right
         // verge from the left-most edge to 240. The ground bitmaps later cover the middle.
         if (leftSurface != 7) {
            int color = this.rowColor(true, max, stripe);
            int max1 = Math.max(startX, endX);
            graphics.setColor(RandomUtil.blendColor(color, renderParams[24], 0, shade, 4096));
            graphics.fillRect(0, this.screenBottom - bandEnd, max1, bandEnd - bandStart);
         }

         if (rightSurface != 7) {
            int color = this.rowColor(false, max, stripe);
            int min1 = Math.min(startX, endX);
            graphics.setColor(RandomUtil.blendColor(color, renderParams[24], 0, shade, 4096));
            graphics.fillRect(min1, this.screenBottom - bandEnd, 240 - min1, bandEnd - bandStart);
         }

         bandStart = bandEnd;
         if (last) {
            break;
         }
      }

      if (hasCurb || hasRail) {
         int prevPhase = 0;
         int prevX1 = -10000;
         int prevX2 = -10000;
         int prevX3 = -10000;
         int prevX4 = -10000;
         int prevX5 = -10000;
         int prevX6 = -10000;
         int prevRow = 0;
         int lastRailRow = -1;
         int openEnd = 0;
         int nearFlags;
         // When the nearest row has a rail, the rail is traced away to the last row with the same
         // side. The rail is drawn only at lap distances up to 36864 before that row's distance.
         if (((nearFlags = this.tileFlags[this.rowTiles[0]]) & 16384) != 0 || (nearFlags & 32768) != 0) {
            int side = (nearFlags & 16384) != 0 ? -1 : 1;

            for (int row = 0; row < this.visibleRows; row++) {
               int min1 = Math.min(row, Camera.viewHeight - 1);
               int flags;
               if (((flags = this.tileFlags[this.rowTiles[min1]]) & 16384) != 0 && side == -1) {
                  lastRailRow = min1;
               } else {
                  if ((flags & 32768) == 0 || side != 1) {
                     break;
                  }

                  lastRailRow = min1;
               }
            }

            openEnd = this.rowPositions[lastRailRow] - 36864;
         }

         boolean open = openEnd == 0 || this.rowPositions[0] < openEnd;

         // Each row with a rail flag draws six rail edges at fixed lateral offsets, on the side
         // chosen by the flag, projected at the row's depth.
         for (int row = 0; row < this.visibleRows; row++) {
            int max = Math.min(row, Camera.viewHeight - 1);
            max = Math.max(max, 0);
            int flags;
            if (((flags = this.tileFlags[this.rowTiles[max]]) & 16384) != 0 || (flags & 32768) != 0) {
               int side = (flags & 16384) != 0 ? -1 : 1;
               int scale = this.rowScales[max];
               int baseX = this.getScreenX() + this.rowOffsetsX[max] - Camera.projectX(0, scale);
               int position;
               // Rail posts repeat every 24 units of 1024. A wrap in postPhase starts a new post
               // segment.
               int postPhase = ((position = this.rowPositions[max]) >> 10) % 24;
               // postPhase = (position >> 10) % 24, so a distance of 30720 gives phase 6. A phase
               // lower than the previous one marks the start of a new span.
               int postDepth = scale << 1 < 368640 ? scale << 1 : 368640;
               int railColor = RandomUtil.blendColor(renderParams[20], renderParams[24], 0, scale, 368640);
               int middleColor = RandomUtil.blendColor(renderParams[21], renderParams[24], 0, scale, 368640);
               int postColor;
               if (postPhase >= prevPhase && (postPhase != prevPhase || postPhase != 0)) {
                  postColor = middleColor;
               } else {
                  postColor = RandomUtil.blendColor(renderParams[22], middleColor, 0, postDepth, 368640);
               }

               int rowY = this.screenBottom - max;
               int prevY = this.screenBottom - prevRow;
               // Spans are joined with quads from the previous span's edges only when the phase
               // wraps. Other rows draw nothing here, and the first row and closed stretches draw
               // single-pixel edges instead.
               if (prevX1 != -10000 && prevPhase < 143360 && (postPhase != prevPhase || postPhase != 0) && open) {
                  if (postPhase < prevPhase) {
                     int railX1 = baseX + Camera.projectX(side * 39321, scale);
                     int railX2 = baseX + Camera.projectX(side * 40304, scale);
                     int railX3 = baseX + Camera.projectX(side * 43581, scale);
                     int railX4 = baseX + Camera.projectX(side * 58982, scale);
                     int railX5 = baseX + Camera.projectX(side * 62259, scale);
                     int railX6 = baseX + Camera.projectX(side * 62914, scale);
                     graphics.setColor(-9475258);
                     drawEdge(graphics, railX6, rowY, railX5, rowY, prevX6, prevY, prevX5, prevY, true);
                     graphics.setColor(railColor);
                     drawEdge(graphics, railX5, rowY, railX4, rowY, prevX5, prevY, prevX4, prevY, true);
                     graphics.setColor(middleColor);
                     drawEdge(graphics, railX4, rowY, railX3, rowY, prevX4, prevY, prevX3, prevY, true);
                     graphics.setColor(railColor);
                     drawEdge(graphics, railX3, rowY, railX2, rowY, prevX3, prevY, prevX2, prevY, true);
                     graphics.setColor(-12566464);
                     drawEdge(graphics, railX2, rowY, railX1, rowY, prevX2, prevY, prevX1, prevY, true);
                     if (postPhase < prevPhase) {
                        graphics.setColor(postColor);
                        drawEdge(graphics, railX4, rowY, railX3, rowY, railX4, rowY, railX3, rowY, false);
                     }

                     prevX1 = railX1;
                     prevX2 = railX2;
                     prevX3 = railX3;
                     prevX4 = railX4;
                     prevX5 = railX5;
                     prevX6 = railX6;
                     prevRow = max;
                     open = openEnd == 0 || position < openEnd;
                  }
               } else {
                  int railX1 = baseX + Camera.projectX(side * 39321, scale);
                  int railX2 = baseX + Camera.projectX(side * 40304, scale);
                  int railX3 = baseX + Camera.projectX(side * 43581, scale);
                  int railX4 = baseX + Camera.projectX(side * 58982, scale);
                  int railX5 = baseX + Camera.projectX(side * 62259, scale);
                  int railX6 = baseX + Camera.projectX(side * 62914, scale);
                  graphics.setColor(-9475258);
                  drawEdge(graphics, railX6, rowY, railX5, rowY, railX6, rowY, railX5, rowY, false);
                  graphics.setColor(railColor);
                  drawEdge(graphics, railX5, rowY, railX4, rowY, railX5, rowY, railX4, prevY, false);
                  graphics.setColor(postColor);
                  drawEdge(graphics, railX4, rowY, railX3, rowY, railX4, rowY, railX3, rowY, false);
                  graphics.setColor(railColor);
                  drawEdge(graphics, railX3, rowY, railX2, rowY, railX3, rowY, railX2, rowY, false);
                  graphics.setColor(-12566464);
                  drawEdge(graphics, railX2, rowY, railX1, rowY, railX2, rowY, railX1, rowY, false);
                  prevX1 = railX1;
                  prevX2 = railX2;
                  prevX3 = railX3;
                  prevX4 = railX4;
                  prevX5 = railX5;
                  prevX6 = railX6;
                  prevRow = max;
               }

               prevPhase = postPhase;
            }

            // Verge strips for flags 1024 (left) and 2048 (right) sit 65536 and 98304 out from the
            // centre. Each edge is pushed by stripeShades times 3276, so a value of 15 adds 49140.
            if ((flags & 1024) != 0) {
               int scale = this.rowScales[max];
               int baseX = this.getScreenX() + this.rowOffsetsX[max] - Camera.projectX(0, scale);
               int wobble = this.stripeShades[(this.rowPositions[max] >> 12) % this.stripeShades.length] * 3276;
               int innerX = baseX + Camera.projectX(-(65536 + wobble), scale);
               int outerX = baseX + Camera.projectX(-(98304 + wobble), scale);
               graphics.setColor(-13410438);
               graphics.fillRect(0, this.screenBottom - max, outerX, 1);
               graphics.setColor(-10709588);
               graphics.fillRect(outerX, this.screenBottom - max, innerX - outerX, 1);
            }

            if ((flags & 2048) != 0) {
               int scale = this.rowScales[max];
               int baseX = this.getScreenX() + this.rowOffsetsX[max] - Camera.projectX(0, scale);
               int wobble = this.stripeShades[(this.rowPositions[max] >> 12) % this.stripeShades.length] * 3276;
               int innerX = baseX + Camera.projectX(65536 + wobble, scale);
               int outerX = baseX + Camera.projectX(98304 + wobble, scale);
               graphics.setColor(-13410438);
               graphics.fillRect(innerX, this.screenBottom - max, 240 - innerX, 1);
               graphics.setColor(-10709588);
               graphics.fillRect(innerX, this.screenBottom - max, outerX - innerX, 1);
            }
         }
      }

      int bottomY = this.getScreenY() + Camera.viewHeight - 1;

      // Each road row draws its ground bitmap line centred on the road: the left half normally and
      // the right half with transform 2. The stripe index is the source y.
      for (int row = 0; row < this.visibleRows; row++) {
         if (this.rowOffsetsX[row] != -21555) {
            int centerX = this.getScreenX() + this.rowOffsetsX[row];
            int rowY = bottomY - row;
            short kind = this.rowKinds[row];
            if (Display.engine.trackGroup == 3 && kind == 3 && row > 0 && row + 1 < this.visibleRows && this.rowKinds[row - 1] == kind && this.rowKinds[row + 1] != kind) {
               kind = 4;
            }

            int layer;
            // Layers beyond the loaded ground bitmaps use the last one.
            if ((layer = this.rowLayers[row]) > this.groundLayers.length - 1) {
               layer = this.groundLayers.length - 1;
            }

            Bitmap groundLayer = this.groundLayers[layer];
            // fullWidth is twice the bitmap width, so each half is one full bitmap width.
            int fullWidth = groundLayer.image.getWidth() << 1;
            short srcY = kind;

            // the nearest row is repeated down to the bottom of the screen
            do {
               int halfWidth = fullWidth >> 1;
               groundLayer.drawRegion(graphics, 0, srcY, halfWidth, 1, 0, centerX - halfWidth, rowY);
               groundLayer.drawRegion(graphics, 0, srcY, halfWidth, 1, 2, centerX, rowY);
               if (row != 0) {
                  break;
               }

               rowY++;
            } while (rowY < this.screenBottom);
         }
      }

      // Objects nearer than the road trace limit are drawn last, over the road.
      this.drawObjects(graphics, 0, this.roadFarZ);
   }

   /**
    * Returns amount / curve (12-bit divide) times 7 for the tile the camera is on. When less than
    * Camera.zoom remains in the current tile, the next lap tile is used instead. Straight tiles
    * give 0.
    */
   protected final int curveForce(int amount) {
      int force = 0;
      int tile = this.currentTileType();
      int remaining = this.tileLengths[tile] - this.tileProgress;
      int lapIdx = this.currentTile;
      if (remaining < Camera.zoom) {
         lapIdx++;
         if (lapIdx == this.lapTiles.length) {
            lapIdx = 0;
         }
      }

      byte curveTile = this.lapTiles[lapIdx];
      if (this.tileCurves[curveTile] != 0) {
         force = FixedMath.div12(amount, this.tileCurves[curveTile]);
      }

      return force * 7;
   }

   /**
    * Maps a tile side's flags to a surface class, checked in a fixed order (left: 4→1, 64→2, 16→3,
    * 1024→5, 256→6, 4096→7). Without a match the class is 1.
    */
   private int surfaceClass(int tile, boolean left) {
      int flags = this.tileFlags[tile];
      int surface = 1;
      if (left) {
         if ((flags & 4) != 0) {
            surface = 1;
         } else if ((flags & 64) != 0) {
            surface = 2;
         } else if ((flags & 16) != 0) {
            surface = 3;
         } else if ((flags & 1024) != 0) {
            surface = 5;
         } else if ((flags & 256) != 0) {
            surface = 6;
         } else if ((flags & 4096) != 0) {
            surface = 7;
         }
      } else if ((flags & 8) != 0) {
         surface = 1;
      } else if ((flags & 128) != 0) {
         surface = 2;
      } else if ((flags & 32) != 0) {
         surface = 3;
      } else if ((flags & 2048) != 0) {
         surface = 5;
      } else if ((flags & 512) != 0) {
         surface = 6;
      } else if ((flags & 8192) != 0) {
         surface = 7;
      }

      return surface;
   }

   /**
    * Returns 0 while the player is on the road. Beyond half the road width it returns the surface
    * class of that side. Within one lane of an edge whose hazard flag (1 left, 2 right) is set it
    * returns 4, which overrides.
    */
   private int steerDirection() {
      int roadWidth = this.roadWidth;
      // The half width is roadWidth * 8 and a lane is a fifteenth of the full width. For example,
      // roadWidth 1000 gives a half width of 8000 and a lane of 1066, so x -7500 with flag 1
      // returns 4.
      int halfWidth = roadWidth * 32768 >> 12;
      int fullWidth = halfWidth << 1;
      int laneWidth = fullWidth / 15;
      int surface = 0;
      int flags = this.tileFlags[this.currentTileType()];
      if (this.getPlayerPosition()[0] < -halfWidth) {
         surface = this.surfaceClass(this.currentTileType(), true);
      } else if (this.getPlayerPosition()[0] > halfWidth) {
         surface = this.surfaceClass(this.currentTileType(), false);
      }

      if (this.getPlayerPosition()[0] < -(halfWidth - laneWidth)) {
         if ((flags & 1) != 0) {
            surface = 4;
         }
      } else if (this.getPlayerPosition()[0] > halfWidth - laneWidth && (flags & 2) != 0) {
         surface = 4;
      }

      return surface;
   }

   /**
    * True only when steerDirection reports class 0.
    */
   protected final boolean isStraight() {
      return this.steerDirection() == 0;
   }

   /**
    * Sets the skid state from the surface under the player: class 1 gives 2, classes 2, 5 and 6
    * give 1, others 0. Classes 1 to 6 also shake the car. A stopped car neither shakes nor skids.
    */
   protected final void applySteering() {
      int shake = 0;
      switch (this.steerDirection()) {
         case 1:
            shake = 204;
            if (super.skidState != 2) {
               super.skidState = 2;
            }
            break;
         case 2:
         case 5:
         case 6:
            shake = 204;
            if (super.skidState != 1) {
               super.skidState = 1;
            }
            break;
         case 3:
            shake = 204;
            super.skidState = 0;
            break;
         case 4:
            shake = 204;
            super.skidState = 0;
            break;
         default:
            super.skidState = 0;
      }

      if (super.carSpeeds[0] == 0) {
         shake = 0;
      }

      // Inside ±136 the offset jumps to the shake amount. Outside, it is multiplied by -3276/4096,
      // so 204 goes to -164, then 131, then back to 204.
      if (shake == 0) {
         super.shakeOffset = 0;
      } else if (super.shakeOffset > -136 && super.shakeOffset < 136) {
         super.shakeOffset = shake;
      } else {
         super.shakeOffset = FixedMath.mul12(super.shakeOffset, -3276);
      }

      if (super.carSpeeds[0] == 0 && super.skidState != 0) {
         super.skidState = 0;
      }
   }

   protected final int currentTileType() {
      return this.lapTiles[this.currentTile];
   }

   protected final int currentCurve() {
      return this.tileCurves[this.currentTileType()];
   }

   /**
    * The base speed applies on road and 65536 off it. On car type three, the gear's steering speed
    * applies instead, multiplied by 4710/4096, about 1.15, while boosting.
    */
   protected final int currentSpeedLimit() {
      int limit = this.getBaseSpeed();
      switch (this.steerDirection()) {
         case 0:
            limit = this.getBaseSpeed();
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            limit = 65536;
            break;
         default:
            break;
      }

      if (Display.engine.isCarTypeThree()) {
         limit = this.getSteeringSpeed(super.gear);
         if (this.isBoosting()) {
            limit = FixedMath.mul12(limit, 4710);
         }
      }

      return limit;
   }

   /**
    * Draws a map dot centred at x, y with sizes from Display.scaleMin. The big form is a white
    * square in a black frame with clipped corners. The small form is a black outline around a red
    * square.
    */
   public final void drawMarker(
      Graphics graphics, int x, int y, boolean big, boolean outline
   ) {
      int size;
      int inner;
      if (big) {
         size = Display.scaleMin(6);
         inner = size <= 2 ? size : size - 2;
         graphics.setColor(0);
         graphics.fillRect(x - size / 2, y - size / 2 + 1, size, size - 2);
         graphics.fillRect(x - size / 2 + 1, y - size / 2, size - 2, size);
         graphics.setColor(16777215);
         graphics.fillRect(x - inner / 2 + 1, y - inner / 2, inner - 2, inner);
         graphics.fillRect(x - inner / 2, y - inner / 2 + 1, inner, inner - 2);
      } else {
         size = Display.scaleMin(4);
         inner = size <= 2 ? size : size - 2;
         graphics.setColor(0);
         graphics.fillRect(x - size / 2, y - inner / 2, size, inner);
         graphics.fillRect(x - inner / 2, y - size / 2, inner, size);
         graphics.setColor(16711680);
         graphics.fillRect(x - inner / 2, y - inner / 2, inner, inner);
      }
   }

   /**
    * Sets carWidth, carDepth and carSize from the width in frameRect. The screen width is
    * converted to world units at Camera.zoom, then scaled to 90% for width and to 80% of that for
    * depth. A world span of 10000 gives width 9000 and depth 7200.
    */
   public final void updateCarSize() {
      SpriteAnimation carSprite = super.carSprites[0];
      int[] rect = this.frameRect;
      if (carSprite.getSprite() != null) {
         AnimatedSprite sprite = carSprite.getSprite();
         int depth = 0;
         int[] bounds = sprite.getFrameBounds(0, rect);
         int[] header = (int[])sprite.slots[3];
         int baseScaleX = header[0];
         int baseScaleY = header[1];
         int minScale = header[2];
         int levelCount = header[3];
         int level = sprite.getFrameForTime(depth);
         int depthScale;
         // With depth 0, the scale is the lerp from 4096 toward the sprite's minimum scale at the
         // current level, capped at 4096.
         if ((depthScale = FixedMath.mul12(depth == 0 ? 4096 : Camera.divideSafe(20480, depth), RandomUtil.lerp(4096, minScale, 0, level, levelCount - 1))) > 4096) {
            depthScale = 4096;
         }

         int scaleX = FixedMath.mul12(baseScaleX, depthScale);
         int scaleY = FixedMath.mul12(baseScaleY, depthScale);
         bounds[0] = bounds[0] * scaleX >> 12;
         bounds[1] = bounds[1] * scaleY >> 12;
         bounds[2] = ((bounds[0] + bounds[2]) * scaleX >> 12) - bounds[0];
         bounds[3] = ((bounds[1] + bounds[3]) * scaleY >> 12) - bounds[1];
      } else {
         carSprite.getFrameSet().getFrameRect(0, rect);
      }

      int frameWidth = this.frameRect[2];
      int zoom = Camera.zoom;
      int halfHeight = Camera.viewHeight >> 1;
      int leftX = Camera.toWorldX(halfHeight, zoom);
      int rightX = Camera.toWorldX(halfHeight + frameWidth, zoom);
      super.carWidth = rightX - leftX;
      super.carWidth = super.carWidth * 90 / 100;
      super.carDepth = super.carWidth * 80 / 100;
      int carWidth = super.carWidth;
      int carDepth = super.carDepth;
      super.carSize = new int[]{carWidth, carDepth};
   }
}
