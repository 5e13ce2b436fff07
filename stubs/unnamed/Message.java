package unnamed;

/**
 * Plain stand-in for the paid-extras screen's script interpreter (game/ai.t), which no served
 * package provides: a loaded script, here the handler names it calls in order.
 */
public final class Message
{
    final String[] names;

    Message(String[] names)
    {
        this.names = names;
    }
}
