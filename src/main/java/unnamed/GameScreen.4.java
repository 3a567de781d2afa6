package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quickgame.client.Animation;
import quickgame.client.GameClient;
import quickgame.client.Screen;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogListener;
import quickgame.client.gui.MessagePanel;

// This file holds part of the GameScreen class: battle turns, movement, damage and the
// key and paint handling.
public final class GameScreen implements Screen, DialogListener, Runnable {
    int screenWidth;
    int height;
    int cameraX;
    int cameraY;
    Graphics graphics;

    public TileMap map;
    byte memberCount = 1;
    private Unit activeMember;
    Enemy[] enemies;
    int enemyCount;
    boolean inBattle;

    int fightCount;
    byte[] activeFlags;
    int aliveAllies;
    AiController aiController;
    byte cursorCol;
    byte cursorRow;
    byte savedLevel;
    byte bonusMode;
    byte rewardMult;
    short mapOffset;

    public final void keyPressed(int keyCode) {
        if (guard2 != BattleConstants.guards[2]) return;
        if (inBattle) {
            // When the event queue is idle and nobody is acting, the next unit takes its turn; the
            // camera follows it and status effects apply before it acts.
            if (!EventQueue.process() && activeMember == null) {
                activeMember = findNextActor();
                if (activeMember != null) {
                    centerViewOn(activeMember, 8);

                    applyStatusEffect(activeMember);

                    activeMember.turnDone = false;

                    fightCount ++;
                    if (activeMember instanceof Enemy) {
                        ((Enemy) activeMember).setActive(true);
                        runAiTurn();
                    } else {
                        ((Soldier) activeMember).setActive(true);
                        onComponentCancel((Soldier) activeMember);
                    }
                }
            } else if (activeMember != null) {
                if (activeMember instanceof Enemy) {
                    // Any key ends an enemy's turn that is still marked as active.
                    activeMember.actionState = 3;

                    activeMember.setActive(false);
                    activeMember.turnDone = true;
                    activeMember = null;
                } else if (keyCode != 32 && keyCode != 16) {
                    if (keyCode == 64) {
                        retreat();
                    } else {
                        ((Soldier) activeMember).handleKey(keyCode);
                    }
                } else {
                    Unit current;
                    // Keys 32 and 16 confirm a move only if the tile under the member has no link;
                    // the member then enters state 2 and the command menu opens again.
                    if ((current = Unit.grid[activeMember.tileY][activeMember.tileX]).link == null) {
                        activeMember.actionState = 2;
                        onComponentCancel((Soldier) activeMember);
                    }
                }
            }
            paint(graphics);
            return;
        }

        if (paintPending) {
            startWar(mapOffset, true);
            paintPending = false;
            return;
        }

        if (keyCode == 32) {
            canvas.showDialog(commandMenu);
        } else if (keyCode == 48) {
            handleCommand((byte) 0x31);
        } else {
            members[state].handleKey(keyCode);
        }

        EventQueue.process();
        // On side 0 a tip is shown at most once every 60000 ms, and only when a key is pressed.
        if (sideId == 0 && System.currentTimeMillis() - lastTime >= 1000 * 60) {
            lastTime = System.currentTimeMillis();
            showTitledMessage(randomTip(), "温馨提示");
        }

        paint(graphics);
    }

