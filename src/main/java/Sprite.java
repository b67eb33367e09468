import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated object drawn from a sheet through the tables RaceCanvas.readAnimation loads from
 * /anim.bin, and for types 1 (player), 2 (rival), 3 (traffic) and 5 (bonus) a car or object on the
 * track. Track positions are a segment (1024 units long, 16 m) and a position in it; speeds are
 * metres per second in 12-bit fixed point, so speed >> 6 is units per second.
 */
final class Sprite {
    // per anim id: frame bounding boxes (x, y, w, h), module offsets per frame, modules (sheet
    // frame, dx, dy, flags), step offsets per sequence, then each step's frame, delay and dx, dy
    static short[][] frameRects;
    static short[][] moduleOffsets;
    static short[][] modulePositions;
    static short[][] sequenceOffsets;
    static byte[][] sequenceFrames;
    static byte[][] sequenceDelays;
    static byte[][] sequenceFlags;

    /**
     * Rows 0..6 are the opponents and row 7 (RaceCanvas.opponentCount) the player: {progress, head
     * start in segments, number of opponents ahead}. Progress counts units from the start line.
     */
    static int[][] raceOrder;
    static int playerIndex;
    static int boostTime;
    static int lastHit;
    static boolean racing;
    // next segment, counted over laps, where a bonus may be laid
    static int nextBonus;
    static int effectFrames;

    int type;
    int anim;
    int frame;
    int sequence;
    int step;
    int stepTime;
    boolean loop;
    boolean finished;
    SpriteSheet sheet;
    int x;
    int y;
    boolean flipped;
    boolean clipped;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;

    boolean active;
    int segment;
    int segmentPos;
    int prevSegment;
    int prevSegmentPos;
    int lap;
    int prevLap;
    int laneX;
    int targetX;
    int height;
    int speed;
    int speedStage;
    int[] speedSteps = new int[8];
    int[] gearSpeeds = new int[4];
    int acceleration;
    int enginePower;
    int grip;
    short[] stats = new short[12];
    int steer;
    int screenX;
    int screenY;
    int scale;
    boolean crashed;
    int crashTimer;
    boolean respawning;
    int rank = -1;
    int aiState;
    int aiTimer;

    Sprite(int type, int anim, int sequence, SpriteSheet sheet, boolean loop) {
        this(type, -1, anim, sequence, sheet, loop);
    }

    /**
     * frame is shown when no sequence plays (-1 none); a sequence that does not loop stops on its
     * last step and sets finished.
     */
    Sprite(int type, int frame, int anim, int sequence, SpriteSheet sheet, boolean loop) {
        this.type = type;
        this.frame = frame;
        this.anim = anim;
        this.sheet = sheet;
        this.loop = loop;
        setSequence(sequence);
    }

