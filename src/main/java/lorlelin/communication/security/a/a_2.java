package lorlelin.communication.security.a;

/**
 * Key holding its ID and key type.
 */

public class a_2 extends lorlelin.communication.security.b.b {

    public a_2(int keyID, lorlelin.communication.security.b.a_2 keyType) {
       this.keyID = keyID;
       this.keyType = keyType;
    }
}
