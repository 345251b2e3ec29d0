/*
 * Runs the player character as a state machine keyed on action, where tick dispatches each frame
 * to a case that usually advances the animation with super.tick and moves to the next action
 * through setAction once frameEnded is set. setAction applies the side effects of entering an
 * action (collision flag, hidden state, ammo and cooldown for firing, the forward shift before
 * climbing) before handing over to Sprite. update runs the animation step, then pushes the hitbox
 * out of walls and, on frames that carry a vertical step, out of platforms. Every query reads the
 * shared Level tables (walls as 4 shorts each, platforms as 3, ladders as 3, plus objects, exits,
 * npcs and zones) and often clears GameCanvas.key to consume an input. The checkpoint fields are
 * static, so they outlive reset and decide where and which way the player respawns.
 */
package unnamed;

// The player character.

public final class Player2
        extends Sprite {

    // Physics / collision
    public MapObject pushable;        // object being pushed
    /**
     * Set by tryLever; while action 28 runs its type is forced to 13, and its data indexes
     * Level.objects to find the door.
     */
    public MapObject lever;         // lever being pulled
    /**
     * Set by tryRope; its data packs the rope's top Y in the high 16 bits and its bottom Y in the
     * low 16 bits, and actions 32 to 34 move its y.
     */
    public MapObject ropeTarget;    // rope being ridden

    /**
     * Written as 0, 5 or 22 when look-ahead starts and copied straight into action when action 24
     * ends, so that animation is not restarted.
     */
    public int returnState;         // action to restore after the camera pan
    /**
     * Only firing in mode 0 writes it, yet the cooldown test in setAction compares it against
     * costs[mode] for both tools.
     */
    public int lastUseTime;         // frame of last tool use
    /**
     * Set in action 10 from a movement or look-ahead key and replayed through handleInput once
     * action 11 finishes.
     */
    public int pendingKey;          // queued action input
    /**
     * Values 1 and 2 make handleSwing act as if up or down were pressed; handleSwing sets it to -1
     * once it uses it.
     */
    public int pendingDir;          // buffered movement direction

    /**
     * Entry number, not array offset: handleLadder reads Level.ladders[ladderIndex * 3] as the
     * ladder top.
     */
    public int ladderIndex;         // current ladder index
    /**
     * handleDrop compares the landing Y against it; a drop of 70 px or more calls die.
     */
    public int jumpStartY;          // Y position where the fall started
    /**
     * handleSwing sets it and action 33 moves the player 2 px at a time until posY reaches it.
     */
    public int targetY;             // rope travel destination Y

    /**
     * Rebuilt only by updateHitbox and the action 5 special case in tick; standing it spans posX -
     * 4..posX + 4 and posY - 27..posY, all inclusive.
     */
    public int hitLeft;             // hitbox left edge
    public int hitTop;                    // hitbox top edge
    public int hitRight;
    public int hitBottom;
    /**
     * Action 14 reads it to start a fall early when the climb shift pushed the player out of
     * something.
     */
    public boolean moved;           // true if last update pushed out of a wall or platform

    // Checkpoint / respawn
    public static int checkpointX = -1;  // checkpoint world X (-1 = none)
    public static int checkpointY = -1;  // checkpoint world Y
    /**
     * A partial reset maps 5 to facing 0 and 4 to facing 1; action 35 updates it when a point it
     * changes lies at the checkpoint.
     */
    public static int checkpointKind = -1; // checkpoint kind, decides the facing on respawn

    // Input / control state
    public boolean collides = true;    // collision handling enabled (set in setAction)
    /**
     * handleHiding reads it so that left or right returns straight to crawling instead of standing
     * up through action 23.
     */
    public boolean hidCrawling;        // hiding was started from action 5, crawling
    /**
     * setAction sets it for actions 22 and 32 to 34, while handleCrawl recomputes it every tick
     * from the zones.
     */
    public boolean hidden;             // enemies don't see him (set in setAction and handleCrawl)
    public int startX;                 // spawn X position
    public int startY;                 // spawn Y position
    public int defaultFacing;          // default facing direction on spawn
    /**
     * Counted by partial resets and cleared by a full reset.
     */
    public int deaths;                 // deaths since the level started
    /**
     * -1 marks the walk key as still held; handleWalk stores the frame of release, which idles the
     * player on that same tick.
     */
    public int holdStart;              // frame when key was first held (for auto-stop)
    /**
     * Set when hiding ends so the key that ended it can be replayed after action 23.
     */
    public int lastKey;                // last input key (for chaining actions)
    /**
     * Taken from Level.objects[lever.data] at the end of action 28; its type becomes 14 at
     * frameTick 12 of action 35, and its data indexes the Level point arrays.
     */
    public MapObject door;          // door the lever opens

    // Tool system
    public int mode = 0;               // current tool (0 or 1)
    /**
     * Indexed by mode, so entries 0 and 1 are the cooldown frames checked when action 9 starts.
     */
    public int[] costs = {20, 2, 0};   // cooldown frames per tool
    /**
     * reset refills ammo[0] to 4 on every reset and zeroes ammo[1] only on a full one.
     */
    public int[] ammo = new int[2];    // ammo per tool
    public int[] limits = {4, 20};     // per-tool limits
    /**
     * Gates the switch to mode 1; a full reset clears it.
     */
    public boolean hasKey;             // second tool is available

    // Timing / stats
    public long startTime;             // level start timestamp
    /**
     * Incremented when action 27 finishes.
     */
    public int kills;                  // kill count
    public int lastDamageTime;

    // Unit of kind 2 being operated
    public Unit partner;

    /**
     * Runs the Sprite update, then resolves overlaps: walls push the player sideways, and only on
     * frames whose flags carry a vertical step do platforms push the player up or down; moved
     * records whether either happened. The hitbox is rebuilt before each stage so the next test
     * sees the corrected position, and groundIndex is taken from the final position.
     */
    public final void update(int data) 
    {
        // Advance animation and update hitbox
        super.update(data);
        // The hitbox must follow the position before the wall tests read it.
        updateHitbox();

        moved = false;
        // Actions 18 to 20 (ladder climbing and stepping off) skip all push-out here.
        if (!collides) return;

        // Frames flagged 0x2000000 carry a vertical push direction
        int framePtr = frameFlagData[frame] & 0x0000FFFF;
        int stepFlag = (frameFlagData[frame] & 0x02000000) != 0 ? 1 : 0;
        int stepDir = stepFlag != 0 ? frameByteData[framePtr + (frameTick << 2) + 2] : 0;

        // Resolve horizontal wall collisions
        short[] w = Level.walls;
        // Each wall is a vertical segment: x, top, bottom and a face flag, where 1 pushes the
        // hitbox to the right of x and anything else to the left.
        for (int i = 0; i < Level.wallCount; i++) {
            int wi = i << 2;
            int wx = w[wi];
            int wt = w[wi + 1];
            int wb = w[wi + 2];
            boolean left = w[wi + 3] == 1;

            if (hitLeft <= wx && wx <= hitRight
                    && wt <= hitBottom && wb >= hitTop) 
            {
                // Push out and flag movement
                posX += left ? ((wx + 1) - hitLeft) : ((wx - 1) - hitRight);
                moved = true;
            }
        }
        // Platform tests must use the X already corrected for walls.
        updateHitbox();

        if (stepDir != 0) 
        {
            short[] p = Level.platforms;
            for (int i = 0; i < Level.platformCount; i++) 
            {
                // Each platform is a horizontal segment: y, left end, right end.
                int pi = i + (i << 1);  // index * 3
                int py = p[pi];
                int pl = p[pi + 1];
                int pr = p[pi + 2];

                if (hitTop <= py && py <= hitBottom 
                        && pl <= hitRight && pr >= hitLeft) 
                {
                    // Push out and flag movement
                    posY += stepDir > 0 ? ((py - 1) - hitBottom) : ((py + 1) - hitTop);
                    moved = true;
                }
            }
        }

        updateHitbox();
        groundIndex = findPlatform(posX, posY);
    }

    /**
     * Applies the side effects of entering an action before Sprite starts the given animation.
     * Action 9 can be turned into action 10 when firing is not allowed, and action 14 can change
     * its animation and shift the player forward.
     */
    public final void setAction(int actionID, int animation) 
    {
        // Actions 18-20 disable collision handling
        collides = !(actionID == 19 || actionID == 20 || actionID == 18);

        // 22 is hiding and 32 to 34 are the rope actions.
        if (actionID == 22 || actionID == 32 || actionID == 33 || actionID == 34) 
        {
            hidden = true;
        } 
        else 
        {
            // This runs on every other setAction call, including repeated returns to idle, so any
            // NPC's foundHidden is wiped as soon as the player leaves these actions.
            hidden = false;

            // Leaving the hidden actions clears every NPC's foundHidden flag.
            for (int i = 0; i < Level.npcCount; i++)
            {
                Level.npcs[i].foundHidden = false;
            }
        }

        // Example: mode 0, lastUseTime 100 and frameCounter 115 gives 15 < 20, so the shot is
        // refused, no ammo is spent and the player goes to action 10 with animation 12.
        if (actionID == 9) 
        {
            if (ammo[mode] <= 0 || GameCanvas.frameCounter - lastUseTime < costs[mode]) 
            {
                super.setAction(10, 12);
                return;
            }
            ammo[mode]--;

            if (ammo[mode] < 0) 
            {
                ammo[mode] = 0;
            }

            // Ammo changed, so the top bar needs redrawing.
            GameCanvas.topBarDirty = true;
            // Runs before super.setAction, so action still holds the previous value and emitEffect
            // uses the on-foot offsets.
            emitEffect();
            if (mode == 0) 
            {
                lastUseTime = GameCanvas.frameCounter;
            }
        }

        // Up with no ladder or rope: the key is consumed; with 6 px clear but 12 blocked the
        // player shifts 6 px forward and uses animation 21, with 6 px blocked animation 21 is used
        // without a shift, and with 12 px clear the caller's animation stays.
        if (actionID == 14) 
        {
            GameCanvas.key = 0;

            if (canMoveBy(6)) 
            {
                if (!canMoveBy(12)) 
                {
                    posX += facing == 0 ? 6 : -6;
                    animation = 21;
                }
            } 
            else 
            {
                animation = 21;
            }
        }

        super.setAction(actionID, animation);
    }

    /**
     * Puts the player at the checkpoint, or at the spawn point if there is none, and refills tool
     * 0. A full reset also clears the second tool, the timer and the counters and forgets the
     * checkpoint kind, while a partial reset counts a death and restores the facing from
     * checkpointKind.
     */
    public final void reset(boolean fullReset) {

        posX = checkpointX == -1 ? startX : checkpointX;
        posY = checkpointX == -1 ? startY : checkpointY;
        // Refilled to 4 on every reset, whatever ammo[0] held.
        ammo[0] = 4;

        if (fullReset) {
            hasKey = false;
            ammo[1] = 0;
            mode = 0;
        }

        // -100 lets the first shot pass the cooldown test at once whenever frameCounter is -80 or
        // more.
        lastUseTime = -100;
        lastDamageTime = -100;

        if (fullReset) {
            startTime = GameCanvas.getMonotonicTime();
            deaths = 0;
            checkpointKind = -1;
            kills = 0;
        } else {
            deaths++;
        }

        hidden = false;
        // Returning to action 0 also turns collision back on and clears the NPCs' foundHidden
        // flags.
        setAction(0, 0);

        // Facing is restored after setAction, only on a partial reset: checkpointKind 5 faces 0, 4
        // faces 1, and anything else uses defaultFacing.
        if (!fullReset)
        {
            facing = checkpointKind == 5 ? 0 : (checkpointKind == 4 ? 1 : defaultFacing);
        }
    }

    /**
     * Called once per frame: handles the tool switch key, runs the current action's case, then,
     * unless the action is airborne, on a ladder or on a rope or collision is off, starts a fall
     * when no platform lies within 1 px under the feet. Cases that return early skip that ground
     * test.
     */
    public final void tick() 
    {
        // Tool switching
        if (GameCanvas.key == 64) 
        {
            int oldMode = mode;

            switch (mode) {
                case 0:
                    if (hasKey) 
                    {
                        mode = 1;
                    }
                    break;
                case 1:
                    mode = 0;
                    break;
            }

            // The key is consumed only when the mode actually changed, so a refused switch leaves
            // 64 in GameCanvas.key.
            if (oldMode != mode) 
            {
                GameCanvas.key = 0;
                GameCanvas.topBarDirty = true;
            }
        }

        // State machine
        switch (action) 
        {
            // idle
            case 0:
                handleInput(GameCanvas.key);
                break;

            // Turning on the spot: facing flips only once the animation ends.
            case 1:
                super.tick();
                if (frameEnded)
                {
                    facing = 1 - facing;
                    setAction(0, 0);
                }
                break;

            // Walk start: it becomes the walk (action 3) only if the key in the facing direction
            // is still held and 6 px are clear; holdStart -1 marks that key as held.
            case 2:
                super.tick();
                if (canMoveBy(6)
                        && ((facing == 0 && GameCanvas.key == 8) 
                        || (facing == 1 && GameCanvas.key == 4))) 
                {
                    holdStart = -1;
                    setAction(3, 3);
                    break;
                }
                setAction(0, 0);
                break;

            case 3:
                handleWalk();
                break;

            // Going down into the crawl; action 5 starts with animation 15.
            case 4:
                super.tick();
                if (frameEnded)
                {
                    setAction(5, 15);
                }
                break;

            case 5:
                handleCrawl();
                break;

            // Standing up from the crawl, entered from handleCrawl when there is headroom.
            case 6:
                super.tick();
                if (frameEnded)
                {
                    setAction(0, 0);
                }
                break;

            // Standing up from the crawl via the action key; the interaction or shot happens once
            // standing.
            case 7:
                super.tick();
                if (frameEnded)
                {
                    interactWithNpc();
                }
                break;

            // Wind-up before firing; entering action 9 runs the ammo and cooldown checks in
            // setAction.
            case 8:
                super.tick();
                if (frameEnded)
                {
                    setAction(9, 11);
                }
                break;

            case 9:
                super.tick();
                if (frameEnded)
                {
                    setAction(10, 12);
                }
                break;

            // Ready stance after a shot: movement or look-ahead keys leave through action 11, the
            // action key fires again. In mode 0 the key is consumed so holding it does not
            // auto-fire, while mode 1 leaves it set so action 9 is re-entered each cycle while it
            // stays held.
            case 10:
                if (GameCanvas.key == 4 || GameCanvas.key == 8 
                        || GameCanvas.key == 1 || GameCanvas.key == 2 
                        || GameCanvas.key == 256) 
                {
                    // The directional or look-ahead key is kept and replayed when action 11 ends.
                    pendingKey = GameCanvas.key;
                    setAction(11, 13);
                }
                if (GameCanvas.key == 16)
                {
                    if (mode == 0)
                    {
                        GameCanvas.key = 0;
                    }
                    setAction(9, 11);
                }
                break;

            // When action 11 ends, the stored key is replayed. Up or down first try a rope; if one
            // is taken, pendingDir lets handleSwing act on the same key, and the return skips the
            // ground test.
            case 11:
                super.tick();
                if (frameEnded)
                {
                    setAction(0, 0);
                    if (pendingKey != 0) 
                    {
                        if ((pendingKey != 2 && pendingKey != 1) 
                                || !tryRope()) 
                        {
                            handleInput(pendingKey);
                            break;
                        }
                        pendingDir = pendingKey;
                        return;
                    }
                }
                break;

            // Falling: handleDrop moves the player 8 px per tick until a surface is found.
            case 12:
                handleDrop(false);
                break;

            case 13:
                super.tick();
                if (frameEnded)
                {
                    setAction(0, 0);
                }
                break;

            // Climb shift started from setAction(14): a fall starts when no surface lies within 1
            // px below and either the frame tick has passed 9 or update pushed the player out of
            // something. Example: frameTick 5 with moved false keeps the action even over a gap.
            case 14:
                super.tick();
                if (!((frameTick <= 9 && !moved) 
                        || findLandingY(1) != -1)) 
                {
                    beginFall();
                    break;
                }
                if (frameEnded)
                {
                    setAction(0, 0);
                }
                break;

            // Ends the level once the animation finishes.
            case 15:
                super.tick();
                if (frameEnded)
                {
                    GameCanvas.finishLevel();
                }
                break;

            // Dying: handleDrop(true) lets the body drop until it lands, and only a landed body
            // whose animation has ended resets the level.
            case 16:
                super.tick();
                if (handleDrop(true) && frameEnded)
                {
                    if (!CMIDlet.promptHidden) 
                    {
                        CMIDlet.unlockFullVersion();
                    }
                    GameCanvas.level.reset(false);
                }
                break;

            // Ladder grab going up, then climbing (action 18) with animation 7.
            case 17:
                super.tick();
                if (frameEnded)
                {
                    setAction(18, 7);
                }
                break;

            case 18:
                handleLadder();
                break;

            case 19:
                super.tick();
                if (frameEnded)
                {
                    setAction(0, 0);
                }
                break;

            // Ladder grab going down, then climbing with animation 8.
            case 20:
                super.tick();
                if (frameEnded)
                {
                    setAction(18, 8);
                }
                break;

            case 21:
                super.tick();
                if (frameEnded)
                {
                    setAction(0, 0);
                }
                break;

            case 22:
                handleHiding();
                break;

            // Leaving the hiding spot; the key that ended hiding is replayed once idle.
            case 23:
                super.tick();
                if (frameEnded) 
                {
                    setAction(0, 0);
                    handleInput(lastKey);
                }
                break;

            case 24:
                if (GameCanvas.key != 256) 
                {
                    // The camera target is posX - 35 (facing 0) or posX - 91, clamped to [0,
                    // widthTiles * 16 - 208]. For example, widthTiles 40 gives at most 432. The
                    // look-ahead ends once the camera is within 20 px and its key is released.
                    int targetX = facing == 0 ? posX - 35 : posX - 91;
                    if (targetX < 0) 
                    {
                        targetX = 0;
                    }
                    if (targetX + 208 > GameCanvas.level.widthTiles * 16) 
                    {
                        targetX = GameCanvas.level.widthTiles * 16 - 208;
                    }
                    int distance = GameCanvas.level.cameraX - targetX;
                    if (distance < 0) 
                    {
                        distance = -distance;
                    }
                    if (distance < 20) 
                    {
                        // Assigned directly rather than through setAction, so the previous
                        // action's animation, hidden flag and collision flag carry on unchanged.
                        action = returnState;
                        GameCanvas.topBarDirty = true;
                    }
                }
                break;

            // At the end of this animation, holding the key toward the facing direction starts
            // pushing (action 26); anything else returns to idle.
            case 25:
                super.tick();
                if (frameEnded) 
                {
                    if (facing == 0 && GameCanvas.key == 8) 
                    {
                        setAction(26, 26);
                        break;
                    }
                    if (facing == 1 && GameCanvas.key == 4) 
                    {
                        setAction(26, 26);
                        break;
                    }
                    setAction(0, 0);
                }
                break;

            // Pushing continues each tick only while the key ahead is held, the object stands at
            // the player's Y and canPush allows it; the return skips the ground test while
            // pushing.
            case 26:
                boolean keyAhead = (facing == 0 && GameCanvas.key == 8) || (facing == 1 && GameCanvas.key == 4);

                if (keyAhead && pushable.y == posY) 
                {
                    if (pushable.canPush()) 
                    {
                        pushable.push(facing == 0 ? 1 : -1);
                        super.tick();
                        return;
                    }
                }
                setAction(0, 0);
                break;

            // The NPC takedown started by interactWithNpc; the kill is counted only when the
            // animation completes.
            case 27:
                super.tick();
                if (frameEnded) 
                {
                    kills++;
                    setAction(0, 0);
                }
                break;

            // Lever pull: at the end the door named by lever.data is fetched and action 35 opens
            // it.
            case 28:
                super.tick();
                lever.type = 13;
                if (frameEnded) 
                {
                    door = Level.objects[lever.data];
                    setAction(35, 32);
                    GameCanvas.level.refresh(true);
                }
                break;

            // Operating the boarded unit: action key fires from it (player 30, unit action 11 with
            // animation 21), up leaves it, and left or right turn player and unit together. No
            // case moves the player here.
            case 29:
                if (GameCanvas.key == 16) 
                {
                    setAction(30, 30);
                    partner.action = 11;
                    partner.setAnimation(21);
                    // Called after setAction(30, 30), so emitEffect uses the farther muzzle
                    // offsets for action 30.
                    emitEffect();
                    break;
                }
                if (GameCanvas.key == 1) 
                {
                    GameCanvas.key = 0;
                    setAction(0, 0);
                    break;
                }
                if (GameCanvas.key == 4 && facing == 0) 
                {
                    facing = 1;
                    partner.facing = 1;
                    break;
                }
                if (GameCanvas.key == 8 && facing == 1) 
                {
                    facing = 0;
                    partner.facing = 0;
                }
                break;

            // After the shot, the unit returns to action 10 with animation 18 and the player to
            // action 29.
            case 30:
                super.tick();
                if (frameEnded) 
                {
                    partner.action = 10;
                    partner.setAnimation(18);
                    setAction(29, 29);
                }
                break;

            case 32:
                handleSwing();
                break;

            // Riding the rope toward targetY: two 2 px steps per tick, rope end moving with the
            // player, stopping as soon as the target is reached or passed. Example: posY 300 with
            // targetY 228 takes 18 ticks.
            case 33:
                if (posY > targetY) 
                {
                    if (posY <= targetY) 
                    {
                        setAction(0, 0);
                        break;
                    }
                    ropeTarget.y = ropeTarget.y - 2;
                    posY -= 2;
                    if (posY <= targetY) 
                    {
                        setAction(0, 0);
                        break;
                    }
                    ropeTarget.y = ropeTarget.y - 2;
                    posY -= 2;
                    break;
                }
                if (posY >= targetY) 
                {
                    setAction(0, 0);
                    break;
                }
                ropeTarget.y = ropeTarget.y + 2;
                posY += 2;
                if (posY >= targetY) 
                {
                    setAction(0, 0);
                    break;
                }
                ropeTarget.y = ropeTarget.y + 2;
                posY += 2;
                break;

            // Pulling the rope end toward the player's Y at 4 px per tick, clamped to the rope's
            // top and bottom; the player is left idle afterwards and must press again to grab it.
            case 34:
                int ropeTop = ropeTarget.data >> 16;
                int ropeBottom = ropeTarget.data & 0xFFFF;
                if (ropeTarget.y > posY) {
                    ropeTarget.y -= 4;
                    if (ropeTarget.y <= ropeTop) {
                        ropeTarget.y = ropeTop;
                        setAction(0, 0);
                    } else if (ropeTarget.y <= posY) {
                        ropeTarget.y = posY;
                        setAction(0, 0);
                    }
                } else {
                    ropeTarget.y += 4;
                    if (ropeTarget.y >= ropeBottom) {
                        ropeTarget.y = ropeBottom;
                        setAction(0, 0);
                    } else if (ropeTarget.y >= posY) {
                        ropeTarget.y = posY;
                        setAction(0, 0);
                    }
                }
                break;

            // Door opening: its type becomes 14 at frame tick 12; when the animation ends the
            // camera is recentred and the point named by door.data may change kind.
            case 35:
                super.tick();
                if (frameTick == 12) 
                {
                    door.type = 14;
                }
                if (frameEnded) 
                {
                    setAction(0, 0);
                    GameCanvas.level.centreCamera();
                    GameCanvas.level.refresh(true);
                    // Applies only to door.data below 100 with the low three flag bits clear
                    // and a kind below 255. The previous kind is saved in pointNextKinds before
                    // the level-specific change.
                    if (door.data < 100 && (Level.pointFlags[door.data] & 7) == 0
                            && Level.pointKinds[door.data] < 255) 
                    {
                        // The old kind is saved before any branch changes it; some branches then
                        // overwrite the saved value too.
                        Level.pointNextKinds[door.data] = Level.pointKinds[door.data];
                        // Kind 5 becomes 4, except on level index 2, where it becomes 0 with saved
                        // next kind 3.
                        if (Level.pointKinds[door.data] == 5) 
                        {
                            if (GameCanvas.levelIndex != 2) 
                            {
                                Level.pointKinds[door.data] = 4;
                            } 
                            else 
                            {
                                Level.pointKinds[door.data] = 0;
                                Level.pointNextKinds[door.data] = 3;
                            }
                        }
                        else if (Level.pointKinds[door.data] == 4) 
                        {
                            if (GameCanvas.levelIndex == 3) 
                            {
                                if (door.data == 0) 
                                {
                                    Level.pointKinds[door.data] = 0;
                                    Level.pointNextKinds[door.data] = 0;
                                } 
                                else if (door.data == 4) 
                                {
                                    Level.pointKinds[door.data] = 3;
                                    Level.pointNextKinds[door.data] = 4;
                                    // Point 5 is changed here as well, so the checkpoint kind must
                                    // be refreshed for it separately below.
                                    Level.pointNextKinds[5] = Level.pointKinds[5];
                                    Level.pointKinds[5] = 4;
                                    if ((Level.pointLeft[5] + Level.pointRight[5]) / 2 == checkpointX 
                                            && Level.pointY[5] - 1 == checkpointY) 
                                    {
                                        checkpointKind = Level.pointKinds[5];
                                    }
                                } 
                                else 
                                {
                                    Level.pointKinds[door.data] = 5;
                                }
                            } 
                            else 
                            {
                                Level.pointKinds[door.data] = 5;
                            }
                        } 
                        else if (Level.pointKinds[door.data] == 3) 
                        {
                            if (GameCanvas.levelIndex == 2) 
                            {
                                if (Level.objects[4].type == 14 
                                        && Level.objects[2].type == 14) 
                                {
                                    Level.pointKinds[door.data] = 5;
                                    Level.pointNextKinds[door.data] = 3;
                                }
                            } 
                            else if (GameCanvas.levelIndex == 4) 
                            {
                                if (Level.objects[0].type == 14 
                                        && Level.objects[1].type == 14) 
                                {
                                    Level.pointKinds[3] = 5;
                                    Level.pointNextKinds[3] = 5;
                                    if ((Level.pointLeft[3] + Level.pointRight[3]) / 2 == checkpointX 
                                            && Level.pointY[3] - 1 == checkpointY) 
                                    {
                                        checkpointKind = Level.pointKinds[3];
                                    }
                                }
                                if (door.data == 1) 
                                {
                                    Level.pointKinds[door.data] = 5;
                                    Level.pointNextKinds[door.data] = 3;
                                } 
                                else 
                                {
                                    Level.pointKinds[door.data] = 0;
                                }
                            } 
                            else 
                            {
                                Level.pointKinds[door.data] = 0;
                            }
                        } 
                        else if (Level.pointKinds[door.data] == 0) 
                        {
                            if (GameCanvas.levelIndex == 1 
                                    || GameCanvas.levelIndex == 3) 
                            {
                                Level.pointKinds[door.data] = 4;
                            } 
                            else 
                            {
                                Level.pointKinds[door.data] = 3;
                            }
                        }
                        // If this enemy's centre ((left + right) / 2, so 100 and 140 give 120) and
                        // Y - 1 match the checkpoint, checkpointKind follows the new kind, and a
                        // partial reset uses it for facing.
                        if ((Level.pointLeft[door.data] + Level.pointRight[door.data]) / 2 == checkpointX 
                                && Level.pointY[door.data] - 1 == checkpointY) 
                        {
                            checkpointKind = Level.pointKinds[door.data];
                        }
                    }
                }
                break;
        }

        // Airborne, ladder and rope actions, and collision-off states, skip the ground test.
        boolean needCheck = false;
        if (!collides || action == 14 || action == 12 
                || action == 16 || action == 18 
                || action == 19 || action == 20 
                || action == 16 || action == 32 
                || action == 33) 
        {
            needCheck = true;
        }

        if (!needCheck) 
        {
            // While crawling, the ground test uses the narrow standing width, so the player falls
            // once the centre leaves a platform even though the 25 px crawl box would still
            // overlap it.
            if (action == 5) {
                hitLeft = posX - 4;
                hitRight = posX + 4;
            }
            if (findLandingY(1) == -1) 
            {
                beginFall();
                return;
            }
            if (action == 5) 
            {
                // The full crawl hitbox is restored only when the player did not start falling.
                updateHitbox();
            }
        }
    }

    /**
     * Returns whether the hitbox, stretched by distance in the facing direction (negative
     * stretches behind), touches no wall; platforms are not tested. Example: facing 1 with
     * distance 4 extends hitLeft by 4 to the left.
     */
    private boolean canMoveBy(int distance) {

        // Resolve effective horizontal velocity given facing mirror
        int v = facing != 0 ? -distance : distance;

        int leftside, rightside;
        if (v > 0) {
            leftside = hitLeft;
            rightside = hitRight + v;
        } else if (v < 0) {
            leftside = hitLeft + v;
            rightside = hitRight;
        } else {
            leftside = hitLeft;
            rightside = hitRight;
        }

        // Check forward move for wall collision
        return !hitsSolid(leftside, rightside, hitTop, hitBottom);
    }

    /**
     * True when any wall segment's x lies in [left, right] and its span overlaps [top, bottom],
     * all bounds inclusive; the face flag is ignored.
     */
    private static boolean hitsSolid(int left, int right, int top, int bottom) {
        short[] w = Level.walls;
        for (int i = 0; i < Level.wallCount; i++) {
            int wi = i << 2;
            int wx = w[wi];
            int wt = w[wi + 1];
            int wb = w[wi + 2];

            if (left <= wx && wx <= right 
                    && wt <= bottom 
                    && wb >= top) 
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any platform's segment overlaps [left, right] and its y lies in [top, bottom], all
     * bounds inclusive.
     */
    private static boolean hitsPlatform(int left, int right, int top, int bottom) {
        short[] p = Level.platforms;
        for (int i = 0; i < Level.platformCount; i++) {
            int pi = i + (i << 1);  // index * 3
            int py = p[pi];
            int pl = p[pi + 1];
            int pr = p[pi + 2];

            if (left <= pr && pl <= right
                    && py <= bottom && py >= top) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the X shift that moves the hitbox off the single wall it overlaps, using the same
     * face rule as update; returns -1 when it overlaps no wall or more than one.
     */
    private int findWallStep() {
        // Find exactly one wall overlapping the hitbox
        int overlaps = 0;
        int stepX = -1;
        short[] w = Level.walls;
        for (int i = 0; i < Level.wallCount; i++) {
            int wi = i << 2;
            int wx = w[wi];
            int wt = w[wi + 1];
            int wb = w[wi + 2];
            boolean isLeftFace = w[wi + 3] == 1;

            if (hitLeft <= wx && wx <= hitRight && wt <= hitBottom && wb >= hitTop) {
                // Distance that pushes the hitbox out of the wall
                int wallXAdjusted = isLeftFace ? (wx + 1) : (wx - 1);
                int refX = isLeftFace ? hitLeft : hitRight;

                stepX = wallXAdjusted - refX;
                overlaps++;
            }
        }

        if (overlaps > 1) {
            stepX = -1;
        }

        return stepX;
    }

    /**
     * Returns the Y to stand at (platform y - 1) when the hitbox is supported, or -1 to fall.
     * footDist lets a platform up to that many pixels below the feet count. When posX is not over
     * the chosen platform, the player still stands if the gap between the nearest edges at that
     * height is no wider than the hitbox, or if a wall crosses that height within one hitbox width
     * of an edge.
     */
    private int findLandingY(int footDist) {
        int bestDy = 10000;

        // Pass 1: highest platform surface under the hitbox
        short[] p = Level.platforms;
        for (int i = 0; i < Level.platformCount; i++) {
            int pi = (i << 1) + i;   // index * 3
            int py = p[pi];
            int pl = p[pi + 1];
            int pr = p[pi + 2];

            if (hitLeft <= pr && pl <= hitRight
                    && py <= hitBottom + footDist
                    && py >= hitTop
                    && py <= bestDy) {
                // A later platform must have y <= bestDy, that is strictly above the last one, so
                // the highest qualifying surface wins. Example: platforms at 200 and 150 both in
                // range give 149.
                bestDy = py - 1;
            }
        }

        if (bestDy == 10000) {
            return -1;
        }

        // Pass 2: nearest platform edges at that height on either side of posX
        int trailX = -1;   // right end of the nearest platform to the left
        int leadX = 10000;    // left end of the nearest platform to the right
        for (int i = 0; i < Level.platformCount; i++) {
            int pi = (i << 1) + i;
            int py = p[pi];

            if (py != bestDy + 1) {
                continue;
            }

            int pl = p[pi + 1];
            int pr = p[pi + 2];

            // posX over this platform: land here
            if (posX >= pl && posX <= pr) {
                // The first platform at that height under posX settles it at once.
                return bestDy;
            }

            if (posX > pr && pr >= trailX) {
                trailX = pr;
            }
            if (posX < pl && pl <= leadX) {
                leadX = pl;
            }
        }

        int width = hitRight - hitLeft + 1;

        // Pass 3: walls crossing that height within one hitbox width of those edges
        short[] wl = Level.walls;
        for (int i = 0; i < Level.wallCount; i++) {
            int wi = i << 2;
            int wx = wl[wi];
            int wt = wl[wi + 1];
            int wb = wl[wi + 2];

            if (wt >= bestDy || bestDy >= wb) {
                continue;
            }

            // A wall next to either edge sets both edges to posX, which makes the gap 0 and so
            // always lands.
            if (leadX != 10000 && (leadX - width <= wx && wx <= leadX)) 
            {
                if (posX < leadX) 
                {
                    leadX = posX;
                }
                if (posX > trailX) 
                {
                    trailX = posX;
                }
                continue;
            }

            if (trailX != -1 && (trailX <= wx && wx <= trailX + width)) 
            {
                if (posX < leadX) 
                {
                    leadX = posX;
                }
                if (posX > trailX) 
                {
                    trailX = posX;
                }
            }
        }

        // Example: width 9 with edges at 100 and 108 gives a gap of 8, so the player stands across
        // them; with no edge on one side the gap stays huge and the player falls.
        if (leadX - trailX > width) {
            return -1;
        }

        return bestDy;
    }

    /**
     * Crawling (action 5) uses a box 25 px wide and 9 px tall; every other action uses 9 px wide
     * and 28 px tall.
     */
    private void updateHitbox() {
        // Build world-space AABB (x in [left, right], y in [top, bottom])
        hitLeft = posX - 4;
        hitRight = posX + 4;
        hitTop = posY - 27;   // default hit top (when standing)
        hitBottom = posY;       // bottom anchor

        if (action == 5) 
        {
            hitLeft = posX - 12;
            hitRight = posX + 12;
            hitTop = posY - 8;
            hitBottom = posY;
        }
    }

    private void beginFall() 
    {
        // Start falling; coming from action 5 shifts the player forward if there is room
        jumpStartY = posY;

        // action is set to 12 before updateHitbox so the test uses the standing box; if nothing
        // lies 6 px ahead and 25 px lower, the player slides 6 px forward and drops 15 px.
        if (action == 5) 
        {
            action = 12;
            updateHitbox();
            int pushDir = facing == 0 ? 6 : -6;

            if (!hitsPlatform(hitLeft + pushDir, hitRight + pushDir, hitTop + 25, hitBottom + 25)) 
            {
                posX += pushDir;
                posY += 15;
            }
        }
        setAction(12, 18);
    }

    /**
     * Maps a single key to a new action: 256 look-ahead, 8 and 4 walk or turn, 1 climbs or grabs a
     * rope or shifts up, 2 climbs down, grabs a rope, hides or crawls, 16 pulls a lever or
     * interacts. Keys are compared for equality, so a combined value matches none of these
     * branches.
     */
    private void handleInput(int key) {
        // Look-ahead
        if (key == 256) {
            returnState = 0;
            action = 24;
            GameCanvas.topBarDirty = true;
            return;
        }

        // Right
        if (key == 8) {
            // Facing right with a wall within 4 px leaves the player idle; facing the other way
            // always turns first.
            if (facing == 0) {
                // Facing right; check wall ahead
                if (canMoveBy(4)) {
                    setAction(2, 2);
                }
            } else {
                // Facing left; turn
                setAction(1, 1);
            }
        }

        // Left
        if (key == 4) {
            if (facing == 0) {
                setAction(1, 1);  // Facing right; turn to face left
            } else if (canMoveBy(4)) {
                setAction(2, 2);
            }
        }

        // Up
        if (key == 1) {
            if (tryLadder(true)) {
                return;
            }
            if (tryRope()) {
                return;
            }
            setAction(14, 20);
        }

        // Down
        if (key == 2) {
            if (tryLadder(false)) 
            {
                return;
            }

            if (tryRope()) 
            {
                return;
            }

            if (tryHide()) 
            {
                return;
            }

            // Switch to the action 5 hitbox, stepping out of a wall if needed
            int savedAction = action;
            int savedX = posX;
            action = 5;
            updateHitbox();

            int stepX;
            if (!canMoveBy(0)) 
            {
                if ((stepX = findWallStep()) == -1) 
                {
                    posX = savedX;
                    action = savedAction;
                    updateHitbox();
                    return;
                }
                posX += stepX;
            }

            setAction(4, 14);
            return;
        }

        // Action key
        if (key == 16) 
        {
            if (tryLever()) 
            {
                return;
            }
            interactWithNpc();
            return;
        }
    }

    /**
     * Runs the walk animation, lets up or down start a climb, rope grab or crawl while walking,
     * and lets the action key interact. The walk ends as soon as the held direction key is
     * released or a wall is within 4 px.
     */
    private void handleWalk() {
        super.tick();

        // Movement is true only while the key for the current facing is held and 4 px are clear.
        // Releasing it records the frame in holdStart, and since frameCounter >= holdStart holds at
        // once, the player goes idle in the same tick unless the action key is pressed.
        boolean movingHorizontal = canMoveBy(4)
                && ((facing != 0 || GameCanvas.key == 8)
                && (facing == 0 || GameCanvas.key == 4));

        if (movingHorizontal || holdStart != -1) {
            if (GameCanvas.key == 1) {
                if (tryLadder(true)) {
                    return;
                }
                if (tryRope()) {
                    return;
                }
                setAction(14, 20);
                return;
            }

            if (GameCanvas.key == 2) {
                if (tryRope() || tryLadder(false)
                        || tryHide()) {
                    return;
                }
                setAction(4, 14);
                return;
            }
        } else {
            holdStart = GameCanvas.frameCounter;
        }

        // Action key
        if (GameCanvas.key == 16) {
            if (tryLever()) {
                return;
            }
            interactWithNpc();
            return;
        }

        if (holdStart != -1 && GameCanvas.frameCounter >= holdStart) {
            setAction(0, 0);
        }
    }

    /**
     * Places the shot effect 14 px ahead and 23 px above the feet, or 35 px ahead and 22 px above
     * while firing from the boarded unit (action 30).
     */
    private void emitEffect() {
        // Spawn the shot effect in front of the player
        if (facing == 0) {
            if (action != 30) {
                GameCanvas.level.spawnEffect(posX + 14, posY - 23, facing);
            } else {
                GameCanvas.level.spawnEffect(posX + 35, posY - 22, facing);
            }
        } else if (action != 30) {
            GameCanvas.level.spawnEffect(posX - 14, posY - 23, facing);
        } else {
            GameCanvas.level.spawnEffect(posX - 35, posY - 22, facing);
        }
    }

    /**
     * Boards the first inactive kind 2 unit within 20 px at the same Y. Otherwise it takes down
     * the nearest active unit within 20 px at the same Y, ties going to the first in Level.npcs.
     * With nobody in reach it fires, unless a wall is just ahead at chest height.
     */
    private void interactWithNpc() {
        Unit unit;
        Unit nearest = null;
        int minDist = 10000;

        for (int i = 0; i < Level.npcCount; i++) {
            unit = Level.npcs[i];

            if (unit.active == 0) {
                // Kind 2 unit within reach: board it
                if (unit.kind == 2 && unit.posX - 8 <= posX + 12 && unit.posX + 12 >= posX - 8
                        && unit.posY == posY) {
                    partner = unit;
                    setAction(29, 29);
                    // The player snaps onto the unit's X and takes its facing.
                    posX = partner.posX;
                    facing = partner.facing;
                    return;
                }
            } else if (unit.posX - 8 <= posX + 12 && unit.posX + 8 >= posX - 12
                    && unit.posY == posY) {
                // NPC is close enough.  Find the nearest one
                int distance = unit.posX - posX;
                if (distance < 0) {
                    distance = -distance;
                }
                if (distance < minDist) {
                    nearest = unit;
                    minDist = distance;
                }
            }
        }

        unit = nearest;

        if (unit != null) {

            // Turn to face NPC
            if (facing == 0) {
                // The player turns only if the target is more than 4 px behind.
                if (unit.posX < posX - 4) {
                    facing = 1;
                }
            } else if (unit.posX > posX + 4) {
                facing = 0;
            }

            // Position man relative to NPC
            int savedX = posX;
            unit.facing = facing;

            // The player moves 5 px behind the target; if that spot hits a wall or platform the
            // player stays and the target is moved 5 px in front of the player instead.
            if (facing == 0) {
                posX = unit.posX - 5;
                updateHitbox();
                if (!canMoveBy(0) || hitsPlatform(hitLeft, hitRight, hitTop, hitBottom)) {
                    posX = savedX;
                    unit.posX = posX + 5;
                }
            } else {
                posX = unit.posX + 5;
                updateHitbox();
                if (!canMoveBy(0) || hitsPlatform(hitLeft, hitRight, hitTop, hitBottom)) {
                    posX = savedX;
                    unit.posX = posX - 5;
                }
            }

            // Synchronize state machines
            GameCanvas.key = 0;
            // The key is consumed and the target and player enter their paired actions.
            unit.setAction(5, -1);
            setAction(27, 27);
            return;
        }

        // Nothing in reach: fire unless a wall is right ahead
        boolean hasWall;

        // The probe is one pixel row at posY - 20, reaching 8 px ahead when facing 0 and 10 px
        // when facing 1.
        if (facing == 0) {
            hasWall = hitsSolid(hitLeft, hitRight + 8,
                    posY - 20, posY - 20);
        } else {
            hasWall = hitsSolid(hitLeft - 10, hitRight,
                    posY - 20, posY - 20);
        }

        if (!hasWall) {
            setAction(8, 10);
        } else {
            setAction(0, 0);
        }
    }

    /**
     * Crawl tick: down may hide, 256 starts look-ahead, left or right pick the crawl animation and
     * advance it only when the way is clear, and up or the action key stand up if 25 px of
     * headroom are free. It ends by recomputing hidden from the zones.
     */
    private void handleCrawl() 
    {
        int dir;
        boolean canMove;

        if(GameCanvas.key == 2 && tryHide())
        {
            return;
        }

        // Look-ahead
        if(GameCanvas.key == 256)
        {
            returnState = 5;
            action = 24;
            GameCanvas.topBarDirty = true;
            return;
        }

        dir = -1;
        canMove = false;
        // Animation 15 is used for the key in the facing direction and 16 for the opposite key.
        if(GameCanvas.key == 4)
        {
            if(facing == 0)
                dir = 16;
            else
                dir = 15;
            canMove = true;
        }
        else if(GameCanvas.key == 8)
        {
            if(facing == 0)
                dir = 15;
            else
                dir = 16;
            canMove = true;
        }
        if(dir != -1)
        {
            if(frame != dir)
                setAnimation(dir);
        }
        // Both checks look in the facing direction: 1 px for animation 16 and 15 px for animation
        // 15. A blocked check freezes the animation.
        if(dir == 16 && !canMoveBy(1))
            canMove = false;
        if(dir == 15 && !canMoveBy(15))
            canMove = false;
        if(canMove)
            super.tick();

        // Up: leave action 5 if there is headroom
        if(GameCanvas.key == 1)
        {
            GameCanvas.key = 0;
            // The up key is consumed even when headroom is missing and the player stays down.
            if(!hitsPlatform(posX - 4, posX + 4, posY - 25, posY))
                setAction(6, 17);
            return;
        }

        // Action key
        if(GameCanvas.key == 16)
        {
            if(!hitsPlatform(posX - 4, posX + 4, posY - 25, posY))
                setAction(7, 17);
            return;
        }

        // hidden is recomputed from scratch each crawl tick, so leaving a zone ends it at once.
        hidden = false;
        int areaLeft = posX - 10;
        int areaRight = posX + 10;
        int areaTop = posY - 8;
        int areaBottom = posY;
        for(int zi = 0; zi < Level.zoneCount; zi++)
        {
            int left = Level.zoneLeft[zi];
            int right = Level.zoneRight[zi];
            int top = Level.zoneTop[zi];
            int bottom = Level.zoneBottom[zi];
            if(Level.zoneType[zi] == 0)
            {
                // hidden is true only when the whole 20 × 8 area lies inside a type 0 zone.
                if(areaLeft >= left && areaRight <= right && areaTop >= top && areaBottom <= bottom)
                {
                    hidden = true;
                    break;
                }
            }
        }

        if(!hidden)
        {
            for(int i = 0; i < Level.npcs.length; i++)
            {
                Level.npcs[i].foundHidden = false;
            }
        }
    }

    /**
     * Starts the death action unless it is already running, with animation 33 while crawling and
     * 22 otherwise.
     */
    public final void die() 
    {
        // Already in action 16
        if (action == 16) 
        {
            return;
        }
        // Animation depends on whether the player is in action 5
        int seq = 22;
        if (action == 5) 
        {
            seq = 33;
        }
        setAction(16, seq);
    }

    /**
     * One falling step. With ground within 8 px the player lands on it: in the final (dying) mode
     * it only returns true, otherwise a drop of 70 px or more dies and a shorter one lands (action
     * 13). Example: jumpStartY 100 landing at 170 dies. Without ground the player drops 8 px and
     * is pushed out of walls; the method returns false.
     */
    private boolean handleDrop(boolean isFinal) {
        int landingY = findLandingY(8);

        if (landingY != -1) {
            // Land on a surface
            posY = landingY;
            if (isFinal) {
                return true;
            }

            // A fall of 70 or more ends in action 16
            if (posY - jumpStartY >= 70) 
            {
                die();
            }
            else 
            {
                setAction(13, 19);
            }

        } else {

            // Still falling; apply gravity and push out of walls
            posY += 8;

            short[] w = Level.walls;
            for (int i = 0; i < Level.wallCount; i++) {
                int wi = i << 2;
                int wx = w[wi];
                int wt = w[wi + 1];
                int wb = w[wi + 2];

                // The wall test uses the hitbox from before this 8 px drop, widened down by 1 px.
                if (wt <= hitBottom + 1 && wb >= hitTop + 1
                        && hitLeft <= wx && wx <= hitRight) {
                    posX += Level.walls[wi + 3] == 0
                            ? (wx - 1) - hitRight : (wx + 1) - hitLeft;
                }
            }
        }

        updateHitbox();
        return false;
    }

    /**
     * Looks for a ladder within 16 px of posX and moves onto it: going up needs the ladder span to
     * reach the player's body, going down needs its top exactly 1 px below the feet. The player
     * snaps to the ladder X only when the sideways path is clear of walls.
     */
    private boolean tryLadder(boolean up) 
    {
        int length = Level.ladders.length;
        short[] ladders = Level.ladders;

        // ladders holds triples (top, bottom, x); a match needs |x - posX| < 16. ladderIndex is set
        // even if the entry is then rejected. A blocked move returns false without checking later
        // entries.
        for (int i = 0; i < length; i += 3) {
            // Check horizontal proximity (within 16px of the ladder X)
            if (ladders[i + 2] - 16 >= posX || ladders[i + 2] + 16 <= posX) {
                continue;
            }

            // Remember the matched entry
            ladderIndex = i / 3;

            int top = ladders[i];
            int bottom = ladders[i + 1];
            int dx;

            if (up && bottom >= posY - 24 
                    && top <= posY) 
            {
                // Negating dx for facing 1 makes canMoveBy test toward the ladder. Example: ladder
                // x 110, posX 100, facing 0 gives dx 10.
                dx = ladders[i + 2] - posX;
                if (facing == 1) 
                {
                    dx = -dx;
                }

                if (!canMoveBy(dx)) 
                {
                    return false;
                }
                posX = ladders[i + 2];
                setAction(17, 4);
                return true;
            }

            if (up || top != posY + 1) {
                continue;
            }

            dx = ladders[i + 2] - posX;
            if (facing == 1) 
            {
                dx = -dx;
            }

            if (!canMoveBy(dx)) 
            {
                return false;
            }

            // Snap to the ladder X and start going down
            posX = ladders[i + 2];
            setAction(20, 6);
            return true;
        }
        return false;
    }

    /**
     * Takes the first type 8 object whose X is within 24 px of the hitbox and whose range covers
     * the player. If its end is within 12 px of posY and within 11 px of the hitbox the player
     * grabs it (action 32), otherwise it is pulled toward the player (action 34); a rope near in
     * height but off-centre is skipped for the next one.
     */
    private boolean tryRope() {
        int count = Level.objectCount;
        MapObject[] search = Level.objects;

        for (int i = 0; i < count; i++) {
            MapObject obj = search[i];

            if (obj.type != 8) {
                continue;
            }

            int topY = obj.data >> 16;
            int bottomY = obj.data & 0xFFFF;

            // Proximity: horizontal ±24, vertical within the rope's range
            boolean nearHorizontally = obj.x - 24 <= hitRight && hitLeft <= obj.x + 24;
            boolean nearVertically = topY <= posY && bottomY >= posY - 14;

            if (!nearHorizontally || !nearVertically) {
                continue;
            }

            ropeTarget = obj;

            if (obj.y >= posY - 12
                    && obj.y <= posY + 12) 
            {
                // Rope end at the player's height; grab it if centered
                if (obj.x - 11 > hitRight || hitLeft > obj.x + 11) {
                    continue;
                }

                posY = ropeTarget.y;
                posX = ropeTarget.x;

                setAction(32, 31);
                // Passes the current key on so handleSwing moves on the rope in the next tick if
                // up or down is held.
                pendingDir = GameCanvas.key;
            } 
            else 
            {
                // Bring the rope end to the player first
                setAction(34, 0);
            }

            return true;
        }
        return false;
    }

    /**
     * Finds a type 0 exit at the player's Y whose 23 px span left of its x overlaps the player's 8
     * px reach, then snaps the player 17 px left of it, facing right, and starts the pull.
     */
    private boolean tryLever() 
    {
        int count = Level.exitCount;
        MapObject[] search = Level.exits;

        for (int i = 0; i < count; i++) {
            MapObject obj = search[i];

            if (obj.type != 0 || posY != obj.y) {
                continue;
            }

            if (posX + 8 < obj.x - 23 || posX - 8 > obj.x) {
                continue;
            }

            facing = 0;
            posX = obj.x - 17;
            lever = obj;

            setAction(28, 28);
            return true;
        }

        return false;
    }

    /**
     * Finds a type 7 exit at the player's Y within 12 px and, if 4 px behind the player is clear,
     * hides there 2 px short of its x and consumes the key. A blocked check returns false without
     * trying other exits.
     */
    private boolean tryHide() 
    {
        int count = Level.exitCount;
        MapObject[] search = Level.exits;

        for (int i = 0; i < count; i++) 
        {
            MapObject obj = search[i];

            if (obj.type != 7 || posY != obj.y) 
            {
                continue;
            }

            if (posX > obj.x + 12 || posX < obj.x - 12) 
            {
                continue;
            }

            // The check looks 4 px behind the facing direction. Setting the type to 18 keeps the
            // exit from matching type 7 again. hidCrawling records whether the hiding began in
            // action 5, which handleHiding reads.
            if (!canMoveBy(-4)) 
            {
                return false;
            }

            obj.type = 18;
            posX = facing == 0 ? obj.x - 2 : obj.x + 2;
            hidCrawling = action == 5;

            GameCanvas.key = 0;
            setAction(22, 23);
            return true;
        }

        return false;
    }

    /**
     * Ladder tick: up and down advance the climb animation until the player reaches the top or the
     * platform below, left and right only change facing.
     */
    private void handleLadder() 
    {
        // Up
        if (GameCanvas.key == 1) 
        {
            if (frame != 7) 
            {
                setAnimation(7);
            }

            // Step off at the top
            short upperBound = Level.ladders[ladderIndex * 3 + 0];
            // Stepping off at the top happens within 6 px, standing at the ladder top minus 1.
            if (hitTop - 6 <= upperBound) 
            {
                posY = upperBound - 1;
                GameCanvas.key = 0;
                setAction(19, 5);
                return;
            }
            super.tick();
            return;
        }
        // Down
        if (GameCanvas.key == 2) 
        {
            if (frame != 8) 
            {
                setAnimation(8);
            }

            // Step off onto the platform below
            int i = findPlatform(posX, posY);
            short lowerBound = Level.platforms[i * 3 + 0];
            if (posY + 15 >= lowerBound) 
            {
                posY = lowerBound - 1;
                GameCanvas.key = 0;
                setAction(21, 9);
                return;
            }
            super.tick();
            return;
        }
        // Move left
        if (GameCanvas.key == 4) 
        {
            facing = 1;
            return;
        }
        // Move right
        if (GameCanvas.key == 8) 
        {
            facing = 0;
        }
    }

    /**
     * Hiding tick: after the current animation ends, up, left, right or the action key end the
     * hiding; look-ahead works at any point.
     */
    private void handleHiding() 
    {
        // Look-ahead
        if (GameCanvas.key == 256) 
        {
            returnState = 22;
            action = 24;
            GameCanvas.topBarDirty = true;
            return;
        }

        super.tick();
        if (!frameEnded) 
        {
            return;
        }

        if (GameCanvas.key == 1 || GameCanvas.key == 4 
                || GameCanvas.key == 8 || GameCanvas.key == 16) 
        {
            // Started from action 5: sideways keys go back to it
            if (hidCrawling && (GameCanvas.key == 4 || GameCanvas.key == 8)) 
            {
                setAction(5, 15);
                return;
            }
            // Otherwise leave and replay the key afterwards
            setAction(23, 24);
            if (GameCanvas.key == 1) 
            {
                // Up is not stored in lastKey, so it is not replayed after standing up.
                GameCanvas.key = 0;
            }
            lastKey = GameCanvas.key;
        }
    }

    /**
     * Rope tick: up or down (pressed or buffered in pendingDir) pick a target Y and start the ride
     * (action 33), left or right leave the rope sideways.
     */
    private void handleSwing() 
    {
        int topBound = ropeTarget.data >> 16;          // upper boundary Y
        int bottomBound = ropeTarget.data & 0xFFFF; // lower boundary Y

        // Move up: target 72 above, or the first platform below that
        if ((GameCanvas.key == 1 || pendingDir == 1) && posY > topBound) 
        {
            // The search starts 72 px above and steps upward until a platform lies within 2 px
            // below targetY or topBound is passed, which leaves topBound - 1. Example: posY 300
            // starts at 228.
            pendingDir = -1;
            targetY = posY - 72;
            while (targetY >= topBound) 
            {
                if (hitsPlatform(hitLeft, hitRight, targetY, targetY + 2)) 
                {
                    break;
                }
                targetY --;
            }

            // Platform just above the target: go past it
            if (hitsPlatform(hitLeft, hitRight, targetY - 5, targetY - 1)) 
            {
                // A platform 1 to 5 px above the target would block the stop, so the target moves
                // 6 px higher.
                targetY -= 6;
            }
            GameCanvas.key = 0;
            setAction(33, 31);
            return;
        }

        // Move down: target 72 below, or the first platform past that
        if ((GameCanvas.key == 2 || pendingDir == 2) && posY < bottomBound) 
        {
            pendingDir = -1;
            // The search starts 72 px below and steps downward to the first platform or
            // bottomBound + 1.
            targetY = posY + 72;
            while (targetY <= bottomBound) 
            {
                if (hitsPlatform(hitLeft, hitRight, targetY, targetY + 1)) 
                {
                    break;
                }
                targetY++;
            }
            GameCanvas.key = 0;
            setAction(33, 31);
            return;
        }

        // Leave the rope sideways
        if (GameCanvas.key == 4 || GameCanvas.key == 8) 
        {
            // Facing is set first, so handleInput never turns here and starts a walk when 4 px are
            // clear.
            facing = GameCanvas.key == 8 ? 0 : 1;
            handleInput(GameCanvas.key);
        }
    }
}
