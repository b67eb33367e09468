import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game state lives in static fields and static methods; the instance methods only bridge the
 * Canvas callbacks (paint, key and pointer events, show and hide) and the Runnable game loop into
 * them.
 */
public final class RaceCanvas extends Canvas implements Runnable {
    static int textCount;
    /**
     * Text table read during the splash: texts[id] holds font-sheet frame indices, one per
     * character, which drawText renders glyph by glyph; textCount is the number of entries.
     */
    static short[][] texts;
    /**
     * Page of the help screen, which cycles it through three pages; the about screen wraps it
     * modulo 1, so there it stays on page zero.
     */
    static int helpPage;
    /**
     * Set to 40 in state 9 before every race load; loadTrack scales the opponent table by it,
     * giving the first three opponents 30 * 40 >> 7 = 9 and the rest 20 * 40 >> 7 = 6.
     */
    static int difficulty;
    /**
     * 1 means career mode, where the track comes from careerProgress % 13 and the race uses car 0
     * in color 1; 0 means the track and car chosen in the menus.
     */
    static int playMode;
    /**
     * Animation id per car index, passed to the Sprite constructor when the player and rival cars
     * are built.
     */
    static final int[] carAnimIds;
    static final int[] carAnimIdsAlt;
    /**
     * Decremented once per race load while positive; if it is still above zero after that
     * decrement, the race starts with a full nitro tank instead of startNitro.
     */
    static int nitroBonus;
    /**
     * Also decremented once per race load while positive.
     */
    static int bonusCounter;
    /**
     * Car chosen in the garage, 0..2; whether it may be chosen depends on its bit in ownedCars.
     */
    static int selectedCar;
    static int defaultCar;
    /**
     * Car actually loaded for a race: car 0 in career mode, otherwise selectedCar; raceCarColor is
     * the palette applied to its paint sheet.
     */
    static int raceCar;
    static int raceCarColor;
    /**
     * careerProgress only advances after a won career race while it is below this value.
     */
    static int maxLevel;
    static SpriteSheet menuSheet;
    static SpriteSheet countdownSheet;
    static SpriteSheet hudSheet;
    static SpriteSheet loadingSheet;
    static SpriteSheet hintSheet;
    static SpriteSheet trackDecorSheet;
    static SpriteSheet fontSheet;
    static Sprite menuSprite;
    static Sprite countdownSprite;
    static Sprite hudSprite;
    static Sprite loadingSprite;
    static Sprite hintSprite;
    static Sprite trackDecorSprite;
    /**
     * Three garage-view car sprites built from consecutive entries of /6.pak, with their sheets in
     * garageCarSheets prepared with each car's saved color.
     */
    static Sprite[] garageCars;
    static SpriteSheet[] garageCarSheets;
    static SpriteSheet lockedCarSheet;
    static Sprite effectSpriteAlt;
    static SpriteSheet effectSheet;
    static Sprite effectSprite;
    static SpriteSheet mainMenuSheet;
    static Sprite mainMenuSprite;
    /**
     * Thirty-two pickup sprites created without a sheet in race load step 18; each racing frame
     * they are updated, tested against the player and placed into slices for drawing.
     */
    static Sprite[] bonuses;
    static SpriteSheet bonusSheet;
    static Sprite bonusSprite;
    /**
     * settings[3] selects the nitro capacity level that setupCarStats applies.
     */
    static byte[] settings;
    /**
     * Tank size in nitro units for each capacity level chosen by settings[3].
     */
    static final int[] nitroCapacities;
    static final int[] nitroBarSizes;
    /**
     * Current tank size and the amount a race starts with, a quarter of it; setupCarStats
     * recomputes both for every race car.
     */
    static int maxNitro;
    static int startNitro;
    /**
     * One color per state index (41 states); updateState writes white for the current state before
     * using it as the draw color, and step 11 of the menu loader fills it with a red-to-white
     * ramp.
     */
    static int[] stateColors;
    static int viewX;
    static int viewY;
    static int viewHeight;
    static int viewOffset;
    /**
     * Cash added for finishing positions 0, 1 and 2 of a position race (race type 0).
     */
    static final int[] placePrizes;
    static Font smallFont;
    /**
     * Graphics of the frame being painted; every draw helper uses it, and state 37 points it at
     * the snapshot image for one frame before restoring it.
     */
    static Graphics gfx;
    /**
     * Start of the current loop iteration, used by run to hold every frame to at least 83 ms.
     */
    static long frameStart;
    /**
     * Snapshot of rawKeys taken at the end of each frame and read by the state handlers on the
     * next one: 1 on the first frame a key counts as down, larger while held, negative on the one
     * frame after release, 0 when idle.
     */
    static byte[] keys;
    /**
     * Key state written by the event callbacks: 0 idle, positive while held, counting frames up to
     * 126, and negative once released; updateKeys ages it every frame. Indices come from mapKey,
     * with 0 as the catch-all.
     */
    static byte[] rawKeys;
    static boolean paused;
    /**
     * Time at which the current render began, compared with timer by the splash screen.
     */
    static long now;
    /**
     * Set when run starts; render does nothing before that.
     */
    static boolean started;
    /**
     * Milliseconds spent in each state, accumulated by updateState.
     */
    static long[] stateTime;
    static int frameCount;
    /**
     * Milliseconds since the previous rendered frame, the base of tick.
     */
    static int frameDelta;
    private static long lastFrameTime;
    /**
     * Running sum of frame times; the press-start text is shown while its low nine bits are at
     * most 255, so it blinks in roughly half of every 512 ms.
     */
    static long totalTime;
    /**
     * Race sprite sheets; unloadRace releases each one that is still set.
     */
    static SpriteSheet playerCarSheet;
    static SpriteSheet playerPaintSheet;
    static SpriteSheet enemyCarSheet;
    static SpriteSheet trafficSheet;
    static SpriteSheet sparkSheet;
    /**
     * The player's car; its segment, segmentPos, laneX and height drive the camera in updateRace.
     */
    static Sprite player;
    static Sprite ghostCar;
    static Sprite sparkSprite;
    /**
     * Last song requested and its loop count, replayed by showNotify and resumeGame.
     */
    static int currentSong;
    static int songLoops;
    /**
     * Current state index dispatched by updateState; a negative value ends the loop in run.
     */
    static int state;
    /**
     * State to enter after a temporary one such as a loading screen, the pause menu or a respawn;
     * returnToState goes there.
     */
    static int returnState;
    /**
     * Step counter inside a state, reset to 0 by setState; the splash and shutdown handlers
     * advance it once per frame.
     */
    static byte subStep;
    /**
     * True on the first frame of a state and after a resume; handlers run their one-time setup and
     * clear it.
     */
    static boolean stateInit;
    /**
     * True for the one frame after a resume; it fixes tick to 341 and makes a racing state open
     * the pause menu.
     */
    static boolean resumed;
    /**
     * stateChanged is raised by setState during a frame and moved into lastStateChanged at the end
     * of render, so the next frame can tell a fresh entry from a return through resume.
     */
    static boolean lastStateChanged;
    static boolean stateChanged;
    /**
     * Frame time in 1/4096 second, (frameDelta << 12) / 1000, so an 83 ms frame gives 339; timers
     * such as slowMotionTimer, introTime and finishTimer count in these units, 4096 per second.
     */
    static int tick;
    static long timer;
    static Image tempImage;
    static Image menuBackground;
    static Image titleImage;
    static Image pressKeyImage;
    /**
     * Per-menu cursor and changed flag for menuInput; menuLocked lets a release of key 5 or 13
     * confirm.
     */
    static int[] menuCursor;
    static boolean menuLocked;
    static boolean[] menuChanged;
    /**
     * Race rules chosen by updateRacing: 0 is won by places 0–2 with placePrizes, 1 is against the
     * rival alone, 2 counts targetsHit against medal goals, 3 ends when the first raceOrder value
     * reaches 0, 4 needs raceCash to reach scoreGoal.
     */
    static int raceType;
    static boolean raceWon;
    static boolean raceOver;
    /**
     * Twenty-two per-race counters cleared at race load: index 0 collects finishing prizes, 13 the
     * start cash of race type 3 and combo adjustments, 14 crash penalties as negative amounts, 15
     * the crash count and 16 the race cash paid out.
     */
    static int[] raceStats;
    static boolean raceAborted;
    static boolean showTips;
    /**
     * Selects the speed unit in toDisplaySpeed; initGame sets it true.
     */
    static boolean useKmh;
    /**
     * 1 keeps all music off, since playMusic returns at once; the pause and options menus toggle
     * it between 0 and 1.
     */
    static int soundOff;
    /**
     * Saved money, clamped to 0..99999999 when loaded and stored as four bytes.
     */
    static int money;
    static byte[] achievements;
    static int driftTime;
    /**
     * Cash earned in the current race; it joins money only when a won race finishes, and each
     * crash halves it.
     */
    static int raceCash;
    /**
     * Current nitro in the same units as maxNitro; nitroCooldown counts down in ticks outside slow
     * motion.
     */
    static int nitro;
    static int nitroCooldown;
    /**
     * Ticks spent stopped after the race is over; the results state follows once it passes 20480,
     * five seconds.
     */
    static long finishTimer;
    static int hudFlags;
    /**
     * Nitro bar markers in nitro units: nitroShown is the current amount, nitroPrevious an earlier
     * amount still drawn in a highlight frame, and nitroTarget the level the drain animation is
     * easing down from.
     */
    static int nitroShown;
    static int nitroPrevious;
    static int nitroTarget;
    /**
     * Position at the previous frame; a change marks the HUD position area for redraw.
     */
    static int lastPosition;
    /**
     * Ticks left of a banner that slides down into place and later out to the right; see
     * updateRacing.
     */
    static int bonusTimer;
    static boolean cameraLocked;
    /**
     * Image that state 37 draws the race view into and grayscale then turns gray; its width also
     * sets the banner width.
     */
    static Image snapshot;
    static boolean snapshotPending;
    /**
     * Shared ARGB scratch buffer, 10000 ints at start, used by road strip building,
     * drawScaledSprite and grayscale; drawScaledSprite replaces it with a larger one when a scaled
     * frame needs more room.
     */
    static int[] pixelBuffer;
    /**
     * Per slot, the left, top, width and height of a cached sprite frame as bytes, so each must
     * lie in -128..127; slots 0–1 hold traffic frames, 2–7 bonus frames and 8–9 the enemy car, and
     * loadTrack sizes these arrays to 18 plus the prop count.
     */
    static byte[][] scaledBounds;
    static Image[][] scaledImages;
    /**
     * Ticks left to show messageImage in the HUD; messageDelay counts racing frames until it
     * starts, negative when idle.
     */
    static int messageTimer;
    static Image messageImage;
    static int messageDelay;
    /**
     * Points gathered in the current combo, paid out through comboScores when comboTimer runs out.
     */
    static int comboPoints;
    static int comboTimer;
    /**
     * Ticks of black screen before the player is put back on the track.
     */
    static int respawnDelay;
    /**
     * Number compared with bronzeGoal, silverGoal and goldGoal in race type 2.
     */
    static int targetsHit;
    /**
     * Ticks counted down in updateRacing; when it runs out, stateInit is raised so the HUD redraws
     * fully.
     */
    static int introTimer;
    /**
     * Ticks of slow motion left; 12288 is three seconds, during which tick is divided by three.
     */
    static int slowMotionTimer;
    static boolean slowMotion;
    static int scoreGoal;
    static int goldGoal;
    static int silverGoal;
    static int bronzeGoal;
    /**
     * Current step of whichever step-per-frame loader is running; loadSubStep holds repeat counts
     * inside a step.
     */
    static int loadStep;
    static int loadSubStep;
    /**
     * Projection constant: screen scale is (focalLength << 12) / z, so with 160 a point 1024 units
     * deep gets scale 640, about 0.16 in 12-bit fixed point.
     */
    static int focalLength;
    /**
     * Vertical offset of the camera: projectRoad starts the road at y = -cameraDistance, and the
     * intro eases it from 1100 down to 300.
     */
    static int cameraDistance;
    /**
     * Extra distance the camera trails behind the player, shrinking by 200 units per second of
     * ticks.
     */
    static int cameraPullback;
    /**
     * Angles in cosTable steps, 2048 per full turn; cameraPitch eases toward the slope of the
     * camera's segment.
     */
    static int cameraYaw;
    static int cameraPitch;
    /**
     * Segment and position within it (0..1023) of the camera, which sits 640 units plus
     * cameraPullback behind the player.
     */
    static int cameraSegment;
    static int cameraSegmentPos;
    /**
     * Lateral camera offset; projectRoad starts the road at x = -cameraX.
     */
    static int cameraX;
    static int cameraShake;
    /**
     * Height that eases toward player.height each frame; see updateRace.
     */
    static int cameraHeight;
    static int skyOffsetX;
    static int skyOffsetY;
    /**
     * Ticks left in a blend of cameraDistance, focalLength and cameraLift toward the player's
     * speed-stage values; the blend formula divides by 6144, 1.5 seconds.
     */
    static int cameraBlend;
    /**
     * Screen row of the horizon: 200 plus half of cameraLift.
     */
    static int horizonY;
    /**
     * Twenty-eight values read per track. As used here: 4 texture scale, 5 and 6 the narrow and
     * wide tint limits, 7 fog start depth, 8 half road width, 10 and 11 enclosed-section heights,
     * 12 pillar width, 13 billboard gap, 14 billboard count, 15 scenery count, 16 wall flag, 18
     * segment count, 20 prop count, 21–24 background offsets and divisors, 25–27 billboard
     * shading.
     */
    static int[] trackParams;
    /**
     * The 64 x 16 pixels of one road texture, 1024 ints, kept only while strips are built.
     */
    static int[] roadPixels;
    static Image[] roadTextures;
    static Image farBackground;
    static Image nearBackground;
    /**
     * Horizontal wrap offset, 0..239, of the far and near background layers; farTop and nearTop
     * are their top rows.
     */
    static int farScroll;
    static int farTop;
    static int nearScroll;
    static int nearTop;
    static int cameraLift;
    /**
     * For each of the two road textures, 73 strip images two pixels high and 22, 30, ... 598
     * pixels wide, chosen by projected road width.
     */
    static Image[][] roadStrips;
    /**
     * Lanes across the road (always 3 here); laneWidths holds one lane's width for each strip
     * image.
     */
    static byte laneCount;
    static short[] laneWidths;
    /**
     * Lane spacing is twice the half width divided by laneCount, and laneOffset centers lane 0:
     * with trackParams[8] = 300, spacing is 200 and the offset is -300 + 100 = -200.
     */
    static int laneSpacing;
    static int laneOffset;
    /**
     * activeLanes counts the set bits of laneMask among the first laneCount lanes; the mask 3
     * gives 2.
     */
    static int activeLanes;
    static int laneMask;
    /**
     * Per-segment yaw change, added when projection moves into that segment.
     */
    static int[] segmentCurves;
    /**
     * Per-segment pitch in cosTable steps.
     */
    static int[] segmentSlopes;
    /**
     * Per-segment lane bits: bits 2–3 give closed lanes on the left, bits 4–5 on the right.
     */
    static byte[] segmentLanes;
    static int startSegment;
    /**
     * Fixed at seven by loadTrack; Sprite.raceOrder gets one more row than this.
     */
    static int opponentCount;
    static boolean rivalEnabled;
    static int checkpointIndex;
    /**
     * Scenery shapes per scenery id: part count, parts (kind first, then values) and optional
     * bounding points.
     */
    static byte[] sceneryPartCounts;
    static short[][][] sceneryParts;
    static short[][] sceneryBounds;
    /**
     * Per wall style, the low four bits of a segment's flags: width added beside the road, sides
     * (bit 0 left, bit 1 right) and two colors alternating by segment parity.
     */
    static int[] wallWidths;
    static int[][] wallColors;
    static byte[] wallSides;
    static short[][] propPositions;
    static short[][] propOffsets;
    static short[] segmentObjects;
    static short[] segmentObjectTypes;
    /**
     * Per-segment flags: bits 6–7 choose side fill (0x80), walls (0x40) or an enclosed section
     * (0xC0), 0x20 ends a run of side fill or wall, 0x10 adds a frame to an enclosed section, bits
     * 0–1 pick sides, and the low four bits pick the wall style.
     */
    static byte[] segmentFlags;
    /**
     * Per-segment scenery id: 0xFFFF for none, bit 15 mirrors the shape to the other side.
     */
    static short[] segmentScenery;
    /**
     * Per-segment billboard id: -1 for none, bit 15 places it on the other side.
     */
    static short[] segmentBillboards;
    /**
     * Projection output for the eight slices ahead of the camera; arrays of nine entries also keep
     * the far end of slice 7.
     */
    static int[] sliceSegment;
    static int[] sliceX;
    static int[] sliceZ;
    static int[] sliceY;
    static int[] sliceDx;
    static int[] sliceDz;
    static int[] sliceDy;
    static int[] sliceScale;
    /**
     * Clip window left for each slice after nearer road, side fill and walls were drawn;
     * drawScenery clips that slice's objects to it.
     */
    static int[] sliceClipBottom;
    static int[] sliceClipLeft;
    static int[] sliceClipWidth;
    static short[] sliceFlags;
    static short[] sliceSpriteCount;
    /**
     * Up to ten sprites per slice, kept sorted far to near by addToSlice and drawn by drawScenery.
     */
    static Sprite[][] sliceSprites;
    static short[] sliceCarCount;
    static Sprite[][] sliceCars;
    /**
     * Highest screen row the road has reached so far; drawRoad starts it at 296 and moves it up as
     * it draws.
     */
    static int roadTop;
    /**
     * Projected screen x, even row and width of each slice's near end; a width of 0 marks a slice
     * that was not projected.
     */
    static int[] sliceScreenX;
    static int[] sliceScreenY;
    static int[] sliceScreenWidth;
    /**
     * Per billboard id: base color, width and height in track units.
     */
    static int[] billboardColors;
    static short[] billboardWidths;
    static short[] billboardHeights;
    /**
     * Camera values per speed stage 0..3 that cameraBlend moves toward.
     */
    static int[] cameraDistances;
    static int[] focalLengths;
    static int[] cameraLifts;
    static Sprite trafficCar;
    /**
     * rivalActive copies rivalEnabled at race start and is cleared by startChase; rivalTimer
     * starts at 16384.
     */
    static boolean rivalActive;
    static int rivalTimer;
    static Sprite rivalCar;
    /**
     * Race position counting from 0 as first; in race type 1 it is 1 while
     * rivalCar.distanceTo(player) exceeds -100, else 0.
     */
    static int position;
    /**
     * Ticks inside the current intro phase and the phase index 0..5.
     */
    static int introTime;
    static int introPhase;
    /**
     * True while a crash sequence plays; bonuses are not drawn and the shake is held then.
     */
    static boolean crashing;
    /**
     * Ticks since the crash sequence began.
     */
    static int crashTime;
    /**
     * Distance in units of 1024 at which startChase places the rival; each crash before lap 2 in
     * race type 1 adds 30.
     */
    static int rivalDistance;
    /**
     * Laps to finish: 3 normally, 2 in race type 1, 0 in free ride.
     */
    static int lapCount;
    /**
     * Five pairs of random values, 0..2047 and 0..49, regenerated each fast frame.
     */
    static int[][] speedLines;
    /**
     * When set, lapCount is 0 and updateCareerResult reports position 0.
     */
    static boolean freeRide;
    static int[][] scaledPixels;
    /**
     * Story font data and its line index: storyLineLengths and storyLineOffsets locate each line's
     * glyph codes in storyChars.
     */
    static byte[] storyFontData;
    static short[] storyGlyphCache;
    static short storyCount;
    /**
     * Per story script entry: type (200 marks a race point), portrait entry in /pop (negative for
     * none) and line index (negative for none).
     */
    static byte[] storyTypes;
    static byte[] storyPortraits;
    static short[] storyLines;
    static byte[] storyLineLengths;
    static short[] storyChars;
    static short[] storyLineOffsets;
    static SpriteSheet storyFont;
    /**
     * True while saveOrLoad runs; shutdown waits for it to clear.
     */
    static boolean saving;
    /**
     * Combo payout tiers: a combo is paid the first tier not below its points, so 30 points pay 50
     * and anything above 30000 pays 50000.
     */
    static final int[] comboScores;
    /**
     * Per car, speeds in km/h for four gears; setupCarStats converts them with (speed << 12) * 10
     * / 36, so 130 becomes 147911, and drawHud divides by the fourth value.
     */
    static final int[][] gearTopSpeeds;
    static final int[] wheelOffsets;
    static final int[][] gearSteps;
    /**
     * Per-car tuning tables indexed by car, copied into each car sprite by setupCarStats.
     */
    static final int[] carGrip;
    static final int[] carAcceleration;
    static final int[] carBraking;
    static final int[] carCornering;
    static final int[] carEngine;
    static final int[] carWidth;
    static final int[] carLength;
    static final int[] carWheelBase;
    static final int[] carSlideAngle;
    static final int[] carMaxSlide;
    static final int[] carNitroPower;
    /**
     * Twenty-one opaque colors read per track. As used here: 0 HUD and sky, 1 between background
     * layers, 2 and 3 road strip tints with 3 also fogging ground, 4 fog, 5 and 6 ground, 7 and 8
     * speed lines, 9 the quit box, 10 sparks, 11–14 enclosed-section walls and ceilings, 15 the
     * frame, 16 and 17 side fill.
     */
    static int[] trackColors;
    /**
     * Per track, the pack entry of the near and far backgrounds, and the road texture pair at
     * entries id * 2 and id * 2 + 1.
     */
    static final int[] nearBackgroundIds;
    static final int[] farBackgroundIds;
    static final int[] roadTextureIds;
    /**
     * Preview image per track, filled from /stp while the track select loads.
     */
    static final Image[] trackPreviews;
    /**
     * Screen shake: total and remaining ticks, direction, strength and a sign flipped every frame.
     */
    static int shakeDuration;
    static int shakeTime;
    static int shakeX;
    static int shakeY;
    static int shakeSign;
    static int shakeStrength;
    /**
     * Translation currently applied to gfx by setTranslation; setClip and clipRect subtract it so
     * their coordinates stay in screen space.
     */
    static int translateX;
    static int translateY;
    /**
     * Loading tip chosen by pickTip, 0..4, which selects three text entries in drawLoadingScreen.
     */
    public static int tipIndex;
    /**
     * HUD areas to redraw: 0x100 background, 2 and 8 label parts, 4 lap, 0x10 position; 510 sets
     * every bit from 1 to 8.
     */
    static int hudDirty;
    /**
     * Frame counter and toggle for the speed readout; see drawHud.
     */
    static int speedBlink;
    static boolean speedBlinkOn;
    /**
     * Spark lines as triples: start x and y offsets from the player and an end offset up from row
     * 296; sparkPatterns lists which triples to draw in each of eight patterns.
     */
    static int[] sparkOffsets;
    static int[][] sparkPatterns;
    /**
     * Selection per menu slot used by menuSelect: 0 career prompt, 1 shop, 2 car, 3 color, 5 part,
     * 7 track, 8 dialog, 9 exit, 10 main, 11 options, 12 pause, 13 quit prompt.
     */
    static byte[] menuSelection;
    static int tuneCategory;
    static int peakFrameTime;
    /**
     * Bit n is set when car n is owned; car 0 starts owned, and a loaded value of 0 becomes 1
     * again.
     */
    static byte ownedCars;
    static final int[] carPrices;
    /**
     * Price of level l of part p at p * 4 + l; level 0 costs nothing.
     */
    static final int[] partPrices;
    /**
     * Map marker x, y pair per track, 13 pairs.
     */
    static final int[] trackMapPositions;
    static SpriteSheet showroomCarSheet;
    static SpriteSheet showroomPaintSheet;
    /**
     * Part level, 0..3, highlighted in the tuning screen.
     */
    static int partLevel;
    /**
     * Per part, a bit for each level that may be bought; 15 allows all four.
     */
    static byte[] partAvailability;
    /**
     * Per car, nine slots at car * 9 + part: ownedParts holds one bit per owned level,
     * installedParts the level fitted; slots 4–8 also choose the race car's visual part variants.
     */
    static byte[] ownedParts;
    static byte[] installedParts;
    /**
     * Saved palette index per car.
     */
    static byte[] carColors;
    /**
     * Base stat bars read as carStatBars[3 * stat + car] for four stats and three cars.
     */
    static final byte[] carStatBars;
    /**
     * The single purchase dialog: open flag, type, option count, cursor, and dialogValues whose
     * slots hold the price, title text id and body text id.
     */
    static int dialogOpen;
    static int dialogType;
    static int dialogOptions;
    static int dialogCursor;
    static int[] dialogValues;
    static int dialogPriceSlot;
    static int dialogTitleSlot;
    static int dialogTextSlot;
    /**
     * Which splash image is up: 0 first, 1 second, 2 third.
     */
    static int splashStep;
    static int selectedTrack;
    /**
     * Career races completed; it picks the career track (modulo 13) and where the story resumes.
     */
    static int careerProgress;
    static int storyIndex;
    static int portraitAlpha;
    static int currentPortrait;
    static Image portraitBackground;
    static Image portraitImage;
    static boolean storyDirty;
    /**
     * Slide-in offset of the portrait, from minus its width up to 0 in portraitSpeed steps.
     */
    static int portraitX;
    static int portraitSpeed;
    /**
     * Song id per track; songPriorities lets a playing song with higher priority keep playing over
     * a new request.
     */
    static final int[] trackSongs;
    static final int[] songPriorities;
    /**
     * Raw MIDI data per sound id read from /sfx files; musicPlayer plays one at a time.
     */
    static byte[][] sounds;
    static Player musicPlayer;
    static int playingSong;
    /**
     * State of the pack file currently open: its stream, entry sizes with the header length in
     * slot 0, bytes consumed, entry count and path for reopening.
     */
    static DataInputStream packStream;
    static int[] packOffsets;
    static long packPosition;
    static int packEntryCount;
    static String packPath;
    static Random random;
    static short[] cosTable;
    /**
     * Enemy car sheet index and palette used by loadEnemyCar.
     */
    static int enemyCarId;
    static int enemyCarColor;

