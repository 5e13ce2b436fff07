/*
 * Holds a platform flag; isNokia is false because its two literals differ.
 */
package game;

public final class Platform
{
    public static final boolean isNokia = "Nokia".equals("Samsung");
    private static String platformName;
}
