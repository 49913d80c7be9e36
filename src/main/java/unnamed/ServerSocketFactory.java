/*
 * Opens listening sockets for the server, either plain TCP or TLS. The TLS path loads a JKS key
 * store from a fixed relative path and uses it both for the server's own key and as the trust
 * store. It builds a TLS SSLContext from them and removes SSLv3 from the created socket's enabled
 * protocols. Passwords for the key store and the key come from the SystemManager singleton.
 */
package unnamed;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import com.ixberel.wps.SystemManager;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public final class ServerSocketFactory {

    /**
     * Creates a server socket. If useSSL is set, an SSL server socket is
     * opened with the local key store. Otherwise, a plain TCP socket is opened.
     * An exception is thrown if a socket cannot be created.
     */
    public final ServerSocket createServerSocket2(
            boolean useSSL,
            int port,
            int maxCons,
            InetAddress ipAddr) throws Exception {
        ServerSocket so;
        if (useSSL) {
            System.out.println("Creating secure server socket");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("sunx509");
    
            KeyStore ks = loadKeyStore();
            // The key password is a separate setting from the store password; both are read from
            // SystemManager.
            kmf.init(ks, SystemManager.getDefaultInstance().keyPassword.toCharArray());
            
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("sunx509");
            tmf.init(ks);
            KeyManager[]   kmArray = kmf.getKeyManagers();
            TrustManager[] tmArray = tmf.getTrustManagers();
            
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmArray, tmArray, null);

            SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
            // maxCons is the backlog of pending connections, and a null ipAddr binds to every
            // local address, as with the plain ServerSocket constructor.
            SSLServerSocket      sslSo = (SSLServerSocket)ssf.createServerSocket(port, maxCons, ipAddr);
            sslSo.setEnabledProtocols(withoutSSLv3(sslSo.getEnabledProtocols()));
            so = sslSo;

        } else {
            System.out.println("Creating plain server socket");
            so = new ServerSocket(port, maxCons, ipAddr);
        }
        return so;
    }
    
    /**
     * Keeps every protocol except the exact name SSLv3, in the original order; for example,
     * [SSLv3, TLSv1, TLSv1.2] becomes [TLSv1, TLSv1.2].
     */
    private static String[] withoutSSLv3(String[] protocols) {
        List list = new ArrayList();
        for (int i = 0; i < protocols.length; i++) {
            if (!"SSLv3".equals(protocols[i])) {
                list.add(protocols[i]);
            }
        }
        return (String[])list.toArray(new String[list.size()]);
    }

    private static KeyStore loadKeyStore() {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("JKS");
            FileInputStream fis = new FileInputStream("wvhome/default/security/StSSLKS");
            // Any failure, such as a missing file or a wrong password, is printed and gives null
            // instead of an exception.
            ks.load(fis, SystemManager.getDefaultInstance().keyStorePassword.toCharArray());
        } catch (Exception e) {
            e.printStackTrace();   
            ks = null;
        }
        return ks;
    }
    
}