    private void fight(byte index) {
        if (guard6 != BattleConstants.guards[6]) return;
        Skill skill;
        canvas.closeDialogs();
        // Dialogs close with an animation, so the screen keeps being repainted until none is left
        // before the attack starts.
        while (canvas.currentDialog() != null) {
            paint(graphics);

            canvas.updateDialogs();

            pause(10L);
        }

        int sid = 0; // 武功槽序号

        if (activeMember instanceof Soldier) {
            byte key = -1;

            final int ox = activeMember.sprite.x - cameraX + 6;
            final int oy = activeMember.sprite.y - cameraY + 6;
            final int OFFSET = 24;

            final int x1 = ox;
            final int y1 = oy - OFFSET;

            final int x2 = ox;
            final int y2 = oy + OFFSET;

            final int x3 = ox - OFFSET;
            final int y3 = oy;

            final int x4 = ox + OFFSET;
            final int y4 = oy;

            final Animation ui = Animation.load("r-2_3", false);
            final Animation uj = Animation.load("r-2_2", false);
            final Animation uk = Animation.load("r-2_1", false);
            final Animation ul = Animation.load("r-2_0", false);

            canvas.startKeyCapture();
            canvas.setKeyMode((byte) -1, (byte) 1);
            // Wait for one of the four direction keys while the four arrow animations are drawn
            // around the unit; key 64 cancels back to the command menu without attacking.
            while (key == -1) {
                int keyCode;
                if ((keyCode = canvas.readKey()) == 64) {
                    onComponentCancel((Soldier) activeMember);
                    return;
                }

                key = directionFromKey(keyCode);
                paint(graphics);
                ui.draw(x1, y1, graphics);
                ui.nextFrame();
                uj.draw(x2, y2, graphics);
                uj.nextFrame();
                uk.draw(x3, y3, graphics);
                uk.nextFrame();
                ul.draw(x4, y4, graphics);
                ul.nextFrame();

                canvas.flush();

                pause(10L);
            }
            canvas.endKeyCapture();

            activeMember.face(key);
            // sid stays 0 when the chosen skill is not in the unit's list, so the level of the
            // first slot is then used.
            for (int i = 0; i < activeMember.skills.length; ++ i) {
                if (activeMember.skills[i] == index) {
                    sid = i;
                    break;
                }
            }

            activeMember.currentSkill = index;
        }

        activeMember.moveMap = null;
        map.setMoveMap((byte[][]) null);
        activeMember.playAttack();

        skill = Skill.get(index);
        // Skill levels are stored starting at 1 while the skill tables start at 0, so level-1 is
        // the table row; the same row gives the mp cost below.
        byte[][] attackHitPoints = skill.affectedTiles((byte) activeMember.tileX, (byte) activeMember.tileY, (byte) activeMember.direction, (byte) (activeMember.skillLevels[sid] - 1), (byte) map.columns, (byte) map.rows);

        activeMember.mp -= skill.mpCost[activeMember.skillLevels[sid] - 1];

        int animation = 0;
        Unit u;
        int aaf = 0;
        Unit[] aa = new Unit[attackHitPoints.length];
        Unit[] bb = new Unit[attackHitPoints.length];
        int bbf = 0;
        boolean isUp = false;
        byte[] hp = new byte[attackHitPoints.length];

        for (int i = 0; i < attackHitPoints.length; i ++) {
            if (attackHitPoints[i][0] != -1 && attackHitPoints[i][1] != -1) {
                u = Unit.grid[attackHitPoints[i][1]][attackHitPoints[i][0]];
                if (u == null || u.side == activeMember.side ) continue;
                aa[aaf] = u;
                hp[aaf] = computeDamage(activeMember, skill, (byte) (activeMember.skillLevels[sid] - 1), u);
                // hp is lowered as soon as the damage is known, before any animation, so the kill
                // checks just below see the new value.
                u.hp -= hp[aaf];
                if (u.hp <= 0) {
                    // A unit that had already acted this round (state 3) is taken off the count
                    // again, since fightCount was raised when its turn began.
                    if (u.actionState == 3) {
                        fightCount --;
                    }
                    // Experience from every unit killed by this one attack is pooled and later
                    // multiplied by bonusMode.
                    animation += u.exp;
                    // State 5 marks a unit as dying; it skips the hit reaction below and is
                    // removed after the death spin.
                    u.actionState = 5;
                    bb[bbf ++] = u;
                }
                aaf ++;
            }
        }

        String message = null;
        if (activeMember instanceof Soldier) {
            if (aaf > 0) {
                // Only the basic skill (index -1) trains member 0, and only while its level is
                // below 10; 72 progress points (9*8) raise it by one level.
                if (index == -1 && members[0].skillLevels[0] < 10) {
                    members[0].basicProgress += rewardMult;
                    if (members[0].basicProgress >= 9 * 8) {
                        members[0].skillLevels[0]++;
                        members[0].basicProgress = 0;
                        message = new StringBuffer().append(members[0].name).append("所修炼的武功" + "[乱抓]升到了").append(members[0].skillLevels[0]).append("层").toString();
                        members[0].improve(0, 2);
                    }
                }
                if (activeMember.learningSkill != 0 && activeMember.learningLevel < 10) {
                    Skill as = Skill.get(activeMember.learningSkill);
                    // learnRate is read at the current learning level, so the gain per hit changes
                    // from level to level; reaching 100 learns the skill at level 0 and upgrades
                    // it at every later level.
                    activeMember.learningProgress += as.learnRate[activeMember.learningLevel] * rewardMult;
                    if (activeMember.learningProgress >= 100) {
                        activeMember.learningProgress = 0;
                        if (activeMember.learningLevel == 0) {
                            activeMember.addSkill(activeMember.learningSkill, (byte) 1);
                        } else {
                            activeMember.upgradeSkill(activeMember.learningSkill);
                        }
                        activeMember.learningLevel++;
                        // When the basic skill also levelled up on this hit, the second notice is
                        // appended on a new line instead of replacing the first.
                        if (message == null) {
                            if (activeMember.learningLevel == 1) {
                                message = new StringBuffer().append(activeMember.name).append("学会了[").append(as.name).append("]").toString();
                            } else {
                                message = new StringBuffer().append(activeMember.name).append("所修炼的武功[").append(as.name).append("]升到了").append(activeMember.learningLevel).append("层").toString();
                            }
                        } else {
                            if (activeMember.learningLevel == 1) {
                                message = new StringBuffer().append(message).append("\n同时学会了[").append(as.name).append("]").toString();
                            } else {
                                message = new StringBuffer().append(message).append("\n同时[").append(as.name).append("]也升到了").append(activeMember.learningLevel).append("层").toString();
                            }
                        }
                        activeMember.improve(as.weaponType, 2);
                    }
                }

                // levelUp runs only after exp has been raised, so one attack can level up at most
                // as far as levelUp allows in a single call.
                activeMember.exp += animation * bonusMode;
                isUp = levelUp(activeMember);
            }
        }

        int txt = 0;
        int running = 1;
        int toggle2 = 1;
        int toggle = 0;
        int picon = 0;

        // The loop has three phases: the skill animation plays, the damage numbers rise for 18
        // frames (txt goes up by 2 until it reaches 36), then the dying units spin for 8 steps.
        while (running != 0) {
            // once the attack animation reaches its last frame, the hit units react
            if (activeMember.sprite.frame >= activeMember.sprite.frameCount - 1 && toggle == 0) {
                toggle = 1;
                for (int ii = 0; ii < aaf; ++ii) {
                    if (aa[ii].actionState != 5)
                    aa[ii].onHit(activeMember.direction);
                }
            }
            paint(graphics);
            if (skill.animation.frame != skill.animation.frameCount && toggle != 0) {
                skill.draw(attackHitPoints, activeMember.tileX, activeMember.tileY, activeMember.sprite.x - cameraX + 12, activeMember.sprite.y - cameraY + 24, 24, 24, graphics);
                skill.nextFrame();
            } else if (activeMember.actionState == 3) {
                if (activeMember.actionState == 3 && toggle2 == 1) {
                    if (aaf != 0 && txt < 36) {
                        txt += 2;
                        graphics.setClip(0, 0, screenWidth, height);
                        for (int ii = 0; ii < aaf; ++ii) {
                            int vtxtx = aa[ii].sprite.x - cameraX;
                            int vtxty = aa[ii].sprite.y + 12 - cameraY;
                            String vtxt = null;
                            if (hp[ii] > 0) {
                                vtxt = "-" + hp[ii];
                                drawSpriteText(vtxt, vtxtx, vtxty - txt, 0);
                            } else {
                                vtxt = "+" + hp[ii];
                                drawSpriteText(vtxt, vtxtx, vtxty - txt, 0);
                            }
                        }
                    } else {
                        toggle2 = 0;
                    }
                } else if (bbf > 0 && picon < 8) {
                    ++picon;
                    for (int ii = 0; ii < bbf; ++ii) {
                        advanceUnitState(bb[ii]);
                        // On the last spin step the unit is removed. A fallen soldier keeps hp 1
                        // and its slot is marked -127 so it is no longer counted as active; an
                        // enemy's slot is set to null and enemyCount drops.
                        if (picon == 8) {
                            if (bb[ii] instanceof Soldier) {
                                --aliveAllies;
                                for (int ia = 0; ia < memberCount; ++ia) {
                                    if (members[ia] == bb[ii]) {
                                        activeFlags[ia] = -127;
                                        break;
                                    }
                                }
                                bb[ii].hp = 1;
                            } else {
                                for (int ie = 0; ie < enemies.length; ++ie) {
                                    if (enemies[ie] == bb[ii]) {
                                        System.out.println("remove enemy:" + enemies[ie].name);
                                        enemies[ie] = null;
                                        break;
                                    }
                                }
                                --enemyCount;
                            }

                            Unit.remove(bb[ii]);

                        }
                    }

                    pause(20L);
                } else {
                    running = 0;
                }
            }
            canvas.flush();
            pause(10L);
        }

        Unit s = activeMember;

        // exitBattle clears activeMember, so the unit is saved first for the level-up message and
        // for restoring hp and mp.
        exitBattle();
        skill.release();

        if (message != null) {
            showConfirm(message, (byte) 0, (byte) -1, true, true, true);
        }
        if (isUp) {
            showConfirm(new StringBuffer().append(s.name).append("的等级升到了").append(s.stats[0]).append("级!").toString(), (byte) 0, (byte) -1, true, true, true);
            s.hp = 100;
            s.mp = 100;
        }
    }

