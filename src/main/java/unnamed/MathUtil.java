package unnamed;

/**
 * Integer trigonometry in whole degrees, scaled by 1024. Angles follow the map: 0 is +x and 90 is
 * -y (north, up the map).
 */
public class MathUtil {

    private static final int[] SIN = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            // + 0.5 rounds to nearest: SIN[30] is 512 and SIN[90] is 1024.
            SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    /**
     * The exponent of a power of two, or -1 when n is not one.
     */
    public static int log2(int n) {
        // Zero, negatives and non-powers give -1; 16 gives 4.
        if (n <= 0 || (n & (n - 1)) != 0) {
            return -1;
        }
        int i = 0;
        while ((1 << i) != n) {
            i++;
        }
        return i;
    }

    public static int sin(int deg) {
        // Java's % keeps the sign, so -30 needs + 360 to become 330.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return SIN[deg];
        }
        if (deg <= 180) {
            return SIN[180 - deg];
        }
        if (deg <= 270) {
            return -SIN[deg - 180];
        }
        return -SIN[360 - deg];
    }

    public static int cos(int deg) {
        // cos(0) is sin(90), which is 1024.
        return sin(deg + 90);
    }

    /**
     * The heading 0..359 from the origin to (dx, dy), nearest whole degree; 0 for (0, 0).
     */
    public static int angle(int dx, int dy) {
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        // The first angle of the quadrant whose tangent reaches ay / ax.
        int a = 0;
        // Cross-multiplying compares tan a with ay / ax without division.
        while (a < 90 && ax * SIN[a] < ay * SIN[90 - a]) {
            a++;
        }
        // Steps back when the midpoint of a - 1 and a is already past the target, so the nearer
        // degree wins; angle(1, -1) is 45.
        if (a > 0 && ax * SIN[a] + ax * SIN[a - 1] > ay * (SIN[90 - a] + SIN[91 - a])) {
            a--;
        }
        if (dx < 0) {
            a = 180 - a;
        }
        // A positive dy points south, so it gives the lower half of the circle.
        if (dy > 0) {
            a = 360 - a;
        }
        // Turns 360 back into 0.
        return a % 360;
    }
}
