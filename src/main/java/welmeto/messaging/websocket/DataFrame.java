/*
 * Base for WebSocket frames. Subclasses define how payload bytes are wrapped into a frame and how
 * incoming buffer bytes are appended, while this class keeps the raw bytes and the receive state.
 */
package welmeto.messaging.websocket;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public abstract class DataFrame {
    protected byte[] _rawFrame = null;
    protected DataState _state = DataState.Empty;  //data is not received yet
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public int getLength() {
        // Unlike toString and toBytes, this needs stored bytes; on a new or cleared frame
        // _rawFrame is null and the call throws.
        return _rawFrame.length;
    }

    public DataState getState() {
        return _state;
    }

    public byte[] wrap(String data) {
        final byte[] someBytes = data.getBytes(UTF8_CHARSET);
        return wrap(someBytes);
    }

    public abstract byte[] wrap(byte[] data);

    public abstract void append(final ByteBuffer buffer);

    public String toString() {
    	if(_rawFrame != null ) {
    		return new String(_rawFrame, UTF8_CHARSET);
    	} else {
    		return "";
    	}
	}

    public byte[] toBytes() {
    	if(_rawFrame != null) {
    		// The stored array itself is returned, so changes made by the caller alter this frame.
    		return _rawFrame;
    	} else {
    		return new byte[0];
    	}
   	}

    public void clear() {
    	_rawFrame = null;
    	_state = DataState.Empty;
    }
}
