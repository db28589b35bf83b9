/*
 * Tracks one four-cell line of the board. When built, it registers itself with each of its cells,
 * and it counts the pieces each player holds in it. updateCounts treats 1 and 2 as the two players
 * and 0 as empty: old 0 to new 1 or 2 adds that player's piece, and old 1 or 2 to new 0 removes
 * one. Before changing its own counts, it updates the board's tallies of lines held by only one
 * player, grouped by how many pieces they hold. save and load transfer just the two counts.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class WinLine {

    public ConnectFourAi board;

    // Pieces of player 2 in this line
    public int p2Count;
    public int stepX;
    public int stepY;
    // Pieces of player 1 in this line
    public int p1Count;
    public int startX;
    public int startY;

    /**
     * Starting at (x, y), steps four cells by (dx, dy) and adds this line to each, so all four
     * must lie within the board.
     */
    public WinLine(ConnectFourAi connectfour, int x, int y, int dx, int dy)
    {
        board = connectfour;
        startX = x;
        startY = y;
        stepX = dx;
        stepY = dy;
        for(int i = 0; i < 4; i++)
        {
            board.columns[x][y].addLine(this);
            x += dx;
            y += dy;
        }

    }

    /**
     * Zeroes only this line's counts; the board's tallies are not touched here.
     */
    public final void reset()
    {
        p1Count = 0;
        p2Count = 0;
    }

    /**
     * Reads the two counts in the order save writes them.
     */
    public final void load(DataInputStream dis) throws IOException
    {
        p1Count = dis.readByte();
        p2Count = dis.readByte();
    }

    // Keeps the board's counts of lines that hold pieces of only one player up to date
    public final void updateCounts(int oldCount, int newCount)
    {
        // Placing a player-1 piece in a line still free of player 2 moves the line from the tally
        // for its current count to the next. For example, p1Count 2 takes one from p1Twos and adds
        // one to p1Threes. A line held only by player 2 becomes mixed and leaves that player's
        // tally.
        if(oldCount == 0 && newCount == 1)
        {
            if(p2Count == 0)
            {
                switch(p1Count)
                {
                default:    break;


                case 0: // '\0'
                    board.p1Ones++;
                    break;

                case 1: // '\001'
                    board.p1Ones--;
                    board.p1Twos++;
                    break;

                case 2: // '\002'
                    board.p1Twos--;
                    board.p1Threes++;
                    break;

                case 3: // '\003'
                    board.p1Threes--;
                    board.p1Fours++;
                    break;
                }
            } else
            if(p1Count == 0)
            {
                switch(p2Count)
                {
                default:    break;


                case 1: // '\001'
                    board.p2Ones--;
                    break;

                case 2: // '\002'
                    board.p2Twos--;
                    break;

                case 3: // '\003'
                    board.p2Threes--;
                    break;
                }
            }
        } else
        if(oldCount == 0 && newCount == 2)
        {
            // Player 2's placement mirrors the player-1 case with the roles swapped.
            if(p1Count == 0)
            {
                switch(p2Count)
                {
                default:    break;


                case 0: // '\0'
                    board.p2Ones++;
                    break;

                case 1: // '\001'
                    board.p2Ones--;
                    board.p2Twos++;
                    break;

                case 2: // '\002'
                    board.p2Twos--;
                    board.p2Threes++;
                    break;

                case 3: // '\003'
                    board.p2Threes--;
                    board.p2Fours++;
                    break;
                }
            } else
            if(p2Count == 0)
            {
                switch(p1Count)
                {
                default:    break;


                case 1: // '\001'
                    board.p1Ones--;
                    break;

                case 2: // '\002'
                    board.p1Twos--;
                    break;

                case 3: // '\003'
                    board.p1Threes--;
                    break;
                }
            }
        } else
        if(oldCount == 1 && newCount == 0)
        {
            // Removing a player-1 piece moves a line free of player 2 down one tally. If it was
            // the only player-1 piece in a line that also holds player 2, the line becomes player
            // 2's alone and joins the tally for p2Count.
            if(p2Count == 0)
            {
                switch(p1Count)
                {
                default:    break;


                case 1: // '\001'
                    board.p1Ones--;
                    break;

                case 2: // '\002'
                    board.p1Twos--;
                    board.p1Ones++;
                    break;

                case 3: // '\003'
                    board.p1Threes--;
                    board.p1Twos++;
                    break;

                case 4: // '\004'
                    board.p1Fours--;
                    board.p1Threes++;
                    break;
                }
            }
            if(p1Count == 1)
            {
                switch(p2Count)
                {
                default:    break;


                case 1: // '\001'
                    board.p2Ones++;
                    break;

                case 2: // '\002'
                    board.p2Twos++;
                    break;

                case 3: // '\003'
                    board.p2Threes++;
                    break;
                }
            }
        } else
        if(oldCount == 2 && newCount == 0)
        {
            // Removing a player-2 piece mirrors the player-1 removal with the roles swapped.
            if(p1Count == 0)
            {
                switch(p2Count)
                {
                default:    break;


                case 1: // '\001'
                    board.p2Ones--;
                    break;

                case 2: // '\002'
                    board.p2Twos--;
                    board.p2Ones++;
                    break;

                case 3: // '\003'
                    board.p2Threes--;
                    board.p2Twos++;
                    break;

                case 4: // '\004'
                    board.p2Fours--;
                    board.p2Threes++;
                    break;
                }
            }
            if(p2Count == 1)
            {
                switch(p1Count)
                {
                default:    break;


                case 1: // '\001'
                    board.p1Ones++;
                    break;

                case 2: // '\002'
                    board.p1Twos++;
                    break;

                case 3: // '\003'
                    board.p1Threes++;
                    break;
                }
            }
        }
        // The counts change only after the tallies, because every switch above reads them as they
        // were before this move.
        if(newCount == 1)
        {
            p1Count++;
        } else
        if(newCount == 2)
        {
            p2Count++;
        } else
        if(newCount == 0)
        {
            if(oldCount == 1)
            {
                p1Count--;
            } else
            if(oldCount == 2)
            {
                p2Count--;
            }
        }
    }

    /**
     * Writes each count as one byte, in the order load reads them back.
     */
    public final void save(DataOutputStream dos) throws IOException
    {
        dos.writeByte(p1Count);
        dos.writeByte(p2Count);
    }
}
