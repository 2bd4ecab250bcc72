/*
 * Resolves one round of a turn-based fight between a single hero and a group of copied enemy
 * units, and writes the outcome into Command2 messages. pickRandomItems or readItemList builds the
 * enemy UnitGroup from RiskScene.actorsById and resets the shared pendingTurns counter.
 * buildBattleResults then copies both sides, orders the living units by attribute 15 and runs each
 * action through applyAttackEffects, applySkillEffects or applyItemEffects. It then applies
 * per-turn modifier ticks, writes a second snapshot, and adds an end command when the hero or
 * every enemy is down or an escape worked. pendingTurns carries over between rounds, so rounds
 * must go through the same class state.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Battle action resolution logic.
 */
public final class BattleResolver {

	/** Number of turns the acting unit still skips after using a skill. */
	private static int pendingTurns = 0;

	/**
	 * Pick random units from the game's actorsById map.
	 */
	public static UnitGroup pickRandomItems() {
		// The number of units is MainMIDlet.random(2) + 1, and each unit is an independent draw,
		// so the same actor can be copied more than once.
		int count = MainMIDlet.random(2) + 1;
		// Starting a new enemy group clears any turns still being skipped from an earlier battle.
		pendingTurns = 0;
		UnitGroup group = new UnitGroup();
		int total = RiskScene.actorsById.size();
		for (int i = 0; i < count; i++) {
			// pick is a position in the enumeration order of actorsById, not a key; the inner loop
			// walks the keys until it reaches that position.
			int pick = MainMIDlet.random(total);
			Enumeration keys = RiskScene.actorsById.keys();
			int idx = 0;
			while (keys.hasMoreElements()) {
				if (pick == idx) {
					// nextElement is consumed here only when the positions match; on other
					// positions the key is skipped at the bottom of the loop, so idx and the
					// enumeration stay in step.
					BattleUnit source = (BattleUnit) RiskScene.actorsById.get(keys.nextElement());
					BattleUnit copy = (BattleUnit) source.copy();
					// groupCode is numbered from 1 in insertion order, which buildBattleResults
					// relies on when it looks units up with findByGroup or with get(membIds - 1).
					copy.groupCode = i + 1;
					group.addUnit(copy);
					break;
				}
				keys.nextElement();
				idx++;
			}
		}
		return group;
	}

