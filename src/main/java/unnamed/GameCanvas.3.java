package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public boolean active;
    public ResourcePool resourcePool;
    public StageData stageData;
    public byte state;
    public int[][] grid;
    // Battle script: each row holds command type, actor, target and two parameters
    public int[][] script;
    public int scriptIndex;
    public int scriptLength;
    public int enemyAction;
    public int enemyIndex;
    public int enemyTarget;
    public int enemyStep;
    public int enemyTimer;
    // Non-zero when the next script command may run
    public int scriptReady;
    public static int lastDamage;
    public Battler[] actors;
    public Battler[] targets;
    public SkillEffect skillEffect;
    public int commandType;
    public int actorIndex;
    public int targetIndex;
    public int commandParam1;
    public int commandParam2;
    public int selectMode;
    public int playerCursor;
    public int playerSelection;
    public boolean allPlayersSelected;
    public int enemySelection;
    public boolean allEnemiesSelected;
    public Battler[] players;
    public Battler[] enemies;
    // Home positions: the player slots first, then the enemy slots
    public static final int[][] SLOT_POSITIONS;
    public ResourcePool effectPool;
    public int resultTimer;
    public boolean busy;
    public int frameCounter;

    private void runScript() {
        if (scriptReady == 0) {
            return;
        }
        if (scriptIndex >= scriptLength) {
            endScript();
            return;
        }
        scriptReady = 0;
        commandType = script[scriptIndex][0];
        actorIndex = script[scriptIndex][1];
        targetIndex = script[scriptIndex][2];
        commandParam1 = script[scriptIndex][3];
        commandParam2 = script[scriptIndex][4];
        switch (commandType) {
            case 0:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].destX = targets[targetIndex].attackX;
                actors[actorIndex].destY = targets[targetIndex].attackY;
                actors[actorIndex].setAction(0, 2);
                lastDamage = actors[actorIndex].targets[0].stats.calculateDamage(actors[actorIndex].stats);
                break;
            case 1:
                {
                    prepareCommand(commandParam1, commandParam2);
                    if (actors[actorIndex].dead) {
                        scriptReady = 1;
                        break;
                    }
                    EffectActor effect = effectPool.spawn(58);
                    Sprite sprite = effect;
                    effect.start(0, true, false);
                    int source = script[scriptIndex][2];
                    sprite.posX = actors[source].startX;
                    sprite.posY = actors[source].startY;
                    break;
                }
            case 2:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 59;
                skillEffect = new SkillEffect(0);
                actors[actorIndex].setAction(0, 4);
                break;
            case 3:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 59;
                skillEffect = new SkillEffect(1);
                actors[actorIndex].setAction(0, 4);
                break;
            case 4:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 66;
                skillEffect = new SkillEffect(2);
                actors[actorIndex].setAction(0, 4);
                break;
            case 5:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 66;
                skillEffect = new SkillEffect(3);
                actors[actorIndex].setAction(0, 4);
                break;
            case 6:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 57;
                skillEffect = new SkillEffect(4);
                actors[actorIndex].setAction(0, 4);
                break;
            case 7:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 57;
                skillEffect = new SkillEffect(5);
                actors[actorIndex].setAction(0, 4);
                break;
            case 8:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 64;
                skillEffect = new SkillEffect(6);
                actors[actorIndex].setAction(0, 4);
                break;
            case 9:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 64;
                skillEffect = new SkillEffect(7);
                actors[actorIndex].setAction(0, 4);
                break;
            case 10:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 67;
                skillEffect = new SkillEffect(8);
                actors[actorIndex].setAction(0, 4);
                break;
            case 11:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 67;
                skillEffect = new SkillEffect(9);
                actors[actorIndex].setAction(0, 4);
                break;
            case 12:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 68;
                skillEffect = new SkillEffect(10);
                actors[actorIndex].setAction(0, 4);
                break;
            case 13:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 63;
                skillEffect = new SkillEffect(11);
                actors[actorIndex].setAction(0, 4);
                break;
            case 14:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 65;
                skillEffect = new SkillEffect(12);
                actors[actorIndex].setAction(0, 4);
                break;
            case 15:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 66;
                skillEffect = new SkillEffect(13);
                actors[actorIndex].setAction(0, 18);
                break;
            case 16:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 58;
                skillEffect = new SkillEffect(14);
                actors[actorIndex].setAction(0, 4);
                break;
            case 17:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 58;
                skillEffect = new SkillEffect(15);
                actors[actorIndex].setAction(0, 4);
                break;
            case 18:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 58;
                skillEffect = new SkillEffect(16);
                actors[actorIndex].setAction(0, 4);
                break;
            case 19:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 58;
                skillEffect = new SkillEffect(17);
                actors[actorIndex].setAction(0, 4);
                break;
            case 20:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 58;
                skillEffect = new SkillEffect(18);
                actors[actorIndex].setAction(0, 4);
                break;
            case 21:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                skillEffect = new SkillEffect(19);
                actors[actorIndex].setAction(0, 4);
                break;
            case 22:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 60;
                skillEffect = new SkillEffect(20);
                actors[actorIndex].setAction(0, 4);
                break;
            case 23:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 61;
                skillEffect = new SkillEffect(22);
                actors[actorIndex].setAction(0, 4);
                break;
            case 24:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].destX = targets[targetIndex].attackX;
                actors[actorIndex].destY = targets[targetIndex].attackY;
                skillEffect = new SkillEffect(23);
                actors[actorIndex].setAction(0, 9);
                break;
            case 25:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].effectResource = 69;
                skillEffect = new SkillEffect(24);
                actors[actorIndex].setAction(0, 4);
                break;
            case 26:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                skillEffect = new SkillEffect(25);
                actors[actorIndex].setAction(0, 8);
                break;
            case 27:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].destX = targets[targetIndex].attackX;
                actors[actorIndex].destY = targets[targetIndex].attackY;
                skillEffect = new SkillEffect(27);
                actors[actorIndex].setAction(0, 13);
                break;
            case 28:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].destX = targets[targetIndex].attackX;
                actors[actorIndex].destY = targets[targetIndex].attackY;
                skillEffect = new SkillEffect(28);
                actors[actorIndex].setAction(0, 14);
                break;
            case 29:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                // Targets the first player of type 72
                for (int i = 0; i < players.length; i++) {
                    if (players[i].typeId == 72) {
                        actors[actorIndex].targets[0] = players[i];
                        break;
                    }
                }
                actors[actorIndex].effectResource = 58;
                skillEffect = new SkillEffect(29);
                actors[actorIndex].setAction(0, 4);
                break;
            case 30:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].destX = targets[targetIndex].attackX;
                actors[actorIndex].destY = targets[targetIndex].attackY;
                skillEffect = new SkillEffect(30);
                actors[actorIndex].setAction(0, 7);
                break;
            case 31:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].destX = targets[targetIndex].attackX;
                actors[actorIndex].destY = targets[targetIndex].attackY;
                skillEffect = new SkillEffect(31);
                actors[actorIndex].setAction(0, 16);
                break;
            case 32:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].destX = targets[targetIndex].attackX;
                actors[actorIndex].destY = targets[targetIndex].attackY;
                skillEffect = new SkillEffect(32);
                actors[actorIndex].setAction(0, 11);
                break;
            case 33:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                skillEffect = new SkillEffect(33);
                actors[actorIndex].setAction(0, 17);
                break;
            case 34:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].destX = targets[targetIndex].attackX;
                actors[actorIndex].destY = targets[targetIndex].attackY;
                skillEffect = new SkillEffect(34);
                actors[actorIndex].setAction(0, 15);
                break;
            case 35:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets = targets;
                if (hasDeadTarget(actors[actorIndex].targets)) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].destX = targets[targetIndex].attackX;
                actors[actorIndex].destY = targets[targetIndex].attackY;
                skillEffect = new SkillEffect(35);
                actors[actorIndex].setAction(0, 19);
                break;
            case 36:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].clearTargets();
                actors[actorIndex].targets[0] = targets[targetIndex];
                if (actors[actorIndex].targets[0].dead) {
                    Game.getInstance().canvas.scriptReady = 1;
                    break;
                }
                actors[actorIndex].destX = targets[targetIndex].attackX;
                actors[actorIndex].destY = targets[targetIndex].attackY;
                skillEffect = new SkillEffect(36);
                actors[actorIndex].setAction(0, 12);
                break;
            case 37:
                castStatusEffect(58, new StatusEffect(93));
                break;
            case 38:
                castStatusEffect(61, new StatusEffect(94));
                break;
            case 39:
                castStatusEffect(60, new StatusEffect(95));
                break;
            case 40:
                castStatusEffect(60, new StatusEffect(96));
                break;
            case 41:
                castStatusEffect(60, new StatusEffect(97));
                break;
            case 42:
                castStatusEffect(58, new StatusEffect(98));
                break;
            case 43:
                castStatusEffect(61, new StatusEffect(99));
                break;
            case 44:
                castStatusEffect(60, new StatusEffect(100));
                break;
            case 45:
                castStatusEffect(60, new StatusEffect(101));
                break;
            case 46:
                castStatusEffect(60, new StatusEffect(102));
                break;
            case 47:
                castStatusEffect(58, new StatusEffect(103));
                break;
            case 48:
                castStatusEffect(61, new StatusEffect(104));
                break;
            case 49:
                castStatusEffect(60, new StatusEffect(105));
                break;
            case 50:
                castStatusEffect(60, new StatusEffect(106));
                break;
            case 51:
                castStatusEffect(60, new StatusEffect(107));
                break;
            case 52:
                castStatusEffect(58, new StatusEffect(108));
                break;
            case 53:
                castStatusEffect(61, new StatusEffect(109));
                break;
            case 54:
                Game.getInstance().canvas.scriptReady = 1;
                break;
            case 55:
                prepareCommand(commandParam1, commandParam2);
                if (actors[actorIndex].dead) {
                    scriptReady = 1;
                    break;
                }
                actors[actorIndex].setAction(0, 21);
                break;
            default:
                break;
        }
        if (scriptIndex < scriptLength) {
            scriptIndex++;
        }
    }

    // Plays the cast animation and gives the target a status effect
    private void castStatusEffect(int effectId, StatusEffect status) {
        prepareCommand(commandParam1, commandParam2);
        if (actors[actorIndex].dead) {
            scriptReady = 1;
            return;
        }
        actors[actorIndex].clearTargets();
        actors[actorIndex].targets[0] = targets[targetIndex];
        if (actors[actorIndex].targets[0].dead) {
            Game.getInstance().canvas.scriptReady = 1;
            return;
        }
        actors[actorIndex].effectResource = 58;
        actors[actorIndex].setAction(0, 20);
        EffectActor effect = effectPool.spawn(effectId);
        Sprite sprite = effect;
        effect.start(0, true, false);
        int target = script[scriptIndex][2];
        sprite.posX = actors[target].startX;
        sprite.posY = actors[target].startY;
        actors[target].stats.addStatus(status);
    }

    private void chooseEnemyAction(int enemy) {
        int useSkill = RandomUtil.nextInt(0, 1);
        if (enemies[enemy].skills == null || enemies[enemy].skills.length == 0) {
            useSkill = 0;
        }
        if (useSkill == 0 || enemies[enemy].skills == null) {
            enemyAction = 0;
            this.enemyIndex = enemy;
            enemyTarget = randomAlive(players);
            enemyStep = 1;
            enemyTimer = 0;
            startEnemyTurn();
            return;
        }
        int skill = RandomUtil.nextInt(0, enemies[enemy].skills.length - 1);
        enemyAction = enemies[enemy].skills[skill];
        this.enemyIndex = enemy;
        enemyTarget = randomAlive(players);
        enemyStep = 1;
        enemyTimer = 0;
        startEnemyTurn();
    }

    private void chooseEnemyActions() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && !enemies[i].dead) {
                chooseEnemyAction(i);
            }
        }
    }

    private void beginPlayerSelect() {
        allPlayersSelected = false;
        selectMode = 6;
        playerSelection = firstAlive(players);
        if (selectMode != 1 && selectMode != 6 && selectMode != 0) {
            Game.getInstance().playSound(11, (byte) 2);
        }
        Game.refresh();
    }

    private void beginAllPlayersSelect() {
        allPlayersSelected = true;
        selectMode = 6;
        playerSelection = firstAlive(players);
        if (selectMode != 1 && selectMode != 6 && selectMode != 0) {
            Game.getInstance().playSound(11, (byte) 2);
        }
        Game.refresh();
    }

    private void beginEnemySelect() {
        allEnemiesSelected = false;
        selectMode = 1;
        enemySelection = firstAlive(enemies);
        if (selectMode != 1 && selectMode != 6 && selectMode != 0) {
            Game.getInstance().playSound(11, (byte) 2);
        }
        Game.refresh();
    }

    private void beginAllEnemiesSelect() {
        allEnemiesSelected = true;
        selectMode = 1;
        enemySelection = firstAlive(enemies);
        if (selectMode != 1 && selectMode != 6 && selectMode != 0) {
            Game.getInstance().playSound(11, (byte) 2);
        }
        Game.refresh();
    }

    // Index of the first living battler, or 0 if there is none
    private static int firstAlive(Battler[] battlers) {
        int found = 0;
        for (int i = 0; i < battlers.length; i++) {
            if (battlers[i] != null && !battlers[i].dead) {
                found = i;
                break;
            }
        }
        return found;
    }

    public final void resetBattle() {
        placeBattlers();
        resetBattlers();
        startIdle();
        resetStatus();
        resetPlayerCursor();
        scriptLength = 0;
        scriptIndex = 0;
    }

    private void endScript() {
        onScriptFinished();
        resetPlayerCursor();
        scriptLength = 0;
        scriptIndex = 0;
    }

    private void resetPlayerCursor() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && !players[i].dead) {
                playerSelection = i;
                playerCursor = i;
                return;
            }
        }
    }

    private void drawPlayerCursor(Graphics graphics) {
        Image image = (Image) ResourcePool.get(46);
        if (playerCursor < players.length) {
            graphics.drawImage(image, players[playerCursor].homeX, players[playerCursor].homeY - 50, 33);
        }
    }

    private void drawPlayerSelection(Graphics graphics) {
        Image image = (Image) ResourcePool.get(46);
        if (allPlayersSelected) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null && !players[i].dead) {
                    graphics.drawImage(image, players[i].homeX, players[i].homeY - 50, 33);
                }
            }
            return;
        }
        if (playerSelection < players.length) {
            graphics.drawImage(image, players[playerSelection].homeX, players[playerSelection].homeY - 50, 33);
        }
    }

    private void drawEnemySelection(Graphics graphics) {
        Image image = (Image) ResourcePool.get(53);
        if (allEnemiesSelected) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && !enemies[i].dead) {
                    graphics.drawImage(image, enemies[i].homeX, enemies[i].homeY - 50, 33);
                }
            }
            return;
        }
        graphics.drawImage(image, enemies[enemySelection].homeX, enemies[enemySelection].homeY - 50, 33);
    }

    // Picks a random living battler; -1 if none is alive
    private static int randomAlive(Battler[] battlers) {
        int noneAlive;
        do {
            int pick = RandomUtil.nextInt(0, battlers.length);
            noneAlive = 1;
            for (int i = 0; i < battlers.length; i++) {
                if (battlers[i] != null && !battlers[i].dead) {
                    noneAlive = 0;
                    if (pick == i) {
                        return i;
                    }
                }
            }
        } while (noneAlive == 0);
        return -1;
    }

    // Puts battlers on their slots and sets the off-screen points they enter from
    private void placeBattlers() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].homeX = SLOT_POSITIONS[i][0];
                players[i].homeY = SLOT_POSITIONS[i][1];
                switch (i) {
                    case 0:
                        players[i].startX = -20;
                        players[i].startY = players[i].homeY;
                        break;
                    case 1:
                        players[i].startX = 260;
                        players[i].startY = players[i].homeY;
                        break;
                    default:
                        break;
                }
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].homeX = SLOT_POSITIONS[i + 2][0];
                enemies[i].homeY = SLOT_POSITIONS[i + 2][1];
                switch (i) {
                    case 0:
                        enemies[i].startX = -20;
                        enemies[i].startY = enemies[i].homeY;
                        break;
                    case 1:
                        enemies[i].startX = enemies[i].homeX;
                        enemies[i].startY = -20;
                        break;
                    case 2:
                        enemies[i].startX = 260;
                        enemies[i].startY = enemies[i].homeY;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void resetBattlers() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].reset();
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].reset();
            }
        }
    }

    private void startIdle() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].destX = players[i].homeX;
                    players[i].destY = players[i].homeY;
                    players[i].setAction(0, 0);
                }
            }
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].destX = enemies[i].homeX;
                    enemies[i].destY = enemies[i].homeY;
                    enemies[i].setAction(0, 0);
                }
            }
            return;
        }
    }

    public final void showResults(int[] rewardItems, int[] rewardCounts) {
        cleanup();
        Game.getInstance().setMusic(Game.getInstance().currentMusic, false);
        Game.getInstance().stopMusic();
        Game.getInstance().rewardItems = rewardItems;
        Game.getInstance().rewardCounts = rewardCounts;
        state = 3;
        resultTimer = 0;
        Game.getInstance().playSound(8, (byte) 2);
    }

    private static void checkPause() {
        if (SystemState.pauseRequested) {
            SystemState.pauseRequested = false;
            Game.getInstance().canvas.showPauseMenu();
        }
    }
}
