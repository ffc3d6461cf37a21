package lorlelin.communication.security.a;

/**
 * Key holding its ID and key type.
 */

public class a_2 extends lorlelin.communication.security.b.Key {

    public a_2(int keyID, lorlelin.communication.security.b.KeyType keyType) {
       this.keyID = keyID;
       this.keyType = keyType;
    }
}
