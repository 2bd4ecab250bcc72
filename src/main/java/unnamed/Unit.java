/*
 * Base for combatants: a raw attributes array, timed modifier rows, a Vector of status Skills and
 * an item bag. getAttribute derives effective values by adding matching modifier values, some
 * weighted or stepped through primary attributes 14 to 17, and applies floors. Indices 2 and 3 are
 * clamped in place against the effective values of 4 and 5. addModifiers lets a new row replace
 * existing rows of its type and drops rows with duration 0 or less. attributes must be assigned
 * before any attribute call, since the constructor creates only statuses and bag.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class Unit {

	public int id;
	public String name;
	public int[] attributes;
	public Vector statuses;
	/**
	 * Each row is {type, value, duration}; null until addModifiers first runs with a nonempty
	 * array.
	 */
	public int[][] modifiers;
	public Vector pendingChanges;
	public ItemInventory bag;
	public ItemInventory backup;
	
	public abstract Unit copy();
	public abstract void save(DataOutputStream dOutputStream)throws IOException;
	
	public Unit(){
		statuses = new Vector();
		bag = new ItemInventory();
	}

	public Modifier[] getSlots(){
		return null;
	}

	public final int getStat(int index) {
		return getAttribute(index);
	}

	public final void setAttribute(int index,int value){
		attributes[index] = value;
	}

	/**
	 * With no modifiers the raw value comes back unchanged. Each scan runs from the end down, so
	 * when two rows share a type the lowest-index row's value is used.
	 */
	public final int getAttribute(int index){
		
		if (modifiers == null) {
            return this.attributes[index];
        }
		int n = index;
		switch(n){
		case 2:
		case 3:
		    // index 2 is clamped by index 4, index 3 by index 5
		    if (this.attributes[index] > this.getAttribute(4 + n % 2 * 2 - 2 * n / 5)) {
		        this.attributes[index] = this.getAttribute(4 + n % 2 * 2 - 2 * n / 5);
		    }
		    else if (this.attributes[index] < 0) {
		        this.attributes[index] = 0;
		    }
		    return this.attributes[index];
		case 4:
		{
		    int[] array = new int[5];
		    int n2 = this.modifiers.length;
		    --n2;
		    while(n2 >= 0){
		    	if (this.modifiers[n2][0] == 4) {
	                array[0] = this.modifiers[n2][1];
	            }else if (this.modifiers[n2][0] == 14) {
	                array[1] = this.modifiers[n2][1];
	            }else if (this.modifiers[n2][0] == 15) {
	                array[2] = this.modifiers[n2][1];
	            }else if (this.modifiers[n2][0] == 16) {
	                array[3] = this.modifiers[n2][1];
	            }else if (this.modifiers[n2][0] == 17) {
	                array[4] = this.modifiers[n2][1];
	            }
	            --n2;
		    }
		    int n3;
	        // Base + type 4 + 3 times type 14 + 2 times type 15 + 5 times type 16 + type 17, never
	        // below 2. For example, base 100 with type 14 = 4 and type 16 = 2 gives 122.
	        if ((n3 = this.attributes[index] + array[0] + array[1] * 3 + (array[2] << 1) + array[3] * 5 + array[4]) > 2) {
	            return n3;
	        }
	        return 2;
		}
		case 5:
		{
		    int[] array2 = new int[2];
		    int n4 = this.modifiers.length;
		    while (--n4 >= 0) {
		        if (this.modifiers[n4][0] == 5) {
		            array2[0] = this.modifiers[n4][1];
		        }
		        else if (this.modifiers[n4][0] == 17) {
		            array2[1] = this.modifiers[n4][1];
		        }
		    }
		    int n5;
		    // Base + type 5 + 5 times type 17, never below 2.
		    if ((n5 = this.attributes[index] + array2[0] + array2[1] * 5) > 2) {
		        return n5;
		    }
		    return 2;
		}
		case 6:
		{
		    int[] array3 = new int[3];
		    int n6 = this.modifiers.length;
		    while (--n6 >= 0) {
		        if (this.modifiers[n6][0] == 14) {
		            array3[0] = this.modifiers[n6][1];
		        }
		        else if (this.modifiers[n6][0] == 15) {
		            array3[1] = this.modifiers[n6][1];
		        }
		        else if (this.modifiers[n6][0] == 6) {
		            array3[2] = this.modifiers[n6][1];
		        }
		    }
		    int n7;
		    // Type 14 adds 20 for each multiple of 50 it carries attributes[14] across: raw 90
		    // plus 20 goes from 90/50 = 1 to 110/50 = 2, so +20. Type 15 adds a third of its value
		    // and type 6 its full value; totals of 1 or less give 0.
		    if ((n7 = this.attributes[index] + ((this.attributes[14] + array3[0]) / 50 - this.attributes[14] / 50) * 20 + array3[1] / 3 + array3[2]) > 1) {
		        return n7;
		    }
		    return 0;
		}
		case 7:
		{
		    int[] array4 = new int[4];
		    int n8 = this.modifiers.length;
		    while (--n8 >= 0) {
		        if (this.modifiers[n8][0] == 14) {
		            array4[0] = this.modifiers[n8][1];
		        }
		        else if (this.modifiers[n8][0] == 15) {
		            array4[1] = this.modifiers[n8][1];
		        }
		        else if (this.modifiers[n8][0] == 16) {
		            array4[2] = this.modifiers[n8][1];
		        }
		        else if (this.modifiers[n8][0] == 7) {
		            array4[3] = this.modifiers[n8][1];
		        }
		    }
		    int n9;
		    // Adds half of type 14 plus type 7. Adding type 15 to attributes[15] and type 16 to
		    // attributes[16] gives 10 for each multiple of 50 crossed. Totals of 1 or less give 1.
		    if ((n9 = this.attributes[index] + array4[0] / 2 + array4[3] + ((this.attributes[15] + array4[1]) / 50 - this.attributes[15] / 50) * 10 + ((this.attributes[16] + array4[2]) / 50 - this.attributes[16] / 50) * 10) > 1) {
		        return n9;
		    }
		    return 1;
		}
		case 9:
		{
		    int[] array5 = new int[2];
		    int n10 = this.modifiers.length;
		    while (--n10 >= 0) {
		        if (this.modifiers[n10][0] == 17) {
		            array5[0] = this.modifiers[n10][1];
		        }
		        else if (this.modifiers[n10][0] == 9) {
		            array5[1] = this.modifiers[n10][1];
		        }
		    }
		    // The shift halves type 17 rounding down, so -3 adds -2.
		    return this.attributes[index] + (array5[0] >> 1) + array5[1];
		}
		case 10:
		{
		    int[] array6 = new int[3];
		    int n11 = this.modifiers.length;
		    while (--n11 >= 0) {
		        if (this.modifiers[n11][0] == 16) {
		            array6[0] = this.modifiers[n11][1];
		        }
		        else if (this.modifiers[n11][0] == 17) {
		            array6[1] = this.modifiers[n11][1];
		        }
		        else if (this.modifiers[n11][0] == 10) {
		            array6[2] = this.modifiers[n11][1];
		        }
		    }
		    // Divisions truncate toward zero: type 16 = 14 adds 2, and type 17 = 7 adds 2.
		    return this.attributes[index] + array6[0] / 5 + array6[1] / 3 + array6[2];
		}
		case 11:
		{
		    int[] array7 = new int[3];
		    int n12 = this.modifiers.length;
		    while (--n12 >= 0) {
		        if (this.modifiers[n12][0] == 14) {
		            array7[0] = this.modifiers[n12][1];
		        }
		        else if (this.modifiers[n12][0] == 17) {
		            array7[1] = this.modifiers[n12][1];
		        }
		        else if (this.modifiers[n12][0] == 11) {
		            array7[2] = this.modifiers[n12][1];
		        }
		    }
		    return this.attributes[index] + (array7[0] << 1) + array7[1] + array7[2];
		}
		case 12:
		{
		    int[] array8 = new int[2];
		    int n13 = this.modifiers.length;
		    while (--n13 >= 0) {
		        if (this.modifiers[n13][0] == 15) {
		            array8[0] = this.modifiers[n13][1];
		        }
		        else if (this.modifiers[n13][0] == 12) {
		            array8[1] = this.modifiers[n13][1];
		        }
		    }
		    return this.attributes[index] + array8[0] * 3 + array8[1];
		}
		case 13:
		{
		    int[] array9 = new int[2];
		    int n14 = this.modifiers.length;
		    while (--n14 >= 0) {
		        if (this.modifiers[n14][0] == 15) {
		            array9[0] = this.modifiers[n14][1];
		        }
		        else if (this.modifiers[n14][0] == 13) {
		            array9[1] = this.modifiers[n14][1];
		        }
		    }
		    return this.attributes[index] + (array9[0] << 1) + array9[1];
		}
		case 14:
		case 15:
		case 16:
		case 17:
		{
			int n15 = 0;
		    int n16 = this.modifiers.length;
		    --n16;
		    while(n16 >= 0){
		    	if (this.modifiers[n16][0] == n) {
		            n15 = this.modifiers[n16][1];
		        }
		    	--n16;
		    }
		    // Primary attributes 14 to 17 take only their own-type modifier and never drop below
		    // 0.
		    if (this.attributes[index] + n15 > 0) {
		        return this.attributes[index] + n15;
		    }
		    return 0;
		}
		default:
	    {
	        int n17 = 0;
	        int n18 = this.modifiers.length;
	        while (--n18 >= 0) {
	            if (this.modifiers[n18][0] == n) {
	                n17 = this.modifiers[n18][1];
	            }
	        }
	        // Remaining indices, such as 0, 1 and 8, add only their own-type modifier, with no
	        // floor.
	        return this.attributes[index] + n17;
	    }
		}
	}
	
	/**
	 * Indices 2 and 3 are clamped after the addition to 0 and to the effective value of 4 or 5;
	 * others change without limits. For example, attributes[3] = 40 plus 30 with effective 5 = 60
	 * gives 60.
	 */
	public final void addAttribute(int index,int value){
		int n = index;
		switch(index){
			case 2:	
			case 3:{	
				this.attributes[index] += value;
			    if (this.attributes[index] > this.getAttribute(4 + n % 2 * 2 - 2 * n / 5)) {
			        this.attributes[index] = this.getAttribute(4 + n % 2 * 2 - 2 * n / 5);
			        break;
			    }
			    if (this.attributes[index] < 0) {
			        this.attributes[index] = 0;
			    }
				break;
			
			}
			default: {
				this.attributes[index] += value;
			}
		}
	}
	
    /**
     * Appends without checking for a status with the same id, and always returns true.
     */
    public boolean addStatus(final Skill skill) {
    	statuses.addElement(skill);
    	return true;
    }
	
	public final void addModifier(final Modifier modifier) {
        // Wraps the modifier as {type, value, duration}; a duration of 0 or less means it is not
        // stored.
        addModifiers(new int[][] {new int[] {modifier.type, modifier.value,modifier.duration}});
    }
	
	/**
	 * An empty array returns at once, so expired rows are not pruned then. Otherwise new rows with
	 * positive duration are kept as the caller's own int[] objects. An existing row survives only
	 * with positive duration and no kept row of its type. Existing {4,10,3},{6,5,0} plus new
	 * {4,20,2} leaves only {4,20,2}.
	 */
	public final void addModifiers(final int[][] array) {
        if (array.length == 0) {
            return;
        }
        final Vector<int[]> vector = new Vector<int[]>();
        if (this.modifiers == null || this.modifiers.length == 0) {
            int n = array.length;
            while (--n >= 0) {
                if (array[n][2] > 0) {
                    vector.addElement(array[n]);
                }
            }
        }
        else {
            int n2 = array.length;
            while (--n2 >= 0) {
                if (array[n2][2] > 0) {
                    vector.addElement(array[n2]);
                }
            }
            int n3 = this.modifiers.length;
            while (--n3 >= 0) {
                int n4 = vector.size();
                // n4 is 0 only for an empty vector; otherwise the inner loop adds the row after
                // comparing it with index 0 without a type match.
                if (n4 == 0 && this.modifiers[n3][2] > 0) {
                    vector.addElement(this.modifiers[n3]);
                }
                while (--n4 >= 0) {
                    if (vector.elementAt(n4)[0] == this.modifiers[n3][0]) {
                        break;
                    }
                    if (n4 == 0 && this.modifiers[n3][2] > 0) {
                        vector.addElement(this.modifiers[n3]);
                    }
                }
            }
        }
        // Final order is the new rows reversed, then the surviving old rows reversed.
        this.modifiers = new int[vector.size()][];
        int n5 = vector.size();
        while (--n5 >= 0) {
            this.modifiers[n5] = vector.elementAt(n5);
        }
    }
	
	/**
	 * Keeps only rows with positive duration; the copy reverses their order, which changes which
	 * row getAttribute uses when two share a type.
	 */
	public final void removeExpiredModifiers() {
        if (this.modifiers == null) {
            return;
        }
        final Vector vector = new Vector();
        int n = this.modifiers.length;
        while (--n >= 0) {
            if (this.modifiers[n][2] > 0) {
                vector.addElement(this.modifiers[n]);
            }
        }
        this.modifiers = new int[vector.size()][];
        int n2 = vector.size();
        while (--n2 >= 0) {
            this.modifiers[n2] = (int[])vector.elementAt(n2);
        }
    }
	
	/**
	 * Creates the list on first use and appends the given array itself.
	 */
	public final void addPendingChange(final int[] array) {
        if (this.pendingChanges == null) {
            this.pendingChanges = new Vector();
        }
        this.pendingChanges.addElement(array);
    }
	
	/**
	 * Replaces the first status with a matching id by removing it and appending skill at the end;
	 * does nothing when none matches.
	 */
	public final void updateStatus(final Skill skill) {
        for (int i = 0; i < this.statuses.size(); ++i) {
            if (((Skill)this.statuses.elementAt(i)).id == skill.id) {
                this.statuses.removeElementAt(i);
                this.statuses.addElement(skill);
                break;
            }
        }
    }
	
	/**
	 * Returns the first status with id n, or null.
	 */
	public final Skill findStatus(final int n) {
        for (int i = 0; i < this.statuses.size(); ++i) {
            if (((Skill)this.statuses.elementAt(i)).id == n) {
                return (Skill)this.statuses.elementAt(i);
            }
        }
        return null;
    }
}
