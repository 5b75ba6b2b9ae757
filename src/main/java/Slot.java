/**
 * Route search node
 */
public final class Slot {
    /**
     * One tile of a route search; parent leads back toward the start and is null there.
     */
    public int id;
    public int cost;
    public int estimate;
    public int score;
    public Slot parent;   // Previous slot on the route

    public Slot(int i) {
        this.id = i;
    }
}
