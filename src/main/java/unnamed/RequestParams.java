package unnamed;

import java.util.Hashtable;

/**
 * The parameters of one message: the text after '?', as k=v pairs each ended or separated by '&'.
 */
public class RequestParams {
    private final Hashtable params = new Hashtable();

    public RequestParams(String query) {
        int start = 0;
        while (start < query.length()) {
            int end = query.indexOf('&', start);
            if (end < 0) {
                end = query.length();
            }
            int eq = query.indexOf('=', start);
            if (eq > start && eq < end) {
                this.params.put(query.substring(start, eq), query.substring(eq + 1, end));
            }
            start = end + 1;
        }
    }

    public String getParam(String name) {
        return (String)this.params.get(name);
    }
}
