/*
 * Parses one skill record from a stream and formats it as rich text for a self-scrolling info
 * card. It also draws the skill's cached animation and reports its level, energy cost and a target
 * kind. Parsing sets loaded; until loaded is true, getInfoText returns null and drawCard draws
 * nothing. stats holds six ints: the code reads index 0 as level, 1 and 2 as bitmasks over
 * jobNames and factionNames, 3 as energy cost, 4 as maximum targets and 5 as pause rounds.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Skill extends Sprite2 {
	public int skillType;
	public int[] stats;
	public String modelKey;
	public int attackBonus;
	public int critBonus;
	public int power;
	public int baseDamage;
	private int energyBonus;
	public int requiredLevel;
	public int cooldownTurns;
	private boolean loaded;
	/** Price kind and price for the shop (ShopScreen buy reply): as the shop list shows it, skillType 2 costs cooldownTurns, any other type costs count. */
	public int priceType;
	public int goldPrice;
	public Skill(int id, String name) {
		loaded = true;
		this.id = id;
		this.name = name;
		loaded = false;
	}
	public Skill(DataInputStream in) throws IOException {
		this(in.readInt(), in);
		// Recomputed from stats, which is assigned only after the whole record was read, so a
		// failed parse leaves loaded false.
		loaded = stats != null;
	}
	public Skill(int id, DataInputStream in) {
		loaded = true;
		try {
			String name = in.readUTF();
			String desc = in.readUTF();
			int cat = in.readInt();
			int[] va = new int[6];
			va[0] = in.readInt();
			va[1] = in.readInt();
			va[2] = in.readInt();
			va[3] = in.readInt();
			va[4] = in.readInt();
			va[5] = in.readInt();
			int mt = in.readInt();
			String mk = in.readUTF();
			// Only types 0 and 2 carry extra fields; any other type goes straight on to width.
			switch (mt) {
				case 0:
					attackBonus = in.readInt();
					critBonus = in.readInt();
					break;
				case 2:
					power = in.readInt();
					baseDamage = in.readInt();
					energyBonus = in.readInt();
					requiredLevel = in.readInt();
					cooldownTurns = in.readInt();
					break;
			}
			width = in.readInt();
			int itC = in.readInt();
			Modifier[] ms = new Modifier[itC];
			for (int i = 0, n = ms.length; i < n; i++) {
				ms[i] = new Modifier(in);
			}
			// id, name, stats and items are committed only here, so an exception earlier leaves
			// them unset.
			this.id = id;
			this.name = name;
			this.description = desc;
			this.count = cat;
			this.stats = va;
			this.skillType = mt;
			this.items = ms;
			this.modelKey = mk;
			this.priceType = mt;
			this.goldPrice = mt == 2 ? cooldownTurns : cat;
			loaded = true;
		} catch (Exception e) {
			loaded = false;
		}
	}
	public final String getInfoText() {
		if (!loaded) {
			return null;
		}
		StringBuffer b = new StringBuffer(name);
		b.append(new StringBuffer().append("    ").append(GameDataTables.combatAttributeNames[skillType]).append("技能(").append(getTypeNames()).append(")\n").toString());
		b.append(new StringBuffer().append("适用职业:").append(getCareerNames()).append("\n").toString());
		b.append(new StringBuffer().append("最多攻击目标:").append(stats[4]).append("\n").toString());
		b.append(new StringBuffer().append(RichTextView.openTags[3]).append("fe0202").toString());
		switch (skillType) {
			case 0:
				b.append(new StringBuffer().append("消耗内力").append(stats[3]).append("  需要").append(stats[0]).append("级\n").toString());
				b.append(new StringBuffer().append("攻击力的").append(attackBonus).append("%").toString());
				if (critBonus != 0) {
					b.append(new StringBuffer().append("增加必杀").append(critBonus).append("%").toString());
				}
				break;
			case 1:
				b.append(new StringBuffer().append("消耗内力").append(stats[3]).append("  需要").append(stats[0]).append("级\n").toString());
				break;
			case 2:
				// Side effect: for type 2, count is overwritten with cooldownTurns each time the
				// text is built.
				count = cooldownTurns;
				b.append(new StringBuffer().append("消耗内力").append(energyBonus).append("  需要").append(requiredLevel).append("级\n").toString());
				b.append(new StringBuffer().append("能造成").append(baseDamage).append("的基础伤害").toString());
				break;
		}
		b.append("\n");
		if (stats[5] > 0) {
			b.append(new StringBuffer().append("暂停").append(stats[5]).append("回合\n").toString());
		}
		b.append(RichTextView.closeTags[3]);
		b.append(description);
		return b.toString();
	}
	public final int getEnergyCost() {
		return stats[3] + energyBonus;
	}
	public final void drawAt(final Graphics g, int x, int y) {
		// The first call only loads and registers the skeleton under modelKey and draws nothing;
		// later calls advance and draw it.
		if (ResManager.registry.get(modelKey) != null) {
			((Animation) ResManager.registry.get(modelKey)).advance();
			((Animation) ResManager.registry.get(modelKey)).draw(g, x, y);
		} else {
			ResManager.registry.put(modelKey, ResManager.loadSkeleton(modelKey));
		}
	}
	public final void drawCard(final Graphics g, int winX, int winY, int winW, int winH) {
		if (!loaded) {
			return;
		}
		if (textView == null) {
			textView = new RichTextView(getInfoText(), MainMIDlet.font, winW, winH);
			textView.setOrigin(winX, winY);
			textView.setColor(16774102);
		}
		textView.paint(g);
		// frameCounter is incremented before this test, so the text rests for 19 frames. If the
		// text is already at the bottom by then, it jumps back to the top and the count restarts.
		if (++frameCounter == 19 && textView.isAtBottom()) {
			frameCounter = 0;
			textView.scrollY = 0;
		}
		// From frame 20 on, the text scrolls each frame by settingValues[2][0], or by 1 when that
		// is 0. Reaching the bottom resets the counter for another pause.
		if (frameCounter >= 20) {
			textView.scrollBy(GameFrameCanvas.settingValues[2][0] == 0 ? 1 : GameFrameCanvas.settingValues[2][0]);
			if (textView.isAtBottom()) {
				frameCounter = 0;
			}
		}
	}
	private String getTypeNames() {
		String s = "";
		int val = stats[2];
		int i = 0;
		// Bit i of stats[2] selects factionNames[i]; e.g. 5 (binary 101) yields names 0 and 2,
		// each followed by a space.
		while (i < GameDataTables.factionNames.length) {
			if ((val & 1) == 1) {
				s = new StringBuffer().append(s).append(GameDataTables.factionNames[i]).append(" ").toString();
			}
			val >>= 1;
			i++;
		}
		return s;
	}
	private String getCareerNames() {
		String s = "";
		int val = stats[1];
		int i = 0;
		while (i < GameDataTables.jobNames.length) {
			if ((val & 1) == 1) {
				s = new StringBuffer().append(s).append(GameDataTables.jobNames[i]).append(",").toString();
			}
			val >>= 1;
			i++;
		}
		return s;
	}
	public final int getLevel() {
		if (skillType == 2) {
			return requiredLevel;
		}
		return stats[0];
	}
	public final int getTargetType() {
		int result = -1;
		if (skillType == 1) {
			// Scans items from last to first. Cost 0 gives 0 only if nothing is set yet; cost 2
			// gives 2 unless 1 is set; cost 1 with a level other than 3 gives 1. E.g. costs {1 at
			// level 3, 0} end at 0, and no matching item leaves -1.
			int i = items.length;
			while (--i >= 0) {
				if (items[i].cost == 0 && result == -1) {
					result = 0;
				} else if (items[i].cost == 2 && result != 1) {
					result = 2;
				} else if (items[i].cost == 1 && items[i].level != 3) {
					result = 1;
				}
			}
		} else {
			result = 1;
		}
		return result;
	}
}
