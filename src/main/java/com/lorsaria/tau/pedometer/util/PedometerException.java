/*
 * Checked exception that keeps its text in its own field, read through getDetailMessage;
 * getMessage stays null.
 */
package com.lorsaria.tau.pedometer.util;

public class PedometerException extends Exception {

    private String message;

    /**
     * コンストラクタ
     * @param message
     */
    public PedometerException(String message) {
        super();
        this.message = message;
    }

    public String getDetailMessage() {
        return message;
    }
}
