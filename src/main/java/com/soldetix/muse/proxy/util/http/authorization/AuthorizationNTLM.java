/*
 * Builds the NTLM messages for an Authorization or Proxy-Authorization header.
 * computeAuthorization picks the message from the stored challenge. With no challenge it encodes
 * the negotiate message from type1. After setType2Message, decodeType2 checks the challenge and
 * type3 reads its flags and nonce to build the authenticate message. The response is the MD4 hash
 * of the UTF-16LE password, which response and des turn into three DES keys; every binary field is
 * little endian, handled by the helpers at the end.
 */
package com.soldetix.muse.proxy.util.http.authorization;

import com.soldetix.ice.util.ICEBase64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The NTLM authorization (HTTP "Authorization: NTLM ..." and "Proxy-Authorization: NTLM ...") of a
 * user. Without a challenge it gives the negotiate (type 1) message; once the server's challenge
 * (type 2) message is set, it gives the authenticate (type 3) message with the NTLM (v1)
 * response computed from the password and the server nonce, sent in both response fields.
 */
public class AuthorizationNTLM implements Cloneable, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Every NTLM message starts with these 8 bytes; decodeType2 compares the challenge's first 8
   * bytes with them.
   */
  private static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };

  /**
   * Flag bits, combined with OR into the 32 bit flags field of the type 1 and type 3 messages.
   */
  private static final int NEGOTIATE_UNICODE = 0x00000001;
  private static final int NEGOTIATE_OEM = 0x00000002;
  private static final int REQUEST_TARGET = 0x00000004;
  private static final int NEGOTIATE_NTLM = 0x00000200;
  private static final int NEGOTIATE_DOMAIN_SUPPLIED = 0x00001000;
  private static final int NEGOTIATE_WORKSTATION_SUPPLIED = 0x00002000;
  private static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;

  private static final Charset OEM = StandardCharsets.ISO_8859_1;

  private String userName = "";

  private String userPassword = "";

  private String domain = "";

  private String host = "";

  /** The server's challenge message, base64 encoded as received. */
  private String type2Message = null;

  public AuthorizationNTLM(String userName, String userPassword, String domain, String host) {
    // Null arguments become "", so encoding and upper-casing never meet null and an absent name
    // gives a zero-length buffer.
    this.userName = userName == null ? "" : userName;
    this.userPassword = userPassword == null ? "" : userPassword;
    this.domain = domain == null ? "" : domain;
    this.host = host == null ? "" : host;
  }

  public String getType2Message() {
    return type2Message;
  }

  /**
   * Sets the server's challenge message (the base64 text after "NTLM ").
   */
  public void setType2Message(String type2Message) {
    this.type2Message = type2Message;
  }

  /**
   * "NTLM " followed by the negotiate message, or by the authenticate message once a challenge is
   * set.
   */
  public String computeAuthorization() throws AuthorizationNTLMException {
    // A null or blank challenge gives the negotiate message again; any other value must decode to
    // a valid type 2 message or type3 throws.
    if (type2Message == null || type2Message.trim().length() == 0) {
      return "NTLM " + ICEBase64.encode(type1());
    }
    return "NTLM " + ICEBase64.encode(type3());
  }

  /**
   * The 8 byte server nonce of the challenge message.
   */
  public byte[] type2Nonce() throws AuthorizationNTLMException {
    byte[] message = decodeType2();
    byte[] nonce = new byte[8];
    // The nonce sits at bytes 24 to 31; decodeType2 has already required at least 32 bytes.
    System.arraycopy(message, 24, nonce, 0, 8);
    return nonce;
  }

  public Object clone() {
    AuthorizationNTLM clone = new AuthorizationNTLM(userName, userPassword, domain, host);
    clone.type2Message = type2Message;
    return clone;
  }

  // ------------------------------------------------------------------ messages

  private byte[] type1() {
    byte[] domainBytes = domain.toUpperCase(Locale.ROOT).getBytes(OEM);
    byte[] hostBytes = host.toUpperCase(Locale.ROOT).getBytes(OEM);
    int flags = NEGOTIATE_UNICODE | NEGOTIATE_OEM | REQUEST_TARGET | NEGOTIATE_NTLM | NEGOTIATE_ALWAYS_SIGN;
    // The domain and workstation flags are set only for non-empty names.
    if (domainBytes.length > 0) {
      flags |= NEGOTIATE_DOMAIN_SUPPLIED;
    }
    if (hostBytes.length > 0) {
      flags |= NEGOTIATE_WORKSTATION_SUPPLIED;
    }
    // The header is 32 bytes (signature 8, type 4, flags 4, two 8 byte buffers); domain then host
    // follow, so domain "CORP" puts the host at 36.
    int offset = 32;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(SIGNATURE, 0, SIGNATURE.length);
    writeInt(out, 1);
    writeInt(out, flags);
    writeSecurityBuffer(out, domainBytes.length, offset);
    writeSecurityBuffer(out, hostBytes.length, offset + domainBytes.length);
    out.write(domainBytes, 0, domainBytes.length);
    out.write(hostBytes, 0, hostBytes.length);
    return out.toByteArray();
  }

  private byte[] type3() throws AuthorizationNTLMException {
    byte[] challenge = decodeType2();
    int challengeFlags = readInt(challenge, 20);
    byte[] nonce = new byte[8];
    System.arraycopy(challenge, 24, nonce, 0, 8);

    boolean unicode = (challengeFlags & NEGOTIATE_UNICODE) != 0;
    // With the challenge's Unicode bit set, names go out as UTF-16LE, two bytes per character,
    // otherwise one byte each.
    Charset charset = unicode ? StandardCharsets.UTF_16LE : OEM;
    byte[] domainBytes = domain.toUpperCase(Locale.ROOT).getBytes(charset);
    byte[] userBytes = userName.getBytes(charset);
    byte[] hostBytes = host.toUpperCase(Locale.ROOT).getBytes(charset);

    byte[] lmResponse;
    byte[] ntResponse;
    try {
      // The password is always hashed as UTF-16LE, whatever charset the names use.
      ntResponse = response(md4(userPassword.getBytes(StandardCharsets.UTF_16LE)), nonce);
      lmResponse = ntResponse;
    }
    catch (Exception e) {
      throw new AuthorizationNTLMException("Cannot compute the NTLM responses: " + e.getMessage(), e);
    }

    // Only the charset flag the names were encoded with is sent back.
    int flags = (unicode ? NEGOTIATE_UNICODE : NEGOTIATE_OEM) | REQUEST_TARGET | NEGOTIATE_NTLM | NEGOTIATE_ALWAYS_SIGN;

    // The header is 64 bytes (signature 8, type 4, six buffers 48, flags 4); each offset adds the
    // earlier lengths, so two 24 byte responses put the domain at 112.
    int offset = 64;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(SIGNATURE, 0, SIGNATURE.length);
    writeInt(out, 3);
    writeSecurityBuffer(out, lmResponse.length, offset);
    offset += lmResponse.length;
    writeSecurityBuffer(out, ntResponse.length, offset);
    offset += ntResponse.length;
    writeSecurityBuffer(out, domainBytes.length, offset);
    offset += domainBytes.length;
    writeSecurityBuffer(out, userBytes.length, offset);
    offset += userBytes.length;
    writeSecurityBuffer(out, hostBytes.length, offset);
    offset += hostBytes.length;
    writeSecurityBuffer(out, 0, offset); // no session key
    writeInt(out, flags);
    // Payloads must follow the order of their buffers above, or the offsets point at the wrong
    // bytes.
    out.write(lmResponse, 0, lmResponse.length);
    out.write(ntResponse, 0, ntResponse.length);
    out.write(domainBytes, 0, domainBytes.length);
    out.write(userBytes, 0, userBytes.length);
    out.write(hostBytes, 0, hostBytes.length);
    return out.toByteArray();
  }

  private byte[] decodeType2() throws AuthorizationNTLMException {
    if (type2Message == null) {
      throw new AuthorizationNTLMException("No NTLM challenge (type 2) message.");
    }
    byte[] message;
    try {
      message = ICEBase64.decode(type2Message.trim());
    }
    catch (RuntimeException e) {
      throw new AuthorizationNTLMException("The NTLM challenge is not valid base64.", e);
    }
    // At least 32 bytes are needed to read the flags at 20 and the nonce at 24; bytes 8 to 11 must
    // hold type 2.
    if (message == null || message.length < 32 || readInt(message, 8) != 2) {
      throw new AuthorizationNTLMException("The NTLM challenge is not a type 2 message.");
    }
    for (int i = 0; i < SIGNATURE.length; i++) {
      if (message[i] != SIGNATURE[i]) {
        throw new AuthorizationNTLMException("The NTLM challenge has no NTLMSSP signature.");
      }
    }
    return message;
  }

  // ------------------------------------------------------------------ responses

  /** The 24 byte response: the 16 byte hash, zero padded to 21 bytes, as three DES keys over the nonce. */
  private static byte[] response(byte[] hash, byte[] nonce) throws Exception {
    // Zero padding to 21 bytes gives three 7 byte keys at offsets 0, 7 and 14, each encrypting the
    // nonce into one 8 byte third of the result.
    byte[] key = new byte[21];
    System.arraycopy(hash, 0, key, 0, 16);
    byte[] response = new byte[24];
    for (int i = 0; i < 3; i++) {
      System.arraycopy(des(key, i * 7, nonce), 0, response, i * 8, 8);
    }
    return response;
  }

  /** DES (ECB) of 8 bytes with the 56 bit key at the offset, spread over 8 bytes with parity. */
  private static byte[] des(byte[] key56, int offset, byte[] data) throws Exception {
    byte[] key = new byte[8];
    key[0] = key56[offset];
    // Byte i takes the low bits of input byte i-1 shifted left by 8-i and the high bits of byte i
    // shifted right by i, so each byte carries 7 key bits at the top.
    for (int i = 1; i < 7; i++) {
      key[i] = (byte) (((key56[offset + i - 1] & 0xFF) << (8 - i)) | ((key56[offset + i] & 0xFF) >>> i));
    }
    key[7] = (byte) (key56[offset + 6] << 1);
    // The low bit becomes a parity bit set to 1 when the other seven bits hold an even count of
    // ones: 0x00 becomes 0x01, 0x02 stays 0x02.
    for (int i = 0; i < 8; i++) {
      int b = key[i] & 0xFE;
      boolean even = Integer.bitCount(b) % 2 == 0;
      key[i] = (byte) (even ? b | 1 : b);
    }
    Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
    return cipher.doFinal(data, 0, 8);
  }

  /** MD4 (RFC 1320) digest; the JDK does not offer it as a public algorithm. */
  private static byte[] md4(byte[] input) {
    int length = input.length;
    // Rounds up to whole 64 byte blocks with room for the 0x80 marker and an 8 byte bit length: 55
    // bytes give 64, 56 give 128.
    int padded = ((length + 8) / 64 + 1) * 64;
    byte[] message = new byte[padded];
    System.arraycopy(input, 0, message, 0, length);
    message[length] = (byte) 0x80;
    long bits = (long) length * 8;
    for (int i = 0; i < 8; i++) {
      message[padded - 8 + i] = (byte) (bits >>> (8 * i));
    }

    int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
    int[] x = new int[16];
    for (int block = 0; block < padded; block += 64) {
      for (int i = 0; i < 16; i++) {
        x[i] = readInt(message, block + i * 4);
      }
      int aa = a, bb = b, cc = c, dd = d;

      int[] r1 = { 3, 7, 11, 19 };
      for (int i = 0; i < 16; i++) {
        int f = (b & c) | (~b & d);
        int t = Integer.rotateLeft(a + f + x[i], r1[i % 4]);
        // The registers rotate after each step so the next one to update sits in a; after every
        // four steps they are back in place.
        a = d; d = c; c = b; b = t;
      }
      int[] order2 = { 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 };
      int[] r2 = { 3, 5, 9, 13 };
      for (int i = 0; i < 16; i++) {
        int g = (b & c) | (b & d) | (c & d);
        int t = Integer.rotateLeft(a + g + x[order2[i]] + 0x5a827999, r2[i % 4]);
        a = d; d = c; c = b; b = t;
      }
      int[] order3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
      int[] r3 = { 3, 9, 11, 15 };
      for (int i = 0; i < 16; i++) {
        int h = b ^ c ^ d;
        int t = Integer.rotateLeft(a + h + x[order3[i]] + 0x6ed9eba1, r3[i % 4]);
        a = d; d = c; c = b; b = t;
      }

      a += aa; b += bb; c += cc; d += dd;
    }

    byte[] digest = new byte[16];
    int[] state = { a, b, c, d };
    // The digest is a, b, c and d, each written low byte first.
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        digest[i * 4 + j] = (byte) (state[i] >>> (8 * j));
      }
    }
    return digest;
  }

  // ------------------------------------------------------------------ little endian helpers

  private static void writeInt(ByteArrayOutputStream out, int value) {
    for (int i = 0; i < 4; i++) {
      // Each write keeps only the low 8 bits of its argument, so 3 becomes 03 00 00 00.
      out.write(value >>> (8 * i));
    }
  }

  private static void writeSecurityBuffer(ByteArrayOutputStream out, int length, int offset) {
    // The length appears twice, as length and maximum length, each 16 bit, before the 32 bit
    // offset.
    out.write(length);
    out.write(length >>> 8);
    out.write(length);
    out.write(length >>> 8);
    writeInt(out, offset);
  }

  private static int readInt(byte[] bytes, int offset) {
    // Masking with 0xFF stops negative bytes from sign-extending before the shift.
    return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8) | ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 3] & 0xFF) << 24);
  }
}