    static {
        helpPage = 0;
        playMode = 0;
        carAnimIds = new int[]{1, 3, 5, 7};
        carAnimIdsAlt = new int[]{2, 4, 6, 8};
        nitroBonus = 0;
        bonusCounter = 0;
        selectedCar = 0;
        defaultCar = 0;
        raceCar = selectedCar;
        raceCarColor = 0;
        maxLevel = 15;
        garageCars = new Sprite[3];
        garageCarSheets = new SpriteSheet[3];
        bonuses = new Sprite[32];
        settings = new byte[4];
        nitroCapacities = new int[]{2048, 2560, 3072, 3584, 4096};
        nitroBarSizes = new int[]{24, 24, 36, 36, 48};
        maxNitro = nitroCapacities[0];
        // A quarter tank: 2048 / 4 = 512, until setupCarStats recomputes both values.
        startNitro = maxNitro / 4;
        stateColors = new int[41];
        viewX = 0;
        viewY = 0;
        viewHeight = 320;
        viewOffset = 0;
        placePrizes = new int[]{8000, 4000, 2000};
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        gfx = null;
        paused = false;
        started = false;
        stateTime = new long[41];
        frameCount = 0;
        frameDelta = 0;
        lastFrameTime = System.currentTimeMillis();
        totalTime = 0L;
        currentSong = 0;
        songLoops = 0;
        raceType = 0;
        // Music stays off until the sound prompt stores the player's choice.
        soundOff = 1;
        goldGoal = 7;
        silverGoal = 6;
        bronzeGoal = 4;
        trackParams = new int[28];
        speedLines = new int[5][2];
        scaledPixels = new int[18][];
        storyGlyphCache = new short[64];
        saving = false;
        comboScores = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        gearTopSpeeds = new int[][]{{0, 130, 150, 170}, {0, 160, 170, 180}, {0, 180, 190, 200}, {0, 180, 185, 210},
                {0, 190, 210, 230}, {0, 200, 220, 240}};
        wheelOffsets = new int[]{0, 23, -7, 23, -7, 1, 13, -6, 13, -6, 2, 9, -6, 9, -6, 3, 0, -6, 0, -6, 4, -9, -6, -9, -6, 5,
                -13, -6, -13, -6, 6, -23, -6, -23, -6, 0, 21, -2, 21, -2, 1, 13, -2, 13, -2, 2, 9, -2, 9, -2, 3, -1, -2,
                -1, -2, 4, -9, -2, -9, -2, 5, -13, -2, -13, -2, 6, -21, -2, -21, -2, 0, 20, -8, 20, -8, 1, 12, -8, 12,
                -8, 2, 6, -8, 6, -8, 3, 0, -8, 0, -8, 4, -6, -8, -6, -8, 5, -12, -8, -12, -8, 6, -20, -8, -20, -8, 0,
                20, -10, 20, -10, 1, 12, -10, 12, 10, 2, 8, -9, 8, -9, 3, -1, -10, -1, -10, 4, -8, -9, -8, -9, 5, -12,
                -10, -12, -10, 6, -20, -10, -20, -10, 0, 14, -8, 19, -9, 1, 7, -8, 12, -8, 2, 4, -8, 10, -8, 3, -4, -8,
                2, -8, 4, -4, -8, -10, -8, 5, -7, -8, -12, -8, 6, -14, -8, -19, -8, 0, 19, -11, 19, -11, 1, 10, -11, 10,
                -11, 2, 8, -11, 8, -11, 3, 0, -11, 0, -11, 4, -8, -11, -8, -11, 5, -10, -11, -10, -11, 6, -19, -11, -19,
                -11};
        gearSteps = new int[][]{{0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60},
                {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}};
        carGrip = new int[]{60, 70, 40, 60, 30, 50};
        carAcceleration = new int[]{80, 90, 128, 128, 160, 180};
        carBraking = new int[]{500, 500, 500, 500, 500, 500};
        carCornering = new int[]{850, 850, 750, 750, 750, 750};
        carEngine = new int[]{2000, 2000, 2800, 2800, 2800, 2800};
        carWidth = new int[]{86, 86, 86, 86, 86, 86};
        carLength = new int[]{75, 75, 75, 75, 75, 75};
        carWheelBase = new int[]{102, 102, 102, 102, 102, 102};
        carSlideAngle = new int[]{178, 178, 178, 178, 178, 178};
        carMaxSlide = new int[]{226, 226, 226, 226, 226, 226};
        carNitroPower = new int[]{350, 350, 350, 350, 350, 350};
        trackColors = new int[21];
        nearBackgroundIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        farBackgroundIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        roadTextureIds = new int[]{8, 3, 7, 8, 2, 3, 5, 0, 6, 8, 5, 3, 4};
        trackPreviews = new Image[26];
        translateX = 0;
        translateY = 0;
        hudDirty = 0;
        speedBlink = 0;
        speedBlinkOn = false;
        sparkOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        sparkPatterns = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        menuSelection = new byte[16];
        tuneCategory = 0;
        peakFrameTime = 16711680;
        ownedCars = 1;
        carPrices = new int[]{0, 10000, 30000, 30000, 50000, 50000};
        partPrices = new int[]{0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000,
                2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000};
        trackMapPositions = new int[]{164, 94, 176, 90, 180, 110, 192, 137, 193, 149, 137, 118, 92, 94, 110, 140, 149, 141, 41, 132,
                96, 180, 135, 192, 159, 189};
        partAvailability = new byte[]{15, 15, 15, 15, 15, 15, 15, 15, 15, 15};
        ownedParts = new byte[27];
        installedParts = new byte[27];
        carColors = new byte[3];
        carStatBars = new byte[]{4, 3, 5, 6, 6, 6, 4, 3, 5, 5, 6, 6, 2, 2, 3, 4, 5, 6, 2, 3, 5, 3, 6, 4};
        dialogOpen = 0;
        dialogType = 0;
        dialogOptions = 0;
        dialogCursor = 0;
        dialogValues = new int[16];
        dialogPriceSlot = 0;
        dialogTitleSlot = 1;
        dialogTextSlot = 2;
        splashStep = 0;
        careerProgress = 0;
        storyIndex = 0;
        portraitAlpha = 255;
        currentPortrait = 255;
        storyDirty = false;
        portraitX = 0;
        portraitSpeed = 15;
        trackSongs = new int[]{1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
        songPriorities = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        packPosition = 0L;
        random = new Random();
    }

    /**
     * Starts in state 1, the one-time game setup, with no return state; both key tables have 15
     * slots, one per index mapKey can return.
     */
    RaceCanvas() {
        setFullScreenMode(true);
        keys = new byte[15];
        rawKeys = new byte[15];
        setState(1);
        returnState = -1;
        stateInit = true;
    }

    /**
     * Called when the canvas leaves the screen: stops frame updates and music.
     */
    public final void hideNotify() {
        pauseGame();
        stopMusic();
    }

    /**
     * Called when the canvas is shown again: resumes frame updates and replays the last song with
     * its loop count.
     */
    public final void showNotify() {
        resumeGame();
        playMusic(currentSong, songLoops);
    }

    /**
     * Sets paused so render skips all work, and drops key state so no key counts as held on
     * return.
     */
    private static void pauseGame() {
        paused = true;
        clearKeys();
        stopMusic();
    }

    /**
     * Resets lastFrameTime so the paused time does not become one huge frameDelta, and raises
     * resumed so the next frame uses a fixed tick of 341; stateInit makes the current state redo
     * its setup, and in racing states resumed opens the pause menu.
     */
    private static void resumeGame() {
        stateInit = true;
        resumed = true;
        clearKeys();
        lastFrameTime = System.currentTimeMillis();
        playMusic(currentSong, songLoops);
        paused = false;
    }

    /**
     * Any negative state ends the loop in run.
     */
    static void exitGame() {
        state = -1;
    }

    /**
     * Game loop on its own thread: repaint plus serviceRepaints renders one frame before
     * returning, then the loop spins until 83 ms have passed since frameStart. While paused no
     * frame is rendered but the timing loop continues.
     */
    public final void run() {
        setCommandListener(null);
        setFullScreenMode(true);
        started = true;
        while (state >= 0) {
            frameStart = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            // busy-wait so a frame takes at least 83 ms
            while (System.currentTimeMillis() - frameStart < 83L) {}
        }
        // Reached once the state goes negative, through exitGame, the exit prompt or shutdown.
        IMARACE2_5.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        render(graphics);
    }

    /**
     * Per-frame body: measures elapsed time, runs the current state, then ages key input. Because
     * updateKeys runs after updateState, handlers see a key change through keys one frame after
     * the callback recorded it.
     */
    private static void render(Graphics graphics) {
        if (!started) {
            return;
        }
        if (paused) {
            return;
        }
        now = System.currentTimeMillis();
        frameDelta = (int) (now - lastFrameTime);
        lastFrameTime = now;
        totalTime += frameDelta;
        frameCount++;
        gfx = graphics;
        updateState();
        // Forces a collection when free memory drops below 51200 bytes.
        if (Runtime.getRuntime().freeMemory() < 51200L) {
            System.gc();
        }
        updateKeys();
        // resumed and stateChanged last a single frame each.
        resumed = false;
        lastStateChanged = stateChanged;
        stateChanged = false;
    }

    /**
     * Ignores a press while the key is already counted as held, turns a released (negative) value
     * back to 0, and then counts 1.
     */
    protected final void keyPressed(int keyCode) {
        byte key = mapKey(keyCode);
        if (rawKeys[key] > 0) {
            return;
        }
        if (rawKeys[key] < 0) {
            rawKeys[key] = 0;
        }
        if (rawKeys[key] < 126) {
            rawKeys[key]++;
        }
    }

    protected final void keyRepeated(int keyCode) {}

    /**
     * Negates the held count so updateKeys reports one release frame.
     */
    protected final void keyReleased(int keyCode) {
        byte key = mapKey(keyCode);
        if (rawKeys[key] > 0) {
            rawKeys[key] *= -1;
        }
    }

    /**
     * Touches below row 280 act as the two soft keys: the left half of the 240-pixel width is
     * index 13, the right half 14.
     */
    protected final void pointerReleased(int x, int y) {
        int key = -1;
        if (y > 280) {
            if (x < 120) {
                key = 13;
            } else {
                key = 14;
            }
        }
        if (key < 0) {
            return;
        }
        if (rawKeys[key] > 0) {
            rawKeys[key] *= -1;
        }
    }

    /**
     * Same press rules as keyPressed, for the two touch areas.
     */
    protected final void pointerPressed(int x, int y) {
        int key = -1;
        if (y > 280) {
            if (x < 120) {
                key = 13;
            } else {
                key = 14;
            }
        }
        if (key < 0) {
            return;
        }
        if (rawKeys[key] > 0) {
            return;
        }
        if (rawKeys[key] < 0) {
            rawKeys[key] = 0;
        }
        if (rawKeys[key] < 126) {
            rawKeys[key]++;
        }
    }

    /**
     * Maps a key code to one of 15 indices. The absolute value is compared, so codes 1..7 and
     * -1..-7 map alike; digit keys 2, 8, 4, 6 and 5 share indices 1–5 with codes 1–5, and codes
     * not listed fall to index 0, which anyKeyReleased ignores.
     */
    private static byte mapKey(int keyCode) {
        int code = Math.abs(keyCode);
        if (code == 1) {
            return 1;
        }
        if (code == 3) {
            return 3;
        }
        if (code == 4) {
            return 4;
        }
        if (code == 2) {
            return 2;
        }
        if (code == KEY_POUND) {
            return 12;
        }
        if (code == KEY_STAR) {
            return 11;
        }
        if (code == KEY_NUM0) {
            return 6;
        }
        if (code == KEY_NUM1) {
            return 7;
        }
        if (code == KEY_NUM2) {
            return 1;
        }
        if (code == KEY_NUM3) {
            return 8;
        }
        if (code == KEY_NUM4) {
            return 3;
        }
        if (code == KEY_NUM5) {
            return 5;
        }
        if (code == KEY_NUM6) {
            return 4;
        }
        if (code == KEY_NUM7) {
            return 9;
        }
        if (code == KEY_NUM8) {
            return 2;
        }
        if (code == KEY_NUM9) {
            return 10;
        }
        if (code == 6) {
            return 13;
        }
        if (code == 7) {
            return 14;
        }
        if (code == 5) {
            return 5;
        }
        return 0;
    }

    /**
     * Copies rawKeys into keys, then ages rawKeys: a released key returns to 0 after one frame and
     * a held count grows up to 126. Indices 13 and 14 are negated right after counting, so a soft
     * key reads 1 on one frame and as released on the next even if still held.
     */
    private static void updateKeys() {
        for (int k = 0; k < 15; k++) {
            keys[k] = rawKeys[k];
            if (rawKeys[k] != 0) {
                if (rawKeys[k] < 0) {
                    rawKeys[k] = 0;
                } else if (rawKeys[k] < 126) {
                    rawKeys[k]++;
                    if (k >= 13) {
                        rawKeys[k] *= -1;
                    }
                }
            }
        }
    }

    /**
     * Clears both tables, so nothing reads as pressed or released on the next frame.
     */
    private static void clearKeys() {
        for (int k = 0; k < 15; k++) {
            keys[k] = 0;
            rawKeys[k] = 0;
        }
    }

    /**
     * True if any index except the catch-all 0 shows a release this frame.
     */
    private static boolean anyKeyReleased() {
        for (int k = 1; k < 15; k++) {
            if (keys[k] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only on the first counted frame of a press, not while the key is held.
     */
    private static boolean isKeyPressed(int key) {
        if (keys[key] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Every change resets subStep and raises stateInit and stateChanged, so the new handler runs
     * its setup once.
     */
    private static void setState(int newState) {
        peakFrameTime = 1;
        state = newState;
        subStep = 0;
        stateInit = true;
        stateChanged = true;
    }

    /**
     * Enters newState and records where returnToState goes afterwards; setState(8, 12) loads the
     * menus and then shows the main menu.
     */
    static void setState(int newState, int nextState) {
        setState(newState);
        returnState = nextState;
    }

    private static void returnToState() {
        setState(returnState);
    }

    /**
     * One-time setup run from state 1. Ownership bits are first set for every part slot of the
     * three cars and then replaced by saved values if a record exists; animation tables for ids
     * below 30 are read from /anim.bin until readAnimation returns false.
     */
    private static void initGame() {
        for (int car = 0; car < 3; car++) {
            for (int part = 0; part < 9; part++) {
                ownedParts[car * 9 + part] = 1;
            }
        }
        saveOrLoad(false);
        Sprite.raceOrder = null;
        slowMotionTimer = 0;
        slowMotion = false;
        raceWon = false;
        raceOver = true;
        pixelBuffer = new int[10000];
        // money starts at 0 here; the splash state reads the save again afterwards.
        money = 0;
        showTips = false;
        useKmh = true;
        achievements = new byte[28];
        for (int k = 0; k < achievements.length; k++) {
            achievements[k] = 0;
        }
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
            Sprite.frameRects = new short[30][];
            Sprite.modulePositions = new short[30][];
            Sprite.moduleOffsets = new short[30][];
            Sprite.sequenceOffsets = new short[30][];
            Sprite.sequenceFrames = new byte[30][];
            Sprite.sequenceDelays = new byte[30][];
            Sprite.sequenceFlags = new byte[30][];
            while (readAnimation(stream)) {}
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        raceStats = new int[22];
        initMenus();
        freeRide = false;
        // Needs gfx, so initGame has to run from inside render.
        gfx.setFont(smallFont);
    }

    /**
     * Arms the HUD message: updateMessage later sets messageTimer to 16384 ticks, four seconds,
     * during which drawHud draws messageImage.
     */
    static void showMessage(int message) {
        messageTimer = 0;
        messageDelay = 2;
    }

    /**
     * Counts messageDelay down once per racing frame; a delay of 2 starts the message on the third
     * call, and a negative delay means nothing is pending.
     */
    private static void updateMessage() {
        if (messageDelay < 0) {
            return;
        }
        switch (messageDelay) {
            case 0:
                messageTimer = 16384;
                break;
            default:
                break;
        }
        messageDelay--;
    }

    private static void drawMessage(int x, int y) {
        gfx.drawImage(messageImage, x, y, 0);
    }

    /**
     * Renders one unflipped frame of a sprite into a tightly sized ARGB array so drawScaledSprite
     * can draw it at any size without the sheet; the race loader releases the sheet right after
     * caching.
     */
    private static void cacheScaledSprite(int slot, Sprite sprite, int frame) {
        int[] bounds = new int[4];
        sprite.getBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        sprite.flipped = false;
        scaledPixels[slot] = new int[width * height];
        sprite.renderPixels(scaledPixels[slot], -left, -top, width, frame);
        scaledBounds[slot] = new byte[4];
        scaledBounds[slot][0] = (byte) left;
        scaledBounds[slot][1] = (byte) top;
        scaledBounds[slot][2] = (byte) width;
        scaledBounds[slot][3] = (byte) height;
        System.gc();
    }

    /**
     * Nearest-neighbour scaling of a cached slot by scale / 4096, capped at 8192, twice the size.
     * Source pixels are sampled about the frame's center and clamped to its edges. Example: a 40 x
     * 20 frame at 2048 becomes 20 x 10, and output (0, 0) reads source x = ((0 - 10) << 12) / 2048
     * + 20 = 0.
     */
    static void drawScaledSprite(int slot, int scale, int x, int y, int flags) {
        int[] pixels = scaledPixels[slot];
        if (scale > 8192) {
            scale = 8192;
        }
        byte srcWidth = scaledBounds[slot][2];
        byte srcHeight = scaledBounds[slot][3];
        byte srcLeft = scaledBounds[slot][0];
        byte srcTop = scaledBounds[slot][1];
        int width = srcWidth * scale >> 12;
        int height = srcHeight * scale >> 12;
        int left = srcLeft * scale >> 12;
        int top = srcTop * scale >> 12;
        // Grows the shared buffer when needed; dropping the old one before allocating lets its
        // memory be reclaimed first.
        if (pixelBuffer.length <= width * height) {
            pixelBuffer = null;
            System.gc();
            pixelBuffer = new int[width * height];
        }
        int startX;
        int stepX;
        // Flag bit 0 mirrors horizontally and bit 1 vertically by writing output columns or rows
        // in reverse order.
        if ((flags & 1) == 0) {
            startX = 0;
            stepX = 1;
        } else {
            startX = width - 1;
            stepX = -1;
        }
        int startY;
        int stepY;
        if ((flags & 2) == 0) {
            startY = 0;
            stepY = 1;
        } else {
            startY = height - 1;
            stepY = -1;
        }
        int row = startY;
        for (int py = 0; py < height; py++) {
            int column = startX;
            for (int px = 0; px < width; px++) {
                int srcX = (px - (width >> 1) << 12) / scale + (srcWidth >> 1);
                int srcY = (py - (height >> 1) << 12) / scale + (srcHeight >> 1);
                if (srcX < 0) {
                    srcX = 0;
                }
                if (srcX >= srcWidth) {
                    srcX = srcWidth - 1;
                }
                if (srcY < 0) {
                    srcY = 0;
                }
                if (srcY >= srcHeight) {
                    srcY = srcHeight - 1;
                }
                pixelBuffer[column + row * width] = pixels[srcX + srcY * srcWidth];
                column += stepX;
            }
            row += stepY;
        }
        // Drawn with alpha; the cached left and top offsets are scaled too, so the frame stays
        // anchored at (x, y).
        gfx.drawRGB(pixelBuffer, 0, width, x + left, y + top, width, height, true);
    }

    /**
     * Trims a rectangle to the current clip before filling and skips it when it lies outside;
     * callers pass projected sizes, and a size of zero or less fills nothing.
     */
    private static void fillClippedRect(int x, int y, int width, int height) {
        int clipX = gfx.getClipX();
        int clipRight = clipX + gfx.getClipWidth();
        int clipY = gfx.getClipY();
        int clipBottom = clipY + gfx.getClipHeight();
        if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
            if (x < clipX) {
                int cut = clipX - x;
                x += cut;
                width -= cut;
            }
            if (x + width >= clipRight) {
                width -= x + width - clipRight;
            }
            if (y < clipY) {
                int cut = clipY - y;
                y += cut;
                height -= cut;
            }
            if (y + height >= clipBottom) {
                height -= y + height - clipBottom;
            }
            gfx.fillRect(x, y, width, height);
        }
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Loads the story font sheet, the /cf bytes after one skipped byte, and the /cfi line index: a
     * count, one length byte per line, then every line's glyph codes. storyLineOffsets[k] sums the
     * lengths before line k, so lengths 3, 5, 2 give offsets 0, 3, 8 and 10 codes in all.
     */
    private static void loadStoryData() {
        storyFont = new SpriteSheet();
        storyFont.load("/cfp");
        storyFont.prepare(0, 100);
        // -1 marks an empty glyph cache entry.
        for (int k = 0; k < 64; k++) {
            storyGlyphCache[k] = -1;
        }
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/cf"));
            stream.readByte();
            storyFontData = new byte[stream.available()];
            stream.readFully(storyFontData);
            stream.close();
            DataInputStream indexStream = new DataInputStream("".getClass().getResourceAsStream("/cfi"));
            storyCount = indexStream.readShort();
            storyLineLengths = new byte[storyCount];
            storyLineOffsets = new short[storyCount];
            indexStream.readFully(storyLineLengths);
            short total = 0;
            for (int k = 0; k < storyCount; k++) {
                storyLineOffsets[k] = total;
                total += storyLineLengths[k];
            }
            storyChars = new short[total];
            for (int k = 0; k < total; k++) {
                storyChars[k] = indexStream.readShort();
            }
            indexStream.close();
        } catch (IOException e) {}
    }

    /**
     * Draws text entry textId from fontSheet with one pixel between glyphs. Lines break every
     * lineLength glyphs (0 or less means one line of up to 1024) and move down 12 pixels; flag 1
     * centers each line on x after measuring it, flag 2 raises the text by 6. Example: with
     * lineLength 12, a 20-glyph entry draws 12 glyphs, then 8 on the next line.
     */
    private static void drawText(Graphics graphics, int textId, int x, int y, int lineLength, int flags) {
        int length = texts[textId].length;
        int drawX = 0;
        if ((flags & 2) != 0) {
            y -= 6;
        }
        if (lineLength <= 0) {
            lineLength = 1024;
        }
        for (int k = 0; k < length; k++) {
            if (k % lineLength == 0) {
                int lineWidth = 0;
                for (int n = k; n < Math.min(length, k + lineLength); n++) {
                    lineWidth += fontSheet.frameWidth(texts[textId][n]);
                    lineWidth++;
                }
                if ((flags & 1) != 0) {
                    drawX = x - (lineWidth >> 1);
                } else {
                    drawX = x;
                }
            }
            fontSheet.drawFrame(graphics, texts[textId][k], drawX, y, 0);
            drawX += 1 + fontSheet.frameWidth(texts[textId][k]);
            if (lineLength != 0 && (k + 1) % lineLength == 0) {
                y += 12;
            }
        }
    }

    /**
     * Writes or reads one 91-byte record, opening the store and creating it when absent. Layout:
     * bytes 1–27 ownedParts, 28–54 installedParts, 82 ownedCars, 83–86 money, 87 careerProgress,
     * 88–90 carColors. Saving replaces the first record or adds one; loading reads the first.
     * Returns false on a record-store error, including when no record exists yet; the finally
     * block closes the store and clears saving.
     */
    private static boolean saveOrLoad(boolean save) {
        RecordStore store = null;
        RecordEnumeration records = null;
        saving = true;
        byte[] data = new byte[91];
        try {
            store = RecordStore.openRecordStore("IMA_RACE2.5", true);
            records = store.enumerateRecords(null, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (save) {
                for (int k = 0; k < installedParts.length; k++) {
                    data[28 + k] = installedParts[k];
                }
                for (int k = 0; k < ownedParts.length; k++) {
                    data[1 + k] = ownedParts[k];
                }
                data[82] = ownedCars;
                for (int k = 0; k < 4; k++) {
                    // Little-endian: byte 83 gets the lowest eight bits, so 70000 (0x11170) is
                    // stored as 0x70, 0x11, 0x01, 0x00.
                    data[83 + k] = (byte) (money >> k * 8 & 0xff);
                }
                for (int k = 0; k < 3; k++) {
                    data[88 + k] = carColors[k];
                }
                data[87] = (byte) careerProgress;
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else {
                byte[] record = store.getRecord(records.nextRecordId());
                for (int k = 0; k < installedParts.length; k++) {
                    installedParts[k] = record[28 + k];
                }
                for (int k = 0; k < ownedParts.length; k++) {
                    ownedParts[k] = record[1 + k];
                }
                ownedCars = record[82];
                if (ownedCars == 0) {
                    ownedCars = 1;
                }
                for (int k = 0; k < 3; k++) {
                    carColors[k] = record[88 + k];
                }
                careerProgress = record[87];
                money = 0;
                // Rebuilds money from byte 86 down to byte 83, restoring the little-endian order;
                // the mask keeps each byte unsigned.
                for (int k = 0; k < 4; k++) {
                    money <<= 8;
                    money += record[86 - k] & 0xff;
                }
                // Keeps the loaded value within 0..99999999.
                if (money < 0) {
                    money = 0;
                }
                if (money > 99999999) {
                    money = 99999999;
                }
            }
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
            System.gc();
            saving = false;
        }
        return true;
    }

    /**
     * Three seconds of slow motion, 12288 ticks; updateRacing divides tick by three meanwhile.
     */
    static void startSlowMotion() {
        slowMotionTimer = 12288;
        slowMotion = true;
    }

    /**
     * Copies a car's table values into a sprite in 12-bit fixed point: grip << 12, acceleration
     * from 8 to 12 fraction bits (80 becomes 1280), gear speeds from km/h via * 10 / 36, and
     * speedSteps every 50 km/h (step 1 is 56888). It also resets maxNitro and startNitro from
     * settings[3]; an exception leaves the sprite partly set.
     */
    private static void setupCarStats(int car, Sprite sprite) {
        try {
            sprite.placeOnTrack(0, 0, 0, 0);
            sprite.grip = carGrip[car] << 12;
            sprite.acceleration = toFixed(carAcceleration[car], 8);
            for (int gear = 0; gear < 4; gear++) {
                int speed = gearTopSpeeds[car][gear];
                sprite.gearSpeeds[gear] = (speed << 12) * 10 / 36;
            }
            sprite.speedSteps = new int[8];
            sprite.speedSteps[0] = 0;
            for (int step = 0; step < 7; step++) {
                sprite.speedSteps[step + 1] = ((step + 1) * 50 << 12) * 10 / 36;
            }
            sprite.stats = new short[12];
            sprite.stats[0] = (short) (carBraking[car] * 10);
            sprite.stats[1] = (short) (carCornering[car] * 10);
            sprite.stats[2] = (short) (carEngine[car] * 100);
            sprite.enginePower = carEngine[car] * 100;
            sprite.stats[4] = (short) carWidth[car];
            sprite.stats[5] = (short) carLength[car];
            sprite.stats[6] = (short) carWheelBase[car];
            sprite.stats[7] = (short) carSlideAngle[car];
            sprite.stats[8] = (short) carMaxSlide[car];
            sprite.stats[9] = (short) carNitroPower[car];
            sprite.stats[10] = 0;
            sprite.stats[11] = 0;
            maxNitro = nitroCapacities[settings[3]];
            startNitro = maxNitro / 4;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads one track's entry from /trp in a fixed order: 21 RGB colors, 28 parameters, scenery
     * shapes, then per segment curves, slopes, lane bits, scenery ids, flags, billboard
     * definitions and ids, and object types and values. trackParams[18], the segment count, sizes
     * every per-segment array; a read error stops loading and leaves later arrays as they were.
     */
    private static void loadTrack(int track) {
        try {
            openPack("/trp");
            seekPackEntry(track);
            for (int k = 0; k < trackColors.length; k++) {
                // Each color is three bytes R, G, B, made opaque here.
                trackColors[k] = 0xff000000 | packStream.readUnsignedByte() << 16 | packStream.readUnsignedByte() << 8
                        | packStream.readUnsignedByte();
            }
            for (int k = 0; k < trackParams.length; k++) {
                trackParams[k] = packStream.readShort();
            }
            laneCount = 3;
            laneMask = 3;
            // With a half width of 300 this gives spacing 200 and offset -200.
            laneSpacing = trackParams[8] * 2 / laneCount;
            laneOffset = -(laneSpacing * laneCount) / 2 + laneSpacing / 2;
            activeLanes = 0;
            for (int lane = 0; lane < laneCount; lane++) {
                if ((laneMask >> lane & 1) == 1) {
                    activeLanes++;
                }
            }
            startSegment = 0;
            if (startSegment == 255) {
                startSegment = -1;
            }
            // Prop slots get zeroed positions and offsets here.
            if (trackParams[20] > 0) {
                propPositions = new short[trackParams[20]][];
                propOffsets = new short[trackParams[20]][];
                for (int k = 0; k < trackParams[20]; k++) {
                    propPositions[k] = new short[2];
                    propPositions[k][0] = 0;
                    propPositions[k][1] = 0;
                    propOffsets[k] = new short[3];
                    propOffsets[k][0] = 0;
                    propOffsets[k][1] = 0;
                    propOffsets[k][2] = 0;
                }
            }
            // Each scenery id holds an optional count of point pairs, then parts: kind 0 sets a
            // color from three bytes, kind 1 is a box (x, y, width, height), kind 2 a triangle of
            // three points, kind 3 a line of two points. In kinds 2 and 3 the upper bits of each y
            // carry a slice offset that drawScenery decodes.
            if (trackParams[15] > 0) {
                sceneryPartCounts = new byte[trackParams[15]];
                sceneryParts = new short[trackParams[15]][][];
                sceneryBounds = new short[trackParams[15]][];
                for (int id = 0; id < trackParams[15]; id++) {
                    byte boundCount;
                    if ((boundCount = packStream.readByte()) > 0) {
                        sceneryBounds[id] = new short[boundCount * 2];
                        for (int k = 0; k < sceneryBounds[id].length; k++) {
                            sceneryBounds[id][k] = packStream.readShort();
                        }
                    }
                    sceneryPartCounts[id] = packStream.readByte();
                    sceneryParts[id] = new short[sceneryPartCounts[id]][];
                    for (int part = 0; part < sceneryPartCounts[id]; part++) {
                        byte kind;
                        if ((kind = packStream.readByte()) == 0) {
                            sceneryParts[id][part] = new short[4];
                            sceneryParts[id][part][0] = kind;
                            sceneryParts[id][part][1] = packStream.readByte();
                            sceneryParts[id][part][2] = packStream.readByte();
                            sceneryParts[id][part][3] = packStream.readByte();
                        } else if (kind == 1) {
                            sceneryParts[id][part] = new short[5];
                            sceneryParts[id][part][0] = kind;
                            sceneryParts[id][part][1] = packStream.readShort();
                            sceneryParts[id][part][2] = packStream.readShort();
                            sceneryParts[id][part][3] = packStream.readShort();
                            sceneryParts[id][part][4] = packStream.readShort();
                        } else if (kind == 2) {
                            sceneryParts[id][part] = new short[7];
                            sceneryParts[id][part][0] = kind;
                            sceneryParts[id][part][1] = packStream.readShort();
                            sceneryParts[id][part][2] = packStream.readShort();
                            sceneryParts[id][part][3] = packStream.readShort();
                            sceneryParts[id][part][4] = packStream.readShort();
                            sceneryParts[id][part][5] = packStream.readShort();
                            sceneryParts[id][part][6] = packStream.readShort();
                        } else if (kind == 3) {
                            sceneryParts[id][part] = new short[5];
                            sceneryParts[id][part][0] = kind;
                            sceneryParts[id][part][1] = packStream.readShort();
                            sceneryParts[id][part][2] = packStream.readShort();
                            sceneryParts[id][part][3] = packStream.readShort();
                            sceneryParts[id][part][4] = packStream.readShort();
                        }
                    }
                }
            }
            if (trackParams[16] > 0) {
                // Wall arrays are sized per scenery id; drawRoad indexes them with the low four
                // bits of a segment's flags.
                wallWidths = new int[trackParams[15]];
                wallSides = new byte[trackParams[15]];
                wallColors = new int[trackParams[15]][2];
            }
            segmentObjects = new short[trackParams[18]];
            opponentCount = 7;
            // One row per opponent plus a spare: value, start value and index; with difficulty 40
            // the first three start at 9 and the rest at 6.
            Sprite.raceOrder = new int[opponentCount + 1][];
            for (int k = 0; k < opponentCount + 1; k++) {
                Sprite.raceOrder[k] = new int[3];
            }
            for (int k = 0; k < opponentCount; k++) {
                Sprite.raceOrder[k][1] = (k < 3 ? 30 : 20) * difficulty >> 7;
                Sprite.raceOrder[k][0] = Sprite.raceOrder[k][1];
                Sprite.raceOrder[k][2] = k;
            }
            segmentCurves = new int[trackParams[18]];
            segmentSlopes = new int[trackParams[18]];
            segmentLanes = new byte[trackParams[18]];
            for (int k = 0; k < trackParams[18]; k++) {
                segmentCurves[k] = packStream.readShort();
            }
            for (int k = 0; k < trackParams[18]; k++) {
                segmentSlopes[k] = packStream.readShort();
            }
            for (int k = 0; k < trackParams[18]; k++) {
                segmentLanes[k] = packStream.readByte();
            }
            segmentObjectTypes = new short[trackParams[18]];
            segmentScenery = new short[trackParams[18]];
            segmentBillboards = new short[trackParams[18]];
            for (int k = 0; k < trackParams[18]; k++) {
                segmentScenery[k] = packStream.readShort();
            }
            segmentFlags = new byte[trackParams[18]];
            for (int k = 0; k < trackParams[18]; k++) {
                segmentFlags[k] = packStream.readByte();
            }
            if (trackParams[14] != 0) {
                billboardColors = new int[trackParams[14]];
                billboardWidths = new short[trackParams[14]];
                billboardHeights = new short[trackParams[14]];
                for (int k = 0; k < trackParams[14]; k++) {
                    billboardColors[k] = 0xff000000 | packStream.readUnsignedByte() << 16
                            | packStream.readUnsignedByte() << 8 | packStream.readUnsignedByte();
                    billboardWidths[k] = packStream.readShort();
                    billboardHeights[k] = packStream.readShort();
                }
            } else {
                billboardColors = null;
                billboardWidths = null;
                billboardHeights = null;
            }
            for (int k = 0; k < trackParams[18]; k++) {
                segmentBillboards[k] = packStream.readShort();
            }
            for (int k = 0; k < trackParams[18]; k++) {
                segmentObjectTypes[k] = packStream.readByte();
                segmentObjects[k] = packStream.readShort();
            }
            // Scaled-sprite slots: 18 fixed ones plus one per prop.
            scaledImages = new Image[18 + trackParams[20]][];
            scaledPixels = new int[18 + trackParams[20]][];
            scaledBounds = new byte[18 + trackParams[20]][];
            rivalEnabled = true;
            checkpointIndex = 0;
            // Camera values per speed stage: the higher stages shorten the distance and focal
            // length and add lift.
            cameraDistances = new int[4];
            cameraDistances[0] = 300;
            cameraDistances[1] = 300;
            cameraDistances[2] = 295;
            cameraDistances[3] = 290;
            focalLengths = new int[4];
            focalLengths[0] = 160;
            focalLengths[1] = 160;
            focalLengths[2] = 155;
            focalLengths[3] = 150;
            cameraLifts = new int[4];
            cameraLifts[0] = 0;
            cameraLifts[1] = 0;
            cameraLifts[2] = 10;
            cameraLifts[3] = 20;
            closePack();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * For each road texture, copies its 64 x 16 pixels into roadPixels, drops the image to free
     * memory and builds that texture's 73 strips; drawRoad alternates the two sets by segment
     * parity.
     */
    private static void buildRoadStrips() {
        for (int k = 0; k < 2; k++) {
            roadTextures[k].getRGB(roadPixels, 0, 64, 0, 0, 64, 16);
            roadTextures[k] = null;
            System.gc();
            buildRoadStripImages(roadPixels, roadStrips[k], 22, 600, trackColors[2], trackColors[3], trackParams[5],
                    trackParams[6], trackParams[4]);
        }
    }

    /**
     * Builds one two-pixel-high strip per width from minWidth to maxWidth in steps of 8, 22..598
     * giving 73 images. Each width picks a texture row from its implied distance 256000 / width
     * scaled by textureScale, and is tinted toward wideColor above wideLimit or narrowColor below
     * narrowLimit, reaching full tint at the range ends. Example: width 22 with narrowLimit 62
     * gets blend (-40 << 8) / -40 = 256, the full narrow tint.
     */
    private static void buildRoadStripImages(int[] texture, Image[] images, int minWidth, int maxWidth, int wideColor,
            int narrowColor, int narrowLimit, int wideLimit, int textureScale) {
        int index = 0;
        for (int width = minWidth; width <= maxWidth; width += 8) {
            int blend = 0;
            int tint = 0;
            if (width >= wideLimit) {
                blend = (width - wideLimit << 8) / (maxWidth - wideLimit);
                tint = wideColor;
            } else if (width <= narrowLimit) {
                blend = (width - narrowLimit << 8) / (minWidth - narrowLimit);
                tint = narrowColor;
            }
            int distance = 256000 / width;
            int textureRow = distance * 15 / textureScale;
            int row = textureRow % 16;
            renderRoadStrip(texture, pixelBuffer, width, row, 2, tint, blend);
            // Opaque images built from pixelBuffer, which must hold 2 * 598 ints for the widest
            // strip.
            images[index++] = Image.createRGBImage(pixelBuffer, width, 2, false);
        }
    }

    /**
     * Fills strip rows by stepping through a texture row in 8.8 fixed point and writing each pixel
     * to both halves, so strips are symmetric. The step 32768 / width over width / 2 pixels adds
     * up to about 16384, all 64 texels of the row; neighbouring texels are blended by the
     * fractional part.
     */
    private static void renderRoadStrip(int[] texture, int[] out, int width, int startRow, int rows, int tint, int blend) {
        int step = 32768 / width;
        for (int r = 0; r < rows; r++) {
            int textureRow = startRow + r;
            int pos = 64 * (textureRow % 16) << 8;
            int base = r * width;
            for (int x = 0; x < width >> 1; x++) {
                int color = texture[pos >> 8];
                // No blend at a row's last texel, so the blend never reads into the next row.
                if (((pos >> 8) + 1) % 64 != 0) {
                    int next = texture[(pos >> 8) + 1];
                    color = blendColor(next, color, pos & 0xff);
                }
                int shaded = blendColor(tint, color, blend);
                out[base + x] = shaded;
                out[base + (width - x - 1)] = shaded;
                pos += step;
            }
        }
    }

    // amount runs 0..256, where 256 gives the first color
    private static int blendColor(int target, int base, int amount) {
        // Blends each 8-bit channel in place using a shifting mask, with alpha forced opaque.
        // Example: target 0xFF0000 over base 0x0000FF at 128 gives red 0x7F and blue 0x7F, so
        // 0xFF7F007F.
        int mask = 16711680;
        int result = -16777216;
        if (amount <= 0) {
            return base;
        }
        if (amount >= 256) {
            return target;
        }
        for (int channel = 0; channel < 3; channel++) {
            result |= (target & mask) * amount + (base & mask) * (256 - amount) >> 8 & mask;
            mask >>= 8;
        }
        return result;
    }

    /**
     * Reads one number of the given type: 0 signed byte, 1 short, 2 int, 3 unsigned byte, anything
     * else unsigned short; a read error is printed and yields 0.
     */
    private static int readValue(DataInputStream stream, int type) {
        try {
            if (type == 0) {
                return stream.readByte();
            }
            if (type == 1) {
                return stream.readShort();
            }
            if (type == 2) {
                return stream.readInt();
            }
            if (type == 3) {
                return stream.readUnsignedByte();
            }
            return stream.readUnsignedShort();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads count bytes; errors are printed and the array is returned anyway, with unread parts
     * left zero.
     */
    private static byte[] readBytes(DataInputStream stream, int count) {
        byte[] data = new byte[count];
        try {
            stream.readFully(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads count shorts; on an error the remaining entries stay zero.
     */
    private static short[] readShorts(DataInputStream stream, int count) {
        short[] data = new short[count];
        try {
            for (int k = 0; k < count; k++) {
                data[k] = stream.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads one animation record into the Sprite tables, returning false at end of data, on the
     * marker id 255 or on an error, which ends the loop in initGame. Record: id, rect count with
     * four shorts per rect, frame count with a module count per frame (four shorts each), then
     * sequence count with step counts and per step a frame byte, a delay byte and two flag bytes.
     * Example: frames of 2 and 3 modules give module offsets 0, 8, 20.
     */
    private static boolean readAnimation(DataInputStream stream) {
        try {
            if (stream.available() <= 0) {
                return false;
            }
            int id;
            if ((id = readValue(stream, 3)) == 255) {
                return false;
            }
            int rectCount = readValue(stream, 4);
            Sprite.frameRects[id] = readShorts(stream, rectCount << 2);
            int frames = readValue(stream, 3);
            Sprite.moduleOffsets[id] = new short[frames + 1];
            int moduleTotal = 0;
            for (int frame = 1; frame <= frames; frame++) {
                moduleTotal += readValue(stream, 3) * 4;
                Sprite.moduleOffsets[id][frame] = (short) moduleTotal;
            }
            Sprite.modulePositions[id] = readShorts(stream, moduleTotal);
            System.gc();
            int sequences = readValue(stream, 3);
            Sprite.sequenceOffsets[id] = new short[sequences + 1];
            int stepTotal = 0;
            for (int sequence = 1; sequence <= sequences; sequence++) {
                stepTotal += readValue(stream, 3);
                Sprite.sequenceOffsets[id][sequence] = (short) stepTotal;
            }
            Sprite.sequenceFrames[id] = readBytes(stream, stepTotal);
            Sprite.sequenceDelays[id] = readBytes(stream, stepTotal);
            Sprite.sequenceFlags[id] = readBytes(stream, stepTotal << 1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads menu resources one step per frame so the loading screen can advance, and returns true
     * at step 28, where the bar is full. Steps 2, 9 and 10 repeat 12 extra frames each by stepping
     * back; other steps save the game, build the state color ramp, load the menu sheets, build the
     * three garage cars from /6.pak and load sound 7.
     */
    private static boolean loadMenuStep() {
        System.gc();
        switch (loadStep) {
            case 1:
                {
                    saveOrLoad(true);
                    loadSubStep = 0;
                    portraitImage = null;
                    portraitBackground = null;
                    pressKeyImage = null;
                    break;
                }
            case 2:
                if (loadSubStep < 12) {
                    loadStep--;
                    loadSubStep++;
                }
                break;
            case 4:
                selectedTrack = 0;
                break;
            case 7:
                loadSubStep = 0;
                break;
            case 9:
                if (loadSubStep < 12) {
                    loadStep--;
                    loadSubStep++;
                    break;
                }
                loadSubStep = 0;
                break;
            case 10:
                if (loadSubStep < 12) {
                    loadStep--;
                    loadSubStep++;
                    break;
                }
                loadSubStep = 0;
                break;
            case 11:
                for (int k = 0; k < stateColors.length; k++) {
                    stateColors[k] = blendColor(16711680, 16777215, 128 + k);
                }
                break;
            case 12:
                menuSheet = new SpriteSheet();
                menuSheet.load("/um");
                menuSheet.prepare(0, 20);
                menuSprite = new Sprite(-1, -1, 14, -1, menuSheet, false);
                mainMenuSheet = new SpriteSheet();
                mainMenuSheet.load("/mm");
                mainMenuSheet.prepare(0, 2);
                mainMenuSprite = new Sprite(-1, -1, 16, -1, mainMenuSheet, false);
                break;
            case 15:
                openPack("/6.pak");
                for (int car = 0; car < 3; car++) {
                    garageCarSheets[car] = new SpriteSheet();
                    garageCarSheets[car].load(packStream);
                    // Each garage sheet is prepared with that car's saved color.
                    garageCarSheets[car].prepare(carColors[car], 16);
                    garageCars[car] = new Sprite(-1, -1, 24 + car, -1, garageCarSheets[car], false);
                }
                break;
            case 16:
                closePack();
                System.gc();
                break;
            case 17:
                lockedCarSheet = new SpriteSheet();
                lockedCarSheet.load("/ac");
                lockedCarSheet.prepare(0, 1);
                break;
            case 22:
                loadSound(7);
                break;
            case 28:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    private static void unloadMenu() {
        if (null != garageCars) {
            for (int car = 0; car < 3; car++) {
                if (null != garageCars[car]) {
                    garageCars[car] = null;
                }
            }
        }
        if (null != garageCarSheets) {
            for (int car = 0; car < 3; car++) {
                if (null != garageCarSheets[car]) {
                    garageCarSheets[car].release();
                    garageCarSheets[car] = null;
                }
            }
        }
        tempImage = null;
        titleImage = null;
        unloadSound(7);
    }

    /**
     * One step per call: frees the showroom, opens /stp, turns entries 0–12 into preview images on
     * steps 3–15, closes the pack, and at step 28 enters track select (state 34).
     */
    private static void loadTrackSelectStep() {
        switch (loadStep) {
            case 1:
                unloadShowroom();
                break;
            case 2:
                openPack("/stp");
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                try {
                    // loadStep - 3 maps step 3 to entry 0 and step 15 to entry 12, one preview per
                    // track.
                    byte[] data = readPackEntry(loadStep - 3);
                    trackPreviews[loadStep - 3] = Image.createImage(data, 0, data.length);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 20:
                closePack();
                break;
            case 28:
                setState(34);
                break;
            default:
                break;
        }
        loadStep++;
    }

    private static void unloadTrackPreviews() {
        for (int k = 0; k < 26; k++) {
            if (null != trackPreviews[k]) {
                trackPreviews[k] = null;
            }
        }
        System.gc();
    }

    /**
     * Builds a race over many frames and returns true at step 28. Order matters: step 3 loads the
     * track whose colors, parameters and segment count later steps read, step 13 creates the
     * player whose position step 26 copies into the camera, and the scaled-sprite slots that steps
     * 12, 18 and 22 fill are sized by loadTrack.
     */
    private static boolean loadRaceStep() {
        int track;
        if (playMode == 1) {
            // Both modes choose among 13 tracks.
            track = careerProgress % 13;
        } else {
            track = selectedTrack % 13;
        }
        System.gc();
        switch (loadStep) {
            case 1:
                {
                    // Frees menu and earlier race resources, saves, and sets the race car: career
                    // mode uses car 0 in color 1.
                    raceCash = 0;
                    unloadMenu();
                    unloadTrackPreviews();
                    unloadRace();
                    if (null != menuSheet) {
                        menuSheet.release();
                        menuSheet = null;
                    }
                    menuSprite = null;
                    if (null != mainMenuSheet) {
                        mainMenuSheet.release();
                        mainMenuSheet = null;
                    }
                    mainMenuSprite = null;
                    if (playMode == 1) {
                        raceCar = 0;
                        raceCarColor = 1;
                    } else {
                        raceCar = selectedCar;
                        raceCarColor = carColors[selectedCar];
                    }
                    if (lockedCarSheet != null) {
                        lockedCarSheet.release();
                        lockedCarSheet = null;
                    }
                    saveOrLoad(true);
                    slowMotionTimer = 0;
                    slowMotion = false;
                    break;
                }
            case 2:
                // Eight slices; arrays of nine entries also store the far end of the last slice.
                sliceSegment = new int[8];
                sliceX = new int[9];
                sliceZ = new int[9];
                sliceY = new int[9];
                sliceDx = new int[8];
                sliceDz = new int[8];
                sliceDy = new int[8];
                sliceScale = new int[9];
                sliceClipBottom = new int[8];
                sliceClipLeft = new int[9];
                sliceClipWidth = new int[9];
                sliceFlags = new short[8];
                sliceSpriteCount = new short[8];
                sliceSprites = new Sprite[8][10];
                sliceCarCount = new short[8];
                sliceCars = new Sprite[8][10];
                sliceScreenX = new int[9];
                sliceScreenY = new int[9];
                sliceScreenWidth = new int[9];
                if (nitroBonus > 0) {
                    nitroBonus--;
                }
                if (bonusCounter > 0) {
                    bonusCounter--;
                }
                // The intro eases cameraDistance down from this 1100 to 300.
                focalLength = 160;
                cameraDistance = 1100;
                cameraLift = 0;
                raceWon = false;
                break;
            case 3:
                System.out.println("trkId: " + track);
                loadTrack(track);
                break;
            case 5:
                try {
                    openPack("/rbp");
                    byte[] farData = readPackEntry(farBackgroundIds[track]);
                    farBackground = Image.createImage(farData, 0, farData.length);
                    closePack();
                    openPack("/rsp");
                    byte[] nearData = readPackEntry(nearBackgroundIds[track]);
                    nearBackground = Image.createImage(nearData, 0, nearData.length);
                    closePack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Seventy-three strips per texture, matching buildRoadStripImages.
                roadPixels = new int[1024];
                roadTextures = new Image[2];
                roadStrips = new Image[2][73];
                loadSubStep = 0;
                break;
            case 6:
                openPack("/rp");
                for (int k = 0; k < 2; k++) {
                    // Texture pair for the track at entries id * 2 and id * 2 + 1 of /rp.
                    byte[] data = readPackEntry(roadTextureIds[track] * 2 + k);
                    roadTextures[k] = Image.createImage(data, 0, data.length);
                    System.gc();
                }
                closePack();
                break;
            case 7:
                buildRoadStrips();
                break;
            case 8:
                // One lane's width in each strip image, used by drawRoad to cut closed lanes out
                // of strips; roadPixels is dropped once this is known.
                laneWidths = new short[73];
                for (int k = 0; k < 73; k++) {
                    if (roadStrips[0][k] != null) {
                        laneWidths[k] = (short) (roadStrips[0][k].getWidth() / laneCount);
                    }
                }
                roadPixels = null;
                System.gc();
                break;
            case 10:
                countdownSheet = new SpriteSheet();
                countdownSheet.load("/cd0");
                countdownSheet.prepare(0, 1);
                hudSheet = new SpriteSheet();
                hudSheet.load("/ui");
                hudSheet.prepare(0, 52);
                hudSprite = new Sprite(-1, 18, -1, hudSheet, false);
                countdownSprite = new Sprite(-1, 18, 0, hudSheet, false);
                countdownSprite.setPosition(120, 160);
                break;
            case 11:
                effectSheet = new SpriteSheet();
                effectSheet.load("/xfc");
                effectSheet.prepare(0, 10);
                effectSprite = new Sprite(-1, -1, 21, -1, effectSheet, true);
                effectSpriteAlt = new Sprite(-1, -1, 21, -1, effectSheet, true);
                sparkSheet = new SpriteSheet();
                sparkSheet.load("/cs");
                // Recolors one fixed sheet color to the track's color 10 with alpha byte 0xCC.
                sparkSheet.replaceColor(-13395457, 0xccffffff & trackColors[10]);
                sparkSheet.prepare(0, 0);
                sparkSprite = new Sprite(-1, 20, -1, sparkSheet, true);
                break;
            case 12:
                trackDecorSheet = new SpriteSheet();
                trackDecorSheet.load("/cw");
                trackDecorSheet.prepare(0, 17);
                trackDecorSprite = new Sprite(-1, 13, raceCar / 2 * 10, trackDecorSheet, true);
                loadEnemyCar();
                break;
            case 13:
                {
                    playerPaintSheet = new SpriteSheet();
                    playerPaintSheet.load("/grac" + raceCar);
                    playerPaintSheet.applyPalette(raceCarColor);
                    playerCarSheet = new SpriteSheet();
                    playerCarSheet.load("/rac" + raceCar);
                    // Part variants 0–4 come from installed slots 4–8 of this car, so the race car
                    // shows its fitted visual parts.
                    playerCarSheet.partVariants[0] = installedParts[raceCar * 9 + 4];
                    playerCarSheet.partVariants[1] = installedParts[raceCar * 9 + 5];
                    playerCarSheet.partVariants[2] = installedParts[raceCar * 9 + 6];
                    playerCarSheet.partVariants[3] = installedParts[raceCar * 9 + 7];
                    playerCarSheet.partVariants[4] = installedParts[raceCar * 9 + 8];
                    playerCarSheet.usePartVariants = true;
                    playerCarSheet.prepare(0, 0);
                    playerPaintSheet.release();
                    playerPaintSheet = null;
                    player = new Sprite(1, -1, carAnimIds[raceCar], 0, playerCarSheet, true);
                    setupCarStats(raceCar, player);
                    // Starts at the very end of the last segment, position 1023 of 0..1023, just
                    // before segment 0.
                    player.segment = trackParams[18] - 1;
                    player.segmentPos = 1023;
                    player.lap = 0;
                    player.prevSegment = player.segment;
                    player.prevSegmentPos = player.segmentPos;
                    player.prevLap = player.lap;
                    player.speedStage = 0;
                    Sprite.playerIndex = 1;
                    player.active = true;
                    // The race rival shares the player's sheet and stats with nitro power
                    // (stats[9]) halved; the enemy car of step 12 only remains as cached images in
                    // slots 8 and 9.
                    rivalCar = new Sprite(2, -1, carAnimIds[raceCar], 0, playerCarSheet, true);
                    rivalCar.copyStats(player);
                    rivalCar.stats[9] >>= 1;
                    System.gc();
                    loadSubStep = 0;
                    break;
                }
            case 18:
                bonusSheet = new SpriteSheet();
                bonusSheet.load("/bn");
                bonusSheet.keepPixels = true;
                bonusSheet.prepare(0, 0);
                bonusSprite = new Sprite(-1, 23, -1, bonusSheet, false);
                // Bonus frames 0–5 go to slots 2–7, after which the sheet is released and the 32
                // bonus sprites have no sheet of their own.
                cacheScaledSprite(2, bonusSprite, 0);
                cacheScaledSprite(3, bonusSprite, 1);
                cacheScaledSprite(4, bonusSprite, 2);
                cacheScaledSprite(5, bonusSprite, 3);
                cacheScaledSprite(6, bonusSprite, 4);
                cacheScaledSprite(7, bonusSprite, 5);
                for (int k = 0; k < 32; k++) {
                    bonuses[k] = new Sprite(5, -1, 23, -1, null, false);
                }
                bonusSheet.release();
                bonusSheet = null;
                bonusSprite = null;
                break;
            case 22:
                trafficSheet = new SpriteSheet();
                trafficSheet.load("/tt");
                trafficSheet.keepPixels = true;
                trafficSheet.prepare(0, 0);
                trafficCar = new Sprite(3, -1, 19, -1, trafficSheet, true);
                trafficCar.stats = new short[12];
                trafficCar.stats[6] = 120;
                trafficCar.stats[9] = 200;
                trafficCar.active = false;
                // Traffic frames 0 and 1 are cached in slots 0 and 1 before its sheet is dropped.
                cacheScaledSprite(0, trafficCar, 0);
                cacheScaledSprite(1, trafficCar, 1);
                trafficCar.sheet = null;
                trafficSheet.release();
                trafficSheet = null;
                System.gc();
                break;
            case 23:
                if (storyFont != null) {
                    storyFont.refresh();
                }
                break;
            case 25:
                System.gc();
                break;
            case 26:
                {
                    cameraYaw = 0;
                    cameraPitch = 0;
                    // Places the camera 640 units behind the player, borrowing from the previous
                    // segment when the position goes negative: segment 0 at 200 becomes the last
                    // segment at 584.
                    cameraSegment = player.segment;
                    cameraSegmentPos = player.segmentPos - 640;
                    cameraX = player.laneX;
                    cameraShake = 0;
                    skyOffsetX = 0;
                    skyOffsetY = 0;
                    if (cameraSegmentPos < 0) {
                        cameraSegmentPos += 1024;
                        cameraSegment--;
                        if (cameraSegment < 0) {
                            cameraSegment += trackParams[18];
                        }
                    }
                    farScroll = 0;
                    nearScroll = 0;
                    horizonY = 200;
                    // Race type 1 starts in position 1; the others start last, at opponentCount.
                    if (raceType == 1) {
                        position = 1;
                    } else {
                        position = opponentCount;
                    }
                    driftTime = 0;
                    // Full tank while nitroBonus is still positive after its decrement, otherwise
                    // a quarter.
                    nitro = nitroBonus > 0 ? maxNitro : startNitro;
                    introTime = 0;
                    introPhase = 0;
                    crashing = false;
                    cameraX = player.laneX;
                    targetsHit = 0;
                    nitroCooldown = 0;
                    rivalActive = rivalEnabled;
                    rivalTimer = 16384;
                    Sprite.initRace();
                    resetSpeedLines();
                    finishTimer = 0L;
                    if (freeRide) {
                        lapCount = 0;
                    } else {
                        lapCount = 3;
                    }
                    for (int k = 0; k < raceStats.length; k++) {
                        raceStats[k] = 0;
                    }
                    // Race type 1 runs two laps with the rival 20 units of 1024 away once the
                    // chase starts; race type 3 starts with 10000 cash and a full tank.
                    if (raceType == 1) {
                        rivalDistance = 20;
                        lapCount = 2;
                    } else if (raceType == 3) {
                        raceCash = 10000;
                        raceStats[13] += 10000;
                        nitro = maxNitro;
                    }
                    cameraLocked = false;
                    bonusTimer = 0;
                    messageTimer = 0;
                    messageDelay = -1;
                    messageImage = Image.createImage(138, 16);
                    comboPoints = 0;
                    comboTimer = 0;
                    break;
                }
            case 27:
                // Background tops before updateRace starts moving them.
                farTop = trackParams[21] + 32;
                nearTop = trackParams[22] + 42 + 32;
                farScroll = 0;
                nearScroll = 0;
                Sprite.resetEffects();
                introTimer = 0;
                slowMotionTimer = 0;
                hudFlags = 0;
                nitroShown = nitro;
                nitroTarget = nitroShown;
                nitroPrevious = nitroShown;
                nitroTarget = nitroShown;
                lastPosition = position;
                cameraPullback = 0;
                break;
            case 28:
                // Loads both result songs, 9 played on a win and 8 otherwise, plus the track song,
                // and starts the track song looping.
                loadSound(8);
                loadSound(9);
                loadSound(trackSongs[track]);
                playMusic(trackSongs[track], -1);
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    /**
     * Loads the enemy car sheet (/rac plus enemyCarId) with a random palette 0..4, caches its
     * frames 3 and 2 in slots 8 and 9, then releases the sheet and sprite, keeping only the cached
     * pixels.
     */
    private static void loadEnemyCar() {
        enemyCarId = randomRange(0, 6);
        enemyCarColor = randomRange(0, 5);
        if (enemyCarId == raceCar) {
            enemyCarId = (enemyCarId + 1) % 3;
        }
        enemyCarId = 3;
        enemyCarSheet = new SpriteSheet();
        enemyCarSheet.load("/rac" + enemyCarId);
        enemyCarSheet.keepPixels = true;
        enemyCarSheet.prepare(enemyCarColor, 0);
        System.out.println("s_enemyCarID " + enemyCarId);
        rivalCar = new Sprite(2, -1, carAnimIds[enemyCarId], 0, enemyCarSheet, true);
        cacheScaledSprite(8, rivalCar, 3);
        cacheScaledSprite(9, rivalCar, 2);
        enemyCarSheet.release();
        enemyCarSheet = null;
        rivalCar = null;
        System.gc();
    }

    /**
     * Stops music, drops race sounds 1–6, 8 and 9, releases every race sheet and sprite and nulls
     * the per-track and per-slice arrays so the next race allocates fresh ones; each release
     * checks for null, so it may run when nothing is loaded.
     */
    private static void unloadRace() {
        stopMusic();
        for (int id = 1; id <= 6; id++) {
            unloadSound(id);
        }
        unloadSound(8);
        unloadSound(9);
        snapshot = null;
        if (null != trackDecorSheet) {
            trackDecorSheet.release();
            trackDecorSheet = null;
        }
        if (null != trackDecorSprite) {
            trackDecorSprite.release();
            trackDecorSprite = null;
        }
        if (null != playerCarSheet) {
            playerCarSheet.release();
            playerCarSheet = null;
        }
        if (null != playerPaintSheet) {
            playerPaintSheet.release();
            playerPaintSheet = null;
        }
        if (null != ghostCar) {
            ghostCar.release();
            ghostCar = null;
        }
        if (null != sparkSheet) {
            sparkSheet.release();
            sparkSheet = null;
        }
        if (null != sparkSprite) {
            sparkSprite.release();
            sparkSprite = null;
        }
        if (null != hudSheet) {
            hudSheet.release();
            hudSheet = null;
        }
        if (null != hudSprite) {
            hudSprite.release();
            hudSprite = null;
        }
        if (null != effectSheet) {
            effectSheet.release();
            effectSheet = null;
        }
        if (null != effectSprite) {
            effectSprite.release();
            effectSprite = null;
        }
        if (null != countdownSheet) {
            countdownSheet.release();
            countdownSheet = null;
        }
        if (null != countdownSprite) {
            countdownSprite.release();
            countdownSprite = null;
        }
        if (null != effectSpriteAlt) {
            effectSpriteAlt.release();
            effectSpriteAlt = null;
        }
        if (null != sliceCars) {
            for (int k = 0; k < sliceCars.length; k++) {
                for (int n = 0; n < sliceCars[k].length; n++) {
                    sliceCars[k][n] = null;
                }
                sliceCars[k] = null;
            }
            sliceCars = null;
        }
        if (null != hudSprite) {
            hudSprite.release();
            hudSprite = null;
        }
        portraitImage = null;
        portraitBackground = null;
        sliceSegment = null;
        sliceX = null;
        sliceZ = null;
        sliceY = null;
        sliceDx = null;
        sliceDz = null;
        sliceDy = null;
        sliceScale = null;
        sliceClipBottom = null;
        sliceClipLeft = null;
        sliceClipWidth = null;
        sliceFlags = null;
        sliceSpriteCount = null;
        sliceCarCount = null;
        if (sliceSprites != null) {
            for (int k = 0; k < sliceSprites.length; k++) {
                sliceSprites[k] = null;
            }
            sliceSprites = null;
        }
        sliceScreenX = null;
        sliceScreenY = null;
        sliceScreenWidth = null;
        farBackground = null;
        nearBackground = null;
        segmentCurves = null;
        segmentSlopes = null;
        segmentLanes = null;
        billboardColors = null;
        billboardWidths = null;
        billboardHeights = null;
        laneWidths = null;
        if (propPositions != null) {
            for (int k = 0; k < propPositions.length; k++) {
                propPositions[k] = null;
            }
            propPositions = null;
        }
        if (propOffsets != null) {
            for (int k = 0; k < propOffsets.length; k++) {
                propOffsets[k] = null;
            }
            propOffsets = null;
        }
        segmentObjects = null;
        segmentObjectTypes = null;
        segmentFlags = null;
        if (roadStrips != null) {
            for (int k = 0; k < roadStrips.length; k++) {
                if (roadStrips[k] != null) {
                    for (int n = 0; n < roadStrips[k].length; n++) {
                        roadStrips[k][n] = null;
                    }
                }
                roadStrips[k] = null;
            }
            roadStrips = null;
        }
        sceneryPartCounts = null;
        sceneryBounds = null;
        if (sceneryParts != null) {
            for (int k = 0; k < sceneryParts.length; k++) {
                if (sceneryParts[k] != null) {
                    for (int n = 0; n < sceneryParts[k].length; n++) {
                        sceneryParts[k][n] = null;
                    }
                    sceneryParts[k] = null;
                }
            }
            sceneryParts = null;
        }
        cameraDistances = null;
        focalLengths = null;
        cameraLifts = null;
        if (null != player) {
            player.release();
            player = null;
        }
        if (trafficCar != null) {
            trafficCar.release();
            trafficCar = null;
        }
        if (rivalCar != null) {
            rivalCar.release();
            rivalCar = null;
        }
        if (Sprite.raceOrder != null) {
            for (int k = 0; k < Sprite.raceOrder.length; k++) {
                Sprite.raceOrder[k] = null;
            }
            Sprite.raceOrder = null;
        }
        if (scaledBounds != null) {
            for (int k = 0; k < scaledBounds.length; k++) {
                scaledBounds[k] = null;
            }
            scaledBounds = null;
        }
        if (scaledImages != null) {
            for (int k = 0; k < scaledImages.length; k++) {
                scaledImages[k] = null;
            }
            scaledImages = null;
        }
        if (scaledPixels != null) {
            for (int k = 0; k < scaledPixels.length; k++) {
                scaledPixels[k] = null;
            }
            scaledPixels = null;
        }
        messageImage = null;
        wallWidths = null;
        wallSides = null;
        wallColors = null;
        portraitImage = null;
        portraitBackground = null;
        System.gc();
    }

    /**
     * Starts a shake when none is running or the new strength is at least the current one; a
     * weaker request during a shake is dropped.
     */
    static void startShake(int duration, int dx, int dy, int strength) {
        if (shakeTime <= 0 || shakeStrength <= strength) {
            shakeDuration = duration;
            shakeX = dx;
            shakeY = dy;
            shakeStrength = strength;
            shakeSign = 1;
            shakeTime = duration;
        }
    }

    /**
     * Ends the shake and puts the view back at offset 0.
     */
    private static void stopShake() {
        shakeTime = 0;
        setTranslation(0, 0);
    }

    /**
     * Offsets the view by (dx, dy) scaled by strength and the fraction of time left, flipping sign
     * each frame so it jitters and fades. Example: duration 4096, strength 4096, dx 8, halfway
     * gives amount 2048 and offset 4 one way, then the other. Held during slow motion and crashes.
     */
    private static void updateShake(int ticks) {
        if (slowMotion) {
            return;
        }
        if (crashing) {
            return;
        }
        if (shakeTime > 0) {
            int amount = shakeTime * shakeStrength / shakeDuration;
            setTranslation((shakeX * amount >> 12) * shakeSign, (shakeY * amount >> 12) * shakeSign);
            shakeSign = -shakeSign;
            shakeTime -= ticks;
            if (shakeTime <= 0) {
                setTranslation(0, 0);
                return;
            }
        }
    }

    /**
     * Moves the Graphics origin by the difference from the previous offset, so repeated calls do
     * not add up, then re-clips the player, spark and effect sprites to the road area; those three
     * sprites must exist.
     */
    private static void setTranslation(int x, int y) {
        gfx.translate(x - translateX, y - translateY);
        translateX = x;
        translateY = y;
        player.setClip(0, 60, 240, 236 - gfx.getTranslateY());
        sparkSprite.setClip(0, 60, 240, 236 - gfx.getTranslateY());
        effectSprite.setClip(0, 60, 240, 236 - gfx.getTranslateY());
    }

    /**
     * Road area between the 60-pixel HUD and the 24-pixel bottom bar: rows 60 to 295.
     */
    private static void clipRoadView() {
        setClip(0, 60, 240, 236);
    }

    /**
     * Clip in screen coordinates, undoing the current translation.
     */
    private static void setClip(int x, int y, int width, int height) {
        gfx.setClip(x - translateX, y - translateY, width, height);
    }

    private static void clipRect(int x, int y, int width, int height) {
        gfx.clipRect(x - translateX, y - translateY, width, height);
    }

    /**
     * Picks a tip 0..4; the unsigned shift makes the value non-negative before the modulus.
     */
    private static void pickTip() {
        for (int k = 0; k < 1; k++) {
            tipIndex = (random.nextInt() >>> 1) % 5;
        }
    }

    /**
     * Draws the top bar and the bottom nitro bar. On a state's first frame it picks a tip, marks
     * every area dirty and resets the nitro markers; the dirty bits limit some parts to frames
     * where they changed, and hudDirty is cleared at the end.
     */
    private static void drawHud() {
        setTranslation(0, 0);
        setClip(0, 0, 240, 320);
        if (stateInit) {
            pickTip();
            hudDirty = 510;
            nitroShown = nitro;
            nitroPrevious = nitroShown;
            nitroTarget = nitroShown;
            stateInit = false;
        }
        if ((hudDirty & 0x100) != 0) {
            fillRect(trackColors[0], 0, 0, 240, 60);
        }
        hudSprite.drawFrame(gfx, 0, 0, 64);
        if ((hudDirty & 2) != 0) {
            hudSprite.drawPart(gfx, 195, 35, 94);
            hudSprite.drawPart(gfx, 205, 35, 49);
        }
        if ((hudDirty & 8) != 0) {
            hudSprite.drawPart(gfx, 195, 7, 94);
            hudSprite.drawPart(gfx, 205, 7, 53);
        }
        if ((hudDirty & 4) != 0) {
            fillRect(trackColors[0], 182, 35, 10, 25);
            // Lap frame 47 plus the lap clamped to 1..lapCount, minus one.
            hudSprite.drawPart(gfx, 182, 35, 47 + Math.min(Math.max(player.lap, 1), lapCount) - 1);
        }
        if ((hudDirty & 0x10) != 0) {
            fillRect(trackColors[0], 182, 7, 15, 25);
            // Position frames count down from frame 53.
            hudSprite.drawPart(gfx, 182, 7, 53 - position);
        }
        fillRect(trackColors[0], 38, 16, 73, 17);
        drawNumber(gfx, hudSprite, raceCash, 84, 11, 38, 16, 20);
        // speedBlinkOn flips once speedBlink exceeds speed * 16 / the car's fourth-gear speed; at
        // that top speed the flip comes every 17 frames.
        int speed = toDisplaySpeed(player.speed);
        int blinkRate = speed * 16 / gearTopSpeeds[raceCar][3];
        speedBlink++;
        if (speedBlink > blinkRate) {
            speedBlink = 0;
            speedBlinkOn = !speedBlinkOn;
        }
        setClip(0, 296, 240, 24);
        drawNumber(gfx, hudSprite, speed, 71, 7, 55, 307, 8);
        // Draws digits from the last one first, and at least one digit even at speed 0.
        do {
            hudSprite.drawFrame(gfx, 67, 180, 66 + speed % 10);
        } while ((speed /= 10) > 0);
        nitroShown = nitro;
        int lowFrame;
        int midFrame;
        int highFrame;
        // While boosting, nitroTarget moves down toward nitroShown at a rate that spreads the gap
        // over the boost time left: a gap of 1024 with 4096 ticks left gives rate 1024 and a step
        // of 85 in a 341-tick frame. The low span flickers between frames 74 and 75.
        if (Sprite.boostTime > 0) {
            int drain = nitroTarget - nitroShown;
            if (nitroPrevious != nitroShown) {
                nitroPrevious = nitroShown;
            }
            int rate = (drain << 12) / Sprite.boostTime;
            int step = rate * tick >> 12;
            if (nitroTarget - step > nitroShown) {
                nitroTarget -= step;
                nitroTarget = Math.min(maxNitro, nitroTarget);
            } else {
                nitroTarget = nitroShown;
            }
            if ((frameCount & 1) == 0) {
                lowFrame = 74;
            } else {
                lowFrame = 75;
            }
            midFrame = lowFrame;
            highFrame = 76;
        } else {
            // Outside a boost, a drop since the last frame shows once in frame 74 for the middle
            // span.
            lowFrame = 76;
            midFrame = 76;
            highFrame = 77;
            if (nitroPrevious != nitroShown) {
                midFrame = 74;
                nitroPrevious = nitroShown;
            }
            nitroTarget = nitroShown;
        }
        drawNitroBar(lowFrame, midFrame, highFrame);
        setClip(0, 0, 240, 320);
        gfx.setColor(16711680);
        if (messageTimer > 0) {
            messageTimer -= tick;
            drawMessage(51, 120);
        }
        hudDirty = 0;
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(16777215);
        gfx.fillTriangle(0, 316, 8, 316, 4, 320);
    }

    /**
     * Maps nitro units onto the 118-pixel bar starting at x 5 and draws the frame clipped to that
     * span; with maxNitro 2048, 1024 maps to 59 pixels.
     */
    private static void drawNitroSegment(int from, int to, int frame) {
        if (from != to) {
            int end = to * 118 / maxNitro;
            int start = from * 118 / maxNitro;
            setClip(0, 0, end - start, 320);
            hudSprite.setClip(start + 5, 297, end - start, 16);
            hudSprite.drawFrame(gfx, 5, 297, frame);
            hudSprite.resetClip();
        }
    }

    /**
     * Paints the bar as spans in nitro units: empty over the whole range, then 0..nitroPrevious,
     * nitroPrevious..nitroShown, nitroShown..nitroTarget and nitroTarget..maximum, each in its
     * frame; empty spans are skipped.
     */
    private static void drawNitroBar(int lowFrame, int midFrame, int highFrame) {
        drawNitroSegment(0, maxNitro, 77);
        drawNitroSegment(0, nitroPrevious, lowFrame);
        drawNitroSegment(nitroPrevious, nitroShown, midFrame);
        drawNitroSegment(nitroShown, nitroTarget, highFrame);
        drawNitroSegment(nitroTarget, maxNitro, 77);
    }

    // projects the next eight track segments in front of the camera onto the screen
    private static void projectRoad() {
        // Walks forward one segment per slice from the start of the camera's segment: each slice
        // stores its start point and unit direction from yaw and pitch, then advances by a quarter
        // of that vector, 1024 units since cosTable holds 1.0 as 4096. Only slices whose far end
        // is at least 500 deep are projected, with the near end clipped to depth 500.
        int stepZ = 0;
        int roadWidth = trackParams[8] << 1;
        int farX = 0;
        int farZ = 0;
        int farY = 0;
        int segment = cameraSegment;
        int yaw = cameraYaw;
        int pitch = segmentSlopes[segment] - cameraPitch;
        int x = -cameraX;
        int z = -cameraSegmentPos;
        int baseY = -cameraDistance;
        // cosTable has 2048 steps per full turn with values in 12-bit fixed point. Index a gives
        // the cosine of a and index 512 - a its sine, and every angle is masked with 0x7ff to wrap.
        int climb = player.segmentPos * cosTable[512 - (segmentSlopes[player.segment] - cameraPitch) & 0x7ff] >> 12;
        // When the player is already one segment past the camera, the climb of the camera's whole
        // segment is added, the slope's sine times 1024 in 12-bit fixed point.
        if (player.segment != cameraSegment) {
            climb += cosTable[512 - (segmentSlopes[cameraSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        // Start height relative to the camera: cameraDistance below it, lowered further by the
        // road's climb to the player and the eased cameraHeight.
        int y = baseY - (climb + cameraHeight);
        int slice;
        for (slice = 0; slice < 8; slice++) {
            sliceFlags[slice] = 0;
            sliceCarCount[slice] = 0;
            sliceSpriteCount[slice] = 0;
            // This slice's direction: stepX is the negated yaw sine, stepZ the product of the yaw
            // and pitch cosines, stepY the pitch sine.
            int stepX = -cosTable[512 - yaw & 0x7ff];
            stepZ = cosTable[yaw & 0x7ff] * cosTable[pitch & 0x7ff] >> 12;
            short stepY = cosTable[512 - pitch & 0x7ff];
            sliceSegment[slice] = segment;
            sliceX[slice] = x;
            sliceZ[slice] = z;
            sliceY[slice] = y;
            sliceDx[slice] = stepX;
            sliceDz[slice] = stepZ;
            sliceDy[slice] = stepY;
            int nearX = x - trackParams[8];
            int nearZ = z;
            int nearY = y;
            x += stepX >> 2;
            z += stepZ >> 2;
            y += stepY >> 2;
            farX = x - trackParams[8];
            farZ = z;
            farY = y;
            sliceScreenWidth[slice] = 0;
            sliceScale[slice] = 0;
            if (farZ >= 500) {
                if (nearZ < 500) {
                    // Interpolates the near end to depth 500: near z 300 and far z 1324 put the
                    // crossing at (500 - 300) / 1024, about a fifth of the way.
                    nearX = (farX - nearX) * (500 - nearZ) / (farZ - nearZ) + nearX;
                    nearY = (farY - nearY) * (500 - nearZ) / (farZ - nearZ) + nearY;
                    nearZ = 500;
                }
                // Example: focalLength 160 at z 1000 gives scale 655, so a 600-unit road spans 600
                // * 655 >> 12 = 95 pixels.
                int scale = (focalLength << 12) / nearZ;
                int screenY = horizonY - (nearY * scale >> 12);
                int screenX = 120 + (nearX * scale >> 12);
                int screenWidth = roadWidth * scale >> 12;
                // Rows are rounded up to even because strips are two pixels high.
                int evenY = screenY + 1 & ~1;
                // Widths are kept within the strip range 22..600; a wider road is cut around the
                // camera's position across it so the visible part stays under the camera.
                if (screenWidth < 22) {
                    screenX += screenWidth - 22 >> 1;
                    screenWidth = 22;
                } else if (screenWidth > 600) {
                    int excess = screenWidth - 600;
                    screenX += (excess >> 1) + excess * cameraX / (trackParams[8] << 1);
                    screenWidth = 600;
                }
                sliceScreenX[slice] = screenX;
                sliceScreenY[slice] = evenY;
                sliceScreenWidth[slice] = screenWidth;
                sliceScale[slice] = scale;
            }
            segment++;
            if (segment >= trackParams[18]) {
                segment = 0;
            }
            yaw += segmentCurves[segment];
            pitch = segmentSlopes[segment] - cameraPitch;
        }
        // The ninth entry is the far end of slice 7, since each slice is drawn between its own
        // entry and the next.
        sliceScreenWidth[slice] = 0;
        sliceScale[slice] = 0;
        if (farZ >= 500 && stepZ > 0) {
            int scale = (focalLength << 12) / farZ;
            int screenY = horizonY - (farY * scale >> 12);
            int screenX = 120 + (farX * scale >> 12);
            int screenWidth = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            sliceX[slice] = x;
            sliceZ[slice] = z;
            sliceY[slice] = y;
            if (screenWidth < 22) {
                screenX += screenWidth - 22 >> 1;
                screenWidth = 22;
            }
            sliceScreenX[slice] = screenX;
            sliceScreenY[slice] = evenY;
            sliceScreenWidth[slice] = screenWidth;
            sliceScale[slice] = scale;
        }
    }

    /**
     * Draws road slices near to far. Each slice spans from its near row up to the next slice's row
     * and is filled two rows at a time with prebuilt strips whose x and width are interpolated in
     * 16.16 fixed point. Side fills and walls shrink a clip window (clipLeft, clipWidth,
     * clipBottom) that is stored per slice, so farther road, backgrounds and scenery stay hidden
     * behind nearer parts; roadTop ends at the highest road row drawn.
     */
    private static void drawRoad() {
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int joined = 0;
        int leftSide = 0;
        int rightSide = 0;
        int segment = cameraSegment;
        roadTop = 296;
        int clipBottom = 296;
        int clipLeft = 0;
        int clipWidth = 240;
        int clipRight = 240;
        gfx.setColor(16711680);
        clipRoadView();
        for (int slice = 0; slice < 8; slice++) {
            int leftDrawn = 0;
            int rightDrawn = 0;
            if (sliceScreenWidth[slice] != 0 && sliceScreenWidth[slice + 1] != 0) {
                sliceClipBottom[slice] = clipBottom;
                sliceClipLeft[slice] = clipLeft;
                sliceClipWidth[slice] = clipWidth;
                int nearX = sliceScreenX[slice];
                int nearY = sliceScreenY[slice];
                int nearWidth = sliceScreenWidth[slice];
                int farX = sliceScreenX[slice + 1];
                int farY = sliceScreenY[slice + 1];
                int farWidth = sliceScreenWidth[slice + 1];
                // Closed lanes per side narrow the road by that many lane widths; when they cover
                // every lane the road collapses to its center.
                int leftLanes = segmentLanes[segment] >> 2 & 3;
                int rightLanes = segmentLanes[segment] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearWidth;
                int roadFarWidth;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearWidth = nearWidth;
                    roadFarWidth = farWidth;
                } else if (leftLanes + rightLanes >= laneCount) {
                    roadNearX = nearX + (nearWidth >> 1);
                    roadFarX = farX + (farWidth >> 1);
                    roadNearWidth = 0;
                    roadFarWidth = 0;
                } else {
                    int laneNear = nearWidth / laneCount;
                    int laneFar = farWidth / laneCount;
                    int cutNear = laneNear * leftLanes;
                    int cutFar = laneFar * leftLanes;
                    roadNearX = nearX + cutNear;
                    roadNearWidth = nearWidth - (cutNear + laneNear * rightLanes);
                    roadFarX = farX + cutFar;
                    roadFarWidth = farWidth - (cutFar + laneFar * rightLanes);
                }
                // joined says the current run of side fill or wall began in an earlier slice; a
                // change in closed lanes starts a new run.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    joined = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = segmentFlags[segment];
                if (nearY >= 60 && farY <= 296) {
                    int fog;
                    int depth;
                    // Fog from 0 to 256 rises with depth past trackParams[7] and reaches 256 at
                    // depth 8192: start 4096 and depth 6144 give (2048 << 8) / 4096 = 128.
                    if ((depth = sliceZ[slice]) > trackParams[7]) {
                        fog = (depth - trackParams[7] << 8) / (8192 - trackParams[7]);
                    } else {
                        fog = 0;
                    }
                    // Side fill (0x80): solid color over the full height above roadTop on the
                    // sides taken from flag bits 0 and 1 at the start of a run, narrowing the clip
                    // window for everything farther.
                    if ((flags & 0xc0) == 128) {
                        if (joined == 0) {
                            leftSide = (flags & 1) != 0 ? 1 : 0;
                            rightSide = (flags & 2) != 0 ? 1 : 0;
                        }
                        int stripe = (segment & 1) == 0 ? trackColors[16] : trackColors[17];
                        int color = blendColor(trackColors[4], stripe, fog);
                        gfx.setColor(color);
                        int top = roadTop;
                        if (leftSide != 0) {
                            int from;
                            int to;
                            if (roadNearX < roadFarX) {
                                from = roadNearX;
                                to = roadFarX;
                            } else {
                                from = roadFarX;
                                to = roadNearX;
                                if (roadNearX > clipLeft) {
                                    sliceClipWidth[slice] += sliceClipLeft[slice] - to;
                                    sliceClipLeft[slice] = to;
                                }
                            }
                            if (to > clipRight) {
                                to = clipRight;
                            }
                            if (to > clipLeft) {
                                // A new run, or the first slice, extends the fill to the screen
                                // edge.
                                if (joined == 0 || slice == 0) {
                                    from = 0;
                                }
                                if (from < clipLeft) {
                                    from = clipLeft;
                                }
                                gfx.fillRect(from, 60, to - from, top - 60);
                                clipWidth += clipLeft - to;
                                clipLeft = to;
                            }
                            leftDrawn = 1;
                        }
                        if (rightSide != 0) {
                            int to = roadNearX + roadNearWidth;
                            int from;
                            if ((from = roadFarX + roadFarWidth) > to) {
                                int swap = to;
                                to = from;
                                from = swap;
                                if (swap < clipRight) {
                                    sliceClipWidth[slice] = from - sliceClipLeft[slice];
                                }
                            }
                            if (from < clipLeft) {
                                from = clipLeft;
                            }
                            if (from < clipRight) {
                                if (joined == 0 || slice == 0) {
                                    to = 240;
                                }
                                if (to > clipRight) {
                                    to = clipRight;
                                }
                                gfx.fillRect(from, 60, to - from, top - 60);
                                clipWidth = from - clipLeft;
                            }
                            rightDrawn = 1;
                        }
                        joined = 1;
                    }
                    clipRight = clipLeft + clipWidth;
                    // When the far end projects below the near end the slice faces away and is not
                    // filled; clipBottom just moves up to its near row.
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        sliceClipBottom[slice] = clipBottom;
                    } else if (nearY >= farY) {
                        int row = nearY;
                        // Starts at the near row, or just above what is already drawn when the
                        // near row is below roadTop.
                        if (nearY >= roadTop) {
                            row = roadTop - 2;
                        } else if (row >= 296) {
                            row = 58;
                        }
                        if (farY < 60) {
                            farY = 60;
                        }
                        if (row >= farY && sliceClipWidth[slice] > 0) {
                            int ground = (segment & 1) == 0 ? trackColors[5] : trackColors[6];
                            int groundColor = blendColor(trackColors[3], ground, fog);
                            // Walls (0x40) of style flags & 0xF beside the road; the outer edges
                            // carry over from slice to slice in leftEdge and rightEdge.
                            if ((flags & 0xc0) == 64) {
                                int wall = flags & 0xf;
                                int wallBase = wallColors[wall][segment & 1];
                                int wallColor = blendColor(trackColors[4], wallBase, fog);
                                int wallWidth = wallWidths[wall];
                                int farScale = sliceScale[slice + 1];
                                if (joined == 0) {
                                    leftSide = 0;
                                    rightSide = 0;
                                    byte sides = wallSides[wall];
                                    int nearWall = wallWidth * sliceScale[slice] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftEdge = roadNearX - nearWall;
                                        leftSide = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightEdge = roadNearX + roadNearWidth + nearWall;
                                        rightSide = 1;
                                    }
                                    joined = 1;
                                }
                                int farWall = wallWidth * farScale >> 12;
                                int leftLimit = 0;
                                if (leftSide != 0) {
                                    int previous = leftEdge;
                                    int next;
                                    leftEdge = next = roadFarX - farWall;
                                    drawLeftWall(previous, next, roadNearX + 4, roadFarX + 4, nearY, farY, clipLeft,
                                            groundColor, wallColor);
                                    leftDrawn = 1;
                                    leftLimit = Math.max(roadNearX, roadFarX);
                                }
                                if (rightSide != 0) {
                                    int previous = rightEdge;
                                    int next;
                                    rightEdge = next = roadFarX + roadFarWidth + farWall;
                                    drawRightWall(previous, next, roadNearX + roadNearWidth - 4, roadFarX + roadFarWidth - 4,
                                            nearY, farY, leftLimit, clipRight, groundColor, wallColor);
                                    rightDrawn = 1;
                                }
                            }
                            // Sides without fill or wall get ground color from the clip edge to
                            // the road edge, overlapping the road by 4 pixels.
                            if (leftDrawn == 0) {
                                int limit = Math.min(Math.max(roadNearX, roadFarX) + 4, clipRight);
                                if (clipLeft < limit) {
                                    gfx.setColor(groundColor);
                                    gfx.fillRect(clipLeft, farY, limit - clipLeft, nearY - farY);
                                }
                            }
                            if (rightDrawn == 0) {
                                int limit = Math.max(Math.min(roadNearX + roadNearWidth, roadFarX + roadFarWidth) - 4,
                                        clipLeft);
                                if (clipRight > limit) {
                                    gfx.setColor(groundColor);
                                    gfx.fillRect(limit, farY, clipRight - limit, nearY - farY);
                                }
                            }
                            // Per-row steps for x and width in 16.16 fixed point, doubled because
                            // each strip covers two rows; drawing moves up from the near row.
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int xPos = (nearX << 16) + (row - nearY) * xStep;
                            int widthPos = (nearWidth << 16) + (row - nearY) * widthStep;
                            int xStep2 = xStep << 1;
                            int widthStep2 = widthStep << 1;
                            if (leftLanes + rightLanes < laneCount) {
                                Image[] strips = roadStrips[segment & 1];
                                while (row >= farY) {
                                    int stripWidth = widthPos >> 16;
                                    // Strip index (width - 22) >> 3 inverts the 22 + 8n widths
                                    // built: a road 95 pixels wide uses strip 9, which is 94 wide.
                                    int stripIndex = stripWidth - 22 >> 3;
                                    int width = strips[stripIndex].getWidth();
                                    // Centers the strip on the interpolated road, cuts closed
                                    // lanes off either side, then clips to this slice's window.
                                    int left = (xPos >> 16) - (width - stripWidth >> 1);
                                    int srcX = laneWidths[stripIndex] * leftLanes;
                                    int dstX = left + srcX;
                                    int drawWidth = width - (srcX + laneWidths[stripIndex] * rightLanes);
                                    int overLeft;
                                    if ((overLeft = dstX - sliceClipLeft[slice]) < 0) {
                                        drawWidth += overLeft;
                                        srcX -= overLeft;
                                        dstX = sliceClipLeft[slice];
                                    }
                                    int overRight;
                                    if ((overRight = sliceClipLeft[slice] + sliceClipWidth[slice] - (dstX + drawWidth)) < 0) {
                                        drawWidth += overRight;
                                    }
                                    if (drawWidth > 0) {
                                        gfx.drawRegion(strips[stripIndex], srcX, 0, drawWidth, 2, 0, dstX, row,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                    row -= 2;
                                    xPos -= xStep2;
                                    widthPos -= widthStep2;
                                }
                                // The road's top edge now lies at the last strip row drawn.
                                roadTop = row + 2;
                            } else {
                                roadTop = farY;
                            }
                        }
                    }
                }
                if (++segment >= trackParams[18]) {
                    segment = 0;
                }
                // Flag 0x20 ends the run after this segment.
                if ((flags & 0x20) != 0) {
                    joined = 0;
                }
            } else if (++segment >= trackParams[18]) {
                segment = 0;
            }
        }
        // The window left after all slices is where the sky and background layers may show.
        sliceClipLeft[8] = clipLeft;
        sliceClipWidth[8] = clipWidth;
    }

    /**
     * Every car and bonus moves first, and track positions are updated before collisions are
     * tested. While the player is crashed, no collisions are checked.
     */
    private static void updateRace(int ticks) {
        player.updatePlayer(ticks);
        player.move(ticks);
        trafficCar.updateTraffic(ticks);
        trafficCar.move(ticks);
        rivalCar.updateRival(ticks);
        rivalCar.move(ticks);
        for (int k = 0; k < 32; k++) {
            bonuses[k].updateBonus(ticks);
        }
        player.updateTrackPosition();
        if (!player.crashed) {
            for (int k = 0; k < 32; k++) {
                if (bonuses[k].active) {
                    bonuses[k].checkPlayerCollision();
                }
            }
            if (rivalCar.active) {
                rivalCar.updateTrackPosition();
                rivalCar.checkPlayerCollision();
            }
            if (trafficCar.active) {
                trafficCar.checkPlayerCollision();
            }
        }
        // Position is recomputed only while the race runs; except in race type 1, it is the
        // rival's rank row value in Sprite.raceOrder, plus one when rivalCar.distanceTo(player)
        // exceeds -100.
        if (!raceOver) {
            if (raceType == 1) {
                if (rivalCar.active) {
                    position = 0;
                    if (rivalCar.distanceTo(player) > -100) {
                        position++;
                    }
                } else if (rivalCar.lapDistance() <= 0) {
                    position = 0;
                } else {
                    position = 1;
                }
            } else {
                position = Sprite.raceOrder[rivalCar.rank][2];
                if (rivalCar.active && rivalCar.distanceTo(player) > -100) {
                    position++;
                }
            }
        }
        // The HUD position area is redrawn only when the position changes, and never in race type
        // 2.
        if (lastPosition != position) {
            if (raceType != 2) {
                hudDirty |= 0x10;
            }
            lastPosition = position;
        }
        horizonY = 200 + (cameraLift >> 1);
        cameraShake = 0;
        // cameraHeight moves ticks * 5 / 4096 of the gap to player.height each frame, capped at
        // all of it; a 339-tick frame covers about 41%.
        cameraHeight += Math.min(Math.max(ticks * 5, 0), 4096) * (player.height - cameraHeight) >> 12;
        cameraSegment = player.segment;
        // When the point 640 units plus pullback behind the player falls in the previous segment,
        // yaw and lateral offset come from both segments' curves; otherwise from the player's
        // segment alone, so the camera looks along the road.
        cameraSegmentPos = player.segmentPos - (640 + cameraPullback);
        if (cameraSegmentPos < 0) {
            cameraSegmentPos += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += trackParams[18];
            }
            cameraYaw = -(segmentCurves[player.segment] * player.segmentPos) >> 10;
            cameraX = player.laneX;
            cameraX -= cosTable[512 - cameraYaw & 0x7ff] << 10 >> 12;
            cameraX -= cosTable[512 - (cameraYaw + segmentCurves[player.segment]) & 0x7ff] * player.segmentPos >> 12;
        } else {
            cameraYaw = segmentCurves[player.segment] * (1024 - player.segmentPos) >> 10;
            cameraX = player.laneX - (cosTable[512 - cameraYaw & 0x7ff] * player.segmentPos >> 12);
        }
        if (!cameraLocked) {
            cameraX += cameraShake;
        }
        // Pitch eases toward the camera segment's slope by ticks * 3 / 4096 of the gap per frame.
        cameraPitch += Math.min(Math.max(ticks * 3, 0), 4096) * (segmentSlopes[cameraSegment] - cameraPitch) >> 12;
        // Parallax: the accumulated turn, << 7 and divided by the layer's divisor (trackParams[23]
        // far, [24] near), wraps at 2048 and maps to 0..239 pixels, so a larger divisor scrolls
        // slower.
        int travelled = skyOffsetX + (segmentCurves[player.segment] * player.segmentPos >> 10);
        farScroll = 240 * ((travelled << 7) / trackParams[23] & 0x7ff) >> 11;
        nearScroll = 240 * ((travelled << 7) / trackParams[24] & 0x7ff) >> 11;
        // Vertical layer offsets follow the road's climb and the pitch, again divided per layer,
        // plus cameraLift.
        int climb = skyOffsetY + (segmentSlopes[player.segment] * player.segmentPos >> 10);
        int farLift = ((cosTable[512 - cameraPitch & 0x7ff] << 13) / trackParams[23] >> 12) + cameraLift;
        int nearLift = ((cosTable[512 - cameraPitch & 0x7ff] << 13) / trackParams[24] >> 12) + cameraLift;
        farTop = trackParams[21] + 32 + 20 + 10 + (climb << 2) / trackParams[23] + farLift;
        nearTop = trackParams[22] + 42 + 32 + (climb << 2) / trackParams[24] + nearLift;
        updateShake(ticks);
        // In race type 1 the chase starts once, on the frame the player enters lap 2.
        if (raceType == 1 && player.lap == 2 && player.lap != player.prevLap) {
            startChase();
        }
    }

    /**
     * Draws slices far (7) to near (0) so nearer things cover farther ones, each clipped to the
     * window drawRoad left for it: enclosed sections (flags 0xC0) as ceiling and side walls
     * between consecutive slices, an optional frame with pillars (0x10), scenery shapes,
     * billboards with one visible side, and finally the slice's sprites.
     */
    private static void drawScenery() {
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrevious = 0;
        for (int slice = 7; slice >= 0; slice--) {
            clipRoadView();
            clipRect(sliceClipLeft[slice] + translateX, 60, sliceClipWidth[slice] + translateX, sliceClipBottom[slice] - 60);
            int segment = sliceSegment[slice];
            int x = sliceX[slice];
            int z = sliceZ[slice];
            int y = sliceY[slice];
            int scale = sliceScale[slice];
            int fog;
            if (z > trackParams[7]) {
                fog = (z - trackParams[7] << 8) / (8192 - trackParams[7]);
            } else {
                fog = 0;
            }
            byte flags;
            if ((flags = segmentFlags[segment]) != 0 && (flags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                // The nearest slice covers the whole view.
                if (slice == 0) {
                    left = 0;
                    right = 240;
                    top = 60;
                } else {
                    right = (left = sliceScreenX[slice]) + sliceScreenWidth[slice];
                    top = horizonY - ((y + trackParams[10]) * scale >> 12);
                }
                // Walls and ceiling join this slice to the farther one drawn before; hasPrevious
                // is cleared after a frame so the next piece starts fresh.
                if (hasPrevious != 0) {
                    int wallColor;
                    int ceilingColor;
                    if ((segment & 1) == 0) {
                        wallColor = trackColors[11];
                        ceilingColor = trackColors[13];
                    } else {
                        wallColor = trackColors[12];
                        ceilingColor = trackColors[14];
                    }
                    if (fog > 0) {
                        wallColor = blendColor(trackColors[4], wallColor, fog);
                        ceilingColor = blendColor(trackColors[4], ceilingColor, fog);
                    }
                    int bottom = sliceScreenY[slice + 1];
                    gfx.setColor(ceilingColor);
                    fillClippedRect(left, top, right - left, prevTop - top);
                    gfx.setColor(wallColor);
                    fillClippedRect(left, prevTop, prevLeft - left, bottom - prevTop);
                    fillClippedRect(prevRight, prevTop, right - prevRight, bottom - prevTop);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrevious = 1;
                if ((flags & 0x10) != 0) {
                    // Frame: pillars (right - left) * trackParams[12] / 1024 wide beside the
                    // opening and a beam above it, its height scaled by trackParams[11] /
                    // trackParams[10].
                    int pillar = (right - left) * trackParams[12] >> 10;
                    int base = sliceScreenY[slice];
                    int roof = top - (base - top) * trackParams[11] / trackParams[10];
                    int color = trackColors[15];
                    if (fog > 0) {
                        color = blendColor(trackColors[4], color, fog);
                    }
                    gfx.setColor(color);
                    fillClippedRect(left - pillar, roof, pillar, base - roof);
                    fillClippedRect(right, roof, pillar, base - roof);
                    fillClippedRect(left, roof, right - left, top - roof);
                    hasPrevious = 0;
                }
            }
            short scenery;
            if (((scenery = segmentScenery[segment]) & 0xffff) != 65535 && z > 500 && slice != 0 && slice < 15) {
                int mirrored = (scenery & 0x8000) != 0 ? 1 : 0;
                int id = scenery & 0x7fff;
                int color = 0;
                for (int p = 0; p < sceneryPartCounts[id]; p++) {
                    short[] part;
                    if ((part = sceneryParts[id][p])[0] == 0) {
                        // Kind 0 sets the current color as R << 16 | G << 8 | B, fogged with the
                        // slice.
                        color = part[3] + (part[2] << 8) + (part[1] << 16);
                        if (fog != 0) {
                            color = blendColor(trackColors[4], color, fog);
                        }
                    } else if (part[0] == 1) {
                        int partRight;
                        int partLeft;
                        if (mirrored != 0) {
                            partLeft = (partRight = -part[1] + x) - part[3];
                        } else {
                            partRight = (partLeft = part[1] + x) + part[3];
                        }
                        int partBottom;
                        int partTop = (partBottom = part[2] + y) + part[4];
                        int screenLeft = 120 + (partLeft * scale >> 12);
                        int screenRight = 120 + (partRight * scale >> 12);
                        int screenTop = horizonY - (partTop * scale >> 12);
                        int screenBottom = horizonY - (partBottom * scale >> 12);
                        gfx.setColor(color);
                        fillClippedRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                    } else if (part[0] == 2) {
                        // A point's slice offset comes from the upper bits of its y value and its
                        // height from the low 13 bits; a shape is skipped if any point's slice
                        // lies past the projection or was not projected.
                        int slice1 = slice + (part[2] >> 14);
                        int slice2 = slice + (part[4] >> 14);
                        int slice3 = slice + (part[6] >> 14);
                        if (slice1 < 8 && slice2 < 8 && slice3 < 8) {
                            int scale1 = sliceScale[slice1];
                            int scale2 = sliceScale[slice2];
                            int scale3 = sliceScale[slice3];
                            if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                                int y1 = (part[2] & 0x1fff) + sliceY[slice1];
                                int y2 = (part[4] & 0x1fff) + sliceY[slice2];
                                int y3 = (part[6] & 0x1fff) + sliceY[slice3];
                                int x1;
                                int x2;
                                int x3;
                                if (mirrored != 0) {
                                    x1 = -part[1] + sliceX[slice1];
                                    x2 = -part[3] + sliceX[slice2];
                                    x3 = -part[5] + sliceX[slice3];
                                } else {
                                    x1 = part[1] + sliceX[slice1];
                                    x2 = part[3] + sliceX[slice2];
                                    x3 = part[5] + sliceX[slice3];
                                }
                                int screenX1 = 120 + (x1 * scale1 >> 12);
                                int screenX2 = 120 + (x2 * scale2 >> 12);
                                int screenX3 = 120 + (x3 * scale3 >> 12);
                                int screenY1 = horizonY - (y1 * scale1 >> 12);
                                int screenY2 = horizonY - (y2 * scale2 >> 12);
                                int screenY3 = horizonY - (y3 * scale3 >> 12);
                                gfx.setColor(color);
                                fillTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
                            }
                        }
                    } else if (part[0] == 3) {
                        int slice1 = slice + (part[2] >> 14);
                        int slice2 = slice + (part[4] >> 14);
                        if (slice1 <= 8 && slice2 <= 8) {
                            int scale1 = sliceScale[slice1];
                            int scale2 = sliceScale[slice2];
                            if (scale1 != 0 && scale2 != 0) {
                                int y1 = (part[2] & 0x1fff) + sliceY[slice1];
                                int y2 = (part[4] & 0x1fff) + sliceY[slice2];
                                int x1;
                                int x2;
                                if (mirrored != 0) {
                                    x1 = -part[1] + sliceX[slice1];
                                    x2 = -part[3] + sliceX[slice2];
                                } else {
                                    x1 = part[1] + sliceX[slice1];
                                    x2 = part[3] + sliceX[slice2];
                                }
                                int screenX1 = 120 + (x1 * scale1 >> 12);
                                int screenX2 = 120 + (x2 * scale2 >> 12);
                                int screenY1 = horizonY - (y1 * scale1 >> 12);
                                int screenY2 = horizonY - (y2 * scale2 >> 12);
                                gfx.setColor(color);
                                gfx.drawLine(screenX1, screenY1, screenX2, screenY2);
                            }
                        }
                    }
                }
            }
            short billboard;
            if ((billboard = segmentBillboards[segment]) != -1 && z > 500) {
                if (slice >= 7) {
                    continue;
                }
                // Billboards stand trackParams[13] past the road edge, mirrored to the left with
                // bit 15. The face is the billboard color over black at trackParams[25] / 256; the
                // side toward the camera is mixed with white by [27] when the far right edge
                // projects further right, otherwise with black by [26].
                int flipped = (billboard & 0x8000) != 0 ? 1 : 0;
                int id = billboard & 0x7fff;
                int offset = trackParams[8] + trackParams[13];
                short width = billboardWidths[id];
                if (flipped != 0) {
                    offset = -offset - width;
                }
                int farEdge = offset + width;
                int nearLeft = 120 + ((x + offset) * scale >> 12);
                int nearRight = 120 + ((x + farEdge) * scale >> 12);
                int topNear = horizonY - ((y + billboardHeights[id]) * scale >> 12);
                int bottomNear = horizonY - (y * scale >> 12);
                int nextScale = sliceScale[slice + 1];
                int nextY = sliceY[slice + 1];
                int topFar = horizonY - ((nextY + billboardHeights[id]) * nextScale >> 12);
                int bottomFar = horizonY - (nextY * nextScale >> 12);
                int faceColor = blendColor(billboardColors[id], 0, trackParams[25]);
                if (fog != 0) {
                    faceColor = blendColor(trackColors[4], faceColor, fog);
                }
                gfx.setColor(faceColor);
                fillClippedRect(nearLeft, topNear, nearRight - nearLeft, bottomNear - topNear);
                int farRight = 120 + ((sliceX[slice + 1] + farEdge) * nextScale >> 12);
                int farLeft = 120 + ((sliceX[slice + 1] + offset) * nextScale >> 12);
                if (farRight > nearRight) {
                    int sideColor = blendColor(billboardColors[id], 16777215, trackParams[27]);
                    if (fog != 0) {
                        sideColor = blendColor(trackColors[4], sideColor, fog);
                    }
                    gfx.setColor(sideColor);
                    fillTriangle(nearRight, topNear, farRight, topFar, nearRight, bottomNear);
                    fillTriangle(farRight, topFar, nearRight, bottomNear, farRight, bottomFar);
                } else {
                    int sideColor = blendColor(billboardColors[id], 0, trackParams[26]);
                    if (fog != 0) {
                        sideColor = blendColor(trackColors[4], sideColor, fog);
                    }
                    gfx.setColor(sideColor);
                    fillTriangle(farLeft, topFar, nearLeft, topNear, farLeft, bottomFar);
                    fillTriangle(nearLeft, topNear, farLeft, bottomFar, nearLeft, bottomNear);
                }
            }
            if (slice <= 12) {
                Sprite[] sprites = sliceSprites[slice];
                short count = sliceSpriteCount[slice];
                for (int k = 0; k < count; k++) {
                    sprites[k].draw(gfx);
                }
            }
        }
        clipRoadView();
    }

    /**
     * Fills one slice of a left wall: a triangle between the wall's outer edge at the near and far
     * rows, clipped at clipLeft, solid wall from the clip edge to its inner corner, and ground
     * between the wall and the road when the road edge lies beyond the wall.
     */
    private static void drawLeftWall(int startX, int endX, int nearRoad, int farRoad, int nearY, int farY, int clipLeft,
            int groundColor, int wallColor) {
        int edgeY = nearY;
        int innerX;
        int innerY;
        int outerX;
        if (endX > startX) {
            if (startX < clipLeft) {
                // A near corner left of the clip moves onto the clip line, its row found by linear
                // interpolation along the edge.
                edgeY = farY + (nearY - farY) * (clipLeft - endX) / (startX - endX) + 1;
                startX = clipLeft;
            }
            innerX = startX;
            innerY = farY;
            outerX = endX;
        } else {
            if (endX < clipLeft) {
                endX = clipLeft;
            }
            innerX = endX;
            innerY = nearY;
            outerX = startX;
        }
        int roadEdge;
        if ((roadEdge = Math.max(nearRoad, farRoad)) > clipLeft) {
            if (roadEdge > outerX) {
                gfx.setColor(groundColor);
                gfx.fillRect(innerX, farY, roadEdge - innerX, nearY - farY);
            }
            gfx.setColor(wallColor);
            if (outerX > clipLeft) {
                gfx.fillTriangle(startX, edgeY, endX, farY, innerX, innerY);
            }
            if (innerX > clipLeft) {
                gfx.fillRect(clipLeft, farY, innerX - clipLeft, nearY - farY);
            }
        }
    }

    /**
     * Mirror of drawLeftWall for the right side, clipped at clipRight, with ground from the road
     * edge, kept at or right of clipLeft, outward to the wall.
     */
    private static void drawRightWall(int startX, int endX, int nearRoad, int farRoad, int nearY, int farY, int clipLeft,
            int clipRight, int groundColor, int wallColor) {
        int edgeY = nearY;
        int innerX;
        int outerX;
        int innerY;
        if (endX < startX) {
            if (startX > clipRight) {
                edgeY = farY + (nearY - farY) * (clipRight - endX) / (startX - endX) + 1;
                startX = clipRight;
            }
            innerX = startX;
            outerX = endX;
            innerY = farY;
        } else {
            if (endX > clipRight) {
                endX = clipRight;
            }
            innerX = endX;
            outerX = startX;
            innerY = nearY;
        }
        int roadEdge;
        if ((roadEdge = Math.min(nearRoad, farRoad)) < clipRight) {
            if (roadEdge < outerX) {
                gfx.setColor(groundColor);
                if (roadEdge < clipLeft) {
                    roadEdge = clipLeft;
                }
                gfx.fillRect(roadEdge, farY, innerX - roadEdge, nearY - farY);
            }
            gfx.setColor(wallColor);
            if (outerX < clipRight) {
                gfx.fillTriangle(startX, edgeY, endX, farY, innerX, innerY);
            }
            if (innerX < clipRight) {
                gfx.fillRect(innerX, farY, clipRight - innerX, nearY - farY);
            }
        }
    }

    /**
     * Composes one race frame: projects and draws the road, fills the remaining sky window with
     * the two parallax layers down to roadTop, puts active sprites into slices, draws scenery and
     * sprites, and at speed stage 3 adds spark lines.
     */
    private static void drawRaceView() {
        projectRoad();
        clipRoadView();
        drawRoad();
        int nearHeight = nearBackground.getHeight();
        int nearBottom;
        // The near layer is cut off at the road's top edge.
        if ((nearBottom = nearTop + nearHeight) > roadTop) {
            nearHeight = roadTop - nearTop;
            nearBottom = roadTop;
        }
        if (sliceClipWidth[8] > 0) {
            clipRoadView();
            clipRect(sliceClipLeft[8] + translateX, 60, sliceClipWidth[8] + translateX, 296);
            int farHeight = farBackground.getHeight();
            int farBottom;
            if ((farBottom = farTop + farHeight) > roadTop) {
                farHeight = roadTop - farTop;
                farBottom = roadTop;
            }
            if (farTop > 60) {
                gfx.setColor(trackColors[0]);
                gfx.fillRect(0, 60, 240, Math.min(farTop, roadTop) - 60);
            }
            if (farBottom < nearBottom) {
                gfx.setColor(trackColors[1]);
                fillClippedRect(0, farBottom, 240, nearBottom - farBottom);
            } else {
                farHeight = nearBottom - farTop;
            }
            if (farHeight > 0) {
                // Each layer wraps with two region draws: the image's left part shifted right by
                // the scroll, and its remainder placed at the left edge.
                gfx.drawRegion(farBackground, 0, 0, 240 - farScroll, farHeight, 0, farScroll, farTop, 0);
                gfx.drawRegion(farBackground, 240 - farScroll, 0, farScroll, farHeight, 0, 0, farTop, 0);
            }
            if (nearHeight > 0) {
                gfx.drawRegion(nearBackground, 0, 0, 240 - nearScroll, nearHeight, 0, nearScroll, nearTop, 0);
                gfx.drawRegion(nearBackground, 240 - nearScroll, 0, nearScroll, nearHeight, 0, 0, nearTop, 0);
            }
            if (nearBottom < roadTop) {
                gfx.setColor(trackColors[3]);
                gfx.fillRect(0, nearBottom, 240, roadTop - nearBottom);
            }
        }
        // Bonuses are not drawn during a crash.
        if (!crashing) {
            for (int k = 0; k < 32; k++) {
                addToSlice(bonuses[k]);
            }
        }
        addToSlice(trafficCar);
        if (rivalCar.rank >= 0) {
            addToSlice(rivalCar);
        }
        addToSlice(player);
        drawScenery();
        if (!crashing && player.speedStage > 1) {
            clipRoadView();
            clipRect(1, 61, 238, 234);
            for (int k = 0; k < 5; k++) {
                if (speedLines[k][0] >= 624 && speedLines[k][0] <= 1416) {
                    gfx.setColor(trackColors[7]);
                } else {
                    gfx.setColor(trackColors[8]);
                }
            }
            resetSpeedLines();
            if (player.speedStage > 2) {
                // A pattern chosen every other frame picks which spark triples to draw; each line
                // runs from near the car toward row 296 minus its offset along the line through
                // (120, 125). Example: a start at (100, 200) ending on row 280 ends at x 79.
                int pattern = frameCount >> 1 & 7;
                int[] sparks = sparkPatterns[pattern];
                for (int k = 0; k < sparks.length; k++) {
                    int base = sparks[k] * 3;
                    int startX = sparkOffsets[base] + player.screenX - player.steer * 15;
                    int startY = sparkOffsets[base + 1] + player.screenY;
                    int endY = 296 - sparkOffsets[base + 2];
                    int endX;
                    // Avoids dividing by zero when a start lies on row 125.
                    if (startY == 125) {
                        endX = startX;
                    } else {
                        endX = 120 - ((120 - startX << 12) / (125 - startY) * (125 - endY) >> 12);
                    }
                    gfx.setColor(14600869);
                    gfx.drawLine(startX, startY, endX, endY);
                }
            }
        }
    }

    /**
     * Puts an active sprite into the slice of its segment relative to the first projected slice,
     * provided isInSlice agrees and it lies before slice 7 or, in slice 7, below the camera's
     * segment position. A slice holds at most ten sprites; cars (types 1 and 5) are also listed in
     * sliceCars.
     */
    private static void addToSlice(Sprite sprite) {
        if (!sprite.active) {
            return;
        }
        int slice;
        if ((slice = sprite.segment - sliceSegment[0]) < 0) {
            slice += trackParams[18];
        }
        if ((slice < 7 || slice == 7 && sprite.segmentPos < cameraSegmentPos) && sprite.isInSlice(slice)) {
            short count = sliceSpriteCount[slice];
            Sprite[] sprites = sliceSprites[slice];
            int insert = 0;
            if (count < sprites.length) {
                // keep the slice sorted from far to near
                for (; insert < count && sprites[insert].segmentPos >= sprite.segmentPos; insert++) {}
                for (int k = count; k > insert; k--) {
                    sprites[k] = sprites[k - 1];
                }
                sprites[insert] = sprite;
                sliceSpriteCount[slice]++;
            }
            if (sprite.type == 1 || sprite.type == 5) {
                sliceCars[slice][sliceCarCount[slice]] = sprite;
                sliceCarCount[slice]++;
            }
        }
    }

    /**
     * menuLocked starts true, which lets keys 5 and 13 confirm in menuInput.
     */
    private static void initMenus() {
        menuCursor = new int[10];
        menuChanged = new boolean[10];
        menuLocked = true;
    }

    private static void resetMenus(int menu) {
        for (int k = 0; k < 10; k++) {
            menuCursor[k] = 0;
            menuChanged[k] = false;
        }
        menuLocked = true;
    }

    /**
     * Moves a cursor on key release: prevKey and nextKey step it, wrapping only if wrap is set,
     * and return the new position; while menuLocked, releasing key 5 or 13 returns count, which
     * callers take as confirm. Otherwise returns -1.
     */
    private static int menuInput(int menu, int count, int prevKey, int nextKey, boolean wrap) {
        if (menuLocked && (keys[5] < 0 || keys[13] < 0)) {
            return count;
        }
        if (keys[prevKey] < 0) {
            if (menuCursor[menu] == 0) {
                if (wrap) {
                    menuCursor[menu] = count - 1;
                }
            } else {
                menuCursor[menu] = menuCursor[menu] - 1;
            }
            menuChanged[menu] = true;
            return menuCursor[menu];
        }
        if (keys[nextKey] < 0) {
            if (menuCursor[menu] == count - 1) {
                if (wrap) {
                    menuCursor[menu] = 0;
                }
            } else {
                menuCursor[menu] = menuCursor[menu] + 1;
            }
            menuChanged[menu] = true;
            return menuCursor[menu];
        }
        return -1;
    }

    /**
     * Reads rawKeys, so it reacts on the one frame a release is recorded: nextKey and prevKey move
     * the wrapped selection of slot menu, and a release of selectKey returns -1 as confirm;
     * otherwise it returns the selection. With count 6, next from 5 gives 0 and prev from 0 gives
     * (0 + 6 - 1) % 6 = 5.
     */
    private static int menuSelect(int menu, int count, int nextKey, int prevKey, int selectKey) {
        if (rawKeys[nextKey] < 0) {
            menuSelection[menu] = (byte) ((menuSelection[menu] + 1) % count);
        }
        if (rawKeys[prevKey] < 0) {
            menuSelection[menu] = (byte) ((menuSelection[menu] + count - 1) % count);
        }
        if (rawKeys[selectKey] < 0) {
            return -1;
        }
        return menuSelection[menu];
    }

    /**
     * Hint icons at the bottom corners, right icon first; a negative frame hides that side.
     */
    private static void drawSoftKeys(int rightIcon, int leftIcon) {
        if (leftIcon >= 0) {
            hintSprite.drawFrame(gfx, 20, 306, leftIcon);
        }
        if (rightIcon >= 0) {
            hintSprite.drawFrame(gfx, 220, 306, rightIcon);
        }
    }

    /**
     * Draws the base car frame with one overlay per visual part 4–8, frame 4 * part + level + 1,
     * then a second view at (60, 78) with frame 21 and overlays 22 + 4 * part + level for parts
     * fitted above level 0.
     */
    private static void drawGarageCar(Graphics graphics, int car, int x, int y) {
        garageCars[car].drawFrame(graphics, x, y, 0);
        for (int part = 0; part < 5; part++) {
            int frame = 4 * part + installedParts[selectedCar * 9 + part + 4] + 1;
            garageCars[car].drawFrame(graphics, x, y, frame);
        }
        garageCars[car].drawFrame(graphics, 60, 78, 21);
        for (int part = 0; part < 5; part++) {
            if (installedParts[9 * car + 4 + part] > 0) {
                int frame = 22 + 4 * part + installedParts[9 * car + 4 + part];
                garageCars[car].drawFrame(graphics, 60, 78, frame);
            }
        }
    }

    /**
     * Draws value's decimal digits from frames firstFrame + digit. A first pass moves x right by
     * the digits' total width, or half of it with flag 1, and flag 8 skips it; digits are then
     * drawn from the last one leftward, using digitWidth when positive or else each frame's width.
     * Example: 345 with digitWidth 8 draws 5, 4, 3 at x + 24, x + 16, x + 8.
     */
    private static void drawNumber(Graphics graphics, Sprite sprite, int value, int firstFrame, int digitWidth, int x,
            int y, int flags) {
        int rest = value;
        int useFixed = digitWidth > 0 ? 1 : 0;
        do {
            int digit = rest % 10;
            rest /= 10;
            if ((flags & 1) != 0) {
                if (useFixed != 0) {
                    x += digitWidth >> 1;
                } else {
                    x += sprite.sheet.frameWidth(firstFrame + digit) >> 1;
                }
            } else if ((flags & 8) == 0) {
                if (useFixed != 0) {
                    x += digitWidth;
                } else {
                    x += sprite.sheet.frameWidth(firstFrame + digit);
                }
            }
        } while (rest != 0);
        int remaining = value;
        do {
            int digit = remaining % 10;
            remaining /= 10;
            sprite.drawPart(graphics, x, y, firstFrame + digit);
            if ((flags & 8) != 0) {
                if (useFixed != 0) {
                    x -= digitWidth;
                } else {
                    x -= sprite.sheet.frameWidth(firstFrame + digit);
                }
            } else if (useFixed != 0) {
                x -= digitWidth;
            } else {
                x -= sprite.sheet.frameWidth(firstFrame + digit);
            }
        } while (remaining != 0);
    }

    /**
     * Sets the color and clips to the rectangle before filling; the clip stays there, so callers
     * reset it with setClip.
     */
    private static void fillRect(int color, int x, int y, int width, int height) {
        gfx.setColor(color);
        setClip(x, y, width, height);
        gfx.fillRect(x, y, width, height);
    }

    /**
     * Computes tick, then runs the current state's handler for one frame. Racing states 35–39 open
     * the pause menu when the game resumes or key 13 is pressed, remembering the state to return
     * to.
     */
    private static void updateState() {
        if (resumed) {
            tick = 341;
        } else {
            tick = (frameDelta << 12) / 1000;
        }
        if (state >= 35 && state != 40 && (resumed || isKeyPressed(13))) {
            returnState = state;
            setState(28);
            clearKeys();
        }
        stateTime[state] += frameDelta;
        stateColors[state] = 16777215;
        gfx.setColor(stateColors[state]);
        switch (state) {
            // States here: 0 shutdown, 1 setup, 2 splash, 4 story, 5 career prompt, 6 story
            // loading, 7 shop, 8 menu loading, 9 pre-race setup, 10 sound prompt, 11 press start,
            // 12 main menu, 13 exit prompt, 14 options, 15 help, 16 about, 25 race start delay, 26
            // race loading, 27 race end, 28 pause, 29 quit prompt, 30 car select, 31 showroom
            // loading, 32 tuning, 33 track-select loading, 34 track select, 35 racing, 36 crash,
            // 37 snapshot, 38 intro, 39 respawn.
            case 0:
                updateShutdown();
                return;
            case 1:
                initGame();
                initSounds();
                try {
                    tempImage = Image.createImage("/cmcc");
                } catch (Exception e) {}
                timer = now;
                setState(2);
                return;
            case 2:
                updateSplash();
                return;
            case 4:
                updateStory();
                break;
            case 5:
                updateCareerPrompt(0);
                return;
            case 6:
                updateStoryLoading();
                return;
            case 7:
                updateShopMenu();
                drawShopMenu();
                return;
            case 8:
                // On entry frees menu images and starts at step 0; each frame draws the tip screen
                // and runs one loadMenuStep, then starts the menu song and goes to returnState.
                if (stateInit) {
                    pickTip();
                    unloadMenu();
                    System.gc();
                    loadStep = 0;
                    stateInit = false;
                }
                fillRect(0, 0, 0, 240, 320);
                drawLoadingScreen(28);
                if (loadMenuStep()) {
                    playMusic(7);
                    clearKeys();
                    returnToState();
                    return;
                }
                break;
            case 9:
                // Sets difficulty and frees the menus before going on; setState(9, 26) continues
                // with race loading.
                difficulty = 40;
                unloadMenu();
                returnToState();
                return;
            case 10:
                updateSoundPrompt();
                return;
            case 11:
                updatePressStart();
                return;
            case 12:
                updateMainMenu();
                return;
            case 13:
                updateExitConfirm();
                return;
            case 14:
                updateOptions();
                return;
            case 15:
                updateHelp();
                return;
            case 16:
                updateAbout();
                return;
            case 23:
                return;
            case 25:
                updateRaceStart();
                return;
            case 26:
                updateRaceLoading();
                return;
            case 27:
                // Race end: frees the race; a won career race advances careerProgress and shows
                // the next story part while below maxLevel, and every other outcome returns to the
                // main menu through the menu loader.
                unloadRace();
                fillClippedRect(0, 0, 240, 320);
                if (raceWon) {
                    if (playMode == 1) {
                        updateCareerResult();
                        if (careerProgress < maxLevel) {
                            careerProgress++;
                            setState(6);
                            return;
                        }
                        setState(8, 12);
                        return;
                    }
                    setState(8, 12);
                    return;
                }
                if (raceOver && !raceAborted) {
                    setState(8, 12);
                    return;
                }
                setState(8, 12);
                return;
            case 28:
                updatePauseMenu();
                return;
            case 29:
                updateQuitConfirm();
                return;
            case 30:
                updateCarSelect();
                drawCarSelect();
                return;
            case 31:
                loadShowroomStep();
                drawShowroomLoading();
                return;
            case 32:
                updateTuning();
                drawTuning();
                return;
            case 33:
                updateTrackLoading();
                drawLoadingScreen(28);
                return;
            case 34:
                updateTrackSelect();
                drawTrackSelect();
                return;
            case 35:
                updateRacing();
                return;
            case 36:
                updateCrash();
                return;
            case 37:
                {
                    // Draws the race view into the snapshot image once: gfx is swapped for the
                    // image's Graphics, translated so the area ending at row 296 and centered on x
                    // 120 lands in the image, then restored before racing resumes.
                    Graphics screen = gfx;
                    gfx.setColor(16777215);
                    gfx.setClip(0, 60, 240, 236);
                    fillClippedRect(0, 60, 240, 236);
                    gfx = snapshot.getGraphics();
                    gfx.translate(-(120 - snapshot.getWidth() / 2), -(296 - snapshot.getHeight()));
                    drawRaceView();
                    gfx.translate(120 - snapshot.getWidth() / 2, 296 - snapshot.getHeight());
                    gfx = screen;
                    snapshotPending = false;
                    cameraLocked = false;
                    setState(35);
                    return;
                }
            case 38:
                updateIntro();
                return;
            case 39:
                updateRespawn();
                return;
            case 40:
                peakFrameTime = Math.max(frameDelta, peakFrameTime);
                return;
            default:
                break;
        }
    }

    /**
     * Two-choice prompt: confirm or key 13 goes to story loading, option 0 first restarting the
     * career at progress 0; key 14 returns to the main menu.
     */
    private static void updateCareerPrompt(int unused) {
        setClip(0, 0, 240, 320);
        fillRect(0, 0, 0, 240, 320);
        if (stateInit) {
            pickTip();
            menuCursor[7] = 0;
            stateInit = false;
        }
        setClip(0, 0, 240, 320);
        fillRect(0, 0, 0, 240, 320);
        drawText(gfx, 9, 120, 160, 12, 3);
        drawText(gfx, 10, 120, 172, 12, 3);
        drawCursor(87, menuSelection[0] == 0 ? 159 : 172, 67);
        drawSoftKeys(3, 4);
        if (menuSelect(0, 2, 2, 1, 5) >= 0 && !isKeyPressed(13)) {
            if (isKeyPressed(14)) {
                setState(12);
            }
            return;
        }
        switch (menuSelection[0]) {
            case 0:
                careerProgress = 0;
                break;
            default:
                break;
        }
        setState(6);
    }

    /**
     * One racing frame: decides whether the race is over, runs the slow motion, message, combo,
     * nitro cooldown and pullback timers, updates and draws the race, handles the finish sequence,
     * then draws the HUD.
     */
    private static void updateRacing() {
        // Over when the player passes the last lap, in race type 3 when slow motion has ended and
        // the first raceOrder value is at or below 0, or in race type 2 when targetsHit reaches
        // goldGoal.
        raceOver = player.lap > lapCount || raceType == 3 && slowMotionTimer <= 0 && Sprite.raceOrder[0][0] <= 0
                || raceType == 2 && targetsHit >= goldGoal;
        // Slow motion divides tick by three for everything after this point; when it ends,
        // stateInit makes drawHud redraw fully.
        if (slowMotionTimer > 0) {
            slowMotionTimer -= tick;
            if (slowMotionTimer <= 0) {
                stateInit = true;
                slowMotion = false;
            } else {
                tick /= 3;
                slowMotion = true;
            }
        }
        if (introTimer > 0) {
            introTimer -= tick;
            if (introTimer <= 0) {
                stateInit = true;
            }
        }
        updateMessage();
        // When the combo timer runs out the combo pays its tier from comboScores and resets.
        if (comboTimer > 0) {
            comboTimer -= tick;
            if (comboTimer <= 0) {
                int tier = 0;
                for (; comboPoints > comboScores[tier] && tier < comboScores.length - 1; tier++) {}
                raceCash += comboScores[tier];
                raceStats[13] += comboScores[tier] - comboPoints;
                hudFlags |= 0x40;
                comboPoints = 0;
            }
        }
        if (!slowMotion && nitroCooldown > 0) {
            nitroCooldown -= tick;
        }
        if (cameraPullback > 0) {
            cameraPullback -= 200 * tick >> 12;
            cameraPullback = Math.max(cameraPullback, 0);
        }
        updateRace(tick);
        // The image captured by state 37 turns gray on the next racing frame.
        if (snapshotPending) {
            grayscale(snapshot, 4096);
            snapshotPending = false;
        }
        drawRaceView();
        // The banner slides down from 42 pixels above while bonusTimer is above 12288, and right
        // by up to 142 pixels in its last 4096 ticks.
        if (bonusTimer > 0) {
            bonusTimer -= tick;
            clipRoadView();
            int slideX = 0;
            int slideY = 0;
            if (bonusTimer < 4096) {
                slideX = (4096 - bonusTimer) * 142 / 4096;
            } else if (bonusTimer > 12288) {
                slideY = (bonusTimer - 12288) * 42 / 4096;
            }
            gfx.setColor(16777215);
            fillClippedRect(98 + slideX, 38 - slideY, snapshot.getWidth() + 4, 64);
            fillClippedRect(98 + slideX, 38 - slideY + 60 + 4, 74, 12);
        }
        // value = target + (value - target) * cameraBlend / 6144, so at cameraBlend 3072 half of
        // the gap remains.
        if (cameraBlend > 0) {
            cameraBlend -= tick;
            if (cameraBlend < 0) {
                cameraBlend = 0;
            }
            int targetDistance;
            cameraDistance = (targetDistance = cameraDistances[player.speedStage])
                    + (cameraDistance - targetDistance) * cameraBlend / 6144;
            int targetFocal;
            focalLength = (targetFocal = focalLengths[player.speedStage]) + (focalLength - targetFocal) * cameraBlend / 6144;
            int targetLift;
            cameraLift = (targetLift = cameraLifts[player.speedStage]) + (cameraLift - targetLift) * cameraBlend / 6144;
        }
        if (raceOver) {
            // Win rules: type 1 position 0, type 2 at least bronzeGoal targets, type 0 places 0–2,
            // type 3 the first raceOrder value at 0 or below, type 4 raceCash reaching scoreGoal.
            raceWon = false;
            if (raceType == 1) {
                raceWon = position == 0;
            } else if (raceType == 2) {
                raceWon = targetsHit >= bronzeGoal;
            } else if (raceType == 0) {
                raceWon = position <= 2;
            } else if (raceType == 3) {
                raceWon = Sprite.raceOrder[0][0] <= 0;
            } else if (raceType == 4) {
                raceWon = raceCash >= scoreGoal;
            }
            // Song 9 on a win, 8 otherwise, played once through.
            playMusic(raceWon ? 9 : 8, 1);
            clipRoadView();
            gfx.setColor(0);
            if (raceWon) {
                hudSprite.drawFrame(gfx, 120, 160, 14);
            } else if (raceType != 1) {
                hudSprite.drawFrame(gfx, 120, 160, 23);
            }
            // Waits until the player has stopped and then 20480 more ticks, five seconds, before
            // paying and going to state 27. Only a win pays: type 2 by medal goal, type 0
            // placePrizes for places 0–2, type 3 a flat 5000, type 1 nothing extra.
            if (player.speed == 0) {
                if (finishTimer > 20480L) {
                    if (raceWon) {
                        if (raceType == 1) {
                            // a won chase pays no prize
                        } else if (raceType == 2) {
                            if (targetsHit >= goldGoal) {
                                raceCash += 10000;
                                raceStats[0] += 10000;
                            } else if (targetsHit >= silverGoal) {
                                raceCash += 5000;
                                raceStats[0] += 5000;
                            } else if (targetsHit >= bronzeGoal) {
                                raceCash += 2500;
                                raceStats[0] += 2500;
                            }
                        } else if (raceType == 0) {
                            if (position < 3) {
                                raceCash += placePrizes[position];
                                raceStats[0] += placePrizes[position];
                            }
                        } else if (raceType == 3 && raceWon) {
                            raceCash += 5000;
                            raceStats[0] += 5000;
                        }
                        // The race's cash joins the saved money only here, after a win.
                        raceStats[16] = raceCash;
                        money += raceCash;
                        System.out.println("\u589e\u52a0s_raceCash: " + raceCash);
                        System.out.println("\u73b0\u5728s_money: " + money);
                    }
                    setState(27);
                    return;
                }
                finishTimer += tick;
            }
        }
        setTranslation(0, 0);
        // During slow motion the top and bottom bars are blanked instead of the HUD being drawn.
        if (introTimer <= 0) {
            if (slowMotion) {
                setClip(0, 0, 240, 320);
                fillRect(0, 0, 0, 240, 60);
                fillRect(0, 0, 296, 240, 24);
            } else {
                drawHud();
            }
        }
        // nitroPrevious climbs toward nitro by tick * gain / slowMotionTimer per frame, closing
        // the gap as slow motion ends: a gain of 1000 with 4096 ticks left adds 83 in a 341-tick
        // frame.
        if (slowMotion && introTimer <= 0) {
            nitroShown = nitro;
            nitroTarget = nitro;
            int gain;
            if ((gain = nitroShown - nitroPrevious) > 0) {
                nitroPrevious += tick * gain / slowMotionTimer;
            }
            if (nitroPrevious > nitroShown) {
                nitroPrevious = nitroShown;
            }
            drawNitroBar(75, 76, 75);
        }
        stateInit = false;
    }

    /**
     * Short wait before loading a race: with music off it sets 2048 ticks on a fresh entry;
     * otherwise timer is set to tick and runs out at once. Then state 9, with race loading (26)
     * next.
     */
    private static void updateRaceStart() {
        if (soundOff > 0) {
            if (stateInit && lastStateChanged) {
                stateInit = false;
                timer = 2048L;
            }
        } else {
            timer = tick;
        }
        timer -= tick;
        if (timer <= 0L) {
            loadSubStep = 0;
            setState(9, 26);
        }
    }

    /**
     * Black screen until respawnDelay runs out, then the player is put back at its lap, segment
     * and position with crash, boost and effects cleared, and the saved state resumes.
     */
    private static void updateRespawn() {
        gfx.setColor(0);
        setClip(0, 0, 240, 320);
        gfx.fillRect(0, 0, 240, 320);
        respawnDelay -= tick;
        if (respawnDelay < 0) {
            player.placeOnTrack(player.lap, player.segment, player.segmentPos, 0);
            cameraX = player.laneX;
            player.respawning = false;
            player.crashed = false;
            player.crashTimer = 0;
            Sprite.boostTime = 0;
            Sprite.lastHit = -1;
            Sprite.resetEffects();
            returnToState();
        }
    }

    /**
     * Pre-race sequence in timed phases: phase 0 eases the camera in over 6144 ticks, phases 1–4
     * wait 2457 ticks each, phase 3 also until the countdown animation finishes, and phase 5
     * starts the race in state 35. Holding key 5 or 1 revs the car toward 1.5 times the first
     * speed step; otherwise its speed decays.
     */
    private static void updateIntro() {
        introTime += tick;
        Sprite.updateAll(tick);
        switch (introPhase) {
            case 0:
                {
                    cameraDistance = 300;
                    // Quadratic ease: at introTime 3072 remaining is 2048 and ease 1024, so the
                    // distance is 300 + 200 = 500.
                    int remaining = 4096 - (introTime << 12) / 6144;
                    int ease = remaining * remaining >> 12;
                    cameraDistance += 800 * ease >> 12;
                    cameraDistance = Math.max(300, cameraDistance);
                    player.speedStage = 0;
                    if (introTime > 6144) {
                        introTime = 0;
                        introPhase++;
                    }
                    break;
                }
            case 1:
                cameraDistance = 300;
                if (introTime > 2457) {
                    introTime = 0;
                    introPhase++;
                }
                break;
            case 2:
                cameraDistance = 300;
                if (introTime > 2457) {
                    introTime = 0;
                    introPhase++;
                }
                break;
            case 3:
                cameraDistance = 300;
                if (introTime > 2457 && countdownSprite.finished) {
                    introTime = 0;
                    introPhase++;
                }
                break;
            case 4:
                player.speedStage = 1;
                if (introTime > 2457) {
                    introTime = 0;
                    introPhase++;
                }
                break;
            case 5:
                player.speed = 0;
                Sprite.startRace();
                setState(35);
                hudFlags |= 0x40000;
                break;
            default:
                break;
        }
        drawRaceView();
        drawHud();
        if (introPhase > 0) {
            clipRoadView();
            countdownSprite.animate();
            countdownSprite.draw(gfx);
            if (35 == state) {
                countdownSheet.refresh();
            }
        }
        int previousSpeed = player.speed;
        int shiftSpeed = player.speedSteps[1];
        if (keys[5] <= 0 && keys[1] <= 0) {
            // Speed falls by min(tick * 3, 4096) / 4096 of itself per frame.
            player.speed = player.speed + (Math.min(Math.max(tick * 3, 0), 4096) * -player.speed >> 12);
        } else {
            if (keys[5] == 1 || keys[1] == 1) {
                Sprite.spawnEffect(16, 4096, false, 10);
            }
            player.accelerate(tick);
            player.speed = player.speed + (Math.min(Math.max(tick * 3, 0), 4096) * (shiftSpeed * 150 / 100 - player.speed) >> 12);
        }
        // Crossing the first speed step upward or downward raises different hudFlags bits.
        if (previousSpeed < shiftSpeed && player.speed >= shiftSpeed) {
            hudFlags |= 0x20000;
            return;
        }
        if (previousSpeed >= shiftSpeed && player.speed < shiftSpeed) {
            hudFlags |= 0x40000;
        }
    }

    /**
     * Lets the crash play for 14336 ticks, 3.5 seconds, then schedules a respawn (state 39,
     * returning to 35) after 400 ticks, halves raceCash, and moves the rival near the player when
     * it is active, not crashed, not in AI states 2 or 3 and within 10000 units.
     */
    private static void updateCrash() {
        stopShake();
        crashTime += tick;
        drawRaceView();
        if (crashTime >= 14336) {
            setTranslation(0, 0);
            keys[5] = 0;
            driftTime = 0;
            crashing = false;
            respawnDelay = 400;
            setState(39, 35);
            // Example: 5001 cash loses 2500 and keeps 2501.
            int penalty = raceCash >> 1;
            raceCash -= penalty;
            raceStats[14] -= penalty;
            raceStats[15]++;
            if (rivalCar.active && !rivalCar.crashed && rivalCar.aiState != 3 && rivalCar.aiState != 2
                    && Math.abs(player.distanceTo(rivalCar)) < 10000) {
                rivalCar.placeNear(player, 10240);
                rivalCar.aiTimer = 0;
            }
            if (raceType == 1 && player.lap < 2) {
                rivalDistance += 30;
            }
        }
        if (crashing) {
            setTranslation(0, 0);
        }
    }

    /**
     * Confirms the pause action held in menuSelection[12]: option 0 returns to pause; option 1
     * carries it out, 1 reloading the race, 3 ending it through state 27, 4 shutting down. Key 14
     * also returns to pause.
     */
    private static void updateQuitConfirm() {
        if (stateInit) {
            pickTip();
            drawRaceView();
            drawHud();
            menuCursor[1] = 0;
            menuChanged[1] = true;
            stateInit = false;
        }
        setClip(0, 0, 240, 320);
        gfx.setColor(trackColors[9]);
        fillClippedRect(40, 79, 160, 68);
        gfx.setColor(16777215);
        gfx.drawRect(40, 79, 159, 67);
        drawText(gfx, 3, 120, 94, 12, 3);
        drawText(gfx, 2, 120, 107, 12, 3);
        menuChanged[1] = false;
        if (menuSelect(13, 2, 2, 1, 5) < 0 || isKeyPressed(13)) {
            switch (menuSelection[13]) {
                case 0:
                    setState(28);
                    break;
                case 1:
                    switch (menuSelection[12]) {
                        case 1:
                            setState(26);
                            break;
                        case 3:
                            setState(27);
                            break;
                        case 4:
                            setState(0);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        if (isKeyPressed(14)) {
            setState(28);
        }
        drawCursor(81, 95 + menuSelection[13] * 13, 82);
    }

    /**
     * Pause menu with five entries: 0 resumes the saved state and restarts the track song, 2
     * toggles music, and 1, 3 and 4 go through the quit prompt, which acts on this menu's
     * selection. On entry it draws the race view and HUD once beneath the box and stops the music.
     */
    private static void updatePauseMenu() {
        if (stateInit) {
            pickTip();
            drawRaceView();
            drawHud();
            menuCursor[0] = 0;
            menuChanged[0] = true;
            stateInit = false;
            helpPage = 0;
            stateInit = false;
            stopMusic();
        }
        setClip(0, 0, 240, 320);
        fillRect(2398420, 40, 79, 160, 68);
        gfx.setColor(16777215);
        gfx.drawRect(40, 79, 159, 67);
        setClip(0, 0, 240, 320);
        drawText(gfx, 45, 120, 86, 12, 3);
        drawText(gfx, 46, 120, 99, 12, 3);
        // Text 47 or 48 shows the current sound setting.
        drawText(gfx, 47 + soundOff, 120, 112, 12, 3);
        drawText(gfx, 49, 120, 125, 12, 3);
        drawText(gfx, 50, 120, 138, 12, 3);
        if (menuSelect(12, 5, 2, 1, 5) < 0 || isKeyPressed(13)) {
            switch (menuSelection[12]) {
                case 0:
                    {
                        returnToState();
                        clearKeys();
                        int track;
                        if (playMode == 1) {
                            track = careerProgress % 13;
                        } else {
                            track = selectedTrack;
                        }
                        playMusic(trackSongs[track], -1);
                        break;
                    }
                case 1:
                    setState(29);
                    break;
                case 2:
                    soundOff = (soundOff + 1) % 2;
                    if (soundOff == 1) {
                        stopMusic();
                    }
                    break;
                case 3:
                    setState(29);
                    break;
                case 4:
                    setState(29);
                    break;
                default:
                    break;
            }
        }
        drawCursor(81, 85 + menuSelection[12] * 13, 82);
    }

    /**
     * About screen: title text 30 and body entries 31–38 over a background loaded on demand and
     * dropped when key 14 leaves.
     */
    private static void updateAbout() {
        if (menuBackground == null) {
            try {
                menuBackground = Image.createImage("/mbg");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (stateInit) {
            pickTip();
            helpPage = 0;
            if (lastStateChanged) {
                menuCursor[0] = 0;
            }
            menuChanged[0] = true;
            stateInit = false;
            setClip(0, 0, 240, 320);
        }
        setClip(0, 0, 240, 320);
        gfx.drawImage(menuBackground, 0, 0, 0);
        drawText(gfx, 30, 120, 37, 99, 3);
        for (int line = 0; line < 8; line++) {
            // Stops at the last about entry.
            if (31 + helpPage * 8 + line <= 38) {
                drawText(gfx, 31 + helpPage * 8 + line, 120, 49 + line * 13 + 26, 99, 3);
            }
        }
        drawSoftKeys(3, -1);
        if (isKeyPressed(14)) {
            menuBackground = null;
            setState(12);
        }
        if (isKeyPressed(13) || isKeyPressed(5)) {
            helpPage = (helpPage + 1) % 1;
        }
    }

    /**
     * Help screen: title text 11 and up to eight lines per page from entries 12–29; keys 13 or 5
     * cycle the three pages.
     */
    private static void updateHelp() {
        if (menuBackground == null) {
            try {
                menuBackground = Image.createImage("/mbg");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (stateInit) {
            pickTip();
            helpPage = 0;
            if (lastStateChanged) {
                menuCursor[0] = 0;
            }
            menuChanged[0] = true;
            stateInit = false;
            setClip(0, 0, 240, 320);
        }
        setClip(0, 0, 240, 320);
        gfx.drawImage(menuBackground, 0, 0, 0);
        gfx.setClip(0, 0, 240, 320);
        drawText(gfx, 11, 120, 37, 99, 3);
        for (int line = 0; line < 8; line++) {
            if (12 + helpPage * 8 + line <= 29) {
                drawText(gfx, 12 + helpPage * 8 + line, 120, 49 + line * 13 + 26, 99, 3);
            }
        }
        drawSoftKeys(3, -1);
        hintSprite.drawFrame(gfx, 20, 306, 0);
        if (isKeyPressed(14)) {
            menuBackground = null;
            setState(12);
        }
        if (isKeyPressed(13) || isKeyPressed(5)) {
            helpPage = (helpPage + 1) % 3;
        }
    }

    /**
     * Two options: 0 toggles music, starting the menu song when turned on; 1 resets all progress
     * (parts, cars, colors, career, money) and saves at once.
     */
    private static void updateOptions() {
        if (menuBackground == null) {
            try {
                menuBackground = Image.createImage("/mbg");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (stateInit) {
            pickTip();
            menuChanged[0] = true;
            stateInit = false;
            setClip(0, 0, 240, 320);
        }
        gfx.setClip(0, 0, 240, 320);
        gfx.drawImage(menuBackground, 0, 0, 0);
        drawText(gfx, 4, 120, 37, 12, 3);
        drawText(gfx, 6 + soundOff, 120, 109, 12, 3);
        drawText(gfx, 8, 120, 123, 12, 3);
        drawSoftKeys(3, 4);
        if (menuSelect(11, 2, 2, 1, 5) < 0 || isKeyPressed(13)) {
            switch (menuSelection[11]) {
                case 0:
                    soundOff = (soundOff + 1) % 2;
                    if (soundOff == 1) {
                        stopMusic();
                        break;
                    }
                    playMusic(7);
                    break;
                case 1:
                    {
                        for (int k = 0; k < installedParts.length; k++) {
                            installedParts[k] = 0;
                        }
                        for (int k = 0; k < ownedParts.length; k++) {
                            ownedParts[k] = 0;
                        }
                        ownedCars = 1;
                        selectedCar = 0;
                        for (int k = 0; k < carColors.length; k++) {
                            carColors[k] = 0;
                        }
                        careerProgress = 0;
                        money = 0;
                        saveOrLoad(true);
                        break;
                    }
                default:
                    break;
            }
        }
        if (isKeyPressed(14)) {
            menuBackground = null;
            setState(12);
        }
        drawCursor(87, menuSelection[11] == 0 ? 109 : 122, 67);
    }

    /**
     * Option 1 ends the game with state -1; option 0 or key 14 returns to the main menu.
     */
    private static void updateExitConfirm() {
        if (stateInit) {
            pickTip();
            if (menuCursor[1] >= 2) {
                menuCursor[1] = 0;
            }
        }
        setClip(0, 0, 240, 320);
        fillRect(0, 0, 0, 240, 320);
        drawText(gfx, 50, 120, 130, 12, 3);
        drawText(gfx, 3, 120, 160, 12, 3);
        drawText(gfx, 2, 120, 172, 12, 3);
        drawCursor(87, menuSelection[9] == 0 ? 159 : 172, 67);
        drawSoftKeys(3, 4);
        if (menuSelect(9, 2, 2, 1, 5) >= 0 && !isKeyPressed(13)) {
            if (isKeyPressed(14)) {
                setState(12);
            }
            return;
        }
        if (menuSelection[9] == 1) {
            setState(-1);
            return;
        }
        setState(12);
    }

    /**
     * Main menu of six entries moved by keys 3 and 4: career prompt, shop, help, options, about
     * and exit prompt.
     */
    private static void updateMainMenu() {
        if (stateInit) {
            pickTip();
            resetMenus(0);
            stateInit = false;
            subStep = 0;
            try {
                tempImage = Image.createImage("/ps");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gfx.setClip(0, 0, 240, 320);
        gfx.drawImage(tempImage, 0, 0, 0);
        mainMenuSprite.drawFrame(gfx, 0, 0, menuSelection[10]);
        gfx.setClip(0, 0, 240, 320);
        drawSoftKeys(-1, 4);
        if (menuSelect(10, 6, 4, 3, 5) < 0 || isKeyPressed(13)) {
            switch (menuSelection[10]) {
                case 0:
                    setState(5);
                    return;
                case 1:
                    setState(7);
                    return;
                case 2:
                    setState(15);
                    return;
                case 3:
                    setState(14);
                    return;
                case 4:
                    setState(16);
                    return;
                case 5:
                    setState(13);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Title screen; any key release starts menu loading with the main menu next, stops the title
     * song and frees sound 0.
     */
    private static void updatePressStart() {
        if (stateInit) {
            pickTip();
            try {
                pressKeyImage = Image.createImage("/rpc");
            } catch (Exception e) {}
            stateInit = false;
        }
        setClip(0, 0, 240, 320);
        gfx.drawImage(titleImage, 0, 0, 0);
        gfx.drawImage(pressKeyImage, 120, 312, Graphics.HCENTER | Graphics.VCENTER);
        if ((totalTime & 0x1ffL) <= 255L) {
            drawText(gfx, 0, 120, 284, 12, 3);
        }
        if (anyKeyReleased()) {
            setState(8, 12);
            stopMusic();
            unloadSound(0);
        }
    }

    /**
     * First choice of sound using menuInput; confirming stores the cursor in soundOff and starts
     * the title song, which playMusic skips when soundOff is 1.
     */
    private static void updateSoundPrompt() {
        if (stateInit) {
            pickTip();
            stateInit = false;
            menuCursor[0] = soundOff;
        }
        fillRect(0, 0, 0, 240, 320);
        drawText(gfx, 1, 120, 130, 12, 3);
        drawText(gfx, 2, 120, 160, 12, 3);
        drawText(gfx, 3, 120, 172, 12, 3);
        drawCursor(87, menuCursor[0] == 0 ? 159 : 172, 67);
        drawSoftKeys(-1, 4);
        menuChanged[0] = false;
        if (menuInput(0, 2, 1, 2, true) == 2) {
            soundOff = menuCursor[0];
            setState(11);
            loadSound(0);
            playMusic(0, -1);
        }
    }

    /**
     * Shop hub: 0 car select starting at the current car, 1 tuning through showroom loading, 2
     * track-select loading; key 14 returns to the main menu.
     */
    private static void updateShopMenu() {
        if (menuSelect(1, 3, 4, 3, 5) < 0 || isKeyPressed(13)) {
            switch (menuSelection[1]) {
                case 0:
                    menuSelection[2] = (byte) selectedCar;
                    setState(30);
                    break;
                case 1:
                    loadStep = 0;
                    tuneCategory = 5;
                    setState(31);
                    break;
                case 2:
                    loadStep = 0;
                    setState(33);
                    break;
                default:
                    break;
            }
        }
        if (isKeyPressed(14)) {
            setState(12);
        }
    }

    private static void drawShopMenu() {
        if (tempImage != null) {
            tempImage = null;
        }
        menuSprite.drawFrame(gfx, 0, 0, 21);
        gfx.setClip(0, 0, 240, 320);
        menuSprite.drawFrame(gfx, 0, 0, 18 + menuSelection[1]);
        drawSoftKeys(3, 4);
    }

    /**
     * Browses the three cars. Confirm on an owned car selects it; on a locked one it opens the
     * purchase dialog if money suffices, and result 1, the second option, pays the price and sets
     * the ownership bit. Key 14 keeps the shown car if owned, saves and returns to the shop.
     */
    private static void updateCarSelect() {
        if (dialogOpen == 0) {
            byte previousCar = menuSelection[2];
            if (menuSelect(2, 3, 2, 1, 5) >= 0 && !isKeyPressed(13)) {
                // Changing car loads its saved color into the color cursor; otherwise a color
                // change is stored and the garage sheet rebuilt with it.
                if (previousCar != menuSelection[2]) {
                    menuSelection[3] = carColors[menuSelection[2]];
                } else {
                    byte previousColor = menuSelection[3];
                    carColors[menuSelection[2]] = menuSelection[3];
                    if (previousColor != menuSelection[3]) {
                        garageCarSheets[menuSelection[2]].clearImages();
                        garageCarSheets[menuSelection[2]].clearCache();
                        garageCarSheets[menuSelection[2]].refresh();
                        garageCarSheets[menuSelection[2]].prepare(0, 16);
                    }
                }
            } else if ((ownedCars & 1 << menuSelection[2]) != 0) {
                selectedCar = menuSelection[2];
                setState(7);
            } else if (money >= carPrices[menuSelection[2]]) {
                dialogValues[dialogPriceSlot] = carPrices[menuSelection[2]];
                dialogValues[dialogTitleSlot] = 76;
                dialogValues[dialogTextSlot] = 77;
                openDialog(0, 2);
            }
            if (isKeyPressed(14)) {
                if ((ownedCars & 1 << menuSelection[2]) != 0) {
                    selectedCar = menuSelection[2];
                }
                saveOrLoad(true);
                setState(7);
                return;
            }
        } else if (1 == updateDialog()) {
            money -= carPrices[menuSelection[2]];
            ownedCars |= 1 << menuSelection[2];
        }
    }

    /**
     * Shows the chosen car, or its locked image with a price hint, and four stat bars from
     * carStatBars, two pixels wide every three pixels.
     */
    private static void drawCarSelect() {
        menuSprite.drawFrame(gfx, 0, 0, 22);
        menuSprite.drawFrame(gfx, 0, 211, 55);
        menuSprite.drawFrame(gfx, 0, 0, 23 + menuSelection[2]);
        gfx.setClip(0, 0, 240, 320);
        if (dialogOpen == 0) {
            if ((ownedCars & 1 << menuSelection[2]) != 0) {
                garageCars[menuSelection[2]].drawFrame(gfx, 154, 147, 0);
            } else {
                gfx.setClip(0, 0, 240, 320);
                lockedCarSheet.drawFrame(gfx, menuSelection[2], 149 - (lockedCarSheet.frameWidth(menuSelection[2]) >> 1),
                        141 - (lockedCarSheet.frameHeight(menuSelection[2]) >> 1), 0);
                if (money >= carPrices[menuSelection[2]]) {
                    fillRect(16711680, 95, 136, 100, 20);
                    drawText(gfx, 72, 145, 146, 99, 3);
                } else {
                    fillRect(16711680, 70, 141, 100, 32);
                    drawText(gfx, 73, 120, 151, 99, 3);
                    drawText(gfx, 74, 120, 163, 99, 3);
                }
            }
            gfx.setClip(0, 0, 240, 320);
            gfx.setColor(1310465);
            for (int stat = 0; stat < 4; stat++) {
                int x = 63 + (stat > 1 ? 106 : 0);
                int y = 255 + (stat % 2 == 1 ? 23 : 0);
                byte bars = carStatBars[3 * stat + menuSelection[2]];
                for (int bar = 0; bar < bars; bar++) {
                    gfx.fillRect(x + bar * 3, y, 2, 14);
                }
            }
        } else {
            drawDialog(gfx);
        }
        hintSprite.flipped = false;
        drawSoftKeys(3, 4);
    }

    private static void updateTrackLoading() {
        loadTrackSelectStep();
    }

    /**
     * Three lines of tip text for tipIndex, entries 94 + 3 * tip, then the progress bar at
     * loadStep / total.
     */
    private static void drawLoadingScreen(int total) {
        gfx.setClip(0, 0, 240, 320);
        fillRect(0, 0, 0, 240, 320);
        gfx.setColor(16777215);
        switch (tipIndex) {
            case 0:
                drawText(gfx, 94, 120, 140, 0, 3);
                drawText(gfx, 95, 120, 160, 0, 3);
                drawText(gfx, 96, 120, 180, 0, 3);
                break;
            case 1:
                drawText(gfx, 97, 120, 140, 0, 3);
                drawText(gfx, 98, 120, 160, 0, 3);
                drawText(gfx, 99, 120, 180, 0, 3);
                break;
            case 2:
                drawText(gfx, 100, 120, 140, 0, 3);
                drawText(gfx, 101, 120, 160, 0, 3);
                drawText(gfx, 102, 120, 180, 0, 3);
                break;
            case 3:
                drawText(gfx, 103, 120, 140, 0, 3);
                drawText(gfx, 104, 120, 160, 0, 3);
                drawText(gfx, 105, 120, 180, 0, 3);
                break;
            case 4:
                drawText(gfx, 106, 120, 140, 0, 3);
                drawText(gfx, 107, 120, 160, 0, 3);
                drawText(gfx, 108, 120, 180, 0, 3);
                break;
            case 5:
                drawText(gfx, 109, 120, 140, 0, 3);
                drawText(gfx, 110, 120, 160, 0, 3);
                drawText(gfx, 111, 120, 180, 0, 3);
                break;
            default:
                System.out.println("!!!!!!!loading help:" + tipIndex);
                break;
        }
        gfx.setColor(16777215);
        drawProgressBar(loadStep, total);
    }

    /**
     * Preview, track name (text 81 + track) and a marker at the track's map pair that switches
     * frames every two frames.
     */
    private static void drawTrackSelect() {
        menuSprite.drawFrame(gfx, 0, 0, 26);
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(1310465);
        gfx.setClip(0, 0, 240, 320);
        gfx.drawImage(trackPreviews[selectedTrack % 13], 15, 228, 0);
        drawText(gfx, 81 + selectedTrack, 100, 240, 0, 20);
        menuSprite.drawPart(gfx, trackMapPositions[selectedTrack << 1] - 3, trackMapPositions[(selectedTrack << 1) + 1] - 3,
                25 + (frameCount >> 1) % 2);
        drawSoftKeys(3, 4);
    }

    /**
     * Browsing the 13 tracks; keys 13 or 5 start race loading (state 26) in free mode with the
     * chosen track, key 14 returns to the shop.
     */
    private static void updateTrackSelect() {
        if (menuSelect(7, 13, 4, 3, 5) < 0) {
            loadStep = 0;
            loadTrackSelectStep();
        }
        selectedTrack = menuSelection[7];
        if (!isKeyPressed(13) && !isKeyPressed(5)) {
            if (isKeyPressed(14)) {
                loadStep = 0;
                setState(7);
            }
            return;
        }
        loadStep = 0;
        playMode = 0;
        setState(26);
    }

    /**
     * Tuning for the chosen car's nine parts: keys 1 and 2 move the level 0..3, and confirm
     * installs an owned level or offers an available, affordable one; a bought level is added to
     * ownedParts, installed and paid. Key 13 saves and opens track-select loading, key 14 frees
     * the showroom, saves and returns to the shop.
     */
    private static void updateTuning() {
        switch (tuneCategory) {
            case 5:
                if (dialogOpen == 0) {
                    if (menuSelect(5, 9, 4, 3, 5) < 0) {
                        byte part = menuSelection[5];
                        int slot = selectedCar * 9 + part;
                        // One bit per owned level: 0b0101 means levels 0 and 2 are owned.
                        if ((ownedParts[slot] & 1 << partLevel) != 0) {
                            installedParts[slot] = (byte) partLevel;
                        } else if ((partAvailability[part] & 1 << partLevel) != 0
                                && money >= partPrices[menuSelection[5] * 4 + partLevel]) {
                            dialogValues[dialogPriceSlot] = partPrices[menuSelection[5] * 4 + partLevel];
                            dialogValues[dialogTitleSlot] = 75;
                            dialogValues[dialogTextSlot] = 77;
                            openDialog(0, 2);
                        }
                    }
                    if (isKeyPressed(1)) {
                        partLevel = (partLevel - 1 + 4) % 4;
                    } else if (isKeyPressed(2)) {
                        partLevel = (partLevel + 1) % 4;
                    }
                    if (isKeyPressed(13)) {
                        loadStep = 0;
                        saveOrLoad(true);
                        setState(33);
                        return;
                    }
                    if (isKeyPressed(14)) {
                        unloadShowroom();
                        saveOrLoad(true);
                        setState(7);
                        return;
                    }
                    break;
                }
                if (1 == updateDialog()) {
                    byte part = menuSelection[5];
                    int slot = selectedCar * 9 + part;
                    ownedParts[slot] |= 1 << partLevel;
                    installedParts[slot] = (byte) partLevel;
                    money -= partPrices[menuSelection[5] * 4 + partLevel];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the current part between its neighbours, wrapping over nine, each with level markers
     * for installed, owned and locked levels, then stat bars raised by the installed levels of
     * parts 0–3, money, part and level text and the car preview.
     */
    private static void drawTuning() {
        int carBase = selectedCar * 9;
        if (dialogOpen == 0) {
            if (stateInit) {
                stateInit = false;
                try {
                    tempImage = Image.createImage("/tbg");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (tempImage != null) {
                gfx.drawImage(tempImage, 0, 0, 0);
            }
            menuSprite.drawFrame(gfx, 0, 0, 40);
            for (int column = -1; column < 2; column++) {
                int part = (column + menuSelection[5] + 9) % 9;
                int maxLevelShown;
                // Highest level shown from the availability mask: 1 gives 0, 3 gives 1, 7 gives 2,
                // 15 gives 3.
                switch (partAvailability[part]) {
                    case 1:
                        maxLevelShown = 0;
                        break;
                    case 3:
                        maxLevelShown = 1;
                        break;
                    case 7:
                        maxLevelShown = 2;
                        break;
                    case 15:
                        maxLevelShown = 3;
                        break;
                    default:
                        System.out.println("ERROR HERE!!!");
                        maxLevelShown = 3;
                        break;
                }
                menuSprite.drawFrame(gfx, 23 + 83 * (column + 1), 116 - (column == 0 ? 6 : 3), part + (column == 0 ? 0 : 9));
                if (column == 0) {
                    gfx.setColor(16777215);
                    gfx.setClip(0, 0, 240, 320);
                    menuSprite.drawFrame(gfx, 115, 130 + 15 * partLevel, 56);
                }
                for (int level = 0; level <= maxLevelShown; level++) {
                    if (installedParts[part + carBase] == level) {
                        menuSprite.drawFrame(gfx, 32 + 84 * (column + 1), 132 + 14 * level, 39);
                    } else if ((ownedParts[part + carBase] & 1 << level) != 0) {
                        menuSprite.drawFrame(gfx, 32 + 84 * (column + 1), 132 + 14 * level, 38);
                    } else {
                        menuSprite.drawFrame(gfx, 32 + 84 * (column + 1), 132 + 14 * level, 53);
                    }
                }
            }
            for (int stat = 0; stat < 4; stat++) {
                byte baseBars = carStatBars[3 * stat + selectedCar];
                // Each installed level of part stat adds one bar.
                int bars = baseBars + installedParts[carBase + stat];
                for (int bar = 0; bar < bars; bar++) {
                    fillRect(16297984, 153 + bar * 3, 31 + stat * 16, 2, 11);
                }
            }
            gfx.setClip(0, 0, 240, 320);
            drawNumber(gfx, menuSprite, money, 0, 8, 155, 202, 20);
            drawText(gfx, menuSelection[5] + 55, 30, 240, 0, 20);
            drawText(gfx, partLevel + (menuSelection[5] < 4 ? 64 : 68), 30, 253, 0, 20);
            drawGarageCar(gfx, selectedCar, 160, 263);
            drawSoftKeys(3, 4);
            hintSprite.drawFrame(gfx, 78 + (frameCount % 10 >> 1), 167, 5);
            hintSprite.drawFrame(gfx, 162 - (frameCount % 10 >> 1), 167, 7);
            return;
        }
        drawDialog(gfx);
    }

    /**
     * Loads the showroom sheets for the chosen car on steps 1 and 2 and enters tuning (state 32)
     * at step 28.
     */
    private static void loadShowroomStep() {
        switch (loadStep) {
            case 0:
                System.gc();
                break;
            case 1:
                showroomCarSheet = new SpriteSheet();
                showroomCarSheet.load("/rac" + selectedCar);
                showroomCarSheet.prepare(0, 0);
                break;
            case 2:
                showroomPaintSheet = new SpriteSheet();
                showroomPaintSheet.load("/grac" + selectedCar);
                showroomPaintSheet.prepare(0, 0);
                break;
            case 28:
                setState(32);
                break;
            default:
                break;
        }
        loadStep++;
    }

    private static void drawShowroomLoading() {
        drawLoadingScreen(28);
    }

    private static void unloadShowroom() {
        if (null != showroomCarSheet) {
            showroomCarSheet.release();
            showroomCarSheet = null;
        }
        if (null != showroomPaintSheet) {
            showroomPaintSheet.release();
            showroomPaintSheet = null;
        }
        if (null != tempImage) {
            tempImage = null;
        }
        System.gc();
    }

    /**
     * Opens the one dialog with its cursor on option 0; menuSelection[8] is its menuSelect slot.
     */
    private static void openDialog(int type, int options) {
        dialogOpen = 1;
        dialogType = type;
        dialogOptions = options;
        dialogCursor = 0;
        menuSelection[8] = (byte) dialogCursor;
    }

    /**
     * Type 0: black band with title, body, price and two option texts; the cursor moves 14 pixels
     * per option.
     */
    private static void drawDialog(Graphics graphics) {
        switch (dialogType) {
            case 0:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 100, 240, 100);
                System.out.println("run here");
                drawText(graphics, dialogValues[dialogTitleSlot], 120, 120, 0, 17);
                drawText(graphics, dialogValues[dialogTextSlot], 120, 140, 0, 17);
                drawNumber(graphics, menuSprite, dialogValues[dialogPriceSlot], 0, 10, 122, 140, 3);
                drawText(graphics, 3, 120, 160, 0, 17);
                drawText(graphics, 2, 120, 174, 0, 17);
                hintSprite.drawFrame(gfx, 106, dialogCursor * 14 + 160 + 6, 13 + frameCount / 2 % 4);
                break;
            default:
                break;
        }
    }

    /**
     * Returns -1 while open. On confirm it closes and returns the option: 1 for single-option
     * dialogs, the cursor 0 or 1 for two options, and 0, 1 or 2 for three.
     */
    private static int updateDialog() {
        int options = 1;
        int result = 0;
        switch (dialogOptions) {
            case 0:
            case 1:
                options = 1;
                break;
            case 2:
                options = 2;
                break;
            case 3:
                options = 3;
                break;
            default:
                break;
        }
        int selected = menuSelect(8, options, 2, 1, 5);
        dialogCursor = menuSelection[8];
        if (selected < 0) {
            dialogOpen = 0;
            switch (dialogOptions) {
                case 0:
                case 1:
                    result = 1;
                    break;
                case 2:
                    result = menuSelection[8] == 0 ? 0 : 1;
                    break;
                case 3:
                    if (menuSelection[8] == 0) {
                        result = 0;
                        break;
                    }
                    if (menuSelection[8] == 1) {
                        result = 1;
                        break;
                    }
                    result = 2;
                    break;
                default:
                    break;
            }
            return result;
        }
        return -1;
    }

    private static void updateCareerResult() {
        if (freeRide) {
            position = 0;
        }
    }

    /**
     * Animated pair of markers: frames 13–16 at (x, y) and 9–12 at x + spacing, advancing every
     * two frames.
     */
    private static void drawCursor(int x, int y, int spacing) {
        gfx.setClip(0, 0, 240, 320);
        hintSprite.drawFrame(gfx, x, y, 13 + frameCount / 2 % 4);
        if (spacing > 0) {
            hintSprite.drawFrame(gfx, x + spacing, y, 9 + frameCount / 2 % 4);
        }
    }

    /**
     * Splash sequence combined with startup loading: each frame runs one subStep (reload the save,
     * read the cosine table, read the texts, load the font, loading and hint sheets). The images
     * change when timer passes 1500 ms and then 3500 ms, and the sound prompt (state 10) follows
     * once all steps are done and 5000 ms have passed since timer was last reset.
     */
    private static void updateSplash() {
        if (stateInit) {
            gfx.drawImage(tempImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            tempImage = null;
            stateInit = false;
            menuCursor[0] = 1;
            timer = System.currentTimeMillis();
        }
        switch (subStep) {
            case 1:
                {
                    saveOrLoad(false);
                    break;
                }
            case 2:
                try {
                    // Reads through the shared packStream field, which step 4 closes.
                    packStream = new DataInputStream("".getClass().getResourceAsStream("/1_conv"));
                    if (cosTable != null) {
                        cosTable = null;
                    }
                    // A 2048-entry cosine table, one full turn, read from /1_conv.
                    cosTable = new short[2048];
                    for (int k = 0; k < 2048; k++) {
                        cosTable[k] = packStream.readShort();
                    }
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            case 3:
                timer = System.currentTimeMillis();
                break;
            case 4:
                try {
                    packStream.close();
                    packStream = null;
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            case 5:
                try {
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/cti"));
                    // Text table: a count, one length byte per entry, then every entry's glyph
                    // indices as shorts in order.
                    textCount = stream.readShort();
                    texts = new short[textCount][];
                    for (int k = 0; k < textCount; k++) {
                        texts[k] = new short[stream.readByte() & 0xff];
                    }
                    for (int k = 0; k < textCount; k++) {
                        for (int n = 0; n < texts[k].length; n++) {
                            texts[k][n] = stream.readShort();
                        }
                    }
                    stream.close();
                    break;
                } catch (IOException e) {
                    break;
                }
            case 6:
                fontSheet = new SpriteSheet();
                fontSheet.load("/ct");
                fontSheet.prepare(0, 60);
                break;
            case 7:
                loadingSheet = new SpriteSheet();
                loadingSheet.load("/dl");
                loadingSheet.prepare(0, 0);
                loadingSprite = new Sprite(0, 0, -1, loadingSheet, true);
                loadingSprite.setClip(8, 0, 224, 320);
                hintSheet = new SpriteSheet();
                hintSheet.load("/ht");
                hintSheet.prepare(0, 4);
                hintSprite = new Sprite(0, 22, 1, hintSheet, true);
                break;
            default:
                break;
        }
        if (now - timer > 1500L && splashStep == 0) {
            try {
                titleImage = Image.createImage("/ps1");
                tempImage = Image.createImage("/spl");
                splashStep = 1;
            } catch (IOException e) {}
            fillRect(16777215, 0, 0, 240, 320);
            gfx.drawImage(tempImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            tempImage = null;
            timer = System.currentTimeMillis();
            return;
        }
        if (now - timer > 3500L && splashStep == 1) {
            try {
                tempImage = Image.createImage("/cpl");
                splashStep = 2;
            } catch (IOException e) {}
            fillRect(16777215, 0, 0, 240, 320);
            gfx.drawImage(tempImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            tempImage = null;
            return;
        }
        // Keeps stepping until every loading step, through 13, has run before the final timer
        // check.
        if (subStep <= 13) {
            subStep++;
            return;
        }
        if (now - timer > 5000L && splashStep == 2) {
            setState(10);
        }
    }

    /**
     * Clears the screen, saves on the next frame, then ends the loop with state -1 once saving has
     * finished.
     */
    private static void updateShutdown() {
        if (subStep == 0) {
            fillRect(0, 0, 0, 240, 320);
            subStep++;
            return;
        }
        if (subStep == 1) {
            saveOrLoad(true);
            subStep++;
            return;
        }
        if (!saving) {
            setState(-1);
        }
    }

    /**
     * On entry frees the previous race and waits a few frames (loadSubStep 1–4) before starting
     * loadRaceStep from step 0; a resume restarts that wait. Every frame after runs one step under
     * the loading screen, then the intro (state 38) begins.
     */
    private static void updateRaceLoading() {
        fillRect(0, 0, 0, 240, 320);
        if (stateInit) {
            if (resumed) {
                loadSubStep = 0;
            }
            if (loadSubStep == 0) {
                unloadRace();
                System.gc();
                loadSubStep++;
            }
            if (loadSubStep == 1) {
                loadSubStep++;
                return;
            }
            if (loadSubStep == 2) {
                loadSubStep++;
                return;
            }
            if (loadSubStep == 3) {
                loadSubStep++;
                return;
            }
            if (loadSubStep == 4) {
                loadSubStep++;
                return;
            }
            loadSubStep = 0;
            stateInit = false;
            loadStep = 0;
        }
        drawLoadingScreen(28);
        if (loadRaceStep()) {
            setState(38);
        }
    }

    /**
     * One step per frame: frees the menus and enters career mode, loads the story font and lines,
     * reads the script from /ss (line, portrait and type per entry), and at step 36 jumps to the
     * current race's part of the script.
     */
    private static void updateStoryLoading() {
        try {
            if (stateInit) {
                loadStep = 0;
                stateInit = false;
            }
            System.gc();
            fillRect(0, 0, 0, 240, 320);
            drawLoadingScreen(28);
            switch (loadStep) {
                case 0:
                    unloadMenu();
                    playMode = 1;
                    break;
                case 2:
                    loadStoryData();
                    break;
                case 3:
                    {
                        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/ss"));
                        short count = stream.readShort();
                        storyTypes = new byte[count];
                        storyPortraits = new byte[count];
                        storyLines = new short[count];
                        for (int k = 0; k < count; k++) {
                            storyLines[k] = stream.readShort();
                            storyPortraits[k] = stream.readByte();
                            storyTypes[k] = stream.readByte();
                        }
                        stream.close();
                        break;
                    }
                case 36:
                    storyIndex = findStoryStart(careerProgress);
                    setState(4);
                    break;
                default:
                    break;
            }
            System.gc();
            loadStep++;
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Shows script entries one by one, advancing on a key 5 release. An entry of type 200, or key
     * 13, starts the career race through states 9 and 26. A new portrait is loaded from /pop and
     * slides in from the left; glyphs are 13 pixels apart, 18 per row without a portrait or 9
     * beside one.
     */
    private static void updateStory() {
        if (stateInit) {
            pickTip();
            stateInit = false;
            storyDirty = true;
        }
        if ((storyTypes[storyIndex] & 0xff) != 200 && !isKeyPressed(13)) {
            storyDirty = true;
        } else {
            playMode = 1;
            setState(9, 26);
        }
        if (storyDirty || portraitX != 0) {
            fillRect(0, 0, 0, 240, 320);
            if (storyPortraits[storyIndex] >= 0) {
                if (storyPortraits[storyIndex] == currentPortrait && null != portraitImage) {
                    portraitX += portraitSpeed;
                    if (portraitX >= 0) {
                        portraitX = 0;
                    }
                } else {
                    openPack("/pop");
                    byte[] data = readPackEntry(storyPortraits[storyIndex]);
                    portraitImage = Image.createImage(data, 0, data.length);
                    closePack();
                    currentPortrait = storyPortraits[storyIndex];
                    portraitX = -portraitImage.getWidth();
                }
                if (portraitImage != null) {
                    gfx.drawImage(portraitImage, portraitX, 219, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (storyLines[storyIndex] >= 0) {
                try {
                    byte length = storyLineLengths[storyLines[storyIndex]];
                    short offset = storyLineOffsets[storyLines[storyIndex]];
                    for (int k = 0; k < length; k++) {
                        if (storyPortraits[storyIndex] < 0) {
                            storyFont.drawFrame(gfx, storyChars[offset + k], 4 + 13 * (k % 18), 254 + 13 * (k / 18), 0);
                        } else {
                            storyFont.drawFrame(gfx, storyChars[offset + k], 112 + 13 * (k % 9), 254 + 13 * (k / 9), 0);
                        }
                    }
                } catch (Exception e) {
                    // On a drawing error a code names the first absent table: 0 the font, 1 the
                    // glyph codes, 2 neither.
                    int code;
                    if (null == storyFont) {
                        gfx.setColor(16777215);
                        code = 0;
                    } else if (null == storyChars) {
                        gfx.setColor(16711680);
                        code = 1;
                    } else {
                        gfx.setColor(16776960);
                        code = 2;
                    }
                    gfx.drawString("" + code + ":" + e.toString(), 0, 20, 0);
                }
            }
            storyDirty = false;
        }
        drawSoftKeys(-1, 2);
        if (keys[5] < 0) {
            storyIndex++;
            if (storyIndex >= storyLines.length) {
                setState(8, 12);
            }
        }
    }

    // returns the entry after the n-th race marker (type 200) in the story script
    private static int findStoryStart(int race) {
        // Race 0 starts at entry 0, and -1 is returned when there are fewer markers; markers at
        // entries 4 and 9 give race 2 the start 10.
        if (race == 0) {
            return 0;
        }
        int found = 0;
        for (int k = 0; k < storyTypes.length; k++) {
            if ((storyTypes[k] & 0xff) == 200 && ++found == race) {
                return k + 1;
            }
        }
        return -1;
    }

    /**
     * Activates the rival rivalDistance << 10 units from the player, 20 giving 20480, in AI state
     * 2 at the player's speed.
     */
    private static void startChase() {
        rivalCar.active = true;
        rivalCar.placeNear(player, rivalDistance << 10);
        rivalCar.aiState = 2;
        rivalCar.speed = player.speed;
        rivalActive = false;
    }

    /**
     * Empty bar frame, then the full frame clipped to 240 * done / total pixels; step 14 of 28
     * shows 120.
     */
    private static void drawProgressBar(int done, int total) {
        loadingSprite.drawFrame(gfx, 10, 240, 0);
        loadingSprite.setClip(0, 10, 240 * done / total, 320);
        loadingSprite.drawFrame(gfx, 10, 240, 1);
        loadingSprite.resetClip();
    }

    /**
     * Fresh random values for the five speed-line pairs.
     */
    private static void resetSpeedLines() {
        for (int k = 0; k < 5; k++) {
            speedLines[k][0] = randomRange(0, 2048);
            speedLines[k][1] = randomRange(0, 50);
        }
    }

    /**
     * Turns an image gray in bands sized to pixelBuffer: each pass reads as many rows as fit,
     * averages the three channels, scales by brightness / 4096 and writes the rows back without
     * alpha. Example: 120, 60, 30 averages to 70.
     */
    private static void grayscale(Image image, int brightness) {
        Graphics graphics = image.getGraphics();
        int rowsPerPass = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int end = 0;
        for (int start = 0; start < height; start = end) {
            if ((end += rowsPerPass) > height) {
                end = height;
            }
            image.getRGB(pixelBuffer, 0, width, 0, start, width, end - start);
            for (int p = 0; p < (end - start) * width; p++) {
                int gray = ((pixelBuffer[p] & 0xff) + (pixelBuffer[p] >> 8 & 0xff) + (pixelBuffer[p] >> 16 & 0xff)) / 3;
                int level = gray * brightness >> 12;
                pixelBuffer[p] = level + (level << 8) + (level << 16);
            }
            graphics.drawRGB(pixelBuffer, 0, width, 0, start, width, end - start, false);
        }
    }

    /**
     * Inverts the * 10 / 36 conversion of setupCarStats: * 3.6 and >> 12 gives km/h, or * 2.2 when
     * useKmh is false. Example: 147911 shows 129.
     */
    private static int toDisplaySpeed(int speed) {
        if (speed == 0) {
            return 0;
        }
        int shown;
        if (useKmh) {
            shown = speed * 36 / 10 >> 12;
        } else {
            shown = speed * 22 / 10 >> 12;
        }
        return shown;
    }

    private static void initSounds() {
        sounds = new byte[10][];
    }

    /**
     * Reads /sfx plus id in full, using available() as its size; errors are printed.
     */
    private static void loadSound(int id) {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/sfx" + id));
        try {
            sounds[id] = new byte[stream.available()];
            stream.readFully(sounds[id]);
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void unloadSound(int id) {
        sounds[id] = null;
    }

    /**
     * Stops and frees the player; every exception, including the one when no player exists, is
     * caught, so it can be called at any time.
     */
    private static void stopMusic() {
        try {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void playMusic(int id) {
        playMusic(id, -1);
    }

    /**
     * Plays sound id as MIDI with loops repeats, 100 when negative. Nothing plays while soundOff
     * is 1, and a running song with higher priority is kept; currentSong and songLoops record the
     * request for resuming.
     */
    private static void playMusic(int id, int loops) {
        if (loops < 0) {
            loops = 100;
        }
        if (soundOff == 1) {
            return;
        }
        try {
            if (musicPlayer != null) {
                if (musicPlayer.getState() == Player.STARTED && songPriorities[id] < songPriorities[playingSong]) {
                    return;
                }
                stopMusic();
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(sounds[id]);
            musicPlayer = Manager.createPlayer(stream, "audio/midi");
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
            currentSong = id;
            songLoops = loops;
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // pack header: entry count, then each entry size as a 7-bit variable-length number
    private static void openPack(String path) {
        // Sizes use 7 bits per byte, low group first, with bit 7 meaning another byte follows:
        // 0x90 0x03 gives 0x10 + (3 << 7) = 400. packOffsets[0] holds the header length and
        // packOffsets[k + 1] the size of entry k; packPosition counts bytes consumed.
        int headerSize = 0;
        packPosition = 0L;
        try {
            packStream = new DataInputStream("".getClass().getResourceAsStream(path));
            packEntryCount = packStream.readByte();
            packPosition += 1L;
            headerSize++;
            packOffsets = new int[packEntryCount + 1];
            for (int entry = 0; entry < packEntryCount; entry++) {
                int shift = 0;
                int value;
                do {
                    value = packStream.readUnsignedByte() & 0xff;
                    headerSize++;
                    packPosition += 1L;
                    packOffsets[entry + 1] += (value & 0x7f) << 7 * shift;
                    shift++;
                } while ((value & 0x80) != 0);
            }
            packOffsets[0] = headerSize;
            packPath = path;
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Seeks to the entry and reads exactly its size; an index past the last entry gives null.
     */
    private static byte[] readPackEntry(int entry) {
        if (!seekPackEntry(entry)) {
            return null;
        }
        int size = packOffsets[entry + 1];
        byte[] data = new byte[size];
        try {
            packStream.readFully(data);
            packPosition += size;
        } catch (IOException e) {}
        return data;
    }

    /**
     * An entry starts after the header and all earlier entries: header 5 with sizes 100 and 200
     * puts entry 2 at 305. Moving forward skips bytes; moving back reopens the pack.
     */
    private static boolean seekPackEntry(int entry) {
        if (entry >= packEntryCount) {
            return false;
        }
        long offset = 0L;
        for (int k = 0; k < entry + 1; k++) {
            offset += packOffsets[k];
        }
        try {
            if (offset - packPosition >= 0L) {
                packStream.skipBytes((int) (offset - packPosition));
                packPosition += offset - packPosition;
            } else {
                // the stream cannot go back, so reopen it
                closePack();
                openPack(packPath);
                packStream.skipBytes((int) offset);
                packPosition = offset;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Forgets the pack's offsets and entry count with the stream.
     */
    private static void closePack() {
        try {
            packStream.close();
            packStream = null;
            packEntryCount = 0;
            packOffsets = null;
            System.gc();
            return;
        } catch (IOException e) {
            return;
        }
    }

    // converts a value with the given fraction bits to 12-bit fixed point
    private static int toFixed(int value, int bits) {
        // Example: 80 with 8 fraction bits gives 80 << 4 = 1280; 14 fraction bits would shift
        // right by 2 instead.
        if (12 > bits) {
            return value << 12 - bits;
        }
        if (12 < bits) {
            return value >> bits - 12;
        }
        return value;
    }

    /**
     * A value from min up to max - 1 from the shared Random, or max when min equals max.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            return min + Math.abs(random.nextInt()) % (max - min);
        }
        return max;
    }
}
