/*
 * Growable array of non-null objects with append, removal by index and a lookup that tolerates bad
 * indices; size counts the stored elements.
 */
package unnamed;

public final class ObjectList {

    private Object[] elements;
    public int size;

    public ObjectList() {
        this(10);
    }

    // 构造函数
    private ObjectList(int capacity) {
        elements = new Object[capacity];
    }

    // 续加数据
    public final void add(Object element) {
        // Nulls are dropped silently, so size grows only for real elements.
        if (element == null) {
            return;
        }
        ensureCapacity(size + 1);
        elements[size++] = element;
    }

    // private,确定容量
    private void ensureCapacity(int required) {
        int current = elements.length;
        if (required > current) {
            Object[] intermediary = elements;
            // Doubling keeps appends cheap: the 11th add on the default 10 slots grows the array
            // to 20.
            int newCapacity = current * 2;
            if (newCapacity < required) {
                newCapacity = required;
            }
            elements = new Object[newCapacity];
            System.arraycopy(intermediary, 0, elements, 0, size);
        }
    }

    // removeAt 删除数据
    public final void removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" index <> ").append(size).toString());
        }
        // Shifts later elements one slot left, then nulls the old last slot so it keeps no
        // reference.
        int moveCount = size - 1 - index;
        System.arraycopy(elements, index + 1, elements, index, moveCount);
        elements[--size] = null;
    }

    // get 获取数据
    public final Object get(int index) {
        if (index < 0 || index >= this.size) {
            // Out-of-range reads give null rather than throwing, unlike removeAt.
            return null;
        }
        return this.elements[index];
    }
}
