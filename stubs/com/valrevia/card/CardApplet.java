/*
 * Stand-in for an applet on the BLE SIM card: takes one command APDU and answers with its data
 * followed by the ISO status word.
 */
package com.valrevia.card;

public interface CardApplet {

    byte[] process(byte[] apdu);
}
