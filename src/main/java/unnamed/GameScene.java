/*
 * Builds and drives an M3G 3D scene whose state sits entirely in static fields: one World holding
 * a camera, an ambient light, level road and segment meshes, a car group, pooled particle meshes
 * and up to three sprite bursts. initGame runs clearScene, loadTextures and setupStage (which
 * calls createGroup) in that order. loadLevel and setupCamera depend on the appearances and
 * textures that loadTextures fills, and setupCamera re-attaches the carGroup and particle meshes
 * that createGroup produced. On each frame updateSprites moves the particle effect and animates
 * the sprite slots, whose state is kept in parallel arrays indexed by slot. render draws the world
 * through the Graphics3D instance fetched in clearScene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class GameScene {

   public static Camera camera;
    public static World world;
    public static Graphics3D graphics3D;
   public static Light light;
   /**
    * Seven slots: loadLevel fills 0 and 1 from mesh IDs 21 and 22, and 2 to 6 from IDs 11 to 15.
    */
   public static Mesh[] segmentMeshes;
   /**
    * Copies of segmentMeshes flipped in X, at the same slot indexes.
    */
   public static Mesh[] mirroredMeshes;
   /**
    * Entry 0 comes from mesh ID 2 and entry 1 from ID 1; entries 2 and 3 are duplicates of entry
    * 1.
    */
   public static Mesh[] roadMeshes;
   public static Mesh[] markerMeshes;
   /**
    * Set only when GameSettings.trackLayout is 2; otherwise it keeps whatever an earlier load left
    * there.
    */
   public static Mesh extraMesh;
   /**
    * Three groups that setupCamera places 18 units apart along Z, at 3, -15 and -33.
    */
   public static Group[] sectionGroups;
   /**
    * Entries 0 to 3 are copies of vm1 mesh 51 at z 1, and 4 to 7 are copies of mesh 52 at z -10;
    * they are built only when detailLevel is below 2.
    */
   public static Mesh[] decorMeshes;
   /**
    * In this class only entries 1 to 9 are assigned, from the meshes with those IDs in om1.m3g;
    * entry 0 stays null.
    */
   public static Appearance[] appearances;
   /**
    * One duplicate of appearances[1] per created group, so each group's body can take its own
    * texture.
    */
   public static Appearance[] appearancePool;
   public static Appearance cloneAppearance;
   /**
    * Fourteen textures loaded from /vt0.png to /vt13.png.
    */
   public static Texture2D[] textures;

   /**
    * Pairs of texture bounds, one pair per mesh index; meshIndex 1 reads the pair 1 and 5, so a
    * random pick is 1 + randomInt(4).
    */
   public static int[] textureRanges;
   public static Image2D spriteImage;
   public static Sprite3D[][] sprites;
   public static float[][] velocityX;
   public static float[][] velocityZ;

   public static float[][] velocityY;
   /**
    * Per-sprite age counter; it drives each sprite's offset, its scale and which sheet row is
    * shown.
    */
   public static int[][] spriteFrameTimers;
   /**
    * Owner of each of the three sprite slots, in the encoding described inside updateSprites.
    */
   public static int[] spriteSource;
   /**
    * GameClock.prevUpdTime at the moment the slot was spawned; arc slots time their emissions from
    * it.
    */
   public static long[] spriteStartTime;
   /**
    * Number of sprites an arc slot has emitted since it was spawned.
    */
   public static int[] spriteStepCount;
   public static float[] spriteAnimTimer;
   /**
    * Ten duplicates of vm1 mesh 10, created once by createGroup and reused for every particle
    * effect.
    */
   public static Mesh[] particleMeshes;
   /**
    * GameClock.prevUpdTime value after which updateSprites hides the particle effect; -1 until the
    * first effect is spawned.
    */
   private static long effectEndTime;
   public static boolean effectActive;

   // Particle system fields
   public static float[] spinRateX;
   public static float[] spinRateY;
   public static float[] spinRateZ;
   public static float[] spinAngles;

   // Index of the last used pooled appearance
    public static int poolIndex;
   // Group that also holds the particle meshes
    public static Group carGroup;
   // Transform of carGroup captured in setupStage
    public static Transform transformCache;

   // Light colour palettes
   public static int[] dimColors;
   public static int[] brightColors;
   public static int lightColor;

   static {
      // Ambient light colours: setupCamera picks from the dim set in night mode and from the
      // bright set otherwise.
      dimColors = new int[] {24704, 4194474, 8403712};
      brightColors = new int[] {12294512, 16776925, 14740991};
      lightColor = 0;
       world = new World();
      segmentMeshes = new Mesh[7];
      mirroredMeshes = new Mesh[7];
      roadMeshes = new Mesh[4];
      markerMeshes = new Mesh[2];
      sectionGroups = new Group[3];
      decorMeshes = new Mesh[8];
      appearances = new Appearance[10];
      // Sized at GameConstants.carCount + 2 when the class loads; loadTextures reallocates it with
      // the same formula before filling it.
      appearancePool = new Appearance[GameConstants.carCount + 2];
      textures = new Texture2D[14];
      textureRanges = new int[] {1, 5, 10, 13, 8, 9, 6, 7};
      sprites = new Sprite3D[3][10];
       velocityX = new float[3][10];
       velocityZ = new float[3][10];
      velocityY = new float[3][10];
      spriteFrameTimers = new int[3][];
      spriteSource = new int[3];
      spriteStartTime = new long[3];
      spriteStepCount = new int[3];
      spriteAnimTimer = new float[3];
      particleMeshes = new Mesh[10];
      effectEndTime = -1L;
      effectActive = false;
      spinRateX = new float[10];
      spinRateY = new float[10];
      spinRateZ = new float[10];
      spinAngles = new float[10];
      poolIndex = 0;
      transformCache = new Transform();
   }

   /**
    * Pulls meshes out of /rm<levelIdx+1>.m3g by user ID and gives them this module's appearances.
    * loadTextures must already have filled appearances[3] and [4]. Any exception is printed and
    * stops the rest of the load, including HudUpdater.update.
    */
   public static final void loadLevel(int levelIdx) {
      // Fresh arrays drop the previous level's meshes so the following gc call can reclaim them.
      segmentMeshes = new Mesh[7];
      mirroredMeshes = new Mesh[7];
      roadMeshes = new Mesh[4];
      markerMeshes = new Mesh[2];
      System.gc();
      sectionGroups = new Group[3];
      sectionGroups[0] = new Group();
      sectionGroups[1] = new Group();
      sectionGroups[2] = new Group();
      System.gc();

      try {
         // levelIdx 0 loads "/rm1.m3g". Every mesh taken from this file is detached from it first,
         // because an M3G node can have only one parent.
         World levelModel = AssetUtil.loadWorld("/rm" + (levelIdx + 1) + ".m3g");
         Mesh mesh = (Mesh)levelModel.find(2);
         levelModel.removeChild(mesh);
         mesh.setAppearance(0, appearances[3]);
         roadMeshes[0] = mesh;
         mesh = (Mesh)levelModel.find(1);
         levelModel.removeChild(mesh);
         mesh.setAppearance(0, appearances[3]);
         roadMeshes[1] = mesh;
         // Entries 2 and 3 are separate copies of the road mesh, so each can be positioned on its
         // own.
         roadMeshes[2] = (Mesh)mesh.duplicate();
         roadMeshes[3] = (Mesh)mesh.duplicate();
         System.gc();

         Mesh mirroredMesh;
         int i;
         // The slot is i - 9, so ID 11 lands in slot 2 and ID 15 in slot 6.
         for(i = 11; i < 16; ++i) {
            mesh = (Mesh)levelModel.find(i);
            // The mesh sits at x = 3. Its mirrored duplicate inherits that translation, takes a
            // scale of -1 in X and then moves by -6, so it ends up flipped at x = -3.
            mesh.translate(3.0F, 0.0F, 0.0F);
            levelModel.removeChild(mesh);
            mesh.setAppearance(0, appearances[3]);

            // A mesh with a single submesh has no index 1, and setAppearance then throws; the
            // exception is printed and the load continues.
            try {
               mesh.setAppearance(1, appearances[4]);
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            segmentMeshes[i - 9] = mesh;
            mirroredMesh = (Mesh)mesh.duplicate();
            mirroredMesh.setScale(-1.0F, 1.0F, 1.0F);
            mirroredMesh.translate(-6.0F, 0.0F, 0.0F);
            mirroredMeshes[i - 9] = mirroredMesh;
         }

         System.gc();

         // Slots 0 and 1 of segmentMeshes and mirroredMeshes stay null if these IDs are missing,
         // because that failure is caught apart from the rest of the load.
         try {
            for(i = 21; i < 23; ++i) {
               Mesh segmentMesh = (Mesh)levelModel.find(i);
               segmentMesh.translate(3.0F, 0.0F, 0.0F);
               levelModel.removeChild(segmentMesh);
               segmentMesh.setAppearance(0, appearances[3]);

               try {
                  segmentMesh.setAppearance(1, appearances[4]);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }

               segmentMeshes[i - 21] = segmentMesh;
               mirroredMesh = (Mesh)segmentMesh.duplicate();
               mirroredMesh.setScale(-1.0F, 1.0F, 1.0F);
               mirroredMesh.translate(-6.0F, 0.0F, 0.0F);
               mirroredMeshes[i - 21] = mirroredMesh;
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         System.gc();
         mesh = (Mesh)levelModel.find(5);
         levelModel.removeChild(mesh);
         mesh.setAppearance(0, appearances[3]);
         markerMeshes[0] = mesh;
         // Only layout 2 has the extra mesh with ID 7.
         if (GameSettings.trackLayout == 2) {
            Mesh extra = (Mesh)levelModel.find(7);
            levelModel.removeChild(extra);
            extra.setAppearance(0, appearances[3]);
            extraMesh = extra;
         }

         mesh = (Mesh)levelModel.find(6);
         levelModel.removeChild(mesh);
         // For the third level (index 2) mesh 6 takes the overlay appearance on submesh 1; every
         // other level gives it appearances[3] on submesh 0.
         if (levelIdx == 2) {
            mesh.setAppearance(1, appearances[4]);
         } else {
            mesh.setAppearance(0, appearances[3]);
         }

         markerMeshes[1] = mesh;
         if (GameSettings.detailLevel < 2) {
            levelModel = AssetUtil.loadWorld("/vm1.m3g");
            Mesh templateMesh = (Mesh)levelModel.find(51);

            // The lane index works out to 1, 0, 0, 1 for i = 0..3 and the sign is negative for i <
            // 2. With layout L, the copies sit at -laneOffsets[2L+1], -laneOffsets[2L],
            // +laneOffsets[2L] and +laneOffsets[2L+1].
            for(i = 0; i < decorMeshes.length / 2; ++i) {
               // Each copy is duplicated from the previous copy, so the template itself stays
               // inside the vm1 world.
               templateMesh = (Mesh)templateMesh.duplicate();
               templateMesh.setTranslation(LayoutTable.laneOffsets[GameSettings.trackLayout * 2 + (i < 2 ? (i + 1) % 2 : i % 2)] * (i < 2 ? -1 : 1), 0.3F, 1.0F);
               decorMeshes[i] = templateMesh;
            }

            templateMesh = (Mesh)levelModel.find(52);

            for(i = 0; i < decorMeshes.length / 2; ++i) {
               templateMesh = (Mesh)templateMesh.duplicate();
               templateMesh.setTranslation(LayoutTable.laneOffsets[GameSettings.trackLayout * 2 + (i < 2 ? (i + 1) % 2 : i % 2)] * (i < 2 ? -1 : 1), 0.3F, -10.0F);
               decorMeshes[i + 4] = templateMesh;
            }

            for(i = 0; i < decorMeshes.length; ++i) {
               // Decor starts hidden. Removing before adding keeps a mesh from being attached
               // twice when loadLevel runs again; removing a node that is not a child is ignored.
               decorMeshes[i].setRenderingEnable(false);
               world.removeChild(decorMeshes[i]);
               world.addChild(decorMeshes[i]);
            }
         }

         System.gc();
         // Detaching and then re-adding the three section groups moves them to the end of the
         // world's child list.
         world.removeChild(sectionGroups[0]);
         world.removeChild(sectionGroups[1]);
         world.removeChild(sectionGroups[2]);
         world.addChild(sectionGroups[0]);
         world.addChild(sectionGroups[1]);
         world.addChild(sectionGroups[2]);
         HudUpdater.update();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Resets the appearance pool, builds the player's group with meshIndex 1 and places it on lane
    * offset 2 * trackLayout + 1. It then stores that transform in transformCache and resets the
    * clock and the selection.
    */
   private static void setupStage(int textureIdx) {
      poolIndex = 0;
      carGroup = createGroup(1, textureIdx);
      carGroup.translate(LayoutTable.laneOffsets[GameSettings.trackLayout * 2 + 1], 0.0F, 0.0F);
      world.removeChild(carGroup);
      world.addChild(carGroup);
      carGroup.getTransform(transformCache);
      GameClock.reset();
      GameSettings.selectedIndex = -1;
   }

   public static final void update() {
      GameConstants.update();
   }

   /**
    * Takes the camera with ID 10 from om1.m3g and gives it a 50 degree field of view, a 0.75
    * aspect ratio and a 0.1 to 40 depth range. It then adds a randomly coloured ambient light and
    * a black clearing background, and spaces the section groups. Any exception is printed and
    * abandons the rest of the setup.
    */
   public static final void setupCamera() {
      try {
         World sceneModel = AssetUtil.loadWorld("/om1.m3g");
         camera = (Camera)sceneModel.find(10);
         sceneModel.removeChild(camera);
         world.addChild(camera);
         // Tilts the camera 4 degrees about X before moving it 0.5 down and 0.5 forward.
         camera.postRotate(4.0F, 1.0F, 0.0F, 0.0F);
         camera.translate(0.0F, -0.5F, -0.5F);
         camera.setPerspective(50.0F, 0.75F, 0.1F, 40.0F);
         world.setActiveCamera(camera);
         light = new Light();
         light.setMode(Light.AMBIENT);
         light.setIntensity(8.0F);
         light.setColor(-1);
         // Intensity is 8 in both modes; only the palette differs at night.
         lightColor = brightColors[AssetUtil.randomInt(2)];
         if (GameSettings.nightMode) {
            lightColor = dimColors[AssetUtil.randomInt(2)];
            light.setIntensity(8.0F);
         }

         light.setColor(lightColor);
         Background background = new Background();
         background.setColor(0);
         background.setColorClearEnable(true);
         world.setBackground(background);
         world.addChild(light);
         sectionGroups[0].setTranslation(0.0F, 0.0F, 3.0F);
         sectionGroups[1].setTranslation(0.0F, 0.0F, -15.0F);
         sectionGroups[2].setTranslation(0.0F, 0.0F, -33.0F);
         world.addChild(carGroup);
         int i = 0;

         // Re-attaches every particle mesh to carGroup. The loop assumes createGroup has
         // already filled all 10 entries and set carGroup.
         while(true) {
            if(i >= 10) {
               System.gc();
               return;
            }

            carGroup.removeChild(particleMeshes[i]);
            carGroup.addChild(particleMeshes[i]);
            ++i;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * poolIndex is set to 1 here, but setupStage later sets it back to 0.
    */
   public static final void clearScene() {
      poolIndex = 1;

      // Always removes child 0, because the remaining children shift down after each removal; this
      // repeats until the world is empty.
      while(world.getChildCount() > 0) {
         world.removeChild(world.getChild(0));
      }

      // Graphics3D is a per-application singleton; render relies on this field being set here
      // first.
      graphics3D = Graphics3D.getInstance();
      System.gc();
   }

   public static final void render(Graphics g) {
      boolean bound = false;

      try {
         graphics3D.bindTarget(g);
         bound = true;
         graphics3D.render(world);
         bound = false;
      } finally {
         if (bound) {
            graphics3D.releaseTarget();
         }
      }

      graphics3D.releaseTarget();
   }

   public static final void loadTextures(int themeIdx) {
      Image2D image2D;
      Texture2D texture2D;
      int i;
      // The appearances are read from om1.m3g only on the first call, while appearances[1] is
      // still null.
      if (appearances[1] == null) {
         World sceneModel = AssetUtil.loadWorld("/om1.m3g");

         for(i = 1; i < appearances.length; ++i) {
            appearances[i] = ((Mesh)sceneModel.find(i)).getAppearance(0);
         }

         // Layers set the order in which M3G draws these appearances: layer 1 is drawn before 2,
         // and 2 before 3.
         appearances[1].setLayer(2);
         appearances[2].setLayer(1);
         appearances[5].setLayer(3);
         appearances[6].setLayer(3);
         appearances[7].setLayer(1);
      }

      System.gc();

      try {
         // themeIdx 0 loads /et1.png as the level surface texture. If any image fails, the rest of
         // this block is skipped and the exception is printed.
         Image image = Image.createImage(BundleManager.rewriteResource("/et" + (themeIdx + 1) + ".png"));
         image2D = new Image2D(Image2D.RGB, image);
         texture2D = new Texture2D(image2D);
         appearances[3].setTexture(0, texture2D);
         image = Image.createImage(BundleManager.rewriteResource("/et0.png"));
         // RGBA keeps the alpha channel for the overlay on submesh 1.
         image2D = new Image2D(Image2D.RGBA, image);
         texture2D = new Texture2D(image2D);
         appearances[4].setTexture(0, texture2D);
         image = Image.createImage(BundleManager.rewriteResource("/et4.png"));
         image2D = new Image2D(Image2D.RGB, image);
         texture2D = new Texture2D(image2D);
         appearances[5].setTexture(0, texture2D);
         // appearances[5] and [6] share one texture object.
         appearances[6].setTexture(0, texture2D);
         image = Image.createImage(BundleManager.rewriteResource("/st0.png"));
         spriteImage = new Image2D(Image2D.RGBA, image);
         if (textures[1] == null) {
            for(i = 0; i < textures.length; ++i) {
               image2D = new Image2D(Image2D.RGB, Image.createImage(BundleManager.rewriteResource("/vt" + i + ".png")));
               textures[i] = new Texture2D(image2D);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      System.gc();
      // The static initializer leaves every pool entry null, so the pool is filled only on the
      // first call.
      if (appearancePool[0] == null) {
         appearancePool = new Appearance[GameConstants.carCount + 2];

         for(i = 0; i < appearancePool.length; ++i) {
            appearancePool[i] = (Appearance)appearances[1].duplicate();
         }

         // cloneAppearance is copied from pool entry 0 and given textures[0]; createGroup puts it
         // on mesh 5.
         cloneAppearance = (Appearance)appearancePool[0].duplicate();
         cloneAppearance.setTexture(0, textures[0]);
      }

      System.gc();
   }

   /**
    * Returns a new group whose children, in order, are: 0 the body mesh with ID meshIndex, 1 a
    * hidden tenth-scale particle copy, 2 mesh meshIndex + 20 (lit at night), 3 the hidden mesh 5,
    * and 4 mesh 40 (lit at night). setChildEnabled addresses children by these indexes.
    * loadTextures must already have filled textures, appearancePool and cloneAppearance.
    */
   public static final Group createGroup(int meshIndex, int textureIdx) {
      Group group = new Group();
      World sceneModel = AssetUtil.loadWorld("/vm1.m3g");
      Mesh templateMesh = (Mesh)sceneModel.find(10);
      sceneModel.removeChild(templateMesh);

      for(int i = 0; i < 10; ++i) {
         // The particle meshes are created on the first call only and then shared by every later
         // group.
         if (particleMeshes[i] == null) {
            particleMeshes[i] = (Mesh)templateMesh.duplicate();
            particleMeshes[i].setRenderingEnable(false);
         }
      }

      templateMesh = (Mesh)sceneModel.find(meshIndex);
      sceneModel.removeChild(templateMesh);
      // poolIndex is incremented before use, so the first group after setupStage takes pool entry
      // 1 and pool entry 0 is left for cloneAppearance's source. The pool holds
      // GameConstants.carCount + 2 entries, which bounds how many groups can be created before a
      // reset.
      ++poolIndex;
      // meshIndex 2 gives rangeStart 2, which reads bounds 10 and 13, so a random texture is 10 +
      // randomInt(3).
      int rangeStart = (meshIndex - 1) * 2;
      // -1 picks a random texture from this mesh's range
      int textureIndex = textureIdx != -1 ? textureIdx : AssetUtil.randomInt(textureRanges[rangeStart + 1] - textureRanges[rangeStart]) + textureRanges[rangeStart];
      appearancePool[poolIndex].setTexture(0, textures[textureIndex]);
      templateMesh.setAppearance(0, appearancePool[poolIndex]);
      group.addChild(templateMesh);
      templateMesh = (Mesh)particleMeshes[0].duplicate();
      templateMesh.scale(0.1F, 0.1F, 0.1F);
      templateMesh.setRenderingEnable(false);
      group.addChild(templateMesh);
      templateMesh = (Mesh)sceneModel.find(meshIndex + 20);
      sceneModel.removeChild(templateMesh);
      templateMesh.setAppearance(0, appearances[5]);
      if (GameSettings.nightMode) {
         templateMesh.setRenderingEnable(true);
      } else {
         templateMesh.setRenderingEnable(false);
      }

      group.addChild(templateMesh);
      templateMesh = (Mesh)sceneModel.find(5);
      sceneModel.removeChild(templateMesh);
      templateMesh.setAppearance(0, cloneAppearance);
      templateMesh.setRenderingEnable(false);
      group.addChild(templateMesh);
      templateMesh = (Mesh)sceneModel.find(40);
      sceneModel.removeChild(templateMesh);
      templateMesh.setAppearance(0, appearances[5]);
      templateMesh.setRenderingEnable(GameSettings.nightMode);
      group.addChild(templateMesh);
      return group;
   }

   /**
    * Needs spriteImage from loadTextures. Each sprite starts on the top-left 32x32 cell with its
    * timer at 30, and all three slots are marked free.
    */
   public static final void initSprites() {
      spriteFrameTimers = new int[3][10];

      for(int j = 0; j < 3; ++j) {
         for(int i = 0; i < 10; ++i) {
            sprites[j][i] = new Sprite3D(true, spriteImage, appearances[6]);
            sprites[j][i].setCrop(0, 0, 32, 32);
            spriteFrameTimers[j][i] = 30;
         }
      }

      for(int i = 0; i < 3; ++i) {
         spriteSource[i] = -2;
      }

      System.gc();
   }

   /**
    * Z is randomInt(50) * spread / 50, so a draw of 25 with spread 2 gives z = 1.0. Scale is 0.25
    * + randomInt(50) / 100, so a draw of 30 gives 0.55. The effect lasts 1000 clock units.
    */
   public static final void spawnParticles(float posX, float spread) {
      for(int i = 0; i < 10; ++i) {
         particleMeshes[i].setTranslation(posX, 0.3F, AssetUtil.randomInt(50) * spread / 50.0F);
         particleMeshes[i].setRenderingEnable(true);
         float scale = 0.25F + AssetUtil.randomInt(50) / 100.0F;
         particleMeshes[i].setScale(scale, scale, scale);
         spinAngles[i] = AssetUtil.randomInt(30) - 15;
         spinRateX[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
         spinRateY[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
         spinRateZ[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
         particleMeshes[i].setOrientation(spinAngles[i], 0.0F, 1.0F, 0.0F);
      }

      effectEndTime = GameClock.prevUpdTime + 1000L;
      effectActive = true;
   }

   /**
    * Places all ten particles at a single point and lasts only 100 clock units.
    */
   public static final void spawnParticlesRotated(float posX, float posZ, float sinAngle, float cosAngle) {
      for(int i = 0; i < 10; ++i) {
         particleMeshes[i].setTranslation(posX, 0.3F, posZ);
         particleMeshes[i].setRenderingEnable(true);
         float scale = 0.25F + AssetUtil.randomInt(50) / 100.0F;
         particleMeshes[i].setScale(scale, scale, scale);
         spinAngles[i] = AssetUtil.randomInt(30) - 15;
         spinRateX[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
         spinRateY[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
         spinRateZ[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
         particleMeshes[i].setOrientation(spinAngles[i], 0.0F, 1.0F, 0.0F);
         // Rotation about the Y axis
         Transform transform = new Transform();
         transform.set(new float[] {cosAngle, 0.0F, -sinAngle, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, sinAngle, 0.0F, cosAngle, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F});
         // setTransform sets the node's generic M3G transform component, which is applied in
         // addition to the translation, orientation and scale set above.
         particleMeshes[i].setTransform(transform);
      }

      effectEndTime = GameClock.prevUpdTime + 100L;
      effectActive = true;
   }

   /**
    * idx 0 claims slot 0 if it is free and slot 2 otherwise; any other idx is used directly as the
    * slot. Slot 1 makes a random-direction burst, and slots 0 and 2 make arc emitters.
    */
   public static final void spawnSprites(int source, int idx) {
      int slot;
      chooseSlot: {
         slot = idx;
         if(idx == 0) {
            // Slot 0 is busy: use slot 2 instead
            if(spriteSource[0] == -2) {
               slot = 0;
               break chooseSlot;
            }

            slot = 2;
         }
      }

      // A new timer array replaces the slot's old timers, which is why the loop below can reset
      // them.
      spriteFrameTimers[slot] = new int[10];
      spriteSource[slot] = source;
      spriteStartTime[slot] = GameClock.prevUpdTime;
      spriteStepCount[slot] = 0;
      spriteAnimTimer[slot] = 0.0F;

      for(idx = 0; idx < 10; ++idx) {
         sprites[slot][idx].setAppearance(appearances[5]);
         if (slot != 0 && slot != 2) {
            // Random directions
            velocityX[slot][idx] = (AssetUtil.randomInt(100) - 50) * 0.001F;
            velocityZ[slot][idx] = (AssetUtil.randomInt(100) - 50) * 0.001F;
            velocityY[slot][idx] = AssetUtil.randomInt(100) * 0.003F;
            spriteFrameTimers[slot][idx] = AssetUtil.randomInt(30);
         } else {
            // Spread in an arc
            float angle = 60 + AssetUtil.randomInt(60);
            // The angle runs from 60 to 119 degrees, so velocityX ranges from about +0.025 to
            // -0.025, and velocityZ is about 0.043 to 0.05 and never negative.
            velocityX[slot][idx] = 0.05F * (float)Math.cos(Math.toRadians(angle));
            velocityZ[slot][idx] = 0.05F * (float)Math.sin(Math.toRadians(angle));
            velocityY[slot][idx] = AssetUtil.randomInt(5) * 0.05F;
            spriteFrameTimers[slot][idx] = 0;
         }

         // Sprites start hidden; updateSprites turns them on. Remove-then-add keeps each sprite
         // attached once even when a slot is reused.
         sprites[slot][idx].setRenderingEnable(false);
         world.removeChild(sprites[slot][idx]);
         world.addChild(sprites[slot][idx]);
      }

   }

   /**
    * Runs once per frame. It first ends or scrolls the particle effect, then animates each
    * occupied sprite slot around its source position.
    */
   public static final void updateSprites() {
      int j;
      if (effectActive) {
         if (effectEndTime < GameClock.prevUpdTime) {
            effectActive = false;

            for(j = 0; j < 10; ++j) {
               particleMeshes[j].setRenderingEnable(false);
               world.removeChild(world);
            }
         } else {
            for(j = 0; j < 10; ++j) {
               // Particles drift along Z at half the scroll speed while the effect lasts.
               particleMeshes[j].translate(0.0F, 0.0F, GameSettings.scrollSpeed / 2.0F);
            }
         }
      }

      for(j = 0; j < 3; ++j) {
         // Skips free slots (-2). A value of -1 means the slot follows the player, and 0 or more
         // indexes GameConstants.cars.
         if(spriteSource[j] < -1) {
            continue;
         }

         float originX;
         float originZ;
         float originY;
         // -1 follows the player, otherwise a level object
         if(spriteSource[j] == -1) {
            originX = GameClock.carX;
            originZ = GameClock.carZ;
            originY = GameClock.carY;
         } else {
            originX = GameConstants.cars[spriteSource[j]].posX;
            originZ = GameConstants.cars[spriteSource[j]].posZ;
            originY = GameConstants.cars[spriteSource[j]].posY;
         }

         if (j != 0 && j != 2) {
            int i;
            // Sprites cycle through random frames around the source
            for (i = 0; i < 10; ++i) {
               // Timers above 20 show a random cell of the second sheet row (y 32) with
               // appearances[6]; younger sprites show the first row.
               if (spriteFrameTimers[j][i] > 20) {
                  sprites[j][i].setAppearance(appearances[6]);
                  sprites[j][i].setCrop(AssetUtil.randomInt(4) * 32, 32, 32, 32);
               } else {
                  sprites[j][i].setAppearance(appearances[5]);
                  sprites[j][i].setCrop(AssetUtil.randomInt(4) * 32, 0, 32, 32);
               }

               sprites[j][i].setRenderingEnable(true);
               // The offset grows with the frame timer. With a timer of 20 and velocityX of 0.04,
               // the sprite sits 0.8 units from the source, and the scale is 0.7 + 20 * 0.05 = 1.7.
               sprites[j][i].setTranslation(originX + velocityX[j][i] * spriteFrameTimers[j][i], originY + velocityY[j][i] * spriteFrameTimers[j][i], originZ + velocityZ[j][i] * spriteFrameTimers[j][i]);
               float scale = 0.7F + spriteFrameTimers[j][i] * 0.05F;
               sprites[j][i].setScale(scale, scale, scale);
               // Each frame adds randomInt(3) to the timer; once it passes 30 it wraps to 0, and
               // the sprite restarts small at the source.
               spriteFrameTimers[j][i] += AssetUtil.randomInt(3);
               if (spriteFrameTimers[j][i] > 30) {
                  spriteFrameTimers[j][i] = 0;
               }
            }
         } else {
            // One sprite is emitted per tick, the others drift along
            if (GameClock.prevUpdTime - spriteStartTime[j] > spriteStepCount[j] * 10) {
               // k cycles through the ten sprites. offsetIdx is a few places behind k and wraps
               // around: k = 1 with a draw of 2 gives -3, which becomes 7.
               int k = spriteStepCount[j] % 10;
               int offsetIdx = k - 2 - AssetUtil.randomInt(3);
               if (offsetIdx < 0) {
                  offsetIdx += 10;
               }

               spriteFrameTimers[j][k] = k;
               sprites[j][k].setRenderingEnable(true);
               sprites[j][k].setAppearance(appearances[5]);
               // The new sprite's timer equals k, so k = 7 shows column 7 % 5 = 2, at x = 64.
               sprites[j][k].setCrop(spriteFrameTimers[j][k] % 5 * 32, 0, 32, 32);
               float scale = 0.3F + AssetUtil.randomInt(75) / 100.0F;
               sprites[j][k].setScale(scale, scale, scale);
               sprites[j][k].setTranslation(originX + velocityX[j][k], originY + 0.1F + velocityY[j][k], originZ + velocityZ[j][k]);

               for(int i = 0; i < 10; ++i) {
                  if(i != k) {
                     if(i == offsetIdx) {
                        sprites[j][i].setAppearance(appearances[6]);
                        sprites[j][i].setCrop(AssetUtil.randomInt(4) * 32, 32, 32, 32);
                     } else {
                        // Other sprites keep their current row but take a random column, which
                        // flickers their animation.
                        sprites[j][i].setCrop(AssetUtil.randomInt(4) * 32, sprites[j][i].getCropY(), 32, 32);
                     }

                     sprites[j][i].translate(0.0F, 0.0F, GameSettings.scrollSpeed);
                     ++spriteFrameTimers[j][i];
                  }
               }

               ++spriteStepCount[j];
            } else {
               for (int i = 0; i < 10; ++i) {
                  sprites[j][i].translate(0.0F, 0.0F, GameSettings.scrollSpeed);
               }
            }
         }
      }

   }

   /**
    * loadStepCount is 5 to match the five advanceLoading calls below.
    */
   public static final void initGame() {
      GameSettings.loaded = false;
      GameSettings.loadStep = 0;
      GameSettings.loadStepCount = 5;
      clearScene();
      GameSettings.advanceLoading();
      loadTextures(0);
      GameSettings.advanceLoading();
      setupStage(1);
      GameSettings.advanceLoading();
      Background background = new Background();
      background.setColorClearEnable(false);
      world.setBackground(background);
      // setTranslation replaces the lane offset that setupStage applied; transformCache still
      // holds the earlier transform.
      carGroup.setTranslation(0.0F, 0.5F, 0.0F);
      GameSettings.advanceLoading();
      camera = new Camera();
      // The cast happens before the division, so a 240 by 320 screen gives an aspect of 0.75
      // instead of integer 0.
      camera.setPerspective(60.0F, (float)GameSettings.screenWidth / GameSettings.screenHeight, 0.1F, 40.0F);
      camera.setTranslation(0.0F, 1.0F, 2.5F);
      // Sits 1 unit up and 2.5 back, tilted 20 degrees downward.
      camera.setOrientation(20.0F, -1.0F, 0.0F, 0.0F);
      // This local light is separate from the static light field, which stays unchanged.
      Light light = new Light();
      light.setColor(-1);
      light.setMode(Light.AMBIENT);
      light.setIntensity(10.0F);
      world.addChild(light);
      world.addChild(camera);
      world.setActiveCamera(camera);
      GameSettings.advanceLoading();
      GameSettings.loaded = true;
   }

   /**
    * Frees every slot whose owner equals source and detaches its ten sprites from the world.
    */
   public static final void stopSprites(int source) {
      for(int j = 0; j < 3; ++j) {
         if(spriteSource[j] == source) {
            for(int i = 0; i < 10; ++i) {
               world.removeChild(sprites[j][i]);
               spriteSource[j] = -2;
            }
         }
      }

   }

   /**
    * index follows the child order that createGroup sets up, for example 2 for the night-only
    * mesh.
    */
   public static void setChildEnabled(Group group, int index, boolean enabled) {
      group.getChild(index).setRenderingEnable(enabled);
   }

}
