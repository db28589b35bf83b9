import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a single cell position on the game board.
 * Tracks which player owns the piece and maintains references to active win lines.
 */
public final class Column {
    
    /** List of win detection lines that pass through this cell */
    public WinLine[] lines;
    
    /** Number of lines currently attached to this cell */
    public int count;
    
    /** Player occupying this cell: 0=empty, 1=human, 2=AI */
    public int player;
    
    /**
     * capacity must equal the number of lines attached. setPlayer walks every slot, and an
     * unfilled slot is null.
     */
    public Column(int capacity) {
        this.lines = new WinLine[capacity];
        this.count = 0;
    }
    
    /**
     * Attach a win detection line to this cell
     */
    public final void addLine(WinLine line) {
        // There is no bounds check, so attaching more lines than capacity throws
        // ArrayIndexOutOfBoundsException.
        this.lines[this.count] = line;
        this.count = this.count + 1;
    }
    
    /**
     * Set the player occupying this cell
     */
    public final void setPlayer(int newPlayer) {
        for (int i = 0; i < this.lines.length; i++) {
            // Each line needs both the old and the new owner, so player is updated only after all
            // lines have been told.
            this.lines[i].updateCounts(this.player, newPlayer);
        }
        this.player = newPlayer;
    }
    
    /**
     * Clear this cell (no owner)
     */
    public final void clear() {
        // The lines are not notified; their state is reset separately.
        this.player = 0;
    }
    
    /**
     * Load cell state from file
     */
    public final void load(DataInputStream in) throws IOException {
        // Sets the owner without notifying the lines, which restore their own saved state.
        this.player = in.readByte();
    }
    
    /**
     * Save cell state to file
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeByte(this.player);
    }
}
