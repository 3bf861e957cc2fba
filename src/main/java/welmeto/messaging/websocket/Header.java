/*
 * Parses the text of an HTTP/1.1 WebSocket handshake request into a request path, a table of
 * header fields keyed by lower-case name, and a list of cookies; the other constructor takes
 * ready-made fields and cookies. init then picks the protocol from the fields. Both
 * Sec-WebSocket-Key1 and Key2 mean the hybi-00 handshake; anything else means hybi-10.
 */
package welmeto.messaging.websocket;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class Header {

    /**
     * Group 1 is the method, 2 the path, and 3 the whole header block after the request line.
     * Groups 4 to 6 repeat once per header, but Java keeps only their last match. The pattern is
     * compiled case-insensitive.
     */
    public static String pattern = "^([^\\s]+)\\s([^\\s]+)\\sHTTP\\/1\\.1\\s*((([^:\\s]+):\\s(.*)\\s*)+)";

    public Protocol protocol = Protocol.None;
    public String requestPath = "";
    public List<Cookie> cookies;

    private Hashtable<String, String> fields = new Hashtable<String, String>();

    public String getValue(String key) {
        return fields.get(key);
    }

    public void setValue(String key, String value) {
        fields.put(key, value);
    }

    /**
     * The table is used as given, and init looks up its keys in lower case.
     */
    public Header(Hashtable<String, String> headers, List<Cookie> cookies) {
        this.fields = headers;
        this.cookies = cookies;

    }

    public Header(String data) {

        try {

            Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

            Matcher match = regex.matcher(data);

            ArrayList<String> matches = new ArrayList<String>();

            // Each find adds all six groups, so for a single match index 1 is the path and index 2
            // the header block. With no match the list stays empty and get(1) throws into the
            // catch below, leaving requestPath "" and no fields.
            while (match.find()) {
                for (int i = 0; i < match.groupCount(); i++) {
                    matches.add( match.group( i + 1 ) );
                }
            }

            this.requestPath = matches.get(1);

            String headers = matches.get(2);

            // Lines split on CRLF. Each line splits on every colon-space and only the piece after
            // the first is kept, e.g. "X: a: b" stores "a". A line without colon-space makes index
            // 1 throw, which ends parsing but keeps the fields stored so far.
            String[] headersArray = headers.split("\r\n");

            for (String header : headersArray) {
                final String[] headerNameValue = header.split(":\\s");

                if (headerNameValue[ 0 ].equalsIgnoreCase("cookie")) {
                    if (cookies == null)
                        cookies = new ArrayList<Cookie>();
                    String[] cookieArray = headerNameValue[1].split(";");
                    for (String aCookie : cookieArray) {
                        int delimiterIndex = aCookie.indexOf("=");
                        if (delimiterIndex < 0)
                            continue;
                        String cookieName = aCookie.substring(0, delimiterIndex).trim();
                        // Names are trimmed but values are not. The value is everything after the
                        // first "=", e.g. "t=x=y" gives value "x=y", and " b=2" gives name "b"
                        // with value "2".
                        String cookieValue = aCookie.substring(delimiterIndex + 1);
                        try {
                            cookies.add(new Cookie(cookieName, cookieValue));
                        } catch (IllegalArgumentException exception) {
                            // A name that Cookie refuses skips that cookie only; the other cookies
                            // and headers are kept.
                        }
                    }

                } else {
                    // Names are lower-cased here, which init's lookups rely on. A repeated header
                    // keeps only its last value.
                    fields.put(headerNameValue[0].toLowerCase(), headerNameValue[1]);
                }
            }

        } catch (Exception exception) {
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
              Log.log(ILoggingConstants.EXCEPTION, exception);
        }
    }

    /**
     * Call after the fields are filled. With neither key present the result is WebSocketHybi10, so
     * protocol stays None only until init runs.
     */
    public void init()
    {
        if ( fields.containsKey( "sec-websocket-key1" ) && fields.containsKey( "sec-websocket-key2" ) ) {
            protocol = Protocol.WebSocketHybi00;
        } else {
            protocol = Protocol.WebSocketHybi10;
        }
    }
}