    private void advanceUnitState(Unit m1) {
        if (guard7 != BattleConstants.guards[7]) return;
        // One quarter turn per call, in the order up, left, down, right, so eight calls spin a
        // dying unit twice.
        if (m1.direction == 3) {
            m1.turnTo(1);
        } else if (m1.direction == 1) {
            m1.turnTo(2);
        } else if (m1.direction == 2) {
            m1.turnTo(0);
        } else if (m1.direction == 0) {
            m1.turnTo(3);
        }
    }

    private void healUnit(Unit u) {
        if (guard6 != BattleConstants.guards[6]) return;
        // Recovery adds 5 to both hp and mp, each capped at 100.
        u.hp += 5;
        u.mp += 5;
        if (u.hp > 100) {
            u.hp = 100;
        }
        if (u.mp > 100) {
            u.mp = 100;
        }
    }

    private byte computeDamage(Unit m1, Skill skill, byte arg, Unit m2) {
        if (guard3 != BattleConstants.guards[3]) return 0;
        Item item;
        int max1 = 0;
        int max2 = 0;

        Random rand = new Random();

        if (m1 instanceof Soldier) {
            int indx = 0;
            for (int d = 0; d < memberCount; ++d) {
                if (members[d] == m1) {
                    indx = d;
                    break;
                }
            }

            // Each member owns three consecutive item slots: slot indx*3 is read as the weapon
            // here and indx*3+1 as the armour below. A unit not found in members falls back to
            // member 0's slots.
            item = getItemAt(indx * 3);
            // rand.nextInt() % 2 can be -1, 0 or 1, because nextInt may be negative; the random
            // spread is therefore plus or minus one point.
            max1 = m1.stats[1] + skill.power[arg] + rand.nextInt() % 2;
            if (item != null) {
                max1 += item.attackBonus;
                if (item.weaponType == skill.weaponType) {
                    // Weapon mastery bonus: power * stats[4 + weaponType] / 100, written as
                    // *10000/1000000 in integer arithmetic; for example power 20 with mastery 35
                    // adds 7.
                    max1 += skill.power[arg] * 10000 * m1.stats[4 + skill.weaponType] / 1000000;
                }
            } else if (skill.weaponType == 0) {
                max1 += skill.power[arg] * 10000 * m1.stats[4] / 1000000;
            }
        } else {
            max1 = m1.stats[1] + skill.power[arg] + rand.nextInt() % 2;
        }

        if (m2 instanceof Soldier) {
            int indx = 0;
            for (int d = 0; d < memberCount; ++d) {
                if (members[d] == m2) {
                    indx = d;
                    break;
                }
            }

            item = getItemAt(indx * 3 + 1);
            max2 = m2.stats[2] + rand.nextInt() % 2;
            if (item != null) {
                max2 += item.defenseBonus;
            }
        } else {
            max2 = m2.stats[2] + rand.nextInt() % 2;
        }

        int hp = (max1 - max2);
        // The raw difference is scaled by the attacker's damageFactor; any negative result becomes
        // 1, so a hit with a non-negative difference can still deal 0, while a weak attacker
        // facing strong defence still deals 1.
        max1 = hp * m1.damageFactor;
        if (max1 < 0) {
            max1 = 1;
        }

        // Damage is stored in a byte, so it is capped at 127 before the narrowing cast; for
        // example a difference of 40 with damageFactor 4 gives 160, which is returned as 127.
        if (max1 > Byte.MAX_VALUE) {
            max1 = Byte.MAX_VALUE;
        }

        return (byte) max1;
    }

