/*
 * Key type filled from values read off the key servlet's response; the constructor copies each
 * argument into the inherited field of the same name.
 */
package lorlelin.communication.security.a;

public class FetchedKeyType extends lorlelin.communication.security.b.KeyType {
  
   public FetchedKeyType(int KeyTypeID, String CipherAlgorithm, String MessageDigest, String Padding, String Mode, int MessageDigestLength, int KeyByteLength, int KeySpecLength) {
      this.KeyTypeID = KeyTypeID;
      this.CipherAlgorithm = CipherAlgorithm;
      this.MessageDigest = MessageDigest;
      this.Padding = Padding;
      this.Mode = Mode;
      this.MessageDigestLength = MessageDigestLength;
      this.KeyByteLength = KeyByteLength;
      this.KeySpecLength = KeySpecLength;
   }
}
