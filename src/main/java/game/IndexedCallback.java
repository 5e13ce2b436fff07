/*
 * Mapper adapter that binds a fixed command index, so each apply call forwards the state and value
 * to the engine's handleCommand with that index and returns its result.
 */
package game;

import unnamed.GameState;
import unnamed.Mapper;

public final class IndexedCallback implements Mapper
{
    private int index;
    private Engine engine;

    public IndexedCallback(Engine engine, int index)
    {
        this.engine = engine;
        this.index = index;
    }

    public final int apply(GameState state, int value)
    {
        return this.engine.handleCommand(this.index, state, value);
    }
}
