package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * The stand-in for the paid-extras screen's script: game/ai.t names the handlers that
 * Dispatcher calls, each with the arguments given to dispatch.
 */
public class ScriptStandInTest {

    @Test
    public void aiTCallsTheMenuHandlerWithTheGraphicsArgument() throws Exception {
        final Vector calls = new Vector();
        Dispatcher d = new Dispatcher();
        InputStream in = getClass().getResourceAsStream("/game/ai.t");
        Message root = MessageLoader.load(in, d.context.handlers);
        in.close();
        // handlers are registered after loading, as the Engine does
        d.context.handlers.put("dm", new Mapper() {
            public int apply(GameState state, int argCount) {
                calls.addElement(state.get(0));
                assertEquals(1, argCount);
                return 0;
            }
        });
        Object graphics = new Object();
        d.dispatch(root, new Object[] { graphics });
        d.dispatch(root, new Object[] { graphics });
        assertEquals(2, calls.size());
        assertSame(graphics, calls.elementAt(0));
    }

    @Test
    public void handlerTableReplacesKeysAndWalksThemAll() {
        PropertyMap map = new PropertyMap();
        map.put("trd", "97");
        map.put("tm", "97");
        map.put("trd", "110");
        assertEquals("110", map.get("trd"));
        int n = 0;
        for (Object k = map.nextKey(null); k != null; k = map.nextKey(k))
            n++;
        assertEquals(2, n);
        assertNull(new PropertyMap().nextKey(null));
    }

    @Test(expected = Exception.class)
    public void missingScriptFailsToLoad() throws Exception {
        MessageLoader.load(null, new PropertyMap());
    }
}
