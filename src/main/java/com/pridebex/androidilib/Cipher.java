package com.pridebex.androidilib;

// Push payload cipher. Type 3, the only type in use, is RC4: a stream cipher with a key of any
// length and no IV, so the same call decrypts what it encrypts.
public class Cipher {

	private final int[] s = new int[256];
	private int i, j;

	public void Init(int type, byte[] key, boolean encrypt) {
		for (i = 0; i < 256; i++) s[i] = i;
		for (i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		i = 0;
		j = 0;
	}

	// Output has the length of data; the key stream continues over successive calls.
	public byte[] Crypt(byte[] data) {
		byte[] out = new byte[data.length];
		for (int n = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}
}
