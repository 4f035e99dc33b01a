package unnamed;

import java.util.Hashtable;

/**
 * The parameters of one message: the text after '?', as k=v pairs each ended or separated by '&'.
 */
public class RequestParams {
    private final Hashtable params = new Hashtable();

    public RequestParams(String string) {
        int start = 0;
        while (start < string.length()) {
            int end = string.indexOf('&', start);
            if (end < 0) {
                end = string.length();
            }
            int eq = string.indexOf('=', start);
            if (eq > start && eq < end) {
                this.params.put(string.substring(start, eq), string.substring(eq + 1, end));
            }
            start = end + 1;
        }
    }

    public String getParam(String string) {
        return (String)this.params.get(string);
    }
}