    private void prepareMoveMap() {
        if (checkValue1 != BattleConstants.guards[1]) return;
        int step = activeMember.stats[3] / 10;
        int size;
        int capacity;

        byte[][] moveMap = new byte[map.rows][map.columns];    //可移动范围

        if (activeMember.freeMove) {
            step = 10;
        }

        // The search area is a square (2*step-1) tiles wide; bound holds about half of its tiles,
        // rounded up to even. freeMove always allows 10 steps.
        size = 2 * step - 1;
        capacity = size * size;

        byte[][] bound = new byte[(capacity >> 1) + 1 << 1][2];    //搜索路径

        aiController.setMode(0);
        aiController.search(moveMap, (byte) activeMember.tileX, (byte) activeMember.tileY, step, 4, 0, bound);

        activeMember.moveMap = moveMap;

        map.setMoveMap(moveMap);

        // The start tile and facing are kept so that retreat() can put the unit back.
        cursorCol = (byte) activeMember.tileX;
        cursorRow = (byte) activeMember.tileY;
        savedLevel = (byte) activeMember.direction;
    }

    private void runAiTurn() {
        if (guard4 != BattleConstants.guards[4]) return;
        paint(graphics);
        canvas.flush();
        pause(10L);

        int stepRemains = activeMember.stats[3] / 10;
        byte[][] moveMap = new byte[map.rows][map.columns];    //可移动范围

        // The AI path buffer holds 4*step*step entries, which is enough for the diamond of tiles
        // reachable within step moves.
        byte[][] bound = new byte[stepRemains * stepRemains * 4][2];    //搜索路径
        aiController.setMode(1);
        int boundf = aiController.search(moveMap, (byte) activeMember.tileX, (byte) activeMember.tileY, stepRemains, 4, 0, bound);

        map.setMoveMap(moveMap);

        activeMember.moveMap = moveMap;

        paint(graphics);
        canvas.flush();
        pause(1000L);

        boolean moved = false;
        byte[] tile = null;
        Skill sk = Skill.get(activeMember.skills[0]);
        // An enemy attacks only with hp of at least 10 and enough mp for its first skill;
        // otherwise it backs away and heals.
        if (activeMember.hp >= 10 && activeMember.mp >= sk.mpCost[activeMember.skillLevels[0]]) {
            for (int i = 0; i < boundf; ++ i) {
                if ((tile = findTargetTile((Enemy) activeMember, bound[i][0], bound[i][1], sk.range[activeMember.skillLevels[0] - 1])) != null) {
                    moveAlongPath(moveMap, activeMember, bound[i][0], bound[i][1], aiController, null, true);
                    moved = true;
                    break;
                }
            }

            // no target in reach: move to the free tile nearest to an active member
            if (moved == false && activeMember.pursues) {
                // Starting distances: 98 squared tiles when chasing, 2 when fleeing, so a flee
                // tile closer than that is never chosen.
                int dist = 49 << 1;
                byte idx = -1;
                for (byte i = 0; i < boundf; ++i) {
                    if (Unit.grid[bound[i][1]][bound[i][0]] != null) {
                        continue;
                    }
                    for (int m = 0; m < memberCount; ++m) {
                        if (activeFlags[m] == 1) {
                            byte ox = (byte) members[m].tileX;
                            byte oy = (byte) members[m].tileY;
                            int d = ((ox - bound[i][0]) * (ox - bound[i][0])
                                    + (oy - bound[i][1]) * (oy - bound[i][1]));

                            if (dist > d) {
                                dist = d;
                                idx = i;
                            }
                        }
                    }
                }

                if (idx != -1) {
                    moveAlongPath(moveMap, activeMember, bound[idx][0], bound[idx][1], aiController, null, true);
                }
            }
            map.setMoveMap((byte[][]) null);
            activeMember.moveMap = null;

            if (moved) {
                activeMember.face(tile[3]);
                fight(activeMember.skills[0]);
            }
            return;
        }

        // too weak to attack: move to the free tile farthest from the active members and recover
        int dist = 2;
        byte indx = -1;
        for (byte i = 0; i < boundf; ++i) {
            if (Unit.grid[bound[i][1]][bound[i][0]] != null) {
                continue;
            }
            for (int m = 0; m < memberCount; ++m) {
                if (activeFlags[m] == 1) {
                    byte ox = (byte) members[m].tileX;
                    byte oy = (byte) members[m].tileY;
                    int d = ((ox - bound[i][0]) * (ox - bound[i][0])
                            + (oy - bound[i][1]) * (oy - bound[i][1]));

                    if (dist < d) {
                        dist = d;
                        indx = i;
                    }
                }
            }
        }

        if (indx != -1) {
            moveAlongPath(moveMap, activeMember, bound[indx][0], bound[indx][1], aiController, null, true);
        }

        healUnit(activeMember);
    }

