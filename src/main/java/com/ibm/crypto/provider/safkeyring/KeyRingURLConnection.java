/*
 * Each call to getInputStream or getOutputStream opens a new stream, using the URL host as the
 * owner and the path as the ring. connect() only sets the flag, and neither stream method requires
 * it first.
 */
package com.ibm.crypto.provider.safkeyring;

import com.ibm.crypto.provider.RACFInputStream;
import com.ibm.crypto.provider.RACFOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The connection of a safkeyring://OWNER/RING URL: the key ring RING of the
 * RACF user OWNER, read through RACFInputStream and written (by
 * KeyStore.store) through RACFOutputStream.
 */
class KeyRingURLConnection extends URLConnection {

    KeyRingURLConnection(URL url) {
        super(url);
    }

    public void connect() {
        connected = true;
    }

    public InputStream getInputStream() throws IOException {
        return new RACFInputStream(url.getHost(), ring(), null);
    }

    public OutputStream getOutputStream() throws IOException {
        return new RACFOutputStream(url.getHost(), ring(), null);
    }

    // the path without its leading slash
    private String ring() {
        return url.getPath().substring(1);
    }
}
