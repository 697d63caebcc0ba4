package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A WlanMessage survives WlanHelper's framing (version, opcode, 16-bit length, body) with every
 * key class the code puts, nested chains included.
 */
@RunWith(RobolectricTestRunner.class)
public class WlanMessageFramingTest {

    private static WlanMessage sample() {
        WlanMessage session = new WlanMessage();
        session.put(776, 4);
        session.put(775, 524);
        session.put(1537, 3);          // an int under a Long key reads back as a Long
        session.put(1538, 4096L);
        session.put(772, 1);

        WlanMessage item = new WlanMessage();
        item.put(776, 3);
        item.put(772, 1);
        item.put(257, true);
        item.put(1027, 35);
        item.put(1281, 1700000000123L);
        item.put(2049, "Résumé 2024.pdf");
        item.put(2052, "/Documents/work");
        item.put(2053, "application/pdf");
        item.put(1793, "YOUR_APP_ID");
        item.put(2305, session);
        return item;
    }

    @Test
    public void roundTripThroughTheFrame() {
        WlanMessage sent = sample();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        assertTrue(WlanHelper.sendMessage(wire, sent));

        byte[] bytes = wire.toByteArray();
        assertEquals(1, bytes[0]);
        assertEquals(1, bytes[1]);
        assertEquals(bytes.length, ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF));

        WlanMessage received = WlanHelper.readResponse(new ByteArrayInputStream(bytes));
        assertEquals(sent, received);
        assertEquals(Long.valueOf(3), ((WlanMessage) received.get(2305)).get(1537));
        assertEquals(Boolean.TRUE, received.get(257));
        assertEquals("Résumé 2024.pdf", received.get(2049));
    }

    @Test
    public void bodyLeavesTheOpcodeToTheFrame() {
        WlanMessage sent = sample();
        WlanMessage parsed = new WlanMessage();
        parsed.parse(sent.toBytes(false));
        assertEquals(null, parsed.get(772));
        parsed.put(772, 1);
        assertEquals(sent, parsed);
    }

    @Test
    public void brokenFrameGivesTheLinkLostMessage() {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        WlanHelper.sendMessage(wire, sample());
        byte[] bytes = wire.toByteArray();
        WlanMessage received = WlanHelper.readResponse(
                new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 5)));
        assertEquals(19, received.get(776));
        assertEquals(481, received.get(773));

        WlanMessage closed = WlanHelper.readResponse(new ByteArrayInputStream(new byte[0]));
        assertEquals(19, closed.get(776));

        WlanMessage cutHeader = WlanHelper.readResponse(new ByteArrayInputStream(Arrays.copyOf(bytes, 2)));
        assertEquals(19, cutHeader.get(776));
    }
}
