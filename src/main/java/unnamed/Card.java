/*
 * Holds one item's data and icon, built from a name alone or decoded from a fixed binary record,
 * and draws it as an icon or as an auto-scrolling text panel. Both stream constructors read the
 * same field order and pass the shared fields to setup, which also picks the icon. A read failure
 * leaves the card uninitialized, so getInfoText returns null and drawCard draws nothing.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Card extends Sprite2 {

	public int cost;
	/**
	 * Index 0 must be 1 for Role.canRecruit to accept the card, and index 2 must be 1 for
	 * Role.canRecruitAlt.
	 */
	public int permissions[] = {
			1, 1, 1
	};
	public int attack;
	public int defense;
	private int speed;
	private int hitPoints;
	private int mana;
	private int range;
	private byte loaded;
	/** Not 0 = a value-added item (bought with paid currency): it cannot be sold (ShopScreen). */
	public int valueAdded;
	/**
	 * Read from the stream and passed to setup as the index into ResManager.itemIcons.
	 */
	private int tier;
	public String tag;
	private String note;
	/**
	 * Gates getInfoText and drawCard; the constructor taking only an id and a name ends with it
	 * false.
	 */
	private boolean initialized = true;
	public String imageKey;
	public int iconId;
	public int level;
	/** Time-limit id of the stack this card came from (0 = none). */
	public int timeLimit;

	public Card(int cardId, String cardName) {
		attack = 0;
		defense = 0;
		valueAdded = 0;
		permissions = (new int[] {
				1, 1, 1
		});
		initialized = true;
		id = cardId;
		name = cardName;
		initialized = false;
	}

	/**
	 * The permissions and items arrays and the icon are shared with the source, not duplicated, so
	 * changing an element through one card changes it for both; the result is always marked
	 * initialized.
	 */
	public final Card copy() {
		Card newCard = new Card(id, name);
		newCard.height = height;
		newCard.cost = cost;
		newCard.count = count;
		newCard.description = description;
		newCard.items = items;
		newCard.loaded = loaded;
		newCard.permissions = permissions;
		newCard.attack = attack;
		newCard.defense = defense;
		newCard.valueAdded = valueAdded;
		newCard.level = level;
		newCard.imageKey = imageKey;
		newCard.width = width;
		newCard.speed = speed;
		newCard.range = range;
		newCard.hitPoints = hitPoints;
		newCard.mana = mana;
		newCard.tag = tag;
		newCard.note = note;
		newCard.initialized = true;
		newCard.iconId = iconId;
		newCard.icon = icon;
		return newCard;
	}

	public Card(int id, DataInputStream dis) {
		try {
			this.id = id;
			// Record order: height, cost, name, description, count, level, three permission ints,
			// attack, defense, valueAdded, imageKey, width, tier, speed, range, hitPoints, mana,
			// tag, note, then the modifier list.
			int height = dis.readInt();
			int cost = dis.readInt();
			String name = dis.readUTF();
			String description = dis.readUTF();
			int count = dis.readInt();
			int level = dis.readInt();
			permissions = new int[3];
			for (int i = 0; i < permissions.length; i++) {
				permissions[i] = dis.readInt();
			}
			attack = dis.readInt();
			defense = dis.readInt();
			valueAdded = dis.readInt();
			imageKey = dis.readUTF();
			width = dis.readInt();
			tier = dis.readInt();
			speed = dis.readInt();
			range = dis.readInt();
			hitPoints = dis.readInt();
			mana = dis.readInt();
			tag = dis.readUTF();
			note = dis.readUTF();

			Modifier[] items = readModifiers(dis);
			// Passing tier in setup's tag2 position makes it the icon index.
			setup(this.id, height, cost, name, description, count, level, tier,
					items);
			initialized = true;
		} catch (IOException e) {
			e.printStackTrace();
			initialized = false;
		}
	}

	/**
	 * Same record layout, except the id is the first int of the stream. On any exception the card
	 * is left uninitialized.
	 */
	public Card(DataInputStream dis) {
		try {
			int id = dis.readInt();
			int height = dis.readInt();
			int cost = dis.readInt();
			String name = dis.readUTF();
			String description = dis.readUTF();
			int count = dis.readInt();
			int level = dis.readInt();
			permissions = new int[3];
			for (int i = 0; i < permissions.length; i++) {
				permissions[i] = dis.readInt();
			}
			attack = dis.readInt();
			defense = dis.readInt();
			valueAdded = dis.readInt();
			imageKey = dis.readUTF();
			width = dis.readInt();
			tier = dis.readInt();
			speed = dis.readInt();
			range = dis.readInt();
			hitPoints = dis.readInt();
			mana = dis.readInt();
			tag = dis.readUTF();
			note = dis.readUTF();
			Modifier[] items = readModifiers(dis);
			setup(id, height, cost, name, description, count, level, tier,
					items);
			initialized = true;
		} catch (Exception e) {
			initialized = false;
		}
	}

	/**
	 * Reads an int count and then that many Modifier records. A count of 0 gives an empty array,
	 * and a negative count throws, so the calling constructor leaves the card uninitialized.
	 */
	private static Modifier[] readModifiers(DataInputStream dis)
			throws IOException {
		int numItems = dis.readInt();
		if (numItems < 0) {
			throw new IOException();
		}
		Vector list = new Vector();
		for (int i = 0; i < numItems; i++) {
			list.addElement(new Modifier(dis));
		}
		Modifier[] items = new Modifier[list.size()];
		list.copyInto(items);
		return items;
	}

	private void setup(int id2, int height2, int cost2, String name2,
			String des, int count2, int level2, int tag2, Modifier items2[]) {
		id = id2;
		height = height2;
		cost = cost2;
		name = name2;
		description = des;
		count = count2;
		level = level2;
		items = items2;
		loaded = 1;
		initialized = true;

		// Example: tier 3 with ten item icons takes itemIcons[3]. Tier -1 or 10 falls back to
		// faceImages[30] when count is 0, and to faceImages[29] otherwise.
		if (ResManager.itemIcons != null && tag2 < ResManager.itemIcons.length
				&& tag2 >= 0) {
			icon = ResManager.itemIcons[tag2];
		} else {
			if (count == 0) { // 数量为0时使用另一个图标
				icon = ResManager.faceImages[30];
			} else {
				icon = ResManager.faceImages[29];
			}
		}
	}

	public final String getInfoText() {
		if (!initialized) {
			return null;
		}
		StringBuffer str = new StringBuffer();
		str.append(name).append("\n").append(level).append("级")
				.append("\n");
		str.append(description).append("\n");
		return str.toString();
	}

	public final void drawCard(Graphics g, int x, int y, int witdh, int height) {
		if (!initialized) {
			return;
		}
		// The view is built once, from the first call's width, height and info text; sizes passed
		// on later calls are ignored.
		if (textView == null) {
			textView = new RichTextView(getInfoText(), MainMIDlet.font, witdh,
					height);
			textView.setColor(0xFFF3D6);
		}

		textView.setOrigin(x, y);
		textView.paint(g);

		// The text holds still for 19 frames, and if it already fits it is reset to the top and
		// the wait repeats. From frame 20 it scrolls each frame by settingValues[2][0], or by 1
		// when that is 0, until it reaches the bottom. It then waits 19 more frames and jumps back
		// to the top.
		frameCounter++;
		if (frameCounter == 19) {
			if (textView.isAtBottom()) {
				frameCounter = 0;
				textView.scrollY = 0;
			}
		}
		if (frameCounter >= 20) {
			textView
					.scrollBy(GameFrameCanvas.settingValues[2][0] == 0 ? 1
							: GameFrameCanvas.settingValues[2][0]); // 滚动的速度

			if (textView.isAtBottom()) {
				frameCounter = 0;
			}
		}

	}

	public final int getLevel() {

		return level;

	}

	/**
	 * The icon's bottom centre is placed at (x, y).
	 */
	public final void drawAt(Graphics g, int x, int y) {
		g.drawImage(icon, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
