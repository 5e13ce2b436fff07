/*
 * Runnable that dispatches a primary message through the engine's UI runtime. If that dispatch
 * throws, it prints the stack trace and dispatches a fallback message instead.
 */
package game;

import unnamed.Message;

final class LoadTask implements Runnable
{
    private Engine engine;
    private final Message message;
    private final Message fallback;

    LoadTask(Engine engine, Message message, Message fallback)
    {
        this.engine = engine;
        this.message = message;
        this.fallback = fallback;
    }

    public final void run()
    {
        // The fallback dispatch sits outside this try, so an exception thrown by it propagates out
        // of run.
        try
        {
            this.engine.uiRuntime.dispatch(this.message, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Dispatch the fallback message when the primary one fails
            this.engine.uiRuntime.dispatch(this.fallback, null);
        }

    }
}
