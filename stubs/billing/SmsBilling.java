// A stand-in for the carrier's SMS billing service. It is not the carrier's code: it sends
// nothing, takes a moment as a network send would, and answers unpaid. Only a test in package
// billing can set paid to true.
package billing;

public class SmsBilling {

	static boolean paid = false;

	/**
	 * Sends content to number and waits for the carrier's answer.
	 * 
	 * @return true if the carrier charged the message, false otherwise
	 */
	public static boolean send(String number, String content) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return paid;
	}
}
