/**
 * Linked list node
 */
public final class Slot {
    /**
     * Plain node for a singly linked list; next is null at the tail.
     */
    public int id;
    public int row;
    public int col;
    public int flags;
    public Slot next;   // Next slot in list

    public Slot(int i) {
        this.id = i;
    }
}
