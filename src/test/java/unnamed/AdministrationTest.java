/*
 * Checks the administration side of the server without a conference: EmailManager sending through
 * a local GreenMail SMTP server, SystemManager's login, session and account changes stored under a
 * temporary directory, GMT conversion of start times in Event and Conference, Moderator's text
 * conversion and SqlEscaper, and a separate FrameTest process under a virtual display. Each test
 * builds its own objects. The mail test sets a system property and clears it again, and the
 * SystemManager test starts from an empty directory, so the tests share no state.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixberel.emsm.Moderator;
import com.ixberel.mcp.util.EmailManager;
import com.ixberel.tss.Event;
import com.ixberel.wps.Conference;
import com.ixberel.wps.SystemManager;

import java.io.File;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E-mail, the system administrator and the rules of the administration beans. */
class AdministrationTest {

    /**
     * JUnit gives each test a new empty directory, so a SystemManager built on it starts with no
     * stored account.
     */
    @TempDir
    File dir;

    @Test
    void emailReachesTheSmtpServerThatSysmgrNames() throws Exception {
        // GreenMail listens on loopback port 3025, and the test expects EmailManager to connect to
        // the port that the mail.smtp.port property names. The property is cleared in the finally
        // block so that later tests see the default port again.
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        smtp.start();
        System.setProperty("mail.smtp.port", "3025");
        try {
            EmailManager mail = new EmailManager();
            assertTrue(mail.send("ann@example.org", "Invitation", "Join us", "host@example.org"));
            assertTrue(mail.send("bob@example.org", "Copies", "See you", "host@example.org", "cc@example.org", "bcc@example.org"));
            // Two sends give four deliveries because GreenMail keeps one message per recipient:
            // ann for the first send, then bob, cc and bcc for the second. So received[0] is ann's
            // copy and received[1] is bob's.
            assertTrue(smtp.waitForIncomingEmail(5000, 4));
            MimeMessage[] received = smtp.getReceivedMessages();
            assertEquals("Invitation", received[0].getSubject());
            assertEquals("Join us", ((String) received[0].getContent()).trim());
            assertEquals("ann@example.org", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("cc@example.org", received[1].getRecipients(Message.RecipientType.CC)[0].toString());
            assertEquals(null, received[1].getRecipients(Message.RecipientType.BCC), "bcc is not in the headers");
            assertEquals(4, received.length, "ann, bob, cc and bcc each get a copy");
        } finally {
            System.clearProperty("mail.smtp.port");
            smtp.stop();
        }
    }

    @Test
    void administratorLogsInAndChangesItsAccount() {
        SystemManager sm = new SystemManager(dir.getPath());
        // The directory is empty, so no account exists yet. changeInfo below sets the name and
        // password that the later logins use.
        assertFalse(sm.login("admin", "admin", "10.0.0.1"), "no password is known before one is set");
        assertFalse(sm.checkSessionID("admin", "-1"), "no session before a login");
        sm.changeInfo("admin", "admin");
        assertFalse(sm.login("admin", "wrong", "10.0.0.1"));
        assertFalse(sm.isLogined());
        assertTrue(sm.login("admin", "admin", "10.0.0.1"));
        assertTrue(sm.isLogined());
        String session = sm.getSessionID();
        assertTrue(sm.checkSessionID("admin", session));
        assertFalse(sm.checkSessionID("admin", "guess"));
        assertFalse(sm.logout("admin", "wrong"));
        assertTrue(sm.logout("admin", "admin"));
        assertFalse(sm.isLogined());
        assertFalse(sm.checkSessionID("admin", session), "the session ends with the logout");

        assertFalse(sm.changeManager("admin", "wrong", "root", "secret"), "the old password must match");
        // A SystemManager reloaded from the same directory after the refused change still reads
        // the name admin, which shows that nothing was written.
        assertEquals("admin", new SystemManager(dir.getPath()).name);
        assertTrue(sm.changeManager("admin", "admin", "root", "secret"));
        SystemManager stored = new SystemManager(dir.getPath());
        assertTrue(stored.login("root", "secret", "10.0.0.1"), "the new account is stored in sysmgr.ini");
    }

    @Test
    void startTimesAreKeptInGmtAcrossTimeZones() {
        Event event = new Event();
        event.setTimezone("JST");
        event.setSelectyear(2026);
        event.setSelectmonth(4);
        event.setSelectdate(1);
        event.setSelecthour(3);
        event.setSelectampm(12);
        event.setSelectminute(30);
        // Month values start at zero, so 4 is May. Hour 3 with the afternoon value 12 is 15:30
        // local time, and taking off Tokyo's nine hours gives 06:30 GMT on the same day.
        // seperateTimes splits the stored value back into local fields, which gives hour 15 again.
        event.calculateTimes();
        assertEquals("2026-05-01 06:30:00", event.getStartTimeDB(), "3:30 pm in Tokyo is 6:30 GMT");
        event.seperateTimes();
        assertEquals(15, event.getSelecthour());

        Conference conf = new Conference();
        conf.timezone = "PST";
        conf.setSelectyear(2026);
        conf.setSelectmonth(11);
        conf.setSelectdate(31);
        conf.setSelecthour(20);
        // Month 11 is December. 20:00 on its 31st plus California's eight hours is 04:00, which
        // rolls over into the first day of the next year.
        conf.calculateTimes();
        assertEquals("2027-01-01 04:00:00", conf.getStartTimeDB(), "evening in California is the next day in GMT");
        conf.password = "pw";
        assertTrue(conf.checkPassword("pw"));
        assertFalse(conf.checkPassword("PW"));
    }

    @Test
    void beansConvertBetweenPagesAndDatabaseText() {
        Moderator m = new Moderator();
        m.setName("Zoë");
        m.setDisplayName("Zoë Ångström");
        // utf82iso leaves the name holding one char per UTF-8 byte, so 'ë' becomes two chars.
        // Reading those chars as ISO-8859-1 bytes therefore gives back the UTF-8 encoding, and
        // iso2utf8 reverses the step.
        m.utf82iso();
        assertArrayEquals("Zoë".getBytes(java.nio.charset.StandardCharsets.UTF_8),
                m.getName().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "stored as its UTF-8 bytes");
        m.iso2utf8();
        assertEquals("Zoë Ångström", m.getDisplayName());
        // SqlEscaper doubles each single quote and each backslash.
        assertEquals("it''s a \\\\ test", SqlEscaper.escape("it's a \\ test"));
    }

    @Test
    void frameTestRunsUnderXvfbAndEnds() throws Exception {
        // xvfb-run -a picks a free display number. The child runs with this JVM's java binary and
        // class path, so it loads the same classes as the test.
        Process p = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "com.ixberel.test.FrameTest").inheritIO().start();
        // The 60-second bound keeps a frame that never closes from hanging the build. exitValue is
        // read only after waitFor has returned true.
        assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS), "FrameTest ends by itself");
        assertEquals(0, p.exitValue());
    }
}
