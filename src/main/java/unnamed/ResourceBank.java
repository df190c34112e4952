/*
 * Loads frames from a resource that holds a count followed by that many frames, each built with
 * four times ct. The frames go into static fields, so the latest bank replaces earlier ones, and
 * load failures are reported.
 */
package unnamed;

import java.io.DataInputStream;

public class ResourceBank 
{
    public static int count;
    public static Frame [] frames;

    public ResourceBank (String s, int ct)
    {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(s));
            int t = (256 * ct) / 64;
            count = dis.readInt();
            frames = new Frame [count];

            for (int i = 0; i < count; i++)
			{
				frames [i] = new Frame (dis, t);
			}

            dis.close();
        } catch (Exception e) {
            MidletUtil.reportError(e, "Blad rozklad");
        }
    }

    public static Frame frameAt (int i)
    {
        return frames [i];
    }
}
