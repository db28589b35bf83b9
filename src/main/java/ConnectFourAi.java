import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * AI opponent for the strategy game.
 * Uses minimax search with alpha-beta pruning and piece counting heuristic.
 * Can run in a separate thread to avoid blocking the UI.
 */
public final class ConnectFourAi implements Runnable {
    
    // Board cells, indexed [column][row] (7 columns, 6 rows)
    public Column[][] columns = new Column[7][6];
    
    // All 69 possible four-in-a-row line segments
    public WinLine[] lines = new WinLine[69];
    
    // Column heights (how many pieces in each column)
    public int[] columnHeights = new int[7];
    
    // Capacity of each cell, given row by row
    public static final byte[] cellWeights = {
        3, 4, 5, 7, 5, 4, 3,
        4, 6, 8, 10, 8, 6, 4,
        5, 8, 11, 13, 11, 8, 5,
        5, 8, 11, 13, 11, 8, 5,
        4, 6, 8, 10, 8, 6, 4,
        3, 4, 5, 7, 5, 4, 3
    };
    
    // Search depth for each difficulty level
    public static final byte[] depthLimits = {3, 4, 5};
    
    // Completed lines of player 2 (the AI)
    public int p2Fours;
    
    // Completed lines of player 1 (the human)
    public int p1Fours;
    
    // Position evaluation scores
    public int p2Ones, p2Twos, p2Threes;
    public int p1Ones, p1Twos, p1Threes;
    
    public boolean firstMove;
    public boolean humanWon;
    public boolean aiWon;
    public boolean boardFull;
    public boolean aiTurn;
    
    // For threaded execution
    public int chosenRow;
    public int chosenColumn;
    
    // Statistics tracking
    public int gameCount = 0;
    public int gamesWon = 0;
    
    // Static instances for each difficulty level
    public static ConnectFourAi[] instances;
    
