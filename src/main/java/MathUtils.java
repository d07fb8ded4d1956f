import java.util.Random;

/**
 * Integer helpers shared by the game: a random range and a 12-bit fixed point cosine table.
 */
final class MathUtils {
    static Random rnd = new Random();

    /**
     * Cosine of a full turn in 2048 steps, 4096 being 1.0: sinTable[0] is 4096 and sinTable[512]
     * is 0, so sinTable[512 - a] gives the sine of a.
     */
    static int[] sinTable = new int[2048];

    static {
        for (int i = 0; i < 2048; i++)
            sinTable[i] = (int) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
    }

    /**
     * Uniform in [min, max).
     */
    static int random(int min, int max) {
        return min + rnd.nextInt(max - min);
    }
}
