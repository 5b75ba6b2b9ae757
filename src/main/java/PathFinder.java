/**
 * Finds a route between two slots on a row-major tile grid with an A*-style search. Slots are
 * taken from an open list by lowest score, moved to a closed list and linked to a parent, and the
 * target's parent chain is then traced back and reversed into the sprite's path. The open, closed
 * and traced lists are static buffers on GameScreen, shared between calls, and the result goes
 * into the sprite's own path array. Fixed caps on passes and list sizes end the search early with
 * null, as do a start equal to the target, an occupied start, or any exception.
 */
public final class PathFinder implements Constants {


    /**
     * Returns sprite.path holding the steps from the slot after from up to and including to, with
     * sprite.pathLength set to their count, or null when no path is produced. Slot ids are
     * row-major, so id = y * mapWidth + x.
     */
    public static Slot[] findPath (int mapWidth, final Slot from, final Slot to, final Sprite sprite) {
        // A diagonal step costs 14 and a straight step 10, about 10·√2 and 10. The order matches
        // adjacents entry by entry.
        final int moveCosts[] = { 14, 10, 14, 10,  10, 14, 10, 14 };
        // Id offsets to the eight neighbours: up-left, up, up-right, left, right, down-left, down,
        // down-right. With mapWidth 10, the up-left neighbour of id 25 is id 14.
        final int adjacents[] = { -(mapWidth+1), -mapWidth, -(mapWidth-1), -1, 1, (mapWidth-1), mapWidth, (mapWidth+1) };
        int i;

        int openPos, closedPos, pathPos, tracedPos;

        // Entries past openPos and closedPos are left over from earlier calls and are never read,
        // because each position counter starts at 0.
        Slot openSlots[] = GameScreen.openNodes;
        openPos = 0;
        Slot closedSlots[] = GameScreen.closedNodes;
        closedPos = 0;
        Slot tracedSlots[] = GameScreen.tracedNodes; // path traced back from the target
        tracedPos = 0;
        Slot pathSlots[] = sprite.path;
        pathPos = 0;

        Slot origin, current,adjacent;

        int fromX, fromY;

        int toX, toY;

        int bestIndex;
        boolean found;
        try {
            // Cleared first, so every null return leaves the sprite with no path.
            sprite.pathLength = 0;

            int oldCost;

            if (from.id == to.id) {
                return null;
            }

            // The column is the id minus its whole rows, i.e. id mod mapWidth. For id 25 with
            // width 10, x is 5 and y is 2.
            fromX = from.id - ((from.id / mapWidth) * mapWidth);
            fromY = (from.id / mapWidth);

            if (TileMap.isOccupied(TileMap.getTile(fromX, fromY))) {
                return null;
            }

            toX = to.id - ((to.id / mapWidth) * mapWidth);
            toY = (to.id / mapWidth);

            if (TileMap.isOccupied(TileMap.getTile(fromX, fromY))) {
                return null;
            }

            origin = from;
            // The origin takes position 0 of the open list, and each walkable neighbour is
            // appended after it.
            openSlots[openPos] = origin; openPos++;
            for (i = 0; i < 8; i++) {
                // fromX and fromY are reused here to hold the neighbour's coordinates, not the
                // start's.
                fromX = from.id+adjacents[i]-((from.id+adjacents[i])/mapWidth)*mapWidth;
                fromY = (from.id+adjacents[i])/mapWidth;

                // A neighbour more than one column away wrapped round a map edge and is no neighbour.
                if (!TileMap.isOccupied(TileMap.getTile(fromX, fromY)) && Math.abs(fromX - from.id % mapWidth) <= 1) {
                    adjacent = new Slot(from.id+adjacents[i]);
                    // cost is the cost so far, estimate the guess to the target, and score their
                    // sum, which ranks open slots.
                    adjacent.cost = origin.cost+moveCosts[i];

                    toX = to.id - ((to.id / mapWidth) * mapWidth);
                    toY = (to.id / mapWidth);

                    // The estimate is Manhattan distance × 10. From (3,1) to (5,4) it is 2·10 +
                    // 3·10 = 50.
                    if (toX > fromX)
                        adjacent.estimate = (toX-fromX)*10;
                    else
                    if (toX < fromX)
                        adjacent.estimate = (fromX-toX)*10;

                    if (toY > fromY)
                        adjacent.estimate += (toY-fromY)*10;
                    else
                    if (toY < fromY)
                        adjacent.estimate += (fromY-toY)*10;

                    adjacent.score = adjacent.cost+adjacent.estimate;
                    adjacent.parent = origin;

                    openSlots[openPos] = adjacent;
                    openPos++;
                }
            }

            // The origin moves to the closed list. Every open entry shifts down one place to drop
            // it from position 0.
            closedSlots[closedPos] = origin; closedPos++;
            for (i = 1; i < openPos; i++) {
                openSlots[i-1] = openSlots[i];
            }
            openPos--;

            int cnt = 0;
            // Each pass expands one slot, and the loop ends once the slot just taken from the open
            // list is the target.
            while (origin.id != to.id) {
                // prevent freeze
                cnt++;
                // Caps of 30 passes and 28 entries per list keep every buffer index within the
                // limits this method checks.
                if (cnt > 30) {
                    return null;
                }
                if (openPos >= 28 || closedPos >= 28) {
                    return null;
                }
                // Gives up if the origin or any of its neighbour ids falls outside
                // 0..TileMap.getArea().
                for (i = 0; i < 8; i++) {
                    if (origin.id > TileMap.getArea() || origin.id < 0)
                        return null;
                    if (origin.id+adjacents[i] > TileMap.getArea() || origin.id+adjacents[i] < 0)
                        return null;
                }

                // A linear scan picks the lowest score. Because the test is <=, a tie goes to the
                // later entry.
                current = openSlots[0];
                bestIndex = 0;
                for (i = 0; i < openPos; i++) {
                    if (openSlots[i].score <= current.score) {
                        current = openSlots[i];
                        bestIndex = i;
                    }
                }
                origin = current;

                closedSlots[closedPos] = current; closedPos++;
                // The chosen entry is removed by shifting the entries after it down one, so the
                // open list stays packed in 0..openPos-1.
                for (i = bestIndex+1; i < openPos; i++) {
                    openSlots[i-1] = openSlots[i];
                }
                openPos--;

                for (i = 0; i < 8; i++) {
                    if (origin.id > TileMap.getArea() || origin.id < 0)
                        return null;
                    if (origin.id+adjacents[i] > TileMap.getArea() || origin.id+adjacents[i] < 0)
                        return null;
                }

                for (i = 0; i < 8; i++) {
                    fromX = current.id+adjacents[i]-((current.id+adjacents[i])/mapWidth)*mapWidth;
                    fromY = (current.id+adjacents[i])/mapWidth;

                    toX = to.id - ((to.id / mapWidth) * mapWidth);
                    toY = (to.id / mapWidth);

                    if (!TileMap.isOccupied(TileMap.getTile(fromX, fromY)) && Math.abs(fromX - current.id % mapWidth) <= 1) {
                        found = false;

                        // A neighbour already closed is never reopened. found only stops it from
                        // being appended.
                        for (int j = 0; j < closedPos; j++) {
                            if (closedSlots[j].id == current.id + adjacents[i]) {
                                found = true;
                            }
                        }

                        // A neighbour already open is re-parented only when reaching it through
                        // current costs less. Otherwise its old cost is put back. For example, a
                        // stored cost of 34 against current's 20 plus a straight step of 10 gives
                        // a new cost of 30, a new score, and current as parent.
                        for (int j = 0; j < openPos; j++) {
                            if (openSlots[j].id == current.id + adjacents[i]) {
                                found = true;

                                oldCost = openSlots[j].cost;
                                openSlots[j].cost = current.cost+moveCosts[i];
                                if (openSlots[j].cost < oldCost) {
                                    openSlots[j].score = openSlots[j].cost+openSlots[j].estimate;
                                    openSlots[j].parent = current;
                                } else openSlots[j].cost = oldCost;
                            }
                        }

                        if (!found) {
                            adjacent = new Slot(current.id+adjacents[i]);
                            adjacent.cost = current.cost+moveCosts[i];

                            toX = to.id-((to.id/mapWidth) * mapWidth);
                            toY = (to.id / mapWidth);

                            if (toX > fromX)
                               adjacent.estimate = (toX - fromX) * 10;
                            else
                            if (toX < fromX)
                                adjacent.estimate = (fromX - toX) * 10;

                            if (toY > fromY)
                                adjacent.estimate += (toY - fromY) * 10;
                            else
                            if (toY < fromY)
                                adjacent.estimate += (fromY - toY) * 10;

                            adjacent.score = adjacent.cost + adjacent.estimate;
                            adjacent.parent = current;

                            openSlots[openPos] = adjacent;
                            openPos++;
                        }

                        // Once 30 slots are open, the search gives up.
                        if (openPos >= 30) {
                            return null;
                        }
                    }
                }
            }

            // The loop stops only when the target is expanded, so the last closed slot is the
            // target. This walks its parent links back toward from.
            i = -1;
            // Starting from the last closed slot, each parent is found again by matching its id
            // among the closed slots.
            bestIndex = closedPos-1;
            origin = closedSlots[bestIndex];
            // i holds the parent id of the slot just recorded, so the loop stops before recording
            // from itself.
            while (i != from.id) {
                if (tracedPos >= 28) {
                    return null;
                }
                i = origin.parent.id;
                tracedSlots[tracedPos] = origin;
                tracedPos++;
                for (int j = 0; j < closedPos; j++) {
                    origin = closedSlots[j];
                    if (origin.id == i) {
                        break;
                    }
                }
            }

            // tracedSlots runs from the target back to the first step after from. This copies it
            // in reverse, so the path runs from that step to the target.
            for (i = tracedPos; i > 0; i--) {
                // Traced slots [to, b, a] become the path [a, b, to].
                pathSlots[pathPos] = tracedSlots[i-1];
                pathPos++;
                if (pathPos >= 30)
                    return null;
            }

            if (pathPos > 0) {
                // The count is stored as a byte. The caps above keep it below 30.
                sprite.pathLength = (byte) pathPos;
                return pathSlots;
            }
            return null;
        } catch (Exception e) {
            // Any exception during the search becomes a null result, with pathLength already
            // zeroed.
            return null;
        }
    }
}