	/**
	 * Read a unit list from the stream.
	 * Format: [count] [id:int, groupCode:int]*
	 */
	public static UnitGroup readItemList(DataInputStream data) {
		// The shared skip counter is reset here too, so either way of building an enemy group
		// starts a battle with no skipped turns.
		pendingTurns = 0;
		try {
			// Expects a count followed by that many id and groupCode pairs, all ints; each id is
			// boxed into an Integer to match the map's key type.
			int count = data.readInt();
			UnitGroup group = new UnitGroup();
			for (int i = 0; i < count; i++) {
				Integer id = new Integer(data.readInt());
				// An id missing from actorsById makes get return null and the copy call then
				// throws; the catch below turns that, like any read error, into a null result
				// instead of a partial group.
				BattleUnit source = (BattleUnit) RiskScene.actorsById.get(id);
				BattleUnit copy = (BattleUnit) source.copy();
				copy.groupCode = data.readInt();
				group.addUnit(copy);
			}
			return group;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Execute a battle round and produce the result commands.
	 */
	public static Command2[] buildBattleResults(final Command2 battleData, UnitGroup[] units) {
		Command2 partyRslt = null;
		Command2 npcRslt = null;

		// Both sides are copied so the round works on its own units. Only the first unit of
		// units[0] is taken, cast to HeroView, and its mover is set to the new group by hand
		// because it is added straight to the units vector.
		UnitGroup[] groups = new UnitGroup[2];
		groups[0] = new UnitGroup();
		groups[0].units.addElement((HeroView) units[0].get(0).copy());
		groups[0].get(0).mover = groups[0];
		groups[1] = new UnitGroup();
		for(int i=0; i<units[1].units.size(); i++)
			groups[1].addUnit(units[1].get(i).copy());

		// b_escape, skill and card are declared outside the try because the end checks and the
		// writing steps after the action loop read them.
		boolean b_escape = false;
		Skill skill = null;
		Card card = null;

		try
		{
			// order by attribute 15, highest first
			Vector combatOrder = new Vector();
			// The hero is always placed first, even when its attribute 2 is not positive; enemies
			// join only while their attribute 2 is above zero.
			combatOrder.addElement(groups[0].get(0));
			for(int i=0; i<groups[1].units.size(); i++)
			{
				BattleUnit currUnit = (BattleUnit)groups[1].units.elementAt(i);
				if(currUnit.state.getAttribute(2) > 0)
				{
					// Insertion sort by attribute 15, highest first: a unit goes before the first
					// entry with a strictly lower value, otherwise to the end, so ties keep the
					// earlier entry in front. Example: hero 50, enemy A 60, enemy B 50 gives A,
					// hero, B. The list already holds the hero, so the loop always runs.
					for(int j=0; j<combatOrder.size(); j++)
					{
						Npc existingUnit = (Npc)combatOrder.elementAt(j);
						if(existingUnit.state.getAttribute(15) < currUnit.state.getAttribute(15))
						{
							combatOrder.insertElementAt(currUnit, j);
							break;
						}
						else if(j == combatOrder.size()-1)
						{
							combatOrder.addElement(currUnit);
							break;
						}
					}
				}
			}

			DataBuffer data = new DataBuffer();
			DataOutputStream out = data.output;
			// Party result layout: unit count, then for each ordered unit either -1 for no action,
			// or group code, level, pending changes, state, and an action block whose shape
			// depends on type.
			out.writeInt(combatOrder.size());

			for(int i=0; i<combatOrder.size(); i++)
			{
				Npc myUnit = (Npc)combatOrder.elementAt(i);
				boolean b_skipped = false;
				Npc[] targets = null;
				int type = 0;
				int[] results = null;

				// A unit carrying a modifier of type 21 loses its action, and its type 21
				// countdowns drop by one here, because tickEffects skips type 21 when it
				// decrements durations.
				if(hasFlagEffect(myUnit))
				{
					for (int k = 0; k < myUnit.state.modifiers.length; ++k)
						if(myUnit.state.modifiers[k][0] == 21)
							myUnit.state.modifiers[k][2] -= 1;
					out.writeInt(-1);
				}
				else if(myUnit.state.getAttribute(2) > 0)
				{
					// Units whose mover has a positive code act on the command in battleData; the
					// rest fall through to a basic attack on the hero in groups[0].
					if(myUnit.mover.getCode() > 0)
					{
						// While pendingTurns is above zero the commanded unit writes -1 and does
						// nothing; the counter was set from stats[5] of the last skill used and
						// drops by one per skipped round.
						if(pendingTurns > 0)
						{
							pendingTurns--;
							b_skipped = true;
							out.writeInt(-1);
						}
						else
						{
							// The payload is read in order, so each case must read exactly the
							// ints written for that category.
							DataInputStream cmdData = battleData.payload.input;
							switch (battleData.category) {
							case 6: // attack
								type = 6;
								int target = cmdData.readInt();
								// With morale 2 the attack hits the first two enemies, but only
								// when both exist and have attribute 2 above zero; otherwise the
								// single target is found by the group code read from the command.
								if(((Role)myUnit.state).morale == 2)
								{
									if(groups[1].units.size() > 1 && groups[1].get(0).state.getAttribute(2) > 0 && groups[1].get(1).state.getAttribute(2) > 0)
									{
										targets = new Npc[2];
										targets[0] = groups[1].get(0);
										targets[1] = groups[1].get(1);
									}
									else
									{
										targets = new Npc[1];
										targets[0] = groups[1].findByGroup(target);
									}
								}
								else
								{
									targets = new Npc[1];
									targets[0] = groups[1].findByGroup(target);
								}

								results = applyAttackEffects(myUnit, targets);
								break;
							case 7: // skill
								type = 7;
								int catn = cmdData.readInt();
								int membId = cmdData.readInt();
								int idx = cmdData.readInt();
								// The skill is looked up by index on the player's data, and its
								// stats[5] becomes the number of following rounds this unit skips.
								skill = MainMIDlet.canvas.player.getData().findStatus(idx);
								pendingTurns = skill.stats[5];

								// catn 0 targets a member of the hero's group by id; catn 1
								// targets enemies, hitting the first two when stats[4] is above 1
								// and both are alive, otherwise the enemy with the given group
								// code.
								if(catn == 0) {
									targets = new Npc[1];
									targets[0] = groups[0].findById(membId);
								}
								else if(catn == 1){
									if(skill.stats[4] > 1 && groups[1].units.size() > 1 && groups[1].get(0).state.getAttribute(2) > 0 && groups[1].get(1).state.getAttribute(2) > 0)
									{
										targets = new Npc[2];
										targets[0] = groups[1].get(0);
										targets[1] = groups[1].get(1);
									}
									else
									{
										targets = new Npc[1];
										targets[0] = groups[1].findByGroup(membId);
									}
								}

								results = applySkillEffects(skill, myUnit, targets, catn);
								break;
							case 8: // item
								type = 8;
								int catns = cmdData.readInt();
								int membIds = cmdData.readInt();
								int index = cmdData.readInt();
								// The card is found in the bag by index and copied; catns 0
								// targets the hero, catns 1 the enemy at position membIds - 1,
								// which matches the 1-based groupCode set when the group was
								// built.
								card = ((Card)MainMIDlet.canvas.player.getData().bag.findById(index, 1, 0).getOwner()).copy();
								switch (catns) {
								case 0:
									targets = new Npc[1];
									targets[0] = groups[0].get(0);
									break;
								case 1:
									targets = new Npc[1];
									targets[0] = groups[1].get(membIds-1);
									break;
								default:
									break;
								}

								// applyItemEffects puts the card's effects on the acting unit,
								// once for each entry in targets.
								applyItemEffects(card, myUnit, targets);
								break;
							case 9: // escape
								type = 9;
								// Escape succeeds unless attribute 0 is above 10 and
								// MainMIDlet.random(100) returns 30 or more. Example: attribute 0
								// of 8 always escapes; attribute 0 of 15 escapes only when the
								// roll is below 30.
								b_escape = !(myUnit.state.getAttribute(0) > 10 && MainMIDlet.random(100) >= 30);
								break;
							default:
								break;
							}
						}
					}
					else
					{
						// Once the commanded unit has escaped, enemies later in the order write -1
						// and skip; enemies earlier in the order have already attacked.
						if(b_escape)
						{
							out.writeInt(-1);
							continue;
						}
						type = 6;
						targets = new Npc[1];
						targets[0] = groups[0].get(0);
						results = applyAttackEffects(myUnit, targets);
					}

					// A skipped turn has already written its -1 marker, so nothing more is written
					// for it.
					if(!b_skipped)
					{
						// The actor block is group code, level, pending change triplets, then the
						// saved state; pending changes are cleared as they are written, so each is
						// sent once.
						out.writeInt(myUnit.mover.getCode());
						out.writeInt(myUnit.getLevel());

						//attributes
						writeAndClearPending(myUnit, out);
						myUnit.state.save(out);

						// Type 6 and 7 target entries carry the crit flag from results; type 8
						// entries have no flag, and type 9 writes only a signed code.
						switch (type) {
						case 6:
							out.writeInt(type);
							out.writeInt(targets.length);
							for(int j=0; j<targets.length; j++)
							{
								out.writeInt(targets[j].mover.getCode());
								out.writeInt(targets[j].getLevel());
								out.writeInt(results[j]);
								writeAndClearPending(targets[j], out);
								targets[j].state.save(out);
							}
							break;
						case 7:
							out.writeInt(type);
							out.writeUTF(skill.name);
							out.writeUTF(skill.modelKey);
							out.writeInt(targets.length);
							for(int j=0; j<targets.length; j++)
							{
								out.writeInt(targets[j].mover.getCode());
								out.writeInt(targets[j].getLevel());
								out.writeInt(results[j]);
								writeAndClearPending(targets[j], out);
								targets[j].state.save(out);
							}
							break;
						case 8:
							out.writeInt(type);
							out.writeUTF(card.name);
							out.writeInt(targets.length);
							for(int j=0; j<targets.length; j++)
							{
								out.writeInt(targets[j].mover.getCode());
								out.writeInt(targets[j].getLevel());
								writeAndClearPending(targets[j], out);
								targets[j].state.save(out);
							}
							break;
						case 9:
							// The escape block is a single int: 9 when the escape worked, -9 when
							// it failed.
							out.writeInt(b_escape? 9 : -9);
							break;
						default:
							break;
						}
					}
				}
				else
				{
					// Units with attribute 2 at or below zero when their turn comes write -1,
					// including enemies downed earlier in this round.
					out.writeInt(-1);
				}

			}
			// If anything above throws, the stack trace is printed and partyRslt stays null, and
			// that null is still placed in the returned array.
			partyRslt = new Command2((byte) 26, (byte) 10, MainMIDlet.canvas.player.id, 0, data);
			partyRslt.payload.sync();
		}
		catch(Exception e) { e.printStackTrace(); }

		try {
		// First end check, before per-turn effects: hero down writes 1, all enemies down writes 0,
		// escape writes 2, and the round returns without the second snapshot. The hero check comes
		// first, so a round where both sides fall reports 1.
		if((groups[0].get(0).state.getAttribute(2)) <= 0)
		{
			DataBuffer data = new DataBuffer();
			DataOutputStream out = data.output;

			out.writeInt(1);
			Command2 idxRslt = new Command2((byte) 26, (byte) 24, MainMIDlet.canvas.player.id, 0, data);
			return new Command2[]{partyRslt, idxRslt};
		}
		else if(allItemsDepleted(groups[1]))
		{
			DataBuffer data = new DataBuffer();
			DataOutputStream out = data.output;

			out.writeInt(0);
			Command2 idxRslt = new Command2((byte) 26, (byte) 24, MainMIDlet.canvas.player.id, 0, data);
			return new Command2[]{partyRslt, idxRslt};
		}
		else if(b_escape)
		{
			DataBuffer data = new DataBuffer();
			DataOutputStream out = data.output;

			out.writeInt(2);
			Command2 idxRslt = new Command2((byte) 26, (byte) 24, MainMIDlet.canvas.player.id, 0, data);
			return new Command2[]{partyRslt, idxRslt};
		}
		} catch(Exception e) {}

		try {
		DataBuffer data = new DataBuffer();
		DataOutputStream out = data.output;
		// Second snapshot layout: the int 2, the hero group's code, member count 1, hero id,
		// modifiers and player data; then 0, the enemy count and, per enemy, level, modifiers and
		// state.
		out.writeInt(2);

		//group id
		out.writeInt(groups[0].getCode());
		out.writeInt(1);
		HeroView me = (HeroView)groups[0].get(0);
		out.writeInt(me.id);

		//apply per-turn modifiers
		tickEffects(me);

		// Ticks run before the modifiers are written, so written durations are already
		// decremented; removeExpiredModifiers runs only after writing, so a modifier with no turns
		// left is still sent this round.
		writeAndClearStatus(me, out);
		me.state.removeExpiredModifiers();

		me.getData().save(out);

		out.writeInt(0);
		out.writeInt(groups[1].units.size());
		for(int i=0; i<groups[1].units.size(); i++)
		{
			Npc unit = (Npc)groups[1].get(i);

			out.writeInt(unit.getLevel());

			//apply per-turn modifiers
			tickEffects(unit);

			//attributes
			writeAndClearStatus(unit, out);
			unit.state.removeExpiredModifiers();
			unit.state.save(out);
		}
		npcRslt = new Command2((byte) 26, (byte) 11, MainMIDlet.canvas.player.id, 0, data);
		npcRslt.payload.sync();
		} catch(Exception ignored) {}

		try {
		// The end checks are repeated because tickEffects can move attribute 2 of either side
		// across zero; this time the end command follows both snapshots.
		if((groups[0].get(0).state.getAttribute(2)) <= 0)
		{
			DataBuffer data = new DataBuffer();
			DataOutputStream out = data.output;

			out.writeInt(1);
			Command2 idxRslt = new Command2((byte) 26, (byte) 24, MainMIDlet.canvas.player.id, 0, data);
			return new Command2[]{partyRslt, npcRslt, idxRslt};
		}
		else if(allItemsDepleted(groups[1]))
		{
			DataBuffer data = new DataBuffer();
			DataOutputStream out = data.output;

			out.writeInt(0);
			Command2 idxRslt = new Command2((byte) 26, (byte) 24, MainMIDlet.canvas.player.id, 0, data);
			return new Command2[]{partyRslt, npcRslt, idxRslt};
		}
		else if(b_escape)
		{
			DataBuffer data = new DataBuffer();
			DataOutputStream out = data.output;

			out.writeInt(2);
			Command2 idxRslt = new Command2((byte) 26, (byte) 24, MainMIDlet.canvas.player.id, 0, data);
			return new Command2[]{partyRslt, npcRslt, idxRslt};
		}
		} catch(Exception e) {}

		// When no end condition holds, the round returns just the two snapshots and the battle
		// continues.
		return new Command2[]{partyRslt, npcRslt};
	}

	/**
	 * Apply normal attack effects. Returns int[] array of hit results (1=crit, 0=normal).
	 */
	private static int[] applyAttackEffects(Npc myUnit, Npc[] targets)
	{
		// Each target gets its own crit and hit rolls; result stays 0 for both an ordinary hit and
		// a miss.
		int[] result = new int[targets.length];
		for(int j=0; j<targets.length; j++)
		{
			int ran = MainMIDlet.random(10000);
			// Crit chance is attribute 11 out of 10000, so 1500 gives about 15 percent; a crit
			// always lands and skips the hit roll.
			boolean b_crit =  (ran < myUnit.state.getAttribute(11));

			// The share of damage kept is 100 minus a tenth of the target's attribute 8, floored
			// at 25 percent. Example: attribute 8 of 300 keeps 70 percent; 750 or more keeps 25.
			int reduceBonus = targets[j].state.getAttribute(8)/10;
			reduceBonus = 100 - reduceBonus;
			if(reduceBonus < 25) reduceBonus = 25;
			int res_health = 0;

			boolean b_yes;
			if(b_crit)
			{
				// Crit damage is 1.75 times a base roll, with integer division left to right: roll
				// 100 at 70 percent gives 100*7/4 = 175, then 175*70/100 = 122. Any landed blow
				// does at least 1.
				res_health = rollBaseValue(myUnit)*7/4*reduceBonus/100;
				if(res_health <= 0) res_health = 1;
				b_yes = true;
				targets[j].state.addAttribute(2, -res_health);
				result[j] = 1;
			}
			else
			{
				ran = MainMIDlet.random(10000);
				// The hit roll compares MainMIDlet.random(10000) against the attacker's attribute
				// 13 minus the target's attribute 12.
				b_yes = (ran < myUnit.state.getAttribute(13) - targets[j].state.getAttribute(12));
				if(b_yes)
				{
					res_health = rollBaseValue(myUnit)*reduceBonus/100;
					if(res_health <= 0) res_health = 1;
					targets[j].state.addAttribute(2, -res_health);
				}
			}

			// Reactive effects run only when the blow landed, so misses trigger no slots or
			// modifiers.
			if(b_yes)
			{
				//1) target's reactive effects
				if(targets[j].mover.getCode() != 0)
				{
					// Target modifiers of type 23 send part of the damage back: the attacker loses
					// res_health*mod[1]/10000, so 122 damage with 2500 gives 30.
					if(targets[j].state.modifiers != null)
						for (int k = 0; k < targets[j].state.modifiers.length; ++k)
						{
							int[] mod = targets[j].state.modifiers[k];
							switch (mod[0]) {
							case 23:
								myUnit.state.addPendingChange(new int[]{mod[0], -res_health*mod[1]/10000, 0});
								myUnit.state.addAttribute(2, -res_health*mod[1]/10000);
								break;
							default:
								break;
							}
						}

					// Each slot of the target fires when MainMIDlet.random(100) is below its rank,
					// and bit 1 of price picks the branch: bit set with cost 1 lands on the
					// attacker, bit clear with cost other than 1 lands on the target.
					Modifier[] slots = ((Role)targets[j].state).getSlots();
					for(int k=0; k<slots.length; k++)
					{
						boolean b_chance = MainMIDlet.random(100) < slots[k].rank;
						if(!b_chance)
							continue;
						else if((slots[k].price >> 1 & 1) == 1)
						{
							if(slots[k].cost == 1)
							{
								// Duration 0 applies at once; a positive duration is stored as a
								// type, value, duration modifier instead. Both record a pending
								// change so the result message shows it.
								if(slots[k].duration == 0)
								{
									// Types 25 and 26 scale by the unit's attribute 4 or 5 and add
									// to attribute 2 or 3; attribute 4 of 1000 with value 500 adds
									// 50.
									switch (slots[k].type) {
									case 23:
										myUnit.state.addAttribute(2, -res_health*slots[k].value/10000);
										myUnit.state.addPendingChange(new int[]{slots[k].type, -res_health*slots[k].value/10000, 0});
										break;
									case 25:
										int heal = myUnit.state.getAttribute(4)*slots[k].value/10000;
										myUnit.state.addAttribute(2, heal);
										myUnit.state.addPendingChange(new int[]{slots[k].type, heal, slots[k].duration});
										break;
									case 26:
										int recover = myUnit.state.getAttribute(5)*slots[k].value/10000;
										myUnit.state.addAttribute(3, recover);
										myUnit.state.addPendingChange(new int[]{slots[k].type, recover, slots[k].duration});
										break;
									default:
										myUnit.state.addAttribute(slots[k].type, slots[k].value);
										myUnit.state.addPendingChange(new int[]{slots[k].type, slots[k].value, slots[k].duration});
										break;
									}
								}
								else
								{
									myUnit.state.addModifiers(new int[][]{{slots[k].type, slots[k].value, slots[k].duration}});
									myUnit.state.addPendingChange(new int[]{slots[k].type, slots[k].value, slots[k].duration});
								}
							}
						}
						else if(slots[k].cost != 1)
						{
							if(slots[k].duration == 0)
							{
								switch (slots[k].type) {
								case 25:
									int heal = targets[j].state.getAttribute(4)*slots[k].value/10000;
									targets[j].state.addAttribute(2, heal);
									targets[j].state.addPendingChange(new int[]{slots[k].type, heal, 0});
									break;
								case 26:
									int recover = targets[j].state.getAttribute(5)*slots[k].value/10000;
									targets[j].state.addAttribute(3, recover);
									targets[j].state.addPendingChange(new int[]{slots[k].type, recover, slots[k].duration});
									break;
								default:
									targets[j].state.addAttribute(slots[k].type, slots[k].value);
									targets[j].state.addPendingChange(new int[]{slots[k].type, slots[k].value, 0});
									break;
								}
							}
							else
							{
								targets[j].state.addModifiers(new int[][]{{slots[k].type, slots[k].value, slots[k].duration}});
								targets[j].state.addPendingChange(new int[]{slots[k].type, slots[k].value, slots[k].duration});
							}
						}
					}
				}

				//2) attacker's effects
				if(myUnit.mover.getCode() != 0)
				{
					// Attacker modifiers of type 24 return part of the damage dealt to the
					// attacker's attribute 2, by res_health*mod[1]/10000.
					if(myUnit.state.modifiers != null)
						for (int m = 0; m < myUnit.state.modifiers.length; ++m)
						{
							int[] mod = myUnit.state.modifiers[m];
							switch (mod[0]) {
							case 24:
								myUnit.state.addPendingChange(new int[]{mod[0], res_health*mod[1]/10000, 0});
								myUnit.state.addAttribute(2, res_health*mod[1]/10000);
								break;
							default:
								break;
							}
						}

					// The attacker's slots use the reverse rule: bit 1 of price set with cost
					// other than 1 affects the attacker, bit clear with cost 1 affects the target.
					// Type 24 here scales by the damage dealt.
					Modifier[] slots = ((Role)myUnit.state).getSlots();
					for(int m=0; m<slots.length; m++)
					{
						boolean b_chance = MainMIDlet.random(100) < slots[m].rank;
						if(!b_chance)
							continue;
						else if((slots[m].price >> 1 & 1) == 1)
						{
							if(slots[m].cost != 1)
							{
								if(slots[m].duration == 0)
								{
									switch (slots[m].type) {
									case 24:
										myUnit.state.addAttribute(2, res_health*slots[m].value/10000);
										myUnit.state.addPendingChange(new int[]{slots[m].type, res_health*slots[m].value/10000, 0});
										break;
									case 25:
										int heal = myUnit.state.getAttribute(4)*slots[m].value/10000;
										myUnit.state.addAttribute(2, heal);
										myUnit.state.addPendingChange(new int[]{slots[m].type, heal, 0});
										break;
									case 26:
										int recover = myUnit.state.getAttribute(5)*slots[m].value/10000;
										myUnit.state.addAttribute(3, recover);
										myUnit.state.addPendingChange(new int[]{slots[m].type, recover, 0});
										break;
									default:
										myUnit.state.addAttribute(slots[m].type, slots[m].value);
										myUnit.state.addPendingChange(new int[]{slots[m].type, slots[m].value, 0});
										break;
									}
								}
								else
								{
									myUnit.state.addModifiers(new int[][]{{slots[m].type, slots[m].value, slots[m].duration}});
									myUnit.state.addPendingChange(new int[]{slots[m].type, slots[m].value, slots[m].duration});
								}
							}
						}
						else if(slots[m].cost == 1)
						{
							if(slots[m].duration == 0)
							{
								switch (slots[m].type) {
								case 25:
									targets[j].state.addAttribute(2, targets[j].state.getAttribute(4)*slots[m].value/10000);
									targets[j].state.addPendingChange(new int[]{slots[m].type, targets[j].state.getAttribute(4)*slots[m].value/10000, 0});
									break;
								case 26:
									targets[j].state.addAttribute(3, targets[j].state.getAttribute(5)*slots[m].value/10000);
									targets[j].state.addPendingChange(new int[]{slots[m].type, targets[j].state.getAttribute(5)*slots[m].value/10000, 0});
									break;
								default:
									targets[j].state.addAttribute(slots[m].type, slots[m].value);
									targets[j].state.addPendingChange(new int[]{slots[m].type, slots[m].value, 0});
									break;
								}
							}
							else
							{
								targets[j].state.addModifiers(new int[][]{{slots[m].type, slots[m].value, slots[m].duration}});
								targets[j].state.addPendingChange(new int[]{slots[m].type, slots[m].value, slots[m].duration});
							}
						}
					}
				}
			}
		}
		// The flags line up with targets by index and become the results entries written by
		// buildBattleResults.
		return result;
	}

	/**
	 * Apply skill effects. Returns int[] array of hit results (1=crit, 0=normal).
	 */
	private static int[] applySkillEffects(Skill skill, Npc myUnit, Npc[] targets, int catn)
	{
		int[] result = new int[targets.length];
		try
		{
			// Attribute 9 is added to damage for skill types 0 and 2 and is the base amount for
			// type 2 effects.
			int talent = myUnit.state.getAttribute(9);
			int res_health = 0;
			for(int j=0; j<targets.length; j++)
			{
				int ran = MainMIDlet.random(10000);
				// Skill crit chance adds critBonus to attribute 11; the kept share uses the
				// target's attribute 10 instead of 8, with the same 25 percent floor.
				boolean b_crit =  (ran < (myUnit.state.getAttribute(11)+skill.critBonus));
				int reduceBonus = targets[j].state.getAttribute(10)/10;
				reduceBonus = 100 - reduceBonus;
				if(reduceBonus < 25) reduceBonus = 25;

				boolean b_yes = true;
				switch (skill.skillType) {
				case 0:
					// Type 0 scales a base roll by attackBonus percent before adding attribute 9;
					// type 2 uses baseDamage in place of the roll. Example: roll 100, attackBonus
					// 150, attribute 9 of 20, 70 percent kept gives (150+20)*70/100 = 119.
					res_health = (rollBaseValue(myUnit)*skill.attackBonus/100+talent)*reduceBonus/100;
					// The hit chance is scaled by getLevelDiffFactor; a crit still deals 1.75
					// times damage when this roll fails, but b_yes stays false, so the minimum of
					// 1 and all follow-up effects are skipped.
					b_yes = MainMIDlet.random(10000) < (myUnit.state.getAttribute(13)-targets[j].state.getAttribute(12))*getLevelDiffFactor(myUnit, targets[j])/100;
					if(b_crit)
					{
						res_health = res_health*7/4;
						result[j] = 1;
					}
					else if(!b_yes)
						res_health = 0;
					if(b_yes && res_health <= 0) res_health = 1;
					targets[j].state.addAttribute(2, -res_health);
					break;
				case 2:
					res_health = (skill.baseDamage+talent)*reduceBonus/100;
					b_yes = MainMIDlet.random(10000) < (myUnit.state.getAttribute(13)-targets[j].state.getAttribute(12))*getLevelDiffFactor(myUnit, targets[j])/100;
					if(b_crit)
					{
						res_health = res_health*7/4;
						result[j] = 1;
					}
					else if(!b_yes)
						res_health = 0;
					if(b_yes && res_health <= 0) res_health = 1;
					targets[j].state.addAttribute(2, -res_health);
					break;
				default:
					break;
				}

				//attack effects
				if(b_yes)
				{
					// Each skill effect fires when MainMIDlet.random(100) is not above its rank.
					// Level 1 effects apply directly; level 2 effects put other effects of the
					// same skill onto a unit.
					if(skill.items != null && skill.items.length > 0)
					{
						for (int k = 0; k < skill.items.length; k++) {
							Modifier eff = skill.items[k];
							ran = MainMIDlet.random(100);
							if(ran > eff.rank) continue;
							switch (eff.level) {
							case 1:
								// A positive duration stores the effect as a modifier; bit 1 of
								// price sends it to the caster, otherwise to the current target.
								if(eff.duration > 0)
								{
									if((eff.price >> 1 & 1) == 1)
									{
										myUnit.state.addModifier(eff);
										myUnit.state.addPendingChange(new int[]{eff.type, eff.value, eff.duration});
									}
									else
									{
										targets[j].state.addModifier(eff);
										targets[j].state.addPendingChange(new int[]{eff.type, eff.value, eff.duration});
									}
								}
								else
								{
									if((eff.price >> 1 & 1) == 1)
									{
										switch (eff.type) {
										case 2:
											// A positive value adds attribute 9 plus the value;
											// otherwise attribute 9 is subtracted and the value
											// added. On the caster the loss is capped to leave 1:
											// attribute 9 of 20, value -30 and attribute 2 of 40
											// gives -50, capped to -39.
											int exp;
											if(eff.value > 0)
												exp = myUnit.state.getAttribute(9)+eff.value;
											else
											{
												exp = -myUnit.state.getAttribute(9)+eff.value;
												// never drop own health below 1
												if(-exp >= myUnit.state.getAttribute(2))
													exp = -(myUnit.state.getAttribute(2)-1);
											}
											myUnit.state.addAttribute(2, exp);
											myUnit.state.addPendingChange(new int[]{eff.type, exp, 0});
											break;
										case 24:
											// Type 24 on the caster returns a share of the damage
											// only for enemy targets (catn 1); 119 damage with
											// 5000 gives 59.
											if(catn == 1)
											{
												myUnit.state.addAttribute(2, res_health*eff.value/10000);
												myUnit.state.addPendingChange(new int[]{eff.type, res_health*eff.value/10000, 0});
											}
											break;
										case 25:
											int heal = myUnit.state.getAttribute(4)*eff.value/10000;
											myUnit.state.addAttribute(2, heal);
											myUnit.state.addPendingChange(new int[]{eff.type, heal, 0});
											break;
										case 26:
											int recover = myUnit.state.getAttribute(5)*eff.value/10000;
											myUnit.state.addAttribute(3, recover);
											myUnit.state.addPendingChange(new int[]{eff.type, recover, 0});
											break;
										default:
											myUnit.state.addAttribute(eff.type, eff.value);
											myUnit.state.addPendingChange(new int[]{eff.type, eff.value, 0});
											break;
										}
									}
									else
									{
										switch (eff.type) {
										case 2:
											// On the target the type 2 amount has no cap, so it
											// can take attribute 2 to zero or below.
											int exp;
											if(eff.value > 0)
												exp = myUnit.state.getAttribute(9)+eff.value;
											else
												exp = -myUnit.state.getAttribute(9)+eff.value;
											targets[j].state.addAttribute(2, exp);
											targets[j].state.addPendingChange(new int[]{eff.type, exp, 0});
											break;
										case 25:
											int heal = targets[j].state.getAttribute(4)*eff.value/10000;
											targets[j].state.addAttribute(2, heal);
											targets[j].state.addPendingChange(new int[]{eff.type, heal, 0});
											break;
										case 26:
											int recover = targets[j].state.getAttribute(5)*eff.value/10000;
											targets[j].state.addAttribute(3, recover);
											targets[j].state.addPendingChange(new int[]{eff.type, recover, 0});
											break;
										default:
											targets[j].state.addAttribute(eff.type, eff.value);
											targets[j].state.addPendingChange(new int[]{eff.type, eff.value, 0});
											break;
										}
									}
								}
								break;
							case 2:
								// links to the effect whose type is this type minus 10000
								for (int m = 0; m < skill.items.length; m++) {
									// Example: an effect of type 10005 with cost 2 puts every type
									// 5 effect of this skill on the caster; any other cost puts
									// them on the target.
									if(skill.items[m].type == (eff.type-10000))
									{
										if(eff.cost == 2)
											myUnit.state.addModifier(skill.items[m]);
										else
											targets[j].state.addModifier(skill.items[m]);
									}
								}
								break;
							default:
								break;
							}
						}
					}

					//self effects
					if(myUnit.mover.getCode() != 0)
					{
						// Damage-based returns from type 24, and slot effects aimed at the target,
						// apply only to enemy targets (catn 1). Slots with a positive duration add
						// modifiers here without a pending change.
						if(myUnit.state.modifiers != null && catn == 1)
							for (int k = 0; k < myUnit.state.modifiers.length; ++k)
							{
								int[] mod = myUnit.state.modifiers[k];
								switch (mod[0]) {
								case 24:
									myUnit.state.addPendingChange(new int[]{mod[0], res_health*mod[1]/10000, 0});
									myUnit.state.addAttribute(2, res_health*mod[1]/10000);
									break;
								default:
									break;
								}
							}

						Modifier[] slots = ((Role)myUnit.state).getSlots();
						for(int k=0; k<slots.length; k++)
						{
							ran = MainMIDlet.random(100);
							boolean b_chance = ran < slots[k].rank;
							if(!b_chance)
								continue;
							else if((slots[k].price >> 1 & 1) == 1)
							{
								if(slots[k].cost != 1)
								{
									if(slots[k].duration == 0)
									{
										switch (slots[k].type) {
										case 24:
											myUnit.state.addAttribute(2, res_health*slots[k].value/10000);
											myUnit.state.addPendingChange(new int[]{slots[k].type, res_health*slots[k].value/10000, 0});
											break;
										case 25:
											int heal = myUnit.state.getAttribute(4)*slots[k].value/10000;
											myUnit.state.addAttribute(2, heal);
											myUnit.state.addPendingChange(new int[]{slots[k].type, heal, 0});
											break;
										case 26:
											int recover = myUnit.state.getAttribute(5)*slots[k].value/10000;
											myUnit.state.addAttribute(3, recover);
											myUnit.state.addPendingChange(new int[]{slots[k].type, recover, 0});
											break;
										default:
											myUnit.state.addAttribute(slots[k].type, slots[k].value);
											myUnit.state.addPendingChange(new int[]{slots[k].type, slots[k].value, 0});
											break;
										}
									}
									else
									{
										myUnit.state.addModifiers(new int[][]{{slots[k].type, slots[k].value, slots[k].duration}});
									}
								}
							}
							else if(slots[k].cost == 1 && catn == 1)
							{
								if(slots[k].duration == 0)
								{
									switch (slots[k].type) {
									case 25:
										targets[j].state.addAttribute(2, targets[j].state.getAttribute(4)*slots[k].value/10000);
										targets[j].state.addPendingChange(new int[]{slots[k].type, targets[j].state.getAttribute(4)*slots[k].value/10000, 0});
										break;
									case 26:
										targets[j].state.addAttribute(3, targets[j].state.getAttribute(5)*slots[k].value/10000);
										targets[j].state.addPendingChange(new int[]{slots[k].type, targets[j].state.getAttribute(5)*slots[k].value/10000, 0});
										break;
									default:
										targets[j].state.addAttribute(slots[k].type, slots[k].value);
										targets[j].state.addPendingChange(new int[]{slots[k].type, slots[k].value, 0});
										break;
									}
								}
								else
								{
									targets[j].state.addModifiers(new int[][]{{slots[k].type, slots[k].value, slots[k].duration}});
								}
							}
						}
					}
				}
			}
			// The energy cost comes off attribute 3 once per cast, after all targets, and is
			// skipped if anything above threw, since the catch swallows the exception.
			myUnit.state.addAttribute(3, -skill.getEnergyCost());
		} catch(Exception e) {}
		return result;
	}

	/**
	 * Apply item effects to the using unit.
	 */
	private static void applyItemEffects(Card card, Npc myUnit, Npc[] targets)
	{
		try
		{
			// Every effect goes to the using unit, and the outer loop repeats the whole set once
			// per entry in targets, so two targets apply it twice. Positive durations become
			// modifiers; the rest apply at once.
			for(int j=0; j<targets.length; j++)
			{
				for (int k = 0; k < card.items.length; k++) {
					if(card.items[k].duration > 0)
						myUnit.state.addModifier(card.items[k]);
					else
					{
						switch (card.items[k].type) {
						case 25:
							myUnit.state.addAttribute(2, myUnit.state.getAttribute(4)*card.items[k].value/10000);
							myUnit.state.addPendingChange(new int[]{card.items[k].type, myUnit.state.getAttribute(4)*card.items[k].value/10000, 0});
							break;
						case 26:
							myUnit.state.addAttribute(3, myUnit.state.getAttribute(5)*card.items[k].value/10000);
							myUnit.state.addPendingChange(new int[]{card.items[k].type, myUnit.state.getAttribute(5)*card.items[k].value/10000, 0});
							break;
						default:
							myUnit.state.addAttribute(card.items[k].type, card.items[k].value);
							myUnit.state.addPendingChange(new int[]{card.items[k].type, card.items[k].value, 0});
							break;
						}
					}
				}
			}
		} catch(Exception e) {}
	}

	/**
	 * Get a random base attack/heal value between attribute min and max.
	 */
	private static int rollBaseValue(Npc unit)
	{
		// Attributes 6 and 7 bound the roll; when the minimum is not below the maximum the minimum
		// is returned, so 10 and 10 give 10, otherwise min plus MainMIDlet.random(max - min).
		int min = unit.state.getAttribute(6);
		int max = unit.state.getAttribute(7);
		return (min >= max) ? min : (min + MainMIDlet.random(max - min));
	}

	/**
	 * True when no unit has attribute 2 above zero, an empty group included; buildBattleResults
	 * treats this as defeat of the enemy side.
	 */
	private static boolean allItemsDepleted(UnitGroup group)
	{
		for(int i=0; i<group.units.size(); i++)
		{
			if(group.get(i).state.getAttribute(2) > 0)
				return false;
		}
		return true;
	}

	/**
	 * Writes a count then one type, value, duration triplet per pending change, or just 0 when
	 * there are none, then clears the list so the same changes are not sent again in a later
	 * block.
	 */
	private static void writeAndClearPending(Npc myUnit, DataOutputStream out)
	{
		try
		{
			Vector pend = myUnit.state.pendingChanges;
			if(pend == null)
			{
				out.writeInt(0);
				return;
			}

			out.writeInt(pend.size());
			if(pend != null)
			{
				for(int i=0; i<pend.size(); i++)
				{
					int[] p = (int[])pend.elementAt(i);
					out.writeInt(p[0]);
					out.writeInt(p[1]);
					out.writeInt(p[2]);
				}
				myUnit.state.pendingChanges = null;
			}
		} catch(Exception e) {}
	}

	/**
	 * Writes the unit's current modifiers in the same count-and-triplet layout as pending changes;
	 * it leaves the modifiers in place and sets pendingChanges to null.
	 */
	private static void writeAndClearStatus(Npc myUnit, DataOutputStream out)
	{
		try
		{
			int[][] pend = myUnit.state.modifiers;
			if(pend == null)
			{
				out.writeInt(0);
				return;
			}

			out.writeInt(pend.length);
			if(pend != null)
			{
				for(int i=0; i<pend.length; i++)
				{
					int[] p = pend[i];
					out.writeInt(p[0]);
					out.writeInt(p[1]);
					out.writeInt(p[2]);
				}
				myUnit.state.pendingChanges = null;
			}
		} catch(Exception e) {}
	}

	/**
	 * True when any modifier has type 21; a null modifier array counts as none.
	 */
	private static boolean hasFlagEffect(Npc myUnit)
	{
		if(myUnit.state.modifiers == null)
			return false;

		for (int i = 0; i < myUnit.state.modifiers.length; i++)
			if(myUnit.state.modifiers[i][0] == 21)
				return true;
		return false;
	}

	/**
	 * Applies one turn of each modifier in place: types 2, 19 and 25 add their value to attribute
	 * 2, types 3 and 26 add to attribute 3, and every duration except type 21 drops by one. Type
	 * 21 is counted down where buildBattleResults skips a unit's action.
	 */
	private static void tickEffects(Npc myUnit)
	{
		int[][] modifiers = myUnit.state.modifiers;
		if(modifiers == null)
			return;
		for (int k = 0; k < modifiers.length; ++k) {
			switch (modifiers[k][0]) {
				case 2:
					myUnit.state.addAttribute(2, modifiers[k][1]);
					break;
				case 3:
					myUnit.state.addAttribute(3, modifiers[k][1]);
					break;
				case 19:
					myUnit.state.addAttribute(2, modifiers[k][1]);
					break;
				case 25:
					myUnit.state.addAttribute(2, modifiers[k][1]);
					break;
				case 26:
					myUnit.state.addAttribute(3, modifiers[k][1]);
					break;
				default:
					break;
			}

			if(modifiers[k][0] != 21)
				modifiers[k][2]--;
		}
	}

	/**
	 * Returns a percentage from the difference in attribute 0: 100 within 2 either way, a table
	 * for 3 to 12 and -3 to -12, 180 at 13 or more and 20 at -13 or less. Example: 15 against 20
	 * gives -5 and 90, so a 6000 hit difference becomes 5400.
	 */
	private static int getLevelDiffFactor(Npc myUnit, Npc target)
	{
		int result = 100;
		int diff = myUnit.state.getAttribute(0) - target.state.getAttribute(0);
		switch (diff)
		{
		case -7:
			result = 65;
			break;
		case -6:
			result = 70;
			break;
		case -5:
			result = 90;
			break;
		case -4:
			result = 90;
			break;
		case -3:
			result = 90;
			break;
		case -12:
			result = 30;
			break;
		case -11:
			result = 40;
			break;
		case -10:
			result = 50;
			break;
		case -9:
			result = 55;
			break;
		case -8:
			result = 60;
			break;
		case 3:
			result = 110;
			break;
		case 4:
			result = 110;
			break;
		case 5:
			result = 110;
			break;
		case 6:
			result = 130;
			break;
		case 7:
			result = 135;
			break;
		case 8:
			result = 140;
			break;
		case 9:
			result = 145;
			break;
		case 10:
			result = 150;
			break;
		case 11:
			result = 160;
			break;
		case 12:
			result = 170;
			break;
		default:
			break;
		}

		// Differences beyond the table are clamped after the switch, since the switch lists only
		// -12 to 12.
		if (diff>=13)
			result = 180;
		if (diff<=-13)
			result = 20;
		return result;
	}
}
