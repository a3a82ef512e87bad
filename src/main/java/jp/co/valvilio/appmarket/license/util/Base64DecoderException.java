/*
 * Checked exception that generatePublicKey raises for a key that is not readable Base64, carrying
 * the decoder's message.
 */
package jp.co.valvilio.appmarket.license.util;

/**
 * Base64 で読めない値（公開鍵など）の例外
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
