/*
 * Holds one task reward; rewardType stays -1 until Task's parser sets it.
 */
package unnamed;

public final class Reward {
	public int rewardType;
	public String name;
	public int count;
	public int bonus;
	public Sprite2 item;
	public Reward(Task owner) {
		rewardType = -1;
	}
}
