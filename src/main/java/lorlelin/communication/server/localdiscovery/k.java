package lorlelin.communication.server.localdiscovery;

public interface k {

    public void receiveConnLocalInfo(LocalConnectionInfo[] infos);
}
