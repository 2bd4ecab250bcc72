/*
 * Keeps at most a fixed number of objects in insertion order, dropping the oldest whenever an add
 * would go past the capacity; the no-argument constructor uses a capacity of 8.
 */
package unnamed;

import java.util.Vector;

public final class BoundedList
{
    private int capacity;
    private Vector items;

    public BoundedList()
    {
        this(8);
    }

    public BoundedList(int capacity)
    {
        this.capacity = capacity;
        items = new Vector();
    }

    public final void add(Object thita)
    {
        // Only one element is dropped per add, so with capacity 3 holding a, b, c, adding d
        // removes a and leaves b, c, d.
        if (items.size() >= capacity)
        {
            items.removeElementAt(0);
        }
        items.addElement(thita);
    }

    public final void remove(Object thita)
    {
        items.removeElement(thita);
    }

    public final Object[] toArray()
    {
        Object[] array = new Object[items.size()];
        items.copyInto(array);
        return array;
    }

    public final Object get(int index)
    {
        return this.items.elementAt(index);
    }

    public final int size()
    {
        return this.items.size();
    }
}
