package lorlelin.communication.server.localdiscovery;

public interface l {

    public void modifyStatus(LocalConnectionInfo info);
}
