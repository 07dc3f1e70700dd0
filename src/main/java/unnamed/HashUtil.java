package unnamed;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

public final class HashUtil{
	/** MD5 digest of the string's bytes as lowercase hex */
	public static String md5(final String s){
		// The bytes use the platform's default charset, so the hash of a non-ASCII string depends
		// on it. The result is 32 hex digits.
		final byte[] data=s.getBytes();
		final MD5Digest digest=new MD5Digest();
		digest.update(data,0,data.length);
		final byte[] hash=new byte[digest.getDigestSize()];
		digest.doFinal(hash,0);
		return new String(Hex.encode(hash));
	}
}
