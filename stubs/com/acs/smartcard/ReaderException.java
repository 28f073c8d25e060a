// Stand-in della libreria ACS: il lettore USB con un tag NFC appoggiato sopra (vedi README).
package com.acs.smartcard;

public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }
}
