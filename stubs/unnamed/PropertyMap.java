package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Plain stand-in for the paid-extras screen's script interpreter (game/ai.t), which no served
 * package provides: a script table with string keys. put replaces an existing key.
 */
public final class PropertyMap extends Hashtable
{
    /**
     * null gives the first key, the last key gives null.
     */
    public final Object nextKey(Object prev)
    {
        Enumeration keys = keys();
        if (prev != null)
        {
            while (keys.hasMoreElements())
            {
                if (keys.nextElement().equals(prev))
                {
                    break;
                }
            }
        }
        return keys.hasMoreElements() ? keys.nextElement() : null;
    }
}
