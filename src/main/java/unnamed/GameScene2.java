/*
 * Builds, animates and draws one shared M3G World from static state. Track, car and effect meshes
 * are loaded from .m3g files by user ID and textured from PNG images. startGame runs initRenderer,
 * loadTextures and buildStage in that order. loadLevel assigns appearances 3 and 4, which
 * loadTextures fills, and initSprites needs sparkImage, which loadTextures also loads. setupScene
 * needs carGroup and particleMeshes from createCarGroup. Each frame, updateScene moves particles
 * and sprite waves by RaceController.lastTime, and render draws the world.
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

public final class GameScene2 {
    /**
     * Ambient light colours for night mode; setupScene picks one entry by AssetUtil.randomInt(2).
     */
    public static int[] dimColors = new int[] {0x6080, 0x4000aa, 0x803b00};
    /**
     * Daytime ambient light colours, picked the same way as dimColors.
     */
    public static int[] brightColors = new int[] {0xbb9970, 0xfffedd, 0xe0edff};
    /**
     * The colour setupScene last gave to light.
     */
    public static int lightColor = 0;

    public static Camera camera;
    public static World world;
    public static Graphics3D graphics3D;
    public static Light light;

    /**
     * Seven track segment slots per level: loadLevel fills slots 2..6 from scene IDs 11..15 and
     * slots 0..1 from IDs 21..22.
     */
    public static Mesh[] segmentMeshes;
    /**
     * X-mirrored copies of segmentMeshes, slot for slot, sitting at an x offset of -3 where the
     * originals sit at +3.
     */
    public static Mesh[] mirroredSegmentMeshes;
    public static Mesh[] roadMeshes;
    public static Mesh[] markerMeshes;
    public static Mesh extraMesh;
    /**
     * Three track sections that setupScene places 18 units apart along z.
     */
    public static Group[] sectionGroups;
    /**
     * Side walls: slots 0..3 at z 1.0 and slots 4..7 at z -10.0, built only when detailLevel is
     * below 2.
     */
    public static Mesh[] wallMeshes;

    /**
     * Filled from IDs 1..9 of /om1.m3g, so slot 0 stays empty. Slot 3 carries the level texture,
     * slot 4 the RGBA overlay, and slots 5 and 6 share one texture.
     */
    public static Appearance[] appearances;
    /**
     * Holds carCount+2 copies of appearances[1], so each car body can carry its own texture.
     * createCarGroup hands them out by appearanceIndex.
     */
    public static Appearance[] appearancePool;
    public static Appearance sharedAppearance;

    public static Texture2D[] textures;
    /**
     * Pairs of [lo, hi) indexes into textures, one pair per car mesh index, used when no texture
     * is requested.
     */
    public static int[] textureRanges;
    public static Image2D sparkImage;

    /**
     * Three waves of ten spark sprites; the first index is the wave and the second is the sprite.
     */
    public static Sprite3D[][] sprites;
    /**
     * Per-sprite offsets. Waves 0 and 2 add them once to the origin, and wave 1 multiplies them by
     * the sprite's frame counter.
     */
    public static float[][] velocityX;
    public static float[][] velocityZ;
    public static float[][] velocityY;
    public static int[][] frameCounters;
    /**
     * Owner of each wave: -2 means idle, -1 means the player as tracked by RaceController, and any
     * other value is an index into GameConstants.cars.
     */
    public static int[] sources;
    /**
     * RaceController.lastTime at wave start and the count of sprites released since; together they
     * pace waves 0 and 2.
     */
    public static long[] startTimes;
    public static int[] stepCounts;
    public static float[] progress;

    /**
     * Ten particle meshes, created once in createCarGroup and re-parented to carGroup in
     * setupScene.
     */
    public static Mesh[] particleMeshes;
    /**
     * Time after which updateScene hides the particles; it is -1 until a spawn sets it.
     */
    private static long expireTime;
    public static boolean active;
    public static float[] spinX;
    public static float[] spinY;
    public static float[] spinZ;

    /**
     * Random yaw in degrees per particle, applied as an orientation about the y axis.
     */
    public static float[] angles;
    /**
     * Last appearancePool slot handed out. createCarGroup increments it before use, so after a
     * reset to 0 the next group takes slot 1.
     */
    public static int appearanceIndex;
    public static Group carGroup;
    /**
     * Scratch transform; buildStage copies carGroup's transform into it.
     */
    public static Transform tempTransform;

    static {
        // The arrays get their sizes here, and later calls refill or replace them. frameCounters
        // keeps three null rows until initSprites or startSpriteWave fills them.
        world = new World();
        segmentMeshes = new Mesh[7];
        mirroredSegmentMeshes = new Mesh[7];
        roadMeshes = new Mesh[4];
        markerMeshes = new Mesh[2];
        sectionGroups = new Group[3];
        wallMeshes = new Mesh[8];
        appearances = new Appearance[10];
        appearancePool = new Appearance[GameConstants.carCount + 2];
        textures = new Texture2D[14];
        textureRanges = new int[] {1, 5, 10, 13, 8, 9, 6, 7};
        sprites = new Sprite3D[3][10];
        velocityX = new float[3][10];
        velocityZ = new float[3][10];
        velocityY = new float[3][10];
        frameCounters = new int[3][];
        sources = new int[3];
        startTimes = new long[3];
        stepCounts = new int[3];
        progress = new float[3];
        particleMeshes = new Mesh[10];
        expireTime = -1L;
        active = false;
        spinX = new float[10];
        spinY = new float[10];
        spinZ = new float[10];
        angles = new float[10];
        appearanceIndex = 0;
        tempTransform = new Transform();

    }

    /**
     * Moves the track meshes of level levelIndex from /rm<levelIndex+1>.m3g into the static
     * arrays, then re-attaches sectionGroups. The arrays are first replaced, which drops the
     * previous level's meshes. An exception is printed and ends loading where it occurs, which
     * skips HudUpdater.update and can leave later slots empty.
     */
    public static final void loadLevel(int levelIndex) {
        segmentMeshes = new Mesh[7];
        mirroredSegmentMeshes = new Mesh[7];
        roadMeshes = new Mesh[4];
        markerMeshes = new Mesh[2];
        // Collection is requested between steps so old meshes can be freed before the level file
        // is read.
        System.gc();
        sectionGroups = new Group[3];
        sectionGroups[0] = new Group();
        sectionGroups[1] = new Group();
        sectionGroups[2] = new Group();
        System.gc();

        try {
            // find looks nodes up by user ID. Each mesh is removed from levelWorld before reuse
            // because an M3G node can have only one parent.
            World levelWorld = AssetUtil.loadWorld("/rm" + (levelIndex + 1) + ".m3g");
            Mesh mesh = (Mesh)levelWorld.find(2);
            levelWorld.removeChild(mesh);
            mesh.setAppearance(0, appearances[3]);
            roadMeshes[0] = mesh;

            mesh = (Mesh)levelWorld.find(1);
            levelWorld.removeChild(mesh);
            mesh.setAppearance(0, appearances[3]);
            roadMeshes[1] = mesh;
            // Two independent copies of mesh 1, so road slots 1..3 are separate nodes.
            roadMeshes[2] = (Mesh)mesh.duplicate();
            roadMeshes[3] = (Mesh)mesh.duplicate();
            System.gc();

            int i;
            for(i = 11; i < 16; i++) {
                mesh = (Mesh)levelWorld.find(i);
                // The translation comes before the duplicate. The original ends at +3 on x, and
                // the mirror, scaled by -1 on x and then moved by -6, ends at -3.
                mesh.translate(3.0F, 0.0F, 0.0F);
                levelWorld.removeChild(mesh);
                mesh.setAppearance(0, appearances[3]);

                // A mesh with a single submesh rejects index 1. The exception is printed and the
                // mesh is kept with only its first appearance.
                try {
                    mesh.setAppearance(1, appearances[4]);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                // IDs 11..15 map to slots 2..6; for example, ID 11 goes to slot 2.
                segmentMeshes[i - 9] = mesh;
                mesh = (Mesh)mesh.duplicate();
                mesh.setScale(-1.0F, 1.0F, 1.0F);
                mesh.translate(-6.0F, 0.0F, 0.0F);
                mirroredSegmentMeshes[i - 9] = mesh;
            }

            System.gc();

            // If ID 21 or 22 is absent, the null result throws here. The exception is printed,
            // slots 0..1 may stay empty, and loading goes on.
            try {
                for(i = 21; i < 23; i++) {
                    mesh = (Mesh)levelWorld.find(i);
                    mesh.translate(3.0F, 0.0F, 0.0F);
                    levelWorld.removeChild(mesh);
                    mesh.setAppearance(0, appearances[3]);

                    try {
                        mesh.setAppearance(1, appearances[4]);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    // IDs 21..22 map to slots 0..1.
                    segmentMeshes[i - 21] = mesh;
                    mesh = (Mesh)mesh.duplicate();
                    mesh.setScale(-1.0F, 1.0F, 1.0F);
                    mesh.translate(-6.0F, 0.0F, 0.0F);
                    mirroredSegmentMeshes[i - 21] = mesh;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            System.gc();
            mesh = (Mesh)levelWorld.find(5);
            levelWorld.removeChild(mesh);
            mesh.setAppearance(0, appearances[3]);
            markerMeshes[0] = mesh;

            // Mesh 7 is taken only for track layout 2; otherwise extraMesh keeps whatever it held
            // before.
            if(GameSettings.trackLayout == 2) {
                mesh = (Mesh)levelWorld.find(7);
                levelWorld.removeChild(mesh);
                mesh.setAppearance(0, appearances[3]);
                extraMesh = mesh;
            }

            mesh = (Mesh)levelWorld.find(6);
            levelWorld.removeChild(mesh);
            // For level index 2 the overlay goes on submesh 1 and submesh 0 keeps its loaded
            // appearance; other levels set submesh 0 to the level texture.
            if(levelIndex == 2) {
                mesh.setAppearance(1, appearances[4]);
            } else {
                mesh.setAppearance(0, appearances[3]);
            }

            markerMeshes[1] = mesh;
            // Walls come from /vm1.m3g IDs 51 (front) and 52 (back). Each copy duplicates the
            // previous one, so the source nodes stay in wallWorld.
            if(GameSettings.detailLevel < 2) {
                World wallWorld = AssetUtil.loadWorld("/vm1.m3g");
                Mesh wallMesh = (Mesh)wallWorld.find(51);

                for(i = 0; i < wallMeshes.length / 2; i++) {
                    wallMesh = (Mesh)wallMesh.duplicate();
                    // Slots 0..1 take lane entries +1, +0 negated (left side), and slots 2..3 take
                    // +0, +1 as is (right side). For example, trackLayout 1 reads
                    // laneOffsets[3], [2], [2], [3], with the first two negated.
                    wallMesh.setTranslation(LayoutTable.laneOffsets[GameSettings.trackLayout * 2 + (i < 2 ? (i + 1) % 2 : i % 2)] * (i < 2 ? -1 : 1), 0.3F, 1.0F);
                    wallMeshes[i] = wallMesh;
                }

                wallMesh = (Mesh)wallWorld.find(52);

                for(i = 0; i < wallMeshes.length / 2; i++) {
                    wallMesh = (Mesh)wallMesh.duplicate();
                    wallMesh.setTranslation(LayoutTable.laneOffsets[GameSettings.trackLayout * 2 + (i < 2 ? (i + 1) % 2 : i % 2)] * (i < 2 ? -1 : 1), 0.3F, -10.0F);
                    wallMeshes[i + 4] = wallMesh;
                }

                // Walls start hidden. Removing before adding keeps each wall in world only once
                // across repeated loads.
                for(i = 0; i < wallMeshes.length; i++) {
                    wallMeshes[i].setRenderingEnable(false);
                    world.removeChild(wallMeshes[i]);
                    world.addChild(wallMeshes[i]);
                }
            }

            System.gc();
            // Removing and re-adding the three section groups moves them to the end of the world's
            // child list and keeps each one present only once.
            world.removeChild(sectionGroups[0]);
            world.removeChild(sectionGroups[1]);
            world.removeChild(sectionGroups[2]);
            world.addChild(sectionGroups[0]);
            world.addChild(sectionGroups[1]);
            world.addChild(sectionGroups[2]);
            HudUpdater.update();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the player car with the given texture, shifts it to lane entry trackLayout*2+1 and
     * adds it to world once. Resetting appearanceIndex to 0 makes this group take
     * appearancePool[1]. It then resets the race and sets the menu selection to -1.
     */
    private static void buildStage(int textureIdx) {
        appearanceIndex = 0;
        carGroup = createCarGroup(1, textureIdx);
        carGroup.translate(LayoutTable.laneOffsets[GameSettings.trackLayout * 2 + 1], 0.0F, 0.0F);
        world.removeChild(carGroup);
        world.addChild(carGroup);
        carGroup.getTransform(tempTransform);
        RaceController.reset();
        GameSettings.selectedIndex = -1;
    }

    public static final void resetStages() {
        GameConstants.reset();
    }

    /**
     * Builds the menu view in the shared world: a camera from /om1.m3g ID 10, an ambient light
     * with a random colour, a black cleared background, the section positions, and carGroup
     * carrying the particle meshes. An exception is printed and stops setup where it occurs.
     */
    public static final void setupScene() {
        try {
            World menuWorld = AssetUtil.loadWorld("/om1.m3g");

            // Set up camera
            camera = (Camera)menuWorld.find(10);
            menuWorld.removeChild(camera);
            world.addChild(camera);
            // Tilts the camera 4 degrees about x and shifts it by -0.5 on y and z. It then sets a
            // 50-degree field of view at aspect 0.75, clipped from 0.1 to 40.
            camera.postRotate(4.0F, 1.0F, 0.0F, 0.0F);
            camera.translate(0.0F, -0.5F, -0.5F);
            camera.setPerspective(50.0F, 0.75F, 0.1F, 40.0F);
            world.setActiveCamera(camera);

            // Set up light
            light = new Light();
            light.setMode(Light.AMBIENT);
            light.setIntensity(8.0F);
            light.setColor(0xffffff);

            // Day mode picks from brightColors; night mode replaces that with a dim colour at the
            // same intensity of 8.
            lightColor = brightColors[AssetUtil.randomInt(2)];
            if(GameSettings.nightMode) {
                lightColor = dimColors[AssetUtil.randomInt(2)];
                light.setIntensity(8.0F);
            }

            light.setColor(lightColor);
            Background background = new Background();
            background.setColor(0);
            background.setColorClearEnable(true);
            world.setBackground(background);
            world.addChild(light);

            // Sections sit at z 3, -15 and -33, one every 18 units.
            sectionGroups[0].setTranslation(0.0F, 0.0F, 3.0F);
            sectionGroups[1].setTranslation(0.0F, 0.0F, -15.0F);
            sectionGroups[2].setTranslation(0.0F, 0.0F, -33.0F);
            // carGroup must already be built before this point, because its particle meshes are
            // re-parented to it just below.
            world.addChild(carGroup);

            for(int i = 0; i < 10; i++) {
                // Removing before adding keeps each particle mesh attached to carGroup only
                // once.
                carGroup.removeChild(particleMeshes[i]);
                carGroup.addChild(particleMeshes[i]);
            }

            System.gc();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties the shared world by removing child 0 until none remain, then gets the Graphics3D
     * singleton. It also sets appearanceIndex to 1.
     */
    public static final void initRenderer() {
        appearanceIndex = 1;

        while(world.getChildCount() > 0) {
            world.removeChild(world.getChild(0));
        }

        graphics3D = Graphics3D.getInstance();
        System.gc();
    }

    /**
     * Draws the world into graphics. releaseTarget runs only if bindTarget succeeded, and it still
     * runs when render throws, so the Graphics3D is not left bound.
     */
    public static final void render(Graphics graphics) {
        boolean bound = false;

        try {
            graphics3D.bindTarget(graphics);
            bound = true;
            graphics3D.render(world);
        } finally {
            if(bound) {
                graphics3D.releaseTarget();
            }
        }
    }

    /**
     * Loads textures and prepares appearances. The base appearances and the 14 vehicle textures
     * load only when appearances[1] or textures[1] is still null. The level texture
     * /et<textureSet+1>.png, the overlay, the light texture and the spark image reload on every
     * call. An image error is printed and leaves the later textures unset.
     */
    public static final void loadTextures(int textureSet) {
        int i;

        if(appearances[1] == null) {
            World menuWorld = AssetUtil.loadWorld("/om1.m3g");
            for(i = 1; i < appearances.length; i++) {
                appearances[i] = ((Mesh)menuWorld.find(i)).getAppearance(0);
            }

            // M3G draws lower layers first, so appearances 2 and 7 (layer 1) are drawn before 1
            // (layer 2), and 5 and 6 (layer 3) come last.
            appearances[1].setLayer(2);
            appearances[2].setLayer(1);
            appearances[5].setLayer(3);
            appearances[6].setLayer(3);
            appearances[7].setLayer(1);
        }

        System.gc();

        try {
            Image textureImage = Image.createImage(BundleManager.rewriteResource("/et" + (textureSet + 1) + ".png"));
            // RGB drops alpha for opaque textures; et0 and st0 are read as RGBA so their
            // transparency is kept.
            Image2D image2D = new Image2D(Image2D.RGB, textureImage);
            Texture2D texture = new Texture2D(image2D);

            appearances[3].setTexture(0, texture);

            textureImage = Image.createImage(BundleManager.rewriteResource("/et0.png"));
            image2D = new Image2D(Image2D.RGBA, textureImage);
            texture = new Texture2D(image2D);
            appearances[4].setTexture(0, texture);

            textureImage = Image.createImage(BundleManager.rewriteResource("/et4.png"));
            image2D = new Image2D(Image2D.RGB, textureImage);
            texture = new Texture2D(image2D);
            // Appearances 5 and 6 share this one Texture2D.
            appearances[5].setTexture(0, texture);
            appearances[6].setTexture(0, texture);

            textureImage = Image.createImage(BundleManager.rewriteResource("/st0.png"));
            sparkImage = new Image2D(Image2D.RGBA, textureImage);

            if(textures[1] == null) {
                for(i = 0; i < textures.length; i++) {
                    textureImage = Image.createImage(BundleManager.rewriteResource("/vt" + i + ".png"));
                    image2D = new Image2D(Image2D.RGB, textureImage);
                    textures[i] = new Texture2D(image2D);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        System.gc();

        // The pool is built once, after the textures exist, and holds carCount+2 duplicates.
        // sharedAppearance starts from the same base and is given textures[0].
        if(appearancePool[0] == null) {
            appearancePool = new Appearance[GameConstants.carCount + 2];

            for(i = 0; i < appearancePool.length; i++) {
                appearancePool[i] = (Appearance)appearances[1].duplicate();
            }

            sharedAppearance = (Appearance)appearancePool[0].duplicate();
            sharedAppearance.setTexture(0, textures[0]);
        }

        System.gc();
    }

    /**
     * Assembles a car from a fresh load of /vm1.m3g. setChildRenderingEnable relies on this child
     * order: 0 is the body (mesh meshIndex), 1 is a hidden copy of the particle mesh at scale 0.1,
     * 2 is mesh meshIndex+20, 3 is mesh 5 with sharedAppearance and hidden, and 4 is mesh 40.
     * Children 2 and 4 show only in night mode. The method also fills empty particleMeshes slots
     * from mesh 10 and uses up one appearancePool slot.
     */
    public static final Group createCarGroup(int meshIndex, int textureIdx) {
        int i;

        Group group = new Group();
        World trackWorld = AssetUtil.loadWorld("/vm1.m3g");
        Mesh mesh = (Mesh)trackWorld.find(10);
        trackWorld.removeChild(mesh);

        // Only null slots are filled, so later calls keep the existing particle meshes.
        for(i = 0; i < 10; i++) {
            if(particleMeshes[i] == null) {
                particleMeshes[i] = (Mesh)mesh.duplicate();
                particleMeshes[i].setRenderingEnable(false);
            }
        }

        mesh = (Mesh)trackWorld.find(meshIndex);
        trackWorld.removeChild(mesh);
        // Each created group takes the next appearancePool slot. appearanceIndex must stay below
        // carCount+2.
        appearanceIndex++;
        // Start of this mesh's [lo, hi) pair in textureRanges; for example, meshIndex 2 reads
        // entries 2 and 3, which are 10 and 13.
        i = (meshIndex - 1) * 2;
        int textureIndex;
        if(textureIdx != -1) {
            textureIndex = textureIdx;
        } else {
            // textureRanges holds [lo, hi) pairs per marker. For meshIndex 1 the pair is
            // textureRanges[0..1] = 1..5, giving a texture from 1 to 4.
            textureIndex = AssetUtil.randomInt(textureRanges[i + 1] - textureRanges[i]) + textureRanges[i];
        }

        // The body gets its own pool appearance, so setting its texture does not change other
        // cars.
        appearancePool[appearanceIndex].setTexture(0, textures[textureIndex]);
        mesh.setAppearance(0, appearancePool[appearanceIndex]);
        group.addChild(mesh);

        mesh = (Mesh)particleMeshes[0].duplicate();
        mesh.scale(0.1F, 0.1F, 0.1F);
        mesh.setRenderingEnable(false);
        group.addChild(mesh);

        mesh = (Mesh)trackWorld.find(meshIndex + 20);
        trackWorld.removeChild(mesh);
        mesh.setAppearance(0, appearances[5]);
        if(GameSettings.nightMode) {
            mesh.setRenderingEnable(true);
        } else {
            mesh.setRenderingEnable(false);
        }
        group.addChild(mesh);

        mesh = (Mesh)trackWorld.find(5);
        trackWorld.removeChild(mesh);
        mesh.setAppearance(0, sharedAppearance);
        mesh.setRenderingEnable(false);
        group.addChild(mesh);

        mesh = (Mesh)trackWorld.find(40);
        trackWorld.removeChild(mesh);
        mesh.setAppearance(0, appearances[5]);
        mesh.setRenderingEnable(GameSettings.nightMode);
        group.addChild(mesh);
        return group;
    }

    /**
     * Creates 30 scaled spark sprites from sparkImage and appearances[6], so loadTextures must run
     * first. Each shows the 32x32 tile at the top-left of the image, each counter starts at 30,
     * and all waves are marked idle (-2). The sprites are not yet added to world.
     */
    public static final void initSprites() {
        int i;

        frameCounters = new int[3][10];

        for(i = 0; i < 3; i++) {
            for(int j = 0; j < 10; j++) {
                sprites[i][j] = new Sprite3D(true, sparkImage, appearances[6]);
                sprites[i][j].setCrop(0, 0, 32, 32);
                frameCounters[i][j] = 30;
            }
        }

        for(i = 0; i < 3; i++) {
            sources[i] = -2;
        }
        System.gc();
    }

    /**
     * Shows all ten particle meshes at x and height 0.3, with z scaled by randomInt(50)/50 of the
     * given z. Scale is 0.25 plus randomInt(50)/100; for example, a draw of 30 gives 0.55. They
     * stay visible until RaceController.lastTime passes this call's time plus 1000.
     */
    public static final void spawnParticles(float x, float z) {
        for(int i = 0; i < 10; i++) {
            particleMeshes[i].setTranslation(x, 0.3F, z * AssetUtil.randomInt(50) / 50.0F);
            particleMeshes[i].setRenderingEnable(true);
            float scale = 0.25F + AssetUtil.randomInt(50) / 100.0F;
            particleMeshes[i].setScale(scale, scale, scale);
            angles[i] = AssetUtil.randomInt(30) - 15;
            // Dividing by 0.05 multiplies by 20, so a draw of 7 gives (7-5)*20 = 40.
            spinX[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
            spinY[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
            spinZ[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
            particleMeshes[i].setOrientation(angles[i], 0.0F, 1.0F, 0.0F);
        }

        expireTime = RaceController.lastTime + 1000L;
        active = true;
    }

    /**
     * Works like spawnParticles, except that every particle starts at the same point, the rotation
     * matrix below is added, and the burst lasts 100 past RaceController.lastTime.
     */
    public static final void spawnRotatedParticles(float x, float z, float sin, float cos) {
        for(int i = 0; i < 10; i++) {
            particleMeshes[i].setTranslation(x, 0.3F, z);
            particleMeshes[i].setRenderingEnable(true);
            float scale = 0.25F + AssetUtil.randomInt(50) / 100.0F;
            particleMeshes[i].setScale(scale, scale, scale);
            angles[i] = AssetUtil.randomInt(30) - 15;
            spinX[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
            spinY[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
            spinZ[i] = (AssetUtil.randomInt(10) - 5) / 0.05F;
            particleMeshes[i].setOrientation(angles[i], 0.0F, 1.0F, 0.0F);
            // A row-major rotation about y built from the given sine and cosine; with sin 1 and
            // cos 0 it maps local +x to +z. M3G applies this matrix before the scale and
            // orientation set above, so it combines with them rather than replacing them.
            Transform transform = new Transform();
            transform.set(new float[] {
                cos, 0.0F, -sin, 0.0F,
                0.0F, 1.0F, 0.0F, 0.0F,
                sin, 0.0F, cos, 0.0F,
                0.0F, 0.0F, 0.0F, 1.0F
            });
            particleMeshes[i].setTransform(transform);
        }

        expireTime = RaceController.lastTime + 100L;
        active = true;
    }

    /**
     * Starts wave 0, 1 or 2 of ten sprites that follow source. A request for wave 0 goes to wave 2
     * when wave 0 is not idle. Waves 0 and 2 get velocities of length 0.05 in x-z at 60 plus
     * randomInt(60) degrees; wave 1 gets a small random drift and staggered counters. Each sprite
     * is hidden and added to world once, and updateScene shows it.
     */
    public static final void startSpriteWave(int source, int wave) {
        float direction;
        if(wave == 0 && sources[0] != -2) {
            wave = 2;
        }

        frameCounters[wave] = new int[10];
        sources[wave] = source;
        startTimes[wave] = RaceController.lastTime;
        stepCounts[wave] = 0;
        progress[wave] = 0.0F;

        for(int i = 0; i < 10; i++) {
            sprites[wave][i].setAppearance(appearances[5]);
            if(wave == 0 || wave == 2) {
                direction = 60 + AssetUtil.randomInt(60);

                // Example: a direction of 90 gives x about 0 and z 0.05, straight along +z.
                velocityX[wave][i] = 0.05F * (float)Math.cos(Math.toRadians(direction));
                velocityZ[wave][i] = 0.05F * (float)Math.sin(Math.toRadians(direction));
                velocityY[wave][i] = AssetUtil.randomInt(5) * 0.05F;
                frameCounters[wave][i] = 0;
            } else {
                velocityX[wave][i] = (AssetUtil.randomInt(100) - 50) * 0.001F;
                velocityZ[wave][i] = (AssetUtil.randomInt(100) - 50) * 0.001F;
                velocityY[wave][i] = AssetUtil.randomInt(100) * 0.003F;
                // Random starting counters spread wave 1's sprites across its cycle.
                frameCounters[wave][i] = AssetUtil.randomInt(30);
            }

            sprites[wave][i].setRenderingEnable(false);
            world.removeChild(sprites[wave][i]);
            world.addChild(sprites[wave][i]);
        }
    }

    /**
     * Removes from world the sprites of every wave owned by source and marks those waves idle.
     * Waves with other owners are left alone, and velocities and counters stay until the next
     * start.
     */
    public static final void stopSprites(int source) {
        for(int i = 0; i < 3; i++) {
            if(sources[i] == source) {
                for(int j = 0; j < 10; j++) {
                    world.removeChild(sprites[i][j]);
                }
                sources[i] = -2;
            }
        }
    }

    /**
     * For car groups, index follows the child order built in createCarGroup; for example, 2 is the
     * night-mode mesh.
     */
    public static void setChildRenderingEnable(Group group, int index, boolean enable) {
        group.getChild(index).setRenderingEnable(enable);
    }

    /**
     * Advances the effects once per call, timed by RaceController.lastTime. The particle burst is
     * hidden once expireTime has passed and otherwise moves by half the scroll speed along z. Each
     * wave that is not idle then follows its owner's current position.
     */
    public static final void updateScene() {
        if(active) {
            if(expireTime < RaceController.lastTime) {
                active = false;

                for(int i = 0; i < 10; i++) {
                    particleMeshes[i].setRenderingEnable(false);
                    world.removeChild(world);
                }
            } else {
                for(int i = 0; i < 10; i++) {
                    particleMeshes[i].translate(0.0F, 0.0F, GameSettings.scrollSpeed / 2.0F);
                }
            }
        }

        for(int i = 0; i < 3; i++) {
            if(sources[i] < -1) {
                continue;
            }

            float originX, originZ, originY;
            // -1 follows the player's position; any other value reads the position of that car in
            // GameConstants.cars.
            if(sources[i] == -1) {
                originX = RaceController.posX;
                originZ = RaceController.posZ;
                originY = RaceController.posY;
            } else {
                originX = GameConstants.cars[sources[i]].posX;
                originZ = GameConstants.cars[sources[i]].posZ;
                originY = GameConstants.cars[sources[i]].posY;
            }

            // Wave 1 keeps every sprite visible at the origin plus velocity times counter, so each
            // sprite drifts outward as its counter grows.
            if(i != 0 && i != 2) {
                for(int j = 0; j < 10; j++) {
                    // Past counter 20 a sprite switches to appearance 6 and the second row of the
                    // image. The column is a random one of four 32-pixel tiles.
                    if(frameCounters[i][j] > 20) {
                        sprites[i][j].setAppearance(appearances[6]);
                        sprites[i][j].setCrop(AssetUtil.randomInt(4) * 32, 32, 32, 32);
                    } else {
                        sprites[i][j].setAppearance(appearances[5]);
                        sprites[i][j].setCrop(AssetUtil.randomInt(4) * 32, 0, 32, 32);
                    }

                    sprites[i][j].setRenderingEnable(true);
                    sprites[i][j].setTranslation(
                        originX + velocityX[i][j] * frameCounters[i][j],
                        originY + velocityY[i][j] * frameCounters[i][j],
                        originZ + velocityZ[i][j] * frameCounters[i][j]
                    );

                    // Size grows with age: counter 0 gives 0.7 and counter 20 gives 1.7.
                    float scale = 0.7F + frameCounters[i][j] * 0.05F;
                    sprites[i][j].setScale(scale, scale, scale);
                    // A counter advances by randomInt(3) and restarts at 0 once it is above 30.
                    frameCounters[i][j] += AssetUtil.randomInt(3);

                    if(frameCounters[i][j] > 30) {
                        frameCounters[i][j] = 0;
                    }
                }
                continue;
            }

            // Waves 0 and 2 release one sprite about every 10 ms, cycling through the ten slots.
            // offsetIdx lies 2 to 4 slots behind, wrapped into 0..9.
            if(RaceController.lastTime - startTimes[i] > stepCounts[i] * 10) {
                // Example: stepCount 13 gives idx 3 and offsetIdx 1 minus randomInt(3); a draw of
                // 2 gives -1, which wraps to 9.
                int idx = stepCounts[i] % 10;

                int offsetIdx = idx - 2;

                offsetIdx -= AssetUtil.randomInt(3);
                if(offsetIdx < 0) {
                    offsetIdx += 10;
                }

                // The counter restarts at the slot number, so the crop column is idx mod 5; for
                // example, slot 7 uses column 2.
                frameCounters[i][idx] = idx;
                sprites[i][idx].setRenderingEnable(true);
                sprites[i][idx].setAppearance(appearances[5]);
                sprites[i][idx].setCrop(frameCounters[i][idx] % 5 * 32, 0, 32, 32);
                float scale = 0.3F + AssetUtil.randomInt(75) / 100.0F;
                sprites[i][idx].setScale(scale, scale, scale);
                // A new sprite is placed once near the owner, 0.1 higher. After that it only
                // scrolls, so the wave trails behind the owner.
                sprites[i][idx].setTranslation(
                    originX + velocityX[i][idx],
                    originY + 0.1F + velocityY[i][idx],
                    originZ + velocityZ[i][idx]
                );

                for(int j = 0; j < 10; j++) {
                    if(j != idx) {
                        if(j == offsetIdx) {
                            sprites[i][j].setAppearance(appearances[6]);
                            sprites[i][j].setCrop(AssetUtil.randomInt(4) * 32, 32, 32, 32);
                        } else {
                            // Other sprites keep their crop row and get a random column.
                            sprites[i][j].setCrop(AssetUtil.randomInt(4) * 32, sprites[i][j].getCropY(), 32, 32);
                        }

                        sprites[i][j].translate(0.0F, 0.0F, GameSettings.scrollSpeed);
                        frameCounters[i][j]++;
                    }
                }

                stepCounts[i]++;
                continue;
            }

            // Between releases, waves 0 and 2 only scroll with the track.
            for(int j = 0; j < 10; j++) {
                sprites[i][j].translate(0.0F, 0.0F, GameSettings.scrollSpeed);
            }
        }
    }

    /**
     * Runs five loading steps and reports each one through GameSettings.advanceLoading. The steps
     * are: clear the world and get the renderer, load texture set 0, build the player car with
     * texture 1, add a background without colour clearing, then add a camera and a white ambient
     * light. loaded stays false until every step has finished.
     */
    public static final void startGame() {
        GameSettings.loaded = false;
        GameSettings.loadStep = 0;
        GameSettings.loadStepCount = 5;
        initRenderer();
        GameSettings.advanceLoading();
        loadTextures(0);
        GameSettings.advanceLoading();
        buildStage(1);
        GameSettings.advanceLoading();
        Background background = new Background();
        // With colour clearing off, the 3D pass draws over whatever the 2D Graphics already holds.
        background.setColorClearEnable(false);
        world.setBackground(background);
        carGroup.setTranslation(0.0F, 0.5F, 0.0F);
        GameSettings.advanceLoading();
        camera = new Camera();
        // The aspect ratio follows the screen, and the division is done in float, so a 240 by 320
        // screen gives 0.75.
        camera.setPerspective(60.0F, (float)GameSettings.screenWidth / GameSettings.screenHeight, 0.1F, 40.0F);
        // The camera sits 1 above and 2.5 behind the origin, pitched down 20 degrees.
        camera.setTranslation(0.0F, 1.0F, 2.5F);
        camera.setOrientation(20.0F, -1.0F, 0.0F, 0.0F);

        // This local light is separate from the static light field, which keeps its earlier value.
        Light light = new Light();
        light.setColor(0xffffff);
        light.setMode(Light.AMBIENT);
        light.setIntensity(10.0F);
        world.addChild(light);
        world.addChild(camera);
        world.setActiveCamera(camera);
        GameSettings.advanceLoading();
        GameSettings.loaded = true;
    }
}