    private byte[] findTargetTile(Enemy enemy, byte x, byte y, byte range) {
        if (guard2 != BattleConstants.guards[2]) return null;
        Unit u = Unit.grid[y][x];
        // The enemy's own tile counts as free, so it may attack without moving.
        if (u != null && u != enemy) {
            return null;
        }

        Unit m;
        // The result holds x, y, an unused slot (-1) and in xy[3] the facing toward the target: 3
        // up, 2 down, 1 left, 0 right. Directions are tried in that order and the nearest tile
        // wins within each.
        byte[] xy = {0, 0, -1, 0};
        for (int i = 0; i < range; i ++) {
            xy[0] = x;
            xy[1] = (byte) (y - (i + 1));
            if (xy[1] >= 0) {
                m = Unit.grid[xy[1]][xy[0]];
                if (m != null && m.side != enemy.side) {
                    xy[3] = 3;
                    return xy;
                }
            }
        }

        for (int i = 0; i < range; i ++) {
            xy[0] = x;
            xy[1] = (byte) (y + (i + 1));
            if (xy[1] < map.rows) {
                m = Unit.grid[xy[1]][xy[0]];
                if (m != null && m.side != enemy.side) {
                    xy[3] = 2;
                    return xy;
                }
            }
        }

        for (int i = 0; i < range; i ++) {
            xy[0] = (byte) (x - (i + 1));
            xy[1] = y;
            if (xy[0] >= 0) {
                m = Unit.grid[xy[1]][xy[0]];
                if (m != null && m.side != enemy.side) {
                    xy[3] = 1;
                    return xy;
                }
            }
        }

        for (int i = 0; i < range; i ++) {
            xy[0] = (byte) (x + (i + 1));
            xy[1] = y;
            if (xy[0] < map.columns) {
                m = Unit.grid[xy[1]][xy[0]];
                if (m != null && m.side != enemy.side) {
                    xy[3] = 0;
                    return xy;
                }
            }
        }

        return null;
    }

