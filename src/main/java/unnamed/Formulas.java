/*
 * Derives combat stats and quest rewards as integer formulas of a unit's level or a quest id. Stat
 * methods branch on unit.side: side 1 follows the base curve, sometimes raised by 15% through a
 * player status flag, while other sides are rescaled. Several stats are built on another stat's
 * method, and many methods pass intermediate values through the one shared static scratch field.
 */
package unnamed;

import game.Engine;
import game.GameScreen;

public final class Formulas {

   public static int getMaxHealth(BattleUnit unit){
      // Non-player sides get 1.5 times the base curve and side 5 a further 5 times: at level 3 the
      // curve is 70, side 3 gets 70*15/10 = 105 and side 5 gets 525.
      return (unit.side == 1) ? (30+20*(unit.level-1)) : (30+20*(unit.level-1))*15*((unit.side == 5) ? 5 : 1)/10;
   }

   public static int getSpeed(BattleUnit unit){
      // Player speed grows with Engine.player.level rather than the unit's own level, and every
      // other side has speed 0.
      return (unit.side == 1) ? (20+15*(Engine.player.level-1)) : 0;
   }

   public static int getAttack(BattleUnit unit){
      scratch = getBaseDamage(unit);

      // The flag bonus applies to the unscaled player base, so level 3 damage 39 becomes
      // 39*115/100 = 44.
      return (unit.side == 1) ? (scratch*((Engine.player.hasStatusFlag(1)) ? 115 : 100)/100) : scratch;
   }

   public static int getBaseDamage(BattleUnit unit){
      scratch = 25+7*(unit.level-1);

      if(unit.side == 1)
         return scratch;
      else
         switch(Engine.difficulty){
            case 0:
               return scratch*75/100;
            case 1:
               return scratch*80/100;
            case 2:
               return scratch*85/100;
            default:
               break;
         }

      return scratch;
   }

   public static int getDefense(BattleUnit unit){
      scratch = getAccuracy(unit);

      return (unit.side == 1) ? (scratch*((Engine.player.hasStatusFlag(1)) ? 115 : 100)/100) : scratch;
   }

   public static int getAccuracy(BattleUnit unit){
      scratch = 12+5*(unit.level-1);

      // Shifting left by 3 multiplies by 8, so non-player accuracy is 80% rounded down: 22 at
      // level 3 becomes 17.
      return (unit.side == 1) ? scratch : (scratch<<3)/10;
   }

   public static int getEvasion(BattleUnit unit){
      // Integer division raises this by one only every fourth level: levels 1 to 4 give 78 and
      // level 5 gives 79.
      scratch = 78+(unit.level-1)/4;

      return (unit.side == 1) ? scratch : scratch*12/10;
   }

   public static int getCritChance(BattleUnit unit){
      scratch = getEvasion(unit);

      return (unit.side == 1) ? (scratch*((Engine.player.hasStatusFlag(2)) ? 115 : 100)/100) : scratch;
   }

   public static int getArmor(BattleUnit unit){
      scratch = 10+(unit.level-1)/4;

      return (unit.side == 1) ? scratch : scratch/2;
   }

   public static int getRange(BattleUnit unit){
      return 15+((unit.level-1)/4);
   }

   public static int getNetDamage(BattleUnit src, BattleUnit tar){
      // Armor is a percentage cut, so crit chance 78 against armor 10 gives 78*90/100 = 70.
      return getCritChance(src)*(100-getArmor(tar))/100;
   }

   public static int getMagicPower(BattleUnit unit){
      scratch = getRange(unit);

      return (unit.side == 1)?(scratch*((Engine.player.hasStatusFlag(2)) ? 115 : 100)/100) : (scratch<<3)/10;
   }

   public static int getHitDamage(BattleUnit src, BattleUnit tar){
      // Each stat call rewrites scratch, but the product is stored only after both return, so the
      // result is unaffected.
      scratch = (getAttack(src)-getDefense(tar))*GameCanvas.randomRange(80,120)/100;

      // Zero or negative damage, as when defense exceeds attack, is raised to 1.
      return (scratch <= 0) ? 1 : scratch;
   }

   private static int getLevelIndex(byte id, boolean commission){

   	// when not a commission, id is looked up in QuestManager.unlockingQuests and replaced by its index (or -1)
   	if(!commission){
		// The index is stored in a byte, so this lookup assumes unlockingQuests has at most 127
		// entries.
		byte found = -1;
			for(int i = 0; i < QuestManager.unlockingQuests.length;++i)
				if(QuestManager.unlockingQuests[i]-1 == id){ 
					found = (byte)i; break; }
		id = found;
	}

      	// With n = id+1, each block of five ids adds 3 and the remainder adds 0, 1, 1, 2 or 2: id
      	// 6 gives n 7 and 1+3*1 = 4, and an id not found above becomes -1, giving 0.
      	switch((id+1)%5){
            case 0:
               scratch = 0+3*((id+1)/5);
               break;

            case 1:
               scratch = 1+3*((id+1)/5);
               break;

            case 2:
               scratch = 1+3*((id+1)/5);
               break;

            case 3:
               scratch = 2+3*((id+1)/5); 
               break;

            case 4:
               scratch = 2+3*((id+1)/5);
               break;
		}

      return scratch;
   }

   public static int getEscrowGold(byte id, boolean commission){
   	// Main-quest ids never ask for escrow gold. It is nonzero only for a level index of 4 or more,
   	// at 5 per step.
   	if(!commission) return 0;

	// A level index of 6 gives (6-3)*5 = 15 gold.
	scratch = (getLevelIndex(id, commission)-3)*5;

	if(scratch < 0)
		return 0;

	return scratch;
  }

   /**
    * A level index of 4 pays 160 gold.
    */
   public static int getGoldReward(byte id, boolean commission){ return 40*getLevelIndex(id, commission); }
   /**
    * The cube is computed in int before the widening cast, and the shift right by 10 divides by
    * 1024.
    */
   public static int getExperienceReward(byte id, boolean commission){ return (int)(8L*Engine.isqrt((long)(getLevelIndex(id, commission)*getLevelIndex(id, commission)*getLevelIndex(id, commission)))>>10); }

   public static BattleUnit createUnit(byte id, byte actionState, int x, int y, byte facing, Engine engine, byte palette, boolean special){
      // The sprite group loads before the unit is built, and it indexes spriteGroups by id with no
      // bounds check.
      GameScreen.loadGroup(EnemyTypes.spriteGroups[id]);
      return new Enemy(id, actionState, x, y, facing, engine, palette, special);
   }

   /**
    * The value only holds until the next method here writes it.
    */
   static int scratch;
}
