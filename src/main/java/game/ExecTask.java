/*
 * Runnable that, when run, hands its one stored message to the engine's UI runtime dispatcher,
 * passing null as the second argument.
 */
package game;

import unnamed.Message;

final class ExecTask implements Runnable
{
    private Engine engine;
    private final Message message;

    ExecTask(Engine engine, Message message)
    {
        this.engine = engine;
        this.message = message;
    }

    public final void run()
    {
        this.engine.uiRuntime.dispatch(this.message, null);
    }
}
