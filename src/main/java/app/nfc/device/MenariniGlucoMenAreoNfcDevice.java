/*
 * Identifies one family of NFC-V glucose meters and reads their serial and stored records.
 * detectDevice tries a UID-addressed read first and, when that serial lacks a known prefix, falls
 * back to a polled alternate read, setting stVariant, ketones and glucofix as prefixes match.
 * Those flags then pick the name strings and the read path in readDeviceData, so detection has to
 * run before reading. The ST path requests fixed-size blocks by address, while the other path
 * polls numbered records until one comes back empty. The cancelled flag is shared by these loops
 * and makes them close the tag and return null.
 */
package app.nfc.device;

import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import com.fenlevio.fenlevio.nfc.ConnectivityNFC;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import logging.core.AppLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public class MenariniGlucoMenAreoNfcDevice implements NfcDevice {
    /**
     * Set by cancelTransfer and polled by readAltSerial and both paths of readDeviceData; the
     * record path clears it on entry, so a cancel issued before that call does not stop it.
     */
    public boolean cancelled;
    /**
     * detectDevice sets it true when the UID serial has a known prefix and false before trying the
     * fallback; it then selects the block read in readDeviceData and the ST identifier.
     */
    public boolean stVariant;
    /**
     * Only detectDevice sets ketones and glucofix, and only to true, so a reused instance keeps
     * values from an earlier detection.
     */
    public boolean ketones;
    public boolean glucofix;

    @Override
    public String getFriendlyDeviceName() {
        // glucofix is tested before ketones, so an instance with both set reports the first name.
        if (glucofix) {
            return "GLUCOFIX TECH";
        } else if (ketones) {
            return "GlucoMen Areo 2K";
        } else {
            return "GlucoMen Areo";
        }
    }

    @Override
    public String getDeviceNameIdentifier() {
        if (stVariant) {
            return "MenariniGlucoMenAreoNFCST";
        } else {
            return "MenariniGlucoMenAreoNFC";
        }
    }

    /**
     * Reads a Serial from a GlucoMen using UID
     * This works on the ST based GlucoMen
     *
     * @param tag some tag technology already instantiated
     * @return a  byte array of the serial or null if we did not get the serial
     */
    public final ByteArrayDataOutput readSerialByUid(NfcV tag) {
        // An empty output, not null, is returned when the tag is not connected; readReversedString
        // then yields an empty string, which fails the callers' length check.
        ByteArrayDataOutput byteArrayDataOutput = ByteStreams.newDataOutput();
        byte[] myID = tag.getTag().getId();
        byte[] blockCommand = new byte[]{0x22, 0x33, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x00, 0x02, 0x00};
        // the tag UID goes into bytes 2 to 9
        System.arraycopy(myID, 0, blockCommand, 2, 8);

        try {
            if (!tag.isConnected()) {
                return byteArrayDataOutput;
            }
            byte[] response = tag.transceive(blockCommand);
            AppLog.debug("Serial is: %d long num: %s", response.length, new String(response, StandardCharsets.UTF_8));
            // The whole response is kept, first byte included, so callers read the serial at
            // offset 0, taking bytes 8 down to 1.
            byteArrayDataOutput.write(Arrays.copyOfRange(response, 0, response.length));
        } catch (IOException e) {
            AppLog.error(e, "Got exception when connecting or receiving from NFC TAG, wrong kind of TAG?");
            return null;
        } catch (IllegalArgumentException e) {
            AppLog.warn(e, "Illegal argument when receiving data from NFC.");
            return null;
        }

        return byteArrayDataOutput;
    }

    /**
     * Polls the tag with the serial command until a response with the expected marker and a valid checksum arrives.
     */
    public final ByteArrayDataOutput readAltSerial(NfcV tag) {
        ByteArrayDataOutput byteArrayDataOutput = ByteStreams.newDataOutput();
//[02, A2, 2B, 10, 0B, AA, 0F, 00, 00, 00, 00, 00, 00, 00, 00, 0F, 0B];
        byte[] nullCommand = new byte[]{0x02, (byte) 0xA2, 0x2B, 0x10, 0x0B, (byte) 0xAA, 0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0F, 0x0B};

        try {
            if (!tag.isConnected()) {
                return byteArrayDataOutput;
            }
            // Leaves on a matching response or an exception; after 10 answers without one, or on a
            // cancel, the tag does not count as this meter.
            int attempts = 0;
            while (true) {
                // The counter is checked before each transceive, so at most ten commands are sent.
                if (cancelled || ++attempts > 10) {
                    return null;
                }
                byte[] response = tag.transceive(nullCommand);
                // The 20 ms pause follows every transceive, whether or not the answer matches.
                Thread.sleep(20);
                // A response shorter than two bytes also reaches isBadChecksum, which rejects it
                // because it cannot hold a checksum byte, so only a 0xDD answer with a valid sum
                // ends the loop.
                if (response.length < 2 || response[1] == (byte) 0xdd) {
                    if (!isBadChecksum(response)) {
                        AppLog.debug("Serial is: %d long num: %s", response.length, new String(response, StandardCharsets.UTF_8));
                        // The first byte is dropped, so offset 1 of this output, as used by
                        // detectDevice, reads response bytes 10 down to 3.
                        byteArrayDataOutput.write(Arrays.copyOfRange(response, 1, response.length));
                        break;
                    }
                }
            }
        } catch (IOException e) {
            AppLog.error(e, "Got exception when connecting or receiving from NFC TAG, wrong kind of TAG?");
            return null;
        } catch (InterruptedException e) {
            AppLog.logException(e);
            Thread.currentThread().interrupt();
            return null;
        } catch (IllegalArgumentException e) {
            AppLog.warn(e, "Illegal argument when receiving data from NFC.");
            return null;
        }

        return byteArrayDataOutput;
    }

    /**
     * readReversedString returns either an empty string or exactly eight characters, so this in
     * effect tests that the data held more than start + 8 bytes.
     */
    public final boolean isSerialLength(String serial) {
        return serial.length() == 8;
    }

    @Override
    public boolean detectDevice(TagTechnology tag) {
        if (!(tag instanceof NfcV)) {
            return false;
        }
        NfcV nfcV = (NfcV) tag;
        // A serial from the UID based read with one of these prefixes means the ST version.
        boolean detected = false;
        // A null here means the UID read threw, and detection stops without trying the alternate
        // read.
        ByteArrayDataOutput serial = readSerialByUid(nfcV);
        if (serial == null) {
            return false;
        }
        String parsedSerial = readReversedString(serial.toByteArray(), 0);
        if (isSerialLength(parsedSerial) && (parsedSerial.startsWith("GT") || parsedSerial.startsWith("HC") || parsedSerial.startsWith("WW"))) {
            stVariant = true;
            ketones = true;
            detected = true;
        }
        if (!detected) {
            // If we do not find a serial that looks like the one used in the newer device,
            // then we ask the other method if the serial looks like the other one. If it does,
            // we leave ST variant false and continue. Otherwise, we bail.
            stVariant = false;
            // The alternate read polls for up to ten answers, so a tag that fails the UID test
            // costs extra exchanges before it is rejected.
            serial = readAltSerial(nfcV);
            if (serial == null) {
                return false;
            } else {
                // This is the Alt (reversed) serial
                parsedSerial = readReversedString(serial.toByteArray(), 1);
                // A fallback serial too short for eight characters rejects the tag before any
                // prefix is tested.
                if (!isSerialLength(parsedSerial)) {
                    return false;
                }
                // The three prefix groups are disjoint, so at most one matches; an eight-character
                // serial with none of them leaves detected false.
                if (parsedSerial.startsWith("EQ") || parsedSerial.startsWith("EP")) {
                    detected = true;
                }
                if (parsedSerial.startsWith("ES") || parsedSerial.startsWith("ER")) {
                    glucofix = true;
                    detected = true;
                }
                if (parsedSerial.startsWith("GT") || parsedSerial.startsWith("HC")) {
                    ketones = true;
                    detected = true;
                }
            }
        }

        return detected;
    }


    @Override
    public void cancelTransfer() {
        this.cancelled = true;
    }

    @Override
    public ByteArrayDataOutput readDeviceSerial(TagTechnology tag) {
        ByteArrayDataOutput output;
        // The cast expects the NfcV tag that detectDevice accepted.
        NfcV nfcV = (NfcV) tag;
        output = readSerialByUid(nfcV);
        // The UID read is kept only when offset 0 yields eight characters; otherwise the alternate
        // read replaces it.
        if (output == null || !isSerialLength(readReversedString(output.toByteArray(), 0))) {
            output = readAltSerial(nfcV);
        }
        // Whichever read is kept must then hold at least ten bytes so that offset 1 yields a
        // serial; a null from the alternate read passes through as null.
        if (output != null && !isSerialLength(readReversedString(output.toByteArray(), 1))) {
            return null;
        }
        return output;
    }

    /**
     * Reads the 8 bytes after {@code start} in reverse order as characters.
     */
    public final String readReversedString(byte[] data, int start) {
        final int length = 8;
        // Index start + 8 must exist, so data needs more than start + 8 bytes, or an empty string
        // comes back.
        if (start + length >= data.length) {
            return "";
        }
        StringBuilder serialReversedBackwards = new StringBuilder(length);
        // Walks from index start + 8 down to start + 1, so the byte at start itself is skipped;
        // with start 0 and bytes 1 to 8 holding '1' to '8', the result is "87654321".
        for (int i = start + length; i > start; i--) {
            if (data[i] < 0) {
                // Negative bytes are shifted by 256, so each char carries the unsigned value; byte
                // -56 becomes char 200.
                int fixByte = 256 + data[i];
                serialReversedBackwards.append((char) fixByte);
            } else {
                serialReversedBackwards.append((char) data[i]);
            }
        }
        return serialReversedBackwards.toString();
    }

    @Override
    public ByteArrayDataOutput readDeviceData(TagTechnology tag, ConnectivityNFC connectivityNFC, String separator, boolean readKetones) {
        if (tag == null) {
            return null;
        }
        NfcV nfcV = (NfcV) tag;
        // The ST flag from detectDevice chooses the block read; otherwise the record polling below
        // runs.
        if (stVariant) {
            ByteArrayDataOutput byteArrayDataOutput = ByteStreams.newDataOutput();
            byte[] myID = nfcV.getTag().getId();
            byte[] blockCommand = new byte[]{0x22, 0x33, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0C, 0x00};

            // Addresses 0 to 1656 in steps of 12, which makes 139 commands, with progress ending
            // at 1668.
            for (int block = 0; block < 1668; block += 12) {
                // block address in bytes 10 and 11, tag UID in bytes 2 to 9
                blockCommand[10] = (byte) (block & 255);
                // The address goes low byte first: block 300 gives 0x2C in byte 10 and 0x01 in
                // byte 11.
                blockCommand[11] = (byte) ((block >> 8) & 255);
                System.arraycopy(myID, 0, blockCommand, 2, 8);
                try {
                    if (cancelled) {
                        // A cancel closes the tag and discards every block read so far.
                        nfcV.close();
                        return null;
                    }
                    if (!nfcV.isConnected()) {
                        // A tag that dropped is connected again; when that fails the read fails.
                        nfcV.connect();
                    }
                    byte[] response = nfcV.transceive(blockCommand);
                    // Drops the first response byte and the last four; a response shorter than
                    // five bytes makes copyOfRange throw IllegalArgumentException, caught below as
                    // a failed read.
                    byteArrayDataOutput.write(Arrays.copyOfRange(response, 1, response.length - 4));
                    connectivityNFC.progress = block + 12;
                } catch (IOException e) {
                    AppLog.error(e, "Got exception when connecting or receiving from NFC TAG, wrong kind of TAG?");
                    return null;
                } catch (IllegalArgumentException e) {
                    AppLog.warn(e, "Illegal argument when receiving data from NFC.");
                    return null;
                }
            }
            try {
                nfcV.close();
            } catch (IOException e) {
                AppLog.warn(e, "IO Exception on closing nfc tag");
            }
            return byteArrayDataOutput;
        }
        ByteArrayDataOutput recordData = ByteStreams.newDataOutput();
        cancelled = false;
        boolean readMore = true;
        // Counts failed attempts at the current record; reaching 25 ends the read with null, and
        // each stored record resets it to zero.
        int numReads = 0;
        byte[] nullCommand = new byte[]{0x02, (byte) 0xA2, 0x2B, 0x10, 0x0B, (byte) 0xAA, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1F};
        if (readKetones) {
            // Only byte 6 changes for the ketone records; the checksum below adds it.
            nullCommand[6] = 0x24;
        }
        byte response[] = null;
        // Record ids start at 1 and rise by 4 per stored record; bytes 7 and 8 carry the id low
        // byte first.
        int id = 1;
        // Holds the numReads value already covered by the 200 ms pause, so that extra wait happens
        // once per new failure.
        int breakCounter = 0;
        readLoop:
        while (readMore && numReads < 25) {
            int reconnects = 0;
            // Up to ten connect attempts, each failure followed by a 200 ms pause; if all fail,
            // the loop below still runs and its own connect or transceive reports the error.
            while (!nfcV.isConnected() && reconnects < 10 && numReads < 25) {
                reconnects++;
                try {
                    if (cancelled) {
                        nfcV.close();
                        return null;
                    }
                    AppLog.debug("Reconnecting for the %d time acc errors: %d id to read: %d", reconnects, numReads, id);
                    nfcV.connect();
                } catch (IOException e) {
                    AppLog.logException(e);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException interrupted) {
                        AppLog.logException(interrupted);
                        Thread.currentThread().interrupt();
                    }
                } catch (IllegalStateException e) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e2) {
                        AppLog.logException(e2);
                        Thread.currentThread().interrupt();
                    }
                }
            }
            nullCommand[7] = (byte) (id & 255);
            nullCommand[8] = (byte) ((id & 65280) >> 8);
            int checkSum = 0;
            checkSum += nullCommand[8];
            checkSum += nullCommand[7];
            checkSum += nullCommand[6];
            // Low 8 bits of both id bytes plus byte 6; adding signed bytes still yields the right
            // byte. Example: id 129 gives 0x81 + 0x00 + 0x10 = 0x91.
            nullCommand[15] = (byte) checkSum;
            // Counts transceive attempts for this record in the current pass; after ten, the pass
            // is treated as one failed read.
            int anotherTimes = 0;
            int failedReads = 0;
            // No answer yet for this record: one held from the record before must not stand for it.
            response = null;
            while (true) {
                try {
                    Thread.sleep(20);
                    if (numReads > breakCounter) {
                        Thread.sleep(200);
                        breakCounter = numReads;
                    }
                    if (anotherTimes > 0) {
                        Thread.sleep(100);
                    }
                    // true while a failed transceive may still be retried
                    boolean badRead = false;
                    try {
                        if (!nfcV.isConnected()) {
                            nfcV.connect();
                        }
                        response = nfcV.transceive(nullCommand);
                    } catch (IOException | IllegalStateException e) {
                        Thread.sleep(100);
                        // The first four transceive failures retry in place and the fifth falls
                        // through; response keeps the last answer for this record after a failure.
                        badRead = ++failedReads < 5;
                    }
                    anotherTimes++;
                    if (cancelled) {
                        nfcV.close();
                        return null;
                    }
                    // An answer of ten bytes or fewer, without 0xDD at index 1, or with a bad
                    // checksum is requested again while this pass has made at most ten attempts
                    // and the tag stays connected.
                    if (response != null && (response.length <= 10 || response[1] != (byte) 0xDD || isBadChecksum(response))
                            && anotherTimes <= 10 && numReads <= 25 && nfcV.isConnected()) {
                        continue;
                    }
                    if (badRead) {
                        continue;
                    }
                    // Ten attempts without a usable answer count as one failed read and restart
                    // the record from the reconnect step.
                    if (anotherTimes >= 10 && numReads < 25) {
                        numReads++;
                        breakCounter = numReads;
                        readMore = true;
                        continue readLoop;
                    }
                    // Reached after a final transceive failure with no answer yet for this record,
                    // or once failures are exhausted; the whole read is dropped.
                    if (numReads >= 25 || response == null || response.length < 10) {
                        readMore = false;
                        AppLog.debug("Failed to read too many times, aborting!");
                        nfcV.close();
                        return null;
                    }
                    // The separator bytes precede every record, not only the first.
                    recordData.write(separator.getBytes(StandardCharsets.UTF_8));
                    // Drops the first response byte, so each stored record is the separator
                    // followed by response length minus one bytes.
                    recordData.write(Arrays.copyOfRange(response, 1, response.length));
                    readMore = false;
                    // any data byte that is neither 0xFF nor 0x00 means there are more records to read
                    for (int byteIndex = 3; byteIndex <= 9; byteIndex++) {
                        if (id == 0) {
                            readMore = true;
                        } else if (response[byteIndex] != (byte) 0xFF && response[byteIndex] != 0) {
                            readMore = true;
                        } else {
                            AppLog.debug("Byte %d was FF", byteIndex);
                        }
                    }
                    if (!readMore) {
                        // The last record sets progress to the full expected size, plus extraSize
                        // for the ketone pass; before that, progress follows the record id, offset
                        // by getSize(false) when reading ketones.
                        connectivityNFC.progress = readKetones
                                ? connectivityNFC.expectedSize + connectivityNFC.extraSize
                                : connectivityNFC.expectedSize;
                    } else if (!readKetones) {
                        connectivityNFC.progress = id;
                    } else {
                        connectivityNFC.progress = connectivityNFC.getSize(false) + id;
                    }
                    id += 4;
                    // Success resets the failure count, so the 25-failure limit applies to each
                    // record separately.
                    numReads = 0;
                    continue readLoop;
                } catch (TagLostException ex) {
                    // Only the close calls inside the try can raise IOException here, since
                    // connect and transceive failures are caught above; each one counts as a
                    // failed read.
                    AppLog.warn(ex, "Lost the tag..");
                } catch (IOException e) {
                    AppLog.warn(e, "IO Exception occurred");
                } catch (InterruptedException e) {
                    AppLog.warn(e, "Unable to sleep");
                    Thread.currentThread().interrupt();
                    // An interrupt restarts the record without counting a failure.
                    continue readLoop;
                }
                numReads++;
                continue readLoop;
            }
        }
        try {
            nfcV.close();
        } catch (IOException e) {
            AppLog.warn(e, "IO Exception on closing nfc tag");
        }
        // A normal finish leaves numReads at zero and returns the records; only exhausted retries
        // reach null.
        if (numReads < 25) {
            return recordData;
        }
        return null;
    }

    /**
     * Returns true when the checksum byte does not match the sum of the preceding bytes from index 2.
     */
    public static boolean isBadChecksum(byte[] nfcResponse) {
        // Each byte goes to two-digit hex text and back, so hexValues holds unsigned values 0 to
        // 255.
        StringBuilder sb = new StringBuilder();
        for (byte b : nfcResponse) {
            sb.append(String.format(Locale.getDefault(), "%02X", b));
            sb.append(" ");
        }
        String[] hexValuesString = sb.toString().split(" ");
        int hexValues[] = new int[hexValuesString.length];
        for (int i = 0; i < hexValues.length; i++) {
            hexValues[i] = Integer.parseInt(hexValuesString[i], 16);
        }
        int checksumByte = 31;
        // Responses of 31 bytes or more keep the checksum at index 31, shorter ones at index 11; a
        // 12-byte response sums indices 2 to 10 and compares the low 8 bits with index 11.
        if (nfcResponse.length < 31) {
            checksumByte = 11;
        }
        int endOfByteCountToAdd = checksumByte;
        int checkByte = 2;
        int checksum = 0;
        while (checkByte < endOfByteCountToAdd) {
            if (hexValues.length > checkByte) {
                checksum = checksum + hexValues[checkByte];
            }
            checkByte++;
        }
        final int mod256 = checksum % 256;

        // A response too short to hold the checksum index counts as bad, so one of 11 bytes or
        // fewer, or exactly 31, is always rejected.
        return !(hexValues.length > checksumByte && hexValues[checksumByte] == mod256);
    }

    @Override
    public boolean supportsKetones() {
        return ketones;
    }
}
