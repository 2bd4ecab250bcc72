/*
 * Runs an A* search over a grid of integer cells and returns a route from a start cell to a goal
 * cell. A cell counts as walkable only when isPassable says so. Each node is a six-int row holding
 * x, y, parent x, parent y, step cost g, and score f = g + Manhattan distance to the goal. The
 * open set is a 1-based binary min-heap ordered on f, and the closed set is a plain 1-based list;
 * both live in fields that findPath resets and grows, so one instance cannot run two searches at
 * once. Each popped node is closed and its eight neighbours are pushed or relaxed; once the goal
 * enters the heap, parent links are followed back to the start.
 */
package unnamed;

public class PathFinder {

    /**
     * Rows 1..openCount hold the heap. Row 0 is never given a node, so index 0 can mean "not
     * found" in findOpen, and its zero f stops pushOpen's sift-up at the root because every f is
     * at least 0.
     */
    private int[][] open = new int[16][6];
    /**
     * Closed nodes are appended from row 1 upward in the order they leave the heap; row 0 stays
     * unused for the same not-found convention.
     */
    private int[][] closed = new int[32][6];
    /**
     * Counts of used rows, which equal the highest occupied index because both tables start at 1.
     */
    private int openCount, closedCount;

    /**
     * Returns the cells from the goal back to the first step after the start, goal first and start
     * excluded. Returns null when start equals goal or when the heap empties before the goal is
     * queued.
     */
    public final int[][] findPath(int sx, int sy, int gx, int gy) {
        int cx, cy, ng, px, py;

        // step 1
        if(sx == gx && sy == gy) {
			return null;
        }

        // Both counts are reset, so rows left over from an earlier call are overwritten rather
        // than cleared.
        openCount = closedCount = 0;
        // The start enters with g 0, so its f is just the Manhattan distance; from (1,2) to (4,0)
        // that is 3 + 2 = 5.
        pushOpen(sx, sy, gx, gy, 0, manhattanDistance(sx, sy, gx, gy));     

        // Scratch row that keeps the popped minimum after its heap slot is overwritten by the last
        // element.
        int[] node = new int[6];

        // step 2
        while(openCount > 0) {
          // step 3
           node[0] = open[1][0];
           node[1] = open[1][1];
           node[2] = open[1][2];
           node[3] = open[1][3];
           node[4] = open[1][4];
           node[5] = open[1][5];

           // step 4
            if(openCount == 1) {
			      openCount--;
            } else {
            open[1][0] = open[openCount][0];
            open[1][1] = open[openCount][1];
            open[1][2] = open[openCount][2];
            open[1][3] = open[openCount][3];
            open[1][4] = open[openCount][4];
            open[1][5] = open[openCount][5];
            openCount--;

            // restore the heap order from the top
            int h = 1;
            // Sift-down runs while h has at least a left child at 2h.
            while((h << 1) <= openCount) {
                // When 2h is the last element, h has only one child, so at most one swap is needed
                // and the loop ends.
                if((h << 1) == openCount) {
					if(open[h][5] > open[h << 1][5]){
						swapNodes(h, h << 1);
					}
					break;
				}
                else if(open[h][5] <= open[h << 1][5] && open[h][5] <= open[(h << 1) + 1][5]){
					break;
				}
                else {
                // Picks the child with the smaller f, taking the left one on ties, and moves the
                // parent down into it; children with f 7 and 5 send h to 2h + 1.
                int max = (open[h << 1][5] > open[(h << 1) + 1][5]) ? h * 2 + 1 : h << 1;
                swapNodes(max, h);
                h = max;
                }
            }
           }

           // step 5
            cx = node[0];
            cy = node[1];
            px = node[2];
            py = node[3];
            ng = node[4];

            // Doubles the closed table when the next index would fall off the end. Copying
            // closedCount rows keeps rows 0..closedCount-1, and the new node is then written at
            // closedCount; with length 32 the table grows to 64.
            if(++(closedCount) == closed.length) {
                int[][] old = closed;
                closed = new int[closedCount << 1][6];
                System.arraycopy(old, 0, closed, 0, closedCount);
              }
            // The popped node keeps its parent link here, which the trace-back reads once the node
            // has left the heap.
            closed[closedCount][0] = cx;
            closed[closedCount][1] = cy;
            closed[closedCount][2] = px;
            closed[closedCount][3] = py;
            closed[closedCount][4] = ng;
            closed[closedCount][5] = node[5];

           // step 6
            if(isPassable(node[0] + 1, node[1] + 1) && findClosed(node[0]+1, node[1]+1) == 0) {
                if(findOpen(node[0]+1, node[1]+1) == 0) {
                    pushOpen(node[0]+1, node[1]+1, node[0], node[1], node[4] + 1, (node[4] + 1) + manhattanDistance(node[0]+1, node[1]+1, gx, gy)); 
                }
                else if(findOpen(node[0]+1, node[1]+1) != 0) {
                    int id = findOpen(node[0]+1, node[1]+1);
                    if(node[4] + 1 < open[id][4]) {
                        open[id][4] = node[4] + 1;
                        open[id][5] = open[id][4] + manhattanDistance(open[id][0], open[id][1], gx, gy);
                        open[id][2] = node[0];
                        open[id][3] = node[1];
                        siftUp(id);
                      }
                  }
              }

            // This and the following blocks repeat the same push-or-relax step for the other
            // neighbours: three more diagonals, then the four orthogonal cells.
            if(isPassable(node[0] + 1, node[1] - 1) && findClosed(node[0]+1, node[1]-1) == 0) {
                if(findOpen(node[0]+1, node[1]-1) == 0) {
                    pushOpen(node[0]+1, node[1]-1, node[0], node[1], node[4] + 1, (node[4] + 1) + manhattanDistance(node[0]+1, node[1]-1, gx, gy)); 
                  }
                else if(findOpen(node[0]+1, node[1]-1) != 0) {
                    int id = findOpen(node[0]+1, node[1]-1);
                    if(node[4] + 1 < open[id][4]) {
                        open[id][4] = node[4] + 1;
                        open[id][5] = open[id][4] + manhattanDistance(open[id][0], open[id][1], gx, gy);
                        open[id][2] = node[0];
                        open[id][3] = node[1];
                        siftUp(id);
                      }
                  }
              }

            if(isPassable(node[0] - 1, node[1] - 1) && findClosed(node[0]-1, node[1]-1) == 0) {
                if(findOpen(node[0]-1, node[1]-1) == 0) {
                    pushOpen(node[0]-1, node[1]-1, node[0], node[1], node[4] + 1, (node[4] + 1) + manhattanDistance(node[0]-1, node[1]-1, gx, gy));       
                  }
                else if(findOpen(node[0]-1, node[1]-1) != 0) {
                    int id = findOpen(node[0]-1, node[1]-1);
                    if(node[4] + 1 < open[id][4]) {
                        open[id][4] = node[4] + 1;
                        open[id][5] = open[id][4] + manhattanDistance(open[id][0], open[id][1], gx, gy);
                        open[id][2] = node[0];
                        open[id][3] = node[1];
                        siftUp(id);
                      }
                  }
              }

            if(isPassable(node[0] - 1, node[1] + 1) && findClosed(node[0]-1, node[1]+1) == 0) {
                if(findOpen(node[0]-1, node[1]+1) == 0) {
                    pushOpen(node[0]-1, node[1]+1, node[0], node[1], node[4] + 1, (node[4] + 1) + manhattanDistance(node[0]-1, node[1]+1, gx, gy));      
              }
                else if(findOpen(node[0]-1, node[1]+1) != 0) {
                    int id = findOpen(node[0]-1, node[1]+1);
                    if(node[4] + 1 < open[id][4]) {
                        open[id][4] = node[4] + 1;
                        open[id][5] = open[id][4] + manhattanDistance(open[id][0], open[id][1], gx, gy);
                        open[id][2] = node[0];
                        open[id][3] = node[1];
                        siftUp(id);
                      }
                  }
              }

            // First of the four orthogonal neighbours, which cost the same single step as the
            // diagonals.
            if(isPassable(node[0] + 1, node[1]) && findClosed(node[0]+1, node[1]) == 0) {
                if(findOpen(node[0]+1, node[1]) == 0) {
                    pushOpen(node[0]+1, node[1], node[0], node[1], node[4] + 1, (node[4] + 1) + manhattanDistance(node[0]+1, node[1], gx, gy));      
              }
                else if(findOpen(node[0]+1, node[1]) != 0) {
                    int id = findOpen(node[0]+1, node[1]);
                    if(node[4] + 1 < open[id][4]) {
                        open[id][4] = node[4] + 1;
                        open[id][5] = open[id][4] + manhattanDistance(open[id][0], open[id][1], gx, gy);
                        open[id][2] = node[0];
                        open[id][3] = node[1];
                        siftUp(id);
                      }
                  }
              }

            if(isPassable(node[0] - 1, node[1]) && findClosed(node[0]-1, node[1]) == 0) {
                if(findOpen(node[0]-1, node[1]) == 0) {
                    pushOpen(node[0]-1, node[1], node[0], node[1], node[4] + 1, (node[4] + 1) + manhattanDistance(node[0]-1, node[1], gx, gy));       
                  }
                else if(findOpen(node[0]-1, node[1]) != 0) {
                    int id = findOpen(node[0]-1, node[1]);
                    if(node[4] + 1 < open[id][4]) {
                        open[id][4] = node[4] + 1;
                        open[id][5] = open[id][4] + manhattanDistance(open[id][0], open[id][1], gx, gy);
                        open[id][2] = node[0];               
                        open[id][3] = node[1];
                        siftUp(id);
                      }
                  }
              }

            if(isPassable(node[0], node[1] + 1) && findClosed(node[0], node[1]+1) == 0) {
                if(findOpen(node[0], node[1]+1) == 0) {
                    pushOpen(node[0], node[1]+1, node[0], node[1], node[4] + 1, (node[4] + 1) + manhattanDistance(node[0], node[1]+1, gx, gy));      
                  }
                else if(findOpen(node[0], node[1]+1) != 0) {
                    int id = findOpen(node[0], node[1]+1);
                    if(node[4] + 1 < open[id][4]) {
                        open[id][4] = node[4] + 1;
                        open[id][5] = open[id][4] + manhattanDistance(open[id][0], open[id][1], gx, gy);
                        open[id][2] = node[0];
                        open[id][3] = node[1];
                        siftUp(id);
                      }
                  }
              }

            if(isPassable(node[0], node[1] - 1) && findClosed(node[0], node[1]-1) == 0) {
                if(findOpen(node[0], node[1]-1) == 0) {
                    pushOpen(node[0], node[1]-1, node[0], node[1], node[4] + 1, (node[4] + 1) + manhattanDistance(node[0], node[1]-1, gx, gy));      
              }
                else if(findOpen(node[0], node[1]-1) != 0) {
                    int id = findOpen(node[0], node[1]-1);
                    if(node[4] + 1 < open[id][4]) {
                        open[id][4] = node[4] + 1;
                        open[id][5] = open[id][4] + manhattanDistance(open[id][0], open[id][1], gx, gy);
                        open[id][2] = node[0];
                        open[id][3] = node[1];
                        siftUp(id);
                      }
                  }
              }

        // The search stops as soon as the goal is in the open heap, before it is popped, so its
        // stored parent is the best one found up to that point.
        if(findOpen(gx, gy) != 0) {
			break;
		}
        }

        // step 7
        if(openCount == 0) {
        return null;
       }

        // Working buffer of 32 steps, doubled when full; only the first two columns of each row
        // are used.
        int[][] path = new int[32][2];
        int px2 = gx;
        int py2 = gy;
        int id = -1, pcount = -1;

        while(openCount > 0) {
          // Each cell is looked up in the open table first, where the goal always is, then in the
          // closed table. The row found supplies the coordinates to record and the parent to visit
          // next.
          if((id = findOpen(px2, py2)) != 0) {
              pcount++;

              if(pcount == path.length) {
                int[][] old = path;
                path = new int[path.length << 1][6];
                System.arraycopy(old, 0, path, 0, pcount);
              }
              path[pcount][0] = open[id][0];
              path[pcount][1] = open[id][1];

              px2 = open[id][2];
              py2 = open[id][3];

              // The walk stops after recording the node whose parent is the start, so the start
              // cell itself never appears in the result.
              if(px2 == sx && py2 == sy) {
				break;
			  }
          } else if ((id = findClosed(px2, py2)) != 0) {
              pcount++;

              if(pcount == path.length) {
                int[][] old = path;
                path = new int[path.length << 1][6];
                System.arraycopy(old, 0, path, 0, pcount);
              }
              path[pcount][0] = closed[id][0];
              path[pcount][1] = closed[id][1];

              px2 = closed[id][2];
              py2 = closed[id][3];

              if(px2 == sx && py2 == sy) {
				break;
			  }
          }
        }
        // Copies only the pcount + 1 filled rows, so the result length equals the number of steps.
        int[][] outputPath = new int[pcount + 1][2];
        System.arraycopy(path, 0, outputPath, 0, pcount + 1);

        System.gc();

        return outputPath;
	}

