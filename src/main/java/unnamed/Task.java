/*
 * Parses a task record (conditions, rewards, experience) from a stream, then updates condition
 * progress from the current player's bag, money and rank. It renders the task as tagged rich text
 * for a RichTextView panel. The constructor fills conditions and rewards, and refreshState
 * recomputes progress and the completion state from them. buildText and refreshPanel show whatever
 * progress and state the last refreshState left.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class Task {
	public int taskId;
	public String title;
	public String description;
	public int exp;
	public int state;
	public int category;
	public TaskCondition[] conditions;
	public Reward[] rewards;
	public RichTextView panel;
	public StringBuffer text;
	/**
	 * Reads fields in wire order; detailed selects whether each reward carries a full item record
	 * or only a name.
	 */
	public Task(DataInputStream in, boolean detailed) {
		text = null;
		try {
			int tid = in.readInt();
			new StringBuffer().append("Task ID=").append(tid).toString();
			String title = in.readUTF();
			new StringBuffer().append("Task Title=").append(title).toString();
			category = in.readInt();
			in.readInt();
			int st = in.readInt();
			// When the state read is 3, the body is skipped and only category is kept; taskId,
			// title, exp and state stay at their defaults.
			if (st != 3) {
				in.readInt();
				int exp = in.readInt();
				String desc = in.readUTF();
				this.taskId = tid;
				this.title = title;
				this.description = desc;
				this.exp = exp;
				this.state = st;
				int cLen = in.readInt();
				conditions = new TaskCondition[cLen];
				int i = 0;
				while (i < cLen) {
					conditions[i] = new TaskCondition(this);
					conditions[i].kind = in.readInt();
					conditions[i].targetId = in.readInt();
					conditions[i].name = in.readUTF();
					conditions[i].required = in.readInt();
					conditions[i].progress = in.readInt();
					i++;
				}
				int rLen = in.readInt();
				rewards = new Reward[rLen];
				int i2 = 0;
				while (i2 < rLen) {
					rewards[i2] = new Reward(this);
					rewards[i2].rewardType = in.readInt();
					if (detailed) {
						switch (rewards[i2].rewardType) {
							case 0:
								int id = in.readInt();
								// An id of -1 means no item record follows, only a plain name
								// string.
								if (id != -1) {
									rewards[i2].item = new Equipment(id, in);
									rewards[i2].name = rewards[i2].item.name;
								} else {
									rewards[i2].name = in.readUTF();
								}
								break;
							case 1:
								int id2 = in.readInt();
								if (id2 != -1) {
									rewards[i2].item = new Card(id2, in);
									rewards[i2].name = rewards[i2].item.name;
								} else {
									rewards[i2].name = in.readUTF();
								}
								break;
							case 2:
								int id3 = in.readInt();
								if (id3 != -1) {
									rewards[i2].item = new Skill(id3, in);
									rewards[i2].name = rewards[i2].item.name;
								} else {
									rewards[i2].name = in.readUTF();
								}
								break;
							default:
								rewards[i2].name = in.readUTF();
								break;
						}
						rewards[i2].count = in.readInt();
						rewards[i2].bonus = in.readInt();
					} else {
						rewards[i2].name = in.readUTF();
						rewards[i2].count = in.readInt();
						rewards[i2].bonus = in.readInt();
					}
					i2++;
				}
			}
			// Two trailing optional blocks, each present when its int is positive, are read as two
			// strings and two ints and discarded, keeping the stream aligned.
			int len2 = in.readInt();
			if (len2 > 0) {
				in.readUTF();
				in.readUTF();
				in.readInt();
				in.readInt();
			}
			int len3 = in.readInt();
			if (len3 > 0) {
				in.readUTF();
				in.readUTF();
				in.readInt();
				in.readInt();
			}
		} catch (IOException e) {
			// A partly filled array is dropped to null so later loops never meet a null entry. If
			// the failure hit the last element after it was created, the array is kept with that
			// element partly read.
			if (conditions != null && conditions.length > 0 && conditions[conditions.length - 1] == null) {
				conditions = null;
			}
			if (rewards != null && rewards.length > 0 && rewards[rewards.length - 1] == null) {
				rewards = null;
			}
		}
	}
	public final void setState(int st) {
		state = st;
	}
	public final int refreshState() {
		Role curRole = MainMIDlet.canvas.player.getData();
		if (conditions != null) {
			boolean allDone = true;
			int ci = conditions.length;
			while (--ci >= 0) {
				// Kinds 0 to 2 take the found bag slot's index field as progress, or 0 when no
				// slot is found. Kind 4 uses bag money and kind 5 uses rank; other kinds keep the
				// progress read from the stream.
				switch (conditions[ci].kind) {
					case 0:
					case 1:
					case 2:
						SlotState has = curRole.bag.findById(conditions[ci].targetId, conditions[ci].kind, 0);
						if (has != null) {
							conditions[ci].progress = has.index;
						} else {
							conditions[ci].progress = 0;
						}
						break;
					case 4:
						conditions[ci].progress = curRole.bag.money;
						break;
					case 5:
						conditions[ci].progress = curRole.rank;
						break;
				}
				// Conditions are visited from the end, so completion is decided at index 0. E.g.
				// required 5 with progress 3 anywhere clears allDone and drops state 2 back to 1,
				// while all conditions met turns any state but 3 into 2. A kind -1 condition at
				// index 0 is skipped here, so that pass never sets state 2.
				switch (conditions[ci].kind) {
					case -1:
						break;
					default:
						if (state != 3) {
							if (conditions[ci].progress < conditions[ci].required) {
								allDone = false;
							}
							if (ci == 0 && allDone) {
								state = 2;
							} else if (state == 2 && !allDone) {
								state = 1;
							}
						}
						break;
				}
			}
		}
		return state;
	}
	public final TaskCondition findCondition(String name) {
		if (conditions != null) {
			int i = conditions.length;
			while (--i >= 0) {
				// name must not be null; when names repeat, the highest-index match wins.
				if (name.equals(conditions[i].name)) {
					return conditions[i];
				}
			}
		}
		return null;
	}
	public final void appendConditions(StringBuffer sb) {
		if (conditions != null) {
			int i = 0;
			for (int j = conditions.length; i < j; i++) {
				sb.append(RichTextView.openTags[3]).append("fff78c").append(RichTextView.closeTags[3]);
				// kind indexes GameDataTables.rewardCategoryNames, so it must be a valid index
				// there. Kinds 0 to 3 also wrap the name in openTags[7] with 11, kinds 4 to 7 show
				// the name plain, and other kinds show only the label.
				sb.append(RichTextView.openTags[3]).append("fff78c").append(GameDataTables.rewardCategoryNames[conditions[i].kind]).append(RichTextView.closeTags[3]);
				switch (conditions[i].kind) {
					case 0:
					case 1:
					case 2:
					case 3:
						sb.append(RichTextView.openTags[7]).append("11").append(RichTextView.openTags[3]).append("a4ee0c").append(conditions[i].name).append(RichTextView.closeTags[3]).append(RichTextView.closeTags[7]).append(RichTextView.closeTags[3]).append(RichTextView.openTags[3]).append("fff78c").append(conditions[i].required).append("个 (").append(conditions[i].progress).append(
						        "/").append(conditions[i].required).append(")");
						sb.append(RichTextView.closeTags[3]);
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						sb.append(RichTextView.openTags[3]).append("a4ee0c").append(conditions[i].name).append(RichTextView.closeTags[3]).append(RichTextView.openTags[3]).append("f").append(conditions[i].required).append("个 (").append(conditions[i].progress).append("/").append(
						        conditions[i].required).append(")");
						sb.append(RichTextView.closeTags[3]);
						break;
				}
				sb.append("\n");
			}
		}
	}
	public final void refreshPanel() {
		text = buildText(true);
		// The panel is created once at 100 by 100 and reused afterwards; on reuse only its origin
		// and text are reset.
		if (panel == null) {
			panel = new RichTextView(text.toString(), MainMIDlet.font, 100, 100);
			panel.setAlignment(20);
			panel.setOrigin(10, 10);
			panel.setColor(16774102);
		} else {
			panel.setOrigin(10, 10);
			panel.setText(text.toString());
		}
	}
	public final StringBuffer buildText(boolean showRewards) {
		StringBuffer buf = new StringBuffer("");
		// State 2 appends 完成 (done); any other state appends 未完成 (not done).
		buf.append(RichTextView.openTags[3]).append("a4ee0c").append("任务名称:").append(RichTextView.closeTags[3]).append(RichTextView.openTags[3]).append("fff78c").append(title).append(state == 2 ? "(完成)" : "(未完成)").append(RichTextView.closeTags[3]).append("\n");
		buf.append(RichTextView.openTags[3]).append("fff78c").append(description).append(RichTextView.closeTags[3]).append("\n");
		appendConditions(buf);
		if (showRewards) {
			if (rewards != null) {
				int i = 0;
				for (int j = rewards.length; i < j; i++) {
					// The heading appears only before the first entry, so an empty array prints no
					// heading but still prints the experience line below.
					if (i == 0) {
						buf.append(RichTextView.openTags[3]).append("fff78c").append("任务奖励：").append("\n").append(RichTextView.closeTags[3]);
					}
					// Types 0 to 2 show the item name and + count, and type 3 shows its own name.
					// Types 4, 6 and 7 show the rewardCategoryNames entry for the type, type 5
					// shows a fixed 魂魄 label, and any other type adds only a newline.
					switch (rewards[i].rewardType) {
						case 0:
						case 1:
						case 2:
							buf.append(RichTextView.openTags[7]).append("11").append(RichTextView.openTags[3]).append("a4ee0c").append(rewards[i].name).append(RichTextView.closeTags[3]).append(RichTextView.closeTags[7]).append(RichTextView.openTags[3]).append("fff78c").append(
							        "   + ").append(rewards[i].count);
							buf.append(RichTextView.closeTags[3]);
							break;
						case 3:
						case 4:
						case 6:
						case 7:
							buf.append(RichTextView.openTags[3]).append("a4ee0c").append("   ").append(rewards[i].rewardType == 3 ? rewards[i].name : GameDataTables.rewardCategoryNames[rewards[i].rewardType]).append(":").append(
							        RichTextView.closeTags[3]).append(RichTextView.openTags[3]).append("fff78c").append("   ").append(rewards[i].count);
							buf.append(RichTextView.closeTags[3]);
							break;
						case 5:
							buf.append(RichTextView.openTags[3]).append("a4ee0c").append("   ").append("魂魄").append(":").append(RichTextView.closeTags[3]).append(RichTextView.openTags[3]).append("a4ee0c").append("   ").append(rewards[i].count);
							buf.append(RichTextView.closeTags[3]);
							break;
					}
					buf.append("\n");
				}
			}
			buf.append(RichTextView.openTags[3]).append("a4ee0c").append("   ").append("经验:").append(RichTextView.closeTags[3]).append(RichTextView.openTags[3]).append("fff78c").append("   ").append(exp).append(RichTextView.closeTags[3]).append("\n");
		}
		return buf;
	}
}