    private void moveAlongPath(byte[][] dist, Unit m1, byte xTo, byte yTo, AiController aa, Vector bound, boolean update) {
        if (guard6 != BattleConstants.guards[6]) return;
        if (bound == null && aa != null) {
            bound = aa.findPath(dist, (byte) m1.tileX, (byte) m1.tileY, xTo, yTo);
        }

        int cap = bound.size();
        byte[] opt;
        for (int i = 0; i < cap; ++ i) {
            opt = (byte[]) bound.elementAt(i);
            // Path entries that equal the current tile are skipped; each step is animated until
            // actionState goes back to 0.
            if (opt[0] != m1.tileX || opt[1] != m1.tileY) {
                m1.step(directionTo((int) (byte) m1.tileX, (int) (byte) m1.tileY, (int) opt[0], (int) opt[1]));
                while (m1.actionState != 0) {
                    pause(10L);
                    if (update) {
                        m1.update();
                    }
                    paint(graphics);
                    canvas.flush();
                }
            }
        }

        m1.actionState = 0;
        m1.snapToTile();

        pause(10L);
    }

    private int directionTo(int x0, int y0, int x1, int y1) {
        if (checkValue1 != BattleConstants.guards[1]) return 0;
        if (x0 == x1) {
            if (y0 > y1) {
                return 3;
            }
            return 2;
        }

        if (y0 == y1) {
            if (x0 > x1) {
                return 1;
            }
            return 0;
        }

        // Diagonal targets have no direction and fall back to up (3).
        return 3;
    }

