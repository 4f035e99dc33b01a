/*
 * Checks that RequestParams reads ampersand-separated key=value pairs with or without a trailing
 * '&'. An empty value gives an empty string, and a missing key or an empty query gives null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RequestParamsTest {

    @Test
    public void pairsAreReadWithOrWithoutTheClosingAmpersand() {
        RequestParams params = new RequestParams("x=3&y=12&");
        assertEquals("3", params.getParam("x"));
        assertEquals("12", params.getParam("y"));
        params = new RequestParams("s=1&cm=&u=player1,0,7");
        assertEquals("", params.getParam("cm"));
        assertEquals("player1,0,7", params.getParam("u"));
        assertNull(params.getParam("p"));
        assertNull(new RequestParams("").getParam("s"));
    }
}
