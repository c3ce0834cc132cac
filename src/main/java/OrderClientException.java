//Classe qui permet de créer l'exception "OrderClientException"
@SuppressWarnings("serial")
public class OrderClientException extends Exception {
	private String			message = "";
	
	@SuppressWarnings("unused")
	private OrderClientException() {
	}

	OrderClientException(String message) {
		this.message = message;
	}
	
	OrderClientException(Exception e) {
		// Keeps only e.toString(), the class name plus its message, which getMessage then returns;
		// the cause itself is not passed to super.
		message = e.toString();
	}
	
	@Override
	public String getMessage() {
		return message;
	}
}
