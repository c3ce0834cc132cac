//Classe qui affiche les messages sur l'écran quand la variable 'Verbose' est vraie
public class Message {
	/**
	 * Starts false, so Println and everything built on it, Error included, prints nothing until
	 * setVerbose(true) is called.
	 */
	private static boolean Verbose = false;

	public static void setVerbose(boolean verbose) {
		Verbose = verbose;
	}
	
	public static void Println(String message) {
		if (Verbose == false)
			return;
		System.out.println(message);
	}
	
	public static void Line() {
		Println("===============================================================================");
	}
	
	public static void Status(String message) {
		Println(message);
	}
	
	public static void Error(String message) {
		Println("*** Error *** " + message);
	}
	
	public static void Abort(String message) throws Exception {
		Error(message);
		Error("GeoShop BatchClient terminated unsuccessfully.");
		// Ends the process with status 1 whatever Verbose is, so callers never get control back
		// after Abort.
		System.exit(1);
	}

}
