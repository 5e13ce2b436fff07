package unnamed;

import java.util.Vector;

/**
 * Plain stand-in for the paid-extras screen's script interpreter (game/ai.t), which no served
 * package provides. As a call frame it holds the arguments and the pushed results; as the
 * dispatcher's context it holds the handler table.
 */
public final class GameState
{
    public final PropertyMap handlers;
    private final Vector values = new Vector();

    GameState()
    {
        this.handlers = new PropertyMap();
    }

    GameState(Object[] args)
    {
        this.handlers = null;
        if (args != null)
        {
            for (int i = 0; i < args.length; i++)
            {
                values.addElement(args[i]);
            }
        }
    }

    public final Object get(int index)
    {
        return values.elementAt(index);
    }

    public final int push(Object value)
    {
        values.addElement(value);
        return 1;
    }
}
