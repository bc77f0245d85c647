package standin.nfc;

import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import java.io.IOException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stands for the phone's NFC-V (ISO 15693) radio under Robolectric: the NfcV of a tag talks to the
 * GlucoMen meter held to the phone whose UID the tag carries (connect, isConnected and close are
 * Robolectric's flags). Each exchange takes its time on the air at ISO 15693's high data rate
 * (26.48 kbit/s, CRCs included). A tag whose meter is not (or no longer) held gets no answer, which
 * Android reports as a lost tag. Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {
    private static final Map<String, GlucoMenMeter> held = new ConcurrentHashMap<>();

    @RealObject
    private NfcV nfcV;

    /** The meter is held to the phone: its tag's commands reach it. */
    public static void hold(GlucoMenMeter meter) {
        held.put(key(meter.uid), meter);
    }

    @Resetter
    public static void reset() {
        held.clear();
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        // The command's length is not checked here. Android refuses a command longer than
        // getMaxTransceiveLength() with an IOException.
        GlucoMenMeter meter = held.get(key(nfcV.getTag().getId()));
        byte[] answer = meter == null ? null : meter.answer(data);
        if (answer == null) {
            throw new TagLostException("Tag was lost.");
        }
        try {
            Thread.sleep((data.length + answer.length + 4) * 8L * 1000 / 26480);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return answer;
    }

    private static String key(byte[] uid) {
        return HexFormat.of().formatHex(uid);
    }
}
