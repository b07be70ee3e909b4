/*
 * Plays a fresh game on the emulated phone: before every test Phone.newGame(0) starts level one
 * and the player's health is restored. The tests cover level generation, walking into walls,
 * drawing, striking, area exits, loot and the item grid, skills, monster phases and levelling,
 * working through HG, Unit and GameObject. Positions are fixed point with 4 fractional bits and
 * cells are 24 pixels, as the shifts by 4 and divisions by 24 show, so 48 is a 3-pixel step and
 * 384 one cell.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import unnamed.HG;

/** New game in a generated dungeon, and moving in it. */
public class DungeonTest {

    @Before
    public void newGame() throws Exception {
        Phone.start();
        Phone.newGame(0);
        // the monsters that the first lit cells bring must not end the test early
        HG.player.health = HG.player.maxHealth;
    }

    @Test
    public void newGameStartsOnTheFloorOfAGeneratedLevel() throws Exception {
        // Flag 0x40 is set on the player's cell, the corner cell is a wall, and starting the game
        // has written record 5.
        assertNotNull(HG.layerFlags);
        assertFalse(HG.isWallAt(HG.player.cellX, HG.player.cellY));
        assertTrue((HG.layerFlags[HG.player.cellY][HG.player.cellX] & 0x40) != 0);
        assertTrue(HG.isWallAt(0, 0));
        assertTrue(GameUtil.hasRecord(5));
    }

    @Test
    public void wallsStopTheWalk() {
        int startX = HG.player.posX;
        // 200 steps of 3 pixels move up to 600 pixels left, enough to meet a wall; one more step
        // must then not move the player.
        for (int step = 0; step < 200; step++) {
            HG.player.tryMove(-48, 0, true);
        }
        int stopX = HG.player.posX;
        HG.player.tryMove(-48, 0, true);
        assertEquals(stopX, HG.player.posX);
        assertTrue(stopX < startX || HG.isWallAt(HG.player.cellX - 1, HG.player.cellY));
        assertFalse(HG.isWallAt(HG.player.cellX, HG.player.cellY));
        // The cell just left of the player's left bound is a wall.
        assertTrue(HG.isWallAt((HG.player.boundLeft >> 4) / 24 - 1, HG.player.cellY));
    }


