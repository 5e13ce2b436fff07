/*
 * Holds shared item constants; ITEM_OFFSET evaluates to 140, since the literal comparison is
 * false.
 */
package game;

public final class Config
{
    public static final int ITEM_COUNT = 21;
    public static final int ITEM_OFFSET = 130 + ("Nokia".equals("Samsung") ? 40 : 10);
}
