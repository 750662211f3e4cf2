/*
 * Drives a tile-walking actor. Each frame, onStart first works out the current tile from the pixel
 * position and notes when the actor has just arrived at a tile centre. Kind 0 then reads keys and
 * advances the action state machine in tickState, while kinds 1, 8 and 15 run a reduced version.
 * Commands enter through onAction, which sends each kind to applyDirection or applyDirectionAlt;
 * these set velocity, animation and the action field that the state machine reads at the next tile
 * centre. Facing -2, -1, 1 and 2 step to the tile above, left, right and below.
 */
package unnamed;

public final class Hero extends Actor
{

    /**
     * Last command passed to applyDirection or applyDirectionAlt: 0 walk, 1 stand, 2 stop at next
     * centre, 3 jump, 4 and 5 set a pose, 6 walk until waitCount runs out.
     */
    public int action;
    /**
     * Static, like heldKey, idleCount and encounterReady, so every Hero instance shares one value.
     */
    public static boolean inputBlocked = false;
    /**
     * Direction key currently held: 1 up, 2 down, 3 left, 4 right, 5 the interact key, 0 none.
     */
    public static int heldKey = 0;
    public boolean jumping;
    /**
     * Number of counted steps that must be exceeded before an encounter fires; countEncounterStep
     * rerolls it after each encounter.
     */
    public int encounterStepLimit = 30;
    public int encounterSteps;
    /**
     * Edge detector for checkAlign: true while sitting on a tile centre, so each arrival is
     * counted once rather than every tick.
     */
    public boolean wasAligned;
    /**
     * Set for one arrival only: countEncounterStep clears it at every tile centre and sets it
     * again only when the step limit is passed.
     */
    public static boolean encounterReady;
    /**
     * Tile row whose centre ends a jump; posY beyond landingRow * 16 + 8 lands the actor.
     */
    public int landingRow;
    /**
     * Consecutive ticks spent with action 0; handlePressedKey resets it on any key press.
     */
    public static int idleCount;
    /**
     * Tile centres left to walk under action 6; checkAlign decrements it at each arrival, and
     * tickState stops the actor when it reaches exactly 0.
     */
    public int waitCount;

    public Hero()
    {
        facing = 2;
    }

    /**
     * Turns to dir while keeping the current gait. Odd animations 1, 3, 5, 7 are walking down, up,
     * left and right; even 0, 2, 4, 6 are the matching standing poses. For example, animation 5
     * with dir 2 becomes animation 1.
     */
    public final void steer(int dir)
    {
        // Kinds 12 to 14 have a different animation layout and no up direction, so they use
        // steerTo.
        if (kind == 12 || kind == 13 || kind == 14)
        {
            steerTo(dir);
            return;
        }
        facing = dir;
        switch (getAnimationId())
        {
            case 1: // '\001'
            case 3: // '\003'
            case 5: // '\005'
            case 7: // '\007'
                switch (dir)
                {
                    case -2:
                        setAnimation(3, true, true);
                        break;

                    case -1:
                        setAnimation(5, true, true);
                        break;

                    case 1:
                        setAnimation(7, true, true);
                        break;

                    case 2:
                        setAnimation(1, true, true);
                        break;
                }
                break;

            case 0: // '\0'
            case 2: // '\002'
            case 4: // '\004'
            case 6: // '\006'
                switch (dir)
                {
                    case -2:
                        setAnimation(2, true, true);
                        break;

                    case -1:
                        setAnimation(4, true, true);
                        break;

                    case 1:
                        setAnimation(6, true, true);
                        break;

                    case 2:
                        setAnimation(0, true, true);
                        break;
                }
                break;
        }
    }

    /**
     * For kinds 12, 13 and 14, animations interleave: down is 0, 1, 2, right is 3, 4, 5 and left
     * is 6, 7, 8, offset by kind minus 12. Dir -2 has no case, so facing changes but the animation
     * stays.
     */
    private void steerTo(int dir)
    {
        facing = dir;
        switch (kind)
        {
            case 12: // '\f'
                switch (dir)
                {
                    case -1:
                        setAnimation(6, true, true);
                        break;

                    case 1:
                        setAnimation(3, true, true);
                        break;

                    case 2:
                        setAnimation(0, true, true);
                        break;
                }
                break;

            case 13: // '\r'
                switch (dir)
                {
                    case -1:
                        setAnimation(7, true, true);
                        break;

                    case 1:
                        setAnimation(4, true, true);
                        break;

                    case 2:
                        setAnimation(1, true, true);
                        break;
                }
                break;

            case 14: // '\016'
                switch (dir)
                {
                    case -1:
                        setAnimation(8, true, true);
                        break;

                    case 1:
                        setAnimation(5, true, true);
                        break;

                    case 2:
                        setAnimation(2, true, true);
                        break;
                }
                break;

        }
    }

