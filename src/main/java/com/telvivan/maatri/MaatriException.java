package com.telvivan.maatri;

/** The exception of this product; errorCode tells the kind of failure. */
class MaatriException extends Exception {
    int errorCode = 0;

    MaatriException(int code, Throwable cause, String message) {
        super(message, cause);
        errorCode = code;
    }
}
