/**
 * Keeps a growable list of objects. data holds count live elements and grows by growSize slots
 * when it is full. Removals shift later elements down and null the freed slot, so the array keeps
 * no reference to removed objects.
 */
public class ObjectList {
    /**
     * Number of live elements; data.length is the capacity, and only slots below count are
     * meaningful.
     */
    int count;
    public int growSize;
    /**
     * data is public, so callers may read it directly, but entries at count and above are not part
     * of the list.
     */
    public Object[] data;

    public int size() {
        return this.count;
    }

    ObjectList() {
        this.growSize = 30;
        this.data = new Object[this.growSize];
    }

    /**
     * size may be 0. The first addElement then grows the array from 0 to 30 slots.
     */
    ObjectList(int size) {
        this.growSize = 30;
        this.data = new Object[size];
    }

    /**
     * There is no check against count here, so an index between count and the capacity returns
     * whatever that slot holds, normally null, instead of throwing.
     */
    public Object elementAt(int index) {
        return this.data[index];
    }

    public void setElementAt(Object value, int index) {
        if (index >= this.count) {
            throw new ArrayIndexOutOfBoundsException();
        }
        this.data[index] = value;
    }

    public void removeAllElements() {
        for (int i = 0; i < this.count; i++) {
            this.data[i] = null;
        }
        this.count = 0;
    }

    public void addElement(Object obj) {
        this.ensureCapacity(this.count + 1);
        this.data[this.count++] = obj;
    }

    /**
     * Adds exactly one step of growSize whatever minCapacity is. For example, capacity 30 with
     * minCapacity 31 becomes 60. addElement asks for one extra slot at a time, which a single step
     * always covers.
     */
    public void ensureCapacity(int minCapacity) {
        int oldCapacity = this.data.length;
        if (minCapacity > oldCapacity) {
            Object[] oldData = this.data;
            int newCapacity = oldCapacity + this.growSize;
            this.data = new Object[newCapacity];
            for (int i = 0; i < oldData.length; i++) {
                this.data[i] = oldData[i];
                oldData[i] = null;
            }
            oldData = null;
        }
    }

    public void removeElementAt(int index) {
        if (index >= this.count) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // j is the number of elements after index. With count 5 and index 1, elements 2 to 4 move
        // to 1 to 3, and slot 4 is then nulled.
        int j = this.count - index - 1;
        if (j > 0) {
            System
                    .arraycopy(this.data, index + 1, this.data, index, j);
        }
        this.count--;
        this.data[this.count] = null;
    }

    public boolean removeElement(Object obj) {
        int i = this.indexOf(obj);
        if (i >= 0) {
            this.removeElementAt(i);
            return true;
        }
        return false;
    }

    /**
     * Searches from index up to count, using == for null and equals otherwise. Returns -1 when
     * nothing matches.
     */
    public int indexOf(Object obj, int index) {
        int i;
        if (obj == null) {
            for (i = index; i < this.count; i++) {
                if (this.data[i] == null) {
                    return i;
                }
            }
        } else {
            for (i = index; i < this.count; i++) {
                if (obj.equals(this.data[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOf(Object obj) {
        return this.indexOf(obj, 0);
    }
}