	protected boolean isPassable(int x, int y) {
        // Every cell is blocked in this class, so without an override findPath closes the start,
        // queues nothing and returns null; subclasses supply the map test through this method.
        return false;
	}

    private void pushOpen(int a, int b, int c, int d, int e, int f) {
        // Same doubling rule as the closed table: when the incremented count reaches the length,
        // the table doubles before the node is written.
        if(++(openCount) == open.length) {
            int[][] old = open;
            open = new int[openCount << 1][6];
            System.arraycopy(old, 0, open, 0, openCount);
          }

        open[openCount][0] = a;
        open[openCount][1] = b;
        open[openCount][2] = c;
        open[openCount][3] = d;
        open[openCount][4] = e;
        open[openCount][5] = f;

        // A lone root needs no sift-up.
        if(openCount == 1) {
			return;
        }

        int i = openCount;
        int h = i / 2;

        // Sift-up swaps the new node with its parent while the parent's f is larger. At the root h
        // becomes 0, and the zero f in row 0 ends the loop.
        while(open[h][5] > open[i][5]) {
          swapNodes(h, i);

          i = h;
          h = h / 2;
        }
    }

    /**
     * Sum of the axis distances; (1,2) to (4,0) gives 3 + 2 = 5.
     */
    private static int manhattanDistance(int x1, int y1, int x2, int y2) {
        int deltaX = Math.abs(x2 - x1);
        int deltaY = Math.abs(y2 - y1);

        return (deltaX + deltaY);
    }

