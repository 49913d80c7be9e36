/*
 * Loads WPConference objects from a directory holding one XML file per conference. Each file is
 * named by the URL-encoded conference name plus ".xml". Call setDirectory first.
 */
package unnamed;

import com.ixberel.wpsapp.WPConference;

import java.io.File;
import java.net.URLEncoder;

public final class ConferenceCache {
    public String directory;

    public final void setDirectory(final String directory) {
        this.directory = directory;

        try {
            // Errors while creating the directory are ignored.
            new File(this.directory).mkdirs();
        } catch (Exception e) {
        }
    }

    public final WPConference loadConference(final String name) {
        WPConference conference = null;

        try {
            conference = new WPConference(getConferenceFile(name));

            // Returns null when the file can't be read or the name stored inside it differs from
            // the requested name.
            if (conference.getName().equals(name)) {
                return conference;
            }
        } catch (Exception e) {
        }

        return null;
    }

    private File getConferenceFile(final String name) {
        File file;

        // Example: "a b" becomes "a+b.xml". Single-argument URLEncoder.encode uses the platform
        // default charset.
        file = new File(directory, new StringBuffer().append(
                    URLEncoder.encode(name)).append(".xml").toString());
        return file;
    }
}
