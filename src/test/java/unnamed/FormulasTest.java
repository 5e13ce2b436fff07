package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.Engine;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle and reward formulas. The game is started as the program starts it, so the player is
 * its PlayerUnit, at level 1; other units are given by side and level, the two things the formulas
 * read of them.
 */
public class FormulasTest {

    private byte savedMode = Engine.difficulty;

    @BeforeClass
    public static void device() {
        GameDriver.start();
    }

    @After
    public void restore() {
        Engine.difficulty = savedMode;
    }

    private static BattleUnit unit(int side, int level) {
        BattleUnit u = new BattleUnit(null);
        u.side = (byte) side;
        u.level = (byte) level;
        return u;
    }

    @Test
    public void healthGrowsWithLevelAndSide() {
        assertEquals(30, Formulas.getMaxHealth(Engine.player));
        assertEquals(105, Formulas.getMaxHealth(unit(2, 3)));
        assertEquals(525, Formulas.getMaxHealth(unit(5, 3)));
    }

    @Test
    public void enemyDamageScalesWithDifficulty() {
        BattleUnit enemy = unit(2, 5);
        Engine.difficulty = 0;
        assertEquals(39, Formulas.getBaseDamage(enemy));
        Engine.difficulty = 1;
        assertEquals(42, Formulas.getBaseDamage(enemy));
        Engine.difficulty = 2;
        assertEquals(45, Formulas.getBaseDamage(enemy));
        Engine.difficulty = 3;
        assertEquals(53, Formulas.getBaseDamage(enemy));
        // the player's own damage (level 1) ignores difficulty
        Engine.difficulty = 0;
        assertEquals(25, Formulas.getBaseDamage(Engine.player));
    }

    @Test
    public void hitsAlwaysDoSomeDamage() {
        BattleUnit player = Engine.player;
        Engine.difficulty = 3;
        BattleUnit tough = unit(2, 30);
        for (int i = 0; i < 20; i++)
            assertEquals(1, Formulas.getHitDamage(player, tough));
        BattleUnit strong = unit(2, 20);
        for (int i = 0; i < 20; i++) {
            // attack 158, defence 12 for a level-1 player; rolled between 80 and 120 percent
            int d = Formulas.getHitDamage(strong, player);
            assertTrue(d >= (158 - 12) * 80 / 100 && d <= (158 - 12) * 120 / 100);
        }
    }

    @Test
    public void hitChanceFallsWithArmor() {
        // evasion 78 against armor 10 / 2 = 5 for a level-1 enemy
        assertEquals(74, Formulas.getNetDamage(Engine.player, unit(2, 1)));
        // evasion 78 * 12 / 10 = 93 against a level-1 player's armor 10
        assertEquals(83, Formulas.getNetDamage(unit(2, 1), Engine.player));
    }

    @Test
    public void questRewardsFollowTheFiveIdCurve() {
        // level index 1,1,2,2,3 for ids 0..4, then 4 for id 5
        int[] gold = { 40, 40, 80, 80, 120, 160 };
        for (byte id = 0; id < gold.length; id++)
            assertEquals(gold[id], Formulas.getGoldReward(id, true));
        // experience: 8 * sqrt(index^3)
        assertEquals(8, Formulas.getExperienceReward((byte) 0, true));
        assertEquals(64, Formulas.getExperienceReward((byte) 5, true));
        // escrow: only from level index 4, 5 per step; never for non-pure ids
        assertEquals(0, Formulas.getEscrowGold((byte) 4, true));
        assertEquals(5, Formulas.getEscrowGold((byte) 5, true));
        assertEquals(0, Formulas.getEscrowGold((byte) 5, false));
    }
}