    /**
     * Cells are filled row by row, matching the layout of cellWeights above. Each weight is the
     * number of four-in-a-row lines through that cell. A corner has 3: one horizontal, one
     * vertical and one diagonal.
     */
    private ConnectFourAi() {
        // Initialize cells with weights
        int cellIndex = 0;
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                columns[col][row] = new Column(cellWeights[cellIndex++]);
            }
        }
        
        // Initialize win detection lines
        int lineIndex = 0;
        // Each start cell gives at most one line per direction. That makes 24 horizontal, 21
        // vertical and 12 for each diagonal, which fills exactly the 69 slots in lines.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                // Horizontal lines
                if (col + 3 < 7) {
                    lines[lineIndex++] = new WinLine(this, col, row, 1, 0);
                }
                
                if (row + 3 < 6) {
                    // Diagonal lines rising to the right
                    if (col + 3 < 7) {
                        lines[lineIndex++] = new WinLine(this, col, row, 1, 1);
                    }
                    // Vertical lines
                    lines[lineIndex++] = new WinLine(this, col, row, 0, 1);
                    // Diagonal lines rising to the left
                    if (col - 3 >= 0) {
                        lines[lineIndex++] = new WinLine(this, col, row, -1, 1);
                    }
                }
            }
        }
    }
    
    /**
     * Find the best column for AI to place piece.
     * Uses minimax algorithm to evaluate moves.
     */
    public final int bestColumn(int maxDepth) {
        int bestScore = -0x40000000;
        int bestCol = -1;
        // Easy mode may fall back to this column. It is only played after its top cell is checked
        // to be empty.
        int backupCol = GameMidlet.randomBelow(7); // Backup choice if no win found
        // Cleared once a column completes a line for the AI. After that no column is searched, and
        // a later winning column overwrites bestCol.
        boolean searching = true;
        
        // First move: pick random central column for variety
        if (firstMove) {
            firstMove = false;
            // Gives 1 to 5, so never an edge column. No piece is placed here; run() places it.
            return GameMidlet.randomBelow(5) + 1;
        }
        
        // Evaluate each column
        for (int col = 0; col < 7; col++) {
            // A column is open while its height is below 6, and the cell at that height is the
            // next free slot.
            if (columnHeights[col] < 6) {
                Column cell = columns[col][columnHeights[col]];
                
                // Try placing piece for AI (player 2)
                cell.setPlayer(2);
                // The height moves with the piece so that deeper levels place above it.
                columnHeights[col]++;
                
                // If this move completes a line, take it and stop searching
                if (p2Fours > 0) {
                    searching = false;
                    bestCol = col;
                }
                
                // Evaluate this move using minimax
                if (searching) {
                    // bestScore is passed down as the cutoff, so replies worse than it end this
                    // column's search early.
                    int score = minScore(maxDepth - 1, bestScore);
                    // The bestCol == -1 test still takes the first open column. A line completed
                    // by the human scores -0x7FFFFFFF, which is below the starting bestScore.
                    if (score > bestScore || bestCol == -1) {
                        bestScore = score;
                        if (bestCol != -1) {
                            backupCol = bestCol;
                        }
                        bestCol = col;
                    }
                }
                
                // Undo move
                cell.setPlayer(0);
                columnHeights[col]--;
                
                // Yield CPU
                Thread.yield();
            }
        }
        
        // For easy mode, sometimes make suboptimal moves to be more forgiving
        if (MenuScreen.difficulty == 0) {
            // If there's an immediate or a forced win, use it
            if (!searching || bestScore == 0x7FFFFFFF) {
                return bestCol;
            }
            
            // Otherwise, sometimes use backup move for variety
            if (GameMidlet.randomBelow(7) == 1 && columns[backupCol][5].player == 0) {
                // Reached about one time in seven. Easy mode then plays the previous best or the
                // random column instead.
                return backupCol;
            }
        }
        
        // This is -1 when every column is full; run() expects at least one open column.
        return bestCol;
    }
    
    /**
     * Search level where the human player (1) moves; returns the lowest score found.
     */
    private int minScore(int depth, int beta) {
        // Stops at depth zero or once either side has completed a line. An AI win scores
        // 0x3FFFFFFF - (-0x40000000) = 0x7FFFFFFF, which is exactly Integer.MAX_VALUE. A human win
        // scores -0x7FFFFFFF, so the subtraction never overflows.
        if (depth == 0 || p2Fours > 0 || p1Fours > 0) {
            return myScore() - oppScore();
        }
        
        // Returned unchanged when no column is open.
        int alpha = 0x3FFFFFFF;
        
        // Try each possible move
        for (int col = 0; col < 7; col++) {
            int height = columnHeights[col];
            if (height < 6) {
                Column cell = columns[col][height];
                cell.setPlayer(1); // Opponent's perspective
                columnHeights[col]++;
                
                int score = maxScore(depth - 1, alpha);
                
                // Undo move
                cell.setPlayer(0);
                // The board is restored before the cutoff check, so an early return leaves it as
                // the caller found it.
                columnHeights[col]--;
                
                // Alpha-beta pruning
                if (score < beta) {
                    // The caller already holds a score of at least beta. Once the human has a
                    // reply below it, this column is never chosen, so the remaining replies are
                    // skipped.
                    return score;
                }
                
                if (score < alpha) {
                    alpha = score;
                }
            }
        }
        
        return alpha;
    }
    
    /**
     * Search level where the AI (player 2) moves; returns the highest score found.
     */
    private int maxScore(int depth, int alpha) {
        if (depth == 0 || p2Fours > 0 || p1Fours > 0) {
            return myScore() - oppScore();
        }
        
        // Returned unchanged when no column is open.
        int beta = -0x40000000;
        
        // Try each possible move
        for (int col = 0; col < 7; col++) {
            int height = columnHeights[col];
            if (height < 6) {
                Column cell = columns[col][height];
                cell.setPlayer(2); // AI's perspective
                columnHeights[col]++;
                
                int score = minScore(depth - 1, beta);
                
                // Undo move
                cell.setPlayer(0);
                columnHeights[col]--;
                
                // Alpha-beta pruning
                if (score > alpha) {
                    // Mirror of minScore: the caller keeps the lowest reply, so one above alpha
                    // ends this branch.
                    return score;
                }
                
                if (score > beta) {
                    beta = score;
                }
            }
        }
        
        return beta;
    }
    
    /**
     * Calculate AI's position score
     */
    public final int myScore() {
        if (p2Fours != 0) {
            return 0x3FFFFFFF; // Very good for AI
        }
        if (p1Fours != 0) {
            return -0x40000000; // Very bad for AI
        }
        // Runs of three weigh 32, runs of two 4 and runs of one 1. For example, 2 ones, 1 two and
        // 1 three give 2 + 4 + 32 = 38.
        return p2Ones + (p2Twos << 2) + (p2Threes << 5);
    }
    
    /**
     * Calculate opponent's position score
     */
    public final int oppScore() {
        if (p1Fours != 0) {
            return 0x3FFFFFFF; // Very good for opponent
        }
        if (p2Fours != 0) {
            return -0x40000000; // Very bad for opponent
        }
        return p1Ones + (p1Twos << 2) + (p1Threes << 5);
    }
    
    /**
     * Drop opponent's piece in specified column
     */
    public final int dropPiece(int column) {
        // Stays -1 when the column is full, and nothing is changed in that case.
        int row = -1;
        
        if (columnHeights[column] < 6) {
            row = columnHeights[column];
            columns[column][row].setPlayer(1);
            columnHeights[column]++;
            
            // A line completed by this piece sets humanWon. Otherwise aiTurn is set, and run()
            // clears it after the AI's reply.
            if (p1Fours > 0) {
                humanWon = true;
                gamesWon++;
            } else {
                aiTurn = true;
            }
        }
        
        return row;
    }
    
    /**
     * Reset game state for new game
     */
    public final void reset() {
        // Clear all cells
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                // clear() only resets the owner and does not notify the lines, so the lines are
                // reset separately below.
                columns[col][row].clear();
            }
        }
        
        // Reset all win detection lines
        for (int i = 0; i < lines.length; i++) {
            lines[i].reset();
        }
        
        // Reset column heights
        for (int i = 0; i < columnHeights.length; i++) {
            columnHeights[i] = 0;
        }
        
        // Reset flags and scores
        p1Ones = p1Twos = p1Threes = 0;
        p2Fours = p2Ones = p2Twos = p2Threes = 0;
        p1Fours = 0;
        firstMove = true;
        humanWon = false;
        aiWon = false;
        boardFull = false;
        aiTurn = false;
        // gameCount and gamesWon are never cleared here, so they add up across games.
        gameCount++;
    }
    
    /**
     * Get AI instance for specified difficulty level
     */
    public static final ConnectFourAi getInstance(int difficulty) {
        // Created lazily, one instance per difficulty; difficulty must be 0 to 2.
        if (instances == null) {
            instances = new ConnectFourAi[3];
            for (int i = 0; i < 3; i++) {
                instances[i] = new ConnectFourAi();
            }
        }
        return instances[difficulty];
    }
    
    /**
     * Load AI state from save file
     */
    public final void load(DataInputStream in) throws IOException {
        // The read order must match save() field for field.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                // Cells read only their owner and do not touch their lines. Line state comes from
                // the lines' own saved data next.
                columns[col][row].load(in);
            }
        }
        
        for (int i = 0; i < lines.length; i++) {
            lines[i].load(in);
        }
        
        for (int i = 0; i < columnHeights.length; i++) {
            // Heights are stored as one byte each, in the range 0 to 6.
            columnHeights[i] = in.readByte();
        }
        
        p1Ones = in.readInt();
        p1Twos = in.readInt();
        p1Threes = in.readInt();
        p1Fours = in.readInt();
        p2Ones = in.readInt();
        p2Twos = in.readInt();
        p2Threes = in.readInt();
        p2Fours = in.readInt();
        firstMove = in.readBoolean();
        humanWon = in.readBoolean();
        aiWon = in.readBoolean();
        boardFull = in.readBoolean();
        aiTurn = in.readBoolean();
        gameCount = in.readInt();
        gamesWon = in.readInt();
    }
    
    /**
     * Save AI state to save file
     */
    public final void save(DataOutputStream out) throws IOException {
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                columns[col][row].save(out);
            }
        }
        
        for (int i = 0; i < lines.length; i++) {
            lines[i].save(out);
        }
        
        for (int i = 0; i < columnHeights.length; i++) {
            out.writeByte(columnHeights[i]);
        }
        
        out.writeInt(p1Ones);
        out.writeInt(p1Twos);
        out.writeInt(p1Threes);
        out.writeInt(p1Fours);
        out.writeInt(p2Ones);
        out.writeInt(p2Twos);
        out.writeInt(p2Threes);
        out.writeInt(p2Fours);
        out.writeBoolean(firstMove);
        out.writeBoolean(humanWon);
        out.writeBoolean(aiWon);
        out.writeBoolean(boardFull);
        out.writeBoolean(aiTurn);
        out.writeInt(gameCount);
        out.writeInt(gamesWon);
    }
    
    /**
     * Thread execution - calculates best move
     */
    public final void run() {
        // MenuScreen.difficulty indexes depthLimits, so it must be 0 to 2.
        chosenColumn = bestColumn(depthLimits[MenuScreen.difficulty]);
        // The current height is the row the piece lands in, read before the height is incremented.
        chosenRow = columnHeights[chosenColumn];
        columns[chosenColumn][chosenRow].setPlayer(2);
        columnHeights[chosenColumn]++;
        
        // Set when the AI's own move completes a line.
        if (p2Fours > 0) {
            aiWon = true;
        }
        
        aiTurn = false;
        
        // Check for draw
        for (int i = 0; i < 7; i++) {
            // The board counts as full only when all seven columns hold 6 pieces.
            if (columnHeights[i] < 6) {
                return;
            }
        }
        
        boardFull = true;
    }
    
    /**
     * Start AI calculation in separate thread
     */
    public final void startSearch() {
        // Each call starts a new thread. The search places and removes pieces on the shared board,
        // so the board should be left alone until run() returns.
        new Thread(this).start();
    }
}
