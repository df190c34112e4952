package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The three best scores of each mission, and of the campaign for each difficulty, kept in RMS.
 */
public class Scoreboard {

    /**
     * Records a score; returns its rank 1..3, or 0 when it is not among the three best.
     */
    public int record(boolean campaign, int index, int score) {
        // Mission and campaign tables are separate records, so the same index never shares scores
        // between them.
        String name = (campaign ? "Kampania" : "Wynik") + index;
        // Four slots, so the insertion step can push the third-best score down to index 3 before
        // the count is capped at 3.
        int[] best = new int[4];
        int count = 0;
        try {
            byte[] data = MidletUtil.readRecord(name);
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                count = in.readByte();
                for (int i = 0; i < count; i++) {
                    best[i] = in.readInt();
                }
            }
            int rank = count;
            // Insertion step on a list kept in descending order. The comparison is strict, so a
            // score equal to a stored one ranks below it.
            while (rank > 0 && score > best[rank - 1]) {
                best[rank] = best[rank - 1];
                rank--;
            }
            best[rank] = score;
            count = Math.min(count + 1, 3);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                out.writeInt(best[i]);
            }
            MidletUtil.writeRecord(name, bytes.toByteArray(), bytes.size());
            // A rank of 3 means the score landed in the fourth slot, which is never written.
            return rank < 3 ? rank + 1 : 0;
        } catch (Exception e) {
            MidletUtil.reportError(e, "score " + name);
            return 0;
        }
    }
}
