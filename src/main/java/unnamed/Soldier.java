/*
 * A battle unit that acts through numbered states, advanced one step per call. onStart dispatches
 * on kind, and kinds 72, 73 and unlisted kinds reach runStateMachine, which switches on state and
 * then on the phase, waitTimer and subPhase counters. changeState moves to a new state in three
 * steps: it runs onStateEnter, then one of three kind-specific handlers that reset counters and
 * charge the spell's mana cost, and only then stores the state. An attack sequence walks to a
 * target, plays an animation and hits at fixed animation frames through attackTarget. attackTarget
 * stores the damage in the static GameCanvas.lastDamage before putting the target into state 3,
 * where the damage is subtracted; the attacker then walks home, waits, sets world.actionDone to 1
 * and goes idle. Targets sit in a three-slot array, and effect actors are fetched from
 * world.battleActors by code.
 */
package unnamed;

public final class Soldier extends Actor {

    public int[] actionTypes;
    /**
     * Set on entering state 5 and cleared by onReset and by the revive handling of event 6;
     * attackTarget, the effect spawners, state 17 and the flag sweep all pass over units with this
     * flag set.
     */
    public boolean dead;
    public PlayerStats stats = new PlayerStats();
    /**
     * Up to three units this unit acts on: single-target sequences use slot 0, while multi-target
     * sequences read index phase/5 for effects and phase/6 for hits.
     */
    public Soldier[] targets = new Soldier[3];
    /**
     * Static, so one value is shared by every Soldier: state 21 writes it in phase 0 and reads it
     * again once phase passes 40, and both reads must see the same roll for the notice and the
     * outcome to agree.
     */
    public static int rollResult;
    /**
     * Resting position; attack sequences copy it into targetX/targetY to walk back, and
     * computeAnchor derives the anchor from it.
     */
    public int homeX;
    public int homeY;
    /**
     * Destination for moveToward; once the unit is close enough it is snapped onto exactly this
     * point.
     */
    public int targetX;
    public int targetY;
    /**
     * Point where an attacker stands to strike this unit; state 17 walks to the anchor of each
     * enemy slot, and computeAnchor places it 14 and 7 units off home.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Enemy slot index that state 17 works on; event 17 in handleEventPathA resets it to 0.
     */
    public int queueIndex = 0;
    /**
     * Step of the current state; the multi-target sequences use it as a call counter whose
     * multiples of 5 and 6 pick the effect and hit times.
     */
    public int phase;
    /**
     * Counts calls during waits; state 17 instead uses it as a step marker 0, 1 or 2 (pick a slot,
     * walk, strike).
     */
    public int waitTimer;
    /**
     * Stage of state 18 (0, 1 or 2), and the call counter of the last flag-sweep step.
     */
    public int subPhase;
    /**
     * Selects the effect kind and spell variant: in state 4, 63 and 69 run performBarrage, and 58
     * and 61 (plus 60 in attackWithType) skip or replace the damage hits.
     */
    public int actionCode;
    /**
     * Current state number, written by changeState after its hooks run and by onReset;
     * runStateMachine switches on it.
     */
    public int state;

