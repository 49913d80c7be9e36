/*
 * Fans packets out within a ConferenceRoom. routePacket chooses a path from the packet's para
 * value. broadcastPacket delivers a packet to every other local user's DownLinkSender and once to
 * each gateway SubscriptionSet, while deliverToUser targets a single user or a single gateway.
 * Broadcast 'N' packets are also fed to TCon for each token in the room's tokenTimes, but only
 * while the sender holds or can claim the speaker status. onAudioPacketArrived wraps TCon audio
 * events as 'N' packets and sends them through the same broadcast. Set tcon and registry before
 * any routing call.
 */
package unnamed;

import com.ixberel.jni.tcon.AudioPacketEvent;
import com.ixberel.jni.tcon.AudioPacketListener;
import com.ixberel.jni.tcon.TCon;
import com.ixberel.wpcommon.UserInfo;
import com.ixberel.wps.gateway.GWPacket;

import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Routes room packets and audio packets from TCon to the room's users and
 * gateways.
 */
public final class AudioRouter implements AudioPacketListener {
    /**
     * Created lazily by getInstance on its first call and then reused.
     */
    public static AudioRouter instance = null;

    /**
     * Held for the whole of broadcastPacket, so recording, fan-out and the speaker update for one
     * packet finish before another broadcast starts, across all rooms.
     */
    public Object lock = new Object();
    /**
     * Receives the audio of broadcast 'N' packets; it is null until a caller assigns it.
     */
    public TCon tcon;
    /**
     * Looks up gateway SubscriptionSets by gateway id, both for broadcasts and for targeted
     * delivery.
     */
    public SessionRegistry registry;

    public static AudioRouter getInstance() {
        if (instance == null) {
            instance = new AudioRouter();
        }

        return instance;
    }

    /**
     * para 0 means "broadcast to the room". For type 'L' the sender also gets back an empty 'l'
     * packet. para 3100 goes unchanged to the room's store and 3200 to the room's handler. Any
     * other para is treated as a target address by deliverToUser. The index argument does not
     * affect the path chosen.
     */
    public final void routePacket(final short tmpid,
        final ConferenceRoom group, final int index, final Packet pck) {
        Packet ppck;

        if (pck.para == 0) {
            forwardPacket(group, tmpid, index, pck);

            if (pck.type != 'L') {
                return;
            }

            // A new packet is built because broadcastPacket has already stamped pck.para. Setting
            // para to the sender's own tmpid makes deliverToUser return the reply to the sender.
            // Example: tmpid 5 finds slot 5 and dispatches 'l' with para 5.
            ppck = new Packet();
            ppck.data = null;
            ppck.para = tmpid;
            ppck.len = 0;
            ppck.type = 'l';
            deliverToUser(group, tmpid, ppck);
        } else if (pck.para == 3100) {
            group.store.handlePacket(pck);
        } else if (pck.para == 3200) {
            group.handler.dispatchPluginMessage(tmpid, pck);
        } else {
            deliverToUser(group, tmpid, pck);
        }
    }

    /**
     * para below 256 is a local user's tmpid. Larger values address a gateway by their high byte,
     * and the packet is sent whole as gateway type 1 with gwuser set to para.
     */
    private void deliverToUser(final ConferenceRoom group, final short tmpid,
        final Packet pck) {
        if (pck.para < 256) {
            final UserSlot slot = group.getUserByTmpId(pck.para);

            // A missing slot, user or sender drops the packet silently.
            if (slot == null) {
                return;
            }

            UserInfo user = slot.user;

            if (user == null) {
                return;
            }

            final DownLinkSender sender = group.getParticipantByKey(user
                    .getKey());

            if (sender == null) {
                return;
            }

            // Rewrites the caller's packet in place so the receiver sees the sender's id instead
            // of its own.
            pck.para = tmpid;
            sender.dispatch(pck);
        } else {
            // Keeps only the high byte. Example: para 0x0312 gives key 0x0300, which is the id
            // used for the registry lookup.
            Short groupIdInt = new Short((short) ((pck.para) & 0xff00));

            SubscriptionSet subHost = null;

            // Nothing is sent when no gateway is registered under that key.
            if ((subHost = registry.getById(groupIdInt)) != null) {
                subHost.connection.enqueue(buildGWPacket((byte) 1,
                        group.serverId.shortValue(), pck.para, pck));
            }
        }
    }

