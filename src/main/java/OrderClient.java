import java.util.Vector;

//Interface dans qui ètre décrivent les fonctions que doivent ètre implémentées
public interface OrderClient {
	/**
	 * connect returns false on failure; the other methods wrap failures in OrderClientException.
	 */
	public boolean connect() throws OrderClientException;
	public void buildOrder(String file) throws OrderClientException;
	public Vector calculatePrice() throws OrderClientException;
	public boolean sendOrder() throws OrderClientException;
	public void disconnect();
}