    private byte directionFromKey(int keyCode) {
        if (checkValue1 != BattleConstants.guards[1]) return 0;
        switch (keyCode) {
            case 1:
                return 3;
            case 2:
                return 2;
            case 4:
                return 1;
            case 8:
                return 0;
            default:
                return -1;
        }
    }

    /*
     * 撤销部署
     */
    private void retreat() {
        if (guard7 != BattleConstants.guards[7]) return;
        // The member is placed back on the tile and facing saved in prepareMoveMap, and its move
        // overlay is cleared.
        Unit.place(activeMember, cursorCol, cursorRow);
        activeMember.resetAnimation();

        activeMember.face(savedLevel);
        activeMember.actionState = 0;
        activeMember.moveMap = null;
        map.setMoveMap((byte[][]) null);

        if (battleMenu == null) {
            centerViewOn(activeMember, 6);
            onComponentCancel((Soldier) activeMember);
        } else {
            centerViewOn(activeMember, 6);

            canvas.showDialog(battleMenu);
        }
    }

    private void exitBattle() {
        if (guard7 != BattleConstants.guards[7]) return;
        activeMember.actionState = 3;
        activeMember.moveMap = null;
        map.setMoveMap((byte[][]) null);

        activeMember.setActive(false);
        activeMember.turnDone = true;
        activeMember = null;

        canvas.closeDialogs();
        while (canvas.currentDialog() != null) {
            paint(graphics);

            canvas.updateDialogs();

            pause(10L);
        }
    }

    public final void paint(Graphics graphics) {
        if (guard0 != BattleConstants.guards[0]) return;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, height);
        if (menuState == 0) {
            Unit.updateAll();
            map.draw(graphics);
            map.animate();
            graphics.setColor(0);
            if (sideId == 0) {
                updateEffect();
            }
        } else if (menuState == 1 && indexPicker == null && cursor == null && battlePanel == null) {
            menuState = 0;
        } else if (menuState == 1) {
            Unit.updateAll();
        }
        if (loadedFlag) {
            graphics.setClip(0, 0, screenWidth, height);
            menuPanel.draw(graphics);
            loadedFlag = menuPanel.animate();
        }
    }

    MessagePanel menuPanel;
    ChoiceDialog commandMenu;
    ChoiceDialog itemMenu;
    ChoiceDialog profileMenu;
    ChoiceDialog battleMenu;
    Cursor cursor;
    SkillBook battlePanel;
    IndexPicker indexPicker;

    final byte[] tileIds = {23, 24, 25};
    GameClient canvas;
    byte state;
    Soldier[] members;

    byte sideId;
    long lastTime;
    boolean loadedFlag;

    byte menuState = 0;
    boolean paintPending;

    public static int guard0 = 37339;
    public static int checkValue1 = 60256;
    public static int guard2 = 36928;
    public static int guard3 = 36630;
    public static int guard4 = 40575;
    public static int guard6 = 6085;
    public static int guard7 = 54132;


}
