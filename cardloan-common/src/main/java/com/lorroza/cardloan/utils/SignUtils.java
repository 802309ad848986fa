/*
 * Builds and checks Face's signed parameter maps. buildParams encrypts first if asked, then signs
 * the finished map, so the signature covers the encrypted bizData and desKey. On receipt, verify
 * checks the signature over the same fields, checkRsaKey tests that desKey opens with the local
 * private key, and getBizData decrypts. signContent produces the string both sides sign, so any
 * change to its filtering or ordering breaks verification with the other side. Key and cipher
 * errors are thrown as IllegalStateException when signing, but turn into false or null when
 * checking.
 */
package com.lorroza.cardloan.utils;

import com.lorroza.cardloan.constants.Constants;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * The signed-request protocol with Face. Keys are Base64 bodies: PKCS#8 private, X.509 public.
 * With bizEnc "1", bizData is DESede-encrypted with a random key, and desKey is that key
 * RSA-encrypted with the receiver's public key. sign is SHA256withRSA over the other non-empty
 * fields, sorted by name and joined as k=v&amp;k=v.
 */
public final class SignUtils {

    private static final String RSA = "RSA";
    private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";
    private static final String SIGN_ALGORITHM = "SHA256withRSA";
    private static final String DES = "DESede";

    private SignUtils() {}

    public static Map<String, String> buildParams(String privateKey, String publicKey, String appId, String bizEnc,
                                                  String randomKey, String bizData) {
        Map<String, String> args = new HashMap<>();
        args.put(Constants.APP_ID, appId);
        args.put(Constants.VERSION, "1.0");
        // The epoch-millisecond timestamp is part of the signed content, so each call yields a
        // different sign.
        args.put(Constants.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        args.put(Constants.SIGN_TYPE, RSA);
        args.put(Constants.BIZ_ENC, bizEnc);
        try {
            // Only the exact string "1" turns encryption on. Any other value, including null,
            // sends bizData as plain text.
            if ("1".equals(bizEnc)) {
                // randomKey must encode to at least 24 bytes, or DESedeKeySpec throws and
                // buildParams fails with IllegalStateException.
                args.put(Constants.BIZ_DATA, des(Cipher.ENCRYPT_MODE, randomKey, bizData));
                Cipher cipher = Cipher.getInstance(RSA_CIPHER);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey(publicKey));
                // desKey is encrypted with the receiver's public key, so only the matching private
                // key recovers it. PKCS1 padding limits the input to short data such as this
                // 24-character key.
                args.put(Constants.DES_KEY, base64(cipher.doFinal(randomKey.getBytes(Constants.DEFAULT_CHARSET))));
            } else {
                args.put(Constants.BIZ_DATA, bizData);
            }
            // Signing runs after bizData and desKey are in the map, so the signature covers their
            // encrypted forms.
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(privateKey(privateKey));
            signature.update(signContent(args).getBytes(Constants.DEFAULT_CHARSET));
            // sign is added last. signContent skips it, so verify can rebuild the same content
            // from a received map.
            args.put(Constants.SIGN_KEY, base64(signature.sign()));
        } catch (Exception e) {
            throw new IllegalStateException("签名失败", e);
        }
        return args;
    }

    public static boolean verify(String publicKey, Map<String, String> args) {
        String sign = args.get(Constants.SIGN_KEY);
        // A missing or empty sign fails at once, without loading the key.
        if (null == sign || sign.isEmpty()) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(publicKey(publicKey));
            signature.update(signContent(args).getBytes(Constants.DEFAULT_CHARSET));
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            // A bad key, malformed Base64 or a signature of the wrong length all come out as false
            // rather than an exception.
            return false;
        }
    }

    public static boolean checkRsaKey(String privateKey, Map<String, String> args) {
        // Plain requests carry no desKey, so there is nothing to check and they pass.
        if (!"1".equals(args.get(Constants.BIZ_ENC))) {
            return true;
        }
        try {
            // False when desKey is missing or empty, because desKey then returns null. Also false
            // when RSA decryption throws, for example when the key was encrypted for another
            // public key.
            return null != desKey(privateKey, args);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * bizData as sent, decrypted when bizEnc is "1"; null when absent or undecryptable.
     */
    public static String getBizData(String privateKey, Map<String, String> args) {
        String bizData = args.get(Constants.BIZ_DATA);
        // Plain bizData is returned as sent, and an absent bizData gives null in both modes.
        if (null == bizData || !"1".equals(args.get(Constants.BIZ_ENC))) {
            return bizData;
        }
        try {
            // A missing desKey gives a null key, whose getBytes throws, so the result is null, as
            // for any decryption failure.
            return des(Cipher.DECRYPT_MODE, desKey(privateKey, args), bizData);
        } catch (Exception e) {
            return null;
        }
    }

    private static String desKey(String privateKey, Map<String, String> args) throws Exception {
        String desKey = args.get(Constants.DES_KEY);
        if (null == desKey || desKey.isEmpty()) {
            return null;
        }
        Cipher cipher = Cipher.getInstance(RSA_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, privateKey(privateKey));
        // The decrypted bytes are read back as the DESede key text, which reverses how buildParams
        // encodes randomKey.
        return new String(cipher.doFinal(Base64.getDecoder().decode(desKey)), Constants.DEFAULT_CHARSET);
    }

    private static String des(int mode, String key, String text) throws Exception {
        // With only "DESede" named, the provider's default mode and padding apply (ECB with PKCS5
        // in the standard JDK provider), so both sides must share those defaults.
        Cipher cipher = Cipher.getInstance(DES);
        cipher.init(mode, SecretKeyFactory.getInstance(DES).generateSecret(new DESedeKeySpec(key.getBytes(Constants.DEFAULT_CHARSET))));
        // Encryption returns Base64 text. Decryption expects Base64 input and decodes the
        // plaintext with the same charset.
        if (mode == Cipher.ENCRYPT_MODE) {
            return base64(cipher.doFinal(text.getBytes(Constants.DEFAULT_CHARSET)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), Constants.DEFAULT_CHARSET);
    }

    private static String signContent(Map<String, String> args) {
        // Keys are sorted in String order, and entries with a null or empty value drop out. For
        // example, {b=2, a=1, c=""} signs as a=1&b=2, so adding an empty field leaves the
        // signature unchanged.
        return new TreeMap<>(args).entrySet().stream()
                .filter(e -> !Constants.SIGN_KEY.equals(e.getKey()) && null != e.getValue() && !e.getValue().isEmpty())
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }

    private static PrivateKey privateKey(String key) throws Exception {
        // Keys must be raw Base64 bodies. The basic decoder rejects PEM header lines and line
        // breaks.
        return KeyFactory.getInstance(RSA).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    private static PublicKey publicKey(String key) throws Exception {
        return KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
