package unnamed;

/**
 * Plain stand-in for the paid-extras screen's script interpreter (game/ai.t), which no served
 * package provides. dispatch calls the script's handlers in order, each with the given arguments
 * in a frame of its own; errors are not caught.
 */
public final class Dispatcher
{
    public final GameState context = new GameState();

    public final void dispatch(Message message, Object[] args)
    {
        for (int i = 0; i < message.names.length; i++)
        {
            Mapper handler = (Mapper) context.handlers.get(message.names[i]);
            handler.apply(new GameState(args), args == null ? 0 : args.length);
        }
    }
}