    /**
     * True when the held key points the same way the actor already faces; tickState uses this to
     * decide between walking on and just turning.
     */
    private boolean isDirectionMatch()
    {
        if (facing == -2 && heldKey == 1)
        {
            return true;
        }
        if (facing == 2 && heldKey == 2)
        {
            return true;
        }
        if (facing == -1 && heldKey == 3)
        {
            return true;
        }
        return facing == 1 && heldKey == 4;
    }

    /**
     * Per-frame update. tickAll must run first so that tileX, tileY and blocking are current
     * before the state machine and clampStep read them. While mapActors.enabled is set, only
     * alignment and the clamp run.
     */
    public final void onStart()
    {
        tickAll();
        if (!Game.getInstance().world.mapActors.enabled)
        {
            switch (kind)
            {
                case 0: // '\0'
                    updateMovement();
                    break;

                case 1: // '\001'
                case 8: // '\b'
                case 15: // '\017'
                    handleAltState();
                    break;
            }
        }
        // Only at a tile centre: cancels velocity if the next tile ahead is solid or occupied, so
        // actors never start into a wall.
        if (blocking)
        {
            clampStep(facing);
        }
    }

    /**
     * source is not read here. Kinds without a case ignore the command entirely and action keeps
     * its old value.
     */
    public final void onAction(int source, int command)
    {
        switch (kind)
        {
            case 0: // '\0'
                applyDirection(command);
                break;

            case 1: // '\001'
            case 8: // '\b'
                applyDirection(command);
                break;

            case 9: // '\t'
                applyDirection(command);
                break;

            case 15: // '\017'
                applyDirectionAlt(command);
                break;
        }
    }

    /**
     * Commands 0 and 6 walk at 4 pixels a tick in the facing direction, so a 16-pixel tile takes
     * four ticks. The animation is only reset when it differs, so a repeated command does not
     * restart the walk cycle.
     */
    private void applyDirection(int command)
    {
        switch (command)
        {
            case 0: // '\0'
                switch (facing)
                {
                    case -2:
                        if (getAnimationId() != 3)
                        {
                            setAnimation(3, true, true);
                        }
                        velocityX = 0;
                        velocityY = -4;
                        break;

                    case -1:
                        if (getAnimationId() != 5)
                        {
                            setAnimation(5, true, true);
                        }
                        velocityX = -4;
                        velocityY = 0;
                        break;

                    case 1:
                        if (getAnimationId() != 7)
                        {
                            setAnimation(7, true, true);
                        }
                        velocityX = 4;
                        velocityY = 0;
                        break;

                    case 2:
                        if (getAnimationId() != 1)
                        {
                            setAnimation(1, true, true);
                        }
                        velocityX = 0;
                        velocityY = 4;
                        break;
                }
                break;

            // Stops and switches to the standing pose for the current facing.
            case 1: // '\001'
                velocityX = velocityY = 0;
                switch (facing)
                {
                    case -2:
                        setAnimation(2, true, true);
                        break;

                    case -1:
                        setAnimation(4, true, true);
                        break;

                    case 1:
                        setAnimation(6, true, true);
                        break;

                    case 2:
                        setAnimation(0, true, true);
                        break;
                }
                break;

            // Jumps to the tile centre three rows below the start; tickState case 3 ends it.
            case 3:
                startJump(3);
                break;

            // Marks this actor's tag in the global flag table, so the flag stays set after the
            // actor is gone.
            case 4: // '\004'
                setAnimation(1, true, true);
                Game.getInstance().globalFlags.flags[tag] = 1;
                break;

            case 5: // '\005'
                setAnimation(0, true, true);
                break;

            case 6: // '\006'
                switch (facing)
                {
                    case -2:
                        if (getAnimationId() != 3)
                        {
                            setAnimation(3, true, true);
                        }
                        velocityX = 0;
                        velocityY = -4;
                        break;

                    case -1:
                        if (getAnimationId() != 5)
                        {
                            setAnimation(5, true, true);
                        }
                        velocityX = -4;
                        velocityY = 0;
                        break;

                    case 1:
                        if (getAnimationId() != 7)
                        {
                            setAnimation(7, true, true);
                        }
                        velocityX = 4;
                        velocityY = 0;
                        break;

                    case 2:
                        if (getAnimationId() != 1)
                        {
                            setAnimation(1, true, true);
                        }
                        velocityX = 0;
                        velocityY = 4;
                        break;
                }
                break;
        }
        // Stored even for commands with no case, so tickState sees the new state on its next run.
        action = command;
    }

