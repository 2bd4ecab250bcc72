package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The world map of the fly guide, read from reply 20/1 as a count and then (int map id, UTF name)
 * per map. Reply 20/2 marks the player's map (select); choosing a map sends request 20/3 with its
 * id, whose reply fills npcs and menu; choosing an NPC there sets sessionId, the fly target that
 * the "rFly" confirmation sends.
 */
public final class FlyGuide {
	/**
	 * Id of the map the player is on.
	 */
	public static int selected;
	public boolean ready;
	public String[][] npcs;
	/**
	 * NPC list of the chosen map (reply 20/3); null until that reply arrives.
	 */
	public ScrollList menu;
	/**
	 * Listener of request 20/3 while it is outstanding.
	 */
	public Listener client;
	public int sessionId;
	private final int[] mapIds;
	private final ScrollList maps;

	public FlyGuide(DataInputStream in) throws IOException {
		int count = in.readInt();
		mapIds = new int[count];
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			mapIds[i] = in.readInt();
			names[i] = in.readUTF();
		}
		maps = new ScrollList(names);
	}

	/**
	 * Moves the focus to the map with this id and remembers it as the player's map.
	 */
	public final void select(int mapId) {
		selected = mapId;
		for (int i = mapIds.length; --i >= 0;) {
			if (mapIds[i] == mapId) {
				maps.selected = i;
				maps.offset = i < maps.visibleRows ? 0 : i - maps.visibleRows + 1;
			}
		}
	}

	public final void refresh(int mapId) {
		select(mapId);
	}

	public final void paint(Graphics g) {
		if (!ready || mapIds.length == 0) {
			return;
		}
		maps.paint(g);
		if (menu != null) {
			menu.paint(g);
		}
	}

	/**
	 * Returns false only for the back key with no NPC list open, so the caller closes the guide.
	 */
	public final boolean handleKey(int key) {
		if (!ready || mapIds.length == 0) {
			return key != 16384;
		}
		ScrollList list = menu != null ? menu : maps;
		switch (key) {
			case 256:
			case 8192:
			case 8388608:
				if (menu != null) {
					sessionId = Integer.parseInt(npcs[menu.selected][1]);
					InfoCard.instance.handleCommand("rFly", null);
				} else {
					requestNpcs(mapIds[maps.selected]);
				}
				return true;
			case 16384:
				if (menu != null) {
					menu = null;
					return true;
				}
				return false;
			default:
				list.handleKey(key);
				return true;
		}
	}

	private void requestNpcs(int mapId) {
		try {
			DataBuffer buffer = new DataBuffer();
			buffer.output.writeInt(mapId);
			Command2 request = new Command2((byte) 20, (byte) 3, MainMIDlet.canvas.player.id, 0, buffer);
			request.listener = client = GuildScreen.getInstance();
			((GameFrameCanvas) MainMIDlet.canvas).wapConnection.send(request);
		} catch (Exception e) {
		}
	}
}
