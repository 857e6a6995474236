/*
 * Loads one level's 32-by-64 tile grid, draws the visible part, and answers cell queries about
 * solid tiles, stop tiles and gates. The constructor pulls level bytes through
 * GameCanvas.loadLevel and turns the extra byte blocks into looping point paths. It then places
 * the camera with setScroll and fills GameState hazards, route segments and pickups from the grid,
 * so setScroll must come before spawnPickups. All data sits in static fields shared by every
 * caller, and the pixel-based query methods index map without a null check, so they need a
 * constructed level. Pixel coordinates map to cells by shifting right five bits, one cell per 32
 * pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	public static int scrollX = 0;
	private static byte[] map;
	private static byte[] object;
    public static int scrollY = 0;
    
    public static Image[] imgBlock = new Image[] {null, null};
    public static int[][][] boxes = null;
    public static int boxCount; public static int[] path; public static int[] active;
    public static Image defImg;
    public static int itemW;
    public static int itemH;
    public static int xBorder;
    public static int yBorder;
    public static int[] pickupCols = null;
    public static int[] pickupRows = null;
    public static int[] pickupTypes = null;
    /**
     * Indexed by GameState.levelType and passed whole to loadLevel; each entry after the first two
     * adds one box path, so the first row yields none and the last yields four.
     */
    static final short[][] levels = { {2048, 2048, 64},
                        {2048, 2048, 160, 152},
                        {2048, 2048, 272, 104},
                        {2048, 2048, 336, 296},
                        {2048, 2048, 248, 216},
                        {2048, 2048, 248, 196},
                        {2048, 2048, 220, 160},
                        {2048, 2048, 376, 100},
                        {2048, 2048, 56, 56, 56, 56},
                    };
    
    TileMap(boolean state)
    {
        byte[][] curLvl = GameCanvas.loadLevel("l"
            + GameState.levelType,
            levels[GameState.levelType]);
        map = curLvl[0];
        object = curLvl[1];
        boxCount = levels[GameState.levelType].length - 2;
        
        path = new int[boxCount];
        active = new int[boxCount];
        boxes = new int[boxCount][][];
        int i, j;
        for (i = 0; i < boxCount; i++)
        {
            // Each point takes four bytes: two cell coordinates, then two raw values.
            int boxes_ammount = curLvl[i + 2].length / 4;
            boxes[i] = new int[boxes_ammount + 2][4];
            for (j = 0; j < boxes_ammount; j++)
            {
                // A cell coordinate becomes the pixel centre of that cell: byte 3 gives 16 + 3*32
                // = 112.
                boxes[i][j][0] = 16 + ((curLvl[i + 2][(j << 2) + 0] & 0xFF) << 5);
                boxes[i][j][1] = 16 + ((curLvl[i + 2][(j << 2) + 1] & 0xFF) << 5);
                boxes[i][j][2] = curLvl[i + 2][(j << 2) + 2] & 0xFF;
                boxes[i][j][3] = curLvl[i + 2][(j << 2) + 3] & 0xFF;
            }
            // The first two points are repeated after the last one.
            for (j = 0; j < 4; j++)
                boxes[i][boxes_ammount][j]     = boxes[i][0][j];
            for (j = 0; j < 4; j++)
                boxes[i][boxes_ammount + 1][j] = boxes[i][1][j];
            
            
            // path holds only the count of real points, so the two repeated copies after them are
            // not counted; every path starts with active set to 1.
            path[i]   = boxes_ammount;
            active[i] = 1;
        }
        // Spawn cell coordinates times 32 give pixels, and setScroll centres the view on them.
        setScroll(GameState.carSpawnData[GameState.levelType][0] << 5,
            GameState.carSpawnData[GameState.levelType][1] << 5);
        
        // Level 8 gets neither hazards nor route segments from this constructor.
        if (GameState.levelType != 8)
        {
            buildRoutes();
            buildSpawns();
        }
        
        for (i = 0; i < curLvl.length; i++) curLvl[i] = null;
        // Must come after buildSpawns and spawnPickups' needs: object is read only by buildSpawns,
        // so the spawn pass has to run before this line drops it. map stays alive through its
        // static field.
        object = null;
        System.gc();
        
        defImg = GameCanvas.itemsImage;
        // Loaded only while empty, and releaseData empties it, so the next construction reloads
        // it; state picks which of two ranges goes to loadImage.
        if (imgBlock[0] == null) imgBlock[0]
            = !state
                ? GameCanvas.loadImage(0, 7015, 2)
                : GameCanvas.loadImage(7015, 8434, 2);
        
        // The item sheet is one row of seven equal frames, one per pickup type 1 to 7.
        itemW = defImg.getWidth() / 7;
        itemH = defImg.getHeight();
        
        // Margins that centre an item in a 32-pixel cell; a 20-pixel item gives (32 - 20) >> 1 =
        // 6.
        xBorder = (32 - itemW) >> 1;
        yBorder = (32 - itemH) >> 1;
        
        // Runs after setScroll because tryPlacePickup uses scrollX and scrollY to keep new pickups
        // out of the starting view.
        spawnPickups();
    }
    /**
     * Drops level data so it can be collected, leaving imgBlock[1] and defImg set. Afterwards
     * drawPickups and collectPickup return early, but the pixel-based cell queries and paint would
     * hit the null map until a new TileMap is built.
     */
    static void releaseData()
    {
        map       = null;
        object    = null;
        pickupCols  = null;
        pickupRows  = null;
        pickupTypes = null;
        
        path = null;
        active = null;
        imgBlock[0]  = null;

        if (boxes != null)
        {
            for (int i = 0; i < boxes.length; i++)
            {
                if (boxes[i] != null)
                    for (int j = 0; j < boxes[i].length; j++)
                        boxes[i][j] = null;
                
                boxes[i] = null;
            }
            boxes = null;
        }
    }
    private static void buildSpawns()
    {
        // This first pass only sizes the hazards array, counting object values 1 to 4 and 7 to 10,
        // the same set the second pass stores.
        int b = 0;
        for (int i = 0; i < 2048; i++)
        {
            if (object[i] == 0) continue;

            if (object[i] > 4 && object[i] < 7 || object[i] > 10) continue;

            b++;
        }
        GameState.hazards = new Marker[b];
        int i;
        for (b = 0, i = 0; i < 2048; i++)
        {
            if (object[i] == 0) continue;
            if (object[i] > 10) continue;

            int offX = 0;
            int offY = 0;

            // Values 1 and 7 share case 0, 2 and 8 share case 1, and so on, so both hazard kinds
            // get the same quarter-cell shift.
            switch ((object[i] - 1) % 6)
            {
            case 0: offX = -16; offY = -16; break;
            case 1: offX =  16; offY =  16; break;
            case 2: offX =  16; offY = -16; break;
            case 3: offX = -16; offY =  16; break;
            case 5:
            case 4:
            default:
                break;
            }

            // Positions are pixels times 0x10000. Example: value 7 at index 100 is column 4, row
            // 3, so x = 16 - 16 + 128 = 128, y = 16 - 16 + 96 = 96, kind 1.
            if (object[i] >= 1 && object[i] <= 4)
                GameState.hazards[b++] =  new Marker(0x10000 * (16 + offX + (i % 32) * 32), 0x10000 * (16 + offY + (i / 32) * 32), 0);
            else if (object[i] >= 7 && object[i] <= 10)
                GameState.hazards[b++] = new Marker(0x10000 * (16 + offX + (i % 32) * 32), 0x10000 * (16 + offY + (i / 32) * 32), 1);

        }
    }
	/**
	 * Tiles 23 to 26 are stop cells. A stop tile adds a segment only when the same tile sits two
	 * rows below (23, 24) or two columns right (25, 26). Each segment is six ints: two pixel
	 * points, then two offsets whose signs depend on the tile. Room is made for stopsAmount / 3
	 * segments, and the result is published through GameState.segmentCount and segmentData.
	 */
	private static void buildRoutes()
    {
        int stopsAmount = 0;
        
        for (int i = 0; i < 2048; i++)
        {
            if (map[i] >= 23 && map[i] <= 26)
                stopsAmount++;
        }
        System.out.println("stopsAmount = " + stopsAmount);
        int stopsOfRoute = stopsAmount / 3;
        int[] linesData    = new int[stopsOfRoute * 6];
        int l = 0;
        for (int i = 0; i < 2048; i++)
        {
            int row = i / 32;
            int col = i % 32;
            switch (map[i])
            {
                case 23:
                    if (map[i+64] == 23)
                    {
                        linesData[(l * 6)]     = col * 32 + 64;
                        linesData[(l * 6) + 1] = row * 32 + 96;
                        linesData[(l * 6) + 2] = col * 32 + 32;
                        linesData[(l * 6) + 3] = row * 32 + 96;
                        linesData[(l * 6) + 4] = -32;
                        linesData[(l * 6) + 5] = -96;
                        l++;
                    }
                    break;
                case 24:
                    if (map[i + 64] == 24)
                    {
                        linesData[(l * 6)]     = col * 32 - 32;
                        linesData[(l * 6) + 1] = row * 32 + 0;
                        linesData[(l * 6) + 2] = col * 32 + 0;
                        linesData[(l * 6) + 3] = row * 32 + 0;
                        linesData[(l * 6) + 4] = 32;
                        linesData[(l * 6) + 5] = 96;
                        l++;
                    }
                    break;
                case 25:
                    if (map[i + 2] == 25)
                    {
                        linesData[(l * 6)]     = col * 32 + 96;
                        linesData[(l * 6) + 1] = row * 32 - 32;
                        linesData[(l * 6) + 2] = col * 32 + 96;
                        linesData[(l * 6) + 3] = row * 32 + 0;
                        linesData[(l * 6) + 4] = -96;
                        linesData[(l * 6) + 5] = 32;
                        l++;
                    }
                    break;
                case 26:
                    if (map[i + 2] == 26)
                    {
                        linesData[(l * 6)]     = col * 32 + 0;
                        linesData[(l * 6) + 1] = row * 32 + 64;
                        linesData[(l * 6) + 2] = col * 32 + 0;
                        linesData[(l * 6) + 3] = row * 32 + 32;
                        linesData[(l * 6) + 4] = 96;
                        linesData[(l * 6) + 5] = -32;
                        l++;
                    }
                default:
                    break;
            }
            
            GameState.segmentCount = stopsOfRoute;
            GameState.segmentData  = linesData;
        }
    }
    public static int cellIndex(int x, int y)
    {
        // Row times 32 plus column, with no bounds check, unlike cellAt.
        return (((y >> 5) << 5) + (x >> 5));
    }
    public static byte cellAt(int x, int y)
    {
    	int c  = x >> 5;
    	int r = y >> 5;
    	// -1 marks any point outside the 32-by-64 grid.
    	if (c < 0 || c >= 32 || r < 0 || r >= 64) return -1;
        return map[(r << 5) + c];
    }
	static boolean isStopCell(int x, int y)
    {
		// Border coordinates count as outside: x = 0 or y = 0 returns false even though it lies in
		// the first cell.
		if (x <= 0 || x >= 1024 || y <= 0 || y >= 2048)
			return false;
		else
		{
	        byte t_type = map[(x >> 5) + (y >> 5) * 32];
			if (t_type >= 23 && t_type <= 26)
				return true;
			return false;
		}
    }
    /**
     * Centres a 320-by-208 view on the point and clamps it inside the 1024-by-2048 world: 704 =
     * 1024 - 320 and 1840 = 2048 - 208. Example: (100, 2000) gives scrollX 0 and scrollY 1840.
     */
    public static void setScroll(int x, int y)
    {
        scrollX = x - 160;
        scrollY = y - 104;
        
        if (scrollX < 0) scrollX = 0;
        if (scrollY < 0) scrollY = 0;
        
        if (scrollX > 704) scrollX = 704;
        if (scrollY > 1840) scrollY = 1840;
    }
    public final void paint(Graphics g)
    {
        int blockA = scrollX >> 5;
        int blockB = scrollY >> 5;
        
        int tRow   = 0;
        
        // Starting at the negative sub-cell offset lets partial cells show at the edges, so up to
        // eleven columns and eight rows are drawn.
        for (int tY = 0 - (scrollY & 31); tY < 208; tY += 32)
        {
            int leftWidth = 0 - (scrollX & 31);
            
            for (int tX = leftWidth, blockName = ((tRow + blockB) << 5) + blockA; tX < 320; tX += 32, blockName++)
            {
                // The clip is reset for each cell and then narrowed to that 32-pixel cell, so only
                // one frame of the tile strip shows.
                g.setClip(0, 0, 320, 208);
                g.clipRect(tX, tY, 32, 32);

                // Tile values 1 to 20 pick frames of imgBlock[0], and larger values pick frames of
                // imgBlock[1] from its start. Example: tile 23 gives frame 22, drawn from
                // imgBlock[1] shifted left 64 pixels. Anchor 20 is TOP | LEFT.
                int frame = map[blockName] - 1;

                if (frame < 20)
                    g.drawImage(imgBlock[0], tX - (frame << 5), tY, 20);
                else
                    g.drawImage(imgBlock[1], tX - ((frame - 20) << 5), tY, 20);
            }
            tRow++;
        }
        // Restores the full 320-by-240 screen clip after the 208-pixel-high map area.
        g.setClip(0, 0, 320, 240);
        
        // Both upper bounds are one past the last drawn column and row, and drawPickups treats its
        // bounds as inclusive.
        drawPickups(g, blockA, blockB, blockA + 10 + 1, blockB + tRow);
    }
	
    /**
     * Tile values on which placePickup may put a pickup.
     */
    private static boolean canHoldPickup(int block_type)
    {
		switch (block_type)
		{
            
        case 35: return true; case 36: return true;
		case 37: return true; case 38: return true;
		
        case 39: return true; case 40: return true;
		case 41: return true; case 42: return true;
		
        case 21: return true; case 22: return true;
		
        
		case 49: return true; case 50: return true;
        case 51: return true;
        
        case 55:
        case 56:
        case 57:
        case 58:
            return true;
		
		default: return false;
			
		}
	}
	/**
	 * Uses the same border rule as isStopCell: points on or outside the world edge are never
	 * solid.
	 */
	public static boolean isSolidCell(int x, int y)
	{
		if (x <= 0 || x >= 1024 || y <= 0 || y >= 2048)
			return false;
		else
		{
			switch (map[(x >> 5) + (y >> 5) * 32])
			{
			case 17: return true;
			case 43: return true;
			case 44: return true;
				
			case 52: return true;
			case 53: return true;
			case 54: return true;
			case 59: return true;
			case 60: return true;
			
			default: return false;
			}
		}
	}
	/**
	 * Takes cell indices rather than pixels, and returns only tile values up to 16; larger tiles
	 * and off-grid cells give -1.
	 */
	public static byte getCellType(int col, int row)
	{
		if (col < 0 || col >= 32 || row < 0 || row >= 64) return -1;
		else
		{
			byte t = map[col + row * 32];
			if (t <= 0x10) return t;
			else return -1;
		}
	}
	public static boolean isLocked(int x, int y, byte pi)
	{
		if (x <= 0 || x >= 1024 || y <= 0 || y >= 2048)
			return false;
		else
		{
			switch (map[(x >> 5) + (y >> 5) * 32])
			{
			// Gate 49 blocks pi 1 unless the current Marker phase step is 0; gate 50 blocks pi 0
			// unless it is 2. No other tile blocks.
			case 49: if (pi == 1 && Marker.phaseSteps[Marker.phase] != 0) return true; else return false;
			case 50: if (pi == 0 && Marker.phaseSteps[Marker.phase] != 2) return true; else return false;
				
			default: return false;
			}
		}
	}
	public static boolean isGate(int x, int y)
	{
		if (x < 0 || x >= 1024 || y <= 0 || y >= 2048)
			return false;
		else
		{
			switch (map[(x >> 5) + (y >> 5) * 32])
			{
			case 49: return true;
			case 50: return true;
				
			default: return false;
			}
		}
	}
	
	private static void spawnPickups()
    {
        // Pickups Spawn
        if (GameState.levelType == 0) return;
        
        // Example: levelType 3 at difficulty 1 gives 7 + 3*(3 - 1) = 13, and levelType 8 wraps to
        // index 3 as well. Level 0 returns before any arrays are made.
        int[] pickupCounts = {0, 10, 8, 7, 5};
        int count = pickupCounts[GameState.levelType % pickupCounts.length];
        count += 3 * (3 - GameCanvas.difficulty);
        
        pickupCols  = new int[count];
        pickupRows  = new int[count];
        pickupTypes = new int[count];
        
        // Level 8 cycles types 5, 6 and 7 over the slots; other levels pass -1 so each slot gets a
        // random type.
        if (GameState.levelType == 8)
        {
            int[] pType = {5, 6, 7};
            for (int i = 0; i < pickupTypes.length; i++)
                placePickup(i, pType[i % pType.length]);
        }
        else
            for (int i = 0; i < pickupTypes.length; i++)
                placePickup(i, -1);
    }
    private static boolean tryPlacePickup(int col, int row, int position, int type)
    {
        // Rejects the cell if another slot lies within one column and one row of it, or if the
        // cell's top-left pixel is strictly inside the current view. Example: a pickup at (5,5)
        // blocks (6,4) but not (7,5).
        for (int i = 0; i < pickupTypes.length; i++)
        {
            if (i == position) continue;

            if ((Math.abs(pickupCols[i] - col) < 2
                && Math.abs(pickupRows[i] - row) < 2)
                || scrollX < (col << 5) && (col << 5) < scrollX + 320
                    && scrollY < (row << 5) && (row << 5) < scrollY + 208)
                return false;
        }
        pickupCols[position]  = col;
        pickupRows[position]  = row;
        pickupTypes[position] = type;
        return true;
    }
    private static boolean placePickup(int i, int givenType)
	{
        // Scans forward from a random cell, then backward from it down to cell 1, and takes the
        // first holdable cell that tryPlacePickup accepts. A given type above 0 is kept; otherwise
        // one of 1 to 7 is drawn. If no cell fits, the slot keeps its previous values.
        int startX = Math.abs(GameState.random.nextInt())
            % 2048;
        int pickupType = givenType > 0
            ? givenType
            : Math.abs(GameState.random.nextInt()) % 7 + 1;

        for (int j = startX; j < 2048; j++)
			if (canHoldPickup(map[j]) && tryPlacePickup(j % 32, j / 32, i, pickupType))
                return true;

        for (int j = startX; j > 0; j--)
			if (canHoldPickup(map[j]) && tryPlacePickup(j % 32, j / 32, i, pickupType))
                return true;
        
        return false;
    }
    
    private static void drawPickups(Graphics graphics,
        int minCol, int minRow, int maxCol, int maxRow)
    {
        if (pickupTypes == null) return;
        
        for (int i = 0; i < pickupTypes.length; i++)
        {
            // Type 0 marks an empty slot.
            if (pickupTypes[i] == 0 ||
                pickupCols[i] < minCol || pickupCols[i] > maxCol
                    || pickupRows[i] < minRow || pickupRows[i] > maxRow)
                continue;
            
            // The cell's world pixel minus the scroll gives a screen position, and the border
            // centres the item in the cell.
            int newX = (pickupCols[i] << 5) - scrollX + xBorder;
            int newY = (pickupRows[i] << 5) - scrollY + yBorder;
            
            // The clip covers one item frame, intersected with the 208-pixel map area so items
            // never spill below it.
            graphics.setClip(newX, newY,
                itemW, itemH);
            graphics.clipRect(0, 0, 320, 208);
            
            // Shifting left by itemW per frame brings frame type - 1 of the sheet under the clip.
            graphics.drawImage(defImg,
                newX - (itemW * (pickupTypes[i] - 1)),
                newY, 20);
        }
        graphics.setClip(0, 0, 320, 240);
    }
    /**
     * Draws a pickup frame centred on a screen point; unlike drawPickups, it leaves the clip
     * narrowed for the caller.
     */
    public static final void drawPickup(Graphics graphics, int centerX, int centerY, int type)
    {
        graphics.setClip(centerX - (itemW >> 1),
            centerY - (itemH >> 1),
            itemW, itemH);
        
        graphics.drawImage(defImg,
            centerX
                - (itemW * (type - 1))
                - (itemW >> 1),
            centerY
                - (itemH >> 1),
            20);
    }
    /**
     * Checks the body's four corners, shifting out 16 fraction bits and then 5 to get a cell. The
     * first pickup found in a corner's cell is emptied, placePickup tries to move the same type
     * elsewhere, and that type is returned. If the move fails, the slot stays 0 and no longer
     * shows. A result of 0 means nothing was collected.
     */
    public static int collectPickup(Body body)
	{
		if (pickupTypes == null) return 0;
		
        for (int k = 0; k < 4; k++)
        {
            int t_col = body.corners[k][0] >> 16 >> 5;
            int t_row = body.corners[k][1] >> 16 >> 5;
            
            for (int i = 0; i < pickupTypes.length; i++)
                if (pickupTypes[i] != 0 && pickupCols[i] == t_col
                    && pickupRows[i] == t_row)
                {
                    int givenType = pickupTypes[i];
                    pickupTypes[i] = 0;
                    placePickup(i, givenType);
                    return givenType;
                }
        }
        return 0;
	}
}