    /**
     * Vertical-only variant used by kind 15: left and right facings leave velocity and animation
     * untouched. Unlike applyDirection, command 6 here moves with the standing poses 2 and 0.
     */
    private void applyDirectionAlt(int command)
    {
        switch (command)
        {
            case 0: // '\0'
                switch (facing)
                {
                    case -2:
                        if (getAnimationId() != 3)
                        {
                            setAnimation(3, true, true);
                        }
                        velocityX = 0;
                        velocityY = -4;
                        break;

                    case 2:
                        if (getAnimationId() != 1)
                        {
                            setAnimation(1, true, true);
                        }
                        velocityX = 0;
                        velocityY = 4;
                        break;
                }
                break;

            case 1: // '\001'
                velocityX = velocityY = 0;
                switch (facing)
                {
                    case -2:
                        setAnimation(2, true, true);
                        break;

                    case 2:
                        setAnimation(0, true, true);
                        break;
                }
                break;

            case 3:
                startJump(3);
                break;

            case 4: // '\004'
                setAnimation(1, true, true);
                Game.getInstance().globalFlags.flags[tag] = 1;
                break;

            case 5: // '\005'
                setAnimation(0, true, true);
                break;

            case 6: // '\006'
                switch (facing)
                {
                    case -2:
                        if (getAnimationId() != 2)
                        {
                            setAnimation(2, true, true);
                        }
                        velocityX = 0;
                        velocityY = -4;
                        break;

                    case 2:
                        if (getAnimationId() != 0)
                        {
                            setAnimation(0, true, true);
                        }
                        velocityX = 0;
                        velocityY = 4;
                        break;
                }
                break;
        }
        action = command;
    }

    /**
     * The order matters: the press handler stores heldKey, the release handler may clear it, and
     * tickState then reads the final value.
     */
    private void updateMovement()
    {
        handlePressedKey();
        handleReleasedKey();
        tickState();
    }

    /**
     * Most states act only when blocking is true, that is at a tile centre, so direction changes
     * and stops always snap to the grid.
     */
    private void tickState()
    {
        if (action == 0)
        {
            idleCount++;
        }
        else
        {
            idleCount = 0;
        }
        switch (action)
        {
            // Walking: at each centre, keep walking if the held key matches facing; otherwise
            // stop. With no key held, the heldKey switch matches nothing and the actor stops.
            case 0: // '\0'
                if (blocking)
                {
                    if (heldKey != 0)
                    {
                        if (isDirectionMatch())
                        {
                            switch (heldKey)
                            {
                                case 1: // '\001'
                                    facing = -2;
                                    break;

                                case 2: // '\002'
                                    facing = 2;
                                    break;

                                case 3: // '\003'
                                    facing = -1;
                                    break;

                                case 4: // '\004'
                                    facing = 1;
                                    break;
                            }
                            onAction(0, 0);
                        }
                        else
                        {
                            onAction(0, 1);
                        }
                    }
                    else
                    {
                        switch (heldKey)
                        {
                            case 1: // '\001'
                                steer(-2);
                                break;

                            case 2: // '\002'
                                steer(2);
                                break;

                            case 3: // '\003'
                                steer(-1);
                                break;

                            case 4: // '\004'
                                steer(1);
                                break;
                        }
                        onAction(0, 1);
                    }
                }
                break;

            // Standing: a key in a new direction only turns the actor; if the key is still held
            // next tick, it matches and walking starts. For example, facing down and holding key 3
            // gives steer(-1) on the first tick and a walk left on the second.
            case 1: // '\001'
                if (blocking)
                {
                    if (heldKey != 0)
                    {
                        if (isDirectionMatch())
                        {
                            switch (heldKey)
                            {
                                case 1: // '\001'
                                    facing = -2;
                                    break;

                                case 2: // '\002'
                                    facing = 2;
                                    break;

                                case 3: // '\003'
                                    facing = -1;
                                    break;

                                case 4: // '\004'
                                    facing = 1;
                                    break;
                            }
                            onAction(0, 0);
                        }
                        else
                        {
                            switch (heldKey)
                            {
                                case 1: // '\001'
                                    steer(-2);
                                    break;

                                case 2: // '\002'
                                    steer(2);
                                    break;

                                case 3: // '\003'
                                    steer(-1);
                                    break;

                                case 4: // '\004'
                                    steer(1);
                                    break;
                            }
                        }
                    }
                }
                break;

            case 2: // '\002'
                if (blocking)
                {
                    velocityX = velocityY = 0;
                    onAction(0, 1);
                }
                break;

            // Landing test. Starting at tileY 5, landingRow is 8, so the jump ends once posY
            // passes 136; posY is clamped back to 136.
            case 3:
                if (posY > landingRow * 16 + 8)
                {
                    posY = landingRow * 16 + 8;
                    speedY = 0;
                    jumping = false;
                    onAction(0, 1);
                }
                break;

            // Scripted walk: once waitCount has been used up, stop and let the waiting script
            // continue.
            case 6: // '\006'
                if (waitCount == 0)
                {
                    onAction(action, 1);
                    Game.getInstance().script.wake();
                }
                break;
        }
    }

