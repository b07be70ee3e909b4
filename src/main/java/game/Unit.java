/*
 * Models one combat actor: its health and energy pools, stats, modifiers, effect slots, known
 * skills, inventory, status effects and a state machine for units that are not the player.
 * loadUnit builds a unit from a template stream and can share stat and modifier arrays per
 * template and level. recalculateStats turns modifiers into maximum health and energy. tick and
 * think are called once per 100 ms step to advance timers, cast windows and AI decisions, which
 * then go through assignTarget, command and performAction. Energy, charges, reserves and the
 * last-command memory are static, so every unit shares them; the code treats the mode-2 unit as
 * the player and is the only one that changes most of them.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.HG;

public final class Unit extends GameObject {
  /**
   * Position seen on the last movement tick. tick compares it with posX/posY to spot a unit that
   * has stopped or has crossed a tile.
   */
  public int prevX = 0;
  public int prevY = 0;
  /**
   * Experience level, capped at 99 by addExperience. loadUnit also multiplies per-level modifier
   * gains by it.
   */
  private byte level = 1;
  public short health = 100;
  public short maxHealth = 100;
  /**
   * Layout depends on the source. initialize and readUnitState make 9 entries (2 is experience
   * toward the next level, 3 a running total, 6 the level threshold). loadUnit makes 4: 0 is the
   * sight range in cells, 1 the percent chance to notice and the aggression used in scoring, and 3
   * the idle time after an attack. Units loaded from a cached template share this array.
   */
  public int[] stats = null;
  /**
   * AI state read by think and changed only through setState, apart from the direct assignment
   * there.
   */
  public byte state;
  /**
   * Base modifier values, 8 entries. For the mode-2 unit, recalculateStats copies them into
   * effectiveModifiers. For units built by loadUnit without a template, effectiveModifiers is the
   * same array.
   */
  private short[] modifiers = null;
  public short[] effectiveModifiers = null;
  /**
   * Per-effect-slot cooldowns in milliseconds, 6 entries, indexed by the bit positions of
   * slotMask. Created only when an effect needs one or an attack starts.
   */
  private int[] cooldowns = null;
  /**
   * Bit i is set when effect slot i is unlocked at this unit's level. Both tick and the scoring in
   * think walk it bit by bit.
   */
  private int slotMask = 0;
  /**
   * Bit i marks skill i as known. command and the skill scoring walk it, with command checking at
   * most 15 bits.
   */
  public int flagMask = 0;
  /**
   * Per-skill charge counts and refill reserves, 15 entries each. They are static, so one pool
   * serves every unit, and initialize replaces both arrays.
   */
  public static int[] charges = null;
  public static int[] reserves = null;
  /**
   * Inventory of Item objects. addItem caps it at 100 entries, and for non-player units getItems
   * fills it lazily with drops.
   */
  public Vector items = null;
  /**
   * Five equipped items. refreshSlots reads counts[6] of each to build the palette.
   */
  private Item[] slots = null;
  /**
   * Groups of 6 shorts: [0] is -1 when the group is free and 0 when active, [1] the effect type,
   * [2] the remaining time, [3] the starting time, and [4] and [5] are zeroed. addStatusEffect
   * only ever writes the first group.
   */
  public short[] statusEffects = null;
  /**
   * Unit held while a cast waits in phase 15. tick checks its distance on every step.
   */
  public Unit target = null;
  /**
   * Effect or skill index being cast or repeated. -1 means none, and assignTarget refuses new
   * casts while it is set.
   */
  public int selectedIndex = -1;
  /**
   * Multipurpose timer. It counts down in phases 9, 11 to 14 and in AI pauses, and counts up
   * toward castTime in phase 15.
   */
  public int delay = 0;
  public int castTime = 0;
  /**
   * Global skill cooldown in milliseconds. Set by performAction and by activateReserve; tick
   * counts it down and, for the mode-2 unit, applies a pending reserve refill when it reaches
   * zero.
   */
  public int cooldown = 0;
  /**
   * Blocks effect use after an attack until tick counts it down to zero. startAttack sets it to
   * 500 or to stats[3].
   */
  private int idleTimer = 0;
  /**
   * Static memory of the mode-2 unit's last command, effect and skill. command falls back to it
   * when a parameter of -1 arrives, and refreshSlots uses it for palette slot 0.
   */
  public static byte lastCommand = 0;
  private static int lastTarget = -1;
  public static int lastSlot = -1;
  /**
   * True while a reserve refill waits for the global cooldown to expire. It is static, so only one
   * refill can be pending across all units.
   */
  public static boolean reserveActive = false;
  /**
   * Shared energy pool. getSpeed halves the mode-2 unit's speed when it is empty, and damage,
   * actions and movement phase 5 drain it.
   */
  public static int energy = 0;
  public static int maxEnergy = 0;
  /**
   * Static countdown shared by every unit that calls regenerate, so their regeneration shares one
   * 5000 ms cycle.
   */
  private static int regenTimer = 0;
  /**
   * Template level per key, used to share arrays between loads. While it is null, sharing is off
   * and every load allocates its own arrays.
   */
  private static Hashtable templateCache = null;

  /**
   * Starts on type index 1 with flag bit 0x1 set. The first argument goes to GameObject unchanged.
   */
  public Unit(byte typeClass, int x, int y) {
    super(typeClass, x, y);
    setTypeIndex(1);
    this.flags |= 0x1;
  }

  /**
   * Sets up fresh arrays and starting pools for the unit that gains experience and uses the static
   * energy pool. No recalculation runs here, so maxHealth stays 100 until recalculateStats is
   * called. For a mode-2 unit at level 1 it then becomes 10*0 + 10*0 + 40 = 40, and health scales
   * from 100/100 to 40.
   */
  public final void initialize() {
    maxEnergy = 100;
    energy = 100;
    maxHealth = 100;
    health = 100;
    stats = new int[9];
    stats[4] = 0;
    stats[2] = 0;
    stats[3] = 10000;
    stats[6] = 900;
    modifiers = new short[8];
    effectiveModifiers = new short[8];
    modifiers[7] = 40;
    cooldowns = new int[6];
    slotMask = 0;
    charges = new int[15];
    reserves = new int[15];
    items = new Vector();
    slots = new Item[5];
  }

  /**
   * Needs a stats array of at least 7 entries, as initialize and readUnitState create. At most one
   * level is gained per call: with stats[2] at 850, a threshold of 900 and 100 xp, the level rises
   * and stats[2] becomes 50. With 2000 xp the level rises only once, and the surplus over 900
   * carries over.
   */
  public final void addExperience(int xp) {
    if (this.level < 99) {
      this.stats[2] += xp;
      this.stats[3] += xp;
      if (this.stats[2] >= this.stats[6]) {
        // the threshold's worth of experience is spent on the new level
        this.level++;
        this.stats[2] -= this.stats[6];
        this.recalculateStats();
      }
    }
  }

  /**
   * Turns sharing on for later loadUnit calls. Calling it again keeps the existing entries.
   */
  public static void initCache() {
    if (templateCache == null)
      templateCache = new Hashtable();
  }

  /**
   * Drops every cached template. Units already loaded keep the arrays they share.
   */
  public static void clearCache() {
    templateCache = null;
  }

  /**
   * Returns null if reading fails anywhere. The stream is a series of records, each a short type
   * and a short length, ended by a type of -1. Only type 2 is parsed, field by field, and its
   * length is ignored. Every other type is skipped by its length.
   */
  public static Unit loadUnit(int tileId, int templateIndex, int level) {
    Unit unit = new Unit((byte)3, 0, 0);
    unit.parseData(HG.templates[templateIndex]);
    unit.tileId = (short)tileId;
    unit.level = (byte)level;
    Unit template = null;
    // units of the same template and level share their stat arrays
    if (templateCache != null) {
      // Packs the template into the high bits and the level into the low byte: template 3 at level
      // 5 gives 773. The first unit stored under a key becomes the template for later loads.
      Integer key = new Integer(templateIndex << 8 | level);
      if ((template = (Unit)templateCache.get(key)) == null)
        templateCache.put(key, unit);
    }
    try {
      DataInputStream stream = unit.openStream();
      int type;
      while ((type = stream.readShort()) != -1) {
        int length = stream.readShort();
        switch (type) {
          case 2:
            if (template != null) {
              unit.stats = template.stats;
              // Skips the two stat bytes and two stat shorts, 6 bytes in all, because the
              // template's array is reused.
              stream.skip(6);
            } else {
              unit.stats = new int[4];
              unit.stats[0] = stream.readByte();
              unit.stats[1] = stream.readByte();
              unit.stats[2] = stream.readShort();
              unit.stats[3] = stream.readShort();
            }
            unit.flagMask = stream.readShort();
            if (template != null) {
              unit.modifiers = template.modifiers;
              unit.effectiveModifiers = template.effectiveModifiers;
              // Each modifier entry takes 4 bytes (byte index, short base, byte per-level gain),
              // hence count << 2.
              stream.skip(stream.readShort() << 2);
            } else {
              unit.modifiers = new short[8];
              unit.effectiveModifiers = unit.modifiers;
              // Each entry sets modifier[index] to base + gain * level. For example, base 3 and
              // gain 2 at level 4 give 11. Because effectiveModifiers was just made the same
              // array, each setModifier call takes effect in getEffective at once.
              for (int counter = stream.readShort(); --counter >= 0; unit.setModifier(stream.readByte(), stream.readShort() + stream.readByte() * level))
                ;
            }
            // Effect-slot entries are 5 bytes: the required level, the slot, and three bytes that
            // are read and discarded. A slot unlocks only when its required level is at or below
            // the unit's level.
            for (int count = stream.readShort(); --count >= 0;) {
              int requiredLevel = stream.readByte();
              int requiredSlot = stream.readByte();
              stream.readByte();
              stream.readByte();
              stream.readByte();
              if (requiredLevel <= level) {
                unit.slotMask |= 1 << requiredSlot;
                if ((unit.cooldowns == null) && (HG.getEffectValue(requiredSlot, 14) > 0))
                  unit.cooldowns = new int[6];
              }
            }
            // Walks the unlocked slots from bit 0 upward. The low nibble of effect value 5 equal
            // to 2 sets flag 134217728, and any nonzero nibble sets flag 67108864, which think
            // requires before it scores effect slots.
            if (unit.slotMask != 0) {
              int slotBits = unit.slotMask;
              int slotIndex = 0;
              for (; slotBits != 0; slotIndex++) {
                if ((slotBits & 0x1) != 0) {
                  switch (HG.getEffectValue(slotIndex, 5) & 0xF) {
                    case 2:
                      unit.flags |= 134217728;
                      break;
                    default:
                      break;
                  }
                  if ((HG.getEffectValue(slotIndex, 5) & 0xF) != 0)
                    unit.flags |= 67108864;
                }
                slotBits >>>= 1;
              }
            }
            // Palette entries are three bytes each: the slot, the high byte and the low byte
            // passed to setSlot.
            for (int count = stream.readShort(); --count >= 0;)
              unit.setSlot(stream.readByte(), stream.readByte(), stream.readByte());
            break;
          default:
            stream.skip(length);
        }
      }
      stream.close();
      // Runs with the arrays in place so health and maximum health reflect the parsed modifiers.
      unit.recalculateStats();
    } catch (Exception exception) {
      unit = null;
    }
    return unit;
  }

  /**
   * Maps data header 2 to state 1 and header 3 to state 2 with phase 0. Type index 8 is checked
   * afterwards and so overrides both with state 15.
   */
  public final void refreshState() {
    switch (getDataHeader()) {
      case 2:
        this.setState(1);
        break;
      case 3:
        this.setState(2);
        super.setPhase((byte)0);
        break;
    }
    switch (this.typeIndex) {
      case 8:
        this.setState(15);
        break;
    }
  }

  /**
   * Always null for the mode-2 unit. Other units decode their item list once, on the first call,
   * and die then turns it into a drop.
   */
  public final Vector getItems() {
    if (this.mode == 2)
      return null;
    if (this.items == null)
      this.items = Stage.decodeItems(this, this.level, 1);
    return this.items;
  }

  /**
   * Returns 0 for units with no effective modifiers, so such units add nothing to speed, damage or
   * maximum health.
   */
  public final int getEffective(int index) {
    if (this.effectiveModifiers == null)
      return 0;
    return this.effectiveModifiers[index];
  }

  public final int getModifier(int index) {
    return this.modifiers[index];
  }

  /**
   * Recalculates at once, so every change to a base modifier immediately reshapes maximum health
   * and energy.
   */
  public final void setModifier(int index, int value) {
    this.modifiers[index] = (short)value;
    this.recalculateStats();
  }

  /**
   * Base 100 plus 10 per point of effective modifier 4. With 3 points a unit moves at 130; a
   * mode-2 unit with no energy drops to 65. Otherwise phase 5 adds 50, giving 180, and status type
   * 1 adds 25 on top in either case.
   */
  public final int getSpeed() {
    int speed = 100 + this.getEffective(4) * 10;
    if ((this.mode == 2) && (energy == 0))
      speed /= 2;
    else if (this.phase == 5)
      speed += 50;
    if (this.getStatusType() == 1)
      speed += 25;
    return speed;
  }

  /**
   * False while flag 8192 (0x2000) is set. Status type 4 sets that flag and tick clears it when
   * the effect ends.
   */
  private boolean canAct() {
    if ((this.flags & 8192) == 0)
      return true;
    return false;
  }

  /**
   * Effect value 6 chooses the targeting rule. 5 means self; 7 refuses targets of the unit's own
   * mode; 6 refuses targets of another mode for non-player units and falls through to self for the
   * mode-2 unit. The range check then uses effect value 17 squared in cells. For example, a range
   * of 3 rejects any target with a cell distance squared above 9.
   */
  private void assignTarget(int index, Unit target) {
    if (this.selectedIndex != -1)
      return;
    switch (HG.getEffectValue(index, 6)) {
      case 6:
        if (this.mode != 2) {
          if ((target != null) && (target.mode != this.mode))
            return;
          break;
        }
        // the player targets itself
      case 5:
        target = this;
        break;
      case 7:
        if ((target != null) && (target.mode == this.mode))
          return;
        break;
    }
    if (target != null) {
      int range = HG.getEffectValue(index, 17);
      // Here the range is compared in cells through cellDistanceSq. tick compares the same
      // value multiplied by 384 against distanceSq in position units.
      if (this.cellDistanceSq(target) > range * range)
        return;
    }
    // A positive cast time starts phase 15, and tick fires the attack once delay reaches
    // castTime. A cast time of zero or less attacks at once.
    if ((this.castTime = HG.getEffectValue(index, 13)) > 0) {
      if (HG.useSkill(target, index)) {
        this.delay = 0;
        this.selectedIndex = index;
        super.setPhase((byte)15);
        this.target = target;
      }
    } else
      this.startAttack(target, index);
    // The sound of effect value 4 plays whenever the range and target checks passed, even if
    // useSkill refused to start the cast.
    int effect;
    if ((effect = HG.getEffectValue(index, 4)) != -1)
      GameUtil.playSound(effect);
  }

  /**
   * Turns toward the target unless it is absent or the unit itself, and returns to phase 1 only
   * when no action animation is still running. A running cooldown is never restarted. Otherwise it
   * starts at effect value 14 times 1000, so a value of 3 gives 3000 ms, which tick clears after
   * 30 steps.
   */
  private void startAttack(Unit target, int index) {
    if ((target != null) && (target != this))
      this.facing = HG.directionBetween(this.cellX, this.cellY, target.cellX, target.cellY);
    HG.updateActor(this, target, index);
    if (!this.hasActiveAction())
      super.setPhase((byte)1);
    this.selectedIndex = -1;
    if (this.cooldowns == null)
      this.cooldowns = new int[6];
    if (this.cooldowns[index] == 0)
      this.cooldowns[index] = HG.getEffectValue(index, 14) * 1000;
    // Units without data pause for 500 ms between attacks; others pause for stats[3].
    if (this.data == null)
      this.idleTimer = 500;
    else
      this.idleTimer = this.stats[3];
  }

  public final boolean isKnown(int index) {
    if ((this.flagMask & 1 << index) != 0)
      return true;
    return false;
  }

  public static boolean hasCharges(int index) {
    if ((charges[index] > 0) || (reserves[index] > 0))
      return true;
    return false;
  }

  public static int getChargeCount(int index) {
    return charges[index];
  }

  /**
   * The cooldown length comes from the skill in lastSlot, and tick's refill also acts on lastSlot,
   * not on index.
   */
  public final void activateReserve(int index) {
    // Only spells with more than one charge per refill can draw on reserves, and only one reserve
    // refill can be pending at a time. The refill itself happens in tick when the cooldown
    // expires.
    if ((index != -1) && (!reserveActive) && (HG.getSkillValue(index, 11) > 1) && (reserves[index] > 0)) {
      this.cooldown = HG.getSkillValue(lastSlot, 12);
      reserveActive = true;
    }
  }

  public final void stop() {
    this.command((byte)0, -1);
  }

  /**
   * For the mode-2 unit, a param of -1 falls back to the remembered effect or skill, and any
   * resolved param is remembered. When no skill was remembered, the lowest known skill bit is
   * used: a flagMask of 0b1010 gives skill 1.
   */
  public final void command(byte state, int param) {
    if (this.mode == 2) {
      lastCommand = state;
      if (param == -1) {
        switch (state) {
          case 2:
            param = lastTarget;
            break;
          case 3:
            if (((param = lastSlot) == -1) && (this.flagMask != 0)) {
              for (int counter = 0; counter < 15; counter++) {
                if (GameUtil.hasBit(this.flagMask, counter)) {
                  param = counter;
                  break;
                }
              }
            }
            break;
        }
      }
      if (param != -1) {
        switch (state) {
          case 2:
            lastTarget = param;
            break;
          case 3:
            lastSlot = param;
            break;
        }
      }
    }
    // Each state with no parameter forwards to the next one, modulo 4: 1 goes to 2, 2 goes to 3
    // and 3 goes to 0, so the chain always ends at refreshSlots. Each nested call also rewrites
    // lastCommand, which ends up holding the state actually reached.
    switch (state) {
      case 0:
        this.refreshSlots();
        break;
      case 1:
        this.command((byte)((state + 1) % 4), param);
        break;
      case 2:
        int slotData;
        if (param != -1) {
          // The packed value splits into a high and a low byte for the palette: 0x0C05 gives
          // special 12 and normal 5.
          slotData = HG.getEffectValue(param, 3);
          int specialByte = (slotData >> 8) & 0xFF;
          int normalByte = slotData & 0xFF;
          if (this.mode == 2) {
            int item = HG.getEffectValue(param, 0);
            HG.showMessage(GameUtil.getString(item));
          }
          this.refreshSlots();
          this.setSlot(0, specialByte, normalByte);
        } else
          this.command((byte)((state + 1) % 4), param);
        break;
      case 3:
        if (param != -1) {
          slotData = HG.getSkillValue(param, 13);
          int specialByte = (slotData >> 8) & 0xFF;
          int normalByte = slotData & 0xFF;
          if (this.mode == 2) {
            int item = HG.getSkillValue(param, 0);
            HG.showMessage(GameUtil.getString(item));
          }
          this.refreshSlots();
          this.setSlot(0, specialByte, normalByte);
          // A skill command fills palette slot 3 as well as slot 0, while an effect command fills
          // only slot 0.
          this.setSlot(3, specialByte, normalByte);
        } else
          this.command((byte)((state + 1) % 4), param);
    }
    // Runs again after every nested call in a forwarding chain, so one command can recalculate
    // more than once.
    this.recalculateStats();
  }

  /**
   * counts[8] selects the kind: 3 starts a script, 5 and 6 grant skill charges, and everything
   * else goes into the inventory. Sound and the kind-2 follow-up run only on success.
   */
  public final boolean addItem(Item item) {
    boolean success = false;
    int stackable = item.counts[10];
    switch (item.counts[8]) {
      case 3:
        HG.startScript(item.counts[11], item);
        success = true;
        break;
      case 5:
      case 6:
        int spellIndex = item.counts[11];
        // Holds the charges granted per refill. This local hides the static array, which is why
        // the array is reached as Unit.charges here.
        int charges = HG.getSkillValue(spellIndex, 11);
        if (item.counts[8] == 5) {
          boolean isNewSpell = !GameUtil.hasBit(this.flagMask, spellIndex);
          this.flagMask |= (1 << spellIndex);
          // Learning a skill for the first time also selects it, through command 3.
          if (isNewSpell)
            this.command((byte)3, spellIndex);
        }
        // Skills that refill in batches of more than one bank extra pickups as reserves, up to 9.
        // At 9 reserves the pickup instead tops the current charges back up, and it is refused
        // when they are already full. For example, with 5 per refill, 3 current charges and 9
        // reserves, charges become 5.
        if ((Unit.charges[spellIndex] != 0) && (charges > 1)) {
          if (reserves[spellIndex] >= 9) {
            if (Unit.charges[spellIndex] == charges) {
              HG.showBottomText(GameUtil.getString(65633));
              break;
            }
            Unit.charges[spellIndex] = charges;
          } else
            reserves[spellIndex]++;
        } else {
          // The 99 cap is checked before adding, so the total can pass it: 98 plus a batch of 5
          // gives 103.
          if (Unit.charges[spellIndex] >= 99) {
            HG.showBottomText(GameUtil.getString(65633));
            break;
          }
          Unit.charges[spellIndex] += charges;
        }
        success = true;
        break;
      default:
        // Bit 64 of counts[10] makes the item unique, so a second copy with the same code is
        // refused outright.
        if ((stackable & 64) != 0) {
          int size = this.items.size();
          while (--size >= 0) {
            Item check = (Item)this.items.elementAt(size);
            if (check.code == item.code)
              return false;
          }
        }
        // counts[7] names an exclusive group. Picking up an item removes every other item of that
        // group with a different code.
        if (item.counts[7] != -1) {
          int size = this.items.size();
          while (--size >= 0) {
            Item check = (Item)this.items.elementAt(size);
            if ((check.counts[7] == item.counts[7]) && (check.code != item.code))
              this.items.removeElementAt(size);
          }
        }
        // Bit 1 makes the item stack up to 50 per entry. Adding 10 to a stack of 45 fills it to 50
        // and leaves 5 on the new item. The scan then continues, and if no other stack absorbs the
        // remainder, it is appended as a new entry below.
        if ((stackable & 1) != 0) {
          int size = this.items.size();
          while (--size >= 0) {
            Item check = (Item)this.items.elementAt(size);
            if (check.code == item.code) {
              if (check.quantity + item.quantity <= 50) {
                check.quantity += item.quantity;
                success = true;
                break;
              }
              item.quantity -= 50 - check.quantity;
              check.quantity = 50;
            }
          }
        }
        if (!success && this.items.size() < 100) {
          this.items.addElement(item);
          success = true;
        }
    }
    if (success) {
      // The sound comes from the group of the lowest set bit in counts[9].
      GameUtil.playSound(HG.getGroupValue(HG.lowestBit(item.counts[9]), 1));
      switch (item.counts[8]) {
        case 2:
          HG.updateFogAt(this.cellX, this.cellY);
          break;
      }
    }
    return success;
  }

  /**
   * Creates a 5-entry palette of -1 on first use and packs special into the high byte and normal
   * into the low byte. For example, (12, 0) stores 3072. A special of -1 is masked to 255, so
   * refreshSlots' empty marker stores -256.
   */
  private void setSlot(int slot, int special, int normal) {
    if (this.palette == null) {
      this.palette = new short[5];
      int counter;
      for (counter = 5; --counter >= 0;)
        this.palette[counter] = -1;
    }
    this.palette[slot] = (short)(((special & 0xFF) << 8) | (normal & 0xFF));
    this.refreshActionSlots();
  }

  /**
   * Slots are walked from 4 down to 0. Slot 0 of the mode-2 unit is taken from the last command
   * instead of its item, but only when an item is equipped there: command 1 clears it, and
   * commands 2 and 3 use the remembered effect or skill.
   */
  private void refreshSlots() {
    if (this.slots == null)
      return;
    int slot = 5;
    for (; --slot >= 0;) {
      int slotData = -1;
      if (this.slots[slot] != null) {
        slotData = this.slots[slot].counts[6];
        if (this.mode == 2) {
          switch (slot) {
            case 0:
              switch (lastCommand) {
                case 1:
                  slotData = -1;
                  break;
                case 2:
                  slotData = -1;
                  if (lastTarget != -1)
                    slotData = HG.getEffectValue(lastTarget, 3);
                  break;
                case 3:
                  slotData = -1;
                  if (lastSlot != -1)
                    slotData = HG.getSkillValue(lastSlot, 13);
                  break;
              }
          }
        }
      }
      if (slotData == -1)
        this.setSlot(slot, -1, 0);
      else
        this.setSlot(slot, (slotData >> 8) & 0xFF, slotData & 0xFF);
    }
    this.refreshActionSlots();
  }

  /**
   * For the mode-2 unit, rebuilds the effective modifiers from the base ones and re-applies flag
   * 8192 for an active status type 4. Other units keep the effective array they were given.
   */
  public final void recalculateStats() {
    if (this.mode == 2) {
      if (this.effectiveModifiers == null)
        this.effectiveModifiers = new short[8];
      int counter = this.effectiveModifiers.length;
      for (; --counter >= 0;)
        this.effectiveModifiers[counter] = this.modifiers[counter];
      short[] backup = new short[8];
      System.arraycopy(this.effectiveModifiers, 0, backup, 0, 8);
      if (this.statusEffects != null) {
        counter = this.statusEffects.length;
        for (; (counter -= 6) >= 0;) {
          if (this.statusEffects[counter] == 0) {
            short effectType = this.statusEffects[counter + 1];
            switch (effectType) {
              case 4:
                this.flags |= 8192;
            }
          }
        }
      }
    }
    // Maximum health is 10 per point of modifiers 2 and 3 plus modifier 7, and the mode-2 unit
    // gains 2 per level above 1.
    short newMax = (short)(10 * this.getEffective(2) + 10 * this.getEffective(3) + this.getEffective(7));
    if (this.mode == 2)
      newMax += 2 * (this.level - 1);
    // Keeps the same share of health, in thousandths. For example, 30 of 40 is 750, so a new
    // maximum of 60 gives 45. A previous maximum of 0 means a fresh unit, which starts full.
    if (newMax != this.maxHealth) {
      if (this.maxHealth == 0) {
        this.health = newMax;
        this.maxHealth = newMax;
      } else {
        this.health = (short)(newMax * ((1000 * this.health / this.maxHealth)) / 1000);
        this.maxHealth = newMax;
      }
    }
    short newMaxEnergy;
    // Maximum energy is 100 plus 20 per point of modifier 6. It is rescaled in the same
    // proportional way, and only for the mode-2 unit because the pool is static.
    if ((this.mode == 2) && (newMaxEnergy = (short)(100 + 20 * this.getEffective(6))) != maxEnergy) {
      if (maxEnergy == 0) {
        energy = newMaxEnergy;
        maxEnergy = newMaxEnergy;
      } else {
        energy = (short)(newMaxEnergy * ((1000 * energy / maxEnergy)) / 1000);
        maxEnergy = newMaxEnergy;
      }
    }
  }

  /**
   * Enters walking phase 4 unless already in phase 4, 5 or 18. The larger axis sets the facing (0
   * for -y, 1 for +x, 2 for +y, 3 for -x), and equal magnitudes favour the vertical axis. The
   * result is whether canMoveTo accepted the move.
   */
  private boolean moveToward(int velX, int velY) {
    switch (this.phase) {
      case 4:
      case 5:
      case 18:
        break;
      default:
        super.setPhase((byte)4);
    }
    if (Math.abs(velX) > Math.abs(velY)) {
      if (velX < 0)
        this.setFacing((byte)3);
      else if (velX > 0)
        this.setFacing((byte)1);
    } else if (velY < 0)
      this.setFacing((byte)0);
    else if (velY > 0)
      this.setFacing((byte)2);
    return this.canMoveTo(velX, velY);
  }

  /**
   * Same as moveToward, except that facing is left alone when checkFacing is false.
   */
  public final boolean tryMove(int velX, int velY, boolean checkFacing) {
    switch (this.phase) {
      case 4:
      case 5:
      case 18:
        break;
      default:
        super.setPhase((byte)4);
    }
    if (checkFacing) {
      if (Math.abs(velX) > Math.abs(velY)) {
        if (velX < 0)
          this.setFacing((byte)3);
        else if (velX > 0)
          this.setFacing((byte)1);
      } else if (velY < 0)
        this.setFacing((byte)0);
      else if (velY > 0)
        this.setFacing((byte)2);
    }
    return this.canMoveTo(velX, velY);
  }

  /**
   * Acts only in phases 1, 4 and 6, and always returns false. Each call there costs the mode-2
   * unit one energy, never going below 0. Action 1 refreshes slots, action 2 uses an effect once
   * idleTimer is zero, and action 3 uses a skill once the global cooldown is zero.
   */
  public final boolean performAction(int action, int param) {
    switch (this.phase) {
      case 1:
      case 4:
      case 6:
        if (this.mode == 2) {
          if (--energy < 0)
            energy = 0;
        }
        switch (action) {
          case 1:
            this.command((byte)0, -1);
            break;
          case 2:
            if ((this.idleTimer == 0)) {
              // Non-player units must name an effect. The mode-2 unit falls back to lastTarget
              // and, with none, refreshes its slots and calls action 0, which matches no case.
              if (param == -1) {
                if (this.mode == 2)
                  param = lastTarget;
                else
                  return false;
              }
              if (param != -1)
                this.assignTarget(param, null);
              else if (this.mode == 2) {
                this.command((byte)0, -1);
                this.performAction(0, -1);
              }
            }
            break;
          case 3:
            if ((this.cooldown == 0)) {
              if (param == -1) {
                if (this.mode == 2)
                  param = lastSlot;
                else
                  return false;
              }
              if (this.cooldown <= 0) {
                // Skills with a charge count spend one charge per use for the mode-2 unit. Hitting
                // zero calls onChargesEmpty. With nothing left, the use is cancelled and a reserve
                // refill is requested instead.
                if ((this.mode == 2) && (HG.getSkillValue(param, 11) > 0)) {
                  if (charges[param] > 0) {
                    if(--charges[param] == 0)
                      HG.onChargesEmpty();
                  } else {
                    if (reserves[param] > 0)
                      this.activateReserve(param);
                    break;
                  }
                }
                // Skill value 2 of 0 or 1 enters phase 11 with the sound of value 14; any other
                // value enters phase 14. In both cases delay and cooldown start at skill value 4.
                switch (HG.getSkillValue(param, 2)) {
                  case 0:
                    this.setPhase((byte)11);
                    GameUtil.playSound(HG.getSkillValue(param, 14));
                    break;
                  case 1:
                    this.setPhase((byte)11);
                    GameUtil.playSound(HG.getSkillValue(param, 14));
                    break;
                  default:
                    this.setPhase((byte)14);
                }
                this.delay = HG.getSkillValue(param, 4);
                this.selectedIndex = param;
                this.cooldown = this.delay;
              }
            }
            break;
        }
    }
    return false;
  }

  /**
   * Units without data are worth a flat 500.
   */
  public final int getExperience() {
    if (this.data == null)
      return 500;
    return this.stats[2];
  }

  /**
   * Keeps 3 groups but always overwrites the first one, so a new effect replaces the current one.
   * The sub-second part of the old remaining time carries over: 1300 left plus a new 5000 gives
   * 5300. Type 4 also sets flag 8192 and calls wakeAll.
   */
  public final void addStatusEffect(int type, int duration) {
    if (this.statusEffects == null) {
      this.statusEffects = new short[18];
      for (int index = 0; index < this.statusEffects.length; index += 6)
        this.statusEffects[index] = -1;
    }
    this.statusEffects[0] = 0;
    this.statusEffects[1] = (short)type;
    this.statusEffects[2] = (short)(duration + this.statusEffects[2] % 1000);
    this.statusEffects[4] = 0;
    this.statusEffects[5] = 0;
    this.statusEffects[3] = this.statusEffects[2];
    switch (type) {
      case 4:
        this.flags |= 8192;
        HG.wakeAll();
        break;
    }
    this.recalculateStats();
  }

  /**
   * Reads only the first group, and returns -1 once its time has run out.
   */
  private int getStatusType() {
    if ((this.statusEffects != null) && (this.statusEffects[2] > 0))
      return this.statusEffects[1];
    return -1;
  }

  /**
   * Returns the damage actually applied, after scaling, even when it kills. Screen 1 and status
   * type 3 make the unit immune. Damage of zero or less changes nothing.
   */
  public final int computeDamage(Unit source, int damage, int damageType) {
    if (HG.getScreen() == 1)
      return 0;
    if (this.getStatusType() == 3)
      return 0;
    switch (damageType) {
      case 3:
      case 4:
        // Types 3 and 4 need a source. Each point of the source's modifier 0 adds 25%, and source
        // status type 0 adds another 25%: 20 damage with 2 points becomes 30, or 35 with that
        // status.
        int modifier = 100 + 25 * source.getEffective(0);
        if (source.getStatusType() == 0)
          modifier += 25;
        damage = damage * modifier / 100;
        break;
    }
    if (damage > 0) {
      this.health -= damage;
      if (this.health <= 0) {
        this.die();
      } else {
        GameUtil.playSound(HG.getTypeValue(this.typeIndex, 14));
        if (this.mode == 2) {
          // A hit costs the mode-2 unit 5 energy, never going below 0.
          if ((energy -= 5) < 0)
            energy = 0;
        } else if ((this.flags & 268435456) == 0) {
          switch (this.state) {
            case 1:
            case 2:
              this.setState(6);
          }
          // Below 15% health, a non-player unit enters state 8 with a 1 in 4 chance and state 7
          // otherwise.
          if ((this.health * 100 / this.maxHealth) < 15)
            this.setState((GameUtil.random(4) == 0) ? 8 : 7);
        }
        switch (damageType) {
          case 2:
            // Damage type 2 stuns for 2000 ms through phase 9.
            this.setDelay(2000);
            break;
        }
      }
    }
    return damage;
  }

  /**
   * Values of zero or less are ignored, so they never cut a running stun short.
   */
  public final void setDelay(int time) {
    if (time > 0) {
      super.setPhase((byte)9);
      this.delay = time;
    }
  }

  /**
   * Clears status effects so that no expiry effect fires after death. The corpse is registered
   * only if triggerEvent left the unit in phase 10, but the drops are spawned in either case.
   */
  private void die() {
    this.health = 0;
    this.statusEffects = null;
    if (this.mode == 2) {
      super.setPhase((byte)10);
      HG.setScreen(3);
      HG.clearSuspended();
    } else {
      this.triggerEvent(2);
      if (this.phase == 10) {
        HG.removeObject(this);
        HG.addCorpse(this);
        this.setMode((byte)12);
      }
      Vector drops;
      if ((drops = this.getItems()) != null && drops.size() > 0) {
        Stage stage;
        (stage = new Stage(this.cellX, this.cellY, drops)).applyResult(7);
        HG.addObject(stage);
      }
    }
  }

  public final void tick() {
    switch (this.phase) {
      case 4:
      case 5:
      case 18:
        // A movement phase with no change in position since the last tick falls back to phase 1.
        if (this.prevX == this.posX && this.prevY == this.posY)
          super.setPhase((byte)1);
        else if ((this.mode == 2) && (HG.screenToTileX(HG.pixelToTileX(this.prevX)) != HG.screenToTileX(this.cellX) || HG.screenToTileY(HG.pixelToTileY(this.prevY)) != HG.screenToTileY(this.cellY))) {
          HG.updateFogAt(this.cellX, this.cellY);
          int[][] map = (int[][])HG.resourceCache[HG.loadedArea][8];
          if (map != null) {
            // Converts a cell coordinate to a map index: with a tile width of 16 and cellX 40, (40
            // - 8) / 16 + 1 = 3.
            int currentX = ((this.cellX - HG.tileWidth / 2) / HG.tileWidth) + 1;
            int currentY = ((this.cellY - HG.tileHeight / 2) / HG.tileHeight) + 1;
            int previousX = ((HG.pixelToTileX(this.prevX) - HG.tileWidth / 2) / HG.tileWidth) + 1;
            int previousY = ((HG.pixelToTileY(this.prevY) - HG.tileHeight / 2) / HG.tileHeight) + 1;
            // Mask 0x0F000000 takes bits 24 to 27 as the height, and mask 0x00F00000 takes bits 20
            // to 23 as the zone.
            int currentHeight = (map[currentY][currentX] & 251658240) >> 24;
            int previousHeight = (map[previousY][previousX] & 251658240) >> 24;
            int currentZone = map[currentY][currentX] & 15728640;
            int previousZone = map[previousY][previousX] & 15728640;
            // The prevX and prevY checks suppress the message on the first move, while both still
            // hold their starting value of 0.
            if ((currentHeight != previousHeight) && (this.prevX != 0) && (this.prevY != 0))
              HG.showBottomText(GameUtil.getString(currentHeight + 65552));
            if (currentZone != previousZone)
              HG.playZoneMusic();
          }
        }
        this.prevX = this.posX;
        this.prevY = this.posY;
        break;
      case 9:
        // Each call is one 100 ms tick. Every timer in this method counts down in steps of
        // 100.
        if ((this.delay -= 100) <= 0) {
          this.delay = 0;
          super.setPhase((byte)1);
        }
        break;
      case 11:
      case 12:
        int previousDelay = this.delay;
        // The hit lands once, on the step where delay crosses releaseTime. With skill value 4 at
        // 800 and an attack time of 300, the release is 500, and the hit fires as delay drops from
        // 600 to 500.
        int releaseTime = HG.getSkillValue(this.selectedIndex, 4) - HG.getAttackTime(this.typeIndex, this.selectedIndex);
        if ((this.delay -= 100) <= 0) {
          this.delay = 0;
          super.setPhase((byte)1);
        } else if ((this.delay <= releaseTime) && (previousDelay > releaseTime)) {
          int minRange = HG.getSkillValue(this.selectedIndex, 8) * 384;
          int maxRange = HG.getSkillValue(this.selectedIndex, 9) * 384;
          // The default box extends half a cell (192) around the unit. The facing then stretches
          // it from minRange to maxRange cells, with 384 position units per cell.
          int left = this.posX - 192;
          int top = this.posY - 192;
          int right = this.posX + 192;
          int bottom = this.posY + 192;
          // For example, facing 1 with ranges of 0 and 2 cells gives a box from posX to posX +
          // 768, 192 above and below the unit.
          switch (this.facing) {
            case 0:
              bottom = this.posY - minRange;
              top = this.posY - maxRange;
              break;
            case 1:
              left = this.posX + minRange;
              right = this.posX + maxRange;
              break;
            case 2:
              top = this.posY + minRange;
              bottom = this.posY + maxRange;
              break;
            case 3:
              right = this.posX - minRange;
              left = this.posX - maxRange;
              break;
          }
          boolean hit = HG.checkCollisions(this, 3, left, top, right, bottom);
          int effectSprite;
          // When nothing was hit, a visual object may be spawned. Its height and position come
          // from getAttackStat in units of 16.
          if ((!hit) && ((effectSprite = HG.getAttackStat(this.typeIndex, this.selectedIndex, this.facing, 3)) != -1)) {
            int param = HG.getAttackStat(this.typeIndex, this.selectedIndex, this.facing, 4);
            GameObject effect = new GameObject((byte)11);
            effect.setAction(effectSprite, param);
            effect.offset = HG.getAttackStat(this.typeIndex, this.selectedIndex, this.facing, 2) << 4;
            effect.setPosition(this.posX + (HG.getAttackStat(this.typeIndex, this.selectedIndex, this.facing, 0) << 4), this.posY + (HG.getAttackStat(this.typeIndex, this.selectedIndex, this.facing, 1) << 4));
            HG.addObject(effect);
          }
        }
        break;
      // Counts down like phase 9, and the 300 ms crossing triggers nothing.
      case 13:
        previousDelay = this.delay;
        if ((this.delay -= 100) <= 0) {
          this.delay = 0;
          super.setPhase((byte)1);
        } else if ((this.delay <= 300) && (previousDelay > 300)) {
        }
        break;
      case 14:
        previousDelay = this.delay;
        // Casting phase 14 uses the same release crossing as phases 11 and 12, but calls castSkill
        // once instead of testing a hit box.
        releaseTime = HG.getSkillValue(this.selectedIndex, 4) - HG.getAttackTime(this.typeIndex, this.selectedIndex);
        if ((this.delay -= 100) <= 0) {
          this.delay = 0;
          super.setPhase((byte)1);
        } else if ((this.delay <= releaseTime) && (previousDelay > releaseTime))
          HG.castSkill(this, (this.owner instanceof Unit) ? ((Unit)this.owner) : null, this.selectedIndex);
        break;
      case 15:
        if (this.selectedIndex != -1) {
          // Converts effect value 17 from cells to position units before squaring, because
          // distanceSq works in position units.
          int range = HG.getEffectValue(this.selectedIndex, 17) * 384;
          if ((this.target != null) && ((this.distanceSq(this.target) > range * range))) {
            super.setPhase((byte)1);
          } else if (!HG.isSkillTargetValid(this, (Unit)this.owner, this.selectedIndex)) {
            super.setPhase((byte)1);
            this.selectedIndex = -1;
          } else {
            if ((this.delay += 100) >= this.castTime)
              this.startAttack(this.target, this.selectedIndex);
          }
        } else if (!this.hasActiveAction())
          super.setPhase((byte)1);
        break;
    }
    // Walks the groups from the last to the first. When an active group runs out, its end effect
    // applies: type 1 empties the shared energy, type 3 empties it and halves health, and type 4
    // clears flag 0x2000. Energy is static, so the drain hits the shared pool whichever unit's
    // effect ended.
    if (this.statusEffects != null) {
      int index = this.statusEffects.length;
      while ((index -= 6) >= 0) {
        if (this.statusEffects[index] != -1) {
          short initialized = this.statusEffects[index];
          if ((this.statusEffects[index + 2] -= 100) <= 0) {
            this.statusEffects[index + 2] = 0;
            this.statusEffects[index] = -1;
            if (initialized == 0) {
              short effectType = this.statusEffects[index + 1];
              switch (effectType) {
                case 1:
                  energy = 0;
                  break;
                case 3:
                  energy = 0;
                  this.health /= 2;
                  break;
                case 4:
                  this.flags &= ~0x2000;
                  break;
              }
              this.recalculateStats();
            }
          }
        }
      }
    }
    // Counts down only slots unlocked in slotMask. When a cooldown ends for a mode-3 unit in state
    // 5, its engage distance squared in timer grows to that effect's range: a range of 3 gives
    // 1152 squared, 1327104.
    if (this.cooldowns != null) {
      int cooldownMask = this.slotMask;
      int index = 0;
      for (; (cooldownMask != 0); index++) {
        if (((cooldownMask & 0x1) != 0) && (this.cooldowns[index] > 0)) {
          if ((this.cooldowns[index] -= 100) <= 0) {
            this.cooldowns[index] = 0;
            if ((this.mode == 3) && (this.state == 5)) {
              int range = HG.getEffectValue(index, 17) * 384;
              if (range * range > this.timer)
                this.timer = range * range;
            }
          }
        }
        cooldownMask >>>= 1;
      }
    }
    // The pending reserve refill restores lastSlot to a full batch and spends one reserve, unless
    // the charges are already full.
    if (this.cooldown != 0) {
      if ((this.cooldown -= 100) <= 0) {
        this.cooldown = 0;
        if ((reserveActive) && (this.mode == 2)) {
          reserveActive = false;

          int chargeCount;
          if (((chargeCount = HG.getSkillValue(lastSlot, 11)) > 1) && (reserves[lastSlot] > 0) && (charges[lastSlot] != chargeCount)) {
            charges[lastSlot] = chargeCount;
            reserves[lastSlot]--;
          }
        }
      }
    }
    // The timer may pass below zero, so it is clamped before anything reads it as zero.
    if (this.idleTimer != 0 && ((this.idleTimer -= 100) < 0))
      this.idleTimer = 0;
  }

  /**
   * The regeneration cycle is 50 calls of 100 ms. Health gains 1 plus modifier 5, and 5 more while
   * the unit has status type 2. Energy gains 6 plus 4 per point of modifier 6, and 15 more with
   * that status, but only when below the maximum. Phase 5 drains one energy per call, and an empty
   * pool forces phase 4.
   */
  public final void regenerate() {
    if ((regenTimer -= 100) <= 0) {
      regenTimer = 5000;
      boolean asleep = this.getStatusType() == 2;
      int healthGain = 1 + this.getEffective(5) + (asleep ? 5 : 0);
      if ((this.health += healthGain) > this.maxHealth)
        this.health = this.maxHealth;
      int energyGain = 6 + 4 * this.getEffective(6) + (asleep ? 15 : 0);
      if (energy < maxEnergy && (energy += energyGain) > maxEnergy)
        energy = maxEnergy;
    }
    switch (this.phase) {
      case 5:
        if (--energy < 0) {
          energy = 0;
          super.setPhase((byte)4);
        }
        break;
    }
  }

  public final void setState(int newState) {
    // Phases 2 and 3 lock the state, and every request is ignored while they last.
    switch (this.phase) {
      case 2:
      case 3:
        break;
      default:
        // Leaving state 2 sets phase 2, and entering state 2 sets phase 3. Either one locks any
        // further state change until the phase moves on, although the state still changes in this
        // call.
        if (newState != this.state) {
          switch (this.state) {
            case 2:
              super.setPhase((byte)2);
          }
          switch (newState) {
            case 1:
            case 4:
            case 7:
              // States 1, 4 and 7 clear the stored path, so wandering and fleeing pick a new
              // destination.
              this.timer = -1;
              this.storedParam = -1;
              break;
            case 2:
              super.setPhase((byte)3);
              break;
          }
          this.state = (byte)newState;
        }
    }
  }

  /**
   * Skipped during a stun and on screen 1. distSq is the squared distance to the player in
   * position units, and units whose data header is 3 are treated as immobile.
   */
  public final void think() {
    if (this.phase == 9)
      return;
    if (HG.getScreen() == 1)
      return;
    int distSq = this.distanceSq(HG.player);
    boolean mobile = this.getDataHeader() != 3;
    switch (this.state) {
      case 1:
      case 2: {
        if (this.delay > 0) {
          this.delay -= 100;
          return;
        }
        // stats[0] is the sight range in cells and stats[1] the percent chance per call to notice
        // a visible player that can act.
        int range = this.stats[0] * 384;
        int soundEffect;
        if ((this.mode == 3) && (distSq < range * range) && (HG.player.phase != 10) && (HG.player.canAct()) && ((GameUtil.random(100)) < this.stats[1]) && HG.hasLineOfSight(this.cellX, this.cellY, HG.player.cellX, HG.player.cellY)) {
          if ((soundEffect = HG.getTypeValue(this.typeIndex, 11)) != -1)
            GameUtil.playSound(soundEffect);
          this.setState(6);
        } else if (mobile) {
          // storedParam and timer hold the wander destination as x and y. A random direction and 0
          // to 4 cells are clamped to the map, and a wall cancels the pick until the next call.
          if ((this.storedParam == -1) || (this.timer == -1)) {
            int direction = GameUtil.random(4);
            int distance = GameUtil.random(5);
            this.storedParam = this.cellX + distance * HG.directionDeltaX(direction);
            this.timer = this.cellY + distance * HG.directionDeltaY(direction);
            if (this.storedParam >= HG.mapWidth)
              this.storedParam = HG.mapWidth - 1;
            else if (this.storedParam < 0)
              this.storedParam = 0;
            if (this.timer >= HG.mapHeight)
              this.timer = HG.mapHeight - 1;
            else if (this.timer < 0)
              this.timer = 0;
            if ((!HG.isWallAt(this.storedParam, this.timer))) {
              this.storedParam = HG.tileToPixelX(this.storedParam);
              this.timer = HG.tileToPixelY(this.timer);
              super.setPhase((byte)4);
            } else {
              this.timer = -1;
              this.storedParam = -1;
            }
          } else {
            int distX = this.storedParam - this.posX;
            int distY = this.timer - this.posY;
            int steps;
            // The step count is the distance times 10 over 384: 768 units give 20, so each call
            // moves one twentieth of the way. Below about 38 units the count is 0, which ends the
            // walk with a 500 to 1500 ms pause.
            if ((steps = (GameUtil.sqrt(distX * distX + distY * distY) * 1000) / 100 / 384) == 0) {
              this.timer = -1;
              this.storedParam = -1;
              this.delay = GameUtil.randomBetween(500, 1500);
              this.setState(1);
            } else if (!this.moveToward(distX / steps, distY / steps)) {
              this.timer = -1;
              this.storedParam = -1;
              this.setState(1);
            }
          }
        }
        return;
      }
      case 10:
      case 5: {
        // In states 5 and 10, timer holds the maximum range squared and storedParam the minimum
        // range squared.
        int targetDistSq = (this.owner == HG.player) ? distSq : this.owner.distanceSq(this);
        if (mobile) {
          // Chasing starts one cell short of the maximum range. For 3 cells that is 1327104 -
          // 147456 = 1179648. chooseDirection returns 2 when the direct way was blocked and 3 when
          // the unit stepped away, and each leads back to idle under its own condition.
          if (targetDistSq > this.timer - 384 * 384) {
            switch (this.chooseDirection(this.owner.posX, this.owner.posY, false)) {
              case 2:
                if (!HG.hasLineOfSight(this.cellX, this.cellY, this.owner.cellX, this.owner.cellY))
                  this.setState(1);
                break;
              case 3:
                int range = this.stats[0] * 384;
                if (distSq > range * range)
                  this.setState(1);
                break;
            }
          } else if (targetDistSq < this.storedParam) {
            int direction = HG.directionBetween(this.posX, this.posY, this.owner.posX, this.owner.posY) + 2;
            direction %= 4;
            int distX = HG.directionDeltaX(direction);
            int distY = HG.directionDeltaY(direction);
            int distance = this.getSpeed();
            if (!HG.isWallAt(this.cellX + distX, this.cellY + distY))
              this.moveToward(distX * distance, distY * distance);
          } else
            this.setFacing(HG.directionBetween(this.posX, this.posY, this.owner.posX, this.owner.posY));
        } else {
          // An immobile unit gives up once the target is more than one cell beyond its sight
          // range.
          int range = this.stats[0] * 384 + 384;
          if (targetDistSq > range * range)
            this.setState(2);
        }
        // The attack is re-evaluated only inside the maximum range, and state 10 also waits for
        // the global cooldown.
        if (targetDistSq > this.timer)
          return;
        if ((this.state == 10) && (this.cooldown > 0))
          return;
        this.setState(6);
        break;
      }
      case 7: {
        // The flee state ends once the unit is more than 15 cells away.
        if (this.cellDistanceSq(HG.player) > 225) {
          this.setState(1);
          return;
        }
        // The flee velocity is three quarters of the speed away from the player, stored in
        // storedParam and timer: at speed 100 the unit moves 75 per call. A wall behind it forces
        // state 8, which drops into the scoring.
        if ((this.storedParam == -1) && (this.timer == -1)) {
          int distX = this.getSpeed() * 3 / 4;
          int newX = this.cellX;
          int newY = this.cellY;
          int direction = HG.directionBetween(this.cellX, this.cellY, HG.player.cellX, HG.player.cellY);
          direction += 2;
          direction %= 4;
          newX += HG.directionDeltaX(direction);
          newY += HG.directionDeltaY(direction);
          if (HG.isWallAt(newX, newY))
            this.setState(8);
          else {
            this.storedParam = distX * HG.directionDeltaX(direction);
            this.timer = distX * HG.directionDeltaY(direction);
          }
        } else if (!this.moveToward(this.storedParam, this.timer))
          this.setState(1);
        return;
      }
      case 6:
      case 8:
        break;
      case 9:
        // storedParam counts down the repeat budget set when the skill was chosen. While the owner
        // stays in sight and within skill value 9 cells, the skill is used again on every call. At
        // the end, the cooldown from value 12 starts and state 10 holds the skill's range window.
        if ((this.storedParam -= 100) <= 0) {
          this.cooldown = HG.getSkillValue(this.selectedIndex, 12);
          this.setState(10);
          this.timer = HG.getSkillValue(this.selectedIndex, 9) * 384;
          this.timer = (this.timer * this.timer);
          this.storedParam = ((HG.getSkillValue(this.selectedIndex, 8) * 384));
          this.storedParam = (this.storedParam * this.storedParam);
        } else if (HG.hasLineOfSight(this.cellX, this.cellY, this.owner.cellX, this.owner.cellY) && (this.cellDistanceSq(this.owner) < GameUtil.square(HG.getSkillValue(this.selectedIndex, 9)))) {
          this.setFacing(HG.directionBetween(this.posX, this.posY, this.owner.posX, this.owner.posY));
          this.performAction(3, this.selectedIndex);
        } else {
          this.timer = HG.getSkillValue(this.selectedIndex, 9) * 384;
          this.timer = (this.timer * this.timer);
          this.storedParam = ((HG.getSkillValue(this.selectedIndex, 8) * 384));
          this.storedParam = (this.storedParam * this.storedParam);
          this.setState(5);
        }
        return;
      // The charge keeps its velocity until blocked, and a blocked charge stuns the unit for 2500
      // ms.
      case 11:
        if (!this.canMoveTo(this.velX, this.velY)) {
          this.setState(1);
          this.setDelay(2500);
        }
        if (HG.player.distanceSq(this) > distSq) {
          this.setState(12);
          return;
        }
        return;
      case 12:
        if (!this.canMoveTo(this.velX, this.velY)) {
          this.setState(1);
          this.setDelay(2500);
        }
        // Velocity halves on each call until either part reaches 0: 200 becomes 100, 50, 25, 12,
        // 6, 3, 1 and then 0.
        if (((this.velX /= 2) == 0) || ((this.velY /= 2) == 0))
          this.setState(1);
        return;
      case 15: {
        if (this.delay > 0) {
          this.delay -= 100;
          return;
        }
        // Each new pick has an even chance of starting state 16 (palette slot 2 set to 12, phase
        // 27, sound 14 and a 2000 to 3000 ms wait) or choosing a wander destination as in state 1.
        // Arrival and blocking both return to state 15.
        if ((this.storedParam == -1) || (this.timer == -1)) {
          this.setSlot(2, 0, 0);
          super.setPhase((byte)1);
          if (GameUtil.random(2) == 0) {
            this.setSlot(2, 12, 0);
            this.setState(16);
            super.setPhase((byte)27);
            GameUtil.playSound(14);
            this.delay = GameUtil.randomBetween(2000, 3000);
            return;
          } else {
            int direction = GameUtil.random(4);
            int distance = GameUtil.random(5);
            this.storedParam = this.cellX + distance * HG.directionDeltaX(direction);
            this.timer = this.cellY + distance * HG.directionDeltaY(direction);
            if (this.storedParam >= HG.mapWidth)
              this.storedParam = HG.mapWidth - 1;
            else if (this.storedParam < 0)
              this.storedParam = 0;
            if (this.timer >= HG.mapHeight)
              this.timer = HG.mapHeight - 1;
            else if (this.timer < 0)
              this.timer = 0;
            if (!HG.isWallAt(this.storedParam, this.timer)) {
              this.storedParam = HG.tileToPixelX(this.storedParam);
              this.timer = HG.tileToPixelY(this.timer);
              super.setPhase((byte)4);
            } else {
              this.timer = -1;
              this.storedParam = -1;
            }
          }
        } else {
          int distX = this.storedParam - this.posX;
          int distY = this.timer - this.posY;
          int steps;
          if ((steps = (GameUtil.sqrt(distX * distX + distY * distY) * 1000) / 100 / 384) == 0) {
            this.timer = -1;
            this.storedParam = -1;
            this.delay = GameUtil.randomBetween(500, 1500);
            this.setState(15);
          } else if (!this.moveToward(distX / steps, distY / steps)) {
            this.timer = -1;
            this.storedParam = -1;
            this.setState(15);
          }
        }
        return;
      }
      case 16:
        if (this.delay > 0) {
          this.delay -= 100;
          return;
        }
        this.setSlot(2, 0, 0);
        super.setPhase((byte)1);
        // State -1 matches no case in think. Out of 8 outcomes, three (1 to 3) use skill 0 with
        // palette slot 2 set to 13, and 0 does the same unless the player is within 3 cells (1152
        // squared is 1327104), where it starts state 17. The rest go back to state 15.
        this.setState(-1);
        switch (GameUtil.random(8)) {
          case 1:
          case 2:
          case 3:
            break;
          case 0:
            if (distSq < 1327104) {
              this.setSlot(2, 14, 0);
              this.setState(17);
              super.setPhase((byte)27);
              return;
            }
            break;
          default:
            this.setState(15);
            return;
        }
        this.setSlot(2, 13, 0);
        this.performAction(3, 0);
        this.setState(15);
        GameUtil.playSound(15);
        return;
      case 17:
        if (!this.hasActiveAction()) {
          // Waits until no action animation is still running before leaving a decal at the
          // position divided by 16 and dying.
          HG.addDecal(this.posX >> 4, this.posY >> 4, 110, 0);
          this.die();
        }
        return;
      default:
        return;
    }
    // pick the best skill or spell, weighted by health and aggression
    int bestCommand = -1;
    int bestSlot = -1;
    int bestRangeMin = 0;
    // 331776 is 576 squared, one and a half cells. It also serves as the default chase range.
    int bestRangeMax = 331776;
    int bestScore = -1;
    int bestDistSq = distSq;
    Unit bestTarget = HG.player;
    switch (this.phase) {
      case 1:
      case 4:
        // Splits 100 points between a defensive weight (slot1, the missing health) and an
        // offensive one (slot2), shifted by aggression. At 60% health with stats[1] at 75, slot1
        // 40 and slot2 60 move by 20 to give 20 and 80; at stats[1] 25 they move by 30 the other
        // way, to 70 and 30.
        int healthPercent = this.health * 100 / this.maxHealth;
        int anger = this.stats[1];
        int slot1 = 100 - healthPercent;
        int slot2 = healthPercent;
        int urgency = anger - 50;
        urgency <<= 1;
        if (urgency > 0) {
          int moved = slot1 * urgency / 100;
          slot2 += moved;
          slot1 -= moved;
        } else if (urgency < 0) {
          int moved = slot2 * (0 - urgency) / 100;
          slot2 -= moved;
          slot1 += moved;
        }
        int slot;
        int slotBits;
        int skillType;
        int aoeOrTarget;
        int score;
        int range;
        int targetDist;
        if (((this.flags & 67108864) != 0) && (this.idleTimer == 0)) {
          slotBits = this.slotMask;
          slot = 0;
          // The loop also stops at the first slot whose type nibble is 0, even when that slot is
          // not unlocked.
          for (; (slotBits != 0) && ((skillType = HG.getEffectValue(slot, 5) & 0xF) != 0); slot++) {
            if (((slotBits & 0x1) != 0) && HG.canUseSkill(this, slot) && ((this.cooldowns == null) || this.cooldowns[slot] == 0)) {
              aoeOrTarget = (HG.getEffectValue(slot, 17) - 1) * 384;
              // Rounds each weighted part. With values 18 and 19 at 50 and 20, and weights of 80
              // and 20, the score is 40 + 4 = 44.
              score = ((HG.getEffectValue(slot, 18) * slot2 + 50) / 100) + ((HG.getEffectValue(slot, 19) * slot1 + 50) / 100);
              range = aoeOrTarget;
              if (range == 0)
                range = 384;
              Unit target = HG.player;
              targetDist = distSq;
              switch (HG.getEffectValue(slot, 6)) {
                case 5:
                  target = this;
                  targetDist = 0;
                  break;
                case 9:
                  target = null;
                  targetDist = Integer.MAX_VALUE;
                  int counter = HG.getCorpseCount();
                  for (; --counter >= 0;) {
                    Unit corpse;
                    int corpseDist = (corpse = HG.getCorpse(counter)).distanceSq(this);
                    if (targetDist > corpseDist) {
                      targetDist = corpseDist;
                      target = corpse;
                    }
                  }
              }
              switch (skillType) {
                case 2:
                  if (((HG.getEffectValue(slot, 6) == 5) && (this.health >= this.maxHealth)))
                    score = -1;
                  break;
              }
              // A mobile unit loses one point per cell beyond range but keeps at least 1: 44 at 5
              // cells (1920) against a range of 768 loses 3, leaving 41. An immobile unit scores 0
              // instead.
              if (((aoeOrTarget = range * range) < targetDist)) {
                if (mobile)
                  score -= Math.min(score - 1, (GameUtil.sqrt(targetDist) - range) / 384);
                else
                  score = 0;
              }
              if (score > bestScore) {
                bestCommand = 2;
                bestSlot = slot;
                bestRangeMax = aoeOrTarget;
                bestScore = score;
                bestTarget = target;
                bestDistSq = targetDist;
              }
            }
            slotBits >>>= 1;
          }
        }
        if ((this.cooldown == 0)) {
          slotBits = this.flagMask;
          slot = 0;
          for (; slotBits != 0; slot++) {
            if (((slotBits & 0x1) != 0)) {
              // Skills score the mean of skill values 6 and 7, use the same out-of-range penalty,
              // and always target the player. A candidate replaces the current best only when its
              // score is strictly higher, so ties keep the earlier one.
              int min = HG.getSkillValue(slot, 8) * 384;
              int max = HG.getSkillValue(slot, 9) * 384;
              score = (HG.getSkillValue(slot, 6) + HG.getSkillValue(slot, 7)) / 2;
              range = max;
              if (range == 0)
                range = 384;
              targetDist = range * range;
              if (targetDist < distSq) {
                if (mobile)
                  score -= Math.min(score - 1, (GameUtil.sqrt(distSq) - range) / 384);
                else
                  score = 0;
              }
              if (score > bestScore) {
                bestCommand = 3;
                bestSlot = slot;
                bestRangeMin = min * min;
                bestRangeMax = targetDist;
                bestScore = score;
                bestTarget = HG.player;
                bestDistSq = distSq;
              }
            }
            slotBits >>>= 1;
          }
        }
        if (bestCommand != -1) {
          // The best target must lie strictly between the minimum and maximum squared ranges and
          // be in line of sight, or the unit chases (state 5 with the window stored) or, if
          // immobile, falls back to state 2.
          if (bestRangeMax > bestDistSq && (bestRangeMin < bestDistSq) && HG.hasLineOfSight(this.cellX, this.cellY, bestTarget.cellX, bestTarget.cellY)) {
            switch (bestCommand) {
              case 1:
                this.setFacing(HG.directionBetween(this.posX, this.posY, bestTarget.posX, bestTarget.posY));
                this.owner = bestTarget;
                this.command((byte)bestCommand, bestSlot);
                this.performAction(bestCommand, bestSlot);
                break;
              case 2:
                this.selectedIndex = -1;
                this.assignTarget(bestSlot, bestTarget);
                break;
              case 3:
                this.setFacing(HG.directionBetween(this.posX, this.posY, bestTarget.posX, bestTarget.posY));
                this.owner = bestTarget;
                this.command((byte)bestCommand, bestSlot);
                this.performAction(bestCommand, bestSlot);
                switch (HG.getSkillValue(bestSlot, 2)) {
                  case 0:
                  case 1:
                    return;
                }
                // Skills whose type is not 0 or 1 repeat through state 9, with a budget of skill
                // value 4 times value 11.
                this.storedParam = HG.getSkillValue(bestSlot, 4) * HG.getSkillValue(bestSlot, 11);
                this.setState(9);
                break;
              case 10:
                int distX = HG.player.posX - this.posX;
                int distY = HG.player.posY - this.posY;
                int distance = GameUtil.sqrt(distX * distX + distY * distY);
                int speed = this.getSpeed() << 1;
                this.velX = (short)(speed * distX / distance);
                this.velY = (short)(speed * distY / distance);
                this.setFacing(HG.directionBetween(0, 0, distX, distY));
                this.setState(11);
                return;
              default:
                return;
            }
            return;
          }
          if (mobile) {
            this.setState(5);
            this.owner = bestTarget;
            this.timer = bestRangeMax;
            this.storedParam = bestRangeMin;
            return;
          } else
            this.setState(2);
          return;
        }
        // With no candidate, flag 16777216 allows a close attack within one and a half cells;
        // otherwise the unit chases.
        if (((this.flags & 16777216) != 0)) {
          if (distSq < 331776) {
            this.setFacing(HG.directionBetween(this.posX, this.posY, HG.player.posX, HG.player.posY));
            this.command((byte)0, bestSlot);
            this.performAction(0, -1);
          } else if (mobile) {
            this.setState(5);
            this.owner = bestTarget;
            this.timer = bestRangeMax;
            this.storedParam = bestRangeMin;
          } else
            this.setState(2);
          return;
        }
        if (mobile)
          break;
        this.setState(2);
        return;
      default:
        return;
    }
  }

  /**
   * Scores each direction, except the reverse of the current facing, by the cells toward the
   * target rounded up. Outside fleeing, non-opposite directions get 2 more and the current facing
   * 1 more. Suppose the unit at (0, 0) faces 1, the target is at (1000, -200) and the ideal
   * direction is 1: direction 1 scores 3 + 2 + 1 = 6, direction 0 scores 1 + 2 = 3, direction 2
   * scores 0 + 2 = 2, and direction 3 is skipped.
   */
  public final int chooseDirection(int targetX, int targetY, boolean fleeing) {
    int bestDirection = 0;
    int idealDirection = HG.directionBetween(this.posX, this.posY, targetX, targetY);
    int oppositeDirection = idealDirection + 2;
    oppositeDirection %= 4;
    int tryDirection = 0;
    int opposite = this.facing + 2;
    opposite %= 4;
    int moveSpeed = this.getSpeed();
    // one score byte per direction; the highest scoring direction is tried first
    int directionScores = 0;
    int direction = 4;
    for (; --direction >= 0;) {
      if (direction == opposite)
        continue;
      int score = 0;
      switch (direction) {
        case 0:
          score = (this.posY - targetY + 384 - 1) / 384;
          break;
        case 1:
          score = (targetX - this.posX + 384 - 1) / 384;
          break;
        case 2:
          score = (targetY - this.posY + 384 - 1) / 384;
          break;
        case 3:
          score = (this.posX - targetX + 384 - 1) / 384;
          break;
      }
      if (fleeing) {
        if (direction == idealDirection)
          score += 2;
        if (score <= 0)
          score = 0;
      } else {
        if (direction == idealDirection)
          score += 2;
        else if (direction != oppositeDirection)
          score += 2;
        if (score < 0)
          score = 0;
        if (direction == this.facing)
          score += 1;
      }
      if (score > 255)
        score = 255;
      directionScores |= (score << (direction << 3));
    }
    if (directionScores == 0)
      directionScores = 1 << (idealDirection << 3);
    for (; directionScores != 0;) {
      int highestScore = 0;
      for (direction = 4; --direction >= 0;) {
        int directionScore;
        if (highestScore < (directionScore = (directionScores >>> (direction << 3)) & 255)) {
          highestScore = directionScore;
          tryDirection = direction;
        }
      }
      // Moving away from the target is tried at half speed, and the velocity is clipped so the
      // unit does not overshoot the target on that axis.
      int velX = (tryDirection == oppositeDirection) ? (moveSpeed / 2) : moveSpeed;
      int velY = velX;
      velX *= HG.directionDeltaX(tryDirection);
      velY *= HG.directionDeltaY(tryDirection);
      int distX = targetX - this.posX;
      int distY = targetY - this.posY;
      switch (tryDirection) {
        case 0:
          if ((velY < distY) && (distY < 0))
            velY = distY;
          break;
        case 1:
          if ((velX > distX) && (distX > 0))
            velX = distX;
          break;
        case 2:
          if ((velY > distY) && (distY > 0))
            velY = distY;
          break;
        case 3:
          if ((velX < distX) && (distX < 0))
            velX = distX;
          break;
      }
      // Returns 3 when the successful move went directly away from the target, and 2 when the
      // ideal direction had already failed, whether or not a later direction worked. It returns 0
      // when the first successful try was not in the ideal direction's place.
      if ((this.moveToward(velX, velY)))
        return (tryDirection == oppositeDirection) ? 3 : bestDirection;
      if (tryDirection == idealDirection)
        bestDirection = 2;
      directionScores &= ~(255 << (tryDirection << 3));
    }
    return bestDirection;
  }

  /**
   * Only nonnegative tile ids reload the type, from template tileId + 1. Any error is swallowed
   * and leaves the current type in place.
   */
  public final void restore() {
    try {
      if ((this.tileId) >= 0) {
        this.setTypeIndex(GameUtil.getTemplateType(1 + this.tileId));
        GameUtil.closeEntry();
      }
    } catch (Throwable exception) {}
  }

  /**
   * The field order here must match readUnitState exactly: level, health and energy, 9 stats, 8
   * modifiers, slotMask, 6 cooldowns, flagMask, 15 charge and reserve pairs, items, lastSlot,
   * lastCommand, then the selected item code.
   */
  public final void writeUnitState(DataOutputStream stream) throws IOException {
    stream.writeByte(this.level);
    stream.writeShort(this.health);
    stream.writeShort(this.maxHealth);
    // Energy, charges and reserves are static, so this saves the shared pools. Needs cooldowns to
    // be non-null.
    stream.writeShort(energy);
    stream.writeShort(maxEnergy);
    for(int i = 0; i < 9; i++) stream.writeInt(this.stats[i]);
    for(int i = 0; i < 8; i++) stream.writeShort(this.modifiers[i]);
    stream.writeShort(this.slotMask);
    for(int i = 0; i < 6; i++) stream.writeShort(this.cooldowns[i]);
    stream.writeShort(this.flagMask);
    for(int i = 0; i < 15; i++) {
      stream.writeShort(charges[i]);
      stream.writeShort(reserves[i]);
    }
    stream.writeShort(this.items.size());
    for(int i = 0; i < this.items.size(); i++) ((Item)this.items.elementAt(i)).write(stream);
    stream.writeByte(lastSlot);
    stream.writeByte(lastCommand);
    // -1 marks that no item is equipped.
    stream.writeShort(HG.equippedItem == null ? -1 : HG.equippedItem.code);
  }

  public static Unit readUnitState(DataInputStream stream) throws IOException {
    // Creates a fresh unit and overwrites the static energy, charges and reserves with the saved
    // values. lastTarget is not saved, so it keeps its current value.
    Unit unit = new Unit((byte)2, 0, 0);
    unit.level = stream.readByte();
    unit.health = stream.readShort();
    unit.maxHealth = stream.readShort();
    energy = stream.readShort();
    maxEnergy = stream.readShort();
    unit.model = 80;
    unit.stats = new int[9];
    unit.items = new Vector();
    unit.slots = new Item[5];
    unit.modifiers = new short[8];
    unit.effectiveModifiers = new short[8];
    unit.cooldowns = new int[6];
    for(int i = 0; i < 9; i++) unit.stats[i] = stream.readInt();
    for(int i = 0; i < 8; i++) unit.modifiers[i] = stream.readShort();
    unit.slotMask = stream.readShort();
    // Read back unsigned, so cooldowns of 0 to 65535 ms survive the round trip.
    for(int i = 0; i < 6; i++) unit.cooldowns[i] = stream.readUnsignedShort();
    unit.flagMask = stream.readShort();
    if (charges == null) charges = new int[15];
    if (reserves == null) reserves = new int[15];
    for(int i = 0; i < 15; i++) {
      charges[i] = stream.readShort();
      reserves[i] = stream.readShort();
    }
    short count = stream.readShort();
    unit.items.removeAllElements();
    unit.items.ensureCapacity(count);
    for(int i = 0; i < count; i++) {
      Item item = HG.readItem(stream);
      unit.items.addElement(item);
    }
    unit.setTypeIndex(1);
    // Runs before any item is equipped, so all five palette slots are first set to the empty
    // marker.
    unit.refreshSlots();
    unit.recalculateStats();
    // The first byte is the saved lastSlot and the second the saved command. Replaying them
    // through command restores the command memory and the palette.
    byte param = stream.readByte();
    unit.command(stream.readByte(), param);
    int size;
    Item item;
    HG.equippedItem = null;
    int selected = stream.readShort();
    // Matches the saved code against the restored items from the end. A code of -1 or one that is
    // not found leaves nothing equipped.
    for(size = unit.items.size(); --size >= 0; ) {
      if((item = (Item)unit.items.elementAt(size)).code == selected) {
        HG.equippedItem = item;
        break;
      }
    }
    unit.refreshActionSlots();
    return unit;
  }
}