    private void siftUp(int i) {
        // Moves a node whose f has dropped toward the root, stopping at index 1 or when the parent
        // is no larger.
        while(i > 1 && open[i / 2][5] > open[i][5]) {
            swapNodes(i / 2, i);
            i = i / 2;
        }
    }

    /**
     * Exchanges all six fields of two heap rows, so each node's coordinates, parent and costs stay
     * together.
     */
    private void swapNodes(int a, int b) {
        int temp = 0;
        temp = open[a][0];
        open[a][0] = open[b][0];
        open[b][0] = temp;

        temp = open[a][1];
        open[a][1] = open[b][1];
        open[b][1] = temp;

        temp = open[a][2];
        open[a][2] = open[b][2];
        open[b][2] = temp;

        temp = open[a][3];
        open[a][3] = open[b][3];
        open[b][3] = temp;

        temp = open[a][4];
        open[a][4] = open[b][4];
        open[b][4] = temp;

        temp = open[a][5];
        open[a][5] = open[b][5];
        open[b][5] = temp;
    }

    private int findOpen(int ex, int ey) {
        // Linear scan of rows 1..openCount that returns the heap index, or 0 when the cell is not
        // open; callers treat 0 as false.
        int start = 1;
        while(start <= openCount) {
	  if(open[start][0] == ex && open[start][1] == ey) {
   	    return start;
	  }
        start++;
        }

    return 0;
    }

    /**
     * Same linear scan over the closed list, where 0 means the cell has not been closed; the
     * parameters are any cell, not only the goal.
     */
    private int findClosed(int gx, int gy) {
        int start = 1;

        while(start <= closedCount) {
	  if(closed[start][0] == gx && closed[start][1] == gy) {
   	    return start;
	  }
        start++;
        }

    return 0;
    }

}