    /**
     * Passing exclIm 0 means only the sender is skipped, along with any user whose tmp id is 0.
     */
    private void forwardPacket(final ConferenceRoom group, final short tmpid,
        final int index, final Packet pck) {
        broadcastPacket(group, tmpid, pck, (short) 0);
    }

    private void broadcastPacket(final ConferenceRoom group,
        final short tmpid, final Packet pck, final short exclIm) {
        DataOutputStream out = null;
        Vector users = null;
        UserSlot slot = null;
        UserInfo user = null;
        DownLinkSender sender = null;

        synchronized (lock) {
            // The packet is recorded before para is restamped, so the recording keeps the original
            // para (0 on both callers' paths).
            if (group.active) {
                out = group.openRecordStream();

                if (out != null) {
                    SessionRecorder.writePacket(out, System.currentTimeMillis(),
                        pck);
                }
            }

            // Records gateway ids already sent to, so each id gets at most one copy even if
            // getUserKeys lists it several times.
            Hashtable groups = new Hashtable();
            Short groupIdInt = null;

            // stamp the sender's tmp id
            pck.para = tmpid;

            users = group.getUsers();

            for (int i = 0; i < users.size(); i++) {
                slot = (UserSlot) users.elementAt(i);
                user = slot.user;

                // slot.user is used without a null test, so every slot returned by getUsers must
                // carry a user.
                final short tmpId = user.getTmpID();

                if ((tmpId != tmpid) && (tmpId != exclIm)) {
                    sender = group.getParticipantByKey(user.getKey());

                    if (sender != null) {
                        sender.dispatch(pck);
                    }
                }
            }

            users = group.getUserKeys();

            SubscriptionSet subHost = null;

            for (int i = 0; i < users.size(); i++) {
                groupIdInt = ((Short) users.elementAt(i));

                if (!groups.containsKey(groupIdInt)) {
                    subHost = registry.getById(groupIdInt);
                    // A missing gateway is not cached, so a later duplicate of its id is looked up
                    // again.
                    if (subHost == null)
                        continue; // the gateway has gone
                    groups.put(groupIdInt, subHost);
                    // Gateway type 0 carries the server id and the sender's tmpid alongside the
                    // packet.
                    subHost.connection.enqueue(buildGWPacket((byte) 0,
                            group.serverId.shortValue(), tmpid, pck));
                }
            }

            // Only 'N' packets reach TCon. para is now the sender's tmpid, and ids whose 0x7F00
            // bits are all set are skipped. Example: 0x7F05 is skipped, 0x0005 passes.
            if (pck.type == 'N') {
                if (((pck.para) & 0x7F00) != 0x7f00) {
                    final short speaker = group.getStatus();

                    // Status 0 means no speaker. The sender claims the status or keeps it.
                    // Otherwise its audio still went to users and gateways but not to TCon.
                    if ((speaker == 0) || (speaker == pck.para)) {
                        group.setStatus(pck.para);

                        Hashtable tokenTimes = null;
                        tokenTimes = group.tokenTimes;

                        final Enumeration enumeration = tokenTimes.elements();
                        long token;

                        while (enumeration.hasMoreElements()) {
                            token = ((Long) enumeration.nextElement()).longValue();
                            tcon.receiveAudioPacket(token, pck.para, pck.data,
                                pck.len);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the header and shares the same data array. The char type is narrowed to byte. null is
     * returned only if an exception occurs.
     */
    private static GWPacket buildGWPacket(final byte type, final short group,
        final short tmpid, final Packet pck) {
        try {
            GWPacket gwpacket = null;
            gwpacket = new GWPacket();
            gwpacket.gwtype = type;
            gwpacket.gwgroup = group;
            gwpacket.gwuser = tmpid;
            gwpacket.type = (byte) pck.type;
            gwpacket.para = pck.para;
            gwpacket.len = pck.len;
            gwpacket.data = pck.data;

            return gwpacket;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * AudioPacketListener interface
     */
    public final void onAudioPacketArrived(final AudioPacketEvent evt) {
        // getGroup() must return a ConferenceRoom or the cast throws. The packet goes straight to
        // broadcastPacket with para 0, bypassing routePacket's para switch.
        final byte[] data = evt.getData();
        Packet rtp;

        rtp = new Packet();
        rtp.data = data;
        rtp.para = 0;
        rtp.len = data.length;
        rtp.type = 'N';
        broadcastPacket((ConferenceRoom) evt.getGroup(), evt.getTmpid(), rtp,
            (short) 0);
    }
}