    void setSequence(int sequence) {
        this.sequence = sequence;
        step = 0;
        stepTime = 0;
        finished = false;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // while set, drawing uses this clip instead of the one on the Graphics
    void setClip(int x, int y, int width, int height) {
        clipped = true;
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    void resetClip() {
        clipped = false;
    }

    void release() {
        sheet = null;
    }

    void animate() {
        if (sequence < 0 || finished) {
            return;
        }
        int first = sequenceOffsets[anim][sequence];
        int steps = sequenceOffsets[anim][sequence + 1] - first;
        if (++stepTime >= sequenceDelays[anim][first + step]) {
            stepTime = 0;
            if (++step >= steps) {
                if (loop) {
                    step = 0;
                } else {
                    step = steps - 1;
                    finished = true;
                }
            }
        }
    }

    /**
     * Track objects are drawn at their projected place; others at their position, showing the
     * current step of their sequence.
     */
    void draw(Graphics g) {
        switch (type) {
            case 1:
                drawPlayer(g);
                return;
            case 2:
                drawScaled(g, steer != 0 ? 9 : 8, steer > 0 ? 1 : 0);
                return;
            case 3:
                drawScaled(g, aiState, 0);
                return;
            case 5:
                drawScaled(g, 2 + aiState, 0);
                return;
            default:
                break;
        }
        if (sequence >= 0) {
            int at = sequenceOffsets[anim][sequence] + step;
            drawFrame(g, x + sequenceFlags[anim][at * 2], y + sequenceFlags[anim][at * 2 + 1], sequenceFrames[anim][at]);
        } else if (frame >= 0) {
            drawFrame(g, x, y, frame);
        }
    }

    /**
     * The host's drawRGB writes straight into the screen, past the clip and the translation, and
     * throws outside it: a cached frame is drawn only when it lies whole inside the clip and the
     * screen, and never into the snapshot (state 37).
     */
    private void drawScaled(Graphics g, int slot, int flags) {
        byte[] bounds = RaceCanvas.scaledBounds[slot];
        int size = Math.min(scale, 8192);
        int left = screenX + (bounds[0] * size >> 12);
        int top = screenY + (bounds[1] * size >> 12);
        if (RaceCanvas.state != 37 && left >= Math.max(g.getClipX(), 0) && top >= Math.max(g.getClipY(), 0)
                && left + (bounds[2] * size >> 12) <= Math.min(g.getClipX() + g.getClipWidth(), 240)
                && top + (bounds[3] * size >> 12) <= Math.min(g.getClipY() + g.getClipHeight(), 320)) {
            RaceCanvas.drawScaledSprite(slot, scale, screenX, screenY, flags);
        }
    }

    // the car in its steering pose, or spinning while crashed, with the running effect over it
    private void drawPlayer(Graphics g) {
        if (crashed) {
            crashTimer++;
            animate();
            drawFrame(g, screenX, screenY, sequenceFrames[anim][sequenceOffsets[anim][sequence] + step]);
        } else {
            drawFrame(g, screenX, screenY, 3 + steer);
        }
        if (effectFrames > 0) {
            effectFrames--;
            Sprite effect = RaceCanvas.effectSprite;
            effect.setPosition(screenX, screenY);
            effect.animate();
            effect.draw(g);
        }
    }

    /**
     * Draws every module of an anim frame: a sheet frame with its top-left at its offset from x, y.
     */
    void drawFrame(Graphics g, int x, int y, int frame) {
        int clip = saveClip(g);
        short[] modules = modulePositions[anim];
        for (int k = moduleOffsets[anim][frame]; k < moduleOffsets[anim][frame + 1]; k += 4) {
            int part = modules[k];
            int dx = modules[k + 1];
            int flags = modules[k + 3];
            if (flipped) {
                dx = -dx - sheet.frameWidth(part);
                flags ^= 1;
            }
            sheet.drawFrame(g, part, x + dx, y + modules[k + 2], flags);
        }
        restoreClip(g, clip);
    }

    void drawPart(Graphics g, int x, int y, int part) {
        int clip = saveClip(g);
        sheet.drawFrame(g, part, x, y, 0);
        restoreClip(g, clip);
    }

    private int[] savedClip = new int[4];

    private int saveClip(Graphics g) {
        if (!clipped) {
            return 0;
        }
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return 1;
    }

    private void restoreClip(Graphics g, int saved) {
        if (saved != 0) {
            g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        }
    }

    /**
     * Left, top, width and height of an anim frame drawn at x, y; flag 1 mirrors it.
     */
    void getBounds(int[] bounds, int frame, int x, int y, int flags) {
        short[] rects = frameRects[anim];
        int left = rects[frame * 4];
        int width = rects[frame * 4 + 2];
        bounds[0] = x + ((flags & 1) != 0 ? -left - width : left);
        bounds[1] = y + rects[frame * 4 + 1];
        bounds[2] = width;
        bounds[3] = rects[frame * 4 + 3];
    }

    /**
     * Copies an anim frame's opaque pixels into an ARGB buffer of the given row width, with the
     * sprite position at x, y. The sheet must keep its pixels.
     */
    void renderPixels(int[] out, int x, int y, int width, int frame) {
        short[] modules = modulePositions[anim];
        for (int k = moduleOffsets[anim][frame]; k < moduleOffsets[anim][frame + 1]; k += 4) {
            int part = modules[k];
            if (!sheet.shows(part)) {
                continue;
            }
            int[] source = sheet.pixels(part);
            int w = sheet.frameWidth(part);
            int h = sheet.frameHeight(part);
            boolean mirror = (modules[k + 3] & 1) != 0;
            for (int row = 0; row < h; row++) {
                int outY = y + modules[k + 2] + row;
                for (int column = 0; column < w; column++) {
                    int outX = x + modules[k + 1] + column;
                    int pixel = source[row * w + (mirror ? w - 1 - column : column)];
                    if (outX >= 0 && outX < width && outY >= 0 && (outY + 1) * width <= out.length && pixel >>> 24 != 0) {
                        out[outY * width + outX] = pixel;
                    }
                }
            }
        }
    }

    // ---- the race ----

    /**
     * Units from the start line: lap 1 begins at 0, so the grid just behind it is negative.
     */
    int lapDistance() {
        return ((lap - 1) * RaceCanvas.trackParams[18] + segment) * 1024 + segmentPos;
    }

    int distanceTo(Sprite other) {
        return lapDistance() - other.lapDistance();
    }

    private void setProgress(int progress) {
        int lapLength = RaceCanvas.trackParams[18] * 1024;
        int laps = progress >= 0 ? progress / lapLength : (progress + 1) / lapLength - 1;
        int rest = progress - laps * lapLength;
        placeOnTrack(laps + 1, rest >> 10, rest & 1023, laneX);
    }

    void placeOnTrack(int lap, int segment, int segmentPos, int x) {
        this.lap = lap;
        this.segment = segment;
        this.segmentPos = segmentPos;
        prevLap = lap;
        prevSegment = segment;
        prevSegmentPos = segmentPos;
        laneX = x;
        targetX = x;
    }

    /**
     * Puts this car the given distance ahead of another, in a lane beside it.
     */
    void placeNear(Sprite other, int distance) {
        int lane = RaceCanvas.randomRange(0, RaceCanvas.laneCount);
        laneX = RaceCanvas.laneOffset + lane * RaceCanvas.laneSpacing;
        if (Math.abs(laneX - other.laneX) < RaceCanvas.laneSpacing >> 1) {
            laneX = RaceCanvas.laneOffset + (lane + 1) % RaceCanvas.laneCount * RaceCanvas.laneSpacing;
        }
        setProgress(other.lapDistance() + distance);
    }

    void copyStats(Sprite other) {
        grip = other.grip;
        acceleration = other.acceleration;
        enginePower = other.enginePower;
        gearSpeeds = other.gearSpeeds.clone();
        speedSteps = other.speedSteps.clone();
        stats = other.stats.clone();
    }

    /**
     * Eases the speed toward the top gear's speed: acceleration is the share of the gap closed
     * per second, in 12-bit fixed point.
     */
    void accelerate(int ticks) {
        speed += ((gearSpeeds[3] - speed) * (acceleration >> 4) >> 8) * ticks >> 12;
    }

    /**
     * Throttle on up or select, brake on down, steering on left and right, nitro on key 6 ('0').
     * After the finish the car brakes to a stop by itself.
     */
    void updatePlayer(int ticks) {
        if (crashed) {
            return;
        }
        byte[] keys = RaceCanvas.keys;
        boolean over = RaceCanvas.raceOver;
        steer = over ? 0 : (keys[3] > 0 ? -1 : 0) + (keys[4] > 0 ? 1 : 0);
        if (!over && (keys[1] > 0 || keys[5] > 0)) {
            accelerate(ticks);
        } else if (over || keys[2] > 0) {
            speed -= (stats[0] << 4) * ticks >> 12;
        } else {
            speed -= speed * ticks >> 15;
        }
        // a boost spends up to half a full bar at once and lasts 4 ticks per unit spent
        if (!over && keys[6] == 1 && boostTime <= 0 && RaceCanvas.nitroCooldown <= 0 && RaceCanvas.nitro > 0) {
            int spent = Math.min(RaceCanvas.nitro, 1024);
            RaceCanvas.nitro -= spent;
            boostTime = spent << 2;
            RaceCanvas.nitroCooldown = boostTime + 2048;
            RaceCanvas.cameraPullback = 160;
            spawnEffect(1, 4096, false, 8);
        }
        if (boostTime > 0) {
            boostTime = Math.max(0, boostTime - ticks);
            speed = Math.min(speed + ((stats[9] << 6) * ticks >> 12), gearSpeeds[3] + speedSteps[1]);
        }
        speed = Math.max(speed, 0);
        int metres = speed >> 12;
        // curves push the car outward, less with more grip
        int push = RaceCanvas.segmentCurves[segment] * metres * metres / Math.max(grip >> 12, 1) * 11 >> 4;
        int turn = stats[1] / 10 * Math.min(speed, speedSteps[2]) / speedSteps[2];
        laneX += (push + steer * turn) * ticks >> 12;
        // steering against the push at speed is a drift, which fills the nitro bar
        if (steer * push < 0 && speed >= speedSteps[2]) {
            RaceCanvas.driftTime += ticks;
            RaceCanvas.nitro = Math.min(RaceCanvas.maxNitro, RaceCanvas.nitro + (ticks >> 4));
        } else {
            RaceCanvas.driftTime = 0;
        }
        if (keepOnRoad()) {
            speed -= speed * ticks >> 13;
            if (speed > speedSteps[1]) {
                // startShake's strength is 12-bit fixed point, so 4096 shakes the full 2 by 1 pixels
                RaceCanvas.startShake(1024, 2, 1, 4096);
            }
        }
        int stage = 0;
        while (stage < 3 && speed >= speedSteps[stage + 1]) {
            stage++;
        }
        if (stage != speedStage) {
            speedStage = stage;
            RaceCanvas.cameraBlend = 6144;
        }
        height -= height * Math.min(ticks * 4, 4096) >> 12;
    }

    // holds the car on the open lanes of its segment; true when it had to
    private boolean keepOnRoad() {
        int lanes = RaceCanvas.segmentLanes[segment];
        int edge = RaceCanvas.trackParams[8] - (stats[4] >> 1);
        int left = -edge + (lanes >> 2 & 3) * RaceCanvas.laneSpacing;
        int right = edge - (lanes >> 4 & 3) * RaceCanvas.laneSpacing;
        if (laneX >= left && laneX <= right) {
            return false;
        }
        laneX = Math.max(left, Math.min(right, laneX));
        return true;
    }

    /**
     * Advances along the track and counts a lap each time the track wraps.
     */
    void move(int ticks) {
        prevLap = lap;
        prevSegment = segment;
        prevSegmentPos = segmentPos;
        if (crashed) {
            return;
        }
        int[] slopes = RaceCanvas.segmentSlopes;
        segmentPos += (speed >> 6) * ticks >> 12;
        while (segmentPos >= 1024) {
            segmentPos -= 1024;
            int from = segment;
            if (++segment >= RaceCanvas.trackParams[18]) {
                segment = 0;
                lap++;
            }
            // over a crest the car lifts off and settles back
            height += Math.max(0, slopes[from] - slopes[segment]) * (speed >> 12) >> 3;
            // the backgrounds keep the player's turns and climbs
            if (type == 1) {
                RaceCanvas.skyOffsetX += RaceCanvas.segmentCurves[from];
                RaceCanvas.skyOffsetY += slopes[from];
            }
        }
        if (type == 1 && lap != prevLap) {
            RaceCanvas.hudDirty |= 4;
            if (lap > 1 && lap <= RaceCanvas.lapCount) {
                RaceCanvas.showMessage(lap);
            }
        }
    }

    /**
     * Writes the progress of the player, or of the opponent the rival stands for, into its row.
     */
    void updateTrackPosition() {
        raceOrder[type == 1 ? RaceCanvas.opponentCount : rank][0] = lapDistance();
    }

    /**
     * The rival stands for the nearest opponent ahead once it is two to four segments ahead, drives
     * at that opponent's pace and changes lanes now and then. Passing it is rewarded.
     */
    void updateRival(int ticks) {
        updateAll(ticks);
        Sprite player = RaceCanvas.player;
        if (!active) {
            int nearest = -1;
            for (int k = 0; k < RaceCanvas.opponentCount; k++) {
                // of opponents level with each other, the last row counts as the one behind
                if (raceOrder[k][0] > raceOrder[RaceCanvas.opponentCount][0]
                        && (nearest < 0 || raceOrder[k][0] <= raceOrder[nearest][0])) {
                    nearest = k;
                }
            }
            int gap = nearest < 0 ? 0 : raceOrder[nearest][0] - raceOrder[RaceCanvas.opponentCount][0];
            // it shows up where that opponent is, two to four segments ahead
            if (racing && RaceCanvas.rivalActive && gap >= 2048 && gap < 4096) {
                rank = nearest;
                placeNear(player, gap);
                speed = pace(nearest);
                aiState = 1;
                aiTimer = 0;
                active = true;
            }
            return;
        }
        if (aiState != 2) {
            speed += (pace(rank) - speed) * Math.min(ticks, 4096) >> 13;
        }
        aiTimer -= ticks;
        if (aiTimer <= 0) {
            aiTimer = RaceCanvas.randomRange(8192, 20480);
            targetX = RaceCanvas.laneOffset + RaceCanvas.randomRange(0, RaceCanvas.laneCount) * RaceCanvas.laneSpacing;
        }
        steer = targetX > laneX + 20 ? 1 : targetX < laneX - 20 ? -1 : 0;
        laneX += steer * 300 * ticks >> 12;
        keepOnRoad();
        // the opponent stays where the rival leaves it
        updateTrackPosition();
        int lead = distanceTo(player);
        // it stands only for the opponent next to the player; once another is between, it leaves
        boolean between = false;
        for (int k = 0; k < RaceCanvas.opponentCount; k++) {
            int gap = raceOrder[k][0] - raceOrder[RaceCanvas.opponentCount][0];
            between |= k != rank && (lead > 0 ? gap > 0 && gap < lead : gap < 0 && gap > lead);
        }
        if (lead < -3072) {
            // overtaken: slow motion, a nitro reward and a snapshot of the moment
            active = false;
            rank = RaceCanvas.opponentCount;
            RaceCanvas.startSlowMotion();
            RaceCanvas.nitro = Math.min(RaceCanvas.maxNitro, RaceCanvas.nitro + (RaceCanvas.maxNitro >> 2));
            RaceCanvas.snapshot = Image.createImage(68, 60);
            RaceCanvas.snapshotPending = true;
            RaceCanvas.cameraLocked = true;
            RaceCanvas.bonusTimer = 16384;
            RaceCanvas.setState(37, 35);
        } else if (lead > 12288 || between) {
            active = false;
            rank = RaceCanvas.opponentCount;
        }
    }

    // an opponent's speed: 60% of the player's top speed for the first, 4% less for each next
    private static int pace(int opponent) {
        return RaceCanvas.player.gearSpeeds[3] * (60 - 4 * opponent) / 100;
    }

    /**
     * Moves the opponents on at their pace (the one the rival stands for moves with the rival)
     * and counts for each row how many opponents are ahead.
     */
    static void updateAll(int ticks) {
        if (raceOrder == null) {
            return;
        }
        Sprite rival = RaceCanvas.rivalCar;
        for (int k = 0; k < RaceCanvas.opponentCount && racing; k++) {
            if (!rival.active || rival.rank != k) {
                raceOrder[k][0] += (pace(k) >> 6) * ticks >> 12;
            }
        }
        for (int k = 0; k <= RaceCanvas.opponentCount; k++) {
            int ahead = 0;
            for (int j = 0; j < RaceCanvas.opponentCount; j++) {
                if (j != k && (raceOrder[j][0] > raceOrder[k][0] || raceOrder[j][0] == raceOrder[k][0] && j < k)) {
                    ahead++;
                }
            }
            raceOrder[k][2] = ahead;
        }
    }

    /**
     * A slower car appears a few segments ahead in a lane and keeps it; it is gone once far
     * behind or ahead.
     */
    void updateTraffic(int ticks) {
        Sprite player = RaceCanvas.player;
        if (!active) {
            if (racing && !RaceCanvas.raceOver) {
                laneX = RaceCanvas.laneOffset + RaceCanvas.randomRange(0, RaceCanvas.laneCount) * RaceCanvas.laneSpacing;
                setProgress(player.lapDistance() + RaceCanvas.randomRange(6144, 8192));
                speed = player.gearSpeeds[3] * RaceCanvas.randomRange(40, 60) / 100;
                aiState = RaceCanvas.randomRange(0, 2);
                active = true;
            }
            return;
        }
        keepOnRoad();
        int lead = distanceTo(player);
        if (lead < -2048 || lead > 12288) {
            active = false;
        }
    }

    /**
     * A bonus lies on the road until taken or passed, then moves to the next segment object.
     */
    void updateBonus(int ticks) {
        if (!active || distanceTo(RaceCanvas.player) < -1024) {
            layNextBonus();
        }
    }

    private void layNextBonus() {
        int count = RaceCanvas.trackParams[18];
        active = false;
        for (int k = 0; k < count; k++, nextBonus++) {
            int at = nextBonus % count;
            if (RaceCanvas.segmentObjectTypes[at] >= 0) {
                aiState = RaceCanvas.segmentObjectTypes[at];
                laneX = RaceCanvas.segmentObjects[at];
                setProgress(nextBonus * 1024 + 512);
                nextBonus++;
                active = true;
                return;
            }
        }
    }

    /**
     * A bonus pays cash and combo points (kind 5 fills nitro instead); traffic and the rival crash
     * the player until the race is over.
     */
    void checkPlayerCollision() {
        Sprite player = RaceCanvas.player;
        if (Math.abs(distanceTo(player)) >= 200 || Math.abs(laneX - player.laneX) >= (type == 5 ? 120 : 140)) {
            return;
        }
        if (type == 5) {
            active = false;
            if (aiState == 5) {
                RaceCanvas.nitro = Math.min(RaceCanvas.maxNitro, RaceCanvas.nitro + (RaceCanvas.maxNitro >> 2));
            } else {
                int value = (aiState + 1) * 100;
                RaceCanvas.raceCash += value;
                RaceCanvas.raceStats[1] += value;
                RaceCanvas.comboPoints += value / 10;
                RaceCanvas.comboTimer = 8192;
            }
            spawnEffect(2, 4096, false, 6);
            return;
        }
        if (RaceCanvas.raceOver) {
            return;
        }
        // the crash runs in state 36 and returns through the respawn, state 39, to the race
        player.crashed = true;
        player.respawning = true;
        player.crashTimer = 0;
        player.speed = 0;
        player.setSequence(0);
        boostTime = 0;
        lastHit = type;
        RaceCanvas.crashing = true;
        RaceCanvas.crashTime = 0;
        spawnEffect(3, 4096, false, 12);
        if (type == 3) {
            active = false;
        }
        RaceCanvas.setState(36, 35);
    }

    /**
     * Projects the object into a slice of the road; false when it is behind the near plane.
     */
    boolean isInSlice(int slice) {
        int z = RaceCanvas.sliceZ[slice] + (RaceCanvas.sliceDz[slice] * segmentPos >> 12);
        if (z < 500) {
            return false;
        }
        int x = RaceCanvas.sliceX[slice] + (RaceCanvas.sliceDx[slice] * segmentPos >> 12) + laneX;
        int y = RaceCanvas.sliceY[slice] + (RaceCanvas.sliceDy[slice] * segmentPos >> 12) + height;
        int projection = (RaceCanvas.focalLength << 12) / z;
        screenX = 120 + (x * projection >> 12);
        screenY = RaceCanvas.horizonY - (y * projection >> 12);
        // full size at the player's distance from the camera
        scale = (640 + RaceCanvas.cameraPullback << 12) / z;
        return true;
    }

    static void initRace() {
        racing = false;
        boostTime = 0;
        lastHit = -1;
        effectFrames = 0;
        nextBonus = 0;
        for (int k = 0; k < RaceCanvas.opponentCount; k++) {
            raceOrder[k][0] = raceOrder[k][1] << 10;
        }
        Sprite rival = RaceCanvas.rivalCar;
        rival.active = false;
        rival.crashed = false;
        rival.rank = RaceCanvas.opponentCount;
        rival.aiState = 0;
        RaceCanvas.trafficCar.active = false;
        RaceCanvas.player.updateTrackPosition();
        for (int k = 0; k < 32; k++) {
            RaceCanvas.bonuses[k].layNextBonus();
        }
        updateAll(0);
    }

    static void startRace() {
        racing = true;
    }

    static void resetEffects() {
        effectFrames = 0;
    }

    /**
     * Plays a sequence of the effect sprite over the player's car for count frames. Effects are
     * drawn at their own size, so scale is not used.
     */
    static void spawnEffect(int id, int scale, boolean flip, int count) {
        Sprite effect = RaceCanvas.effectSprite;
        effect.setSequence(id);
        effect.flipped = flip;
        effectFrames = count;
    }
}
