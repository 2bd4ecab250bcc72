/*
 * Holds one character's state, filled section by section by readData, where dataType picks which
 * group of fields the next bytes describe. The other methods query that state: the task and skill
 * lists, equipment slots, recruit and skill-use checks, and the image names for each drawable
 * layer, built from attributes2, levels and variant. copyFrom and copy duplicate a role, and save
 * writes back the fields that sections 1 and 2 read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Role extends Unit {
	public String title;
	/**
	 * Part ids, where -1 means none. Index 0 is the "0_" layer, 1 the "2_" layer, 2 the head, 3
	 * the weapon, 4 the "9_" layer, 5 the "10_" layer, 6 the "13_" layer and 7 the "3_" layer.
	 */
	private int[] attributes2;
	public String extraName;
	public int power;
	public int owner;
	public int flag;
	/**
	 * Three bytes used as fallback ids in image names: index 0 for the "12_" layer, 1 for the "2_"
	 * and "11_" layers, and 2 for the "9_" layer.
	 */
	public byte levels[];
	public int goldCost;
	public int weaponType;
	public String faction;
	public int reserve;
	public int exp;
	public int variant;
	public int kind;
	public int grade;
	public int slotCount;
	/**
	 * True when section 0 carries a 0 byte; the "0_" layer is drawn only then.
	 */
	public boolean visible;
	public CharSprite terrain;
	/**
	 * May hold null entries where section 6 read an id of -1, so each horse keeps its stream
	 * position.
	 */
	public Horse horses[];
	public Card cards[];
	public Equipment buildings[];
	public Vector items;
	public int morale;
	public int hp;
	public String note;
	public int targetId;
	public int stars;
	public int rank;
	public int iconId;
	public int extraValue;
	public String extraText;
	/** Id of the horse ridden, -1 on foot; curHorseType is that horse's model (Horse.age). */
	public int curHorseId = -1;
	public int curHorseType;
	/** Shown by HeroView; no section of readData carries them. */
	public int evil;
	public int warFlag;
	public int charm;
	public int titleColor;
	public int effect = -1;
	public int rankValue;
	public String rankName;
	public String[] shortcuts;
	/** Read by scripts (ScriptQueue RgetA); no section of readData carries them. */
	public int reputation;
	public int gold;
	public String ownerName;
	public int dayCount;
	public int vipLevel;
	public int accountType;
	/** The battle still waiting for its result (BattleFinisher clears it). */
	public Object pendingBattle;
	/** The warehouse: its goods, its number of open slots and its password ("" = none). */
	public ItemInventory depot;
	public int depotSlots;
	public String password = "";
	/** Set by guild replies (GuildScreen); no section of readData carries them. */
	public String formationName = "";

	public Role() {
		iconId = -1;
		targetId = -1;
		owner = -1;
		note = "";
		terrain = null;
		// attributes2 starts as all -1, so every image layer uses its fallback until section 0
		// arrives.
		attributes = new int[GameDataTables.attributeNames.length];
		attributes2 = new int[8];
		for (int i = 0; i < attributes2.length; i++) {
			attributes2[i] = -1;
		}
		levels = new byte[3];
	}

	public final void readSection(DataInputStream dis, byte dataType) {
		readData(dis, dataType);
	}

	public final void readData(DataInputStream dis, byte dataType) {
		try {
			// Each case reads its own fixed layout. Any exception is caught below, so fields set
			// before the failure keep their new values and the rest keep their old ones.
			switch (dataType) {
			case 0:
				id = dis.readInt();
				name = dis.readUTF();
				variant = dis.readInt();
				grade = dis.readInt();
				goldCost = dis.readInt();
				stars = dis.readInt();
				String s;
				// An empty string is stored as a null faction, which hasFaction reports as false.
				if ((s = dis.readUTF()) != null && !s.equals("")) {
					faction = s;
				} else {
					faction = null;
				}

				(new StringBuffer()).append("this.faction = ").append(faction)
						.toString();
				attributes2 = new int[8];
				// Slots 0 to 5 come first and slot 7 next; slot 6 arrives later as a single byte,
				// after targetId and owner.
				for (int i = 0; i < 6; i++) {
					attributes2[i] = dis.readInt();
				}

				attributes2[7] = dis.readInt();
				targetId = dis.readInt();
				owner = dis.readInt();
				attributes2[6] = dis.readByte();
				morale = dis.readInt();
				title = dis.readUTF();
				levels = new byte[3];
				for (int i = 0; i < levels.length; i++) {
					levels[i] = dis.readByte();
				}

				visible = dis.readByte() == 0;
				weaponType = dis.readByte();
				iconId = dis.readInt();
				power = dis.readInt();
				hp = dis.readInt();
				flag = dis.readInt();
				note = dis.readUTF();
				exp = dis.readInt();
				extraName = dis.readUTF();
				break;

			case 1:
				kind = dis.readInt();
				// Section 1 fills attributes 0 to 5 and section 2 fills 6 to 18; save writes kind,
				// every attribute and reserve in one run.
				for (int i = 0; i <= 5; i++) {
					attributes[i] = dis.readInt();
				}

				break;

			case 2:
				for (int i = 6; i <= 18; i++) {
					attributes[i] = dis.readInt();
				}

				reserve = dis.readInt();
				break;

			case 3:
				// There is one slot fewer than bodyPartNames. An id of 0 leaves the slot null, and
				// every present entry is followed by an extra int for its tier.
				buildings = new Equipment[GameDataTables.bodyPartNames.length - 1];
				int k = buildings.length;
				for (int i = 0; i < k; i++) {
					int l;
					if ((l = dis.readInt()) == 0) {
						continue;
					}

					buildings[i] = new Equipment(l, dis);
					buildings[i].tier = dis.readInt();
				}

				// One slot per card type. An id of 0 leaves the slot null, and each card record is
				// followed by an int for its iconId.
				cards = new Card[GameDataTables.cardTypeNames.length];
				k = cards.length;
				for (int i = 0; i < k; i++) {
					int m;
					if ((m = dis.readInt()) == 0) {
						continue;
					}

					cards[i] = new Card(m, dis);
					cards[i].iconId = dis.readInt();
				}

				break;

			case 4:
				k = dis.readInt(); // 固有技能的数量
				for (int i = 0; i < k; i++) {
					// addStatus drops skills whose grade bit is unset or that are already held, so
					// the list can end shorter than the count read.
					addStatus(new Skill(dis));
				}

				rank = dis.readInt();
				// The int after rank is read and discarded so that the bag record starts at the
				// right place.
				dis.readInt();
				bag = new ItemInventory(dis);
				break;

			case 5:
				// The task list is replaced; addItem then lets a later task replace an earlier one
				// with the same taskId.
				items = new Vector();
				k = dis.readInt();
				for (int i = 0; i < k; i++) {
					addItem(new Task(dis, false));
				}

				break;

			case 6:
				slotCount = dis.readInt();
				int moduleCount = dis.readInt();
				// A negative count throws before horses is touched, so the previous array stays.
				if (moduleCount < 0) {
					throw new IOException();
				}
				Vector parts = new Vector();
				for (int i = 0; i < moduleCount; i++) {
					int j;
					Horse part = null;
					if ((j = dis.readInt()) != -1) {
						part = new Horse(j, dis);
					}
					parts.addElement(part);
				}
				horses = new Horse[parts.size()];
				parts.copyInto(horses);

				break;

			case 7:
				id = dis.readInt();
				name = dis.readUTF();
				variant = dis.readInt();
				grade = dis.readInt();
				morale = dis.readInt();

				attributes[0] = dis.readInt();
				// The level arrives as an int but is stored as a byte, so only its low 8 bits
				// remain: 300 becomes 44.
				levels[0] = (byte) dis.readInt();

				flag = dis.readInt();
				break;

			case 8:
				// A null sprite returns at once without remapping, and terrain is left null.
				terrain = ResManager.readSprite(dis);
				if (terrain != null) {
					ResManager.remapSprite(terrain);
				} else {
					return;
				}
				break;

			default:
				return;
			}
		} catch (Exception e) {
			(new StringBuffer()).append("setRoleData 错误:").append(dataType).toString();
		}
		return;
	}

	/**
	 * Scans from the end for a task with the same taskId, removes only the first one found and
	 * appends the new task at the end. Example: ids [4, 7, 9] plus a new 7 give [4, 9, 7]. items
	 * must already exist, as section 5 creates it.
	 */
	public final void addItem(Task task) {
		int i;
		if ((i = items.size()) > 0) {
			do {
				if (--i < 0) {
					break;
				}

				if (((Task) items.elementAt(i)).taskId == task.taskId) { // 相同的id的话，放置替换掉
					items.removeElementAt(i);
					break;
				}
			} while (true);
		}
		items.addElement(task);
	}

	public final void removeTask(Task task) {
		items.removeElement(task);
	}

	/**
	 * Searches by title from the last task to the first and returns the latest match, or null.
	 */
	public final Task findTask(String name2) {
		int i = items.size();
		do {
			if (--i < 0) {
				break;
			}

			if (name2.equals(((Task) items.elementAt(i)).title)) {
				return (Task) items.elementAt(i);
			}
		} while (true);
		return null;
	}

	public final Task getTask(int id) {
		int i = items.size();
		do {
			if (--i < 0) {
				break;
			}

			if (((Task) items.elementAt(i)).taskId == id) {
				return (Task) items.elementAt(i);
			}
		} while (true);
		return null;
	}

	/**
	 * Counts the tasks whose refreshState() is not 3, calling refreshState on every task each
	 * time.
	 */
	public final int taskCount() {
		int i = 0;
		int j = items.size();
		do {
			if (--j < 0) {
				break;
			}

			if (((Task) items.elementAt(j)).refreshState() != 3) {
				i++;
			}
		} while (true);
		return i;
	}

	public final Skill findSkill(String s) {
		int i = statuses.size();
		do {
			if (--i < 0) {
				break;
			}

			Skill skill;
			// Matches by name, whereas hasSkill matches by id.
			if ((skill = (Skill) statuses.elementAt(i)).name.equals(s)) {
				return skill;
			}
		} while (true);
		return null;
	}

	public final boolean addStatus(Skill skill) {
		if (statuses == null) {
			statuses = new Vector();
		}
		// stats[2] is a bit mask of grades. With stats[2] = 5 (binary 101), grades 0 and 2 pass
		// and grade 1 does not. Duplicates are judged by Vector.contains, which means by equals.
		if ((skill.stats[2] >> grade & 1) == 1 && !statuses.contains(skill)) { // 判断是否已经有他的技能了，有的话就不增加了
			statuses.addElement(skill);
			return true;
		}
		return false;
	}

	public final void removeSkill(Skill skill) {
		statuses.removeElement(skill);
	}

	public final boolean canUseSkill(Skill skill) {
		// Requires attribute 3 to be at least the skill's energy cost, the skill to be in
		// statuses, and stats[0] to be no greater than attribute 0, the attribute that canRecruit
		// compares with card levels.
		if (getAttribute(3) >= skill.getEnergyCost()
				&& statuses.contains(skill)
				&& skill.stats[0] <= getAttribute(0)) {
			return true;
		}
		return false;
	}

	public final Equipment getBuilding(int index) {
		// Indices 8 to 10 read one slot lower, so 9 reads buildings[8]; 11 to 13 always give null,
		// and any other index reads its own slot.
		switch (index) {
		case 8:
		case 9:
		case 10:
			index--;
			return buildings[index];

		case 11:
		case 12:
		case 13:
			return null;
		}
		return buildings[index];
	}

	public final boolean canRecruit(Card card) {
		// Requires permissions[0] to equal 1 and attribute 0 to be at least the card's level;
		// canRecruitAlt makes the same test on permissions[2].
		if (card.permissions[0] != 1 || getAttribute(0) < card.level) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean canRecruitAlt(Card card) {
		if (card.permissions[2] != 1 || getAttribute(0) < card.level) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean hasFaction() {
		if (faction != null) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean hasSkill(Skill skill) {
		int i = statuses.size();

		do {
			if (--i < 0) {
				break;
			}

			if (((Skill) statuses.elementAt(i)).id == skill.id) {
				return true;
			}
		} while (true);
		return false;
	}

	/** Reply 6/6: the chosen stack leaves the bag, all of it. */
	public final void removeEquip(SlotState slot) {
		if (slot != null) bag.addItem(slot.getOwner(), -slot.index, slot.enabled, slot.count);
	}

	/**
	 * Copies the section 0 header fields only, leaving id, exp, attributes, lists and equipment
	 * unchanged. attributes2 and levels are copied into this role's existing arrays, which must be
	 * at least as long as the source's.
	 */
	public final void copyFrom(Role role) {
		name = role.name;
		variant = role.variant;
		grade = role.grade;
		goldCost = role.goldCost;
		faction = role.faction;
		morale = role.morale;
		title = role.title;
		weaponType = role.weaponType;
		visible = role.visible;
		if (faction == null || faction.equals("")) {
			faction = null;
		}
		hp = role.hp;
		note = role.note;
		stars = role.stars;
		iconId = role.iconId;
		owner = role.owner;
		targetId = role.targetId;
		power = role.power;
		flag = role.flag;
		extraName = role.extraName;
		System.arraycopy(role.attributes2, 0, attributes2, 0,
				role.attributes2.length);
		System.arraycopy(role.levels, 0, levels, 0, role.levels.length);
	}

	/**
	 * Writes kind, then every attribute, then reserve, with no count prefix, so the reader must
	 * know how many attributes there are.
	 */
	public final void save(DataOutputStream dos) throws IOException {
		dos.writeInt(kind);
		for (int i = 0; i < attributes.length; i++) {
			dos.writeInt(attributes[i]);
		}

		dos.writeInt(reserve);
	}

	/**
	 * Builds a new Role through copyFrom, then copies attributes and the three columns of each
	 * modifier row. Buildings and cards go into new arrays of 10 and 2 entries, so the source
	 * arrays must be no longer than that; their Equipment and Card objects are shared, not cloned.
	 */
	public final Unit copy() {
		Role role = new Role();
		role.copyFrom(this);
		System.arraycopy(((Unit) (this)).attributes, 0,
				((Unit) (role)).attributes, 0, ((Unit) (this)).attributes.length);
		if (((Unit) (this)).modifiers != null) {
			((Unit) (role)).modifiers = new int[((Unit) (this)).modifiers.length][3];
			for (int i = 0; i < ((Unit) (role)).modifiers.length; i++) {
				((Unit) (role)).modifiers[i][0] = ((Unit) (this)).modifiers[i][0];
				((Unit) (role)).modifiers[i][1] = ((Unit) (this)).modifiers[i][1];
				((Unit) (role)).modifiers[i][2] = ((Unit) (this)).modifiers[i][2];
			}

		}
		if (buildings != null) {
			role.buildings = new Equipment[10];
			System.arraycopy(buildings, 0, role.buildings, 0, buildings.length);
		}
		if (cards != null) {
			role.cards = new Card[2];
			System.arraycopy(cards, 0, role.cards, 0, cards.length);
		}
		return role;
	}

	/**
	 * Collects every modifier of every non-null building into one array, walking the buildings and
	 * each modifier list from last to first. Example: buildings[0] holding a and b plus
	 * buildings[2] holding c give [c, b, a].
	 */
	public final Modifier[] getSlots() {
		Vector vector = new Vector();

		int i;
		int k = buildings.length;
		do {
			if (--k < 0) {
				break;
			}
			if (buildings[k] != null && buildings[k].items != null
					&& buildings[k].items.length > 0) {
				i = buildings[k].items.length;
				do {
					if (--i < 0) {
						break;
					}

					vector.addElement(buildings[k].items[i]);
				} while (true);
			}
		} while (true);

		Modifier amodifier[] = new Modifier[vector.size()];
		k = vector.size();
		do {
			if (--k < 0) {
				break;
			}

			amodifier[k] = (Modifier) vector.elementAt(k);
		} while (true);
		return amodifier;
	}

	/**
	 * Builds nine layer images from names of the form layer_part_variant. When the part id is
	 * negative or its image is missing, a fallback name built from levels or part 0 is tried.
	 * Example: attributes2[1] = 4 and variant 2 try "2_4_2", then "2_" plus levels[1] plus "_2".
	 * Entries may be null.
	 */
	public final Image[] getBodyImages() {
		Image aimage[] = new Image[9]; // 九层结构

		if (attributes2[1] >= 0) {
			aimage[0] = ResManager.loadImage((new StringBuffer()).append("2_")
					.append(attributes2[1]).append("_").append(variant)
					.toString());
			if (aimage[0] == null) {
				aimage[0] = ResManager.loadImage((new StringBuffer())
						.append("2_").append(levels[1]).append("_")
						.append(variant).toString());
			}
		} else {
			aimage[0] = ResManager.loadImage((new StringBuffer()).append("2_")
					.append(levels[1]).append("_").append(variant).toString());
		}
		if (attributes2[7] >= 0) {
			aimage[1] = ResManager.loadImage((new StringBuffer()).append("3_")
					.append(attributes2[7]).append("_").append(variant)
					.toString());
			if (aimage[1] == null) {
				aimage[1] = ResManager.loadImage((new StringBuffer())
						.append("3_0_").append(variant).toString());
			}
		} else {
			aimage[1] = ResManager.loadImage((new StringBuffer())
					.append("3_0_").append(variant).toString());
		}
		aimage[2] = ResManager.loadImage((new StringBuffer()).append("12_")
				.append(levels[0]).append("_").append(variant).toString());
		// Drawn only when visible is true and part 0 is set; ids above 15 try a variant-specific
		// name first.
		if (visible && attributes2[0] >= 0) {

			if (attributes2[0] > 15) {
				aimage[3] = ResManager.loadImage((new StringBuffer())
						.append("0_").append(attributes2[0]).append("_")
						.append(variant).toString());
				if (aimage[3] == null) {
					aimage[3] = ResManager.loadImage((new StringBuffer())
							.append("0_").append(attributes2[0]).toString());
				}
			} else {
				aimage[3] = ResManager.loadImage((new StringBuffer())
						.append("0_").append(attributes2[0]).toString());
			}

		} else {
			aimage[3] = null;
		}
		if (attributes2[4] >= 0) {
			aimage[4] = ResManager.loadImage((new StringBuffer()).append("9_")
					.append(attributes2[4]).append("_").append(variant)
					.toString());
			if (aimage[4] == null) {
				aimage[4] = ResManager.loadImage((new StringBuffer())
						.append("9_").append(levels[2]).append("_")
						.append(variant).toString());
			}
		} else {
			aimage[4] = ResManager.loadImage((new StringBuffer()).append("9_")
					.append(levels[2]).append("_").append(variant).toString());
		}
		aimage[5] = ResManager.loadImage((new StringBuffer()).append("11_")
				.append(levels[1]).append("_").append(variant).toString());
		if (attributes2[5] >= 0) {
			aimage[6] = ResManager.loadImage((new StringBuffer())
					.append("10_").append(attributes2[5]).append("_")
					.append(variant).toString());
			if (aimage[6] == null) {
				aimage[6] = ResManager.loadImage((new StringBuffer())
						.append("10_0_").append(variant).toString());
			}
		} else {
			aimage[6] = ResManager.loadImage((new StringBuffer())
					.append("10_0_").append(variant).toString());
		}
		// Unlike the other parts, 0 also counts as none here.
		if (attributes2[6] > 0) {
			aimage[7] = ResManager.loadImage((new StringBuffer())
					.append("13_").append(attributes2[6]).toString());
			if (aimage[7] == null) {
				aimage[7] = ResManager.loadImage("13_0");
			}
		} else {
			aimage[7] = null;
		}

		if (iconId != -1) {
			// Ids below the length of CharSprite.bodyOffsets load "14_" plus the id by name;
			// larger ids come from ResManager.getImage, falling back to "14_1".
			if (iconId < CharSprite.bodyOffsets.length) {
				aimage[8] = ResManager.loadImage((new StringBuffer())
						.append("14_").append(iconId).toString());
			} else {
				aimage[8] = ResManager.getImage(iconId);
				if (aimage[8] == null) {
					aimage[8] = ResManager.loadImage("14_1");
				}
			}
		} else {
			aimage[8] = null;
		}

		return aimage;
	}

	public final Image[] getWeaponImages() {
		if (attributes2[3] < 0) {
			return null;
		}

		Image aimage[] = new Image[1];
		// Weapon types map to folders: 0 and 1 to 5, 2 to 1, 3 and 4 to 2, 5 to 4, 6 and 7 to 6,
		// and 8 to 7. Each falls back to part 0 of its folder, and any other type returns a
		// one-element array holding null.
		switch (weaponType) {
		case 0:
		case 1:
			aimage[0] = ResManager.loadImage((new StringBuffer())
					.append("7_5_").append(attributes2[3]).toString());
			if (aimage[0] == null) { // 如果找不到的话，就显示默认值
				aimage[0] = ResManager.loadImage("7_5_0");
			}
			break;

		case 2:
			aimage[0] = ResManager.loadImage((new StringBuffer())
					.append("7_1_").append(attributes2[3]).toString());
			if (aimage[0] == null) {
				aimage[0] = ResManager.loadImage("7_1_0");
			}
			break;

		case 3:
		case 4:
			aimage[0] = ResManager.loadImage((new StringBuffer())
					.append("7_2_").append(attributes2[3]).toString());
			if (aimage[0] == null) {
				aimage[0] = ResManager.loadImage("7_2_0");
			}
			break;

		case 5:
			aimage[0] = ResManager.loadImage((new StringBuffer())
					.append("7_4_").append(attributes2[3]).toString());
			if (aimage[0] == null) {
				aimage[0] = ResManager.loadImage("7_4_0");
			}
			break;

		case 6:
		case 7:
			aimage[0] = ResManager.loadImage((new StringBuffer())
					.append("7_6_").append(attributes2[3]).toString());
			if (aimage[0] == null) {
				aimage[0] = ResManager.loadImage("7_6_0");
			}
			break;

		case 8:
			aimage[0] = ResManager.loadImage((new StringBuffer())
					.append("7_7_").append(attributes2[3]).toString());
			if (aimage[0] == null) {
				aimage[0] = ResManager.loadImage("7_7_0");
			}
			break;
		}
		return aimage;
	}

	/**
	 * Tries "6_" plus the part id first, and only then that name with skillIndex appended; returns
	 * null when no head part is set.
	 */
	public final Image[] getHeadImages(int skillIndex) {
		if (attributes2[2] < 0) {
			return null;
		}
		Image aimage[] = new Image[1];
		aimage[0] = ResManager.loadImage((new StringBuffer()).append("6_")
				.append(attributes2[2]).toString());
		if (aimage[0] == null) {
			aimage[0] = ResManager.loadImage((new StringBuffer()).append("6_")
					.append(attributes2[2]).append("_").append(skillIndex)
					.toString());
		}
		return aimage;
	}

	/**
	 * Returns the first horse with that horseId, skipping null entries. Returns null when none
	 * matches or section 6 was never read.
	 */
	public final Horse getItem(int partId) {
		if (horses != null) {
			for (int i = 0; i < horses.length; i++) {
				if (horses[i] != null && horses[i].horseId == partId) {
					return horses[i];
				}
			}

		}
		return null;
	}
}
