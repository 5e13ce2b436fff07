package unnamed;

/**
 * Plain stand-in for the paid-extras screen's script interpreter (game/ai.t), which no served
 * package provides: a host handler the script calls by name.
 */
public interface Mapper
{
    /**
     * Arguments are state.get(0 .. argCount - 1); results are pushed on state. Returns the number
     * of values pushed.
     */
    int apply(GameState state, int argCount);
}
