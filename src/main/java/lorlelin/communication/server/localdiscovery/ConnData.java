/*
 * Holds one advertised endpoint, an address type (one of the two constants), a host string and a
 * port, which are set once in the constructor and only read afterwards.
 */
package lorlelin.communication.server.localdiscovery;

public class ConnData {

	public final static int ADDRESS_TYPE_PRIVATE = 1;
	public final static int ADDRESS_TYPE_PUBLIC = 2;

	private int addressType = -1;
	private String address = null;
	private int port = -1;

	public ConnData(int addressType, String address, int port) {
		this.addressType = addressType;
		this.address = address;
		this.port = port;
	}

	public int getAddressType() {
		return this.addressType;
	}

	public String getAddress() {
		return this.address;
	}

	public int getPort() {
		return this.port;
	}
}
