/*
 * Runs one level of a top-down driving game. The constructor resets the shared counters, builds
 * the map, the player and the AI cars from per-level tables, spreads pedestrians along the route
 * segments, loads the HUD images and shuffles the stop names. update advances the simulation each
 * frame in collision-limited substeps, then handles input, pickups, the damage gauge, police
 * stops, the timer and the end conditions, all of which end play by writing GameCanvas.modeIndex.
 * paint draws from the same static state, and releaseResources drops it afterwards. Level type 8
 * is a separate mode that shows a fuel gauge and checks fixed checkpoints instead of route stops,
 * pedestrians and hazards.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {

	/**
	 * Single generator shared by car placement, the mirroring coin flip, pedestrian scatter and
	 * random message choice.
	 */
	static Random random = new Random();
	/**
	 * The bottom 32 rows of the screen are the HUD strip, so play-area drawing is clipped to
	 * screenHeight - 32.
	 */
	static int screenWidth = 320, screenHeight = 240, centerX = 160, centerY = 120;

	/**
	 * Damage gauge of eight bars, each holding 0..45; applyGauge fills them in order, and the
	 * gauge is full when all are 45, a sum of 360.
	 */
	public static int[] gaugeValues = new int[8];
    /**
     * gaugeSum is recomputed from gaugeValues after every change; gaugeLevel rescales it to 0..49
     * for the badge in drawTopBar.
     */
    public static int gaugeSum = 0;
    public static int gaugeLevel = 0;


    /**
     * Rectangle of each gauge bar, indexed like gaugeValues, with y measured from the top of the
     * HUD strip.
     */
    public static final int[] gaugeBarX = {
        44,
        44,
        57,
        57,
        67,
        67,
        90,
        90
    }, gaugeBarY = {
        1,
        14,
        1,
        19,
        0,
        14,
        1,
        14
    }, gaugeBarWidth = {
        13,
        13,
        10,
        10,
        23,
        23,
        14,
        14
    }, gaugeBarHeight = {
        13,
        15,
        16,
        10,
        9,
        16,
        13,
        15
    };


    /**
     * Position of a small black square drawn for each empty slot of player.pickups, indexed by
     * slot, so ten slots at most can be marked.
     */
    public static final int[] markerX = {
        73,
        73,
        84,
        84,
        96,
        96,
        96,
        84,
        60,
        60
    }, markerY = {
        22,
        15,
        22,
        15,
        22,
        15,
        3,
        3,
        4,
        11
    };

     

    /**
     * Left edge of each glyph in the small and big digit strips: glyph n spans offsets[n] to
     * offsets[n+1], giving eleven glyphs, where glyph 10 is the separator drawn between minutes
     * and seconds. Example: narrow digit 3 starts at 11 and is 16 - 11 = 5 pixels wide.
     */
    static final int[] narrowDigitOffsets = {
        0,
        5,
        6,
        11,
        16,
        21,
        26,
        31,
        36,
        41,
        46,
        49
    }, wideDigitOffsets = {
        0,
        10,
        14,
        24,
        33,
        43,
        53,
        63,
        72,
        82,
        92,
        96
    };
    
    /**
     * Totals kept for the level: penaltyPoints sums fines paid to the police, bonusCount the cash
     * from type 2 pickups, fineTotal the cash lost to type 3 pickups.
     */
    public static int pointsEarned = 0;
    public static int penaltyPoints = 0;
	public static int bonusCount = 0;
    public static int fineTotal = 0;
    public static int elapsedSeconds = 0;
    /**
     * Starts at -1, which the clamped, never-negative cash cannot equal, so the first updateTimer
     * call always flags a HUD redraw.
     */
    public static int lastCash = -1;
    public static BitmapFont[] sprites;
    /**
     * The HUD strip is drawn only while this is set; drawHud clears it, and any change shown in
     * the strip sets it again.
     */
    public static boolean needsRedraw;
	/**
	 * Zero hides the HUD marker; the sign picks which half of markerImage drawHud shows.
	 */
	static int alertLevel = 0;
    static int minutesLeft = 0;
    static int secondsLeft = 0;
	/**
	 * One rising score popup per type 0 car; a popup is shown while its popupY is positive.
	 */
	public static final int[] popupX = new int[Body.carTypeCounts[0]];
    public static final int[] popupY = new int[Body.carTypeCounts[0]];

	/**
	 * Wall-clock time the level began, used by updateTimer for both the countdown and the level 8
	 * stopwatch.
	 */
	public static long startTime = 0L;

	/**
	 * Milliseconds, indexed [difficulty][levelType].
	 */
	static final long[][] timeLimits = {{600000L, 200000L, 300000L, 360000L, 320000L, 270000L, 300000L, 350000L, 600000L}, {600000L, 150000L, 250000L, 310000L, 260000L, 220000L, 250000L, 300000L, 600000L}, {600000L, 75000L, 145000L, 135000L, 180000L, 120000L, 120000L, 175000L, 600000L}};											

	/**
	 * Six ints per route segment. Offsets 0 and 1 are the base for pedestrian placement, 2 and 3
	 * the corner of the stop box, and 4 and 5 its signed width and height.
	 */
	public static int[] segmentData;
	public static int segmentCount = 0;

	/**
	 * Per level type, the segment numbers in the order the player must visit them; each entry is
	 * multiplied by 6 to index segmentData.
	 */
	public static final int[][] routeOrder = {{2, 1, 0}, {4, 0, 1, 2, 3, 5}, {2, 1, 6, 5, 0, 3, 7, 4}, {0, 5, 7, 4, 6, 2, 1, 3}, {2, 0, 1, 3, 7, 5, 6, 4}, {3, 2, 0, 1, 5, 9, 10, 8, 7, 6, 4}, {3, 0, 2, 8, 9, 7, 5, 6, 1, 4}, {6, 1, 2, 4, 9, 5, 0, 3, 7, 8}};

    /**
     * Stop-name ids, parallel to the route positions; a name is StringTable.strings[114 + id].
     */
    public static short[] routeSequence;

	/**
	 * Position in routeOrder of the stop the player must reach next; the constructor starts it at
	 * 1.
	 */
	public static int routeIndex = 0;

	/**
	 * Per level type: start tile x, start tile y and start heading of the player.
	 */
	public static final int[][] carSpawnData = {{29, 8, 308829}, {18, 38, 308829}, {6, 18, 308829}, {2, 36, 0}, {22, 5, 0}, {1, 24, 308829}, {29, 6, 308829}, {16, 25, 0}, {12, 52, 308829}};



	/**
	 * Indexed [difficulty][levelType][car type], each entry the number of AI cars of that type to
	 * create.
	 */
	static final byte[][][] carLayouts = {{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0}, {2, 0, 1, 0, 0, 2, 0, 2, 1, 0}, {2, 2, 0, 2, 0, 2, 0, 2, 2, 0}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0}, {2, 0, 1, 0, 0, 2, 0, 2, 1, 0}, {2, 2, 0, 2, 0, 2, 0, 2, 2, 0}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0}, 
																						{1, 0, 0, 0, 0, 0, 0, 0, 0, 0}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 0, 2, 0, 2, 0, 1, 0, 1, 0}, {2, 0, 2, 0, 0, 2, 0, 2, 2, 0}, {3, 2, 0, 2, 0, 2, 0, 1, 2, 0}, {3, 0, 2, 0, 2, 0, 1, 0, 1, 0}, {2, 0, 2, 0, 0, 2, 0, 2, 2, 0}, {3, 2, 0, 2, 0, 2, 0, 1, 2, 0}, {3, 0, 2, 0, 2, 0, 1, 0, 1, 0}, 
																												{2, 0, 0, 0, 0, 0, 0, 0, 0, 0}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 3, 0, 2, 0, 1, 0, 0, 0}, {6, 0, 3, 0, 0, 1, 0, 1, 2, 0}, {4, 3, 0, 2, 0, 3, 0, 2, 3, 0}, {4, 0, 3, 0, 2, 0, 1, 0, 3, 0}, {5, 1, 2, 1, 1, 2, 1, 1, 3, 0}, {4, 3, 0, 2, 0, 3, 0, 2, 3, 0}, {4, 0, 3, 0, 2, 0, 1, 0, 3, 0}, 
																														{3, 0, 0, 0, 0, 0, 0, 0, 0, 0}}};


    /**
     * playTime sums elapsed milliseconds and drives the blinking and scrolling animations; streak
     * counts hazards the player set off, from 0 to 12, and the police fine is streak * 100.
     */
    static int playTime = 0, streak = 0;
    static boolean policeStop = false;
	/**
	 * Milliseconds since the current police stop began; the message, panel and payment all wait
	 * for 1500.
	 */
	static long policeStopTimer = 0L;
	/**
	 * Index in cars of the police car that made the stop, released when the fine is paid.
	 */
	static int policeCarIndex = -1;
	/**
	 * facing selects one of the nine frames in mapImage for the stop marker; frameWidth and
	 * frameHeight are one frame's size.
	 */
	static int facing, frameWidth, frameHeight;


	/**
	 * One row per pickup type 1..7, each with three alternative tip messages picked at random.
	 */
	public static final String[][] messageTable = {{StringTable.strings[139], StringTable.strings[146], StringTable.strings[153]}, {StringTable.strings[140], StringTable.strings[147], StringTable.strings[154]}, {StringTable.strings[141], StringTable.strings[148], StringTable.strings[155]}, {StringTable.strings[142], StringTable.strings[149], StringTable.strings[156]}, {StringTable.strings[143], StringTable.strings[150], StringTable.strings[157]}, {StringTable.strings[144], StringTable.strings[151], StringTable.strings[158]}, {StringTable.strings[145], StringTable.strings[152], StringTable.strings[159]}};

	/**
	 * Milliseconds since a tip message appeared: under 500 its panel slides in, up to 5500 it is
	 * shown, then it slides out until 6000, and a new tip may start only at 21000 or more. The
	 * constructor sets 21000 so the first tip is allowed at once.
	 */
	public static int bonusTimer = 0;
 
	/**
	 * Current height of the tip panel, which drawMap uses to keep the stop marker below it.
	 */
	static int flashHeight;
 
	/**
	 * Colour of the one-pixel line under the tip panel, chosen by the last event: red for crashes
	 * and bad pickups, blue for good ones, yellow for stops.
	 */
	public static int flashColor = 16776960;
    static BitmapFont indicatorSprite;
    static int iconOffset;
    public static int levelType = 0;

	boolean paused = false;
	static Image hudBackground;
	static Image hudPanel;
	static Image fuelBar, fuelIcon;
	static Image topBanner, gaugeBadge;
	static Image markerImage, smallDigits, bigDigits, alarmIcon, arrowImage, mapImage;
	public static GameState instance;
	
	/**
	 * Map renderer for this level, rebuilt on each construction with the random mirroring.
	 */
	public static TileMap camera ;
	public static Body player;
	/**
	 * All vehicles, with the player always at index 0.
	 */
	static Body[] cars;
	static Collectible[] pedestrians;
	static Marker[] hazards;
	/**
	 * Fixed-point camera lead added to the player position, so the view drifts ahead of motion.
	 */
	int cameraOffsetX = 0, cameraOffsetY = 0;
	static int cameraX, cameraY;
	static boolean mirrored = false;

	/**
	 * Resets every static counter, because they outlive a level, then builds the map, the cars,
	 * the pedestrians, the images and the stop-name order. The order matters: the map exists
	 * before cars pick routes, and the camera is centred only after the first move and
	 * prepareMove.
	 */
	public GameState(GameCanvas gameCanvas_, int levelIndex_) {
		instance = this;
		levelType = levelIndex_;
		playTime = 0;
		policeStopTimer = 0L;
		policeStop = false;
		policeCarIndex = -1;
		routeIndex = 1;
        pointsEarned = 0;
        penaltyPoints = 0;
		bonusCount = 0;
        fineTotal = 0;
		elapsedSeconds = 0;
		GameCanvas.clearCurrentMenu();
		bonusTimer = 21000;
		for (int i = 0; i < Body.carTypeCounts[0]; i++) {
			popupX[i] = 0;
             popupY[i] = 0;
		}

		streak = 0;
       gaugeSum = 0;
       gaugeLevel = 0;
       needsRedraw = true;
		for (int i = 0; i < 8; i++) {
            gaugeValues[i] = 0;
		}

		GameCanvas.destroyMenuImages();
		// Coin flip deciding whether this run's map and pedestrians are mirrored.
		mirrored = Math.abs(random.nextInt()) % 2 == 0;
		camera = new TileMap(mirrored);
		// Starts at 1 to reserve slot 0 for the player.
		int counter = 1;
		// Per-type car counts for this difficulty and level. Example: {2,0,1,0,1,0,1,0,1,0}
		// gives 6, plus the player, 7.
		byte[] countScript = carLayouts[GameCanvas.difficulty][levelIndex_];
		for (int i = 0; i < countScript.length; i++) {
			counter += countScript[i];
		}

		cars = new Body[counter];
		player = new Body(0, 0);
		// The shift binds after the addition, so this is (tile * 32 + 16) << 16: the centre of a
		// 32-pixel tile in 16.16 fixed point. Example: tile 29 gives 944 pixels.
		player.posX = carSpawnData[levelType][0] * 32 + 16 << 16;
		player.posY = carSpawnData[levelType][1] * 32 + 16 << 16;
		player.heading = carSpawnData[levelType][2];
		player.targetHeading = carSpawnData[levelType][2];
		player.stop();
		player.velX = 0;
        player.velY = 0;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		int carIndex = 0;

		cars[carIndex++] = player;
		for (int ctr = 0; ctr < countScript.length; ctr++) {
			for (int c = 0; c < countScript[ctr]; c++) {
				cars[carIndex] = new Body(ctr, carIndex);
                if (levelType != 8) 
                {
					// Starts each car on a random route of its type. If it shares a route index
					// with an earlier car or overlaps one on both axes by less than the sum of the
					// radii, the next route is tried and the scan restarts from the first car,
					// prev becoming 0 after the increment. If the tries come back round to the
					// first route tried, construction stops here.
					int attemptCount = cars[carIndex].setRoute(Math.abs(random.nextInt()) % TileMap.boxes[cars[carIndex].typeIndex].length);
					int retry = attemptCount;
					for (int prev = 0; prev < carIndex; prev++) 
                    {
                        if (cars[carIndex].index == cars[prev].index || Math.abs(cars[carIndex].posX - cars[prev].posX) < cars[carIndex].radius + cars[prev].radius && Math.abs(cars[carIndex].posY - cars[prev].posY) < cars[carIndex].radius + cars[prev].radius) 
                        {
                            retry = cars[carIndex].setRoute(++retry);
                            
                            if (attemptCount == retry) 
                            {
                                System.out.println("\n\n\nERROR: decrease cars on level! \n\n\n\n");
                                return; 
                            }                             
							prev = -1;
						}
					}
				} else {
                    // On level type 8 every AI car takes route 0.
                    cars[carIndex].setRoute(0);                    
				}
				carIndex++;
			}
		}
		if (segmentCount > 0) {
			// 5, 7 or 9 pedestrians per route segment for difficulty 0, 1 or 2; example: level 0
			// has three segments, so 15 at difficulty 0.
			int pedsPerSeg = 5 + GameCanvas.difficulty * 2;
			pedestrians = new Collectible[routeOrder[levelIndex_].length * pedsPerSeg];
			for (int i = 0; i < pedestrians.length; i++) {
				pedestrians[i] = new Collectible(i, mirrored);
			}

			spawnPedestrians();
            for (int i = 0; i < pedestrians.length; i++) {
				// A zero-time update brings each pedestrian's state up to date before the first
				// frame.
				pedestrians[i].update(0);
			}
		}
		hudPanel = GameCanvas.loadImage(178,  1216, 3);
		hudBackground = GameCanvas.loadImage(0, 178, 3);
		fuelBar = GameCanvas.loadImage(1575, 159, 3);
		fuelIcon = GameCanvas.loadImage(1394,181,3);
		topBanner = GameCanvas.loadImage(2186,403,3);
		gaugeBadge = GameCanvas.loadImage(1734,452,3);
		bigDigits = GameCanvas.loadImage(2589,315,3);
		smallDigits = GameCanvas.loadImage(2904,151,3);
		arrowImage = GameCanvas.loadImage(3055,226,3);
		markerImage = GameCanvas.loadImage(3476,124,3);
		alarmIcon = GameCanvas.loadImage(3281,195,3);
		mapImage = GameCanvas.loadImage(3600,317,3);
		// mapImage is a strip of nine equal frames, one per marker direction.
		frameWidth = mapImage.getWidth() / 9;
		frameHeight = mapImage.getHeight();
		facing = 0;
		// Every car gets move(0) then prepareMove, the same pair update runs after each substep,
		// so the first update starts from a consistent state.
		for (int i = 0; i < cars.length; i++) {
			cars[i].move(0);
		}

		for (int i = 0; i < cars.length; i++) {
			cars[i].prepareMove();
		}

		// The camera starts on the player's whole-pixel position with no lead.
		cameraX = player.posX >> 16;
        cameraY = player.posY >> 16;
		TileMap.setScroll(cameraX, cameraY);
		startTime = System.currentTimeMillis();

		
        // set route sequence
		routeSequence = new short[segmentCount];
		// Builds a 25-entry table, rotated by the level number, then swaps each route position
		// with (b * 19 * level) % 25, or the next slot when that equals b. Example at level 0: the
		// swap partner is 0 each time except at b = 0, where it becomes 1. The loop indexes the
		// table by route position, so segmentCount must not exceed 25.
		byte[] permutation = new byte[25];
		
		for (byte b = 0; b < permutation.length; b++) {
			permutation[b] = (byte) ((b + levelIndex_) % permutation.length);
		}

		for (byte b = 0; b < routeSequence.length; b++) {
			byte swapIdx = (byte) ((b * 19 * levelIndex_) % permutation.length);
			if (swapIdx == b) {
				swapIdx = (byte) ((swapIdx + 1) % permutation.length);
			}

			byte tmp = permutation[b];
			permutation[b] = permutation[swapIdx];

			permutation[swapIdx] = tmp;
		}

		for (int i = 0; i < routeSequence.length; i++) {
			routeSequence[i] = permutation[i];
		}

		System.gc();
        Thread.yield();
	}


	/**
	 * Drops every reference the level holds so its images and objects can be collected. The
	 * per-class release calls run only when their arrays exist, and segmentCount returns to 0 so a
	 * later level without segments skips pedestrians.
	 */
	static void releaseResources() {
		sprites = null;
		segmentData = null;
        routeSequence = null;
		hudBackground = hudPanel = fuelBar = fuelIcon = topBanner = gaugeBadge = markerImage = smallDigits = bigDigits = alarmIcon = arrowImage = mapImage = null;
		TileMap.releaseData();
		camera = null;
		player = null;
		if (cars != null) {
			for (int i = 0; i < cars.length; i++) {
				cars[i] = null;
			}

			cars = null;
			Body.releaseAll();
		}

		if (pedestrians != null) {
			for (int i = 0; i < pedestrians.length; i++) {
				pedestrians[i] = null;
			}

			pedestrians = null;
			Collectible.release();
		}

		if (hazards != null) {
			for (int i = 0; i < hazards.length; i++) {
				hazards[i] = null;
			}

			hazards = null;
			Marker.releaseImages();
		}

		SceneObject.clearAll();
		segmentCount = 0;
		Marker.phase = 0;
	}

	/**
	 * Draws the map first, then within the play clip the cars, pedestrians, hazards and scene
	 * objects, then the HUD strip when dirty. Last come the fuel gauge on level 8, the top bar,
	 * score popups, tip panel, stop marker and police panel, so later layers cover earlier ones.
	 */
	public final void paint(Graphics g) {
		camera.paint(g);
		// Keeps world drawing out of the 32-pixel HUD strip.
		g.setClip(0, 0, screenWidth, screenHeight - 32);

		if (levelType != 8) 
        {
			Body.drawCars(g);
			for (int i = 0; i < pedestrians.length; i++) {
				pedestrians[i].paint(g);
			}

			for (int i = 0; i < hazards.length; i++) {
				hazards[i].paintMarker(g);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight - 32);
		SceneObject.drawAll(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (needsRedraw) {
			drawHud(g);
		}

		if (levelType == 8) {
			drawFuelGauge(g);
		}

	     drawTopBar(g);

		g.setClip(0, 0, screenWidth, screenHeight - 32);
		// Each score popup is drawn at popupX, popupY; popupY falls, so it rises and disappears
		// at 0. The update loop lowers popupY by elapsed >> 3, e.g. 5 pixels for 40.
		int baseTens = GameCanvas.baseScore / 10;
		// The popup value is drawn as two big digits: example, a base score of 25 gives 2 then 5.
		int baseUnits = GameCanvas.baseScore % 10;

		for (int i = 0; i < Body.carTypeCounts[0]; i++) {
            if (popupY[i] > 0) 
            {
                int xPos = drawDigit(g, popupX[i], popupY[i], baseTens, true);
                drawDigit(g, xPos, popupY[i], baseUnits, true);
            }
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		if (GameCanvas.tipsOn) {
			drawFlash(g);
		}

		if (levelType != 8) {
			drawMap(g, true);
		}

		// The police panel waits for the same 1500 ms as the police message.
		if (policeStop && policeStopTimer >= 1500L) {
			drawPolicePanel(g);
		}
	}

	/**
	 * Advances one frame of elapsed milliseconds, with held, pressed and released as key bit
	 * masks. Game logic runs inside one try, so an exception skips the rest of that logic for the
	 * frame; the route or checkpoint checks after it still run.
	 */
	public final void update(int elapsed, int held, int pressed, int released) {
		playTime += elapsed;
		for (int i = 0; i < Body.carTypeCounts[0]; i++) {
             // Popups rise one pixel per 8 ms.
             popupY[i] -= elapsed >> 3;
		}

		if (GameCanvas.tipsOn) {
			if (bonusTimer < 6000) {
				// A press in mask 0x90 cuts a showing tip short by jumping the timer to its end.
				if ((pressed & 0x90) != 0 && !paused) {
					bonusTimer = 6000;
				}

				bonusTimer += elapsed;
				if (bonusTimer >= 6000) {
					GameCanvas.showMessage = false;
					GameCanvas.showArrows = true;
					needsRedraw = true;
				}
			} else {
				bonusTimer += elapsed;
			}

		}

		try {

			// Mode 4 is set when level 8 is finished; player input and camera following stop then.
			if (GameCanvas.modeIndex != 4) 
            {
				if ((held & 0x804) != 0) 
                {
					player.turnMode = 1;
				} else if ((held & 0x2008) != 0) 
                {
					player.turnMode = 2;
				}

				// Stopping and setting off are refused while a police stop holds the player.
				if ((pressed & 0x8002) != 0 && !policeStop) 
                {
					player.stop();
				} else if ((pressed & 0x201) != 0 && !policeStop) 
                {
					player.setOff();
				}

				if ((released & 0x201) != 0) 
                {
					player.holdSpeed();
				}

				if ((released & 0x804) != 0) 
                {
					player.endTurn(1);
				} else if ((released & 0x2008) != 0) 
                {
					player.endTurn(2);
				}
			}
            
            if ((pressed & 0x20) != 0 && !paused) 
            {
				pause();
			} 
            else if ((pressed & 0x90) != 0) 
            {
                // Paying the fine works only once the stop has run 1500 ms. The fine is streak *
                // 100, or all the cash if less: example, streak 3 and 250 cash adds 250 to
                // penaltyPoints and leaves 0. Then the streak clears and the police car drives on.
                if (!paused && policeStop && policeStopTimer >= 1500L) 
                {
                    if (player.cash >= streak * 100) 
                    {
                        player.cash -= streak * 100;
                        penaltyPoints += streak * 100;
                    } 
                    else 
                    {
                        penaltyPoints += player.cash;
                        player.cash = 0;
                    }

                    if (player.cash < 0) 
                    {
                        player.cash = 0;
                    }

                    streak = 0;
                    policeStop = false;
                    GameCanvas.clearCurrentMenu();
                    GameCanvas.showMessage = false;
                    GameCanvas.showArrows = true;
                    needsRedraw = true;
                    cars[policeCarIndex].setOff();
                }
			}

			// Starts at 1: only AI cars adjust their own speed, since the player's speed comes
			// from input.
			for (int i = 1; i < cars.length; i++) 
            {
				cars[i].updateSpeed(elapsed);
			}

			// Splits the frame into substeps. Each pass moves all cars by the time left, then
			// finds the earliest non-negative time within it among each car's timeUntilStop and
			// each ordered pair's timeToCollide; on a tie the first one found wins.
			int tStep = elapsed;
			while (tStep > 0) 
            {
				for (int i = 0; i < cars.length; i++) 
                {
					cars[i].move(tStep);
				}
				// tStep + 1 means no event; tStep then becomes -1 and the loop ends after this
				// pass.
				int minTime = tStep + 1;
				Body primaryCar = null;
                Body secondaryCar = null;
				for (int i = 0; i < cars.length; i++) 
                {
                    int timeI = cars[i].timeUntilStop(tStep);

                    if (timeI >= 0 && timeI < minTime) 
                    {
                        minTime = timeI;
                        primaryCar = cars[i];
                        secondaryCar = null;
                    }

                    for (int j = 0; j < cars.length; j++) 
                    {
						if (i != j) 
                        {
							timeI = cars[i].timeToCollide(cars[j], tStep);
                            if (timeI >= 0 && timeI < minTime) 
                            {
								minTime = timeI;
                                primaryCar = cars[i];
								secondaryCar = cars[j];
							}
						}
					}
				}

				// Backs the event time off by up to 2 ms while it stays above 1 and below the
				// step: example, an event at 10 of 40 gives 8.
				if (minTime > 1 && minTime < tStep) 
                {
					minTime--;
				}
				if (minTime > 1 && minTime < tStep) 
                {
					minTime--;
				}
				// With an event, every car is moved again by the shortened time, then the pair
				// collides or the single car stands still.
				if (primaryCar != null) 
                {
					for (int i = 0; i < cars.length; i++) 
                    {
						cars[i].move(minTime);
					}
					if (secondaryCar != null) 
                    {
						primaryCar.collide(secondaryCar);
					} else 
                        {
						primaryCar.standStill();
					}
					// The crash sound plays for any event involving the player, but only a crash
					// with another car outside level 8 feeds the gauge or shows a tip.
					if (primaryCar == player || secondaryCar == player) 
                    {
						if (levelType != 8 && secondaryCar != null) 
                        {
							// A player crash pours player.hitDamage into the gauge starting at bar
							// player.hitBar. Decay happens only through collected type 4.
							applyGauge(player.hitBar, player.hitDamage, false);
							if (GameCanvas.tipsOn && bonusTimer >= 21000 && !policeStop) 
                            {
                                // Red line under the crash tip.
                                flashColor = 255 << 16;
								GameCanvas.showMessage = true;
								GameCanvas.showArrows = true;
								bonusTimer = 0;
								GameCanvas.clearCurrentMenu();
								GameCanvas.showMessage(null, StringTable.strings[164 + Math.abs(random.nextInt() % 4)]);
							}
						}
						SoundManager.playTrack(6);
					}
				}
				tStep -= minTime;
				for (int i = 0; i < cars.length; i++) {
					cars[i].prepareMove();
				}

			}

             // Only the player has its turning updated here; AI cars steer later in the frame.
             player.updateTurn(elapsed);

			for (int i = 0; i < cars.length; i++) 
            {
				if (cars[i].active) 
                {
					cars[i].advance(elapsed);
				}
			}

			// Objects are sorted and culled after the cars advance and before they steer.
			SceneObject.sortAndCull();
			for (int i = 0; i < cars.length; i++) 
            {
				cars[i].steer(elapsed);
			}
			if (levelType != 8) 
            {
				for (int i = 0; i < pedestrians.length; i++) 
                {
					pedestrians[i].update(elapsed);
				}
				Marker.tick(elapsed);
				// A hidden hazard is revealed when any car covers its point. Only the player
				// raises the streak, capped at 12, and only for hazards still hidden at the start
				// of this pass.
				for (int i = 0; i < hazards.length; i++) 
                {
					if (!hazards[i].visible) 
                    {
						for (int j = 0; j < cars.length; j++) 
                        {
							if (cars[j].containsPoint(hazards[i].posX, hazards[i].posY)) 
                            {
								hazards[i].show();
								if (j == 0) 
                                {
									streak = streak < 12 ? streak + 1 : 12;
								}
							}
						}
					}
				}
			}
			// The police stop's message appears once policeStopTimer first reaches 1500. The police
			// panel and paying the fine are both gated on the same 1500.
			if (policeStop && policeStopTimer < 1500L) 
            {
				policeStopTimer += elapsed;
				if (policeStopTimer >= 1500L) 
                {
					// Three police messages: no cash, a full fine of streak * 100, or the player's
					// whole cash when it falls short.
					if (player.cash == 0) 
                    {
						GameCanvas.showMessage(null, StringTable.strings[108]);
					} 
                    else if (player.cash >= streak * 100) 
                    {
						GameCanvas.showMessage(null, StringTable.strings[109] + streak * 100 + StringTable.strings[110]);
					} else {
						GameCanvas.showMessage(null, StringTable.strings[109] + player.cash + StringTable.strings[111]);
					}
					GameCanvas.showMessage = true;
					GameCanvas.showArrows = true;
				}
			}
			// Type 1 lowers the streak, type 2 adds 10 cash, type 3 takes 10 cash clamped at 0,
			// type 4 decays the gauge to 75 %, and types 5 to 7 go to player.applyEffect. The
			// flash colour marks each as good (blue) or bad (red).
			int collectedType = TileMap.collectPickup(player);
			if (collectedType != 0) 
            {
                switch (collectedType) 
                {
			        case 1: 
                        flashColor = 255;
                        streak -= 1;
                        if (streak < 0) 
                        {
						    streak = 0;
                        } 
                        break;
                    case 2:  
                        player.cash += 10;
                        bonusCount += 10;
                        flashColor = 255;
                        break;
                    case 3: 
                        player.cash -= 10;
                        if (player.cash < 0) 
                        {
						    player.cash = 0;
                        }
                        fineTotal += 10;
                        flashColor = 16711680;
                        break;                         
                    case 4:  
                        applyGauge(-1, 0, true);
                        flashColor = 255;
                        break;                         
                    case 5:   
                        flashColor = 255;
                        player.applyEffect(collectedType);
                        break;
                    case 6:
                    case 7:  
                        flashColor = 16711680;
                        player.applyEffect(collectedType);
                        break;
                }                        
				// Picks one of the three tips for the pickup type; the seven table rows match
				// types 1..7, and tips show only in mode 0.
				if (GameCanvas.tipsOn && !policeStop && bonusTimer >= 21000 && GameCanvas.modeIndex == 0) 
                {
					GameCanvas.showMessage = true;
					GameCanvas.showArrows = true;
					bonusTimer = 0;
					GameCanvas.clearCurrentMenu();
					GameCanvas.showMessage(null, messageTable[collectedType - 1][Math.abs(random.nextInt() % messageTable[0].length)]);
					SoundManager.playTrack(4);
				}
			}
			if (GameCanvas.modeIndex == 0) 
            {
				updateTimer();
			}
			// When the player is still and the lead is within 2 pixels it snaps to 0. Otherwise it
			// moves toward velocity << 10 by the gap in whole pixels times elapsed² / 2: example,
			// a 10-pixel gap at 40 ms removes 8000 units, about 0.12 pixel.
			if (cars[0].velX == 0 && cars[0].velY == 0 && Math.abs(cameraOffsetX >> 16) <= 2 && Math.abs(cameraOffsetY >> 16) <= 2) 
            {
                cameraOffsetY = 0;
                cameraOffsetX = 0;
			} 
            else {
				int damp = elapsed * elapsed >> 1;
				int dx = cameraOffsetX - (cars[0].velX << 10);
				int sliceX = (dx >> 16) * damp;
				int dy = cameraOffsetY - (cars[0].velY << 10);
				int sliceY = (dy >> 16) * damp;
                cameraOffsetX -= sliceX;
                cameraOffsetY -= sliceY;
			}

			if (GameCanvas.modeIndex != 4) 
            {
				// The lead is added in fixed point before the shift to whole pixels.
				cameraX = cars[0].posX + cameraOffsetX >> 16;
                cameraY = cars[0].posY + cameraOffsetY >> 16;
			}

			TileMap.setScroll(cameraX, cameraY);
			// A type-8 car within 80 pixels of the player on both axes starts a police stop, but
			// only while the streak is non-zero and no stop is running. Both vehicles are stopped and
			// the search ends at the first match.
			if (streak > 0 && !policeStop) {
				for (int i = 1; i < cars.length; i++) {
					if (cars[i].type == 8) 
	                 {
						 int dx = (cars[i].posX >> 16) - (player.posX >> 16);
						 if (dx < 0) 
	                     {
							 dx = -dx;
						 }

						 if (dx <= 80) 
	                     {
							 int dy = (cars[i].posY >> 16) - (player.posY >> 16);
							 if (dy < 0) 
	                         {
								 dy = -dy;
							 }

							 if (dy <= 80) 
	                         {
								 if (!cars[i].stopped) {
									 cars[i].stop();
								 }

								 if (!player.stopped) 
	                             {
									 player.stop();
								 }

								 policeStop = true;
								 policeStopTimer = 0L;
								 policeCarIndex = i;
								 GameCanvas.showMessage = false;
								 GameCanvas.showArrows = true;
								 break;
							 }
						 }
					 }
				}
			}
		}
		catch (Exception ex) {
            System.out.println("############# EXCEPTION in GAME ! ##################" );      
            ex.printStackTrace();
		}
		// Every other level ends the frame with the route stop check.
		if (levelType != 8) {
			checkRouteStop();

			return;
		}
		// On level 8, player.index counts checkpoints passed, each a tile area given by pixel >> 5
		// (32-pixel tiles). Stage 3 finishes the level with mode 4, unless an AI car already won
		// with mode 5.
		switch (player.index) {
		case 0: 
             if (((player.posX >> 16) >> 5) >= 23 && ((player.posY >> 16) >> 5) <= 7) 
             {
                 player.index++;
             }
			break;
		case 1: 
             if (((player.posX >> 16) >> 5) <= 7 && ((player.posY >> 16) >> 5) >= 56) 
             {
                 player.index++;
             }

			break;
		case 2: 
             if (((player.posX >> 16) >> 5) >= 11 && ((player.posY >> 16) >> 5) == 52) 
             {
                 player.index++;
             }

			break;
		case 3: 
			  if (GameCanvas.modeIndex == 0) 
				  accumulateScore();
			  if (GameCanvas.modeIndex != 5) 
              {
				  GameCanvas.modeIndex = 4;
              }
             break;
		}
		// An AI car that reaches the last two boxes of route 0 ends the level with mode 5, unless
		// the player already finished.
		for (int i = 1; i < cars.length; i++) 
        {
			if (cars[i].index >= TileMap.boxes[0].length - 2) 
            {
				if (GameCanvas.modeIndex == 0) 
					accumulateScore();
				if (GameCanvas.modeIndex != 4) 
                {
					GameCanvas.modeIndex = 5;
				} 
			}
		}
	}
    
	public final void pause() {
		paused = true;
	}

	/**
	 * Forces the HUD strip to be redrawn after a pause.
	 */
	public final void resume() {
		paused = false;
		needsRedraw = true;
	}

    /**
     * Redraws the whole HUD strip: gauge bars (except level 8), the panel image, empty pickup
     * slots, the alert marker, the mm:ss timer and the cash.
     */
    private void drawHud(Graphics g) {
         g.setClip(0, screenHeight - 32, screenWidth, 32);
         if (levelType != 8) 
         {
             for (int i = 0; i < 8; i++) 
             {
                 // Bars under half full are green, under full yellow, full red: example, 20/45 is
                 // 44 % (green) and 30/45 is 66 % (yellow).
                 int gaugePercent = 100 * gaugeValues[i] / 45;
                 if (gaugePercent < 50) 
                 {
                      g.setColor(0x0000FF00);
                 } 
                 else if (gaugePercent < 100) 
                 {
                      g.setColor(0x00FFFF00);
                 } 
                 else 
                 {
                     g.setColor(0x00FF0000);
                 }
                 g.fillRect(gaugeBarX[i], screenHeight - 32 + gaugeBarY[i], gaugeBarWidth[i], gaugeBarHeight[i]);
             }
         }
         // Anchor 36 is bottom-left, so the panel's bottom edge sits on the screen's bottom.
         g.drawImage(hudPanel,  0, screenHeight, 36);
         if (levelType != 8) 
         {
             g.setColor(0);
             for (int i = 0; i < player.pickups.length; i++) 
             {
                 if (player.pickups[i] == null) 
                 {
                     g.fillRect(markerX[i], screenHeight - 32 + markerY[i], 4, 5);
                 }
         	}              
             if (alertLevel != 0) 
             {
                 g.setClip(70, 3 + screenHeight - 32, markerImage.getWidth() >> 1, markerImage.getHeight());
                 // The clip shows half the marker image; a positive level shifts the image left to
                 // show its right half.
                 int clipOffset = (alertLevel < 0) ? 0 : markerImage.getWidth() >> 1;
                 g.drawImage(markerImage, 70 - clipOffset, 3 + screenHeight - 32, 20);
         	}
         }
         int rowY = 5 + screenHeight - 32;
         int posX = 170;
         // Minutes, glyph 10, then seconds, each 6 pixels apart from x 170.
         posX = drawDigit(g, posX, rowY, minutesLeft / 10, false);
         posX = drawDigit(g, posX, rowY, minutesLeft % 10, false);
         posX = drawDigit(g, posX, rowY, 10, false);
         posX = drawDigit(g, posX, rowY, secondsLeft / 10, false);
         drawDigit(g, posX, rowY, secondsLeft % 10, false);
         posX = 196;
         rowY = 19 + screenHeight - 32;
         // Cash is right-aligned at x 196, adding digits leftward 6 pixels apart while it is large
         // enough, up to six digits: example, 345 draws 5 at 196, 4 at 190 and 3 at 184.
         drawDigit(g, posX, rowY, player.cash % 10, false);
         if (player.cash >= 10) 
         {
             drawDigit(g, posX - 6, rowY, (player.cash % 100) / 10, false);
             if (player.cash >= 100) 
             {
                 drawDigit(g, posX - 12, rowY, (player.cash % 1000) / 100, false);
                 if (player.cash >= 1000) 
                 {
                    drawDigit(g, posX - 18, rowY, (player.cash % 10000) / 1000, false);
                    if (player.cash >= 10000) 
                    {
                        drawDigit(g, posX - 24, rowY, (player.cash % 100000) / 10000, false);
                        if (player.cash >= 100000) 
                            drawDigit(g, posX - 30, rowY, player.cash / 100000, false);
                    }
                }
            }
         }
         g.setClip(0, 0, screenWidth, screenHeight - 32);
         needsRedraw = false;
     }

    /**
     * Draws one glyph by clipping to its width and shifting the strip so the glyph lands at posX,
     * then returns the next x. The advance is fixed (10 big, 6 small) whatever the glyph width;
     * negative values draw glyph 0, and % 11 keeps the glyph in 0..10.
     */
    private static int drawDigit(Graphics g, int posX, int posY, int digit, boolean useBig) {
         int tile = (digit < 0) ? 0 : (digit % 11);
         int clipWidth, clipHeight, advance;
         if (useBig) 
         {
             clipWidth = wideDigitOffsets[tile + 1] - wideDigitOffsets[tile];
             clipHeight = 15;
             advance = 10;
         } 
         else 
         {
             clipWidth = narrowDigitOffsets[tile + 1] - narrowDigitOffsets[tile];
             clipHeight = 7;
             advance = 6;
         }
                      
         g.setClip(posX, posY, clipWidth, clipHeight);
         if (useBig) 
         {
             g.drawImage(bigDigits, posX - wideDigitOffsets[tile], posY, 20);
         } 
         else 
         {
             g.drawImage(smallDigits, posX - narrowDigitOffsets[tile], posY, 20);
         }
         return posX + advance;
     }

    private void drawFuelGauge(Graphics g) {
         int barLength;
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         g.fillRect(44, screenHeight - 32, 65, 30);
         // The bar is clipped to the fuel fraction of 65 pixels: example, half the maximum fuel
         // shows 32 pixels.
         barLength = 65 * player.fuelLevel() / player.fuelMax;
         g.setClip(44, screenHeight - 32, barLength, fuelBar.getHeight());
         g.drawImage(fuelBar, 44, screenHeight - 32, 20);
         g.setClip(89, screenHeight - 32, 20, 30);
         // Anchor 40 is bottom-right, aligning the icon with the right and bottom edges of its
         // clip box.
         g.drawImage(fuelIcon, 89 + 20, screenHeight - 32 + 30, 40);
         int posX = 89 - 30;
         int rowY = screenHeight - 32 + 30 - 15;
         // Distance shows as three big digits of meters / 50.
         int meters = player.meters / 50;
         posX = drawDigit(g, posX, rowY, meters / 100, true);
         posX = drawDigit(g, posX, rowY, (meters % 100) / 10, true);
         drawDigit(g, posX, rowY, meters % 10, true);
         g.setClip(0, 0, screenWidth, screenHeight);
     }

     // Either decays all bars, or pours the amount into the bars starting at the given index.
     private static void applyGauge(int index, int amount, boolean repair) {
         int offset, segGap, barIdx;
         if (repair) 
         {
             int decayFactor = 75;
             for (barIdx = 0; barIdx < 8; barIdx++) 
                gaugeValues[barIdx] = decayFactor * gaugeValues[barIdx] / 100;
         } 
         else 
         {
             // 360 is the whole gauge, so larger amounts change nothing more.
             if(amount > 360) 
             {
                amount = 360;
             }

             offset = amount;
             barIdx = index;
             // Fills the current bar to 45 and carries the rest to the next, stopping after bar 7.
             // Example: bar 6 at 30 and bar 7 at 0 with 60 poured gives 45 and 45.
             while (offset > 0 && barIdx < 8) 
             {
                 segGap = 45 - gaugeValues[barIdx];
                 if (segGap > offset) 
                 {
                    gaugeValues[barIdx] += offset;
                    offset = 0;
                  } 
                  else 
                  {
                    offset -= segGap;
                    gaugeValues[barIdx] = 45;
                    barIdx++;
                  }
             }
         }
         gaugeSum = 0;
         for (int i = 0; i < 8; i++)
         {
            gaugeSum += gaugeValues[i];
         }

         // A full gauge ends play with mode 1, except during a police stop.
         if(!policeStop && gaugeSum >= 8 * 45) 
         {    
             GameCanvas.modeIndex = 1; 
         }
         // Scales the sum to 0..49: example, a sum of 180 gives 24.
         gaugeLevel = 49 * gaugeSum / (8 * 45);
         if(gaugeLevel > 24 * 2) 
         {
            gaugeLevel = 24 * 2 + 1;
         }
         needsRedraw = true;
     }

     /**
      * Draws the HUD background image, the top banner, the gauge badge, the lives icons and the
      * streak scroller.
      */
     private static void drawTopBar(Graphics g) 
     {
         g.drawImage(hudBackground, 5 + 32, screenHeight - 32, 36);
         g.drawImage(topBanner, centerX, 0, 17);
         if (gaugeLevel > 12) 
         {
    		 // gaugeBadge holds four stacked frames a quarter of its height each; levels 13..23
    		 // show frame 0, 24..35 frame 1, 36..47 frame 2 and 48..49 frame 3.
    		 g.setClip(centerX - (gaugeBadge.getWidth() >> 1), 4, gaugeBadge.getWidth(), gaugeBadge.getHeight() / 4);
			 g.drawImage(gaugeBadge, centerX, 4 - gaugeBadge.getHeight() / 4 * (gaugeLevel / 12 - 1), 17);
         }
         g.setClip(0, 0, screenWidth, screenHeight);
         if (player.lives != 0) 
         {
             g.drawImage(alarmIcon, screenWidth - iconOffset, 5, 24);
             if (player.lives > 1) 
                 indicatorSprite.draw(g, screenWidth - iconOffset, 5, 20);
         }
         if (streak != 0) 
         {
             drawScroller(g, 0, 5, playTime);
         }
     }

    /**
     * arrowImage holds two frames side by side; the clip shows one half and the shift alternates
     * them every half period. The period is 100 * (13 - streak) ms: 1200 ms at streak 1, 100 ms at
     * streak 12.
     */
    private static void drawScroller(Graphics g, int posX, int posY, int time) {
         int halfW = arrowImage.getWidth() >> 1;
         int h = arrowImage.getHeight();
         int frame = 0;
         int speed = 100 * (12 - streak + 1);
         int cycle = speed >> 1;
         int t = time % speed / cycle;
         int offsetX = -halfW * t;

         g.setClip(posX, posY, halfW, h);
         g.drawImage(arrowImage, posX + offsetX, posY, 20);
     }

    /**
     * Holding bonusTimer at 21000 hides any tip panel while the police panel shows and lets a new
     * tip start after it.
     */
    private static void drawPolicePanel(Graphics g) {
        int halfW = arrowImage.getWidth() >> 1, h = arrowImage.getHeight();
        bonusTimer = 21000;
        // Panel height is the menu rows plus two arrow heights, with the menu drawn under the
        // arrow area.
        int panelHeight = GameCanvas.itemLabels.length * (BitmapFont.getFontHeight(1) + 1) + 1 + (h << 1);    
        g.setColor(0x00150101);
        g.fillRect(centerX - 156, centerY - (panelHeight >> 1), 312, panelHeight);
        g.setColor(0x00FF0000);
        g.drawRect(centerX - 156, centerY - (panelHeight >> 1), 312, panelHeight);
        
        GameCanvas.drawMenuCentered(g, centerX, centerY - (panelHeight >> 1) + (h << 1), centerY + (panelHeight >> 1), 1);
        int x = centerX - halfW + (halfW >> 1), y = centerY - (panelHeight >> 1) + (h >> 1);
        drawScroller(g, x, y, playTime);
    }

     /**
      * Flags a HUD redraw only when the level actually changes.
      */
     public static void setAlertLevel(int level) {
         if (level != alertLevel) 
         {
             needsRedraw = true;
         }
         alertLevel = level;
     }

	private void spawnPedestrians() 
    {
		int count = 0;
		while (true) 
        {
			// Round-robin over the route's segments until every slot is filled. The array is sized
			// segments * pedsPerSeg, so each segment gets exactly pedsPerSeg, e.g. 5 at
			// difficulty 0.
			for (int segment = 0; segment < routeOrder[levelType].length; segment++) 
            {
				placePedestrian(pedestrians[count], segment);
				count++;
                if (count >= pedestrians.length) 
                    return;
			}
		}
	}

	/**
	 * Places a pedestrian at the centre of the segment area plus a random offset of less than a
	 * third of each extent in either direction, since nextInt() % n can be negative. Example:
	 * width 90 gives centre + 45 and an offset of -29..29. Both extents need a magnitude of at
	 * least 3 for the modulus. The larger extent decides whether the pedestrian runs horizontally.
	 */
	static void placePedestrian(Collectible spawn, int index) {
		int seg6 = routeOrder[levelType][index] * 6;
		int safeX = segmentData[seg6 + 0] + (segmentData[seg6 + 4] >> 1) + random.nextInt() % (segmentData[seg6 + 4] / 3);
		int safeY = segmentData[seg6 + 1] + (segmentData[seg6 + 5] >> 1) + random.nextInt() % (segmentData[seg6 + 5] / 3);
		boolean horizontal = Math.abs(segmentData[seg6 + 4]) > Math.abs(segmentData[seg6 + 5]);
		spawn.place(safeX << 16, safeY << 16, index, horizontal);
	}

	/**
	 * Level 8 counts up from startTime; other levels count down from timeLimits.
	 */
	private void updateTimer() 
    {
        long elapsed = 0;
        if (levelType == 8) 
        {
            elapsed = System.currentTimeMillis() - startTime;
        } 
        else 
        {
			long limit = timeLimits[GameCanvas.difficulty][levelType];
            elapsed = limit - (System.currentTimeMillis() - startTime);
            if (!GMidlet.protectionOk) 
                elapsed /= 4;
		}
		if (elapsed > 0) 
        {
			// Example: 125000 ms left shows 2:05.
			int minutes = (int) elapsed / 60 / 1000;
			int seconds = (int) (elapsed / 1000) % 60;
			// Redraws the HUD only when the shown minutes or seconds or the cash change.
			if ((secondsLeft != seconds) ||  (minutesLeft != minutes) || (lastCash != player.cash)) 
			{
				minutesLeft = minutes;
				secondsLeft = seconds;
				lastCash = player.cash;
				needsRedraw = true;
			}
			return;
		}
		// The time-out is deferred while a police stop runs. Setting mode 2 stops further calls,
		// since update calls this only in mode 0.
		if (!policeStop && levelType != 8) 
        {
            accumulateScore();   
			GameCanvas.modeIndex = 2;
		}
	}

    private static void accumulateScore() 
    {
		// Adds remaining lives to the total for the current difficulty. Callers move modeIndex
		// away from 0 so the timer path does not add them again.
		GameCanvas.bonusPoints[GameCanvas.difficulty] += player.lives;        
    }
    
	/**
	 * Tests whether the player is strictly inside the current stop's box, which runs from offsets
	 * 2 and 3 by the signed extents 4 and 5. A zero extent can never match. Level 0 also needs
	 * player.meters to be 0.
	 */
	private void checkRouteStop() 
    {
        int seg6 = routeOrder[levelType][routeIndex] * 6;
		boolean matchedX = false, matchedY = false;
		int deltaX = segmentData[seg6 + 4];
        int direction = deltaX == 0 ? 0 :(deltaX < 0) ? -1 : 1;
        
		if (direction == -1) 
        {
			// With a negative extent the box runs from the corner back toward smaller values, so
			// the bounds are swapped.
			matchedX = (player.posX >> 16) < segmentData[seg6 + 2] && (player.posX >> 16) > segmentData[seg6 + 2] + segmentData[seg6 + 4];
		} 
        else 
        {
			matchedX = (player.posX >> 16) > segmentData[seg6 + 2] && (player.posX >> 16) < segmentData[seg6 + 2] + segmentData[seg6 + 4];
		}
		int deltaY = segmentData[seg6 + 5];

        direction = deltaY == 0 ? 0 :(deltaY < 0) ? -1 : 1;
        if (direction == -1) 
        {
            matchedY = (player.posY >> 16) < segmentData[seg6 + 3] && (player.posY >> 16) > segmentData[seg6 + 3] + segmentData[seg6 + 5];
		}
        else 
        {
			matchedY = (player.posY >> 16) > segmentData[seg6 + 3] && (player.posY >> 16) < segmentData[seg6 + 3] + segmentData[seg6 + 5];
		}
		if (matchedX && matchedY && (levelType != 0 || levelType == 0 && player.meters == 0)) 
        {
			if (GameCanvas.tipsOn && !policeStop && bonusTimer >= 21000 && levelType != 0 && GameCanvas.modeIndex == 0) 
			{
				flashColor = 16776960;
				bonusTimer = 0;
				GameCanvas.showMessage = true;
				GameCanvas.showArrows = true;
				GameCanvas.clearCurrentMenu();
				// The tip names the stop just reached and the next one, wrapping to position 0
				// after the last.
				int next = routeIndex == routeOrder[levelType].length - 1 ? 0 : routeIndex + 1;
				GameCanvas.showMessage(null, StringTable.strings[112] + " " + StringTable.strings[114 + routeSequence[routeIndex]] + ".\n" + StringTable.strings[113] + " " + StringTable.strings[114 + routeSequence[next]] + ".");
			}
			routeIndex++;
			if (routeIndex >= routeOrder[levelType].length) 
            {
				routeIndex = 0;
			}
			// routeIndex starts at 1, so coming back to 1 means every stop was visited: example,
			// route {2,1,0} goes 1, 2, 0, then 1 ends the level with mode 3.
			if (!policeStop && routeIndex == 1) 
            {
				accumulateScore();
				GameCanvas.modeIndex = 3;
			}
		}
	}

    /**
     * Draws the tip panel growing from the top. It is drawn only in mode 0 while bonusTimer is
     * below 6000, and the menu text shows only in the full phase.
     */
    private static void drawFlash(Graphics g) 
    {
		if (levelType != 0) 
        {
			flashHeight = 0;
		}
		if (bonusTimer >= 6000) 
        {
			flashHeight = 0;
			return;
		}
		if (GameCanvas.modeIndex != 0) 
        {
			flashHeight = 0;
			return;
		}
		int menuHeight = GameCanvas.itemLabels.length * (BitmapFont.getFontHeight(1) + 1) + 1;    
        
        if (bonusTimer < 500) 
        {
            // Slides in over 500 ms: example, at 250 ms with a 60-pixel menu the panel is 30
            // pixels tall.
            flashHeight = (bonusTimer % 500) * menuHeight / 500;
        } 
        else 
        {
            if (bonusTimer > 5500) 
            {
                // Slides back out over the last 500 ms before 6000.
                flashHeight = (500 - (bonusTimer - 5500) % 500) * menuHeight / 500;
            } 
            else 
            {
                flashHeight = menuHeight;
            }
        }

		g.setColor(0x00150101);
		g.fillRect(0, 0, 320, flashHeight);
		g.setColor(flashColor);
		g.fillRect(0, flashHeight, 320, 1);

        if(bonusTimer >= 500 && bonusTimer <= 5500 && GameCanvas.itemLabels != null && GameCanvas.itemLabels[0] != null) 
        {
            GameCanvas.drawMenuCentered(g, centerX, 0, menuHeight, 1);
        }
	}

	static void drawMap(Graphics g, boolean flip) {
		// The marker blinks, alternating every 150 ms of playTime; flip false keeps it
		// always visible.
		int phase = playTime % 300 / 150;
		if (!flip) {
			phase = 1;
		}

		// The marker points at the centre of the current stop's box, in screen coordinates.
		int seg = routeOrder[levelType][routeIndex] * 6;
		if (phase == 1) {
			int drawX = segmentData[seg + 2] + (segmentData[seg + 4] >> 1) - TileMap.scrollX - (frameWidth >> 1);
			int drawY = segmentData[seg + 3] + (segmentData[seg + 5] >> 1) - TileMap.scrollY - (frameHeight >> 1);
			facing = 0;
			// When the stop is off screen the marker is clamped to the play area, below the tip
			// panel and above the 32-pixel HUD. facing picks the frame: 1 top, 3 bottom, 4 left, 2
			// right, 5 top-left, 6 top-right, 8 bottom-left, 7 bottom-right, and 0 when on screen.
			if (drawY < flashHeight) 
            {
				drawY = flashHeight;
				if (drawX < 0) 
                {
					drawX = 0;
					facing = 5;
				} 
                else if (drawX > 320 - frameWidth) 
                {
					drawX = 320 - frameWidth;
					facing = 6;
				} 
                else 
                {
					facing = 1;
				}
			} 
            else if (drawY > 192 + 16 - frameHeight) 
            {
				drawY = 192 + 16 - frameHeight;
				if (drawX < 0) 
                {
					drawX = 0;
					facing = 8;
				}
                 else if (drawX > 320 - frameWidth) 
                 {
					drawX = 320 - frameWidth;
					facing = 7;
				} 
                 else 
                     facing = 3;
			} 
            else if (drawX < 0) {
				drawX = 0;
				facing = 4;
			} 
            else if (drawX > 320 - frameWidth) 
            {
				drawX = 320 - frameWidth;
				facing = 2;
			}
			g.setClip(drawX, drawY, frameWidth, frameHeight);
			g.drawImage(mapImage, drawX - frameWidth * facing, drawY, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Returns the route position whose stop box contains the point, bounds inclusive for either
	 * sign of extent, or -1 when TileMap reports no stop cell there or no box matches. It reads
	 * routeOrder[levelType] for segmentCount entries, so that row must be at least that long.
	 */
	static int findSegment(int tilePosX, int tilePosY) {
		if (!TileMap.isStopCell(tilePosX, tilePosY)) {
			return -1;
		}
		for (int s = 0; s < segmentCount; s++) 
        {
			int seg = routeOrder[levelType][s] * 6;
			int xLength = segmentData[seg + 4];
			int posX = segmentData[seg + 2];
			int tarPosX = posX + xLength;
			if (xLength > 0) 
            {
				if (tilePosX >= posX && tarPosX >= tilePosX) 
                {

				} else {
					continue;
				}
			} else if (tilePosX >= tarPosX && posX >= tilePosX) 
            {

			} else 
                continue;
			int yLength = segmentData[seg + 5];
			int posY = segmentData[seg + 3];
			int tarPosY = posY + yLength;
			if (yLength > 0) 
            {
				if (tilePosY >= posY && tarPosY >= tilePosY) 
                {
                    return s;
				}
			} else if (tilePosY >= tarPosY && posY >= tilePosY) 
            {
                return s;
			}
		}

		return -1;
	}

	/**
	 * Draws the legend panel: a title, four pickup rows with their labels right-aligned, then two
	 * rows of paired sprites under a divider. It is 200 pixels wide, or the title width if larger,
	 * and 182 tall. cursorIndex picks the slot drawn by Collectible.drawSlot and also times the
	 * scroller animation.
	 */
	public static void drawMenu(Graphics g, int cursorIndex) {
		int menuTop = centerY - 90;
		int left = centerX - 100;
		int rowH = BitmapFont.getFontHeight(1);

        int menuWidth = 200;
        if(GameCanvas.messageLabel.getWidth() > 200) 
        {
            menuWidth = GameCanvas.messageLabel.getWidth();
        }

		g.setColor(0);
		g.fillRect(centerX - (menuWidth >> 1) - 1, menuTop - 1, menuWidth + 2, 182);
		g.setColor(16711680);
		g.drawRect(centerX - (menuWidth >> 1) - 1, menuTop - 1, menuWidth + 2, 182);

		GameCanvas.messageLabel.draw(g, centerX, menuTop, 17);
		int sy1 = menuTop + (GameCanvas.messageLabel.getHeight() + 4);
		g.setColor(16711680);
		g.drawLine(left + 8, sy1, screenWidth - 16 - left, sy1);
		// Rows are spaced TileMap.itemH apart, with the first starting half an item below the
		// divider.
		int sy2 = sy1 + (4 + (TileMap.itemH >> 1));
		sprites[2].draw(g, screenWidth - left - 10, sy2 - (rowH >> 1), 24);
		g.setColor(16776960);
		TileMap.drawPickup(g, left + 60, sy2, 2);
		g.setColor(16777215);
		g.fillRect(left + 60 - (TileMap.itemW >> 1) + 2, sy2 - (TileMap.itemH >> 1) + 2, TileMap.itemW - 4, TileMap.itemH - 4);
		Collectible.drawSlot(g, left + 60, sy2, cursorIndex);
		g.setClip(0, 0, screenWidth, screenHeight);
		int sy3 = sy2 + TileMap.itemH;
		sprites[3].draw(g, screenWidth - left - 10, sy3 - (rowH >> 1), 24);
		TileMap.drawPickup(g, left + 60, sy3, 2);
		g.setClip(0, 0, screenWidth, screenHeight);
		int sy4 = sy3 + TileMap.itemH;
		sprites[4].draw(g, screenWidth - left - 10, sy4 - (rowH >> 1), 24);
		TileMap.drawPickup(g, left + 60, sy4, 3);
		g.setClip(0, 0, screenWidth, screenHeight);
		int sy5 = sy4 + TileMap.itemH;
		g.setColor(16776960);
		sprites[5].draw(g, screenWidth - left - 10, sy5 - (rowH >> 1), 24);
		TileMap.drawPickup(g, left + 60, sy5, 3);
		g.setColor(16777215);
		g.fillRect(left + 60 - (TileMap.itemW >> 1) + 2, sy5 - (TileMap.itemH >> 1) + 2, TileMap.itemW - 4, TileMap.itemH - 4);
		drawScroller(g, left + 60 - (arrowImage.getWidth() >> 2), sy5 - (arrowImage.getHeight() >> 1), cursorIndex);
		g.setClip(0, 0, screenWidth, screenHeight);
		int sy6 = sy5 + (TileMap.itemH - (rowH >> 1));
		sprites[0].draw(g, left + 60, sy6, 17);
		sprites[6].draw(g, screenWidth - left - 10, sy6, 24);
		int sy7 = sy6 + (4 + rowH);
		g.setColor(16711680);
		g.drawLine(left + 8, sy7, screenWidth - 16 - left, sy7);
		sy7 += 4;
		sprites[1].draw(g, left + 60, sy7, 17);
		sprites[7].draw(g, screenWidth - left - 10, sy7, 24);
	}

	
}