    /** Whether the game's own frames paint the player within a second. */
    private static boolean painted() throws InterruptedException {
        // The game's own paint sets drawn again, so the flag is cleared before polling.
        HG.player.drawn = false;
        for (int tick = 0; tick < 100; tick++) {
            if (HG.player.drawn) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void thePlayerShowsWhileWalkingDownThroughTheWallBetweenTwoCells() throws Exception {
        // Entry 8 of the loaded area's resources is the grid of area cells; the scan walks cx from
        // 1 to stageInfo[12] and then moves on to the next row.
        int[][] cells = (int[][]) HG.resourceCache[HG.loadedArea][8];
        int cx = 1;
        int cy = 1;
        // a cell with neither a wall nor a door below it, above another cell
        while ((cells[cy][cx] & 0x44) != 0 || (cells[cy + 1][cx] & 0xf00) == 0) {
            cx = cx % HG.stageInfo[12] + 1;
            cy += cx == 1 ? 1 : 0;
        }
        Unit player = HG.player;
        // The player goes to the left edge of the area cell, 12 pixels down its first tile row,
        // shifted by 4 into fixed point.
        player.setPosition(cx * HG.tileWidth * 24 << 4, cy * HG.tileHeight * 24 + 12 << 4);
        HG.updateFogAt(player.cellX, player.cellY);
        assertTrue(painted());
        // The tile row halfway down the area cell; the player walks down 3 pixels at a time until
        // reaching the centre of that row, and every step must succeed.
        int wallRow = cy * HG.tileHeight + HG.tileHeight / 2;
        while (player.posY >> 4 < wallRow * 24 + 12) {
            assertTrue(player.tryMove(0, 48, true));
        }
        assertEquals(wallRow, player.cellY);
        assertTrue(painted());
    }

    /** A monster one tile from the player, who faces it. */
    private static Unit monsterAhead() {
        Unit player = HG.player;
        // The first facing with no wall ahead gets the monster one cell away and turns the player
        // to face it; if all four are walls the monster stays where loadUnit put it.
        Unit monster = Unit.loadUnit(-1, 0, 1);
        for (byte facing = 0; facing < 4; facing++) {
            int dx = HG.directionDeltaX(facing);
            int dy = HG.directionDeltaY(facing);
            if (!HG.isWallAt(player.cellX + dx, player.cellY + dy)) {
                monster.setPosition(player.posX + dx * 384, player.posY + dy * 384);
                player.setFacing(facing);
                break;
            }
        }
        HG.addObject(monster);
        monster.refreshState();
        return monster;
    }

    @Test
    public void aStrikeHurtsTheMonsterAheadAndItStrikesBack() throws Exception {
        Unit player = HG.player;
        Unit monster = monsterAhead();
        player.command((byte) 3, 0);
        player.performAction(3, -1);
        // The strike takes effect on the game's thread, so damage is polled for up to 3 seconds
        // and the counterstrike for up to 5.
        for (int tick = 0; tick < 30 && monster.health == monster.maxHealth; tick++) {
            Thread.sleep(100);
        }
        assertTrue(monster.health < monster.maxHealth);
        int health = player.health;
        for (int tick = 0; tick < 50 && player.health >= health; tick++) {
            Thread.sleep(100);
        }
        assertTrue(player.health < health);
    }

    @Test
    public void theExitOfTheFirstAreaLeadsToTheSecond() throws Exception {
        Field field = Phone.field(HG.class, "actors");
        GameObject exit = null;
        // The private actors array is read through reflection and scanned for the first object in
        // mode 5.
        for (int i = 0; exit == null; i++) {
            GameObject object = ((GameObject[]) field.get(null))[i];
            exit = object.mode == 5 ? object : null;
        }
        // 192 is 12 pixels: the player starts left of the exit and walks 30 pixels right into it
        // before key -6 confirms.
        HG.player.setPosition(exit.boundLeft - 192, exit.boundTop + 192);
        for (int step = 0; step < 10; step++) {
            HG.player.tryMove(48, 0, true);
        }
        Phone.press(-6);
        Phone.awaitLoader();
        assertEquals(1, HG.stageInfo[3]);
        assertFalse(HG.isWallAt(HG.player.cellX, HG.player.cellY));
    }

    /** Whether the object, painted alone on the game's thread, shows the colour. */
    private static boolean paints(final GameObject object, int color) throws InterruptedException {
        int[] pixels = Phone.pixels(g -> {
            object.drawn = false;
            object.paint(g);
        });
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is ignored; only the low 24 bits are compared with the colour.
            if ((pixels[i] & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aMonstersDropIsPickedUpAndUsedFromTheItemGrid() throws Exception {
        Unit player = HG.player;
        Unit monster;
        do {
            // Monsters are loaded until one carries items, so that it has something to drop.
            monster = Unit.loadUnit(-1, 0, 1);
        } while (monster.getItems() == null);
        monster.setPosition(player.posX, player.posY);
        HG.addObject(monster);
        assertTrue(paints(monster, 0xD02020));
        monster.applyDamage(player, 1000, 0);
        // the slain monster stays in the corpse list, no longer looking alive
        assertEquals(monster, HG.getCorpse(HG.getCorpseCount() - 1));
        assertFalse(paints(monster, 0xD02020));
        // One step on the corpse's position picks up its drop.
        player.tryMove(48, 0, true);
        assertEquals(1, player.items.size());
        Item potion = (Item) player.items.elementAt(0);
        int quantity = potion.quantity;

        player.health = 5;
        // Key '#' opens the item grid and -5 uses the first item; the player starts at 5 health
        // and must end with at least 15.
        Phone.press('#');
        Phone.press(-5);
        Thread.sleep(300);
        assertTrue(player.health >= 15);
        assertEquals(quantity - 1, potion.quantity);
    }

    @Test
    public void aBoltCastFromTheSkillGridCoolsTheSkillDown() throws Exception {
        Phone.press('*');
        Phone.press(-5);
        // The fire key is held until a cooldown shows or 250 milliseconds pass, then released.
        Phone.send(-5, true);
        for (int tick = 0; tick < 5 && HG.player.cooldown == 0; tick++) {
            Thread.sleep(50);
        }
        Phone.send(-5, false);
        assertEquals(1, Unit.lastSlot);
        assertTrue(HG.player.cooldown > 0);
    }

    @Test
    public void aMonsterGoesOnFromOneAttackPhaseToAnotherAndFleesUntilItIsFarAway() {
        Unit monster = Unit.loadUnit(-1, 0, 1);
        monster.setPhase((byte) 11);
        monster.setPhase((byte) 13);
        assertEquals(13, monster.phase);

        monster.setPhase((byte) 0);
        monster.setPosition(HG.player.posX + 384, HG.player.posY);
        monster.setState(7);
        monster.think();
        assertTrue(monster.state != 1);
    }

    @Test
    public void thePlayerGainsOneLevelAThresholdAndLeavesWhatHeCannotHoldInTheChest() throws Exception {
        Unit player = HG.player;
        Field level = Phone.field(Unit.class, "level");
        int maxHealth = player.maxHealth;
        // stats[6] plus one more point of experience crosses the threshold once, so the level
        // becomes 2 and maximum health rises by 2.
        player.addExperience(player.stats[6]);
        player.addExperience(1);
        assertEquals(2, level.getByte(player));
        assertEquals(maxHealth + 2, player.maxHealth);

        Unit monster;
        do {
            monster = Unit.loadUnit(-1, 0, 1);
        } while (monster.getItems() == null);
        Item potion = (Item) monster.getItems().elementAt(0);
        // The inventory is filled to 100 stacks of 50, so the potion offered through the stage
        // must stay in the loot vector.
        while (player.items.size() < 100) {
            Item full = HG.createItem(potion.code);
            full.quantity = 50;
            player.items.addElement(full);
        }
        Vector loot = new Vector();
        loot.addElement(potion);
        player.interact(1, new Stage(player.cellX, player.cellY, loot));
        assertEquals(1, loot.size());
    }
}