    /**
     * Handles a newly pressed key, which pollKey(0) reports as non-zero. Presses are ignored while
     * a text box is open or input is blocked, so heldKey keeps its previous value.
     */
    private void handlePressedKey()
    {
        if (Game.getInstance().world.textBoxOpen || inputBlocked)
        {
            return;
        }
        int trig;
        if ((trig = Game.pollKey(0)) == 0)
        {
            return;
        }
        idleCount = 0;
        heldKey = trig;
        switch (trig)
        {
            // Interact key: looks at the tile the actor faces, but only while standing on a tile
            // centre.
            case 5: // '\005'
                int tx = 0;
                int ty = 0;
                switch (facing)
                {
                    case -2:
                        tx = tileX;
                        ty = tileY - 1;
                        break;

                    case -1:
                        tx = tileX - 1;
                        ty = tileY;
                        break;

                    case 1:
                        tx = tileX + 1;
                        ty = tileY;
                        break;

                    case 2:
                        tx = tileX;
                        ty = tileY + 1;
                        break;
                }
                if (blocking)
                {
                    ActorManager manager = Game.getInstance().world.mapActors;
                    // Only the first visible actor found on that tile is triggered, and the method
                    // returns after it.
                    for (int index = 0; index < manager.visibleCount; index++)
                    {
                        if (manager.visibleActors[index] == this)
                        {
                            continue;
                        }
                        if (manager.visibleActors[index].isAtTile(tx, ty))
                        {
                            // The cast relies on every kind-9 actor being a Hero. Action 5 selects
                            // event 1, which moves that actor to action 4, so later presses on it
                            // fire event 0.
                            if (manager.visibleActors[index].kind == 9 && ((Hero) manager.visibleActors[index]).action == 5)
                            {
                                manager.visibleActors[index].onEvent(1);
                            }
                            else
                            {
                                manager.visibleActors[index].onEvent(0);
                            }
                            return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Reduced state machine for kinds 1, 8 and 15: they only stop at a centre under action 2 or
     * finish a scripted walk under action 6.
     */
    private void handleAltState()
    {
        switch (action)
        {
            case 2: // '\002'
                if (blocking)
                {
                    velocityX = velocityY = 0;
                    onAction(0, 1);
                }
                break;

            case 6:
                if (waitCount == 0)
                {
                    onAction(action, 1);
                    Game.getInstance().script.wake();
                }
                // More than 17 pixels outside the 240 by 320 screen also ends the scripted walk,
                // so an actor walking off-screen does not stall the script.
                if (Game.getInstance().tileMap.toScreenX(posX) < -17 || Game.getInstance().tileMap.toScreenX(posX) > 257 || Game.getInstance().tileMap.toScreenY(posY) < -17 || Game.getInstance().tileMap.toScreenY(posY) > 337)
                {
                    Game.getInstance().script.wake();
                    resume();
                }
                break;
        }
    }

    /**
     * pollKey(1) reports a released key. heldKey is cleared only when the released key is the one
     * held, so letting go of an older key does not cancel a newer one.
     */
    private static void handleReleasedKey()
    {
        int trig;
        if ((trig = Game.pollKey(1)) == 0)
        {
            return;
        }
        if (heldKey == trig)
        {
            heldKey = 0;
        }
    }

    /**
     * Leaves velocity alone while jumping or standing still. Collision value 1 is solid and -1
     * means outside the map; both, or another actor on the tile, zero the velocity.
     */
    private void clampStep(int dir)
    {
        if (jumping)
        {
            return;
        }
        Game game = Game.getInstance();
        if (velocityX == 0 && velocityY == 0)
        {
            return;
        }
        int targetX = tileX;
        int targetY = tileY;
        switch (dir)
        {
            case -2:
                targetY--;
                break;

            case -1:
                targetX--;
                break;

            case 1:
                targetX++;
                break;

            case 2:
                targetY++;
                break;
        }
        int tile;
        if ((tile = game.tileMap.tileAt(targetX, targetY)) == 1 || tile == -1 || isBlockedAt(targetX, targetY))
        {
            velocityX = velocityY = 0;
        }
    }

    /**
     * A tile centre is where both coordinates are 8 modulo 16. The block under the wasAligned
     * check runs once per arrival.
     */
    private void checkAlign()
    {
        if (posX % 16 == 8 && posY % 16 == 8)
        {
            blocking = true;
            if (!wasAligned)
            {
                if (Game.getInstance().world.encountersOn)
                {
                    // encounterSteps grows only while encounters are on, but waitCount and the
                    // encounter check run at every arrival.
                    encounterSteps++;
                }
                waitCount--;
                wasAligned = true;
                countEncounterStep();
            }
        }
        else
        {
            blocking = false;
            if (wasAligned)
            {
                wasAligned = false;
            }
        }
    }

    /**
     * Shifting by 4 divides by 16; posX 40 gives tileX 2.
     */
    private void syncTile()
    {
        tileX = posX >> 4;
        tileY = posY >> 4;
    }

    /**
     * Inverse of syncTile to the tile centre: tileX 2 gives posX 40.
     */
    public final void snapToTile()
    {
        posX = (tileX << 4) + 8;
        posY = (tileY << 4) + 8;
    }

    /**
     * stats holds kind, x, y, facing, tag and an initial command, where -1 means none.
     */
    public final void loadStats(int stats[])
    {
        kind = stats[0];
        posX = stats[1];
        posY = stats[2];
        facing = stats[3];
        tag = stats[4];
        if (stats[5] != -1)
        {
            // Runs before steer, so steer keeps the gait the command chose, walking or standing.
            onAction(-1, stats[5]);
        }
        steer(facing);
    }

    /**
     * Order matters: checkAlign needs the tile from syncTile. updateCell and checkBounds come from
     * Actor.
     */
    private void tickAll()
    {
        syncTile();
        checkAlign();
        updateCell();
        checkBounds();
    }

    /**
     * Another visible actor occupies the tile unless it is kind 11. Kind 8 blocks only while
     * global flag 36 is non-zero.
     */
    private boolean isBlockedAt(int tx, int ty)
    {
        ActorManager manager = Game.getInstance().world.mapActors;
        for (int index = 0; index < manager.visibleCount; index++)
        {
            if (manager.visibleActors[index] != this && manager.visibleActors[index].kind != 11 && (Game.getInstance().globalFlags.flags[36] != 0 || manager.visibleActors[index].kind != 8) && tx == manager.visibleActors[index].tileX && ty == manager.visibleActors[index].tileY)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * With the initial limit of 30, the 31st counted step triggers. The limit is then redrawn from
     * GfxUtil.randomInt(20, 40) and the count restarts at 0.
     */
    private void countEncounterStep()
    {
        encounterReady = false;
        if (encounterSteps > encounterStepLimit)
        {
            encounterStepLimit = GfxUtil.randomInt(20, 40);
            encounterSteps = 0;
            encounterReady = true;
        }
    }

    public final void onEvent(int event)
    {
        fireEvent(event);
    }

    /**
     * Event 0 passes this actor's tag to Game.lastResult and sets pendingValue to 100. Event 1
     * gives the player a random item, adds it to the board's buffs and shows a notice with the
     * item's name.
     */
    private void fireEvent(int id)
    {
        switch (id)
        {
            case 0: // '\0'
                Game.lastResult = tag;
                Game.getInstance().pendingValue = 100;
                break;

            case 1: // '\001'
                onAction(action, 4);
                GameItem item = Game.getInstance().world.pickRandomItem();
                Game.getInstance().world.board.buffs.addElement(item);
                Game.getInstance().world.showNotice((new StringBuffer()).append("\u5F97\u5230").append(item.getName()).toString());
                onAction(action, 4);
                break;
        }
    }

    /**
     * Starts moving upward at 7 pixels a tick with speedY 4; landingRow is counted from the
     * current tile.
     */
    private void startJump(int rows)
    {
        jumping = true;
        speedY = 4;
        velocityY = -7;
        landingRow = tileY + rows;
    }

    public final void onReset()
    {
        super.onReset();
        // Marks the start position as already reached, so the first tile centre does not count as
        // a step or decrement waitCount.
        wasAligned = true;
        switch (kind)
        {
            case 12: // '\f'
                setAnimation(0, true, true);
                break;

            case 13: // '\r'
                setAnimation(1, true, true);
                break;

            case 14: // '\016'
                setAnimation(2, true, true);
                break;
        }
    }
}
