/*
 * Grants every operation the JVM would otherwise guard. Each check method has an empty body, so
 * none throws a SecurityException, and checkTopLevelWindow answers true. Launcher.startEmbedded
 * installs it as the process-wide security manager before building the embedded Tomcat server.
 */
package unnamed;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

/**
 * The SecurityManager that allows all operations.
 *
 */
public final class AllowAllSecurityManager extends SecurityManager {

    public void checkCreateClassLoader() {
    }

    public void checkAccess(Thread t) {
    }

    public void checkAccess(ThreadGroup t) {
    }

    /**
     * Because this is empty, System.exit calls go through and end the process, such as Launcher's
     * calls after a failed start.
     */
    public void checkExit(int status) {
    }

    public void checkExec(String cmd) {
    }

    public void checkLink(String lib) {
    }

    public void checkRead(FileDescriptor fd) {
    }

    public void checkRead(String file) {
    }

    public void checkRead(String file, Object context) {
    }

    public void checkWrite(FileDescriptor fd) {
    }

    public void checkWrite(String file) {
    }

    public void checkDelete(String file) {
    }

    public void checkConnect(String host, int port) {
    }

    public void checkConnect(
            String host, 
            int port, 
            Object context) {
    }

    public void checkListen(int port) {
    }

    public void checkAccept(String host, int port) {
    }

    public void checkMulticast(InetAddress maddr) {
    }

    public void checkMulticast(
            InetAddress maddr, 
            byte ttl) {
    }

    public void checkPropertiesAccess() {
    }

    public void checkPropertyAccess(String key) {
    }

    /**
     * Always allows top-level windows without a warning banner.
     */
    public boolean checkTopLevelWindow(Object window) {
        return true;
    }

    public void checkPrintJobAccess() {
    }

    public void checkSystemClipboardAccess() {
    }

    public void checkAwtEventQueueAccess() {
    }

    public void checkPackageAccess(String pkg) {
    }

    public void checkPackageDefinition(String pkg) {
    }

    public void checkSetFactory() {
    }

    public void checkMemberAccess(
            Class clazz, 
            int which) {
    }

    public void checkSecurityAccess(String target) {
    }

    /**
     * Code that calls the security manager's checkPermission directly, as many library methods do,
     * is also let through because both overloads are empty.
     */
    public void checkPermission(Permission perm) {
    }

    public void checkPermission(
            Permission perm, 
            Object context) {
    }

}
