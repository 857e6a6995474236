/**
 * The game's texts by number. 0..38 are the canvas's own (menu, help, pause and result screens);
 * 108 and up are the ones GameState and TileMap index.
 */
public final class StringTable
{
    /**
     * 168 slots; the static block fills 0..38, 108..159 and 164..167, and the rest stay null.
     */
    public static final String[] strings = new String[168];

    /**
     * Runs once when the class is first used, so every filled index is in place before any lookup.
     */
    static
    {
        // Copied from index 0, so a string's index is its position here; inserting one shifts
        // every later index, which the 10, 20 and 30 markers track.
        String[] canvas = {
            "Play", "Difficulty: ", "Easy", "Normal", "Hard", "Tips: ", "On", "Off", "Help", "Exit",
            // 10
            "Bonus points: ", "Paused", "5 or Fire: go on", "Pause", "OK", "Level ", "Fares: ",
            "Police fines: ", "Cash found: ", "Cash lost: ",
            // 20
            "Time: ", "5 or Fire: next level", "5 or Fire: try again", "5 or Fire: menu", " s",
            "The bus is wrecked!", "Time is up!", "Route complete!", "You won the race!",
            "A rival won the race.",
            // 30: the help screen's title and its eight labels (GameState.sprites)
            "HELP", "2 4 6 8", "5", "Passenger: fare", "Cash +10", "Cash -10", "Red light: fine",
            "Drive, stop, turn", "Close tip, pay fine",
        };
        // 52 strings copied from 108, so they fill 108..159 and must end before 164, where the
        // crash block starts. Pickup type t has its tips at 138 + t, 145 + t and 152 + t.
        String[] game = {
            // 108..111: the police stop
            "Police stop!\nNo cash, no fine.", "Police stop!\nFine: ", " cash.\n5: pay",
            " cash, all you have.\n5: pay",
            // 112, 113
            "Stop:", "Next stop:",
            // 114..138: stop names
            "Market Square", "Station Road", "Old Mill", "City Hall", "Harbour", "Park Gate",
            "Library", "Hospital", "University", "Museum", "Stadium", "Bridge Street", "High Street",
            "Church Lane", "Post Office", "Fire Station", "Zoo", "Theatre", "Bus Depot", "Town Bank",
            "School", "Airport Road", "Canal Street", "Old Town", "Fish Market",
            // 139..145: a first tip for pickups 1..7, 146..152 a second, 153..159 a third
            "A clean record:\none red light forgiven.", "Found 10 cash!", "Parking ticket:\n10 cash.",
            "Quick repair:\ndamage down a quarter.", "Bonus star!\nFuel tank full.",
            "Oil on the road:\nthe bus stops.", "A star lost,\nand a quarter of the fuel.",
            "Good driving noted:\nstreak down by one.", "A tip of 10 cash.", "Lost 10 cash.",
            "Mechanic on call:\nless damage.", "A bonus star\nand a full tank.", "Flat tyre!\nThe bus stops.",
            "Fuel leak!\nA star lost.",
            "One red light less\non your record.", "10 cash on the road.", "A 10 cash fine.",
            "Patched up!", "Star collected!", "Pothole!\nThe bus stops.", "Bad luck:\na star and fuel lost.",
        };
        // Fills the array's last four slots; one more string would make the arraycopy throw
        // ArrayIndexOutOfBoundsException.
        String[] crash = {
            // 164..167: crash tips
            "Crash! Mind the traffic.", "Ouch! The bus is damaged.",
            "Careful: a full damage\ngauge ends the level.", "Slow down at crossings.",
        };
        // Each block's base index is fixed here and its length comes from its literal, so a block
        // grows only into the room before the next base.
        System.arraycopy(canvas, 0, strings, 0, canvas.length);
        System.arraycopy(game, 0, strings, 108, game.length);
        System.arraycopy(crash, 0, strings, 164, crash.length);
    }
}
