package unnamed;

/**
 * Looks up the phone's own number for the login requests. A MIDP phone tells it to no
 * application, so the number stays unknown: the result is "" (never null, the requests write it
 * with writeUTF).
 */
final class PhoneNumberLoader {
	static String load(int netMode, MainCanvas canvas) {
		return "";
	}
}