    /**
     * Advances the current state by one step per call. The usual attack pattern is: walk to
     * targetX/targetY, start an animation, hit at animation frames read from getTimer, walk home,
     * wait, then set world.actionDone to 1 and go idle. A changeState made here updates state at
     * once, but the rest of the current case still runs for this call.
     */
    private void runStateMachine() {
        switch (this.state) {
            case 0:
                // State 0 only walks to the target point and goes idle on arrival.
                if (this.moveToward(this.targetX, this.targetY, 400)) {
                    this.changeState(0, 1);
                }
                break;
            case 1:
                // Idle also watches for death: a unit whose hp has dropped to 0 or below, for
                // example through the hit applied on entering state 3, is moved to death state 5
                // here.
                if (this.stats.hp <= 0) {
                    this.changeState(this.state, 5);
                }
                break;
            case 2:
                // Single hit: phase 0 walks in, phase 1 starts animation 1, phase 2 hits at
                // animation frame 2 and turns home when the animation is done, phase 3 walks home
                // and phase 4 waits.
                if (this.phase == 0) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                    }
                } else if (this.phase == 1) {
                    this.setAnimation(1, true, false);
                    this.phase++;
                } else if (this.phase == 2) {
                    if (this.getTimer() == 2) {
                        // The target enters hurt state 3 directly, so it loses whatever
                        // GameCanvas.lastDamage holds from the latest attackTarget call; nothing
                        // here recomputes that value.
                        this.targets[0].changeState(this.targets[0].state, 3);
                    }
                    if (this.ready) {
                        // The return point is set in the same step as the animation reset so the
                        // next phase can walk home at once.
                        this.setAnimation(0, false, true);
                        this.targetX = this.homeX;
                        this.targetY = this.homeY;
                        this.phase++;
                    }
                } else if (this.phase == 3) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 4) {
                    this.waitTimer++;
                    // waitTimer was reset to 0 on arrival, so this passes on the 31st call after
                    // reaching home.
                    if (this.waitTimer > 30) {
                        // Setting actionDone to 1 on the world marks this unit's action as over;
                        // each attack sequence does this just before returning to idle.
                        Game.getInstance().world.actionDone = 1;
                        this.changeState(this.state, 1);
                    }
                }
                break;
            case 3:
                // Hurt state: it stays until the hit animation reports ready, then idles, and the
                // hp check in state 1 decides on death.
                if (this.ready) {
                    this.changeState(this.state, 1);
                }
                break;
            // Spell cast state, entered with phase reset by event 4. For world.actionType 21 it
            // revives each dead target unit through state 6 on any call where the animation is
            // ready. It finishes on the 32nd call because phase is compared before its increment:
            // 0 > 30 on the first call, 31 > 30 on the 32nd.
            case 4: {
                GameCanvas canvas = Game.getInstance().world;
                switch (canvas.actionType) {
                    case 21:
                        if (this.ready) {
                            for (int i = 0; i < canvas.targetUnits.length; i++) {
                                if (canvas.targetUnits[i] != null && canvas.targetUnits[i].dead) {
                                    canvas.targetUnits[i].changeState(-1, 6);
                                }
                            }
                        }
                        if (this.phase++ > 30) {
                            Game.getInstance().world.actionDone = 1;
                            this.changeState(this.state, 1);
                        }
                        return;
                    default:
                        // Other action types branch on actionCode: 63 and 69 play one shared
                        // effect through performBarrage, and all other codes run the per-target
                        // cadence of attackWithType.
                        switch (this.actionCode) {
                            case 63:
                            case 69:
                                this.performBarrage(this.actionCode);
                                return;
                            default:
                                this.attackWithType(this.actionCode);
                                return;
                        }
                }
            }
            case 5:
                // Death state: once the death animation finishes, the unit is hidden and parked in
                // state 22, which has no case here, so it stops acting.
                if (this.ready) {
                    this.invisible = true;
                    this.changeState(this.state, 22);
                    // world.allDone() is then checked. A result of 1 starts cutscene payment 12
                    // when the cutscene is enabled, and otherwise resets the world timer. A result
                    // of 2 grants rewards, and any other result does nothing.
                    if (Game.getInstance().world.allDone() == 1) {
                        if ((Game.getInstance().cutscene).enabled) {
                            (Game.getInstance().cutscene).startPayment(12);
                        } else {
                            Game.getInstance().world.resetTimer();
                        }
                    } else if (Game.getInstance().world.allDone() == 2) {
                        Game.getInstance().world.grantRewards();
                    }
                }
                break;
            case 6:
                // Revive: after the revive animation the unit comes back with exactly 1 hp and the
                // action ends.
                if (this.ready) {
                    Game.getInstance().world.actionDone = 1;
                    this.stats.hp = 1;
                    this.changeState(this.state, 1);
                }
                break;
            case 7:
                // Double hit with animation 4: phase 2 lands the frame-2 hit and moves on at once
                // so it is not repeated, and phase 3 lands the frame-7 hit and waits for the
                // animation to end.
                if (this.phase == 0) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                    }
                } else if (this.phase == 1) {
                    this.setAnimation(4, true, false);
                    this.phase++;
                } else if (this.phase == 2) {
                    if (this.getTimer() == 2) {
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                    }
                } else if (this.phase == 3) {
                    if (this.getTimer() == 7) {
                        this.attackTarget(this.targets[0]);
                    }
                    if (this.ready) {
                        this.setAnimation(0, false, true);
                        this.targetX = this.homeX;
                        this.targetY = this.homeY;
                        this.phase++;
                    }
                } else if (this.phase == 4) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 5) {
                    this.waitTimer++;
                    if (this.waitTimer > 30) {
                        Game.getInstance().world.actionDone = 1;
                        this.changeState(this.state, 1);
                    }
                }
                break;
            case 8:
                // Waits for the current animation, then ends the action.
                if (this.ready) {
                    Game.getInstance().world.actionDone = 1;
                    this.changeState(this.state, 1);
                }
                break;
            case 9:
                // Single hit with animation 7 at frame 2, with the same walk-in, return and
                // 31-call wait as state 2.
                if (this.phase == 0) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                    }
                } else if (this.phase == 1) {
                    this.setAnimation(7, true, false);
                    this.phase++;
                } else if (this.phase == 2) {
                    if (this.getTimer() == 2) {
                        this.attackTarget(this.targets[0]);
                    }
                    if (this.ready) {
                        this.setAnimation(0, false, true);
                        this.targetX = this.homeX;
                        this.targetY = this.homeY;
                        this.phase++;
                    }
                } else if (this.phase == 3) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 4) {
                    this.waitTimer++;
                    if (this.waitTimer > 30) {
                        Game.getInstance().world.actionDone = 1;
                        this.changeState(this.state, 1);
                    }
                }
                break;
            case 11:
                // Double hit with animation 8 at frames 3 and 10, following the layout of state 7.
                if (this.phase == 0) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                    }
                } else if (this.phase == 1) {
                    this.setAnimation(8, true, false);
                    this.phase++;
                } else if (this.phase == 2) {
                    if (this.getTimer() == 3) {
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                    }
                } else if (this.phase == 3) {
                    if (this.getTimer() == 10) {
                        this.attackTarget(this.targets[0]);
                    }
                    if (this.ready) {
                        this.setAnimation(0, false, true);
                        this.targetX = this.homeX;
                        this.targetY = this.homeY;
                        this.phase++;
                    }
                } else if (this.phase == 4) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 5) {
                    this.waitTimer++;
                    if (this.waitTimer > 30) {
                        Game.getInstance().world.actionDone = 1;
                        this.changeState(this.state, 1);
                    }
                }
                break;
            case 12:
                // Seven hits with animation 10 at frames 2, 5, 7, 8, 9, 12 and 15. Each phase
                // advances right after its hit so each frame hits once, and the last phase also
                // waits for the animation before turning home.
                if (this.phase == 0) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                    }
                } else if (this.phase == 1) {
                    this.setAnimation(10, true, false);
                    this.phase++;
                } else if (this.phase == 2) {
                    if (this.getTimer() == 2) {
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                    }
                } else if (this.phase == 3) {
                    if (this.getTimer() == 5) {
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                    }
                } else if (this.phase == 4) {
                    if (this.getTimer() == 7) {
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                    }
                } else if (this.phase == 5) {
                    if (this.getTimer() == 8) {
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                    }
                } else if (this.phase == 6) {
                    if (this.getTimer() == 9) {
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                    }
                } else if (this.phase == 7) {
                    if (this.getTimer() == 12) {
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                    }
                } else if (this.phase == 8) {
                    if (this.getTimer() == 15) {
                        this.attackTarget(this.targets[0]);
                    }
                    if (this.ready) {
                        this.setAnimation(0, false, true);
                        this.targetX = this.homeX;
                        this.targetY = this.homeY;
                        this.phase++;
                    }
                } else if (this.phase == 9) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 10) {
                    this.waitTimer++;
                    if (this.waitTimer > 30) {
                        Game.getInstance().world.actionDone = 1;
                        this.changeState(this.state, 1);
                    }
                }
                break;
            case 13:
                // Hit with animation 7, walk home, then a follow-up: on the 6th call after arrival
                // effect 57 is spawned on the target and a second hit lands, followed by the usual
                // 31-call wait.
                if (this.phase == 0) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                    }
                } else if (this.phase == 1) {
                    this.setAnimation(7, true, false);
                    this.phase++;
                } else if (this.phase == 2) {
                    if (this.getTimer() == 2) {
                        this.attackTarget(this.targets[0]);
                    }
                    if (this.ready) {
                        this.setAnimation(0, false, true);
                        this.targetX = this.homeX;
                        this.targetY = this.homeY;
                        this.phase++;
                    }
                } else if (this.phase == 3) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 4) {
                    this.waitTimer++;
                    // waitTimer starts at 0 on arrival, so > 5 first holds on the 6th call.
                    if (this.waitTimer > 5) {
                        // The effect is placed at the target's current position; this second hit
                        // lands while this unit is already back home.
                        Actor effect = Game.getInstance().world.battleActors.fetchActor(57);
                        effect.posX = this.targets[0].posX;
                        effect.posY = this.targets[0].posY;
                        effect.direction = 10;
                        effect.setAnimation(0, true, false);
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 5) {
                    this.waitTimer++;
                    if (this.waitTimer > 30) {
                        Game.getInstance().world.actionDone = 1;
                        this.changeState(this.state, 1);
                    }
                }
                break;
            case 14:
                // Same layout as state 13, with effect 59.
                if (this.phase == 0) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                    }
                } else if (this.phase == 1) {
                    this.setAnimation(7, true, false);
                    this.phase++;
                } else if (this.phase == 2) {
                    if (this.getTimer() == 2) {
                        this.attackTarget(this.targets[0]);
                    }
                    if (this.ready) {
                        this.setAnimation(0, false, true);
                        this.targetX = this.homeX;
                        this.targetY = this.homeY;
                        this.phase++;
                    }
                } else if (this.phase == 3) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 4) {
                    this.waitTimer++;
                    if (this.waitTimer > 5) {
                        Actor effect = Game.getInstance().world.battleActors.fetchActor(59);
                        effect.posX = this.targets[0].posX;
                        effect.posY = this.targets[0].posY;
                        effect.direction = 10;
                        effect.setAnimation(0, true, false);
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 5) {
                    this.waitTimer++;
                    if (this.waitTimer > 30) {
                        Game.getInstance().world.actionDone = 1;
                        this.changeState(this.state, 1);
                    }
                }
                break;
            case 15:
                // Triple hit with animation 9 at frames 2, 7 and 13; the first two phases advance
                // right after their hit.
                if (this.phase == 0) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                    }
                } else if (this.phase == 1) {
                    this.setAnimation(9, true, false);
                    this.phase++;
                } else if (this.phase == 2) {
                    if (this.getTimer() == 2) {
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                    }
                } else if (this.phase == 3) {
                    if (this.getTimer() == 7) {
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                    }
                } else if (this.phase == 4) {
                    if (this.getTimer() == 13) {
                        this.attackTarget(this.targets[0]);
                    }
                    if (this.ready) {
                        this.setAnimation(0, false, true);
                        this.targetX = this.homeX;
                        this.targetY = this.homeY;
                        this.phase++;
                    }
                } else if (this.phase == 5) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 6) {
                    this.waitTimer++;
                    if (this.waitTimer > 30) {
                        Game.getInstance().world.actionDone = 1;
                        this.changeState(this.state, 1);
                    }
                }
                break;
            case 16:
                // Same layout as state 13, with effect 67.
                if (this.phase == 0) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                    }
                } else if (this.phase == 1) {
                    this.setAnimation(7, true, false);
                    this.phase++;
                } else if (this.phase == 2) {
                    if (this.getTimer() == 2) {
                        this.attackTarget(this.targets[0]);
                    }
                    if (this.ready) {
                        this.setAnimation(0, false, true);
                        this.targetX = this.homeX;
                        this.targetY = this.homeY;
                        this.phase++;
                    }
                } else if (this.phase == 3) {
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 4) {
                    this.waitTimer++;
                    if (this.waitTimer > 5) {
                        Actor effect = Game.getInstance().world.battleActors.fetchActor(67);
                        effect.posX = this.targets[0].posX;
                        effect.posY = this.targets[0].posY;
                        effect.direction = 10;
                        effect.setAnimation(0, true, false);
                        this.attackTarget(this.targets[0]);
                        this.phase++;
                        this.waitTimer = 0;
                    }
                } else if (this.phase == 5) {
                    this.waitTimer++;
                    if (this.waitTimer > 30) {
                        Game.getInstance().world.actionDone = 1;
                        this.changeState(this.state, 1);
                    }
                }
                break;
            // Works through enemy slots in turn. Phase 0 handles the slot at queueIndex on entry
            // (0 after event 17), phase 1 handles slot 1 and phase 2 handles slot 2. Within each
            // phase, waitTimer 0 picks the slot if it is filled and alive, 1 walks to its anchor
            // and starts animation 4, and 2 hits and moves on when the animation is ready. Empty
            // or dead slots are skipped; phase 3 walks home and phase 4 waits.
            case 17: {
                GameCanvas canvas = Game.getInstance().world;
                if (this.phase == 0) {
                    if (this.waitTimer == 0) {
                        if (canvas.enemySlots[this.queueIndex] != null && !canvas.enemySlots[this.queueIndex].dead) {
                            this.targets[0] = canvas.enemySlots[this.queueIndex];
                            this.targetX = canvas.enemySlots[this.queueIndex].anchorX;
                            this.targetY = canvas.enemySlots[this.queueIndex].anchorY;
                            this.waitTimer = 1;
                        } else {
                            this.phase = 1;
                            this.queueIndex = 1;
                        }
                    } else if (this.waitTimer == 1) {
                        if (this.moveToward(this.targetX, this.targetY, 400)) {
                            this.setAnimation(4, true, false);
                            this.waitTimer = 2;
                        }
                    } else if (this.waitTimer == 2) {
                        // Two hits per slot, at animation frames 2 and 7.
                        if (this.timer == 2) {
                            this.attackTarget(this.targets[0]);
                        }
                        if (this.timer == 7) {
                            this.attackTarget(this.targets[0]);
                        }
                        if (this.ready) {
                            // Moving on leaves waitTimer at 0, so the next call starts by picking
                            // the next slot.
                            this.phase = 1;
                            this.waitTimer = 0;
                            this.queueIndex = 1;
                        }
                    }
                } else if (this.phase == 1) {
                    if (this.waitTimer == 0) {
                        if (canvas.enemySlots[this.queueIndex] != null && !canvas.enemySlots[this.queueIndex].dead) {
                            this.targets[0] = canvas.enemySlots[this.queueIndex];
                            this.targetX = canvas.enemySlots[this.queueIndex].anchorX;
                            this.targetY = canvas.enemySlots[this.queueIndex].anchorY;
                            this.waitTimer = 1;
                        } else {
                            this.phase = 2;
                            this.queueIndex++;
                        }
                    } else if (this.waitTimer == 1) {
                        if (this.moveToward(this.targetX, this.targetY, 400)) {
                            this.setAnimation(4, true, false);
                            this.waitTimer = 2;
                        }
                    } else if (this.waitTimer == 2) {
                        if (this.timer == 2) {
                            this.attackTarget(this.targets[0]);
                        }
                        if (this.timer == 7) {
                            this.attackTarget(this.targets[0]);
                        }
                        if (this.ready) {
                            this.phase = 2;
                            this.waitTimer = 0;
                            this.queueIndex++;
                        }
                    }
                } else if (this.phase == 2) {
                    if (this.waitTimer == 0) {
                        if (canvas.enemySlots[this.queueIndex] != null && !canvas.enemySlots[this.queueIndex].dead) {
                            this.targets[0] = canvas.enemySlots[this.queueIndex];
                            this.targetX = canvas.enemySlots[this.queueIndex].anchorX;
                            this.targetY = canvas.enemySlots[this.queueIndex].anchorY;
                            this.waitTimer = 1;
                        } else {
                            // No usable third slot: head home, with animation 0 restarted.
                            this.phase = 3;
                            this.waitTimer = 0;
                            this.targetX = this.homeX;
                            this.targetY = this.homeY;
                            this.setAnimation(0, true, false);
                        }
                    } else if (this.waitTimer == 1) {
                        if (this.moveToward(this.targetX, this.targetY, 400)) {
                            this.setAnimation(4, true, false);
                            this.waitTimer = 2;
                        }
                    } else if (this.waitTimer == 2) {
                        if (this.timer == 2) {
                            this.attackTarget(this.targets[0]);
                        }
                        if (this.timer == 7) {
                            this.attackTarget(this.targets[0]);
                        }
                        if (this.ready) {
                            this.phase = 3;
                            this.waitTimer = 0;
                            this.targetX = this.homeX;
                            this.targetY = this.homeY;
                            this.setAnimation(0, true, false);
                        }
                    }
                } else if (this.phase == 3) {
                    // waitTimer is already 0 from leaving phase 2, so phase 4 waits the usual 31
                    // calls.
                    if (this.moveToward(this.targetX, this.targetY, 400)) {
                        this.phase = 4;
                    }
                } else if (this.phase == 4) {
                    this.waitTimer++;
                    if (this.waitTimer > 30) {
                        Game.getInstance().world.actionDone = 1;
                        this.changeState(this.state, 1);
                    }
                }
                break;
            }
            case 18:
                // Three stages. Stages 0 and 1 run the multi-target cadence: every 5th call (phase
                // 0, 5, 10) an effect, 66 in stage 0 and 64 in stage 1, is placed on target
                // phase/5 if it is alive.
                switch (this.subPhase) {
                    case 0:
                        if (this.ready) {
                            this.setAnimation(0, true, false);
                        }
                        if (this.phase % 5 == 0) {
                            int j = this.phase / 5;
                            if (j < this.targets.length && this.targets[j] != null) {
                                if (!this.targets[j].dead) {
                                    Actor effect = Game.getInstance().world.battleActors.fetchActor(66);
                                    effect.posX = this.targets[j].posX;
                                    effect.posY = this.targets[j].posY;
                                    effect.direction = 10;
                                    effect.setAnimation(0, true, false);
                                    this.waitTimer = 0;
                                }
                            } else {
                                // Past the last target, waitTimer counts the 5-call checks: with
                                // three targets the checks come at phase 15, 20, 25 and 30, and
                                // the fourth one moves to the next stage with phase reset. The
                                // break skips the hit and the phase increment for that call.
                                this.setAnimation(0, false, false);
                                this.waitTimer++;
                                if (this.waitTimer > 3) {
                                    this.subPhase = 1;
                                    this.phase = 0;
                                    this.waitTimer = 0;
                                    break;
                                }
                            }
                        }
                        // Hits use a 6-call period against the 5-call effects, so with three
                        // targets they land at phase 0, 6 and 12 while effects appear at 0, 5 and
                        // 10.
                        if (this.actionCode != 58 && this.actionCode != 61 && this.phase % 6 == 0) {
                            int j = this.phase / 6;
                            if (j < this.targets.length && this.targets[j] != null) {
                                this.attackTarget(this.targets[j]);
                                System.out.println("beAttack: " + j);
                            }
                        }
                        this.phase++;
                        break;
                    case 1:
                        if (this.ready) {
                            this.setAnimation(0, true, false);
                        }
                        if (this.phase % 5 == 0) {
                            int j = this.phase / 5;
                            if (j < this.targets.length && this.targets[j] != null) {
                                if (!this.targets[j].dead) {
                                    Actor effect = Game.getInstance().world.battleActors.fetchActor(64);
                                    effect.posX = this.targets[j].posX;
                                    effect.posY = this.targets[j].posY;
                                    effect.direction = 10;
                                    effect.setAnimation(0, true, false);
                                    this.waitTimer = 0;
                                }
                            } else {
                                this.setAnimation(0, false, false);
                                this.waitTimer++;
                                if (this.waitTimer > 3) {
                                    this.subPhase = 2;
                                    this.phase = 0;
                                    this.waitTimer = 0;
                                    break;
                                }
                            }
                        }
                        if (this.actionCode != 58 && this.actionCode != 61 && this.phase % 6 == 0) {
                            int j = this.phase / 6;
                            if (j < this.targets.length && this.targets[j] != null) {
                                this.attackTarget(this.targets[j]);
                                System.out.println("beAttack: " + j);
                            }
                        }
                        this.phase++;
                        break;
                    // Final stage: at phase 3 effect 63 is placed 27 to the left of slot position
                    // 3, at phase 5 each non-null target is hit once, and at phase 25 the action
                    // ends.
                    case 2:
                        if (this.ready) {
                            this.setAnimation(0, true, false);
                        }
                        if (this.phase == 3) {
                            Actor effect = Game.getInstance().world.battleActors.fetchActor(63);
                            effect.posX = GameCanvas.slotPositions[3][0] - 27;
                            effect.posY = GameCanvas.slotPositions[3][1];
                            effect.direction = 100;
                            effect.setAnimation(0, true, false);
                        }
                        if (this.phase == 25) {
                            Game.getInstance().world.actionDone = 1;
                            this.changeState(this.state, 1);
                        }
                        if (this.phase == 5) {
                            for (int j = 0; j < this.targets.length; j++) {
                                if (j < this.targets.length && this.targets[j] != null) {
                                    this.attackTarget(this.targets[j]);
                                }
                            }
                        }
                        this.phase++;
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                // Blink-and-sweep sequence run by updateFlagSweep.
                this.updateFlagSweep();
                break;
            case 20:
                // Per-target cadence whose hits put targets straight into state 3.
                this.attackWithSelf();
                break;
            case 21:
                // Escape attempt: phase 0 rolls once and shows a success or failure notice whose
                // name part depends on whether kind is 72; afterwards phase counts calls. The
                // attempt succeeds when the roll is not 1 and world.escapeBlocked is false.
                if (this.phase == 0) {
                    rollResult = GfxUtil.randomInt(1, 2);
                    // Phase goes from 0 to 2 on the first call because of the increment below, so
                    // phase > 40 is reached on the 40th call.
                    this.phase++;
                    if (rollResult != 1 && !Game.getInstance().world.escapeBlocked) {
                        Game.getInstance().world.showNotice(
                                (this.kind == 72 ? "\u51ef\u62c9" : "\u8482\u6cd5") + "\u9003\u8dd1\u6210\u529f!");
                    } else {
                        Game.getInstance().world.showNotice(
                                (this.kind == 72 ? "\u51ef\u62c9" : "\u8482\u6cd5") + "\u9003\u8dd1\u5931\u8d25!");
                    }
                }
                if (this.phase >= 1) {
                    this.phase++;
                }
                // On success the unit idles and endBattle is called without setting actionDone; on
                // failure the action ends through actionDone as usual.
                if (this.phase > 40) {
                    this.changeState(this.state, 1);
                    if (rollResult != 1 && !Game.getInstance().world.escapeBlocked) {
                        Game.getInstance().world.endBattle();
                        return;
                    }
                    Game.getInstance().world.actionDone = 1;
                }
                break;
            default:
                break;
        }
    }


    // Blinks all units a few times, then plays the sweep effect on each target.
    private void updateFlagSweep() {
        // Phases 0 to 3 toggle the invisible flag of each living unit in enemySlots and partySlots
        // on the 5th call of each phase (waitTimer > 4), giving hide, show, hide, show; dead units
        // keep their flag as it was.
        GameCanvas canvas = Game.getInstance().world;

        if (this.phase == 0) {
            this.waitTimer++;
            if (this.waitTimer > 4) {
                for (int i = 0; i < canvas.enemySlots.length; ++i) {
                    if (canvas.enemySlots[i] != null && !canvas.enemySlots[i].dead) {
                        canvas.enemySlots[i].invisible = true;
                    }
                }
                for (int i = 0; i < canvas.partySlots.length; ++i) {
                    if (canvas.partySlots[i] != null && !canvas.partySlots[i].dead) {
                        canvas.partySlots[i].invisible = true;
                    }
                }
                this.phase = 1;
                this.waitTimer = 0;
            }
        } else if (this.phase == 1) {
            this.waitTimer++;
            if (this.waitTimer > 4) {
                for (int i = 0; i < canvas.enemySlots.length; ++i) {
                    if (canvas.enemySlots[i] != null && !canvas.enemySlots[i].dead) {
                        canvas.enemySlots[i].invisible = false;
                    }
                }
                for (int i = 0; i < canvas.partySlots.length; ++i) {
                    if (canvas.partySlots[i] != null && !canvas.partySlots[i].dead) {
                        canvas.partySlots[i].invisible = false;
                    }
                }
                this.phase = 2;
                this.waitTimer = 0;
            }
        } else if (this.phase == 2) {
            this.waitTimer++;
            if (this.waitTimer > 4) {
                for (int i = 0; i < canvas.enemySlots.length; ++i) {
                    if (canvas.enemySlots[i] != null && !canvas.enemySlots[i].dead) {
                        canvas.enemySlots[i].invisible = true;
                    }
                }
                for (int i = 0; i < canvas.partySlots.length; ++i) {
                    if (canvas.partySlots[i] != null && !canvas.partySlots[i].dead) {
                        canvas.partySlots[i].invisible = true;
                    }
                }
                this.phase = 3;
                this.waitTimer = 0;
            }
        } else if (this.phase == 3) {
            this.waitTimer++;
            if (this.waitTimer > 4) {
                for (int i = 0; i < canvas.enemySlots.length; ++i) {
                    if (canvas.enemySlots[i] != null && !canvas.enemySlots[i].dead) {
                        canvas.enemySlots[i].invisible = false;
                    }
                }
                for (int i = 0; i < canvas.partySlots.length; ++i) {
                    if (canvas.partySlots[i] != null && !canvas.partySlots[i].dead) {
                        canvas.partySlots[i].invisible = false;
                    }
                }
                this.phase = 4;
                this.waitTimer = 0;
            }
        } else if (this.phase == 4) {
            this.waitTimer++;
            if (this.waitTimer > 4) {
                // Phase 4 hides only the party, so the enemies stay visible for the effects that
                // follow; subPhase is zeroed here because phase 5 uses it as its call counter.
                for (int i = 0; i < canvas.partySlots.length; ++i) {
                    if (canvas.partySlots[i] != null && !canvas.partySlots[i].dead) {
                        canvas.partySlots[i].invisible = true;
                    }
                }
                this.phase = 5;
                this.waitTimer = 0;
                this.subPhase = 0;
            }
        } else if (this.phase == 5) {
            if (this.ready) {
                this.setAnimation(0, true, false);
            }

            // Effect 71 goes on target subPhase/5 every 5 calls and a hit on target subPhase/6
            // every 6 calls (skipped for actionCode 58 and 61), with the same four-check ending as
            // state 18.
            if (this.subPhase % 5 == 0) {
                int j = this.subPhase / 5;
                if (j < this.targets.length && this.targets[j] != null) {
                    if (!this.targets[j].dead) {
                        Actor effect = Game.getInstance().world.battleActors.fetchActor(71);
                        effect.posX = this.targets[j].posX;
                        effect.posY = this.targets[j].posY;
                        effect.direction = 10;
                        effect.setAnimation(0, true, false);
                        this.waitTimer = 0;
                    }
                } else {
                    this.setAnimation(0, false, false);
                    this.waitTimer++;
                    if (this.waitTimer > 3) {
                        Game.getInstance().world.actionDone = 1;
                        this.changeState(this.state, 1);

                        // The party was hidden in phase 4, so every living unit in both arrays is
                        // unhidden when the sequence ends.
                        for (int i = 0; i < canvas.enemySlots.length; ++i) {
                            if (canvas.enemySlots[i] != null && !canvas.enemySlots[i].dead) {
                                canvas.enemySlots[i].invisible = false;
                            }
                        }
                        for (int i = 0; i < canvas.partySlots.length; ++i) {
                            if (canvas.partySlots[i] != null && !canvas.partySlots[i].dead) {
                                canvas.partySlots[i].invisible = false;
                            }
                        }
                    }
                }
            }

            if (this.actionCode != 58 && this.actionCode != 61 && this.subPhase % 6 == 0) {
                int j = this.subPhase / 6;
                if (j < this.targets.length && this.targets[j] != null) {
                    this.attackTarget(this.targets[j]);
                }
            }

            ++this.subPhase;
        }
    }

    /**
     * Used for kind 67: once animation 0 finishes, resume() is called and a new kind 67 actor is
     * spawned at this unit's position with animation 1 and direction -1; in any other animation
     * resume() runs on every call.
     */
    private void updateReturn() {
        if (this.getAnimationId() == 0) {
            if (this.ready) {
                this.resume();
                Actor effect = Game.getInstance().world.battleActors.fetchActor(67);
                effect.posX = this.posX;
                effect.posY = this.posY;
                effect.direction = -1;
                effect.setAnimation(1, true, false);
            }
        } else {
            this.resume();
        }
    }

    /**
     * Used for kind 59: resume() runs once the current animation reports ready.
     */
    private void updateStay() {
        if (this.ready) {
            this.resume();
        }
    }

    /**
     * Used for kinds 57 to 71 except 59, 62 and 67: does nothing while GameCanvas.checkTable19()
     * is true, and otherwise resumes when the animation is ready.
     */
    private void updateAttack() {
        if (GameCanvas.checkTable19()) {
            return;
        }

        if (this.ready) {
            this.resume();
        }
    }

    /**
     * Kind 72 runs the state machine only while GameCanvas.checkTable19() is false, while kind 73
     * and unlisted kinds run it on every call.
     */
    private void updateFlee() {
        if (GameCanvas.checkTable19()) {
            return;
        }

        this.runStateMachine();
    }

    private void updateChase() {
        this.runStateMachine();
    }

    private void updateStand() {
        this.runStateMachine();
    }

    /**
     * Dead targets are skipped and GameCanvas.lastDamage is left as it was. Otherwise
     * target.stats.skillDamage(this.stats, currentSpell) is stored in that static, halved by
     * integer division when this unit's kind is neither 72 nor 73 (45 becomes 22). The target then
     * enters state 3, whose entry code subtracts lastDamage from its hp, so the value must be
     * stored before changeState.
     */
    private void attackTarget(Soldier target) {
        if (target.dead) {
            return;
        }

        GameCanvas.lastDamage = target.stats.skillDamage(this.stats, Game.getInstance().world.currentSpell);

        if (this.kind != 72 && this.kind != 73) {
            GameCanvas.lastDamage /= 2;
        }

        target.changeState(target.state, 3);
    }

    /**
     * Clears velocity, then maps the squared offset through GfxUtil.lookupCurve and compares the
     * result against speed. If the result is below speed, the unit snaps onto targetX/targetY, the
     * fields each caller passes, and true is returned. Otherwise velocity points toward the
     * target, scaled by speed over that distance: offset (300, 400) with a lookup of 500 and speed
     * 400 gives (-240, -320). The snap branch also keeps the division away from a zero distance.
     */
    private boolean moveToward(final int tx, final int ty, final int speed) {
        this.velocityX = 0;
        this.velocityY = 0;
        final int absX = this.posX - tx;
        final int absY = this.posY - ty;
        final int distSq = absX * absX + absY * absY;
        int dist;
        if ((dist = GfxUtil.lookupCurve(distSq)) < speed) {
            this.posX = this.targetX;
            this.posY = this.targetY;
            return true;
        }
        this.velocityX = -speed * absX / dist;
        this.velocityY = -speed * absY / dist;
        return false;
    }

    /**
     * Subtracts the amount from stats.mp, not hp, unless GameCanvas.checkTable19() is true or the
     * stats are silenced; callers pass the current spell's manaCost as a casting state begins.
     */
    private void applyDamage(final int damage) {
        if (GameCanvas.checkTable19()) {
            return;
        }

        if (!this.stats.silenced) {
            this.stats.mp -= damage;
        }
    }

    /**
     * Kind 72's handler, run after onStateEnter. For the spell and attack states it resets phase
     * and charges the current spell's manaCost, and events 4 and 8 also set animations 5 and 6.
     * Event 6 revives with animation 11 and no charge, event 17 also clears the queueIndex and
     * waitTimer that state 17 uses as slot and step, and event 20 resets phase with animation 5
     * and no charge.
     */
    private void handleEventPathA(final int eventId) {
        switch (eventId) {
            case 4:
                this.phase = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                this.setAnimation(5, false, false);
                break;
            case 6:
                this.phase = 0;
                this.invisible = false;
                this.dead = false;
                this.setAnimation(11, true, false);
                break;
            case 7:
                this.phase = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                break;
            case 8:
                this.phase = 0;
                this.setAnimation(6, true, false);
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                break;
            case 9:
                this.phase = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                break;
            case 10:
                this.phase = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                break;
            case 11:
                this.phase = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                break;
            case 12:
                this.phase = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                break;
            case 13:
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                this.phase = 0;
                break;
            case 14:
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                this.phase = 0;
                break;
            case 16:
                this.phase = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                break;
            case 17:
                this.phase = 0;
                this.queueIndex = 0;
                this.waitTimer = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                break;
            case 20:
                this.phase = 0;
                this.setAnimation(5, false, false);
                break;
            default:
                break;
        }
    }

    /**
     * Kind 73's handler acts only on events 4, 6 and 20. Unlike path A, event 4 also clears
     * waitTimer and starts animation 5 with its second argument true, and event 6 charges mana as
     * it revives with animation 6.
     */
    private void handleEventPathB(final int eventId) {
        switch (eventId) {
            case 4:
                this.phase = 0;
                this.waitTimer = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                this.setAnimation(5, true, false);
                break;
            case 6:
                this.phase = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                this.invisible = false;
                this.dead = false;
                this.setAnimation(6, true, false);
                break;
            case 20:
                this.phase = 0;
                this.setAnimation(5, false, false);
                break;
            default:
                break;
        }
    }

    /**
     * Handler for each other kind: it matches path B except that event 4 starts animation 1.
     */
    private void handleEventPathC(final int eventId) {
        switch (eventId) {
            case 4:
                this.phase = 0;
                this.waitTimer = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                this.setAnimation(1, true, false);
                break;
            case 6:
                this.phase = 0;
                this.applyDamage(Game.getInstance().world.currentSpell.manaCost);
                this.invisible = false;
                this.dead = false;
                this.setAnimation(6, true, false);
                break;
            case 20:
                this.phase = 0;
                this.setAnimation(5, false, false);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the array rather than nulling its slots, so any code still holding the old array
     * keeps its contents.
     */
    public final void clearTargets() {
        this.targets = null;
        this.targets = new Soldier[3];
    }


    /**
     * Runs onStateEnter, then the kind's handler, and only then stores newState, so the handler
     * can override the animation or counters set on entry. Entering state 3 while already in it
     * subtracts lastDamage again.
     */
    public final void changeState(final int arg, final int newState) {
        switch (this.kind) {
            case 72: {
                this.onStateEnter(newState);
                this.handleEventPathA(newState);
                break;
            }
            case 73: {
                this.onStateEnter(newState);
                this.handleEventPathB(newState);
                break;
            }
            default: {
                this.onStateEnter(newState);
                this.handleEventPathC(newState);
                break;
            }
        }
        this.state = newState;
    }


    private void onStateEnter(final int newState) {
        switch (newState) {
            case 1: {
                this.setAnimation(0, true, true);
                break;
            }
            case 2: {
                this.phase = 0;
                break;
            }
            case 3: {
                // Unless stats.dead is set, this subtracts GameCanvas.lastDamage, clamps hp at 0
                // and shows the unclamped number 50 above the unit. For example, hp 30 with
                // lastDamage 45 leaves hp 0 and shows "45"; once the hurt animation ends, the idle
                // check in state 1 moves the unit to state 5.
                if (!this.stats.dead) {
                    this.stats.hp -= GameCanvas.lastDamage;
                }
                if (this.stats.hp < 0) {
                    this.stats.hp = 0;
                }
                FloatingText.spawn("" + GameCanvas.lastDamage, 0xFFFFFF, this.posX, this.posY - 50);
                this.setAnimation(2, true, false);
                break;
            }
            case 5: {
                // The unit is marked dead as soon as death begins, so attack sequences stop
                // targeting it while the death animation plays.
                this.dead = true;
                this.setAnimation(3, false, true);
                break;
            }
            case 18: {
                // States 18 and 19 share identical setup: all three counters are zeroed and
                // animation 5 is started.
                this.phase = 0;
                this.waitTimer = 0;
                this.subPhase = 0;
                this.setAnimation(5, true, false);
                break;
            }
            case 19: {
                this.phase = 0;
                this.waitTimer = 0;
                this.subPhase = 0;
                this.setAnimation(5, true, false);
                break;
            }
            case 21: {
                this.phase = 0;
                break;
            }
            // State 22 is where a unit is parked after death; nothing is done on entry.
            case 22: {
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Dispatches on kind: kinds 57 to 71 except 59, 62 and 67 use updateAttack, 59 uses
     * updateStay, 67 updateReturn, 72 updateFlee, 73 updateChase and every other kind updateStand.
     */
    public final void onStart() {
        switch (this.kind) {
            case 57:
            case 60:
            case 61:
            case 63:
            case 64:
            case 65:
            case 66:
            case 68:
            case 69:
            case 70:
            case 71: {
                this.updateAttack();
                return;
            }
            case 58: {
                this.updateAttack();
                return;
            }
            case 59: {
                this.updateStay();
                return;
            }
            case 67: {
                this.updateReturn();
                return;
            }
            case 72: {
                this.updateFlee();
                return;
            }
            case 73: {
                this.updateChase();
                return;
            }
            default: {
                this.updateStand();
                return;
            }
        }
    }

    /**
     * Puts the unit straight into idle without changeState, so no entry hook or animation runs;
     * stats such as hp are not touched.
     */
    public final void onReset() {
        this.state = 1;
        this.dead = false;
    }

    /**
     * Does nothing while GameCanvas.checkTable19() is true. Kinds other than 72 and 73 get the
     * anchor at home plus (-14, +7), so home (100, 80) gives (86, 87); kinds 72 and 73 get the
     * mirrored offset (+14, -7).
     */
    public final void computeAnchor() {
        if (GameCanvas.checkTable19()) {
            return;
        }

        if (this.kind != 72 && this.kind != 73) {
            this.anchorX = this.homeX - 14;
            this.anchorY = this.homeY + 7;
            return;
        }
        this.anchorX = this.homeX + 14;
        this.anchorY = this.homeY - 7;
    }

    /**
     * Exact comparison; moveToward snaps onto its destination, so a unit walked back to
     * homeX/homeY compares equal.
     */
    public final boolean isAtHome() {
        if (this.posX != this.homeX) {
            return false;
        }
        if (this.posY != this.homeY) {
            return false;
        }
        return true;
    }

    /**
     * Per-target cadence for state 4. Every 5 calls (phase 0, 5, 10) an effect of kind type is
     * placed on target phase/5 if it is alive, with animation 2 for type 68. Every 6 calls (phase
     * 0, 6, 12) target phase/6 is hit, or, for actionCode 58, 61 and 60, gets stats.applyAction
     * with the current spell instead.
     */
    private void attackWithType(final int type) {
        if (this.ready) {
            this.setAnimation(0, true, false);
        }
        if (this.phase % 5 == 0) {
            final int j = this.phase / 5;
            if (j < this.targets.length && this.targets[j] != null) {
                if (!this.targets[j].dead) {
                    Actor effect = Game.getInstance().world.battleActors.fetchActor(type);
                    effect.posX = this.targets[j].posX;
                    effect.posY = this.targets[j].posY;
                    effect.direction = 10;
                    if (type == 68) {
                        effect.setAnimation(2, true, false);
                    } else {
                        effect.setAnimation(0, true, false);
                    }
                    this.waitTimer = 0;
                }
            } else {
                // Once the index passes the filled targets, each 5-call check bumps waitTimer.
                // With targets A, B and an empty slot, the checks come at phase 10, 15, 20 and 25,
                // so the action ends at phase 25; a later living target resets the count.
                ++this.waitTimer;
                if (this.waitTimer > 3) {
                    Game.getInstance().world.actionDone = 1;
                    this.changeState(this.state, 1);
                }
            }
        }
        if (this.phase % 6 == 0) {
            final int j = this.phase / 6;
            if (j < this.targets.length && this.targets[j] != null) {
                if (this.actionCode == 58 || this.actionCode == 61 || this.actionCode == 60) {
                    this.targets[j].stats.applyAction(Game.getInstance().world.currentSpell);
                } else {
                    this.attackTarget(this.targets[j]);
                }
            }
        }
        ++this.phase;
    }

    /**
     * Same cadence as attackWithType, driven by actionCode, but hits put the target straight into
     * state 3. Each hit therefore subtracts whatever GameCanvas.lastDamage holds rather than a
     * fresh skillDamage, and actionCode 58 and 61 skip the hits.
     */
    private void attackWithSelf() {
        if (this.ready) {
            this.setAnimation(0, true, false);
        }

        if (this.phase % 5 == 0) {
            final int j = this.phase / 5;
            if (j < this.targets.length && this.targets[j] != null) {
                if (!this.targets[j].dead) {
                    Actor effect = Game.getInstance().world.battleActors.fetchActor(this.actionCode);
                    effect.posX = this.targets[j].posX;
                    effect.posY = this.targets[j].posY;
                    effect.direction = 10;
                    if (this.actionCode == 68) {
                        effect.setAnimation(2, true, false);
                    } else {
                        effect.setAnimation(0, true, false);
                    }
                    this.waitTimer = 0;
                }
            } else {
                this.setAnimation(0, false, false);
                ++this.waitTimer;
                if (this.waitTimer > 3) {
                    Game.getInstance().world.actionDone = 1;
                    this.changeState(this.state, 1);
                }
            }
        }

        if (this.actionCode != 58 && this.actionCode != 61 && this.phase % 6 == 0) {
            final int j = this.phase / 6;
            if (j < this.targets.length && this.targets[j] != null) {
                this.targets[j].changeState(this.targets[j].state, 3);
            }
        }
        ++this.phase;
    }

    /**
     * One shared effect for action codes 63 and 69. At phase 3 it is placed 27 to the left of
     * targets[1], or of the first non-null target when slot 1 is empty. At phase 5 each non-null
     * target is hit once, and at phase 30, the 31st call after event 4 resets phase, the action
     * ends.
     */
    private void performBarrage(final int type) {
        if (this.ready) {
            this.setAnimation(0, true, false);
        }
        if (this.phase == 3) {
            final Actor effect = Game.getInstance().world.battleActors.fetchActor(type);
            // If no target is set at all, the effect keeps whatever position fetchActor gave it.
            if (this.targets[1] == null) {
                for (int i = 0; i < this.targets.length; ++i) {
                    if (this.targets[i] != null) {
                        effect.posX = this.targets[i].posX - 27;
                        effect.posY = this.targets[i].posY;
                        break;
                    }
                }
            } else {
                effect.posX = this.targets[1].posX - 27;
                effect.posY = this.targets[1].posY;
            }
            effect.direction = 100;
            effect.setAnimation(0, true, false);
        }
        if (this.phase == 30) {
            Game.getInstance().world.actionDone = 1;
            this.changeState(this.state, 1);
        }
        if (this.phase == 5) {
            for (int j = 0; j < this.targets.length; ++j) {
                if (j < this.targets.length && this.targets[j] != null) {
                    this.attackTarget(this.targets[j]);
                }
            }
        }
        ++this.phase;
    }

}
