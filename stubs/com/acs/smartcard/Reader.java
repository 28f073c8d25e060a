// Stand-in della libreria ACS: il lettore USB con un tag NFC appoggiato sopra (vedi README).
// Il tag ha 45 pagine da 4 byte; PWD a pagina 0x2B, AUTH0 ultimo byte di 0x29, PROT bit 0x80 di 0x2A.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

public class Reader {

    public static final int CARD_PRESENT = 2;
    public static final int CARD_WARM_RESET = 2;
    public static final int PROTOCOL_T1 = 2;

    static final int ACS_VENDOR_ID = 0x072F;
    static final int PWD_PAGE = 0x2B;

    public interface OnStateChangeListener {
        void onStateChange(int slot, int prevState, int currState);
    }

    private final UsbManager mManager;
    private final byte[] tag = new byte[45 * 4];
    private OnStateChangeListener mListener;
    private boolean opened;
    private boolean authenticated;

    public Reader(UsbManager manager) {
        mManager = manager;
    }

    public boolean isSupported(UsbDevice device) {
        return device.getVendorId() == ACS_VENDOR_ID;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mListener = listener;
    }

    // Il lettore trova il tag appena aperto; senza il permesso USB non si apre
    public void open(UsbDevice device) {
        if (!mManager.hasPermission(device))
            throw new SecurityException("permesso USB negato");
        opened = true;
        if (mListener != null)
            mListener.onStateChange(0, 1, CARD_PRESENT);
    }

    public void close() {
        opened = false;
    }

    /**
     * This stub ignores slot and action and only clears the authentication flag, while the ACS
     * library powers the card in that slot.
     */
    public void power(int slot, int action) throws ReaderException {
        authenticated = false;
    }

    /**
     * Empty in this stub, so no protocol is ever set, unlike the ACS library, which negotiates it
     * with the card.
     */
    public void setProtocol(int slot, int protocols) throws ReaderException {
    }

    public int transmit(int slot, byte[] send, int sendLen, byte[] recv, int recvLen) throws ReaderException {
        if (!opened)
            throw new ReaderException("lettore chiuso");
        byte[] cmd = Arrays.copyOf(send, sendLen);
        byte[] data;
        if (sendLen == 6 && cmd[0] == (byte) 0xA2) {
            // scrittura pagina
            int at = 4 * (cmd[1] & 0xFF);
            if (at >= tag.length)
                throw new ReaderException("pagina fuori dal tag");
            System.arraycopy(cmd, 2, tag, at, 4);
            data = new byte[0];
        } else if (sendLen == 12 && cmd[7] == 0x1B) {
            // PWD_AUTH
            authenticated = Arrays.equals(Arrays.copyOfRange(cmd, 8, 12), Arrays.copyOfRange(tag, 4 * PWD_PAGE, 4 * PWD_PAGE + 4));
            data = new byte[2];
        } else if (sendLen == 10 && cmd[7] == 0x3A) {
            // FAST_READ pagine s..e
            int start = cmd[8] & 0xFF, end = cmd[9] & 0xFF;
            boolean prot = (tag[4 * 0x2A] & 0x80) != 0 && (tag[4 * 0x29 + 3] & 0xFF) <= end;
            if (prot && !authenticated)
                throw new ReaderException("tag protetto");
            data = Arrays.copyOfRange(tag, 4 * start, 4 * (end + 1));
        } else {
            throw new ReaderException("comando sconosciuto");
        }
        byte[] rsp = new byte[3 + data.length];
        rsp[0] = (byte) 0xD5;
        rsp[1] = 0x43;
        System.arraycopy(data, 0, rsp, 3, data.length);
        int len = Math.min(rsp.length, recvLen);
        System.arraycopy(rsp, 0, recv, 0, len);
        return len;
    }
}
