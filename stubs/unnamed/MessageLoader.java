package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Plain stand-in for the paid-extras screen's script interpreter (game/ai.t), which no served
 * package provides. The script is read as a list of handler names, one a line; the names are
 * looked up in the handler table only when the script runs.
 */
public final class MessageLoader
{
    public static Message load(InputStream in, PropertyMap handlers) throws IOException
    {
        Vector names = new Vector();
        StringBuffer line = new StringBuffer();
        int c;
        do
        {
            c = in.read();
            if (c == -1 || c == '\n')
            {
                String name = line.toString().trim();
                if (name.length() > 0)
                {
                    names.addElement(name);
                }
                line.setLength(0);
            }
            else
            {
                line.append((char) c);
            }
        }
        while (c != -1);
        String[] list = new String[names.size()];
        names.copyInto(list);
        return new Message(list);
    }
}
