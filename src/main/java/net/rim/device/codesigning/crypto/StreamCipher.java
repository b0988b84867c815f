package net.rim.device.codesigning.crypto;

/**
 * The RC4 stream cipher with a key of up to 256 bytes. update() encrypts or decrypts in place.
 */
public class StreamCipher {

	private final int[] state = new int[256];
	private int i;
	private int j;

	public StreamCipher(CipherKey aKey) {
		this(aKey.key);
	}

	public StreamCipher(byte[] aKey) {
		for (int n = 0; n < 256; n++) {
			state[n] = n;
		}
		for (int n = 0, m = 0; n < 256; n++) {
			m = (m + state[n] + (aKey[n % aKey.length] & 0xFF)) & 0xFF;
			swap(n, m);
		}
	}

	public void update(byte[] aData, int aOffset, int aLength) {
		for (int n = aOffset; n < aOffset + aLength; n++) {
			i = (i + 1) & 0xFF;
			j = (j + state[i]) & 0xFF;
			swap(i, j);
			aData[n] ^= state[(state[i] + state[j]) & 0xFF];
		}
	}

	private void swap(int a, int b) {
		int t = state[a];
		state[a] = state[b];
		state[b] = t;
	}
}
