package lorlelin.communication.security.a;

/**
 * Key holding its ID and key type.
 */

public class FetchedKey extends lorlelin.communication.security.b.Key {

    public FetchedKey(int keyID, lorlelin.communication.security.b.KeyType keyType) {
       this.keyID = keyID;
       this.keyType = keyType;
    }
}
