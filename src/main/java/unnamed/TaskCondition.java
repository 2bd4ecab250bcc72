/*
 * Holds one task condition; kind -1 makes Task.refreshState skip its completion check.
 */
package unnamed;

public final class TaskCondition {
	public int kind;
	public int targetId;
	public String name;
	public int required;
	public int progress;
	public TaskCondition(Task owner) {
		kind = -1;
	}
}
