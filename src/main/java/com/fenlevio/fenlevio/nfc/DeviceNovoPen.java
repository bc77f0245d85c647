/*
 * Reads a pen's data over NFC: Java drives an ISO-DEP tag through the NDEF tag application, and
 * native code runs the scan and the extraction. detectDevice takes the tag's IsoDep handle,
 * registers the native callback and starts a scan. readDeviceData starts extraction and returns
 * what status_callback has gathered in mOutputBuffer. interface_read and interface_write do the
 * record exchange: they open the tag on first use through connect's fixed select sequence, then
 * unwrap or wrap short NDEF records around a four-bit message counter in mNfcMc. The tag's maximum
 * command length, read from the capability container, decides how write frames a record.
 */
package com.fenlevio.fenlevio.nfc;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;

import com.fasterxml.jackson.core.util.ByteArrayBuilder;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;

import app.nfc.device.NfcDevice;
import app.common.core.util.HexFormatter;
import logging.core.AppLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceNovoPen implements NfcDevice {
    /**
     * Set by detectDevice; while it is null, connect returns false and the tag cannot be opened.
     */
    private IsoDep mIsoDepTag;
    /**
     * Set by readDeviceData; status_callback writes its progress field without a null check, so it
     * must be set before callbacks arrive.
     */
    private ConnectivityNFC mStatusCallback;
    /**
     * Status code that status_callback treats as end of transfer, jumping progress to the full
     * size instead of the running byte count.
     */
    private static final int device_transfer_done = 2;


    /**
     * First command in connect; each select reply must be exactly the two status bytes 0x90 0x00.
     */
    private static final byte[] NDEF_TAG_APP_SELECT = {
    };
    private static final byte[] CAPABILITY_CONTAINER_SELECT = {
    };
    private static final byte[] CAPABILITY_CONTAINER_READ = {
    };
    private static final byte[] NDEF_FILE_SELECT = {
    };
    /**
     * Sent after each record is read; its reply is checked only on the single-part path in read.
     */
    private static final byte[] NDEF_EMPTY_FILE = {
    };
    /**
     * Asks for the two-byte NDEF length; read also copies it as the template for data reads,
     * patching bytes 2 to 4.
     */
    private static final byte[] NDEF_READ_SIZE = {
    };
    /**
     * Reference reply for an empty record; read compares its first six bytes and its total length
     * to decide there is nothing to return yet.
     */
    private static final byte[] PHD_EMPTY_RECORD = {
    };

    private static final int READ_RETRIES = 3;
    private static final long RETRY_WAIT_MILLIS = 50L;
    /**
     * Longest length one read command can request; read splits records up to twice this (510
     * bytes) into two reads and rejects longer ones.
     */
    private static final int MAX_SINGLE_NDEF_READ_SIZE = 0xff;

    /**
     * Set by ndefDetect once connect succeeds; interface_read reopens the tag only while it is
     * false.
     */
    private boolean mTagIsInitialized = false;

    /**
     * Static, so shared by every instance; holds the maximum command length from capability
     * container bytes 5 and 6, which write compares against.
     */
    private static int maxMsgLen;

    private final boolean mFollowTheSpec = true;

    /**
     * Message counter; interface_write sends it plus one in the record's counter byte, and
     * interface_read compares the received low nibble to it, only logging a mismatch.
     */
    private int mNfcMc = 0x00;

    /**
     * Created on the first callback that carries a buffer; readDeviceData copies its bytes out.
     */
    private ByteArrayBuilder mOutputBuffer = null;
    /**
     * Running total of callback bytes, used as progress until the done status arrives.
     */
    private int mNumBytesReceived = 0;

    /**
     * Loads the native library behind the native methods; construction throws if the library
     * cannot be loaded.
     */
    public DeviceNovoPen() {
        System.loadLibrary("");
    }

    /**
     * Requires a 17-byte reply or it throws. The big-endian length comes from bytes 5 and 6, so
     * 0x01 0x00 gives 256. It is stored before the trailing status bytes 15 and 16 are checked for
     * 0x90 0x00; a bad status only makes this return false.
     */
    private static boolean ccRead(IsoDep isoDepTag) throws IOException {
        byte[] responseCCFile = isoDepTag.transceive(CAPABILITY_CONTAINER_READ);
        if (isInvalidResponse(responseCCFile) || responseCCFile.length != 17) {
            throw new IOException("Bad response to Capability Container Read");
        }
        maxMsgLen = (responseCCFile[5] & 0xff) * 256 + (responseCCFile[6] & 0xff);
        return responseCCFile[15] == (byte) 0x90 && responseCCFile[16] == 0x00;
    }

    /**
     * Throws instead of returning false, so connect's false check after this call is reached only
     * on success.
     */
    private static boolean ccSelect(IsoDep isoDepTag) throws IOException {
        byte[] responseCCSelect = isoDepTag.transceive(CAPABILITY_CONTAINER_SELECT);
        if (isNACKResponse(responseCCSelect)) {
            throw new IOException("Bad response to Capability Container Select");
        }
        return true;
    }

    /**
     * The order matters: select the application, then select and read the capability container,
     * then select the NDEF file. Later reads and writes act on whichever file was selected last.
     * Returns false only when no tag handle exists.
     */
    private boolean connect() throws IOException {
        if (mIsoDepTag == null) {
            return false;
        }
        mIsoDepTag.connect();

        if (!tagSelect(mIsoDepTag)) {
            throw new IOException("Bad response during NDEF Application Tag Select");
        }
        if (!ccSelect(mIsoDepTag)) {
            throw new IOException("Bad response during Capability Container Select");
        }
        if (!ccRead(mIsoDepTag)) {
            throw new IOException("Bad response during Capability Container Read");
        }
        if (!ndefSelect(mIsoDepTag)) {
            throw new IOException("Bad response during NDEF Select");
        }
        return true;
    }

    /**
     * Checks only that a status word fits, not its value.
     */
    private static boolean isInvalidResponse(byte[] response) {
        return response == null || response.length < 2;
    }

    /**
     * Only an exact two-byte 0x90 0x00 passes; any reply carrying data counts as a NACK.
     */
    private static boolean isNACKResponse(byte[] response) {
        return response == null || response.length != 2 || response[0] != (byte) 0x90 || response[1] != 0x00;
    }

    /**
     * Marks the tag initialized before connecting and clears the flag on failure, returning the -1
     * or 0 that interface_read tests.
     */
    private int ndefDetect() {
        mTagIsInitialized = true;
        try {
            if (!connect()) {
                throw new IOException("Pen not initialized");
            }
        } catch (IOException e) {
            AppLog.warn(e, "Could not connect");
            mTagIsInitialized = false;
            return -1;
        }
        return 0;

    }

    private int ndefOpen() {
        return ndefDetect();
    }

    private static boolean ndefSelect(IsoDep isoDepTag) throws IOException {
        byte[] responseNDEFSelect = isoDepTag.transceive(NDEF_FILE_SELECT);
        if (isNACKResponse(responseNDEFSelect)) {
            throw new IOException("Bad response to NDEF file Select");
        }
        return true;
    }

    /**
     * Polls up to three times, 50 ms apart. A poll retries when the length reply is not four bytes
     * ending 0x90 0x00, or when the record matches the empty record. Any other exception leaves
     * the loop early. A lost tag is rethrown as TagLostException.
     */
    private byte[] read() throws IOException {
        byte[] dataToWrite = NDEF_EMPTY_FILE;
        byte[] readCmd = NDEF_READ_SIZE;
        byte[] newCmd;
        newCmd = Arrays.copyOf(readCmd, readCmd.length);

        for (int i = 0; i < READ_RETRIES; i++) {
            try {
                byte[] readSize = mIsoDepTag.transceive(NDEF_READ_SIZE);
                if (isInvalidResponse(readSize)) {
                    throw new IOException("Bad response during pen read.");
                } else if (readSize.length == 4 && readSize[2] == (byte) 0x90 && readSize[3] == 0x00) {
                    // Big-endian record length: 0x01 0x2C gives 300.
                    int pSize = (readSize[0] & 0xff) * 256 + (readSize[1] & 0xff);
                    if (pSize > MAX_SINGLE_NDEF_READ_SIZE + MAX_SINGLE_NDEF_READ_SIZE) {
                        throw new IOException("Too long response from the pen");
                    } else if (pSize > MAX_SINGLE_NDEF_READ_SIZE) {
                        // The record does not fit one read, fetch it in two parts
                        newCmd[3] = 0x02;
                        newCmd[4] = (byte) MAX_SINGLE_NDEF_READ_SIZE;
                        byte[] responseFirst = mIsoDepTag.transceive(newCmd);
                        if (isInvalidResponse(responseFirst) || responseFirst.length < 7) {
                            throw new IOException("Bad response during pen read.");
                        }
                        newCmd[2] = 0x01;
                        newCmd[3] = 0x01;
                        newCmd[4] = (byte) (pSize - MAX_SINGLE_NDEF_READ_SIZE);
                        byte[] responseRest = mIsoDepTag.transceive(newCmd);
                        // The empty-file command goes out before the second reply is checked, and
                        // its own reply is not checked.
                        mIsoDepTag.transceive(dataToWrite);
                        if (isInvalidResponse(responseRest)) {
                            throw new IOException("Bad response during pen read.");
                        }

                        // Drops both status words and joins the parts: replies of 257 and 47 bytes
                        // give 255 + 45 = 300 bytes.
                        byte[] dataToStore = new byte[responseRest.length - 2 + responseFirst.length - 2];

                        System.arraycopy(responseFirst, 0, dataToStore, 0, responseFirst.length - 2);
                        System.arraycopy(responseRest, 0, dataToStore, responseFirst.length - 2, responseRest.length - 2);

                        return dataToStore;
                    } else {
                        newCmd[3] = 0x02;
                        newCmd[4] = (byte) pSize;
                        byte[] phrData = mIsoDepTag.transceive(newCmd);
                        if (isInvalidResponse(phrData) || phrData.length < 7) {
                            throw new IOException("Bad response during pen read.");
                        }
                        byte[] response = mIsoDepTag.transceive(dataToWrite);
                        if (isNACKResponse(response)) {
                            throw new IOException("Bad response during empty NDEF write.");
                        }
                        byte[] phrHeader = Arrays.copyOf(phrData, 6),
                                PHDHeader = Arrays.copyOf(PHD_EMPTY_RECORD, 6);

                        boolean emptyFile;

                        // Matches only when the first six bytes and the full length both match the
                        // empty record, status word included.
                        emptyFile = Arrays.equals(phrHeader, PHDHeader) &&
                                phrData.length == PHD_EMPTY_RECORD.length;

                        if (!emptyFile) {
                            // Returns the record without its status word; an empty record falls
                            // through to the sleep and the next poll.
                            return Arrays.copyOfRange(phrData, 0, phrData.length - 2);
                        }
                    }
                }
                Thread.sleep(RETRY_WAIT_MILLIS);

            } catch (TagLostException e) {
                AppLog.info("Tag Lost");
                throw new TagLostException("Tag Lost");
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // Reached after three polls that found no record, or after any error other than a lost
        // tag.
        throw new IOException("Bad response during pen read");
    }

    private static boolean tagSelect(IsoDep isoDepTag) throws IOException {
        byte[] responseTagSelect = isoDepTag.transceive(NDEF_TAG_APP_SELECT);
        if (isNACKResponse(responseTagSelect)) {
            throw new IOException("Bad response to NDEF Tag Select");
        }
        return true;
    }

    /**
     * A record fits one command when the 7-byte header plus data is at most maxMsgLen. That
     * command has Lc = length + 2, then the two-byte NDEF length, then the record. A 10-byte
     * record gives Lc 0x0C and length bytes 0x00 0x0C. Otherwise three commands go out, and the
     * last writes only the two-byte length at offset 0.
     */
    private void write(byte[] dataToWrite) throws IOException {
        byte[] fullCmd;
        if (7 + dataToWrite.length > maxMsgLen) {
            byte[] secondCmd = new byte[]{};
            secondCmd = Bytes.concat(secondCmd, dataToWrite);
            fullCmd = new byte[]{0x00, (byte) 0xd6, 0x00, 0x00, 0x02, (byte) ((dataToWrite.length + 2) / 256), (byte) (dataToWrite.length + 2)};
            byte[] result = mIsoDepTag.transceive(new byte[]{});
            if (isNACKResponse(result)) {
                throw new IOException("Bad response during pen write.");
            }
            result = mIsoDepTag.transceive(secondCmd);
            if (isNACKResponse(result)) {
                throw new IOException("Bad response during pen write.");
            }
            result = mIsoDepTag.transceive(fullCmd);
            if (isNACKResponse(result)) {
                throw new IOException("Bad response during pen write.");
            }
        } else {
            fullCmd = new byte[]{0x00, (byte) 0xd6, 0x00, 0x00, (byte) (dataToWrite.length + 2), (byte) ((dataToWrite.length + 2) / 256), (byte) (dataToWrite.length + 2)};
            fullCmd = Bytes.concat(fullCmd, dataToWrite);
            byte[] result;
            result = mIsoDepTag.transceive(fullCmd);
            if (isNACKResponse(result)) {
                throw new IOException("Bad response during pen write.");
            }
        }
    }

    @Override
    public boolean detectDevice(TagTechnology tech) {
        if (!(tech instanceof Ndef)) return false;
        mIsoDepTag = android.nfc.tech.IsoDep.get(tech.getTag());
        if (!registerCallback()) {
            return false;
        }

        int ret = startScan();
        if (ret < 0) {
            AppLog.debug("Scan failed with error code: %d", ret);
            return false;
        }
        return true;

    }

    /**
     * Opens the tag on first use, reads one record and parses its short-record header. Byte 0
     * holds flags, byte 1 the type length, byte 2 the one-byte payload length, and an ID length
     * follows when flag 0x08 is set. Example: D1 03 05 'P' 'H' 'D' 81 ... puts the counter byte at
     * index 6, giving link bit 1 and count 1. The payload starts at index 7.
     */
    public byte[] interface_read(int nbytes, int timeout) {
        byte[] data = null;
        if (!mTagIsInitialized && (ndefOpen() < 0)) {
            return null;
        }
        try {
            mIsoDepTag.setTimeout(timeout);
            data = read();
        } catch (IOException | NullPointerException e) {
            AppLog.error(e);
        }

        if (data == null || data.length <= 0) return null;

        {
            AppLog.info("Read file, length is: %d", data.length);
            AppLog.info(HexFormatter.toHex(data));

            if (data.length < 3) {
                AppLog.warn("NDEF record too short: %d", data.length);
                return null;
            }

            int pos = 0;
            byte NDEF_RECORD_TNF = data[0];
            pos++;
            byte NDEF_TYPE_LENGTH = data[1];
            pos++;
            byte NDEF_PAYLOAD_LENGTH = data[2];
            pos++;

            byte NDEF_ID_LENGTH = 0;
            if ((NDEF_RECORD_TNF & 0x8) > 0) {
                // ID length byte present
                if (data.length < 4) {
                    AppLog.warn("NDEF record too short: %d", data.length);
                    return null;
                }
                NDEF_ID_LENGTH = data[3];
                pos++;
            }
            AppLog.info("TYPE: of len: %d:", (int) NDEF_TYPE_LENGTH);
            pos += (NDEF_TYPE_LENGTH & 0xff) + (NDEF_ID_LENGTH & 0xff);
            AppLog.info("Got payload len: %d, data left: %d, pos: %d", (int) NDEF_PAYLOAD_LENGTH, data.length - pos, pos);

            // At least the counter byte must remain after the header.
            if (pos >= data.length) {
                AppLog.warn("NDEF header exceeds record length: %d", data.length);
                return null;
            }

            int mNfcMc_recv = data[pos++];
            // data[pos++] is sign-extended, but the mask keeps only the low nibble, and the
            // shift-and-mask still yields bit 7: 0x81 gives link 1, count 1.
            int mcCount = (mNfcMc_recv) & 0xF;
            AppLog.info("Link connect: %d, mc: %d", (mNfcMc_recv >> 7) & 1, mcCount);

            if (mNfcMc != mcCount) {
                AppLog.debug("Unexpected MC, %d != %d", mcCount, mNfcMc);
            }
            try {
                // Answers the received record with an empty write before returning its payload; if
                // that write fails, the payload is dropped.
                write(new byte[]{});
            } catch (IOException e) {
                AppLog.error(e);
                return null;
            }

            byte[] payload = new byte[data.length - pos];
            System.arraycopy(data, pos, payload, 0, data.length - pos);
            AppLog.info("Read will return: %s", HexFormatter.toHex(payload));
            return payload;

        }
    }


    /**
     * Wraps buf in a short NDEF record with header 0xD1, type length 3 and type "PHD". The
     * one-byte payload length is nbytes + 1 to cover the counter byte, so it holds only when
     * nbytes is at most 254. The counter byte is mNfcMc + 1 with bit 7 set.
     */
    public int interface_write(byte[] buf, int nbytes, int timeout) {
        int extra = 0;
        byte[] ndef_header = new byte[nbytes + 7 + extra];
        int idx = 0;
        ndef_header[idx++] = (byte) 0xD1; // RECORD HEADER : 0b11010001
        ndef_header[idx++] = 0x03; // TYPE LENGTH
        ndef_header[idx++] = (byte) (nbytes + 1); // PAYLOAD LENGTH
        ndef_header[idx++] = 0x50; // TYPE : "PHD"
        ndef_header[idx++] = 0x48;
        ndef_header[idx++] = 0x44;
        ndef_header[idx++] = (byte) ((mNfcMc + 1) | 1 << 7);
        // Together these two lines advance the counter by two, modulo 16: from 0, the byte sent is
        // 0x81 and mNfcMc becomes 2.
        mNfcMc = (mNfcMc + 1) % Integer.MAX_VALUE;
        mNfcMc = (mNfcMc + 1) % 16;

        System.arraycopy(buf, 0, ndef_header, idx, nbytes);

        AppLog.info("Write data: %s", HexFormatter.toHex(ndef_header));
        AppLog.info("Write data (bytes): %s", Arrays.toString(ndef_header));

        try {
            write(ndef_header);
        } catch (IOException e) {
            AppLog.error(e);
            return -1;
        }
        return buf.length;
    }

    @Override
    public ByteArrayDataOutput readDeviceData(TagTechnology tech, ConnectivityNFC cb, String separator, boolean readKetones) {
        mStatusCallback = cb;
        boolean success = startExtract() == 0;
        if (!success) {
            unRegisterCallback();
            return null;
        }

        ByteArrayDataOutput data = ByteStreams.newDataOutput();
        if (mOutputBuffer != null) {
            byte[] data_copy = mOutputBuffer.toByteArray();
            data.write(data_copy);
        }
        unRegisterCallback();
        return data;

    }

    @Override
    public void cancelTransfer() {

    }

    @Override
    public ByteArrayDataOutput readDeviceSerial(TagTechnology tech) {
        ByteArrayDataOutput serial;
        if (tech == null) return null;
        final Ndef ndef = (Ndef) tech;

        serial = ByteStreams.newDataOutput();
        try {
            if (ndef.isConnected()) {
                serial.write(0);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }

        return serial;
    }

    /**
     * ISO 8601 time with a colon in the zone offset: the pattern's "+0530" becomes "+05:30" by
     * splitting off the last two characters. The result uses the default charset.
     */
    public byte[] read_terminal_timestamp() {
        String output;
        String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
        output = timestamp.substring(0, timestamp.length() - 2) + ":" + timestamp.substring(timestamp.length() - 2);
        return output.getBytes();
    }

    public byte[] read_terminal_timezone() {
        // Default zone ID, such as "Europe/Paris", encoded in the default charset.
        return TimeZone.getDefault().getID().getBytes();
    }

    @Override
    public String getFriendlyDeviceName() {
        return "NovoPen®";
    }

    @Override
    public String getDeviceNameIdentifier() {
        return "";
    }

    @Override
    public boolean supportsKetones() {
        return false;
    }

    /**
     * Appends the first nbytes of buf, so nbytes must not exceed buf.length. Progress is the
     * running total until the done status, then the full size from getSize(false).
     */
    public void status_callback(int status, int nbytes, byte[] buf) {
        if (buf != null) {
            mNumBytesReceived += nbytes;
            AppLog.info("Got status callback: %d length: %d buf: %s", status, nbytes, HexFormatter.toHex(buf));
            if (mOutputBuffer == null) mOutputBuffer = new ByteArrayBuilder();
            for (int i = 0; i < nbytes; i++) {
                mOutputBuffer.append(buf[i]);
            }
            if (status == device_transfer_done) {
                mStatusCallback.progress = mStatusCallback.getSize(false);
            } else {

                mStatusCallback.progress = mNumBytesReceived;
            }


        } else {
            AppLog.info("Got status callback: %d length: %d No Buffer", status, nbytes);
            if (status == device_transfer_done) {
                mStatusCallback.progress = mStatusCallback.getSize(false);
            }
        }
    }

    private native void unRegisterCallback();

    private native boolean registerCallback();

    /**
     * Returns 0 on success, which readDeviceData requires before copying mOutputBuffer.
     */
    private native int startExtract();

    /**
     * A negative result makes detectDevice log the code and fail.
     */
    private native int startScan();
}
