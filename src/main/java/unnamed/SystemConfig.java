/*
 * Settings kept through XmlSettings at the path held in SYSMGRFILE. setPath changes the path and
 * loads from it right away, and load and store are synchronized. dataDir is an ordinary field,
 * while SYSMGRFILE is transient.
 */
package unnamed;

import java.io.File;

public final class SystemConfig extends XmlSettings {
    public String dataDir = "wvhome/default";
    public transient String SYSMGRFILE = "wvhome/local/system.ini";

    public SystemConfig() {
    }

    public final boolean configExisted() {
        return new File(SYSMGRFILE).exists();
    }

    public SystemConfig(String dataDir) {
        // The file is system.ini inside the given directory, joined with the platform separator,
        // so "wvhome/x" becomes "wvhome/x/system.ini" on Unix; this constructor does not assign
        // the dataDir field.
        setPath(dataDir + System.getProperty("file.separator") + "system.ini");
    }

    public final void setPath(String path) {
        this.SYSMGRFILE = path;
        load();
    }

    public final String getPath() {
        return this.SYSMGRFILE;
    }

    public final synchronized void load() {
        load(SYSMGRFILE);
    }

    public final synchronized void store() {
        store(SYSMGRFILE);
    }

    public final String getDataDir() {
        return dataDir;
    }

    public final void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }
}
